/*
 * Shows reason groups as an expandable two-level list: each parent row has a title and a nested
 * RecyclerView filled by a ReasonsAdapter with that group's reasons. Tapping the title row shows
 * or hides the nested list and turns the arrow. When a reason is chosen in any group, the children
 * of every other group are unselected and those parent rows are redrawn before the choice goes to
 * the outer listener. All nested lists share one view pool.
 */
package com.zalronix.dots_driver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.interfaces.OnReasonChooseListener;
import com.zalronix.dots_driver.models.ParentReason;
import com.zalronix.dots_driver.models.ReasonModel;

import java.util.List;

public class ParentItemAdapter extends RecyclerView.Adapter<ParentItemAdapter.ParentViewHolder> {
    private OnReasonChooseListener onReasonChooseListener;
    List<ParentReason> itemList;
    /**
     * One pool shared by every nested RecyclerView, so child rows can be reused across groups.
     */
    RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * The last reason chosen in any group; unSelect sets it back to null.
     */
    private ReasonModel selectedReason;

    public ParentItemAdapter(List<ParentReason> itemList, OnReasonChooseListener onReasonChooseListener) {
        this.onReasonChooseListener = onReasonChooseListener;
        this.itemList = itemList;
    }

    @Override
    public ParentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_reasons, parent, false);
        return new ParentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ParentViewHolder parentViewHolder, int position) {

        ParentReason parentItem = itemList.get(position);

        parentViewHolder.ParentReasonTitle.setText(parentItem.getParentItemTitle());

        // Visible children are hidden with the arrow at 180 degrees, otherwise shown with the
        // arrow at 270; the starting state comes from the layout.
        parentViewHolder.ParentItemTitleLinear.setOnClickListener(v -> {
            if (parentViewHolder.ChildRecyclerView.getVisibility() == View.VISIBLE) {
                parentViewHolder.ChildRecyclerView.setVisibility(View.GONE);
                parentViewHolder.ParentItemArrowIv.setRotation(180f);
            } else {
                parentViewHolder.ChildRecyclerView.setVisibility(View.VISIBLE);
                parentViewHolder.ParentItemArrowIv.setRotation(270f);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(parentViewHolder.ChildRecyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        // Prefetch is sized to the number of child reasons in this group.
        layoutManager.setInitialPrefetchItemCount(parentItem.getChildItemList().size());

        // A new child adapter is built on every bind, with a listener that sees the whole group
        // list.
        ReasonsAdapter childItemAdapter =
                new ReasonsAdapter(navigationDrawerActivity, itemList.get(position).getChildItemList(), new OnReasonChooseListener() {
                    @Override
                    public void select(ReasonModel reason, int position) {
                        selectedReason = reason;

                        // Groups whose child list contains the chosen reason (by equals) keep
                        // their selection; in every other group each child is unselected and row x
                        // is redrawn. For three groups with a choice in group 1, groups 0 and 2
                        // are cleared. This row's nested list is also set visible.
                        for (int x = 0; x < itemList.size(); x++) {

                            if (!itemList.get(x).getChildItemList().contains(selectedReason)) {
                                for (int y = 0; y < itemList.get(x).getChildItemList().size(); y++) {
                                    itemList.get(x).getChildItemList().get(y).setSelected(false);
                                    notifyItemChanged(x);
                                    parentViewHolder.ChildRecyclerView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // The outer listener gets the reason and the position the child adapter
                        // passed, after the other groups are cleared.
                        onReasonChooseListener.select(reason, position);
                    }

                    @Override
                    public void unSelect() {
                        // Unselecting only clears the stored reason; the outer listener is not
                        // told.
                        selectedReason = null;
                    }

                });
        parentViewHolder.ChildRecyclerView.setLayoutManager(layoutManager);
        parentViewHolder.ChildRecyclerView.setAdapter(childItemAdapter);
        parentViewHolder.ChildRecyclerView.setRecycledViewPool(viewPool);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Looks up the title, arrow, title row and nested list once per inflated parent row.
     */
    static class ParentViewHolder extends RecyclerView.ViewHolder {
        private final TextView ParentReasonTitle;
        private final RecyclerView ChildRecyclerView;
        private final RelativeLayout ParentItemTitleLinear;
        private final ImageView ParentItemArrowIv;

        ParentViewHolder(View itemView) {
            super(itemView);
            ParentReasonTitle = itemView.findViewById(R.id.parent_item_title);
            ChildRecyclerView = itemView.findViewById(R.id.rvReasons);
            ParentItemTitleLinear = itemView.findViewById(R.id.parent_item_title_ll);
            ParentItemArrowIv = itemView.findViewById(R.id.parent_item_arrow);
        }
    }
}
