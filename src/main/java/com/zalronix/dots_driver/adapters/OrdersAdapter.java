/*
 * Shows the driver's ongoing orders as a searchable RecyclerView list and opens the matching
 * screen when a row is tapped. Each bind fills a row from one OnGoingOrders: date label, trip
 * type, zone, title, reference or barcode, carrier logo, a goods-type icon and a background colour
 * chosen from status and delivery date. Distance and ETA text arrive through Helper listener
 * callbacks that write into the row's holder. Taps route by order type to drawer screens of the
 * hosting NavigationDrawerActivity, passing a JSON argument object or setting the activity's
 * selectedOrder first. The filter builds matches from originalList and swaps orderModels, which is
 * the list shown and counted.
 */
package com.zalronix.dots_driver.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.interfaces.ETAResultListener;
import com.zalronix.dots_driver.models.OnGoingOrders;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> implements Filterable {
    private final Toast mToast = null;
    /**
     * The list currently displayed and counted; publishResults replaces it, while originalList
     * keeps the list given to the constructor so every search starts from the full set.
     */
    private List<OnGoingOrders> orderModels;
    private AlertDialog alertDialog;

    private NavigationDrawerActivity navigationDrawerActivity;
    private UserModel userModel;

    private String goodsType;
    String language;
    private Context context;
    private OrderStatus orderStatus;
    private List<OnGoingOrders> originalList;

    /**
     * The context is cast to NavigationDrawerActivity, so any other context throws
     * ClassCastException here. The user and the "LANG" preference (default "en") are read once, so
     * later changes are not seen by this adapter instance.
     */
    public OrdersAdapter(Context context, List<OnGoingOrders> dataModels) {
        this.orderModels = dataModels;
        originalList = dataModels;
        navigationDrawerActivity = (NavigationDrawerActivity) context;

        userModel = new UserRepository(navigationDrawerActivity).getUser();
        language = PreferenceManager.getDefaultSharedPreferences(context).getString("LANG", "en");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_layout_order_updated, parent, false);
        // The field is overwritten with the parent's context each time a new holder is inflated.
        context = parent.getContext();

        return new ViewHolder(view);
    }

    /**
     * A new OrderRepository is built on every call, including each bind of an optimized order and
     * each tap.
     */
    private OrderRepository getOrdersRepository() {
        return new OrderRepository(navigationDrawerActivity);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final OnGoingOrders dataModel = orderModels.get(position);

        if (dataModel != null) {


            // Only non-optimized orders that have an assigned date get the "assigned at" label;
            // optimized orders, or orders whose assigned date is null, fall to the else branch and
            // show the trip date label followed by the created date.
            if (!dataModel.getType().equals(OrderType.OPTIMIZED_DELIVERY) && !dataModel.getType().equals(OrderType.OPTIMIZED_RETURN) && dataModel.getAssignedDate() != null) {

                holder.assignedDateRelative.setVisibility(View.VISIBLE);

                // A non-null but empty assigned date shows "N/A" instead of a converted time.
                if (!dataModel.getAssignedDate().equals("")) {

                    holder.txtAssignedDate.setText(holder.itemView.getResources().getString(R.string.assigned_at) + " " + Helper.covertTimeToText(dataModel.getAssignedDate(), language));

                } else {
                    holder.txtAssignedDate.setText("N/A");
                }

            } else {
                holder.assignedDateRelative.setVisibility(View.VISIBLE);
                holder.txtAssignedDate.setText(holder.itemView.getResources().getString(R.string.trip_date) + dataModel.getCreatedDate());
            }


            // An empty trip type clears the text that a recycled row had.
            if (!dataModel.getTripType().equals("")) {
                holder.txtTripType.setText(dataModel.getTripType());

            } else {
                holder.txtTripType.setText("");
            }

            // In English the zone name is cut to at most 30 characters, so a 42-character name
            // shows its first 30; a null zone name or any other language shows getZoneNameAr
            // instead.
            if (dataModel.getZoneName() != null && language.equals("en")) {
                holder.tvZone.setText(dataModel.getZoneName().substring(0, Math.min(dataModel.getZoneName().length(), 30)));
            } else {
                holder.tvZone.setText(dataModel.getZoneNameAr());
            }


            holder.tvName.setText(dataModel.getTitle());



            // For optimized deliveries the title set above is replaced by the multiple deliveries
            // label.
            if (dataModel.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                holder.tvName.setText(R.string.multiple_deliveries);
            }

            if (dataModel.isShowReference()) {
                holder.tvAWB.setText(dataModel.getReferenceNumber());
            } else {
                holder.tvAWB.setText(dataModel.getBarcode());
            }

            dataModel.getVendorName();

            // load Carrier Logo
            if (dataModel.getCarrierLogo() != null && !dataModel.getCarrierLogo().equals("")) {
                Helper.loadImageURL(navigationDrawerActivity, dataModel.getCarrierLogo(), holder.ivVendor, null);
            }

             // The listener writes into the holder captured at bind time; a null distance is shown
             // as "0".
             Helper.getETA(navigationDrawerActivity, new UserRepository(navigationDrawerActivity).getUser(), dataModel, new ETAResultListener() {


                @Override
                public void onETAResult(String eta, String distanceInKm) {
                    if (distanceInKm !=null){
                        holder.tvDistance.setText(distanceInKm);
                    }else {
                        holder.tvDistance.setText("0");
                    }
                }
            });



            // For both optimized types the AWB field set above is replaced by the number of orders
            // in the job, e.g. a job with 7 orders shows "7".
            if (dataModel.getType().equals(OrderType.OPTIMIZED_DELIVERY) || dataModel.getType().equals(OrderType.OPTIMIZED_RETURN)) {

                String size = "" + getOrdersRepository().getOptimizedOrders(dataModel.getJob()).size();
                holder.tvAWB.setText(size);
            }

            // Rows without a delivery date keep this transparent colour, because the switch below
            // is skipped.
            int rowColor = android.R.color.transparent;

            if (dataModel.getDeliveryDate() != null && !dataModel.getDeliveryDate().isEmpty()) {

                // The delivery date is turned into milliseconds so isPreviousDay can compare it
                // with today.
                long DeliveredOrFailureDate = Helper.timeMilliseconds(dataModel.getDeliveryDate());

                orderStatus = dataModel.getStatus();

                // REFUSED is red, DELIVERED green, NOT_DELIVERED yellow. ARRIVED and
                // OUT_FOR_DELIVERY are blue when the date is before today and light grey
                // otherwise; DRIVING_TO_CUSTOMER is blue only when before today and stays
                // transparent otherwise. Every other status is light grey. For example,
                // OUT_FOR_DELIVERY with a date from yesterday gives alphaBlue.
                switch (orderStatus) {
                    case REFUSED:
                        rowColor = R.color.alphaRed;
                        break;
                    case DELIVERED:
                        rowColor = R.color.alphaGreen;
                        break;
                    case NOT_DELIVERED:
                        rowColor = R.color.alphaYellow;
                        break;

                    case ARRIVED:
                        if (isPreviousDay(DeliveredOrFailureDate)) {
                            rowColor = R.color.alphaBlue;
                        } else {
                            rowColor = R.color.lightGrey;
                        }
                        break;
                    case OUT_FOR_DELIVERY:
                        if (isPreviousDay(DeliveredOrFailureDate)) {
                            rowColor = R.color.alphaBlue;
                        } else {
                            rowColor = R.color.lightGrey;
                        }
                        break;

                    case DRIVING_TO_CUSTOMER:

                        if (isPreviousDay(DeliveredOrFailureDate)) {
                            rowColor = R.color.alphaBlue;
                        }

                        break;

                    default:
                        rowColor = R.color.lightGrey;
                        break;
                }


            }

            // The icon is reset to 40x40 and to the layout's parcel icon on every bind, because the
            // PERSON case enlarges it and the holder may be reused. Goods types not listed show
            // the parcel icon.
            holder.ivCategory.getLayoutParams().height = 40;
            holder.ivCategory.getLayoutParams().width = 40;
            holder.ivCategory.setBackgroundResource(R.drawable.parcel);

            // A null goods type leaves the parcel icon set just above.
            if (dataModel.getGoodsType() != null) {
                goodsType = dataModel.getGoodsType();
                switch (goodsType) {
                    case "PARCEL":
                        holder.ivCategory.setBackgroundResource(R.drawable.parcel);
                        break;
                    case "PALLET":
                        holder.ivCategory.setBackgroundResource(R.drawable.palette);
                        break;
                    case "PERSON":
                        // Only PERSON uses a taller 65 by 40 icon; the reset above returns later
                        // rows to 40 by 40.
                        holder.ivCategory.getLayoutParams().height = 65;
                        holder.ivCategory.getLayoutParams().width = 40;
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

            // rowColor holds a colour resource id, which is resolved here against the activity's
            // theme.
            holder.llRoot.setBackgroundColor(ResourcesCompat.getColor(navigationDrawerActivity.getResources(), rowColor, navigationDrawerActivity.getTheme()));


            // This placeholder stays when the time is hidden or when the ETA callback gives a null
            // eta.
            holder.tvTime.setText("ooo");

            // Delivered orders hide the time. Other orders show it, with a store ETA when they are
            // to be picked up from a store, and a normal ETA otherwise.
            holder.tvTime.setVisibility(View.VISIBLE);
            if (dataModel.getStatus().equals(OrderStatus.DELIVERED)) {
                holder.tvTime.setVisibility(View.GONE);
            } else if (!Helper.isToPickUpFromStore(dataModel)) {

                Helper.getETA(navigationDrawerActivity, userModel, dataModel, new ETAResultListener() {


                    @Override
                    public void onETAResult(String eta, String distanceInKm) {
                        if (eta != null) {

                            // The regex keeps each lowercase letter plus the whitespace after it
                            // ($0) and adds a line break, e.g. "12 min 3 sec" becomes "12 min "
                            // and "3 sec" on two lines.
                            holder.tvTime.setText(eta.replaceAll("[a-z]\\s+", "$0\n"));


                        }
                    }
                });

            } else {


                Helper.getStoreETA(navigationDrawerActivity, userModel, dataModel, new ETAResultListener() {


                    @Override
                    public void onETAResult(String eta, String distanceInKm) {
                        if (eta != null) {


                            // Store ETAs get the same line breaking as the normal ETA above.
                            holder.tvTime.setText(eta.replaceAll("[a-z]\\s+", "$0\n"));


                        }
                    }
                });


            }

        } else {

            holder.tvTime.setText("ooo");


        }


        // A new listener replaces the previous one on each bind, so a tap always acts on the order
        // bound last to this row.
        holder.mView.setOnClickListener(view -> {

            // Optimized deliveries open the optimized order details screen with only the job in
            // the argument object.
            if (dataModel.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("job", dataModel.getJob());

                    navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (dataModel.getType().equals(OrderType.OPTIMIZED_RETURN)) {


                // The order looked up by barcode is stored on the activity even when null; with
                // null nothing opens.
                OrderModel selectedOrder = getOrdersRepository().getByBarCode(dataModel.getBarcode());

                navigationDrawerActivity.selectedOrder = selectedOrder;

                if (selectedOrder != null) {
                    // Out for delivery or driving to store: details open only when the count of
                    // the job's OUT_FOR_DELIVERY orders equals the job's total count, e.g. 5 of 5
                    // opens details while 4 of 5 shows the error dialog.
                    if (selectedOrder.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY) || selectedOrder.getStatus().equals(OrderStatus.DRIVING_TO_STORE)) {

                        List<OrderModel> jobOrders = getOrdersRepository().getOptimizedOrders(dataModel.getJob());

                        List<OrderModel> outForDeliveryOrders = getOrdersRepository().getOptimizedOrdersByStatus(dataModel.getJob(), OrderStatus.OUT_FOR_DELIVERY);

                        if (outForDeliveryOrders.size() == jobOrders.size()) {

                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("vendor_name", dataModel.getVendorName());

                                jsonObject.put("store_name", dataModel.getStoreName());

                                jsonObject.put("job", dataModel.getJob());

                                jsonObject.put("type", dataModel.getType());

                                navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details, jsonObject);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {

                            // The returned dialog is kept in alertDialog so the cancel callback
                            // can close the same instance.
                            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, holder.itemView.getResources().getString(R.string.unauthorized), holder.itemView.getResources().getString(R.string.return_trip_error), true, holder.itemView.getResources().getString(R.string.cancel), new DialogCallbackInterface() {
                                @Override
                                public void run() {
                                    alertDialog.cancel();
                                }
                            }, true);

                        }

                    } else if (selectedOrder.getStatus().equals(OrderStatus.ARRIVED_AT_STORE)) {
                        JSONObject jsonObject = new JSONObject();
                        try {

                            jsonObject.put("vendor_name", dataModel.getVendorName());

                            jsonObject.put("order_type", dataModel.getType());

                            jsonObject.put("store_name", dataModel.getStoreName());

                            jsonObject.put("job", dataModel.getJob());

                            navigationDrawerActivity.selectDrawerItem(R.id.nav_load_orders, jsonObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else {

                // Every other order type sets the activity's selectedOrder from the barcode and
                // opens order details with no argument object.
                OrderModel selectedOrder = getOrdersRepository().getByBarCode(dataModel.getBarcode());

                navigationDrawerActivity.selectedOrder = selectedOrder;

                navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details);
            }

            // After any tap the "FROM_MAP" flag is written as false, synchronously through commit.
            PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity).edit().putBoolean("FROM_MAP", false).commit();

        });

    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the row count follows the last published search.
        return orderModels.size();
    }

    /**
     * This compares the year, then the day of the year, in the default time zone.
     */
    private boolean isPreviousDay(long timeInMillis) {
        // Calendar set to the given time
        Calendar calendar = Calendar.getInstance();
        // A time from late in the previous year returns true through the year test even if its day
        // of year is larger than today's; an earlier hour today, or any later day, returns false.
        calendar.setTimeInMillis(timeInMillis);

        // Get the current date
        Calendar currentCalendar = Calendar.getInstance();

        // Check if the given date falls on an earlier day than today
        return calendar.get(Calendar.YEAR) < currentCalendar.get(Calendar.YEAR) || (calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) &&
                calendar.get(Calendar.DAY_OF_YEAR) < currentCalendar.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Used only by ViewHolder.bind.
     */
    public interface OnItemClickListener {
        void onItemClick(OrderModel item, int position);
    }

    /**
     * nextInt(46) gives 0 to 45, so the result is a whole number from 5 to 50 inclusive.
     */
    private int generateRandomTime() {

        Random random = new Random();
        return random.nextInt(50 - 5 + 1) + 5;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on every call.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Only the displayed list is swapped; originalList is left as it was, and every
                // row is redrawn.
                orderModels = (List<OnGoingOrders>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                List<OnGoingOrders> filteredResults = null;
                // An empty query shows the original list object again rather than a copy.
                if (constraint.length() == 0) {
                    filteredResults = originalList;
                } else {
                    // The query is lowercased once, and each field is lowercased before the
                    // contains test, so matching ignores case.
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }

                FilterResults results = new FilterResults();
                results.values = filteredResults;

                return results;
            }
        };
    }

    /**
     * A row matches when its shown identifier (reference number if isShowReference, barcode
     * otherwise), its vendor name when not null, or its barcode in any case contains the query;
     * e.g. "ab1" matches barcode "XAB12". Matches keep the order of originalList.
     */
    protected List<OnGoingOrders> getFilteredResults(String constraint) {


        List<OnGoingOrders> results = new ArrayList<>();

        for (OnGoingOrders order : originalList) {

            if ((!order.isShowReference() && order.getBarcode().toLowerCase().contains(constraint))
                    || (order.isShowReference() && order.getReferenceNumber().toLowerCase().contains(constraint))
                    || (order.getVendorName() != null && order.getVendorName().toLowerCase().contains(constraint))
                    || order.getBarcode().toLowerCase().contains(constraint)
            ) {
                results.add(order);
            }
        }

        return results;
    }

    /**
     * Looks up each row view once, when the holder is created, so binds reuse the references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        LinearLayout llRoot, assignedDateRelative;
        TextView tvName, tvAWB, tvZone, tvTime, tvDistance, txtAssignedDate, txtTripType;


        ImageView ivVendor, ivCategory;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            llRoot = mView.findViewById(R.id.llRoot);
            tvName = mView.findViewById(R.id.tvName);
            tvAWB = mView.findViewById(R.id.tvAWB);
            tvZone = mView.findViewById(R.id.tvZone);
            ivVendor = mView.findViewById(R.id.ivVendor);
            tvTime = mView.findViewById(R.id.tvTime);
            tvDistance = mView.findViewById(R.id.tvDistance);
            ivCategory = mView.findViewById(R.id.ivCategory);
            txtAssignedDate = mView.findViewById(R.id.txtAssignedDate);
            assignedDateRelative = mView.findViewById(R.id.assignedDateRelative);
            txtTripType = mView.findViewById(R.id.txtTripType);



        }

        /**
         * Sets a click listener that passes the item and the position given at bind time.
         */
        public void bind(OrderModel item, OnItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }

    }
}
