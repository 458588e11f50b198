/*
 * Shows either a group of orders collected together or one selected order, and moves the driver
 * through status steps from this screen. onCreate reads the group key from the arguments and loads
 * the group; when the group is empty the activity's selected order is used, and almost every
 * method branches on orders.size() > 0 to pick between the two. Slides and clicks reach handler
 * methods that send OrderVolleyModel updates through Helper.updateOrderStatus, or, for optimized
 * orders while offline, store the status and queue an OfflineOrderModel. Each success path stores
 * the status and calls updateButtons, which picks the visible controls and calls updateInfo to
 * refresh labels, timeline and ETA.
 */
package com.zalronix.dots_driver.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.TimelineAdapter;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.FirebaseCustomParam;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.enums.TimelineStatus;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.interfaces.ETAResultListener;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.Timeline;
import com.zalronix.dots_driver.models.UserModel;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the host activity as its draw-over-apps listener in onCreate, as click listener
 * for the call, navigate, delivered and failed views in initView, and as the map callback through
 * getMapAsync. Group mode and single-order mode share every field; which one is active is decided
 * at each use by whether the orders list is empty.
 */
public class OrderDetailsFragmentUpdated extends Fragment implements NavigationDrawerActivity.DrawOverAppPermission, View.OnClickListener, OnMapReadyCallback {

    private static final String TAG = OrderDetailsFragmentUpdated.class.getSimpleName();

    /**
     * The single order shown when the group is empty. It starts as the activity's selectedOrder
     * and is replaced in initView by the copy read from the repository, so the status handlers
     * change the same object that the activity holds.
     */
    private OrderModel selectedOrder;
    /**
     * Host activity cast from getActivity() in onCreate. Navigation, dialogs, analytics and
     * repositories all go through it, and the methods below use it without a null check.
     */
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * Driver record loaded once in onCreate. Its latitude and longitude are the driver's point for
     * the arrive and fail distance checks and for the map marker. The status handlers read their
     * own fresh copy for the request location.
     */
    private UserModel userModel;
    // The group shown, kept in the arguments so that each instance keeps its own.
    private String vendorName;
    private String storeName;
    /**
     * Read from the arguments. OPTIMIZED_RETURN selects the return-job query, any other value
     * selects the store pickup query, and null leaves the screen in single-order mode.
     */
    private OrderType orderType;
    /**
     * The group shown. An empty list means single-order mode. It is set in onCreate only when the
     * activity is present, and nearly every method calls size() on it.
     */
    private List<OrderModel> orders;
    /**
     * Job key passed to both group queries. For OPTIMIZED_RETURN it is the only key that is used.
     */
    private String jobId;
    /**
     * Progress dialog owned by the activity. It is passed to Helper.updateOrderStatus, and each
     * result callback dismisses it only while the activity is not finishing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Passed back into Helper.showToast and reassigned from its result, so the permission warning
     * reuses a single toast.
     */
    private Toast mToast = null;
    /**
     * Passed into Helper.alertDialog and replaced by what that call returns. The cancel callbacks
     * close whichever dialog is stored here at that moment.
     */
    private AlertDialog alertDialog = null;
    private boolean bulkOrders = false;
    /**
     * App settings read in onCreate. They supply the arrive and fail distance thresholds. When
     * this is null, the arrive and fail paths do nothing after logging the event.
     */
    private InitAppModel initAppModel;
    /**
     * Inflated once and kept. When onCreateView runs again, the same view is returned, and
     * initView binds its children again.
     */
    private View view;
    private ImageView ivCall;
    private ImageView ivVendor;
    private TextView tvCode;
    private TextView tvName;
    private TextView tvTime;
    private TextView tvDistance;
    private ImageView ivNavigate;
    private ImageView ivDistance;
    private TextView tvDistrict;
    private TextView tvCommission;
    private RecyclerView recyclerView;
    private SlideToActView staArrive;
    private SlideToActView staStart;
    private MapView mapView;
    private TimelineAdapter timelineAdapter;
    private List<Timeline> timelines;
    private LinearLayout llDelivered;
    private LinearLayout llFailed;
    private LinearLayout llTwoBtns;
    private RelativeLayout referencesLayout;
    /**
     * "LANG" preference, "en" when unset. Only an exact "en" selects the English name and zone
     * fields; any other value selects the Arabic ones.
     */
    private String language;
    /**
     * Refilled by setTimelineData with the two store statuses. initRecyclerView reads its size to
     * shift the scroll position in group mode.
     */
    private List<OrderStatus> storeStatuses = new ArrayList<>();
    private TextView tvFirstReference;
    /**
     * Goods category taken from the first group order or from the selected order. It stays null
     * when neither has one, and then the category icon keeps no background.
     */
    private String goodsType;
    private ImageView ivCategory;

    /**
     * Creates the fragment with no group key. vendor_name, store_name and order_type are then
     * null, so onCreate leaves the group empty and the screen works on the activity's selected
     * order.
     */
    public static OrderDetailsFragmentUpdated newInstance(int sectionNumber) {
        OrderDetailsFragmentUpdated fragment = new OrderDetailsFragmentUpdated();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment for a group. onCreate loads the group only when vendorName, storeName
     * and orderType are all non-null. With OPTIMIZED_RETURN, only jobId takes part in the query.
     */
    public static OrderDetailsFragmentUpdated newInstance(int sectionNumber, String vendorName, String storeName, String jobId, OrderType orderType) {
        OrderDetailsFragmentUpdated fragment = new OrderDetailsFragmentUpdated();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("vendor_name", vendorName);
        args.putString("store_name", storeName);
        args.putString("job", jobId);
        args.putSerializable("order_type", orderType);
        fragment.setArguments(args);
        return fragment;
    }

    public OrderDetailsFragmentUpdated() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() is called without a null check below; both factory methods set arguments,
        // so a fragment made through either one passes this point.
        super.onCreate(savedInstanceState);
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        vendorName = getArguments().getString("vendor_name");
        storeName = getArguments().getString("store_name");
        jobId = getArguments().getString("job");
        orderType = (OrderType) getArguments().getSerializable("order_type");
        // When the activity is present, the fragment registers for the overlay permission result,
        // takes the selected order, and loads the group and the settings. Without the activity,
        // orders stays null.
        if (navigationDrawerActivity != null) {
            navigationDrawerActivity.setDrawOverAppPermission(this);
            selectedOrder = navigationDrawerActivity.selectedOrder;
            // All three group keys must be present; if any one is missing the list is made empty,
            // which puts the screen in single-order mode.
            if (vendorName != null && storeName != null && orderType != null) {
                if (orderType.equals(OrderType.OPTIMIZED_RETURN)) {
                    orders = getOrdersRepository().getOptimizedReturnOrders(jobId);
                } else
                    orders = getOrdersRepository().getOrdersToPick(vendorName, storeName, jobId);
            } else orders = new ArrayList<>();
            // Borrows the activity's dialog instead of making one, so a dialog started by this
            // screen and one started by the activity are the same object.
            progressDialog = navigationDrawerActivity.progressDialog;
            InitAppRepository initAppRepository = new InitAppRepository(navigationDrawerActivity);
            initAppModel = initAppRepository.getInitAppModel();
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            userModel = userRepository.getUser();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once per creation; a language change while the fragment lives is not seen until it
        // is created again.
        language = preferences.getString("LANG", "en");
        // Closes any soft keyboard the previous screen left open.
        Helper.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null)
            view = inflater.inflate(R.layout.fragment_order_details_updated, container, false);

        initView();
        return view;
    }

