/*
 * Runs one step of an optimized multi-stop driver job. It loads the job's orders from the local
 * order repository, picks the stop to work on, and moves that stop from ASSIGNED or
 * OUT_FOR_DELIVERY to DRIVING_TO_CUSTOMER and then ARRIVED. From there it hands the order to the
 * activity's delivered, failed, update-location or pickup screens. updateButtons is the hub: it
 * recomputes currentOrder, currentIndex and the list of NOT_DELIVERED stops from the shared orders
 * list and decides which slider or buttons are shown. Each status change edits currentOrder in
 * place, saves it and calls updateButtons again, either after a server reply or, when offline,
 * after queueing the change and starting StatusUpdatesService. The map draws numbered,
 * status-colored markers joined by a line from the driver, and tapping a marker or picking from
 * the spinner switches the order shown.
 */
package com.zalronix.dots_driver.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.FirebaseCustomParam;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.interfaces.ETAResultListener;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.MarkerTag;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.services.StatusUpdatesService;
import com.zalronix.dots_driver.utilities.Helper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ncorti.slidetoact.SlideToActView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Fragment that is also the listener for clicks, the overlay-permission result, map readiness,
 * spinner picks and marker taps. All of these work on the same orders list and currentOrder, so
 * any handler can change what the others see next.
 */
