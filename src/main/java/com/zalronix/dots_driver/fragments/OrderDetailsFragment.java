/*
 * Shows a driver either one order or a batch of orders to collect from one vendor's store, and
 * moves those orders through their statuses. A non-empty orders list puts the screen in batch
 * mode, and an empty one in single-order mode driven by selectedOrder. Button presses send a
 * status change through Helper.updateOrderStatus and, only in its onChange callback, write the new
 * status to OrderRepository and redraw the buttons. Button visibility comes from updateButtons,
 * which then calls updateInfo to fill the text fields and rebuild the status timeline through
 * setTimelineData followed by initRecyclerView.
 */
package com.zalronix.dots_driver.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.TimelineAdapter;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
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
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.Timeline;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DrawOverAppPermission so the activity can call back into onPermissionGranted once it
 * holds the overlay permission, and handles every button itself through onClick, which branches on
 * the clicked view's id.
 */
public class OrderDetailsFragment extends Fragment implements NavigationDrawerActivity.DrawOverAppPermission, View.OnClickListener {

    private static final String TAG = "OrderDetailsFragment";
    /**
     * Static, so they are shared by every instance; the latest newInstance call wins, and onCreate
     * and initView read them to load the batch for that vendor and store.
     */
    private static String vendorName;
    private static String storeName;

    private ProgressDialog progressDialog = null;
    private Toast mToast = null;
    private AlertDialog alertDialog = null;
    private boolean bulkOrders = false;
    /**
     * Kept across onCreateView calls so a recreated view reuses the same inflated hierarchy
     * instead of inflating a new one.
     */
    private View view;

    /**
     * Set in onCreate from the hosting activity; the click handlers and status updates dereference
     * it without a null check.
     */
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * Rebuilt by setTimelineData and handed to a new TimelineAdapter in initRecyclerView, so
     * setTimelineData must run first for the adapter to get the current list.
     */
    private List<Timeline> timelines;
    /**
     * Mirrors the activity's selectedOrder and is the order acted on in single-order mode;
     * initView may replace both with the repository's stored copy.
     */
    private OrderModel selectedOrder;
    private InitAppModel initAppModel;
    private UserModel userModel;

    private TextView tvCode, tvName, tvTime, tvAddress1, tvDistance, tvNumberOfCalls;
    private TextView tvAwb, tvAwbTitle, tvCod, tvCop, tvCommission;

    private LinearLayout llStart, llArrived, llDelivered, llFailed, llTwoBtns, llReturn, llPickUp;
    private ImageView ivVendor, ivNavigate, ivCall;

    /**
     * Non-empty means batch mode and the first entry supplies store name, image, coordinates and
     * timeline; empty means single-order mode.
     */
    private List<OrderModel> orders;
    /**
     * Filled with the two store statuses by each setTimelineData call and read by initRecyclerView
     * to shift the scroll position in batch mode.
     */
    private List<OrderStatus> storeStatuses = new ArrayList<>();

    private TimelineAdapter timelineAdapter;
    private RecyclerView recyclerView;

