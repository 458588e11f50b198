/*
 * Pairs a title string with a list of ReasonModel children to form one group of reasons. The
 * constructor and setter keep the list reference they are given, so later changes to that list
 * show through getChildItemList.
 */
package com.zalronix.dots_driver.models;

import java.util.List;

public class ParentReason {
    private String ParentItemTitle;
    private List<ReasonModel> ChildItemList;

    public ParentReason(String parentItemTitle, List<ReasonModel> childItemList) {
        ParentItemTitle = parentItemTitle;
        ChildItemList = childItemList;
    }

    public String getParentItemTitle() {
        return ParentItemTitle;
    }

    public void setParentItemTitle(String parentItemTitle) {
        ParentItemTitle = parentItemTitle;
    }

    public List<ReasonModel> getChildItemList() {
        return ChildItemList;
    }

    public void setChildItemList(List<ReasonModel> childItemList) {
        ChildItemList = childItemList;
    }
}