public class OptimizedOrderFragmentDetails extends Fragment implements NavigationDrawerActivity.DrawOverAppPermission, View.OnClickListener, OnMapReadyCallback, AdapterView.OnItemSelectedListener
        , GoogleMap.OnMarkerClickListener {

    private final static String TAG = OptimizedOrderFragmentDetails.class.getSimpleName();

    /**
     * The hosting activity, cast once in onCreate. It owns selectedOrder, the drawer navigation,
     * the analytics instance and the shared progress dialog that the hand-offs and callbacks below
     * rely on.
     */
    private NavigationDrawerActivity navigationDrawerActivity;
    private View view;
    /**
     * Borrowed from the activity in onCreate rather than created here, so every dismiss below
     * first checks that the activity exists and is not finishing.
     */
    private ProgressDialog progressDialog = null;
    private Toast mToast = null;
    /**
     * The job's stops in route order, as returned by getOptimizedOrders. currentOrder is always
     * one of these objects, so setting a status on currentOrder also changes the entry that
     * updateButtons and onMapReady read.
     */
    private List<OrderModel> orders ;
    /**
     * Taken from the first order only, so one goods type chooses the category icon for the whole
     * job.
     */
    private   String goodsType;
    /**
     * Kept in the arguments bundle by newInstance, so each instance loads its own job.
     */
    private String jobId;

    /*  View references */
    private ImageView ivVendor,ivCall,ivNavigate,ivDistance,ivCategory ;
    private TextView tvName , tvCode , tvTime , tvDistance ,tvDistrict,tvCommission,tvFirstReference ;
    private SlideToActView staArrive ,staStart ;
    private LinearLayout llDelivered,llFailed,llTwoBtns,llUpdateLocation;
    private MapView mapView ;
    private RelativeLayout referencesLayout;

    private AlertDialog alertDialog = null;
    /**
     * The stop the screen is showing and acting on. It is set by updateButtons, the spinner and
     * marker taps, and it stays null while the job has no orders.
     */
    OrderModel currentOrder;
    /**
     * Lists the order numbers of NOT_DELIVERED stops so the driver can choose which one to
     * revisit; position i in it matches the i-th key of notDeliveredIndexes.
     */
    Spinner ordersSpinner;

    /**
     * Holds the arrive and fail distance limits that the slider and the Failed button compare
     * against the driver's distance from the stop.
     */
    private InitAppModel initAppModel;
    /**
     * The driver, read once in onCreate; its latitude and longitude are the driver position used
     * for distances and for the driver marker on the map.
     */
    private UserModel userModel;


    /**
     * Index in orders of the stop chosen by the counting pass in updateButtons. onMapReady uses it
     * to make that marker blue and draw it on top. It is reset to 0 on each pass and stays 0 when
     * a NOT_DELIVERED stop is picked instead.
     */
    int currentIndex=0;
    /**
     * Tells the delivered and failed screens whether this hand-off ends the route; updateButtons
     * sets it first, and the two hand-off handlers may override it.
     */
    boolean lastOrder=false;

    /**
     * Set the first time updateButtons sees a REFUSED order; nothing in this class sets it back to
     * false, so it holds for the life of the fragment.
     */
    boolean isOneOrderRefused=false;
    /**
     * Maps a list index in orders to that stop's order number, for NOT_DELIVERED stops only. A
     * LinkedHashMap is used so its key order matches the spinner's item order. For example,
     * NOT_DELIVERED stops at indexes 1 and 3 with order numbers 2 and 4 give {1=2, 3=4} and
     * spinner items [2, 4].
     */
    Map<Integer,Integer> notDeliveredIndexes=new LinkedHashMap<>();


    public OptimizedOrderFragmentDetails() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Stores the section number and the job id as arguments so the framework can recreate the
     * fragment with them. Only "job" is read back, in onCreate.
     */
    public static OptimizedOrderFragmentDetails newInstance(int sectionNumber, String id) {
        OptimizedOrderFragmentDetails fragment = new OptimizedOrderFragmentDetails();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("job", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationDrawerActivity = ((NavigationDrawerActivity) getActivity());
        // getArguments() is non-null only when the fragment was made through newInstance; the
        // no-argument constructor alone leaves it null here.
        jobId = getArguments().getString("job");
        // When the fragment is not attached to a NavigationDrawerActivity, orders, initAppModel
        // and userModel stay unset and later code that uses them will throw.
        if (navigationDrawerActivity != null) {
            // Registers this fragment so the activity can call onPermissionGranted after the
            // draw-over-apps permission flow.
            navigationDrawerActivity.setDrawOverAppPermission(this);
            orders = getOrdersRepository().getOptimizedOrders(jobId);
            progressDialog = navigationDrawerActivity.progressDialog;
            initAppModel = new InitAppRepository(navigationDrawerActivity).getInitAppModel();
            userModel = new UserRepository(navigationDrawerActivity).getUser();
        }
        Helper.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the fragment's view is recreated.
        // initView still runs every time, so listeners and data are bound again against the stored
        // hierarchy.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_order_details_updated, container, false);
        }
        initView();
        return view;
    }
    /**
     * Reflects whether orders are finished. updateButtons leaves it set from the last order only,
     * and the hand-off handlers recompute it over every order but the last.
     */
    private boolean allDeliveredOrRefused;

    /**
     * Binds the views, starts the map, picks the current stop, fills the header and sets the click
     * and slide handlers. Any exception is reported and logged, so a failure here leaves a partly
     * set-up screen instead of a crash.
     */
    private void initView() {
        try {
            ivVendor = view.findViewById(R.id.ivVendor);
            ivCall = view.findViewById(R.id.ivCall);
            tvName = view.findViewById(R.id.tvName);
            tvCode = view.findViewById(R.id.tvCode);
            tvTime = view.findViewById(R.id.tvTime);
            tvDistance = view.findViewById(R.id.tvDistance);
            ivNavigate = view.findViewById(R.id.ivNavigate);
            ivDistance = view.findViewById(R.id.ivDistance);
            tvDistrict = view.findViewById(R.id.tvDistrict);
            tvCommission = view.findViewById(R.id.tvCommission);

            staArrive = view.findViewById(R.id.staArrive);
            staStart = view.findViewById(R.id.staStart);
            mapView = view.findViewById(R.id.orderDetailsMapView);

            llDelivered = view.findViewById(R.id.llDelivered);
            llFailed = view.findViewById(R.id.llFailed);
            llTwoBtns = view.findViewById(R.id.llTwoBtns);
            llUpdateLocation = view.findViewById(R.id.llUpdateLocation);
            ivCategory = view.findViewById(R.id.ivCategory);
            ordersSpinner = view.findViewById(R.id.ordersSpinner);
            tvFirstReference = view.findViewById(R.id.tvFirstReference);
            referencesLayout = view.findViewById(R.id.referencesLayout);

            // A MapView needs its lifecycle forwarded by hand. onCreate must run before
            // getMapAsync, a null bundle means no saved map state is restored, and onResume lets
            // the map draw. onMapReady later reads currentOrder and currentIndex, which
            // updateButtons sets below.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
            mapView.onResume();


            // The orders are loaded again here, not just in onCreate, so a recreated view shows
            // statuses changed on other screens.
            orders = getOrdersRepository().getOptimizedOrders(jobId);
            if (orders.size() > 0) {
                // Sets currentOrder for the commission and map code that follow. With an empty
                // list it is skipped and currentOrder stays null.
                updateButtons(orders);
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.marker_customer);
                ivDistance.setImageDrawable(drawable);
            }

                        /* Handle category */
            ivCategory.getLayoutParams().height = 60;
            ivCategory.getLayoutParams().width = 60;
            // For an empty job currentOrder is null and the NullPointerException is caught and
            // logged here, leaving the commission blank.
            try {
                // Shows the COD amount, or getCopAmount() when the COD amount is exactly 0.0. For
                // example, COD 0.0 and cop 15.5 shows "15.5".
                double copAmount = currentOrder.getCOD_AMT() == 0.0 ? currentOrder.getCopAmount() : currentOrder.getCOD_AMT();
                tvCommission.setText(String.format("%s",copAmount));
            } catch (Exception e) {
                Log.d("Error==", "" + e);
            }
            if (orders.size()>0) {
                // Order types, statuses and goods types are read from the first order and treated
                // as the same for the whole job.
                goodsType = orders.get(0).getGoodsType();
            }

            // A goods type not listed below leaves the category image's background as it is, with
            // the 60 by 60 size set above.
            if (goodsType != null) switch (goodsType) {
                case "FOOD":
                    ivCategory.setBackgroundResource(R.drawable.food_delivery);
                    break;
                case "PARCEL":

                    ivCategory.setBackgroundResource(R.drawable.parcel);

                    break;
                case "PERSON":

                    // The person icon is taller than the others, so PERSON uses 85 by 60 instead
                    // of the default 60 by 60.
                    ivCategory.getLayoutParams().height = 85;
                    ivCategory.getLayoutParams().width = 60;
                    ivCategory.setBackgroundResource(R.drawable.person);

                    break;
                case "PALLET":

                    ivCategory.setBackgroundResource(R.drawable.palette);

                    break;
                case "REFRIGERATED":

                    ivCategory.setBackgroundResource(R.drawable.frozen);

                    break;
            }

            // The touch listener from Helper handles press feedback; the click itself is handled
            // in onClick.
            ivCall.setOnTouchListener(Helper.imageOnTouchListener());


            // All of these go to this fragment's onClick, which switches on the view id.
            ivCall.setOnClickListener(this);
            llDelivered.setOnClickListener(this);
            llFailed.setOnClickListener(this);
            ivNavigate.setOnClickListener(this);
            llUpdateLocation.setOnClickListener(this);

            // Start driving to the customer
            staStart.setOnSlideCompleteListener(view -> {
                // The sliders are swapped at once for feedback. refreshView then rebuilds the
                // buttons from the stored statuses, and the server reply or offline save inside
                // updateStatus sets them again.
                staArrive.setVisibility(View.VISIBLE);
                staStart.setVisibility(View.GONE);
                /* handle event */
                if (currentOrder != null) {
                   // Moves currentOrder to DRIVING_TO_CUSTOMER. When online this happens
                   // asynchronously, so the status is not yet changed when refreshView runs below.
                   updateStatus();
                    /* fire Firebase action event (Click START) */
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                            FirebaseCustomParam.PRESS_BUTTON_START.getValue(), null, userModel);
                }
                // Runs even when currentOrder is null, so the buttons are recomputed from the
                // stored statuses whenever the slider completes.
                refreshView();
            });

            // Handle arrival at the customer address; ask for confirmation when the driver is too far away
            staArrive.setOnSlideCompleteListener(view -> {
                // The arrival event is logged before any check, so it is counted even when the
                // order, settings or user are missing and nothing else happens.
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_ARRIVED.getValue(), null, userModel);
                if (currentOrder != null && initAppModel != null && userModel != null) {
                    // Uses the driver position saved on the user model, so the distance is only as
                    // recent as that saved position.
                    Double distance = Helper.Haversine(currentOrder.getLatitude(),
                            currentOrder.getLongitude(), userModel.getLatitude(),
                            userModel.getLongitude());

                    // The confirm dialog appears only when the driver is farther than the
                    // configured arrive distance and the order has non-zero coordinates. An order
                    // without a location never asks and goes straight to handleArriveEvent.
                    if (initAppModel.getArriveDistance() < distance
                             && currentOrder.getLatitude() != 0 && currentOrder.getLongitude() != 0) {
                        // The message is the distance_confirmation string with the distance cut to
                        // an int, for example 1234.8 shown as 1234.
                        alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity,
                                0, String.format(getString(R.string.distance_confirmation),
                                        distance.intValue()), getString(R.string.arrive_confirmation),
                                true, getString(R.string.confirm), getString(R.string.cancel),
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        handleArriveEvent();
                                        // For return jobs, arrival at a stop leads straight to the
                                        // optimized pickup screen. handleArriveEvent does not wait
                                        // for the server reply before this navigation when online.
                                        if (currentOrder.getType().equals(OrderType.OPTIMIZED_RETURN)){
                                            navigationDrawerActivity.selectedOrder  = currentOrder;
                                            try {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("order_id", currentOrder.getId());
                                                // isLastOrder is true when the current order's id
                                                // matches the id of the last order in route order.
                                                jsonObject.put("isLastOrder", (currentOrder.getId() == orders.get(orders.size() -1 ).getId()));

                                                navigationDrawerActivity.selectDrawerItem(R.id.nav_pickup_optimized,jsonObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                }, new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        // Cancel only closes the dialog: no status is sent and the
                                        // sliders stay as they were.
                                        alertDialog.cancel();
                                    }
                                });
                    } else {
                        // Same steps as the confirmed case above, for a driver inside the arrive
                        // distance or an order with no coordinates.
                        handleArriveEvent();
                        if (currentOrder.getType().equals(OrderType.OPTIMIZED_RETURN)){
                            navigationDrawerActivity.selectedOrder  = currentOrder;
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("order_id", currentOrder.getId());
                                jsonObject.put("isLastOrder", (currentOrder.getId() == orders.get(orders.size() -1 ).getId()));

                                navigationDrawerActivity.selectDrawerItem(R.id.nav_pickup_optimized,jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                }
            });
            // Runs even when the orders list is empty, in which case it does nothing.
            refreshView();
        } catch (Exception e) {
            /* Handle exception */
            Helper.reportException(e, userModel);
            Log.e(TAG, "initView: ", e);
        }
    }

    /**
     * Lets the slide listeners recompute the buttons; updateButtons would fail on an empty list,
     * so the size check is needed.
     */
    public void refreshView() {
        if (orders.size() > 0) {
            updateButtons(orders);
        }
    }
    /**
     * Chooses currentOrder and the matching controls from the statuses in the given list, then
     * fills the header through updateInfo. The list must not be empty, since the first and last
     * entries are read directly.
     */
    private void updateButtons(List<OrderModel> orders) {
        // A status reply that comes after the driver left this screen has no view to update.
        if (!isAdded())
            return;

        // These are recalculated from scratch on each call. isOneOrderRefused and
        // allDeliveredOrRefused are not reset here.
        currentIndex=0;
        notDeliveredIndexes.clear();
        List<Integer> dropMenuItems =new ArrayList<>();
        // The revisit scan runs only for delivery jobs, judged by the first order's type.
        if (orders.get(0).getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
            boolean first=true;
            for (int i = 0; i < orders.size(); i++) {

                // NOT_DELIVERED stops are collected only when the route's last order is past the
                // driving and arrived steps, that is, once the driver has reached the end of the
                // route. Before that, the counting pass below picks the next stop in order.
                if (orders.get(i).getStatus().equals(OrderStatus.NOT_DELIVERED) && !orders.get(orders.size() - 1).getStatus().equals(OrderStatus.OUT_FOR_DELIVERY) && !orders.get(orders.size() - 1).getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER) && !orders.get(orders.size() - 1).getStatus().equals(OrderStatus.ARRIVED)) {
                    notDeliveredIndexes.put(i, orders.get(i).getOrder());
                    dropMenuItems.add((orders.get(i).getOrder()));

                }

                // The first flag makes sure isOneOrderRefused is set at most once per pass; it is
                // never cleared.
                if (orders.get(i).getStatus().equals(OrderStatus.REFUSED) && first) {
                    isOneOrderRefused=true;
                    first=false;
                }
                // Overwritten on every loop turn, so after the loop it only tells whether the last
                // order is DELIVERED.
                allDeliveredOrRefused = orders.get(i).getStatus().equals(OrderStatus.DELIVERED);

                // Also overwritten each turn, so it ends up true only when the last order in the
                // route is DELIVERED or REFUSED.
                lastOrder = orders.get(i).getStatus().equals(OrderStatus.DELIVERED) || (orders.get(i).getStatus().equals(OrderStatus.REFUSED));
            }
        }


        // When revisits exist, the spinner is rebuilt with their order numbers and the first
        // NOT_DELIVERED stop, in route order, becomes current.
        if (notDeliveredIndexes.size() > 0) {
            ArrayAdapter<Integer> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, dropMenuItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ordersSpinner.setAdapter(adapter);
            ordersSpinner.setOnItemSelectedListener(this);

            // The first entry of the LinkedHashMap is the NOT_DELIVERED stop with the lowest
            // index.
            Map.Entry<Integer, Integer> entry = notDeliveredIndexes.entrySet().iterator().next();

            // Keys come from the loop over orders, so each one is below orders.size() and this
            // branch selects that stop.
            if(entry.getKey()<=orders.size())
            currentOrder = orders.get(entry.getKey());
            else
            {
                currentOrder = orders.get(0);

            }

        }
        else {
            // Counts the handled orders, capped at size - 1, and uses the count as the index of
            // the next stop. For example, delivery statuses DELIVERED, REFUSED, ASSIGNED, ASSIGNED
            // give currentIndex 2, and four handled orders give 3, the last stop.
            for (OrderModel orderModel : orders) {
                if ((orderModel.getType().equals(OrderType.OPTIMIZED_DELIVERY)) && ((orderModel.getStatus().equals(OrderStatus.DELIVERED) || orderModel.getStatus().equals(OrderStatus.NOT_DELIVERED) || orderModel.getStatus().equals(OrderStatus.REFUSED))) && (currentIndex < orders.size() - 1))
                    currentIndex++;
                // For return jobs, an OUT_FOR_DELIVERY order counts as already handled. This count
                // also stops at size - 1, so a route picked up in full stays on its last stop.
                if (orderModel.getType().equals(OrderType.OPTIMIZED_RETURN) && (orderModel.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY)) && (currentIndex < orders.size() - 1))
                    currentIndex++;
            }

            // The count assumes handled stops come first in route order; it does not look for the
            // first unhandled stop itself.
            currentOrder = orders.get(currentIndex);

        }


        // Chooses the controls in this order: start slider for not-yet-started stops, arrive
        // slider while driving, delivered and failed buttons for any other delivery stop (ARRIVED,
        // DELIVERED, NOT_DELIVERED, REFUSED), and the arrive slider for an ARRIVED return stop.
        if (currentOrder.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY) || currentOrder.getStatus().equals(OrderStatus.ASSIGNED)) {
            staStart.setVisibility(View.VISIBLE);
            staArrive.setVisibility(View.GONE);
            llTwoBtns.setVisibility(View.GONE);
            llUpdateLocation.setVisibility(View.GONE);

        } else if (currentOrder.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)) {
            staStart.setVisibility(View.GONE);
            staArrive.setVisibility(View.VISIBLE);
            llTwoBtns.setVisibility(View.GONE);
            llUpdateLocation.setVisibility(View.GONE);


        } else if (currentOrder.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
            // After any refusal in the job, the update-location button is hidden and only the
            // delivered and failed buttons are shown.
            if (isOneOrderRefused){
                staStart.setVisibility(View.GONE);
                staArrive.setVisibility(View.GONE);
                llUpdateLocation.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.VISIBLE);
            }
            else
            {
                staStart.setVisibility(View.GONE);
                staArrive.setVisibility(View.GONE);
                // currentOrder is already known to be a delivery order here, and all orders are
                // treated as one type, so this check on the first order passes in practice.
                if (orders.get(0).getType().equals(OrderType.OPTIMIZED_DELIVERY))
                    llUpdateLocation.setVisibility(View.VISIBLE);
                llTwoBtns.setVisibility(View.VISIBLE);
            }



        } else if (currentOrder.getStatus().equals(OrderStatus.ARRIVED)) {
            // Only return stops reach this branch, because an ARRIVED delivery stop is caught by
            // the type check above.
            staStart.setVisibility(View.GONE);
            staArrive.setVisibility(View.VISIBLE);
            llTwoBtns.setVisibility(View.GONE);
            llUpdateLocation.setVisibility(View.GONE);

        }
        // Fills the name, district, code, ETA and distance for whichever order was chosen above.
        updateInfo(currentOrder);
    }
    /**
     * Sends DRIVING_TO_CUSTOMER for currentOrder; it is called from the start slider only when
     * currentOrder is not null.
     */
    private void updateStatus() {
        try {
            List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();
            // Reads the user again so the freshest stored driver location goes with the update;
            // this local shadows the field, but the catch block below reports with the field.
            UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
            OrderStatus updatedOrderStatus = OrderStatus.DRIVING_TO_CUSTOMER;
            // One request item: the order id, the new status and the driver's coordinates. The
            // other arguments are zero, null or empty for this kind of update.
            orderVolleyModels.add(new OrderVolleyModel(currentOrder.getId(), updatedOrderStatus, 0, null, 0.0, userModel.getLatitude(), userModel.getLongitude(), "", null));
            // Online, local state changes only after the server confirms. Offline, the change is
            // saved locally and queued for StatusUpdatesService to send later.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                /* Send the status update request */
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderVolleyModels, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        try {
                            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                progressDialog.dismiss();
                            }

                            /* update order in DB */
                            currentOrder.setStatus(updatedOrderStatus);
                            /* Update order status in local database */
                            getOrdersRepository().update(currentOrder);
                            // currentOrder is also an entry in orders, so this pass sees the new
                            // status and shows the arrive slider.
                            updateButtons(orders);

                        } catch (Exception e) {
                            /* Handle exception */
                            Helper.reportException(e, userModel);
                        }
                    }

                    @Override
                    public void onFail() {
                        // On failure only the dialog is closed; the status and buttons stay as
                        // they were, so the driver can slide again.
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
            /* There is NO Internet Connectivity => Insert offline data and start "StatusUpdatesService" */
            else {
                /* Start "StatusUpdatesService" */
                Intent intent = new Intent(getContext(), StatusUpdatesService.class);
                // The service is started before the offline record is written; it is given no
                // extras, so it must find the queued record in the repository itself.
                requireContext().startService(intent);

                /* Update order status in local database */
                currentOrder.setStatus(updatedOrderStatus);
                getOrdersRepository().update(currentOrder);

                /* Save offline model in local database */
                OfflineOrderModel offlineOrderModel = new OfflineOrderModel(currentOrder);
                // The offline record is built from currentOrder after its status was set, so it
                // carries DRIVING_TO_CUSTOMER.
                getOfflineOrdersRepository().create(offlineOrderModel);
                // Redraws straight away from the local status, without waiting for any server
                // reply.
                updateButtons(orders);

                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            /* Handle exception */
            Helper.reportException(e, userModel);
            // The tag names the start handler, which is what this method serves.
            Log.e(TAG, "handleStartEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

   /**
    * Works like updateStatus but sends ARRIVED. The driver location and status are set up inside
    * the online branch, and the offline branch sets ARRIVED directly.
    */
   private void handleArriveEvent() {
        try {
            // If connected, the server reply decides; otherwise the change is made locally and
            // queued for the service.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();
                UserModel user = new UserRepository(navigationDrawerActivity).getUser();
                OrderStatus updatedOrderStatus = OrderStatus.ARRIVED;
                orderVolleyModels.add(new OrderVolleyModel(currentOrder.getId(), updatedOrderStatus, 0, null, 0.0, user.getLatitude(), user.getLongitude(), "", null));

                // On success the order is marked ARRIVED locally and updateButtons moves a
                // delivery stop to the delivered and failed buttons.
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderVolleyModels, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }

                        /* update order in DB */
                        currentOrder.setStatus(updatedOrderStatus);
                        /* Update order status in local database */
                        getOrdersRepository().update(currentOrder);
                        updateButtons(orders);

                    }

                    @Override
                    public void onFail() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }

                    }
                });
            }
            /* There is NO Internet Connectivity => Insert offline data and start "StatusUpdatesService" */
            else {

                /* Start "StatusUpdatesService" */
                Intent intent = new Intent(getContext(), StatusUpdatesService.class);
                // Same offline path as updateStatus: start the service, save the status, queue an
                // offline record built from the updated order, then redraw.
                requireContext().startService(intent);

                /* Update order status in local database */
                currentOrder.setStatus(OrderStatus.ARRIVED);
                getOrdersRepository().update(currentOrder);

                /* Save offline model in local database */
                OfflineOrderModel offlineOrderModel = new OfflineOrderModel(currentOrder);
                getOfflineOrdersRepository().create(offlineOrderModel);
                updateButtons(orders);

                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            /* Handle exception */
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleArriveEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing())
                progressDialog.dismiss();
        }
    }

    /**
     * Hands currentOrder to the activity and opens the arrive-to-customer screen with an
     * isLastOrder flag. lastOrder keeps its value from updateButtons unless one of the rules below
     * changes it.
     */
    private void handleDeliveredEvent()
    {

        // The next screen reads the order from the activity's selectedOrder rather than from an
        // argument.
        navigationDrawerActivity.selectedOrder = currentOrder;
        // With two or more stops still to revisit, this hand-off cannot end the route.
        if (notDeliveredIndexes.size()>1)
            lastOrder=false;
        // Checks every order except the last and stops at the first one that is neither DELIVERED
        // nor REFUSED. For a single-order job the loop does not run and the flag keeps its value
        // from updateButtons.
        for (int i = 0; i < orders.size() - 1; i++) {
            allDeliveredOrRefused = orders.get(i).getStatus().equals(OrderStatus.DELIVERED) || orders.get(i).getStatus().equals(OrderStatus.REFUSED);
            if (!allDeliveredOrRefused)
                break;
        }
        // The last route stop counts as the end when it is also the only NOT_DELIVERED stop left.
        if (currentOrder.getId() == orders.get(orders.size() - 1).getId() && notDeliveredIndexes.size()==1)
            lastOrder = true;
        // It also counts as the end when every earlier stop is DELIVERED or REFUSED. For example,
        // statuses DELIVERED, REFUSED, ARRIVED with the third as current give isLastOrder true.
        if (currentOrder.getId() == orders.get(orders.size() - 1).getId() && allDeliveredOrRefused) {
                lastOrder = true;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            // A JSONException here is only printed, and the screen does not open.
            jsonObject.put("isLastOrder", lastOrder);
            navigationDrawerActivity.selectDrawerItem(R.id.nav_arrive_to_customer,jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    /**
     * Same end-of-route rules as handleDeliveredEvent, but it opens the failed screen. onClick
     * calls it only after the call-history and distance checks.
     */
    private void handleFailedEvent()
    {
        navigationDrawerActivity.selectedOrder = currentOrder;
        if (notDeliveredIndexes.size()>1)
            lastOrder=false;
        for (int i = 0; i < orders.size() - 1; i++) {
            allDeliveredOrRefused = orders.get(i).getStatus().equals(OrderStatus.DELIVERED) || orders.get(i).getStatus().equals(OrderStatus.REFUSED);
            if (!allDeliveredOrRefused)
                break;
        }
        if (currentOrder.getId() == orders.get(orders.size() - 1).getId() && notDeliveredIndexes.size()==1)
            lastOrder = true;
        if (currentOrder.getId() == orders.get(orders.size() - 1).getId() && allDeliveredOrRefused) {
                lastOrder = true;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isLastOrder", lastOrder);
            navigationDrawerActivity.selectDrawerItem(R.id.nav_failed,jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    /**
     * Unlike the other hand-offs, no extra data is passed; the next screen relies on selectedOrder
     * alone.
     */
    private void handleUpdateLocation()
    {
        navigationDrawerActivity.selectedOrder = currentOrder;
        navigationDrawerActivity.selectDrawerItem(R.id.nav_update_location);

    }

    /**
     * Fills the header for one order. Store and warehouse pickups show the destination and the
     * store ETA. Other orders load the vendor image and show the destination or source, depending
     * on the type, once the ETA arrives.
     */
    private void updateInfo(OrderModel order) {
        // These two Helper checks decide which ETA lookup and which labels apply.
        boolean isStore = Helper.isToPickUpFromStore(order);
        boolean isWarehouse = Helper.isToPickUpFromWarehouse(order);

       if (isStore||isWarehouse){
           tvName.setText(order.getDestNameEn());
           tvDistrict.setText(order.getDestZoneNameEn());
           // A zero source coordinate tints the navigate icon red to show the pickup location is
           // unknown; nothing here removes the tint again.
           if (order.getSrcLatitude() == 0 || order.getSrcLongitude() == 0) {
               ivNavigate.setColorFilter(getResources().getColor(R.color.red));

            }
           // The ETA and distance labels are filled in the callback. If they are null, the labels
           // show "ooo".
           Helper.getStoreETA(navigationDrawerActivity, new UserRepository(navigationDrawerActivity).getUser(), order, new ETAResultListener() {
               @Override
               public void onETAResult(String eta, String distance) {
                   if (eta != null) {
                       // Adds a line break after every lowercase letter followed by whitespace.
                       // For example, "1 hour 5 mins" becomes "1 hour " and "5 mins" on two lines.
                       eta = eta.replaceAll("[a-z]\\s+", "$0\n");
                       tvTime.setText(eta);
                   } else
                       tvTime.setText("ooo");

                   if (distance != null)
                       tvDistance.setText(distance);
                   else
                       tvDistance.setText("ooo");

               }
           });
           if (order.getStoreAddress() != null) {
               order.getStoreAddress();
           }
           // The reference number is shown by default; PERSON orders replace it below with their
           // two references.
           tvCode.setText(order.getReferenceNumber());
           // getGoodsType() is compared to a constant with equals, so a null goods type would
           // throw here.
           if (order.getGoodsType().equals("PERSON")) {
               referencesLayout.setVisibility(View.VISIBLE);
               tvCode.setText(order.getFirstReference());
               tvFirstReference.setText(order.getSecondReference());
           }

       }
                   else {
           // The vendor image loads at once, but the labels wait for the ETA callback, so old text
           // can stay briefly after switching orders.
           Helper.loadImageURL(navigationDrawerActivity, order.getVendorImage(), ivVendor, null);
           // Uses the general ETA lookup instead of the store one; every label below is set inside
           // the callback.
           Helper.getETA(navigationDrawerActivity, new UserRepository(navigationDrawerActivity).getUser(), order, new ETAResultListener() {
               @Override
               public void onETAResult(String eta, String distance) {
                   // Here the check uses the order's own coordinates, not the source coordinates
                   // used in the store branch above.
                   if (order.getLatitude() == 0 || order.getLongitude() == 0) {
                       ivNavigate.setColorFilter(getResources().getColor(R.color.red));
                   }
                    // A delivery shows where the goods go, and a return shows where they are
                    // collected.
                    if (order.getType().equals(OrderType.OPTIMIZED_DELIVERY)){
                        tvName.setText(order.getDestNameEn());
                        tvDistrict.setText(order.getDestZoneNameEn());
                    }
                    else {
                        tvName.setText(order.getSrcNameEn());
                        tvDistrict.setText(order.getSrcZoneNameEn());
                    }

                   /* Second line: show barcode, or the references for persons */

                   referencesLayout.setVisibility(View.VISIBLE);
                   // The barcode is the default second line; PERSON orders use their references
                   // instead.
                   tvCode.setText(order.getBarcode());
                   if (order.getGoodsType().equals("PERSON")) {

                       tvCode.setText(order.getFirstReference());
                       tvFirstReference.setText(order.getSecondReference());

                    }

                  // Same formatting and "ooo" fallback as in the store branch.
                  if (eta != null) {
                       eta = eta.replaceAll("[a-z]\\s+", "$0\n");
                       tvTime.setText(eta);
                   } else
                       tvTime.setText("ooo");


                   if (distance != null)
                       tvDistance.setText(distance);
                   else
                       tvDistance.setText("ooo");

               }
           });
       }

    }

    @Override
    public void onClick(View view) {
        // Routes the buttons bound in initView: call, navigate, delivered, update location and
        // failed.
        int id = view.getId();

        switch (id) {
            case R.id.ivCall:

                // Calling needs both a current order and the CALL_PHONE permission. Otherwise the
                // code falls through to the toast, and no call event is logged.
                if (currentOrder != null && ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // Delivery stops call the destination phone and return stops call the source
                    // phone. A second phone number, when present, opens a dialog that offers both
                    // numbers.
                    if (currentOrder.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                        if (currentOrder.getSecondPhone() != null) {
                            Helper.showPhoneNbrsDialog(navigationDrawerActivity, currentOrder, false, currentOrder.getDestPhoneNumber(), currentOrder.getSecondPhone());
                        } else {
                            Helper.showCallDialog(navigationDrawerActivity, currentOrder, false, currentOrder.getDestPhoneNumber());
                        }
                    } else {
                        if (currentOrder.getSecondPhone() != null) {
                            Helper.showPhoneNbrsDialog(navigationDrawerActivity, currentOrder, false, currentOrder.getSrcPhoneNumber(), currentOrder.getSecondPhone());
                        } else {
                            Helper.showCallDialog(navigationDrawerActivity, currentOrder, false, currentOrder.getSrcPhoneNumber());
                        }
                    }


                    /* fire Firebase action event (Click CALL) */
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics, FirebaseCustomParam.PRESS_BUTTON_CALL.getValue(), null, userModel);
                    break;
                }
                // Reached only when the permission is missing or there is no current order,
                // because the success path breaks first.
                mToast = Helper.showToast(mToast, navigationDrawerActivity, "Missing Call Phone Permission", Toast.LENGTH_LONG);
                break;
            case R.id.ivNavigate:

                // When checkDrawOverlayPermission(1) returns false nothing is opened here;
                // onPermissionGranted is the callback that later starts navigation to
                // currentOrder.
                if (navigationDrawerActivity.checkDrawOverlayPermission(1)) {

                    // This branch is for a job with no loaded orders. With orders present, the
                    // else branch below is used.
                    if (orders == null || orders.size() <= 0) {

                        boolean locationKnown = currentOrder.getLatitude() != 0 && currentOrder.getLongitude() != 0;
                        if (currentOrder != null) {
                            if (locationKnown)
                                navigationDrawerActivity.handleGo(currentOrder);

                            else {
                                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.call_customer_for_location), getString(R.string.order_location_unknwon_call_customer), true, "Ok", new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                });
                            }
                        }
                        else{
                            try {
                                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.call_customer_for_location), getString(R.string.order_location_unknwon_call_customer), true, "Ok", new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                });
                            }
                            catch (Exception   e){
                                // this error return in case order is undefined/null
                                Log.d(TAG, "error"+e);
                            }
                        }
                    } else {

                        // Navigation with a loaded list goes to the first order's store location,
                        // whichever stop is current.
                        OrderModel orderModel=orders.get(0);
                        // A store coordinate of zero counts as unknown and shows the
                        // call-the-customer dialog instead of navigating.
                        boolean locationKnown = orderModel.getStoreLatitude() != 0 && orderModel.getStoreLongitude() != 0;
                        if (locationKnown)
                            navigationDrawerActivity.handleGo(orderModel);
                        else {
                            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.call_customer_for_location), getString(R.string.order_location_unknwon_call_customer), true, "Ok", new DialogCallbackInterface() {
                                @Override
                                public void run() {
                                    alertDialog.cancel();
                                }
                            });
                        }
                    }

                }
                /* fire Firebase action event (Click Navigate) */
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics, FirebaseCustomParam.PRESS_BUTTON_NAVIGATE.getValue(), null, userModel);
                // The navigate event is logged whether or not the permission check passed.
                break;
            case R.id.llDelivered:
                handleDeliveredEvent();
                // FROM_MAP is cleared after the hand-off so the next screen can tell the delivery
                // was not started from the map.
                PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity).edit().putBoolean("FROM_MAP", false).apply();


                /* fire Firebase action event (Click "Delivered" menu option) */
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics, FirebaseCustomParam.PRESS_BUTTON_DELIVERED.getValue(), null, userModel);
                break;
            case R.id.llUpdateLocation:
                handleUpdateLocation();
                break;
            case R.id.llFailed:
                if (currentOrder != null) {
                    /* fire Firebase action event (Click "Failed" menu option) */
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics, FirebaseCustomParam.PRESS_BUTTON_FAILED.getValue(), null, userModel);

                    /* Failing an order requires a call made today */
                    long lastCalledMillis = Helper.timeMilliseconds(currentOrder.getLastCalledDate());

                    // Failing a stop needs at least one recorded call, and the last call must not
                    // be from a previous day. Otherwise the driver only sees an explanation and
                    // the click ends here.
                    if (currentOrder.getNumberOfCalls()==0 || Helper.isPreviousDay(lastCalledMillis)) {
                        alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.no_calls_made), getString(R.string.fail_action_requires_call), true, getString(R.string.ok), new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
                        return;
                    }

                    // Without settings or a user nothing happens after the analytics event and the
                    // call check.
                    if (initAppModel != null && userModel != null) {
                        Double distance = Helper.Haversine(currentOrder.getLatitude(),
                                currentOrder.getLongitude(), userModel.getLatitude(),
                                userModel.getLongitude());


                        // Works like the arrive check but against the fail distance. Being too far
                        // away only asks for confirmation, and an order without coordinates never
                        // asks.
                        if (initAppModel.getFailDistance() < distance
                                && currentOrder.getLatitude() != 0 && currentOrder.getLongitude() != 0) {
                            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity,
                                    0, String.format(getString(R.string.distance_confirmation),
                                            distance.intValue()), getString(R.string.fail_confirmation),
                                    true, getString(R.string.confirm), getString(R.string.cancel),
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            handleFailedEvent();
                                        }
                                    }, new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            alertDialog.cancel();
                                        }
                                    });
                        } else {
                            // Within the fail distance, or for an order with unknown coordinates,
                            // the failed screen opens at once.
                            handleFailedEvent();
                        }

                    }
                }
                break;

        }
    }

    /**
     * Called by the activity after the draw-over-apps permission; it navigates to currentOrder,
     * which may differ from the first-order store target used in onClick.
     */
    @Override
    public void onPermissionGranted() {
        navigationDrawerActivity.handleGo(currentOrder);
    }

    /**
     * Returns a new repository on each call, so nothing is cached between calls.
     */
    private OrderRepository getOrdersRepository() {
        return new OrderRepository(navigationDrawerActivity);
    }

    private OfflineOrderRepository getOfflineOrdersRepository() {
        return new OfflineOrderRepository(navigationDrawerActivity);
    }


    /**
     * Draws the route once the map is ready. There is one driver marker, a numbered marker per
     * order, and red lines from the driver to stop 1 and then from each stop to the next in list
     * order. The camera zooms to the current order.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        Marker driverlocationMarker = null;
        // The connected and offline branches draw the same markers; offline skips the marker-click
        // listener and the isAdded check and also zooms to the order's own coordinates first.
        if (Helper.isNetworkConnected(navigationDrawerActivity)) {
            ArrayList<LatLng> LatLngsArrayList = new ArrayList<>();
            // Lets onMarkerClick switch the current order; without it marker taps only get the
            // map's default handling.
            googleMap.setOnMarkerClickListener(this);
            // The map can become ready after the fragment has left its activity, and drawing then
            // would fail on requireActivity.
            if (isAdded()) {


                if (orders.size() > 0) {
                    // Delivery routes are placed at destination coordinates and return routes at
                    // source coordinates, judged by the first order's type.
                    if (orders.get(0).getType().equals(OrderType.OPTIMIZED_DELIVERY)){
                        for (int i = 0; i < orders.size(); i++) {
                            LatLngsArrayList.add(new LatLng(orders.get(i).getDestLatitude(), orders.get(i).getDestLongitude()));
                        }
                        // The driver icon uses the user's stored position; its title differs by
                        // job type, "Warehouse" here and "Driver" for returns.
                        driverlocationMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userModel.getLatitude(),userModel.getLongitude() )).icon(BitmapDescriptorFactory.fromBitmap(Helper.resizeMapIcons("marker_driver", 100, 140, requireActivity()))).title("Warehouse"));
                    }
                    else {
                        for (int i = 0; i < orders.size(); i++) {
                            LatLngsArrayList.add(new LatLng(orders.get(i).getSrcLatitude(), orders.get(i).getSrcLongitude()));
                        }
                        driverlocationMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userModel.getLatitude(),userModel.getLongitude() )).icon(BitmapDescriptorFactory.fromBitmap(Helper.resizeMapIcons("marker_driver", 100, 140, requireActivity()))).title("Driver"));
                    }
                }
                // Each list index i pairs the point with orders.get(i), so markers, colors and
                // tags follow route order.
                for (int i = 0; i < LatLngsArrayList.size(); i++) {
                    MarkerTag tag = new MarkerTag();
                    // Marker labels start at 1, so index 0 is shown as "1".
                    String text = "" + (i + 1);

                    // Marker color by status: green done, red refused, yellow not delivered, blue current
                    String colorStatuts = Helper.markerSvgFormat("#000000", text);

                    // && binds tighter than ||, so green means DELIVERED, or OUT_FOR_DELIVERY on a
                    // return stop. Any other status is black unless it is refused, not delivered
                    // or at currentIndex.
                    if (orders.get(i).getStatus().equals(OrderStatus.DELIVERED) ||
                            orders.get(i).getStatus().equals(OrderStatus.OUT_FOR_DELIVERY) &&
                                    orders.get(i).getType().equals(OrderType.OPTIMIZED_RETURN))
                        colorStatuts = Helper.markerSvgFormat("#00b259", text);
                    else {
                        if (orders.get(i).getStatus().equals(OrderStatus.REFUSED)) {
                            colorStatuts = Helper.markerSvgFormat("#ff0000", text);
                        }
                        else
                        {
                            if (orders.get(i).getStatus().equals(OrderStatus.NOT_DELIVERED)) {
                                colorStatuts = Helper.markerSvgFormat("#FFFF00", text);
                            }else
                            {
                                if (currentIndex==i)
                                    colorStatuts=Helper.markerSvgFormat("#0000FF", text);
                            }
                        }

                    }



                    // The tag stores the list index as text and the status, which onMarkerClick
                    // reads to pick the order.
                    tag.setIndex("" + i);
                    tag.setStatus(orders.get(i).getStatus());
                    // Only the stop at currentIndex gets the highest z-index, so it is drawn above
                    // overlapping markers.
                    if (currentIndex == i) {
                        // < bookmark "current" on map >
                        Objects.requireNonNull(googleMap.addMarker(new MarkerOptions().position(LatLngsArrayList.get(i)).icon(BitmapDescriptorFactory.fromBitmap(Helper.renderToBitmap(colorStatuts, 180))).zIndex(Float.MAX_VALUE).title("" + orders.get(i).getOrder()))).setTag(tag);
                    } else {
                        Objects.requireNonNull((googleMap).addMarker(new MarkerOptions().position(LatLngsArrayList.get(i)).
                                icon(BitmapDescriptorFactory.fromBitmap(Helper.renderToBitmap(colorStatuts, 180))).
                                title("" + orders.get(i).getOrder()))).setTag(tag);
                    }
                    // The first segment starts at the driver marker; this needs the driver marker
                    // from above, which exists whenever there are orders.
                    if (i == 0)
                        googleMap.addPolyline(new PolylineOptions()
                                .add(Objects.requireNonNull(driverlocationMarker).getPosition(), LatLngsArrayList.get(i))
                                .width(5)
                                .color(Color.RED)
                        );
                    else
                        googleMap.addPolyline(new PolylineOptions()
                                .add(LatLngsArrayList.get(i - 1), LatLngsArrayList.get(i))
                                .width(5)
                                .color(Color.RED)
                        );


                    new LatLngBounds.Builder().include(new LatLng(currentOrder.getDestLatitude(), currentOrder.getDestLongitude()));
                    // Runs once for every stop, so the camera ends on the current order's source
                    // point for returns or destination for deliveries, at zoom 16 over one second.
                    if (currentOrder.getType().equals(OrderType.OPTIMIZED_RETURN))
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentOrder.getSrcLatitude(), currentOrder.getSrcLongitude()), 16.0f), 1000, null);
                    else
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentOrder.getDestLatitude(), currentOrder.getDestLongitude()), 16.0f), 1000, null);

                }

            }

        } else {
        /* Show marker on Google Map */
        ArrayList<LatLng> LatLngsArrayList = new ArrayList<>();
            // Offline, the camera first moves to the order's own coordinates, then the loop below
            // moves it again to the source or destination.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentOrder.getLatitude(), currentOrder.getLongitude()), 16.0f), 1000, null);

        // The offline drawing mirrors the connected branch but has no isAdded check, so it assumes
        // an attached fragment and at least one order.
        if (orders.get(0).getType().equals(OrderType.OPTIMIZED_DELIVERY)){
            for (int i = 0; i < orders.size(); i++) {
                LatLngsArrayList.add(new LatLng(orders.get(i).getDestLatitude(), orders.get(i).getDestLongitude()));
            }
            driverlocationMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userModel.getLatitude(),userModel.getLongitude() )).icon(BitmapDescriptorFactory.fromBitmap(Helper.resizeMapIcons("marker_driver", 100, 140, requireActivity()))).title("Warehouse"));
        }
        else {
            for (int i = 0; i < orders.size(); i++) {
                LatLngsArrayList.add(new LatLng(orders.get(i).getSrcLatitude(), orders.get(i).getSrcLongitude()));
            }
            driverlocationMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userModel.getLatitude(),userModel.getLongitude() )).icon(BitmapDescriptorFactory.fromBitmap(Helper.resizeMapIcons("marker_driver", 100, 140, requireActivity()))).title("Driver"));
        }

            // Markers and colors follow the same rules as the connected branch, including the
            // operator precedence in the green test.
            for (int i = 0; i < LatLngsArrayList.size(); i++) {
                MarkerTag tag = new MarkerTag();
                String text = "" + (i + 1);

                // Marker color by status: green done, red refused, yellow not delivered, blue current
                    String colorStatuts = Helper.markerSvgFormat("#000000", text);

                if (orders.get(i).getStatus().equals(OrderStatus.DELIVERED) ||
                        orders.get(i).getStatus().equals(OrderStatus.OUT_FOR_DELIVERY) &&
                                orders.get(i).getType().equals(OrderType.OPTIMIZED_RETURN))
                    colorStatuts = Helper.markerSvgFormat("#00b259", text);
                else {
                    if (orders.get(i).getStatus().equals(OrderStatus.REFUSED)) {
                        colorStatuts = Helper.markerSvgFormat("#ff0000", text);
                    }
                    else
                    {
                        if (orders.get(i).getStatus().equals(OrderStatus.NOT_DELIVERED)) {
                            colorStatuts = Helper.markerSvgFormat("#FFFF00", text);
                        }else
                        {
                            if (currentIndex==i)
                                colorStatuts=Helper.markerSvgFormat("#0000FF", text);
                        }
                    }

                }



                    tag.setIndex("" + i);
                    tag.setStatus(orders.get(i).getStatus());
                    if (currentIndex == i) {
                        // < bookmark "current" on map >
                        Objects.requireNonNull(googleMap.addMarker(new MarkerOptions().position(LatLngsArrayList.get(i)).icon(BitmapDescriptorFactory.fromBitmap(Helper.renderToBitmap(colorStatuts, 180))).zIndex(Float.MAX_VALUE).title("" + orders.get(i).getOrder()))).setTag(tag);
                    } else {
                        Objects.requireNonNull((googleMap).addMarker(new MarkerOptions().position(LatLngsArrayList.get(i)).
                                icon(BitmapDescriptorFactory.fromBitmap(Helper.renderToBitmap(colorStatuts, 180))).
                                title("" + orders.get(i).getOrder()))).setTag(tag);
                    }
                    if (i == 0)
                        googleMap.addPolyline(new PolylineOptions()
                                .add(Objects.requireNonNull(driverlocationMarker).getPosition(), LatLngsArrayList.get(i))
                                .width(5)
                                .color(Color.RED)
                        );
                    else
                        googleMap.addPolyline(new PolylineOptions()
                                .add(LatLngsArrayList.get(i - 1), LatLngsArrayList.get(i))
                                .width(5)
                                .color(Color.RED)
                        );


                    new LatLngBounds.Builder().include(new LatLng(currentOrder.getDestLatitude(), currentOrder.getDestLongitude()));
                    if (currentOrder.getType().equals(OrderType.OPTIMIZED_RETURN))
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentOrder.getSrcLatitude(), currentOrder.getSrcLongitude()), 16.0f), 1000, null);
                    else
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentOrder.getDestLatitude(), currentOrder.getDestLongitude()), 16.0f), 1000, null);


            }
        }


    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Spinner position i is turned into the i-th key of notDeliveredIndexes, which is a list
        // index. With keys [1, 3], position 1 selects orders.get(3).
        currentOrder=orders.get(Integer.parseInt(notDeliveredIndexes.keySet().toArray()[i].toString()));
        // Only the header changes; the buttons and map marker highlight stay as updateButtons left
        // them.
        updateInfo( currentOrder);
    }

    /**
     * Nothing is selected only when the adapter empties, and the current order is kept.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only order markers carry a MarkerTag, so the null check filters out the driver marker.
        MarkerTag tag=(MarkerTag)marker.getTag();
        // The driver's marker has no tag.
        if (tag != null && Objects.requireNonNull(tag.getStatus()).toString().equals("NOT_DELIVERED")){

            // Switching by marker tap is allowed only once the last route stop is DELIVERED,
            // NOT_DELIVERED or REFUSED, that is, at the revisit stage.
            if (orders.get(orders.size() - 1).getStatus() != OrderStatus.DELIVERED && orders.get(orders.size() - 1).getStatus() != OrderStatus.NOT_DELIVERED && orders.get(orders.size() - 1).getStatus() != OrderStatus.REFUSED) {
                return false;
            } else {
                // The stored index string leads back to the tapped order, and its details replace
                // the header.
                currentOrder = orders.get(Integer.parseInt(Objects.requireNonNull(tag.getIndex())));
                updateInfo(currentOrder);
            }
        }

        // Returning false keeps the map's default marker behavior of showing the title and moving
        // the camera.
        return false;
    }





}
