/*
 * Binds available orders to RecyclerView cards and routes a tap on a card to a drawer screen in
 * NavigationDrawerActivity. Binding fills title, zone, distance, time, carrier logo, trip date,
 * trip type, count and a goods-type icon, with rules that depend on the order's type and the
 * stored language. The click handler builds a JSONObject from the order and passes it to
 * selectDrawerItem with one of three destination ids: order details, optimized order details or
 * load orders.
 */
package com.zalronix.dots_driver.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.models.NewOrders;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewOrdersAdapter extends RecyclerView.Adapter<NewOrdersAdapter.ViewHolder> {

    /**
     * Language code read once at construction from the "LANG" default preference, "en" when unset;
     * any other value selects the Arabic zone name.
     */
    String language;
    private NavigationDrawerActivity navigationDrawerActivity;
    private UserModel userModel;
    private List<NewOrders> orderModels;

    public NewOrdersAdapter(Context context, List<NewOrders> orderModels) {
        this.orderModels = orderModels;
        navigationDrawerActivity = (NavigationDrawerActivity) context;
        // The stored user supplies the carrier logo for LMD and EXPRESS_WITHOUT_PICKUP orders.
        userModel = new UserRepository(navigationDrawerActivity).getUser();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        language = preferences.getString("LANG", "en");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_layout_new_orders, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        NewOrders orders = orderModels.get(position);

        if (orders != null) {
            holder.txtTitle.setText(orders.getTitle());
            // EXPRESS_WITHOUT_PICKUP orders show fixed text instead of zone, distance and time, so
            // their distance field is never parsed.
            if (orders.getType().equals(OrderType.EXPRESS_WITHOUT_PICKUP)) {
                holder.txtZone.setText(R.string.car);
                holder.txtDistance.setText("0 KM");
                holder.txtTime.setText("0 Hours");
            } else {
                // Only the exact code "en" shows the English zone name; every other language uses
                // getZoneNameAr.
                if (language.equals("en"))
                    holder.txtZone.setText(orders.getZoneName());
                else
                    holder.txtZone.setText(orders.getZoneNameAr());

                // The distance string must parse as a number; null or non-numeric text makes
                // parseDouble throw and stops binding this row.
                double dis = Double.parseDouble(orders.getDistance()) ;
                // Rounded to two decimals in the default locale, so "3.456" becomes "3.46 KM", or
                // "3,46 KM" where the locale uses a decimal comma.
                String distance = String.format("%.2f", dis) +" KM";
                holder.txtDistance.setText(distance);

                holder.txtTime.setText(orders.getTime());
            }

            // LMD and EXPRESS_WITHOUT_PICKUP orders show the stored user's carrier logo; other
            // types use the logo carried by the order.
            if (orders.getType().equals(OrderType.LMD) || orders.getType().equals(OrderType.EXPRESS_WITHOUT_PICKUP)) {
                Helper.loadImageURL(navigationDrawerActivity, userModel.getCarrierLogo(), holder.ivCarrier, null);
            } else {
                Helper.loadImageURL(navigationDrawerActivity, orders.getCarrierLogo(), holder.ivCarrier, null);
            }


            // Only optimized delivery and return orders show the trip date row, prefixed by the
            // trip_date string and a space.
            if (orders.getType().equals(OrderType.OPTIMIZED_DELIVERY) ||
                    orders.getType().equals(OrderType.OPTIMIZED_RETURN)) {
                holder.llCreatedDate.setVisibility(View.VISIBLE);
                holder.tvCreatedDate.setText(navigationDrawerActivity.getResources().getString(R.string.trip_date)+" " + orders.getCreatedDate());
            } else {
                holder.llCreatedDate.setVisibility(View.GONE);
            }
            // getTripType must not be null; an empty string leaves the trip type text untouched.
            if (!orders.getTripType().equals("")) {
                holder.tvTripType.setText(orders.getTripType());
            }

            holder.tvCount.setText(orders.getCount());

            // The icon size is reset to 50 by 50 on every bind because a PERSON row enlarges it to
            // 80 high, and a recycled holder would otherwise keep that size.
            holder.ivCategory.getLayoutParams().height = 50;
            holder.ivCategory.getLayoutParams().width = 50;

            if (orders.getGoodsType() != null) {
                // A String switch matches with equals, so matching is case-sensitive; the null
                // check above is needed because switching on a null string throws, and an unlisted
                // type sets no background.
                switch (orders.getGoodsType()) {
                    case "PALLET":
                        holder.ivCategory.setBackgroundResource(R.drawable.palette);
                        break;
                    case "PARCEL":
                        holder.ivCategory.setBackgroundResource(R.drawable.parcel);
                        break;
                    case "PERSON":
                        holder.ivCategory.getLayoutParams().height = 80;
                        holder.ivCategory.getLayoutParams().width = 50;
                        holder.ivCategory.setBackgroundResource(R.drawable.person);
                        break;
                    case "REFRIGERATED":
                        holder.ivCategory.setBackgroundResource(R.drawable.frozen);
                        break;
                    case "FOOD":
                        holder.ivCategory.setBackgroundResource(R.drawable.food_delivery);
                        break;
                }
            }

            // The lambda captures this position's order, so rebinding a recycled holder replaces
            // the listener with one for the new order.
            holder.orderCard.setOnClickListener(view -> {
                // Three routes: a navigable order that is not OPTIMIZED_RETURN opens order details
                // with vendor, store, job and type; a navigable OPTIMIZED_RETURN opens optimized
                // order details with only the job; any order with isNavigate false opens load
                // orders, using the key order_type instead of type.
                if (orders.isNavigate() && !orders.getType().equals(OrderType.OPTIMIZED_RETURN)) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("vendor_name", orders.getVendorName());
                        jsonObject.put("store_name", orders.getStoreName());
                        jsonObject.put("job", orders.getJob());
                        jsonObject.put("type", orders.getType());
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details, jsonObject);

                    } catch (JSONException e) {
                        // A failed put only logs the stack trace, and the drawer item is not
                        // opened.
                        e.printStackTrace();
                    }
                } else if (orders.isNavigate() && orders.getType().equals(OrderType.OPTIMIZED_RETURN)) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("job", orders.getJob());
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("vendor_name", orders.getVendorName());
                        jsonObject.put("order_type", orders.getType());
                        jsonObject.put("store_name", orders.getStoreName());
                        jsonObject.put("job", orders.getJob());
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_load_orders, jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }

    @Override
    public int getItemCount() {
        return orderModels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        MaterialCardView orderCard;
        MaterialButton btnLoadOrders;
        TextView txtTitle;
        TextView txtZone;
        TextView txtTime;
        MaterialTextView tvCount;
        AppCompatImageView ivCarrier;
        ImageView ivCategory;
        TextView txtDistance;
        LinearLayout llCreatedDate;
        TextView tvCreatedDate;
        TextView tvTripType;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            txtTitle = view.findViewById(R.id.txtCardTitle);
            txtZone = view.findViewById(R.id.txtZoneName);
            txtTime = view.findViewById(R.id.txtTime);
            ivCarrier = view.findViewById(R.id.ivCarrier);
            tvCount = view.findViewById(R.id.tvCardLoadCount);
            orderCard = view.findViewById(R.id.orderCard);
            ivCategory = view.findViewById(R.id.ivCategory);
            txtDistance = view.findViewById(R.id.txtDistance);
            tvCreatedDate = view.findViewById(R.id.tvCreatedDate);
            llCreatedDate = view.findViewById(R.id.llCreatedDate);
            tvTripType = view.findViewById(R.id.tvTripType);


        }
    }
}
