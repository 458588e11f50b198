/*
 * Shows refused orders with a name, an AWB, the refusal reason and a vendor image, and filters
 * them by a search text. orderModels is what the rows show, and originalList keeps the list passed
 * in. Each filter pass searches originalList, so changing the text starts again from all orders
 * rather than from the last result.
 */
package com.zalronix.dots_driver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Refused orders with their reason; originalList keeps the full list, orderModels the shown one.
 */
public class RefusedOrdersAdapter extends RecyclerView.Adapter<RefusedOrdersAdapter.ViewHolder> implements Filterable {

    private NavigationDrawerActivity navigationDrawerActivity;
    private List<OrderModel> orderModels;
    private List<OrderModel> originalList;

    public RefusedOrdersAdapter(NavigationDrawerActivity navigationDrawerActivity, List<OrderModel> orderModels) {
        this.navigationDrawerActivity = navigationDrawerActivity;
        this.orderModels = orderModels;
        // Both start as the caller's list; only publishResults replaces orderModels.
        originalList = orderModels;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_refused_order, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        OrderModel order = orderModels.get(position);

        holder.tvName.setText(order.getName());
        holder.tvAWB.setText(order.getBarcode());
        // A null reason is shown as blank, so a recycled row never keeps the previous order's
        // reason.
        holder.tvReason.setText(order.getReason() != null ? order.getReason() : "");
        Helper.loadImageURL(navigationDrawerActivity, order.getVendorImage(), holder.ivVendor, null);
    }

    @Override
    public int getItemCount() {
        return orderModels.size();
    }

    @Override
    public Filter getFilter() {
        // An empty constraint restores the full list; otherwise the AWB or the name must contain
        // it, ignoring case.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; the rows now index into the result, which for an empty
                // search is originalList itself.
                orderModels = (List<OrderModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<OrderModel> filteredResults = new ArrayList<>();
                // Lower-cased once so that each lower-cased field can be compared without regard
                // to case.
                String text = constraint == null ? "" : constraint.toString().toLowerCase();
                for (OrderModel order : originalList) {
                    // A null field is skipped, and the order matches if its barcode or its name
                    // contains the text; each entry of originalList is dereferenced, so entries
                    // must be non-null.
                    if ((order.getBarcode() != null && order.getBarcode().toLowerCase().contains(text))
                            || (order.getName() != null && order.getName().toLowerCase().contains(text))) {
                        filteredResults.add(order);
                    }
                }
                FilterResults results = new FilterResults();
                // The filtered list is built even for empty text but is not used then: returning
                // originalList also keeps orders whose barcode and name are both null. For
                // example, text "" with an order that has neither field still gives back that
                // order.
                results.values = text.length() == 0 ? originalList : filteredResults;
                return results;
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivVendor;
        TextView tvName, tvAWB, tvReason;

        public ViewHolder(View view) {
            super(view);
            ivVendor = view.findViewById(R.id.ivVendor);
            tvName = view.findViewById(R.id.tvName);
            tvAWB = view.findViewById(R.id.tvAWB);
            tvReason = view.findViewById(R.id.tvReason);
        }
    }
}