    /**
     * Binds the views, starts the map, reloads the orders, sets the icons, wires listeners and
     * finishes with refreshView. The whole body sits in one try, so any exception is reported with
     * the driver record and the remaining setup steps are skipped.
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
            recyclerView = view.findViewById(R.id.timeline_recycler_view);
            staArrive = view.findViewById(R.id.staArrive);
            staStart = view.findViewById(R.id.staStart);
            mapView = view.findViewById(R.id.orderDetailsMapView);
            llDelivered = view.findViewById(R.id.llDelivered);
            llFailed = view.findViewById(R.id.llFailed);
            llTwoBtns = view.findViewById(R.id.llTwoBtns);
            referencesLayout = view.findViewById(R.id.referencesLayout);
            tvFirstReference = view.findViewById(R.id.tvFirstReference);
            ivCategory = view.findViewById(R.id.ivCategory);
            // The map gets no saved state. getMapAsync leads to onMapReady later, once the map is
            // ready. onResume is forwarded at once so the map draws before the fragment's own
            // onResume.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
            mapView.onResume();

            // Read again because the activity may have changed its selected order since onCreate.
            selectedOrder = navigationDrawerActivity.selectedOrder;
            // Re-queries the group so that statuses written by other screens since onCreate are
            // shown. With a null orderType this is skipped, and orders keeps the empty list from
            // onCreate.
            if (orderType != null && orderType.equals(OrderType.OPTIMIZED_RETURN)) {
                orders = getOrdersRepository().getOptimizedReturnOrders(jobId);
            } else if (orderType != null)
                orders = getOrdersRepository().getOrdersToPick(vendorName, storeName, jobId);
            // Group mode. The first order stands for the whole group in the image, the navigation
            // check and the distance icon.
            if (orders.size() > 0) {
                updateButtons(orders);
                if (orders.size() > 0) {
                    // The vendor image comes from the first order. The navigate button gets its
                    // touch feedback only when both store coordinates are non-zero, because a zero
                    // coordinate is treated as an unknown location throughout this class.
                    Helper.loadImageURL(navigationDrawerActivity, orders.get(0).getVendorImage(), ivVendor, null);
                    if (orders.get(0).getStoreLatitude() != 0 && orders.get(0).getStoreLongitude() != 0) {
                        ivNavigate.setOnTouchListener(Helper.imageOnTouchListener());
                    }
                }
                // EXPRESS_WITH_PICKUP groups are collected at a store; every other type gets the
                // warehouse icon.
                if (orders.get(0).getType().equals(OrderType.EXPRESS_WITH_PICKUP)) {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.marker_store);
                    ivDistance.setImageDrawable(drawable);
                } else {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.marker_warehouse);
                    ivDistance.setImageDrawable(drawable);
                }
            } else if (selectedOrder != null) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.marker_customer);
                ivDistance.setImageDrawable(drawable);
                OrderModel orderModel = getOrdersRepository().getById(selectedOrder.getId());
                // The stored copy, whose status may be newer, is the order that the screens work on.
                selectedOrder = navigationDrawerActivity.selectedOrder = orderModel;
                // Uses orderModel, the repository copy, which now also sits in selectedOrder;
                // nothing here checks it for null.
                updateButtons(orderModel);
                Helper.loadImageURL(navigationDrawerActivity, orderModel.getVendorImage(), ivVendor, null);
                // Single-order navigation checks the order's own coordinates, not the store's.
                if (selectedOrder.getLatitude() != 0 && selectedOrder.getLongitude() != 0) {
                    ivNavigate.setOnTouchListener(Helper.imageOnTouchListener());
                }
            }


            // Default size first, so only PERSON needs to change it; the numbers go straight into
            // the layout params, so they are pixels. An unlisted goods type keeps this size with
            // no background set.
            ivCategory.getLayoutParams().height = 60;
            ivCategory.getLayoutParams().width = 60;
            // The first group order takes precedence. When neither source has a goods type, the
            // field keeps its earlier value.
            if (orders.size() > 0 && orders.get(0).getGoodsType() != null) {
                goodsType = orders.get(0).getGoodsType();
            } else if (selectedOrder != null && selectedOrder.getGoodsType() != null) {
                goodsType = selectedOrder.getGoodsType();
            }
            if (goodsType!=null){
                switch (goodsType) {
                    case "PARCEL":
                        ivCategory.setBackgroundResource(R.drawable.parcel);
                        break;
                    case "PERSON":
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
                    case "FOOD":
                        ivCategory.setBackgroundResource(R.drawable.food_delivery);
                        break;
                }
            }


            // Only four views get click handling here. The start and arrive actions come from the
            // slide listeners below.
            ivCall.setOnTouchListener(Helper.imageOnTouchListener());
            ivCall.setOnClickListener(this);
            llDelivered.setOnClickListener(this);
            llFailed.setOnClickListener(this);
            ivNavigate.setOnClickListener(this);

            // Group mode moves every order to DRIVING_TO_STORE; single mode goes through
            // handleStartEvent. refreshView runs at once, before any server reply, so it shows the
            // stored status; each success callback calls updateButtons again later.
            staStart.setOnSlideCompleteListener(view -> {
                if (orders.size() > 0) {
                    updateStatus(orders);
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                            , FirebaseCustomParam.PRESS_BUTTON_START.getValue()
                            , null
                            , userModel);
                } else if (selectedOrder != null) {
                    handleStartEvent();
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                            , FirebaseCustomParam.PRESS_BUTTON_START.getValue()
                            , null
                            , userModel);
                }
                refreshView();
            });

            // The event is logged before any check, so it is recorded even when the arrival is
            // then declined or nothing is sent.
            staArrive.setOnSlideCompleteListener(view -> {
                {
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                            , FirebaseCustomParam.PRESS_BUTTON_ARRIVED.getValue()
                            , null
                            , userModel);

                    // Both the settings and the driver record are needed for the distance check.
                    // If either one is missing, nothing follows the log.
                    if (orders.size() > 0 && initAppModel != null && userModel != null) {
                        OrderModel model = orders.get(0);
                        // Straight-line distance between the first order's store and the driver,
                        // in the unit that getArriveDistance uses.
                        Double distance = Helper.Haversine(model.getStoreLatitude(), model.getStoreLongitude(), userModel.getLatitude(), userModel.getLongitude());
                        // A prompt is shown only when the driver is farther than the threshold and
                        // the store location is known. For example, with a threshold of 200 and a
                        // distance of 350.7, the dialog shows 350 and waits. A store with a zero
                        // coordinate skips the prompt.
                        if (initAppModel.getArriveDistance() < distance && model.getStoreLongitude()!=0 && model.getStoreLatitude()!=0) {
                            alertDialog = Helper.alertDialog(alertDialog,
                                    navigationDrawerActivity,
                                    0,
                                    String.format(getString(R.string.distance_confirmation), distance.intValue()),
                                    getString(R.string.arrive_confirmation),
                                    true,
                                    getString(R.string.confirm),
                                    getString(R.string.cancel),
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            // On confirm, the group is marked as arrived, and the
                                            // load screen opens only after that status is
                                            // recorded.
                                            handleArriveEvent(orders, () -> openLoadOrders(model));
                                        }
                                    },
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            alertDialog.cancel();
                                        }
                                    }
                            );
                        } else {
                            // Within range, or with no store location known, the arrival goes
                            // through without asking.
                            handleArriveEvent(orders, () -> openLoadOrders(model));
                        }
                    } else if (selectedOrder != null && initAppModel != null && userModel != null) {
                        Double distance = Helper.Haversine(selectedOrder.getLatitude(), selectedOrder.getLongitude(), userModel.getLatitude(), userModel.getLongitude());
                        if (initAppModel.getArriveDistance() < distance && selectedOrder.getLatitude()!=0 && selectedOrder.getLongitude()!=0) {
                            alertDialog = Helper.alertDialog(alertDialog,
                                    navigationDrawerActivity,
                                    0,
                                    String.format(getString(R.string.distance_confirmation), distance.intValue()),
                                    getString(R.string.arrive_confirmation),
                                    true,
                                    getString(R.string.confirm),
                                    getString(R.string.cancel),
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            // The single-order arrival takes no follow-up action;
                                            // its callback only updates the buttons.
                                            handleArriveEvent();
                                        }
                                    },
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            alertDialog.cancel();
                                        }
                                    }
                            );
                        } else {
                            handleArriveEvent();
                        }
                    }
                }

            });

            // Sets the controls from the stored statuses once the listeners are in place.
            refreshView();
        } catch (Exception e) {
            // Reported together with the driver record; the screen stays as far as setup got.
            Helper.reportException(e, userModel);
            Log.e(TAG, "initView: ", e);
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle forwarded to it. The refresh picks up status changes
        // made while the screen was hidden.
        mapView.onResume();
        refreshView();
    }

    @Override
    public void onPause() {
        // Forwarded before super, the usual order for pausing a MapView.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the map's resources along with the fragment.
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Group mode shows the group controls. Otherwise the selected order is used, and a null one
     * changes nothing because updateButtons checks for null.
     */
    public void refreshView() {
        if (orders.size() > 0) {
            updateButtons(orders);
        } else {
            updateButtons(selectedOrder);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Ids that are not matched, including views not
        // registered in initView, do nothing.
        int viewId = v.getId();
        if (viewId == R.id.ivCall) {
            // Group mode calls the source phone of the first order. Both modes need CALL_PHONE
            // already granted; otherwise only the toast is shown and nothing is dialed.
            if (orders.size() > 0 && ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Helper.showCallDialog(navigationDrawerActivity, orders.get(0), false, orders.get(0).getSrcPhoneNumber());
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                        , FirebaseCustomParam.PRESS_BUTTON_CALL.getValue()
                        , null
                        , userModel);
            } else if (selectedOrder != null && ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                // With a second number on the order, a picker offers both; otherwise only the
                // destination number is used.
                if (selectedOrder.getSecondPhone() != null) {
                    Helper.showPhoneNbrsDialog(navigationDrawerActivity, selectedOrder, false, selectedOrder.getDestPhoneNumber(), selectedOrder.getSecondPhone());
                } else {
                    Helper.showCallDialog(navigationDrawerActivity, selectedOrder, false, selectedOrder.getDestPhoneNumber());
                }
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                        , FirebaseCustomParam.PRESS_BUTTON_CALL.getValue()
                        , null
                        , userModel);
            } else {
                mToast = Helper.showToast(mToast, navigationDrawerActivity, "Missing Call Phone Permission", Toast.LENGTH_LONG);
            }
        } else if (viewId == R.id.ivNavigate) {
            // When this check returns false, nothing is opened here. onPermissionGranted opens the
            // same target when it is called later.
            if (navigationDrawerActivity.checkDrawOverlayPermission(1)) {
                if (orders.size() > 0) {
                    OrderModel model = orders.get(0);
                    // Group navigation targets the first order's store; a zero coordinate counts
                    // as unknown and shows the call-for-location dialog instead.
                    boolean isLocationValid = (model.getStoreLatitude() != 0 && model.getStoreLongitude() != 0);
                    if (isLocationValid) {
                        navigationDrawerActivity.handleGo(model);
                    } else {
                        alertDialog = Helper.alertDialog(alertDialog,
                                navigationDrawerActivity,
                                0,
                                getString(R.string.call_customer_for_location),
                                getString(R.string.order_location_unknwon_call_customer), true,
                                "Ok",
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                }
                        );
                    }
                } else {
                    // Single mode needs a selected order with both coordinates non-zero. A null
                    // order and an unknown location both end in the same dialog.
                    boolean isLocationValid = (selectedOrder != null && selectedOrder.getLatitude() != 0 && selectedOrder.getLongitude() != 0);
                    if (selectedOrder != null) {
                        if (isLocationValid) {
                            navigationDrawerActivity.handleGo(selectedOrder);
                        } else {
                            alertDialog = Helper.alertDialog(alertDialog,
                                    navigationDrawerActivity,
                                    0,
                                    getString(R.string.call_customer_for_location),
                                    getString(R.string.order_location_unknwon_call_customer), true,
                                    "Ok",
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            alertDialog.cancel();
                                        }
                                    }
                            );
                        }
                    } else {
                        alertDialog = Helper.alertDialog(alertDialog,
                                navigationDrawerActivity,
                                0,
                                getString(R.string.call_customer_for_location),
                                getString(R.string.order_location_unknwon_call_customer), true,
                                "Ok",
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                }
                        );
                    }
                }
            }
            // Logged on every navigate click, whether or not the overlay permission was granted or
            // a route was opened.
            Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                    , FirebaseCustomParam.PRESS_BUTTON_NAVIGATE.getValue()
                    , null
                    , userModel);
        } else if (viewId == R.id.llStart) {
            // Same choice as the start slide: the whole group when one exists, the selected order
            // otherwise. No refreshView follows here.
            if (orders.size() > 0) {
                updateStatus(orders);
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                        , FirebaseCustomParam.PRESS_BUTTON_START.getValue()
                        , null
                        , userModel);
            } else if (selectedOrder != null) {
                handleStartEvent();
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                        , FirebaseCustomParam.PRESS_BUTTON_START.getValue()
                        , null
                        , userModel);
            }
        } else if (viewId == R.id.llDelivered) {
            // Only opens the delivery confirmation screen when online. The FROM_MAP flag is
            // cleared either way.
            handleDeliveredEvent();
            PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity).edit().putBoolean("FROM_MAP", false).apply();
            Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                    , FirebaseCustomParam.PRESS_BUTTON_DELIVERED.getValue()
                    , null
                    , userModel);
        } else if (viewId == R.id.llArrived) {
            Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                    , FirebaseCustomParam.PRESS_BUTTON_ARRIVED.getValue()
                    , null
                    , userModel);
            // Same distance rule as the arrive slide: the store for a group, the order's own point
            // for a single order, and a confirmation above getArriveDistance.
            if (orders.size() > 0 && initAppModel != null && userModel != null) {
                OrderModel model = orders.get(0);
                Double distance = Helper.Haversine(model.getStoreLatitude(), model.getStoreLongitude(), userModel.getLatitude(), userModel.getLongitude());
                if (initAppModel.getArriveDistance() < distance && model.getStoreLongitude()!=0 && model.getStoreLatitude()!=0) {
                    alertDialog = Helper.alertDialog(alertDialog,
                            navigationDrawerActivity,
                            0,
                            String.format(getString(R.string.distance_confirmation), distance.intValue()),
                            getString(R.string.arrive_confirmation),
                            true,
                            getString(R.string.confirm),
                            getString(R.string.cancel),
                            new DialogCallbackInterface() {
                                @Override
                                public void run() {
                                    handleArriveEvent(orders, () -> openLoadOrders(model));
                                }
                            },
                            new DialogCallbackInterface() {
                                @Override
                                public void run() {
                                    alertDialog.cancel();
                                }
                            }
                    );
                } else {
                    handleArriveEvent(orders, () -> openLoadOrders(model));
                }
            } else if (selectedOrder != null && initAppModel != null && userModel != null) {
                Double distance = Helper.Haversine(selectedOrder.getLatitude(), selectedOrder.getLongitude(), userModel.getLatitude(), userModel.getLongitude());
                if (initAppModel.getArriveDistance() < distance && selectedOrder.getLatitude()!=0 && selectedOrder.getLongitude()!=0) {
                    alertDialog = Helper.alertDialog(alertDialog,
                            navigationDrawerActivity,
                            0,
                            String.format(getString(R.string.distance_confirmation), distance.intValue()),
                            getString(R.string.arrive_confirmation),
                            true,
                            getString(R.string.confirm),
                            getString(R.string.cancel),
                            new DialogCallbackInterface() {
                                @Override
                                public void run() {
                                    handleArriveEvent();
                                }
                            },
                            new DialogCallbackInterface() {
                                @Override
                                public void run() {
                                    alertDialog.cancel();
                                }
                            }
                    );
                } else {
                    handleArriveEvent();
                }
            }
        } else if (viewId == R.id.llFailed) {
            // Failing applies only to a single selected order. In group mode, with no selected
            // order, the click does nothing.
            if (selectedOrder != null) {
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                        , FirebaseCustomParam.PRESS_BUTTON_FAILED.getValue()
                        , null
                        , userModel);
                // A fail is allowed only after a call. With zero calls, or when
                // Helper.isPreviousDay reports the last call time, the driver gets a dialog and
                // nothing else happens.
                long lastCalledMillis = Helper.timeMilliseconds(selectedOrder.getLastCalledDate());
                if (selectedOrder.getNumberOfCalls() == 0 || Helper.isPreviousDay(lastCalledMillis)) {
                    alertDialog = Helper.alertDialog(alertDialog,
                            navigationDrawerActivity,
                            0,
                            getString(R.string.no_calls_made),
                            getString(R.string.fail_action_requires_call),
                            true,
                            getString(R.string.ok),
                            new DialogCallbackInterface() {
                                @Override
                                public void run() {
                                    alertDialog.cancel();
                                }
                            }
                    );
                } else {
                    // The distance guard uses getFailDistance instead of the arrive threshold.
                    // With either model missing, the click ends here without opening the fail
                    // screen.
                    if (initAppModel != null && userModel != null) {
                        Double distance = Helper.Haversine(selectedOrder.getLatitude(), selectedOrder.getLongitude(), userModel.getLatitude(), userModel.getLongitude());
                        if (initAppModel.getFailDistance() < distance && selectedOrder.getLatitude()!=0 && selectedOrder.getLongitude()!=0) {
                            alertDialog = Helper.alertDialog(alertDialog,
                                    navigationDrawerActivity,
                                    0,
                                    String.format(getString(R.string.distance_confirmation), distance.intValue()),
                                    getString(R.string.fail_confirmation),
                                    true,
                                    getString(R.string.confirm),
                                    getString(R.string.cancel),
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            handleFailedEvent();
                                        }
                                    },
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            alertDialog.cancel();
                                        }
                                    }
                            );
                        } else {
                            handleFailedEvent();
                        }
                    }
                }

            }
        } else if (viewId == R.id.llReturn) {
            // Navigation only; the return choice depends on whether a group is shown.
            handleReturnEvent();
            Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                    , FirebaseCustomParam.PRESS_BUTTON_RETURN.getValue()
                    , null
                    , userModel);
        } else if (viewId == R.id.llPickUp) {
            // Moves the selected order to OUT_FOR_DELIVERY when online; the pickup button is not
            // wired up in initView.
            handlePickUpEvent();
            Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics
                    , FirebaseCustomParam.PRESS_BUTTON_PICKUP.getValue()
                    , null
                    , userModel);
        }
    }


    // to handle to start button click event
    private void handleStartEvent() {
        // getStartedModel returns an order that is already under way, if there is one. That order
        // is first put back to OUT_FOR_DELIVERY, and only its success callback starts the selected
        // order, so the two are never started in the same call.
        OrderRepository orderRepository = getOrdersRepository();
        OrderModel orderModel = orderRepository.getStartedModel();
        if (orderModel != null) {
            reverseInTransitStatus(orderModel);
        } else {
            updateStatus();
        }
    }

    /**
     * Starts the selected order. ASSIGNED becomes DRIVING_TO_STORE and any other status becomes
     * DRIVING_TO_CUSTOMER; for example, OUT_FOR_DELIVERY turns into DRIVING_TO_CUSTOMER. The local
     * status changes only after the server accepts it, or right away in the offline queue path.
     */
    private void updateStatus() {
        try {
            OrderStatus orderNextStatus = selectedOrder.getStatus().equals(OrderStatus.ASSIGNED) ? OrderStatus.DRIVING_TO_STORE : OrderStatus.DRIVING_TO_CUSTOMER;
            List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            // Fresh driver record for the request location. The catch below reports with the
            // field, because this local goes out of scope at the end of the try.
            UserModel userModel = userRepository.getUser();
            // One entry: the order id, the new status and the driver's position. The remaining
            // arguments are zero, null or empty for a plain status change.
            OrderVolleyModel model = new OrderVolleyModel(selectedOrder.getId()
                    , orderNextStatus
                    , 0
                    , null
                    , 0.0
                    , userModel.getLatitude()
                    , userModel.getLongitude()
                    , ""
                    , null
            );
            orderVolleyModels.add(model);
            // Online, the update is sent only from the statuses listed. Any other status,
            // DRIVING_TO_STORE for example, sends nothing and shows nothing.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                if (selectedOrder.getStatus().equals(OrderStatus.ARRIVED) || selectedOrder.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY) || selectedOrder.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER) || selectedOrder.getStatus().equals(OrderStatus.NOT_DELIVERED) || selectedOrder.getStatus().equals(OrderStatus.ASSIGNED)) {
                    // The shared progress dialog goes with the request, and both callbacks dismiss
                    // it.
                    Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderVolleyModels, new OnUpdateCallback() {
                        @Override
                        public void onChange() {
                            try {
                                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                    progressDialog.dismiss();
                                }
                                // The order is stored only after the server accepts the change; if
                                // the request fails, the local status stays as it was.
                                selectedOrder.setStatus(orderNextStatus);
                                getOrdersRepository().update(selectedOrder);
                                updateButtons(selectedOrder);
                            } catch (Exception e) {
                                Helper.reportException(e, userModel);
                            }
                        }

                        @Override
                        public void onFail() {
                            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            } else if (selectedOrder.getType() == OrderType.OPTIMIZED_RETURN || selectedOrder.getType() == OrderType.OPTIMIZED_DELIVERY) {
                if (selectedOrder.getStatus().equals(OrderStatus.ARRIVED) || selectedOrder.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY) || selectedOrder.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER) || selectedOrder.getStatus().equals(OrderStatus.NOT_DELIVERED) || selectedOrder.getStatus().equals(OrderStatus.ASSIGNED)) {
                    selectedOrder.setStatus(orderNextStatus);
                    getOrdersRepository().update(selectedOrder);
                    OfflineOrderModel offlineOrderModel = new OfflineOrderModel(selectedOrder);
                    getOfflineOrdersRepository().create(offlineOrderModel);
                    updateButtons(selectedOrder);
                }
            } else {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(alertDialog,
                        navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection), true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        }
                );
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleStartEvent: ", e);
            // Any exception along the way still closes the progress dialog, so it cannot stay on
            // screen.
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Starts a whole group. Every order goes to DRIVING_TO_STORE in one request; for example,
     * three orders make three entries in a single call. Callers pass only a non-empty group.
     */
    private void updateStatus(List<OrderModel> orders) {
        try {
            OrderStatus orderNextStatus = OrderStatus.DRIVING_TO_STORE;
            List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            UserModel userModel = userRepository.getUser();

            for (OrderModel orderModel : orders) {
                OrderVolleyModel model = new OrderVolleyModel(orderModel.getId()
                        , orderNextStatus
                        , 0
                        , null
                        , 0.0
                        , userModel.getLatitude()
                        , userModel.getLongitude()
                        , ""
                        , null
                );
                orderVolleyModels.add(model);
            }
            // Unlike the single-order version, no status filter applies; every order in the group
            // is sent whatever its current status.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderVolleyModels, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        try {
                            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                progressDialog.dismiss();
                            }
                            // On success each order is updated in memory and stored one by one,
                            // then the group controls are refreshed.
                            for (OrderModel orderModel : orders) {
                                orderModel.setStatus(orderNextStatus);
                                getOrdersRepository().update(orderModel);
                            }
                            updateButtons(orders);
                        } catch (Exception e) {
                            Helper.reportException(e, userModel);
                        }
                    }

                    @Override
                    public void onFail() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else if (orders.get(0).getType() == OrderType.OPTIMIZED_DELIVERY || orders.get(0).getType() == OrderType.OPTIMIZED_RETURN) {
                for (OrderModel orderModel : orders) {
                    orderModel.setStatus(orderNextStatus);
                    getOrdersRepository().update(orderModel);
                    OfflineOrderModel offlineOrderModel = new OfflineOrderModel(orderModel);
                    getOfflineOrdersRepository().create(offlineOrderModel);
                }
                updateButtons(orders);
            } else {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(alertDialog,
                        navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection), true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        }
                );
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleStartEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    //revert the status on the order item to update the status on api servers.
    public void reverseInTransitStatus(OrderModel orderModel) {
        try {
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                if (orderModel.getStatus().equals(OrderStatus.ARRIVED) || orderModel.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)) {
                    List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();
                    UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                    UserModel userModel = userRepository.getUser();
                    OrderVolleyModel model = new OrderVolleyModel(orderModel.getId()
                            , OrderStatus.OUT_FOR_DELIVERY
                            , 0
                            , null
                            , 0.0
                            , userModel.getLatitude()
                            , userModel.getLongitude()
                            , ""
                            , null
                    );
                    orderVolleyModels.add(model);
                    // null goes in place of the shared progress dialog, although the callbacks
                    // still dismiss the shared one if it is set.
                    Helper.updateOrderStatus(navigationDrawerActivity, null, orderVolleyModels, new OnUpdateCallback() {
                        @Override
                        public void onChange() {
                            try {
                                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                    progressDialog.dismiss();
                                }
                                orderModel.setStatus(OrderStatus.OUT_FOR_DELIVERY);
                                getOrdersRepository().update(orderModel);
                                // The chained start sends its own request for the selected order,
                                // so the two changes reach the server one after the other.
                                updateStatus();
                            } catch (Exception e) {
                                Helper.reportException(e, userModel);
                            }
                        }

                        @Override
                        public void onFail() {
                            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            } else {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(alertDialog,
                        navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection), true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        }
                );
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleStartEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    // to handle the arrive button click event
    private void handleArriveEvent() {
        try {
            OrderStatus orderNextStatus;
            List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            UserModel userModel = userRepository.getUser();
            boolean isToPickUp = Helper.isToPickUpFromStore(selectedOrder);
            if (selectedOrder.getType().equals(OrderType.OPTIMIZED_RETURN)) {
                orderNextStatus = OrderStatus.ARRIVED_AT_STORE;
            } else {
                orderNextStatus = isToPickUp ? OrderStatus.ARRIVED_AT_STORE : OrderStatus.ARRIVED;
            }
            OrderVolleyModel model = new OrderVolleyModel(selectedOrder.getId()
                    , orderNextStatus
                    , 0
                    , null
                    , 0.0
                    , userModel.getLatitude()
                    , userModel.getLongitude()
                    , ""
                    , null
            );
            orderVolleyModels.add(model);
            // No status filter applies here; online, the request goes out from any current status.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderVolleyModels, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        // Stored locally only after the server accepts; updateButtons then shows
                        // the controls for the new status.
                        selectedOrder.setStatus(orderNextStatus);
                        getOrdersRepository().update(selectedOrder);
                        updateButtons(selectedOrder);
                    }

                    @Override
                    public void onFail() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else if ((selectedOrder.getType().equals(OrderType.OPTIMIZED_DELIVERY) || selectedOrder.getType().equals(OrderType.OPTIMIZED_RETURN))) {
                selectedOrder.setStatus(orderNextStatus);
                getOrdersRepository().update(selectedOrder);
                OfflineOrderModel offlineOrderModel = new OfflineOrderModel(selectedOrder);
                getOfflineOrdersRepository().create(offlineOrderModel);
                updateButtons(selectedOrder);
            } else {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(alertDialog,
                        navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection), true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        }
                );
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleArriveEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Moves the group to ARRIVED_AT_STORE; onArrived runs once that is recorded, on the server or
     * in the offline queue.
     */
    /** Opens the load screen for the store of the group's first order. */
    private void openLoadOrders(OrderModel model) {
        // Carries the group key under the same names newInstance uses, so the load screen can
        // query the same orders; order_type goes in as the enum object itself. The JSONException
        // handler only prints the trace and does not navigate.
        try {
            JSONObject obj = new JSONObject();
            obj.put("vendor_name", model.getVendorName());
            obj.put("order_type", model.getType());
            obj.put("store_name", model.getStoreName());
            obj.put("job", model.getJob());
            navigationDrawerActivity.selectDrawerItem(R.id.nav_load_orders, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every order in the group goes to ARRIVED_AT_STORE in one request. onArrived runs only after
     * all of them are stored, either after server success or after offline queueing; on failure or
     * refusal it never runs.
     */
    private void handleArriveEvent(List<OrderModel> orders, Runnable onArrived) {
        try {
            OrderStatus orderNextStatus = OrderStatus.ARRIVED_AT_STORE;
            List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            UserModel userModel = userRepository.getUser();
            for (OrderModel orderModel : orders) {
                OrderVolleyModel model = new OrderVolleyModel(orderModel.getId()
                        , orderNextStatus
                        , 0
                        , null
                        , 0.0
                        , userModel.getLatitude()
                        , userModel.getLongitude()
                        , ""
                        , null
                );
                orderVolleyModels.add(model);
            }
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                // This success callback has no try of its own, unlike the start callbacks.
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderVolleyModels, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        for (OrderModel orderModel : orders) {
                            orderModel.setStatus(orderNextStatus);
                            getOrdersRepository().update(orderModel);
                        }
                        onArrived.run();
                    }

                    @Override
                    public void onFail() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else if (orders.get(0).getType().equals(OrderType.OPTIMIZED_RETURN) || orders.get(0).getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                for (OrderModel orderModel : orders) {
                    orderModel.setStatus(orderNextStatus);
                    getOrdersRepository().update(orderModel);
                    OfflineOrderModel offlineOrderModel = new OfflineOrderModel(orderModel);
                    getOfflineOrdersRepository().create(offlineOrderModel);
                }
                // Offline, the follow-up runs at once after queueing, so the load screen opens
                // without waiting for the server.
                onArrived.run();
            } else {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(alertDialog,
                        navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection), true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        }
                );
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleArriveEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    // to handle the pick up button click event
    private void handlePickUpEvent() {
        // Moves the selected order to OUT_FOR_DELIVERY. It works only online; there is no offline
        // queue for pickup.
        try {
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                OrderStatus orderNextStatus = OrderStatus.OUT_FOR_DELIVERY;
                List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();
                UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                UserModel userModel = userRepository.getUser();
                OrderVolleyModel model = new OrderVolleyModel(selectedOrder.getId()
                        , orderNextStatus
                        , 0
                        , null
                        , 0.0
                        , userModel.getLatitude()
                        , userModel.getLongitude()
                        , ""
                        , null
                );
                orderVolleyModels.add(model);
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderVolleyModels, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        // Stored only after the server accepts, so a failed request leaves the
                        // pickup unrecorded and the controls unchanged.
                        selectedOrder.setStatus(orderNextStatus);
                        getOrdersRepository().update(selectedOrder);
                        updateButtons(selectedOrder);
                    }

                    @Override
                    public void onFail() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(alertDialog,
                        navigationDrawerActivity,
                        0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection), true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        }
                );
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleArriveEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    //to navigate to confirm delivered fragment
    private void handleDeliveredEvent() {
        // No status is sent here; the confirmation screen handles the delivery, and it opens only
        // while online.
        if (Helper.isNetworkConnected(navigationDrawerActivity)) {
            navigationDrawerActivity.selectDrawerItem(R.id.nav_arrive_to_customer);
        } else
            alertDialog = Helper.alertDialog(alertDialog,
                    navigationDrawerActivity,
                    0,
                    getString(R.string.warning),
                    getString(R.string.warning_internet_connection), true,
                    "Ok",
                    new DialogCallbackInterface() {
                        @Override
                        public void run() {
                            alertDialog.cancel();
                        }
                    }
            );
    }

    //to navigate to fail fragment
    private void handleFailedEvent() {
        // Only opens the fail screen. The call and distance checks are done by the click handler
        // before this runs.
        navigationDrawerActivity.selectDrawerItem(R.id.nav_failed);
    }

    //to navigate to home for a pickup list, otherwise to the ongoing orders
    private void handleReturnEvent() {
        if (orders.size() > 0)
            navigationDrawerActivity.selectDrawerItem(R.id.nav_home);
        else
            navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
    }

    @Override
    public void onPermissionGranted() {
        // Opens the same target as the navigate button, the first group order or the selected
        // order, but without the coordinate check or the call-for-location dialog.
        navigationDrawerActivity.handleGo(orders.size() > 0 ? orders.get(0) : selectedOrder);
    }

    /**
     * Sets the three controls from one order's status. The first three checks are separate ifs and
     * the last is a chain; every branch sets all three views, so when more than one matches, the
     * later one wins. Statuses not listed, such as ASSIGNED on a type other than the two express
     * types, leave the visibility as it was. It ends with updateInfo, and nothing happens for a
     * null order.
     */
    private void updateButtons(OrderModel orderModel) {
        if (orderModel != null) {

            if (orderModel.getStatus().equals(OrderStatus.ASSIGNED) && (orderModel.getType().equals(OrderType.EXPRESS_WITH_PICKUP) || orderModel.getType().equals(OrderType.EXPRESS_WITHOUT_PICKUP))) {
                staStart.setVisibility(View.VISIBLE);
                staArrive.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.GONE);
            }
            if (orderModel.getStatus().equals(OrderStatus.DRIVING_TO_STORE)) {
                staStart.setVisibility(View.GONE);
                staArrive.setVisibility(View.VISIBLE);
                llTwoBtns.setVisibility(View.GONE);
            }
            if (orderModel.getStatus().equals(OrderStatus.ARRIVED_AT_STORE)) {
                staStart.setVisibility(View.GONE);
                staArrive.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.GONE);
            }

            // OUT_FOR_DELIVERY shows the start slide again, because the next start sends the order
            // to DRIVING_TO_CUSTOMER.
            if (orderModel.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY)) {
                staStart.setVisibility(View.VISIBLE);
                staArrive.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.GONE);
            } else if (orderModel.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)) {
                staStart.setVisibility(View.GONE);
                staArrive.setVisibility(View.VISIBLE);
                llTwoBtns.setVisibility(View.GONE);
            } else if (orderModel.getStatus().equals(OrderStatus.ARRIVED) || orderModel.getStatus().equals(OrderStatus.NOT_DELIVERED)) {
                staStart.setVisibility(View.GONE);
                staArrive.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.VISIBLE);
            } else if (orderModel.getStatus().equals(OrderStatus.DELIVERED) || orderModel.getStatus().equals(OrderStatus.REFUSED)) {
                staStart.setVisibility(View.GONE);
                staArrive.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.GONE);
            }
            updateInfo(orderModel);
        }
    }

    /**
     * The start slide shows only when every order is ready to start; otherwise the arrive slide
     * shows. A return order counts as ready while it is not DRIVING_TO_STORE; any other type only
     * while ASSIGNED. For example, one ASSIGNED and one DRIVING_TO_STORE delivery give arrive. An
     * empty list gives start, and the two-button row is always hidden in group mode.
     */
    private void updateButtons(List<OrderModel> orderModels) {
        boolean enableStart = true;
        for (OrderModel order : orderModels) {
            boolean toStart = true;
            if (order.getType().equals(OrderType.OPTIMIZED_RETURN)) {
                toStart = !order.getStatus().equals(OrderStatus.DRIVING_TO_STORE);
            } else {
                toStart = order.getStatus().equals(OrderStatus.ASSIGNED);
            }
            if (!toStart) {
                enableStart = false;
                break;
            }
        }
        if (enableStart) {
            staStart.setVisibility(View.VISIBLE);
            staArrive.setVisibility(View.GONE);
            llTwoBtns.setVisibility(View.GONE);
        } else {
            staStart.setVisibility(View.GONE);
            staArrive.setVisibility(View.VISIBLE);
            llTwoBtns.setVisibility(View.GONE);
        }

        updateInfo(orderModels);
    }

    private OrderRepository getOrdersRepository() {
        // A new repository is made on each call; nothing is cached between calls.
        return new OrderRepository(navigationDrawerActivity);
    }

    private OfflineOrderRepository getOfflineOrdersRepository() {
        return new OfflineOrderRepository(navigationDrawerActivity);
    }

    /**
     * Fills the single-order labels, timeline and commission. The customer route and the store
     * pickup route get different names and ETA sources.
     */
    private void updateInfo(OrderModel orderModel) {
        // A status reply that comes after the driver left this screen has no view to update.
        if (!isAdded())
            return;
        setTimelineData(orderModel);
        initRecyclerView(orderModel);
        // Cash on delivery takes precedence over the COP amount. For example, COD 0.0 and COP 12.5
        // show "12.5", while COD 40.0 shows "40.0" whatever the COP amount is.
        double commission = orderModel.getCOD_AMT() == 0.0 ?
                orderModel.getCopAmount() : orderModel.getCOD_AMT();
        tvCommission.setText(commission + "");
        boolean toPickUpFromStore = Helper.isToPickUpFromStore(orderModel);
        boolean toPickUpFromWarehouse = Helper.isToPickUpFromWarehouse(orderModel);
        // When neither pickup is pending, the order is on its way to the customer. Names,
        // references and times are set only when the ETA result arrives, so they keep their old
        // text until then.
        if (!toPickUpFromStore && !toPickUpFromWarehouse) {
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            UserModel userModel = userRepository.getUser();
            Helper.getETA(navigationDrawerActivity, userModel, orderModel, new ETAResultListener() {
                @Override
                public void onETAResult(String textDuration, String textDistance) {
                    // A zero customer coordinate turns the navigate icon red; nothing in this
                    // class clears the filter.
                    if (orderModel.getLatitude() == 0 || orderModel.getLongitude() == 0) {
                        ivNavigate.setColorFilter(getResources().getColor(R.color.red));
                    }
                    tvName.setText(orderModel.getDestNameEn());
                    if (language.equals("en")) {
                        tvDistrict.setText(orderModel.getDestZoneNameEn());
                        tvName.setText(orderModel.getDestNameEn());
                    } else {
                        tvDistrict.setText(orderModel.getDestZoneNameAr());
                        tvName.setText(orderModel.getDestNameAr());
                    }
                    referencesLayout.setVisibility(View.VISIBLE);
                    // A group whose first order is OPTIMIZED_DELIVERY shows the reference number
                    // as the code. Other cases show the barcode, and only single mode also fills
                    // the first reference.
                    if (orders.size() > 0) {
                        if (orders.get(0).getType().equals(OrderType.OPTIMIZED_DELIVERY))
                            tvCode.setText(orderModel.getReferenceNumber());
                        else {
                            tvCode.setText(orderModel.getBarcode());
                        }
                    } else {
                        tvCode.setText(orderModel.getBarcode());
                        tvFirstReference.setText(orderModel.getReferenceNumber());
                    }

                    if (textDuration != null) {
                        // Breaks the duration after each lowercase letter that has spaces after
                        // it. For example, "1 hour 5 mins" becomes "1 hour " followed by a line
                        // break and "5 mins"; a digit before a space gets no break.
                        String output = textDuration.replaceAll("[a-z]\\s+", "$0\n");
                        tvTime.setText(output);
                    } else
                        tvTime.setText("ooo");
                    if (textDistance != null) {
                        tvDistance.setText(textDistance);
                    } else
                        tvDistance.setText("ooo");
                }
            });
        } else {
            // Pickup route. The destination names are still shown, but the red-icon check and the
            // ETA use the source and store location.
            if (language.equals("en")) {
                tvName.setText(orderModel.getDestNameEn());
                tvDistrict.setText(orderModel.getDestZoneNameEn());
            } else {
                tvName.setText(orderModel.getDestNameAr());
                tvDistrict.setText(orderModel.getDestZoneNameAr());
            }
            if (orderModel.getSrcLatitude() == 0 || orderModel.getSrcLongitude() == 0) {
                ivNavigate.setColorFilter(getResources().getColor(R.color.red));
            }
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            UserModel userModel = userRepository.getUser();
            Helper.getStoreETA(navigationDrawerActivity, userModel, orderModel, new ETAResultListener() {
                @Override
                public void onETAResult(String textDuration, String textDistance) {
                    if (textDuration != null) {
                        String output = textDuration.replaceAll("[a-z]\\s+", "$0\n");
                        tvTime.setText(output);
                    } else
                        tvTime.setText("ooo");
                    if (textDistance != null) {
                        tvDistance.setText(textDistance);
                    } else
                        tvDistance.setText("ooo");
                }
            });
            if (orderModel.getStoreAddress() != null) {
                String address = orderModel.getStoreAddress();
            }
            // No code is shown while heading to a pickup.
            tvCode.setText("");
        }
    }

    /**
     * Fills the group labels. The commission is the sum of all COD amounts plus all COP amounts;
     * for example, COD 10 and 0 with COP 0 and 5 show "15.0". The first order alone drives the
     * timeline, names and store ETA, and an empty group only shows "0.0".
     */
    private void updateInfo(List<OrderModel> orders) {
        if (!isAdded())
            return;
        double commission = 0.0;
        double cop = 0.0;
        double driverCom = 0.0;
        for (OrderModel orderModel : orders) {
            commission += orderModel.getCOD_AMT();
            cop += orderModel.getCopAmount();
            driverCom += orderModel.getDriverCommission();
        }
        tvCommission.setText((commission + cop) + "");
        if (orders.size() > 0) {
            referencesLayout.setVisibility(View.VISIBLE);
            OrderModel orderModel = orders.get(0);
            setTimelineData(orderModel);
            initRecyclerView(orderModel);
            // The group is collected from its source, so the source zone and name are shown, in
            // the chosen language.
            if (language.equals("en")) {
                tvDistrict.setText(orderModel.getSrcZoneNameEn());
                tvName.setText(orderModel.getSrcNameEn());
            } else {
                tvDistrict.setText(orderModel.getSrcZoneNameAr());
                tvName.setText(orderModel.getSrcNameAr());
            }
            // Group navigation goes to the store, so the red warning checks the store coordinates.
            if (orderModel.getStoreLatitude() == 0 || orderModel.getStoreLongitude() == 0) {
                ivNavigate.setColorFilter(getResources().getColor(R.color.red));
            }
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            UserModel userModel = userRepository.getUser();
            Helper.getStoreETA(navigationDrawerActivity, userModel, orderModel, new ETAResultListener() {
                @Override
                public void onETAResult(String textDuration, String textDistance) {
                    if (textDuration != null) {
                        String output = textDuration.replaceAll("[a-z]\\s+", "$0\n");
                        tvTime.setText(output);
                    } else
                        tvTime.setText("ooo");
                    if (textDistance != null) {
                        tvDistance.setText(textDistance);
                    } else
                        tvDistance.setText("ooo");
                }
            });
            if (orderModel.getStoreAddress() != null) {
                String address = orderModel.getStoreAddress();
            }
            tvCode.setText("");
        }
    }

    /**
     * Builds one timeline entry for each OrderStatus constant in declaration order, skipping
     * REFUSED and NOT_DELIVERED, and in group mode also the two store statuses. Entries declared
     * before the order's status are COMPLETED, its own status is ACTIVE, and later ones are
     * INACTIVE, all by ordinal.
     */
    private void setTimelineData(OrderModel model) {
        timelines = new ArrayList<>();
        List<OrderStatus> skipStatuses = new ArrayList<>();
        skipStatuses.add(OrderStatus.REFUSED);
        skipStatuses.add(OrderStatus.NOT_DELIVERED);
        // Cleared and refilled on each call, so repeated refreshes never grow the list.
        storeStatuses.clear();
        storeStatuses.add(OrderStatus.DRIVING_TO_STORE);
        storeStatuses.add(OrderStatus.ARRIVED_AT_STORE);
        for (OrderStatus status : OrderStatus.values()) {
            if (!skipStatuses.contains(status)) {
                if (!(orders.size() > 0 && storeStatuses.contains(status))) {
                    // The label is the string resource named after the constant's text; when no
                    // such resource exists, the entry gets an empty label.
                    int resId = getResources().getIdentifier(status.toString(),
                            "string", getContext().getPackageName());
                    String key = "";
                    if (resId != 0) {
                        key = getString(resId);
                    }
                    TimelineStatus timelineStatus;
                    if (status.ordinal() > model.getStatus().ordinal()) {
                        timelineStatus = TimelineStatus.INACTIVE;
                    } else if (status.ordinal() == model.getStatus().ordinal()) {
                        timelineStatus = TimelineStatus.ACTIVE;
                    } else
                        timelineStatus = TimelineStatus.COMPLETED;
                    timelines.add(new Timeline(key, "", timelineStatus));
                }
            }
        }
    }

    /**
     * Gives the horizontal timeline a new adapter on each refresh and scrolls to the current
     * status. The position is the status ordinal, minus the two store entries when group mode
     * removed them and the status comes after ARRIVED_AT_STORE on a type other than
     * EXPRESS_WITH_PICKUP. For example, ordinal 7 becomes position 5.
     */
    private void initRecyclerView(OrderModel o) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        timelineAdapter = new TimelineAdapter(getContext(), timelines);
        if (orders.size() > 0) {
            int diff = (orders.get(0).getType().equals(OrderType.EXPRESS_WITH_PICKUP)
                    || orders.get(0).getStatus().ordinal() <= OrderStatus.ARRIVED_AT_STORE.ordinal()) ?
                    0 : storeStatuses.size();
            // The scroll is set before the adapter; the layout manager keeps it as pending and
            // applies it at the next layout. 20 is the pixel offset from the start edge.
            linearLayoutManager.scrollToPositionWithOffset(orders.get(0).getStatus().ordinal() - diff, 20);
            recyclerView.setAdapter(timelineAdapter);
        } else {
            // A single order's timeline keeps the store statuses, so nothing is subtracted.
            linearLayoutManager.scrollToPositionWithOffset(o.getStatus().ordinal(), 20);
            recyclerView.setAdapter(timelineAdapter);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Draws the driver, the pickup point and a red line between them, then fits the camera to
        // both. Group mode uses the first order's source coordinates; single mode uses the
        // destination.
        if (orders.size() > 0) {
            double srcLatitude = orders.get(0).getSrcLatitude();
            double srcLongitude = orders.get(0).getSrcLongitude();
            // requireActivity below throws when the fragment is detached, so the group markers are
            // drawn only while it is added.
            if (isAdded()) {
                Marker mDriverMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(userModel.getLatitude(), userModel.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                Helper.resizeMapIcons("marker_driver", 100, 140, requireActivity()
                                )))
                        .title("Driver"));

                Marker mMarker = null;
                // The pickup icon follows the order type: a store for EXPRESS_WITH_PICKUP, and a
                // warehouse for LMD and both optimized types.
                if (orders.get(0).getType().equals(OrderType.EXPRESS_WITH_PICKUP)) {
                    mMarker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(srcLatitude, srcLongitude))
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                    Helper.resizeMapIcons("marker_store", 100, 140, requireActivity()
                                    )))
                            .title("Store"));
                } else if (orders.get(0).getType().equals(OrderType.LMD) || orders.get(0).getType().equals(OrderType.OPTIMIZED_DELIVERY) || orders.get(0).getType().equals(OrderType.OPTIMIZED_RETURN)) {
                    mMarker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(srcLatitude, srcLongitude))
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                    Helper.resizeMapIcons("marker_warehouse", 100, 140, requireActivity()
                                    )))
                            .title("Warehouse"));
                }
                googleMap.addPolyline(
                        new PolylineOptions()
                                .add(mDriverMarker.getPosition(), mMarker.getPosition())
                                .width(5)
                                .color(Color.RED));

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(mDriverMarker.getPosition());
                builder.include(mMarker.getPosition());
                LatLngBounds bounds = builder.build();
                // The full display size stands in for the map's area, and the padding is 22% of
                // the height; for example, a 2000-pixel-tall screen leaves 440 pixels around the
                // two points.
                int w = getResources().getDisplayMetrics().widthPixels;
                int h = getResources().getDisplayMetrics().heightPixels;
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, (int) (h * 0.22)));
            }
        } else if (selectedOrder != null && userModel != null) {
            double destLatitude = selectedOrder.getDestLatitude();
            double destLongitude = selectedOrder.getDestLongitude();
            Marker mDriverMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(userModel.getLatitude(), userModel.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            Helper.resizeMapIcons("marker_driver", 100, 140, requireActivity()
                            )))
                    .title("Driver"));

            // The customer marker uses the destination coordinates, while the arrive check uses
            // the order's own latitude and longitude.
            Marker mMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(destLatitude, destLongitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            Helper.resizeMapIcons("marker_customer", 100, 140, requireActivity()
                            )))
                    .title("Customer"));

            googleMap.addPolyline(
                    new PolylineOptions()
                            .add(mDriverMarker.getPosition(), mMarker.getPosition())
                            .width(5)
                            .color(Color.RED));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(mDriverMarker.getPosition());
            builder.include(mMarker.getPosition());
            LatLngBounds bounds = builder.build();
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, (int) (h * 0.22)));
        }
    }

}
