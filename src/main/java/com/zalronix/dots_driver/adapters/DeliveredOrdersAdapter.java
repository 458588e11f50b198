/*
 * Binds a list of delivered orders to RecyclerView rows, one row per list entry, showing the name,
 * awb, delivered and created dates and the vendor image of each order. The constructor casts the
 * context to NavigationDrawerActivity, which then serves as the context for image loading, so the
 * adapter can only be built from that activity.
 */
package com.zalronix.dots_driver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.DeliveredOrder;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.List;

public class DeliveredOrdersAdapter extends RecyclerView.Adapter<DeliveredOrdersAdapter.ViewHolder> {

    private NavigationDrawerActivity navigationDrawerActivity;
    private UserModel userModel;
    private List<DeliveredOrder> orderModels;

    public DeliveredOrdersAdapter(Context context, List<DeliveredOrder> orderModels) {
        this.orderModels = orderModels;
        // The cast throws ClassCastException if the adapter is created with any other context.
        navigationDrawerActivity = (NavigationDrawerActivity) context;
        // The stored user is read once at construction, so later changes to it are not seen by
        // this adapter.
        userModel = new UserRepository(navigationDrawerActivity).getUser();

    }

    @Override
    public DeliveredOrdersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_layout_delivered_order, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeliveredOrdersAdapter.ViewHolder holder, int position) {

        DeliveredOrder order = orderModels.get(position);

        // A null entry leaves the holder showing whatever a previously bound order put there.
        if (order != null) {
            holder.tvName.setText(order.getName());
            holder.tvawb.setText(order.getAwb());
            holder.tvDelDate.setText(order.getDeliveredDate());
            holder.tvCrDate.setText(order.getCreatedDate());
            Helper.loadImageURL(navigationDrawerActivity, order.getVendorImage(), holder.ivVendor, null);

        }
    }

    @Override
    public int getItemCount() {
        // Size comes straight from the list, so the list must not be null.
        return orderModels.size();
    }

    /**
     * Caches the row's child views once per inflated row so each bind avoids repeated findViewById
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View mView;
        LinearLayout llDeliveredOrder;
        TextView tvawb;
        TextView tvName;
        TextView tvDelDate;
        TextView tvCrDate;
        ImageView ivVendor;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            llDeliveredOrder = view.findViewById(R.id.llDeliveredOrder);
            ivVendor = view.findViewById(R.id.ivVendor);
            tvName = view.findViewById(R.id.tvName);
            tvawb = view.findViewById(R.id.tvawb);
            tvDelDate = view.findViewById(R.id.tvDelDate);
            tvCrDate = view.findViewById(R.id.tvCrDate);


        }
    }
}
