/*
 * Shows orders waiting to be loaded as rows with a name, an AWB or reference number, a vendor
 * image, a checkbox and a not-picked-up icon. originalList and orderModels start as the same list,
 * and the filter replaces only orderModels, while both marks stay on the shared OrderModel
 * objects. addScannedOrders, getSelectedOrders and getNotPickedUpOrders all walk originalList, so
 * they also see rows a filter hides. For example, with three orders checked and a search showing
 * only one of them, getSelectedOrders still returns all three.
 */
package com.zalronix.dots_driver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders waiting to be loaded. Each row is either checked (loaded), marked not picked up, or
 * neither; both marks live on the OrderModel objects, so they survive filtering.
 */
public class OrderToLoadAdapter extends RecyclerView.Adapter<OrderToLoadAdapter.ViewHolder> implements Filterable {

    /**
     * Used as the context for loading vendor images.
     */
    private NavigationDrawerActivity navigationDrawerActivity;
    private List<OrderModel> orderModels;
    /**
     * The list as passed in; it is set only in the constructor, so a filter can always be undone
     * from it.
     */
    private List<OrderModel> originalList;

    public OrderToLoadAdapter(NavigationDrawerActivity navigationDrawerActivity, List<OrderModel> orderModels, UserModel userModel) {
        this.navigationDrawerActivity = navigationDrawerActivity;
        this.orderModels = orderModels;
        // Both fields point at the caller's list until a filter swaps orderModels for a new list.
        originalList = orderModels;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_to_load, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final OrderModel order = orderModels.get(position);

        if (order != null) {
            holder.tvName.setText(order.getName());
            // Shows the reference number instead of the barcode when the order asks for it.
            holder.tvAWB.setText(order.isShowReference() ? order.getReferenceNumber() : order.getBarcode());
            Helper.loadImageURL(navigationDrawerActivity, order.getVendorImage(), holder.ivVendor, null);
            // The checkbox and icon are reset from the model on every bind, because a recycled
            // holder keeps the state of its previous row.
            holder.cbSelect.setChecked(order.isChecked());
            // A faded icon (30% opacity) means not marked, and full opacity means marked.
            holder.ivNotPickedUp.setAlpha(order.isNotPickedUp() ? 1f : 0.3f);
            // Checking an order clears its not-picked-up mark, and marking it clears the check.
            holder.cbSelect.setOnClickListener(v -> {
                order.setChecked(holder.cbSelect.isChecked());
                if (order.isChecked()) {
                    order.setNotPickedUp(false);
                }
                // Redraws only this row, using the holder's current position rather than the bound
                // one, which may be stale once other rows have moved.
                notifyItemChanged(holder.getAdapterPosition());
            });
            holder.ivNotPickedUp.setOnClickListener(v -> {
                order.setNotPickedUp(!order.isNotPickedUp());
                if (order.isNotPickedUp()) {
                    order.setChecked(false);
                }
                notifyItemChanged(holder.getAdapterPosition());
            });
        }
    }

    @Override
    public int getItemCount() {
        return orderModels.size();
    }

    /**
     * Checks every order whose id is in the list returned by the scanner.
     */
    public void addScannedOrders(ArrayList<Integer> scannedOrders) {
        // Walks the full list, so scanned orders hidden by the current filter are checked too; an
        // empty scan list changes nothing.
        for (OrderModel order : originalList) {
            if (order != null && scannedOrders.contains(order.getId())) {
                order.setChecked(true);
                order.setNotPickedUp(false);
            }
        }
        // Refreshes every row, since any number of them may have changed.
        notifyDataSetChanged();
    }

    /**
     * Checked orders from the full list, in list order and regardless of the current filter; null
     * entries are skipped.
     */
    public List<OrderModel> getSelectedOrders() {
        List<OrderModel> result = new ArrayList<>();
        for (OrderModel order : originalList) {
            if (order != null && order.isChecked()) {
                result.add(order);
            }
        }
        return result;
    }

    /**
     * The row controls and addScannedOrders each clear one mark when they set the other, so this
     * list and getSelectedOrders do not overlap unless the models arrive with both flags set.
     */
    public List<OrderModel> getNotPickedUpOrders() {
        List<OrderModel> result = new ArrayList<>();
        for (OrderModel order : originalList) {
            if (order != null && order.isNotPickedUp()) {
                result.add(order);
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        // An empty constraint restores the full list; otherwise the AWB, reference or name must
        // contain it, ignoring case.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering; from here on the rows index into
                // the filtered list.
                orderModels = (List<OrderModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<OrderModel> filteredResults = new ArrayList<>();
                // The constraint is lower-cased once, and contains lower-cases each field the same
                // way, so matching ignores case.
                String text = constraint == null ? "" : constraint.toString().toLowerCase();
                for (OrderModel order : originalList) {
                    // Null entries are kept only when the constraint is empty, so an empty search
                    // gives back every entry, nulls included.
                    if (text.length() == 0 || (order != null && (contains(order.getBarcode(), text)
                            || contains(order.getReferenceNumber(), text) || contains(order.getName(), text)))) {
                        filteredResults.add(order);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filteredResults;
                return results;
            }
        };
    }

    /**
     * A null field never matches.
     */
    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase().contains(text);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbSelect;
        ImageView ivVendor, ivNotPickedUp;
        TextView tvName, tvAWB;

        public ViewHolder(View view) {
            super(view);
            cbSelect = view.findViewById(R.id.cbSelect);
            ivVendor = view.findViewById(R.id.ivVendor);
            ivNotPickedUp = view.findViewById(R.id.ivNotPickedUp);
            tvName = view.findViewById(R.id.tvName);
            tvAWB = view.findViewById(R.id.tvAWB);
        }
    }
}
