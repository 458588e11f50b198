/*
 * Backs a navigation drawer's expandable list: each group is a header string with an icon, and its
 * children are the strings stored in a map under that header. Three structures are shared across
 * the methods: the header list gives group order, the icon list is read at the same index, and the
 * map is keyed by the header text. getGroupView also reads the hosting NavigationDrawerActivity's
 * expandableListView to decide whether to show the plus or minus indicator.
 */
package com.zalronix.dots_driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> listDataHeader;
    private List<Integer> listDataHeaderIcons;
    /**
     * Keyed by header text, so two groups with the same title share one child list.
     */
    private HashMap<String, List<String>> listDataChild;

    public ExpandableListAdapter(Context context, List<Integer> listDataHeaderIcons, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData) {
        this.context = context;
        this.listDataHeaderIcons = listDataHeaderIcons;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group's header, then its child list; a header with no map entry makes get
        // return null and this call throw NullPointerException.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is reused when supplied, so only the text is reset for each child.
            convertView = infalInflater.inflate(R.layout.expandable_list_child_row_layout, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.list_child_name);

        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every header needs a map entry, even an empty list; an empty list gives 0 children and
        // hides both indicators in getGroupView.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds reports false, so the list does not rely on ids
        // across data changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_list_view_row_layout, null);
        }

        ImageView nav_icon = convertView.findViewById(R.id.nav_icon);
        // The icon list must have at least as many entries as the header list, or this index
        // throws.
        nav_icon.setImageResource(listDataHeaderIcons.get(groupPosition));
        TextView nav_name = convertView.findViewById(R.id.nav_name);
        nav_name.setText(headerTitle);

        ImageView nav_plus_indicator = convertView.findViewById(R.id.nav_plus_indicator);
        ImageView nav_minus_indicator = convertView.findViewById(R.id.nav_minus_indicator);

        if (getChildrenCount(groupPosition) == 0) {
            nav_plus_indicator.setVisibility(View.GONE);
            nav_minus_indicator.setVisibility(View.GONE);
        } else {
            // Expansion state is read from the activity's list view rather than the isExpanded
            // argument, so the context must be a NavigationDrawerActivity whose expandableListView
            // is set.
            if (((NavigationDrawerActivity) context).expandableListView.isGroupExpanded(groupPosition)) {
                nav_plus_indicator.setVisibility(View.GONE);
                nav_minus_indicator.setVisibility(View.VISIBLE);
            } else {
                nav_plus_indicator.setVisibility(View.VISIBLE);
                nav_minus_indicator.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