    /**
     * Clears the shared vendor and store names so onCreate leaves orders empty and the fragment
     * opens in single-order mode.
     */
    public static OrderDetailsFragment newInstance(int sectionNumber) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        vendorName = null;
        storeName = null;
        return fragment;
    }

    /**
     * Stores the vendor and store names in the static fields, which onCreate uses to load every
     * order to pick from that store, opening the fragment in batch mode.
     */
    public static OrderDetailsFragment newInstance(int sectionNumber, String vendorName, String storeName) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        OrderDetailsFragment.vendorName = vendorName;
        OrderDetailsFragment.storeName = storeName;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below needs the hosting activity; without it the fields stay null and later
        // handlers would fail on navigationDrawerActivity.
        if (getActivity() != null) {
            navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
            if (navigationDrawerActivity != null) {
                // Registers this fragment so the activity can call onPermissionGranted after the
                // overlay permission check.
                navigationDrawerActivity.setDrawOverAppPermission(this);
                selectedOrder = navigationDrawerActivity.selectedOrder;
                // Only when both names are set does the fragment load a batch; otherwise the list
                // is empty rather than null, so later size checks are safe.
                if (vendorName != null && storeName != null) {
                    orders = getOrdersRepository().getOrdersToPick(vendorName, storeName, "");
                } else {
                    orders = new ArrayList<>();
                }
                // Shares the activity's progress dialog; each status request path here dismisses
                // it on success, failure, exception and when offline.
                progressDialog = navigationDrawerActivity.progressDialog;
                InitAppRepository initAppRepository = new InitAppRepository(navigationDrawerActivity);
                // Settings that hold the arrive and fail distance thresholds compared against in
                // onClick.
                initAppModel = initAppRepository.getInitAppModel();
                UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                // The stored user supplies the driver's latitude and longitude for distance checks
                // and is passed along with exception reports.
                userModel = userRepository.getUser();
            }
        }
        Helper.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only once; later calls reuse the cached view, but initView still runs to look
        // widgets up and rebind listeners.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_order_details, container, false);
        }
        initView();
        return view;
    }

    /**
     * Looks up every widget, reloads the orders, picks batch or single-order mode, attaches
     * listeners and draws the timeline. Any exception is reported with the user and logged,
     * leaving the view partly set up rather than crashing.
     */
    private void initView() {
        try {
            ivVendor = view.findViewById(R.id.ivVendor);
            ivCall = view.findViewById(R.id.ivCall);

            tvName = view.findViewById(R.id.tvName);
            tvCode = view.findViewById(R.id.tvCode);
            tvTime = view.findViewById(R.id.tvTime);
            tvDistance = view.findViewById(R.id.tvDistance);
            tvAddress1 = view.findViewById(R.id.tvAddress1);
            tvNumberOfCalls = view.findViewById(R.id.tvNumberOfCalls);

            tvAwb = view.findViewById(R.id.tv_order_awb);
            tvAwbTitle = view.findViewById(R.id.tv_awb);
            tvCod = view.findViewById(R.id.tv_order_cod);
            tvCop = view.findViewById(R.id.tv_order_cop);
            tvCommission = view.findViewById(R.id.tv_order_commission);

            llStart = view.findViewById(R.id.llStart);
            llArrived = view.findViewById(R.id.llArrived);
            llDelivered = view.findViewById(R.id.llDelivered);
            llFailed = view.findViewById(R.id.llFailed);
            ivNavigate = view.findViewById(R.id.ivNavigate);
            llReturn = view.findViewById(R.id.llReturn);
            llTwoBtns = view.findViewById(R.id.llTwoBtns);
            llPickUp = view.findViewById(R.id.llPickUp);
            recyclerView = view.findViewById(R.id.timeline_recycler_view);

            selectedOrder = navigationDrawerActivity.selectedOrder;
            // Reloads the batch from the repository with the current static names so a returning
            // screen shows statuses stored since onCreate.
            orders = getOrdersRepository().getOrdersToPick(vendorName, storeName, "");
            if (orders.size() > 0) {
                updateButtons(orders);
                if (orders.size() > 0) {
                    Helper.loadImageURL(navigationDrawerActivity, orders.get(0).getVendorImage(), ivVendor, null);
                    // A zero latitude or longitude is treated as an unknown location, so the touch
                    // feedback is added only when both store coordinates are non-zero; the click
                    // listener is attached regardless.
                    if (orders.get(0).getStoreLatitude() != 0 &&
                            orders.get(0).getStoreLongitude() != 0) {
                        ivNavigate.setOnTouchListener(Helper.imageOnTouchListener());
                    }
                }
            } else if (selectedOrder != null) {
                // Reads the stored copy so the buttons show the status last written to the
                // repository, which may be newer than the activity's object; the stored copy then
                // replaces that object, so later redraws use it too.
                OrderModel orderModel = getOrdersRepository().getById(selectedOrder.getId());
                // Writes the stored copy back into the activity as well, so other screens that
                // read its selectedOrder see the same object.
                selectedOrder = navigationDrawerActivity.selectedOrder = orderModel;
                updateButtons(orderModel);
                Helper.loadImageURL(navigationDrawerActivity, orderModel.getVendorImage(), ivVendor, null);
                // Single orders use their own coordinates, not the store's, for the same
                // known-location test.
                if (selectedOrder.getLatitude() != 0 &&
                        selectedOrder.getLongitude() != 0) {
                    ivNavigate.setOnTouchListener(Helper.imageOnTouchListener());
                }
            }
            // Listeners are bound after the data is loaded; a press before this point has no
            // handler.
            ivCall.setOnTouchListener(Helper.imageOnTouchListener());
            ivCall.setOnClickListener(this);
            llStart.setOnClickListener(this);
            llArrived.setOnClickListener(this);
            llReturn.setOnClickListener(this);
            llDelivered.setOnClickListener(this);
            ivNavigate.setOnClickListener(this);
            llFailed.setOnClickListener(this);
            llPickUp.setOnClickListener(this);

            // The timeline follows the first order of the batch, or the selected order when there
            // is no batch.
            if (orders.size() > 0) {
                OrderModel orderModel = orders.get(0);
                setTimelineData(orderModel);
                initRecyclerView(orderModel);
            } else {
                setTimelineData(selectedOrder);
                initRecyclerView(selectedOrder);
            }
            // Redraws the buttons from the in-memory orders once more after the timeline is in
            // place.
            refreshView();
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "initView: ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Chooses batch or single-order drawing by whether orders is empty; with no batch and a null
     * selectedOrder, updateButtons does nothing.
     */
    public void refreshView() {
        if (orders.size() > 0) {
            updateButtons(orders);
        } else {
            updateButtons(selectedOrder);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llStart: {
                // In batch mode Start moves every order in the batch at once; in single-order mode
                // handleStartEvent first checks whether another order is already under way.
                if (orders.size() > 0) {
                    updateStatus(orders);
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                            FirebaseCustomParam.PRESS_BUTTON_START.getValue(),
                            null, userModel);
                } else {
                    if (selectedOrder != null) {
                        handleStartEvent();
                        Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                                FirebaseCustomParam.PRESS_BUTTON_START.getValue(),
                                null, userModel);
                    }
                }
                break;
            }
            case R.id.llArrived: {
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_ARRIVED.getValue(),
                        null, userModel);
                // Batch arrival needs the settings and user loaded; the distance is measured from
                // the store's coordinates to the driver's last stored position by
                // Helper.Haversine.
                if (orders.size() > 0 && initAppModel != null && userModel != null) {
                    OrderModel orderModel = orders.get(0);
                    Double distance = Helper.Haversine(orderModel.getStoreLatitude(), orderModel.getStoreLongitude(), userModel.getLatitude(), userModel.getLongitude());

                    // Asks for confirmation only when the driver is farther than the configured
                    // arrive distance and the store location is known. For a threshold of 200 and
                    // a measured 350.7, the dialog shows 350 through intValue; at 150, or with a
                    // zero store coordinate, the arrival is sent straight away.
                    if (initAppModel.getArriveDistance() < distance && orderModel.getStoreLongitude() != 0 && orderModel.getStoreLatitude() != 0) {

                        alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                                String.format(getString(R.string.distance_confirmation), distance.intValue()),
                                getString(R.string.arrive_confirmation),
                                true,
                                getString(R.string.confirm),
                                getString(R.string.cancel),
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        // Confirmed arrival sends ARRIVED_AT_STORE for the whole
                                        // batch, then opens the load-orders screen with the
                                        // vendor, order type and store name in a JSON object; the
                                        // screen change does not depend on the outcome of the
                                        // status request.
                                        handleArriveEvent(orders);
                                        try {
                                            JSONObject eventJson = new JSONObject();
                                            eventJson.put("vendor_name", orderModel.getVendorName());
                                            eventJson.put("order_type", orderModel.getType());
                                            eventJson.put("store_name", orderModel.getStoreName());
                                            navigationDrawerActivity.selectDrawerItem(R.id.nav_load_orders, eventJson);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                });

                    } else {
                        handleArriveEvent(orders);
                        try {
                            JSONObject eventJson = new JSONObject();
                            eventJson.put("vendor_name", orderModel.getVendorName());
                            eventJson.put("order_type", orderModel.getType());
                            eventJson.put("store_name", orderModel.getStoreName());
                            navigationDrawerActivity.selectDrawerItem(R.id.nav_load_orders, eventJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // Single-order arrival applies the same rule but measures to the order's own
                    // latitude and longitude.
                    if (selectedOrder != null && initAppModel != null && userModel != null) {
                        Double distance = Helper.Haversine(selectedOrder.getLatitude(), selectedOrder.getLongitude(), userModel.getLatitude(), userModel.getLongitude());

                        if (initAppModel.getArriveDistance() < distance && selectedOrder.getLatitude() != 0 && selectedOrder.getLongitude() != 0) {
                            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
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
                                    });

                        } else {
                            handleArriveEvent();
                        }
                    }
                }
                break;
            }
            case R.id.llDelivered: {
                handleDeliveredEvent();
                // The FROM_MAP preference is written false after every Delivered press, whether or
                // not the device was online.
                PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity).edit().putBoolean("FROM_MAP", false).apply();
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_DELIVERED.getValue(),
                        null, userModel);
                break;
            }
            case R.id.llFailed: {
                // Failing an order needs at least one call to the customer made today: with zero
                // calls, or a last call dated on a previous day by Helper.isPreviousDay, only an
                // explanatory dialog is shown.
                if (selectedOrder != null) {
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                            FirebaseCustomParam.PRESS_BUTTON_FAILED.getValue(),
                            null, userModel);
                    long orderTimeStamp = Helper.timeMilliseconds(selectedOrder.getLastCalledDate());
                    if (selectedOrder.getNumberOfCalls() == 0 || Helper.isPreviousDay(orderTimeStamp)) {
                        alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                                getString(R.string.no_calls_made),
                                getString(R.string.fail_action_requires_call),
                                true,
                                getString(R.string.ok),
                                new DialogCallbackInterface() {
                                    @Override
                                    public void run() {
                                        alertDialog.cancel();
                                    }
                                });
                    } else {
                        // After the call check, failure uses the fail distance threshold the same
                        // way Arrive uses the arrive distance; when the settings or user are
                        // missing, nothing happens.
                        if (initAppModel != null && userModel != null) {
                            Double distance = Helper.Haversine(selectedOrder.getLatitude(), selectedOrder.getLongitude(), userModel.getLatitude(), userModel.getLongitude());

                            if (initAppModel.getFailDistance() < distance && selectedOrder.getLatitude() != 0 && selectedOrder.getLongitude() != 0) {
                                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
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
                                        });
                            } else {
                                handleFailedEvent();
                            }
                        }
                    }
                }
                break;
            }
            case R.id.llReturn: {
                handleReturnEvent();
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_RETURN.getValue(),
                        null, userModel);
                break;
            }
            case R.id.llPickUp: {
                handlePickUpEvent();
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_PICKUP.getValue(),
                        null, userModel);
                break;
            }
            case R.id.ivCall: {
                // The call dialog opens only with a selected order and a granted CALL_PHONE
                // runtime permission; the else branch covers both a null order and a missing
                // permission.
                if (selectedOrder != null && ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Helper.showCallDialog(navigationDrawerActivity, selectedOrder, false, selectedOrder.getDestPhoneNumber());
                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                            FirebaseCustomParam.PRESS_BUTTON_CALL.getValue(),
                            null, userModel);
                } else {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, "Missing Call Phone Permission", Toast.LENGTH_LONG);
                }
                break;
            }
            case R.id.ivNavigate: {
                // Navigation starts only when checkDrawOverlayPermission returns true; when it
                // does not, nothing opens here, and onPermissionGranted is the path the activity
                // can use once it has the permission.
                if (navigationDrawerActivity.checkDrawOverlayPermission(1)) {
                    if (orders.size() > 0) {
                        OrderModel orderModel = orders.get(0);
                        // A zero store coordinate counts as unknown, so the driver is told to call
                        // the customer instead of starting navigation.
                        boolean locationKnown = orderModel.getStoreLatitude() != 0 && orderModel.getStoreLongitude() != 0;
                        if (locationKnown) {
                            navigationDrawerActivity.handleGo(orderModel);
                        } else {
                            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                                    getString(R.string.call_customer_for_location),
                                    getString(R.string.order_location_unknwon_call_customer),
                                    true,
                                    "Ok",
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            alertDialog.cancel();
                                        }
                                    });
                        }
                    } else {
                        // With no batch, a null selectedOrder and an order with unknown
                        // coordinates both lead to the same call-the-customer dialog.
                        boolean locationKnown = selectedOrder != null && selectedOrder.getLatitude() != 0 && selectedOrder.getLongitude() != 0;
                        if (selectedOrder != null) {
                            if (locationKnown) {
                                navigationDrawerActivity.handleGo(selectedOrder);
                            } else {
                                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                                        getString(R.string.call_customer_for_location),
                                        getString(R.string.order_location_unknwon_call_customer),
                                        true,
                                        "Ok",
                                        new DialogCallbackInterface() {
                                            @Override
                                            public void run() {
                                                alertDialog.cancel();
                                            }
                                        });
                            }
                        } else {
                            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                                    getString(R.string.call_customer_for_location),
                                    getString(R.string.order_location_unknwon_call_customer),
                                    true,
                                    "Ok",
                                    new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            alertDialog.cancel();
                                        }
                                    });
                        }
                    }
                }
                // Logged for every Navigate press, including those that were refused or only
                // showed a dialog.
                Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                        FirebaseCustomParam.PRESS_BUTTON_NAVIGATE.getValue(),
                        null, userModel);
                break;
            }
        }
    }

    /**
     * If the repository reports an order already started, that order is put back to
     * OUT_FOR_DELIVERY first and the selected order is started only from that request's success
     * callback. Otherwise the selected order is started directly.
     */
    private void handleStartEvent() {
        OrderRepository orderRepository = getOrdersRepository();
        OrderModel orderModel = orderRepository.getStartedModel();
        if (orderModel != null) {
            reverseInTransitStatus(orderModel);
        } else {
            updateStatus();
        }
    }

    /**
     * Sends the next status for the selected order: ASSIGNED becomes DRIVING_TO_STORE, while
     * ARRIVED, OUT_FOR_DELIVERY, DRIVING_TO_CUSTOMER and NOT_DELIVERED become DRIVING_TO_CUSTOMER.
     * Any other status sends nothing and gives no feedback.
     */
    private void updateStatus() {
        try {
            boolean isConnected = Helper.isNetworkConnected(navigationDrawerActivity);
            if (isConnected) {
                if (selectedOrder.getStatus().equals(OrderStatus.ARRIVED)
                        || selectedOrder.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY)
                        || selectedOrder.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)
                        || selectedOrder.getStatus().equals(OrderStatus.NOT_DELIVERED)
                        || selectedOrder.getStatus().equals(OrderStatus.ASSIGNED)) {
                    final boolean fromAssigned = selectedOrder.getStatus().equals(OrderStatus.ASSIGNED);
                    final OrderStatus updatedOrderStatus = fromAssigned ? OrderStatus.DRIVING_TO_STORE : OrderStatus.DRIVING_TO_CUSTOMER;

                    List<OrderVolleyModel> orderUpdateBody = new ArrayList<>();
                    // Reads the user again so the request carries the driver's latest stored
                    // position; this local hides the field of the same name.
                    UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
                    // One entry per order: its id, the new status and the driver's latitude and
                    // longitude, with the remaining arguments left at zero, null or empty.
                    orderUpdateBody.add(new OrderVolleyModel(selectedOrder.getId(),
                            updatedOrderStatus,
                            0,
                            null,
                            0.0,
                            userModel.getLatitude(),
                            userModel.getLongitude(),
                            "",
                            null));

                    // The local status changes only in onChange, so a failed request leaves both
                    // the order object and the repository at the old status.
                    Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderUpdateBody, new OnUpdateCallback() {
                        @Override
                        public void onChange() {
                            try {
                                // Dismissing a dialog while the activity is finishing or detached
                                // is avoided by checking both first.
                                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                    progressDialog.dismiss();
                                }
                                // Sets the status in memory, persists it, then redraws, so both
                                // the buttons and the next repository read agree.
                                selectedOrder.setStatus(updatedOrderStatus);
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
            } else {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                // Offline, no request is attempted and the driver gets a warning dialog.
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
            }
        } catch (Exception e) {
            // Any exception in building or sending the request is reported with the user, logged
            // and the progress dialog dismissed so the screen is not left blocked.
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleStartEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Moves every order in the batch to DRIVING_TO_STORE regardless of its current status, in one
     * request with one entry per order, so a batch of three sends three entries.
     */
    private void updateStatus(final List<OrderModel> orders) {
        try {
            boolean isConnected = Helper.isNetworkConnected(navigationDrawerActivity);
            if (isConnected) {
                List<OrderVolleyModel> orderUpdateBody = new ArrayList<>();
                UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                final UserModel userModel = userRepository.getUser();
                final OrderStatus updatedOrderStatus = OrderStatus.DRIVING_TO_STORE;
                for (OrderModel orderModel : orders) {
                    orderUpdateBody.add(new OrderVolleyModel(orderModel.getId(),
                            updatedOrderStatus,
                            0,
                            null,
                            0.0,
                            userModel.getLatitude(),
                            userModel.getLongitude(),
                            "",
                            null));
                }
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderUpdateBody, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        try {
                            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                progressDialog.dismiss();
                            }
                            // Each order is saved separately; the redraw then shows Arrived,
                            // because the orders are no longer all ASSIGNED.
                            for (OrderModel orderModel : orders) {
                                orderModel.setStatus(updatedOrderStatus);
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
            } else {
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleStartEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Puts an already started order back to OUT_FOR_DELIVERY, but only when it is ARRIVED or
     * DRIVING_TO_CUSTOMER; any other status sends nothing, and the selected order is then not
     * started. Passes null instead of progressDialog to the request helper.
     */
    public void reverseInTransitStatus(final OrderModel orderModel) {
        try {
            boolean isConnected = Helper.isNetworkConnected(navigationDrawerActivity);
            if (isConnected) {
                if (orderModel.getStatus().equals(OrderStatus.ARRIVED)
                        || orderModel.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)) {
                    List<OrderVolleyModel> orderUpdateBody = new ArrayList<>();
                    UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                    UserModel userModel = userRepository.getUser();
                    orderUpdateBody.add(new OrderVolleyModel(orderModel.getId(),
                            OrderStatus.OUT_FOR_DELIVERY,
                            0,
                            null,
                            0.0,
                            userModel.getLatitude(),
                            userModel.getLongitude(),
                            "",
                            null));
                    Helper.updateOrderStatus(navigationDrawerActivity, null, orderUpdateBody, new OnUpdateCallback() {
                        @Override
                        public void onChange() {
                            try {
                                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                    progressDialog.dismiss();
                                }
                                orderModel.setStatus(OrderStatus.OUT_FOR_DELIVERY);
                                getOrdersRepository().update(orderModel);
                                // Chains into starting the selected order only after the earlier
                                // order's reversal succeeded and was saved.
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
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "handleStartEvent: ", e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Records arrival for the selected order: ARRIVED_AT_STORE when Helper.isToPickUpFromStore
     * says it must be collected from the store, otherwise ARRIVED. After success the redraw shows
     * Pick Up or the two-button row accordingly.
     */
    private void handleArriveEvent() {
        try {
            boolean isConnected = Helper.isNetworkConnected(navigationDrawerActivity);
            if (isConnected) {
                List<OrderVolleyModel> orderUpdateBody = new ArrayList<>();
                UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                UserModel userModel = userRepository.getUser();
                final OrderStatus updatedOrderStatus = Helper.isToPickUpFromStore(selectedOrder) ?
                        OrderStatus.ARRIVED_AT_STORE : OrderStatus.ARRIVED;
                orderUpdateBody.add(new OrderVolleyModel(selectedOrder.getId(),
                        updatedOrderStatus,
                        0,
                        null,
                        0.0,
                        userModel.getLatitude(),
                        userModel.getLongitude(),
                        "",
                        null));
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderUpdateBody, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        selectedOrder.setStatus(updatedOrderStatus);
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
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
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
     * Records ARRIVED_AT_STORE for every order in the batch; the success callback only saves them
     * and does not redraw, since the Arrive handler opens the load-orders screen.
     */
    private void handleArriveEvent(List<OrderModel> orders) {
        try {
            boolean isConnected = Helper.isNetworkConnected(navigationDrawerActivity);
            if (isConnected) {
                List<OrderVolleyModel> orderUpdateBody = new ArrayList<>();
                UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                UserModel userModel = userRepository.getUser();
                final OrderStatus updatedOrderStatus = OrderStatus.ARRIVED_AT_STORE;
                for (OrderModel orderModel : orders) {
                    orderUpdateBody.add(new OrderVolleyModel(orderModel.getId(),
                            updatedOrderStatus,
                            0,
                            null,
                            0.0,
                            userModel.getLatitude(),
                            userModel.getLongitude(),
                            "",
                            null));
                }
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderUpdateBody, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        for (OrderModel orderModel : orders) {
                            orderModel.setStatus(updatedOrderStatus);
                            getOrdersRepository().update(orderModel);
                        }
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
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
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
     * After collection from the store, the selected order goes from ARRIVED_AT_STORE to
     * OUT_FOR_DELIVERY, which the redraw shows with the Start button. A second Start then moves it
     * to DRIVING_TO_CUSTOMER.
     */
    private void handlePickUpEvent() {
        try {
            boolean isConnected = Helper.isNetworkConnected(navigationDrawerActivity);
            if (isConnected) {
                List<OrderVolleyModel> orderUpdateBody = new ArrayList<>();
                UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                UserModel userModel = userRepository.getUser();
                final OrderStatus updatedOrderStatus = OrderStatus.OUT_FOR_DELIVERY;
                orderUpdateBody.add(new OrderVolleyModel(selectedOrder.getId(),
                        updatedOrderStatus,
                        0,
                        null,
                        0.0,
                        userModel.getLatitude(),
                        userModel.getLongitude(),
                        "",
                        null));
                Helper.updateOrderStatus(navigationDrawerActivity, progressDialog, orderUpdateBody, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        selectedOrder.setStatus(updatedOrderStatus);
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
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                        getString(R.string.warning),
                        getString(R.string.warning_internet_connection),
                        true,
                        "Ok",
                        new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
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
     * Changes no status here; online it opens the arrive-to-customer screen, offline it only
     * warns.
     */
    private void handleDeliveredEvent() {
        boolean isConnected = Helper.isNetworkConnected(navigationDrawerActivity);
        if (isConnected) {
            navigationDrawerActivity.selectDrawerItem(R.id.nav_arrive_to_customer);
        } else {
            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                    getString(R.string.warning),
                    getString(R.string.warning_internet_connection),
                    true,
                    "Ok",
                    new DialogCallbackInterface() {
                        @Override
                        public void run() {
                            alertDialog.cancel();
                        }
                    });
        }
    }

    /**
     * Opens the failed-order screen without any status request of its own.
     */
    private void handleFailedEvent() {
        navigationDrawerActivity.selectDrawerItem(R.id.nav_failed);
    }

    /**
     * Return leads to the home screen from batch mode and to the ongoing screen from single-order
     * mode.
     */
    private void handleReturnEvent() {
        if (orders.size() > 0) {
            navigationDrawerActivity.selectDrawerItem(R.id.nav_home);
        } else {
            navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
        }
    }

    /**
     * Called back through DrawOverAppPermission; opens navigation for the same order the Navigate
     * button would use, without repeating its known-location check.
     */
    @Override
    public void onPermissionGranted() {
        navigationDrawerActivity.handleGo(orders.size() > 0 ? orders.get(0) : selectedOrder);
    }

    /**
     * Chooses which action row to show for one order's status; null is ignored. Duration, distance
     * and Return are always shown and Pick Up is hidden first. For an express order the flow reads
     * ASSIGNED Start, DRIVING_TO_STORE Arrived, ARRIVED_AT_STORE Pick Up, OUT_FOR_DELIVERY Start,
     * DRIVING_TO_CUSTOMER Arrived, then ARRIVED or NOT_DELIVERED the two-button row.
     */
    private void updateButtons(OrderModel orderModel) {
        if (orderModel != null) {
            view.findViewById(R.id.ll_duration_distance).setVisibility(View.VISIBLE);
            llReturn.setVisibility(View.VISIBLE);
            llPickUp.setVisibility(View.GONE);
            // Only express orders get Start while ASSIGNED; other ASSIGNED orders keep whatever
            // visibility the rows already had.
            if (orderModel.getStatus().equals(OrderStatus.ASSIGNED)
                    && (orderModel.getType().equals(OrderType.EXPRESS_WITH_PICKUP) ||
                    orderModel.getType().equals(OrderType.EXPRESS_WITHOUT_PICKUP))) {
                llStart.setVisibility(View.VISIBLE);
                llArrived.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.GONE);
            }
            if (orderModel.getStatus().equals(OrderStatus.DRIVING_TO_STORE)) {
                llStart.setVisibility(View.GONE);
                llArrived.setVisibility(View.VISIBLE);
                llTwoBtns.setVisibility(View.GONE);
            }
            // Shows Pick Up without touching the two-button row; none of the later checks matches
            // this status, so the row keeps its earlier visibility.
            if (orderModel.getStatus().equals(OrderStatus.ARRIVED_AT_STORE)) {
                llStart.setVisibility(View.GONE);
                llArrived.setVisibility(View.GONE);
                llPickUp.setVisibility(View.VISIBLE);
            }
            if (orderModel.getStatus().equals(OrderStatus.OUT_FOR_DELIVERY)) {
                llStart.setVisibility(View.VISIBLE);
                llArrived.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.GONE);
            } else if (orderModel.getStatus().equals(OrderStatus.DRIVING_TO_CUSTOMER)) {
                llStart.setVisibility(View.GONE);
                llArrived.setVisibility(View.VISIBLE);
                llTwoBtns.setVisibility(View.GONE);
            } else if (orderModel.getStatus().equals(OrderStatus.ARRIVED)
                    || orderModel.getStatus().equals(OrderStatus.NOT_DELIVERED)) {
                llStart.setVisibility(View.GONE);
                llArrived.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.VISIBLE);
            } else if (orderModel.getStatus().equals(OrderStatus.DELIVERED)
                    || orderModel.getStatus().equals(OrderStatus.REFUSED)) {
                llStart.setVisibility(View.GONE);
                llArrived.setVisibility(View.GONE);
                llTwoBtns.setVisibility(View.GONE);
            }

            // Fills the details after the buttons, so it also rebuilds the timeline from this
            // order's status.
            updateInfo(orderModel);
        }
    }

    /**
     * Batch rule: Start while every order is still ASSIGNED, otherwise Arrived. For statuses
     * ASSIGNED and DRIVING_TO_STORE the loop stops at the second and shows Arrived; an empty list
     * counts as all assigned and shows Start.
     */
    private void updateButtons(List<OrderModel> orderModelList) {
        view.findViewById(R.id.ll_duration_distance).setVisibility(View.VISIBLE);
        llReturn.setVisibility(View.VISIBLE);
        llPickUp.setVisibility(View.GONE);
        boolean allAssigned = true;
        for (OrderModel model : orderModelList) {
            if (!model.getStatus().equals(OrderStatus.ASSIGNED)) {
                allAssigned = false;
                break;
            }
        }
        if (allAssigned) {
            llStart.setVisibility(View.VISIBLE);
            llArrived.setVisibility(View.GONE);
            llTwoBtns.setVisibility(View.GONE);
        } else {
            llStart.setVisibility(View.GONE);
            llArrived.setVisibility(View.VISIBLE);
            llTwoBtns.setVisibility(View.GONE);
        }

        updateInfo(orderModelList);
    }

    /**
     * Creates a fresh repository on every call, so each read or write goes straight to storage
     * through a new instance.
     */
    private OrderRepository getOrdersRepository() {
        return new OrderRepository(navigationDrawerActivity);
    }

    /**
     * Fills the detail fields for one order and starts the ETA lookup. Store pickups show the
     * store's name and address; other orders show the customer's name, barcode and address.
     */
    private void updateInfo(final OrderModel orderModel) {
        // A status reply that comes after the driver left this screen has no view to update.
        if (!isAdded())
            return;
        // The order decides whether its reference number or its barcode is shown, with the
        // matching title.
        if (orderModel.isShowReference()) {
            tvAwbTitle.setText(getText(R.string.reference_number));
            tvAwb.setText(orderModel.getReferenceNumber());
        } else {
            tvAwbTitle.setText(getText(R.string.awb));
            tvAwb.setText(orderModel.getBarcode());
        }
        // Amounts are shown through string concatenation, so a double such as 25 appears as 25.0.
        tvCod.setText("" + orderModel.getCOD_AMT());
        tvCop.setText("" + orderModel.getCopAmount());
        tvCommission.setText("" + orderModel.getDriverCommission());
        setTimelineData(orderModel);
        initRecyclerView(orderModel);
        if (orderModel.getNumberOfCalls() > 0) {
            tvNumberOfCalls.setText("" + orderModel.getNumberOfCalls());
            tvNumberOfCalls.setVisibility(View.VISIBLE);
        } else {
            tvNumberOfCalls.setVisibility(View.GONE);
        }

        boolean toPickUpFromStore = Helper.isToPickUpFromStore(orderModel);
        // Loaded on each call and set on the navigate icon, so the icon animates after each
        // redraw.
        Animation animZoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        if (toPickUpFromStore) {
            tvName.setText(orderModel.getStoreName());
            // Tints the navigate icon red when either store coordinate is zero, matching the
            // unknown-location test in onClick.
            if (orderModel.getStoreLatitude() == 0 || orderModel.getStoreLongitude() == 0) {
                ivNavigate.setColorFilter(getResources().getColor(R.color.red));
            }

            // The ETA arrives through a callback; time and distance stay at their previous text
            // until it does, and a null value shows the placeholder ooo.
            Helper.getStoreETA(navigationDrawerActivity, new UserRepository(navigationDrawerActivity).getUser(), orderModel, new ETAResultListener() {
                @Override
                public void onETAResult(String duration, String distance) {
                    if (duration != null) {
                        // Inserts a line break after every lowercase letter that is followed by
                        // whitespace, keeping the matched text: 1 hour 5 mins becomes 1 hour, a
                        // space, a break, then 5 mins, with nothing added after the final word.
                        duration = duration.replaceAll("[a-z]\\s+", "$0\n");
                        tvTime.setText(duration);
                    } else {
                        tvTime.setText("ooo");
                    }
                    if (distance != null) {
                        tvDistance.setText(distance);
                    } else {
                        tvDistance.setText("ooo");
                    }
                }
            });
            String address = orderModel.getStoreAddress() != null ?
                    orderModel.getStoreAddress() : "";
            tvAddress1.setText(address);
            tvCode.setText("");
            ivNavigate.setAnimation(animZoomIn);
        } else {
            if (orderModel.getNumberOfCalls() > 0) {
                tvNumberOfCalls.setText("" + orderModel.getNumberOfCalls());
                tvNumberOfCalls.setVisibility(View.VISIBLE);
            } else {
                tvNumberOfCalls.setVisibility(View.GONE);
            }

            // In this branch the name, barcode and address are also written inside the callback,
            // so they change only once the ETA lookup answers.
            Helper.getETA(navigationDrawerActivity, new UserRepository(navigationDrawerActivity).getUser(), orderModel, new ETAResultListener() {
                @Override
                public void onETAResult(String duration, String distance) {
                    if (orderModel.getLatitude() == 0 || orderModel.getLongitude() == 0) {
                        ivNavigate.setColorFilter(getResources().getColor(R.color.red));
                    }
                    ivNavigate.setAnimation(animZoomIn);
                    tvName.setText(orderModel.getName());
                    tvCode.setText(orderModel.getBarcode());
                    tvAddress1.setText(orderModel.getAddress1());

                    if (duration != null) {
                        duration = duration.replaceAll("[a-z]\\s+", "$0\n");
                        tvTime.setText(duration);
                    } else {
                        tvTime.setText("ooo");
                    }
                    if (distance != null) {
                        tvDistance.setText(distance);
                    } else {
                        tvDistance.setText("ooo");
                    }
                }
            });
        }
    }

    /**
     * Batch summary: the count replaces the AWB field and the cash fields are totals, for example
     * COD of 10.0 and 25.5 shows 35.5. An empty list shows a count of 0 and totals of 0.0 and
     * skips everything else.
     */
    private void updateInfo(final List<OrderModel> orderModelList) {
        if (!isAdded())
            return;
        tvAwbTitle.setText(getText(R.string.count));
        tvAwb.setText("" + orderModelList.size());
        double totalCOD = 0;
        double totalCOP = 0;
        double totalCommission = 0;
        for (OrderModel model : orderModelList) {
            totalCOD += model.getCOD_AMT();
            totalCOP += model.getCopAmount();
            totalCommission += model.getDriverCommission();
        }
        tvCod.setText("" + totalCOD);
        tvCop.setText("" + totalCOP);
        tvCommission.setText("" + totalCommission);
        if (orderModelList.size() > 0) {
            // The first order stands for the batch in the timeline, call count, store name,
            // address and ETA.
            OrderModel orderModel = orderModelList.get(0);
            setTimelineData(orderModel);
            initRecyclerView(orderModel);
            if (orderModel.getNumberOfCalls() > 0) {
                tvNumberOfCalls.setText("" + orderModel.getNumberOfCalls());
                tvNumberOfCalls.setVisibility(View.VISIBLE);
            } else {
                tvNumberOfCalls.setVisibility(View.GONE);
            }
            Animation animZoomIn = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
            tvName.setText(orderModel.getStoreName());
            if (orderModel.getStoreLatitude() == 0 || orderModel.getStoreLongitude() == 0) {
                ivNavigate.setColorFilter(getResources().getColor(R.color.red));
            }
            Helper.getStoreETA(navigationDrawerActivity, new UserRepository(navigationDrawerActivity).getUser(), orderModel, new ETAResultListener() {
                @Override
                public void onETAResult(String duration, String distance) {
                    if (duration != null) {
                        duration = duration.replaceAll("[a-z]\\s+", "$0\n");
                        tvTime.setText(duration);
                    } else {
                        tvTime.setText("ooo");
                    }
                    if (distance != null) {
                        tvDistance.setText(distance);
                    } else {
                        tvDistance.setText("ooo");
                    }
                }
            });
            String address = orderModel.getStoreAddress() != null ?
                    orderModel.getStoreAddress() : "";
            tvAddress1.setText(address);
            tvCode.setText("");
            ivNavigate.setAnimation(animZoomIn);
        }
    }

    /**
     * Builds one timeline entry per OrderStatus constant in declaration order, always leaving out
     * REFUSED and NOT_DELIVERED and, in batch mode, the two store statuses.
     */
    private void setTimelineData(OrderModel order) {

        timelines = new ArrayList<>();

        List<OrderStatus> exclude = new ArrayList<>();
        TimelineStatus status;
        exclude.add(OrderStatus.REFUSED);
        exclude.add(OrderStatus.NOT_DELIVERED);
        // Rebuilt on each call so initRecyclerView always sees exactly the two store statuses.
        storeStatuses.clear();
        storeStatuses.add(OrderStatus.DRIVING_TO_STORE);
        storeStatuses.add(OrderStatus.ARRIVED_AT_STORE);
        for (OrderStatus orderStatus : OrderStatus.values()) {
            if (exclude.contains(orderStatus)) {
                continue;
            } else {
                if (orders.size() > 0) {
                    if (storeStatuses.contains(orderStatus)) {
                        continue;
                    }
                }
            }
            // Looks up a string resource named after the status; a missing resource gives 0 and an
            // empty title rather than an exception.
            int resId = getResources().getIdentifier(orderStatus.toString(), "string", getContext().getPackageName());
            String title = resId != 0 ? getString(resId) : "";
            // Compares by enum position, so the declaration order of OrderStatus is the workflow
            // order. For an order at position 3, earlier entries are COMPLETED, position 3 ACTIVE
            // and later ones INACTIVE; an excluded status such as REFUSED leaves no entry ACTIVE.
            if (orderStatus.ordinal() > order.getStatus().ordinal()) {
                status = TimelineStatus.INACTIVE;
            } else if (orderStatus.ordinal() == order.getStatus().ordinal()) {
                status = TimelineStatus.ACTIVE;
            } else {
                status = TimelineStatus.COMPLETED;
            }
            timelines.add(new Timeline(title, "", status));
        }
    }

    /**
     * Sets a horizontal layout and a new adapter over the current timelines on each call, then
     * scrolls so the order's status sits 20 pixels from the start.
     */
    private void initRecyclerView(OrderModel currentOrder) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        timelineAdapter = new TimelineAdapter(getContext(), timelines);
        // In batch mode the position is the status index, minus the two store statuses when the
        // first order is not EXPRESS_WITH_PICKUP and is already past ARRIVED_AT_STORE; a status at
        // position 6 then scrolls to entry 4.
        if (orders.size() > 0) {
            int skippedStoreStatuses = 0;
            if (!orders.get(0).getType().equals(OrderType.EXPRESS_WITH_PICKUP)) {
                if (orders.get(0).getStatus().ordinal() > OrderStatus.ARRIVED_AT_STORE.ordinal()) {
                    skippedStoreStatuses = storeStatuses.size();
                }
            }
            layoutManager.scrollToPositionWithOffset(orders.get(0).getStatus().ordinal() - skippedStoreStatuses, 20);
            recyclerView.setAdapter(timelineAdapter);
        } else {
            // A single order's timeline keeps the store statuses, so nothing is subtracted.
            layoutManager.scrollToPositionWithOffset(currentOrder.getStatus().ordinal(), 20);
            recyclerView.setAdapter(timelineAdapter);
        }
    }
}
