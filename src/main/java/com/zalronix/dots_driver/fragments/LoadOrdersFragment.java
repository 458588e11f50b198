/*
 * Shows the driver's orders waiting to be loaded and the not delivered or refused orders in two
 * tabs, and lets the driver confirm which orders were loaded. refreshView is the hub: it reads the
 * current tab, the search text and the vendor, order type, store and job selection passed at
 * creation, queries OrderRepository, rebuilds the adapter and updates the tab counts and the
 * confirm button. Confirming goes through showConfirmDialog into handleConfirm, which reports
 * orders marked not picked up to the server and moves the selected orders to their next status,
 * online through Helper.updateOrderStatus or offline by saving them locally and queueing offline
 * copies. A barcode menu item opens ScanOrderActivity, and the order ids it returns are added to
 * the existing adapter in resumeView. The host must be a NavigationDrawerActivity, which onCreate
 * casts and every later step uses as context.
 */
package com.zalronix.dots_driver.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.activities.ScanOrderActivity;
import com.zalronix.dots_driver.adapters.OrderToLoadAdapter;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.FirebaseCustomParam;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.WrapContentLinearLayoutManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadOrdersFragment extends Fragment {

    /**
     * Sixty seconds in milliseconds, used as the socket timeout of the not-picked-up log request.
     */
    private static final long PERIOD = 60000L;
    private WrapContentLinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private OrderToLoadAdapter orderToLoadAdapter;
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * Index of the visible tab, 0 or 1, read from the tab tag; it starts at 0, so a new fragment
     * opens on the orders tab.
     */
    private int selectedTab;
    private View view;
    private TabLayout tabLayout;
    private static final String TAG = "LoadOrdersFragment";
    /**
     * Guards showConfirmDialog against stacking dialogs; the dialog callbacks reset it to false.
     */
    private boolean isDialogOpen;
    private AlertDialog alertDialog = null;
    private Button btnConfirm;
    /**
     * The list currently shown, replaced by refreshView on each call; its first element decides
     * whether an offline confirm is allowed.
     */
    private List<OrderModel> orderModels;
    private String selectedVendorName;
    private OrderType selectedOrderType;
    private String selectedStoreName;
    /**
     * Current search text; null until the search view reports text, and read by the repository
     * queries on the next refreshView.
     */
    private String filterText;
    private String selectedJob;
    final int SCAN_ORDERS_REQUEST_CODE = 1;
    /**
     * Order ids returned by ScanOrderActivity, handed to the adapter in resumeView.
     */
    ArrayList scannedOrderList;
    /**
     * Reused by Helper.showToast so a new warning can take the place of the previous toast.
     */
    private Toast mToast = null;

    /**
     * The section number is stored but not read back in this class; the other four values select
     * which non-confirmed orders getOrders and getNonConfirmedOrdersCount query.
     */
    public static LoadOrdersFragment newInstance(int sectionNumber, String vendorName, OrderType orderType, String storeName, String job) {
        LoadOrdersFragment fragment = new LoadOrdersFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        // The selection is kept in the arguments bundle, so each instance keeps its own and a
        // fragment recreated from saved state gets it back in onCreate.
        args.putString("store_name", storeName);
        args.putString("vendor_name", vendorName);
        args.putSerializable("order_type", orderType);
        args.putString("job", job);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException if the fragment is attached to any other
        // activity.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        selectedStoreName = getArguments().getString("store_name");
        selectedVendorName = getArguments().getString("vendor_name");
        selectedOrderType = (OrderType) getArguments().getSerializable("order_type");
        selectedJob = getArguments().getString("job");
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called, which wire the
        // search box and the barcode scanner.
        setHasOptionsMenu(true);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls and reused. initViews still runs on
        // every call; it adds only the tabs that the TabLayout lacks and replaces its listener.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_load_orders, container, false);
        }
        initViews();
        return view;
    }


    /**
     * Each step runs inside one try block, so a failure anywhere is reported and logged and leaves
     * the views partly set up rather than crashing the host.
     */
    private void initViews() {
        try {
            tabLayout = view.findViewById(R.id.tabLayout);
            btnConfirm = view.findViewById(R.id.btnConfirm);
            mRecyclerView = view.findViewById(R.id.rvDeliveries);
            String tabList[] = {"", ""};

            // Starts from the current tab count so a reused view, which already holds both tabs,
            // gets no duplicates; each tab's tag is its index, which selectTab casts back to int.
            for (int i = tabLayout.getTabCount(); i < 2; i++) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setTag(i);
                tab.setText(tabList[i]);
                tabLayout.addTab(tab);
            }

            nameTabs();

            // Clearing first keeps only one listener when initViews runs again on a reused view.
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectTab(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            // Fills the list for the current tab and updates the tab labels through refreshTabs.
            refreshView();
        } catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", ex);
        }
    }

    /**
     * Inflates a custom view per tab with its title and order count and hides its icon;
     * refreshTabs later rewrites these titles, so the second tab's label set here is replaced by
     * the not delivered / refused label at the end of the refreshView that initViews runs next.
     */
    private void nameTabs() {
        View tabOngoingDeliveries = LayoutInflater.from(navigationDrawerActivity).
                inflate(R.layout.custom_tab_layout, null);
        TextView tvTitle = tabOngoingDeliveries.findViewById(R.id.tvTabName);
        tvTitle.setText(getString(R.string.orders) + " (" + getOrders().size() + ")");
        tabOngoingDeliveries.findViewById(R.id.ivTabName).setVisibility(View.GONE);
        tabLayout.getTabAt(0).setCustomView(tabOngoingDeliveries);

        View tabCompletedDeliveries = LayoutInflater.from(navigationDrawerActivity).
                inflate(R.layout.custom_tab_layout, null);
        TextView tvTabName = tabCompletedDeliveries.findViewById(R.id.tvTabName);
        tvTabName.setText(getString(R.string.not_delivered) + " (" + getNotDeliveredOrders().size() + ")");
        tabCompletedDeliveries.findViewById(R.id.ivTabName).setVisibility(View.GONE);
        tabLayout.getTabAt(1).setCustomView(tabCompletedDeliveries);
    }

    /**
     * Rewrites only the text of the custom views made by nameTabs, so nameTabs must have run first
     * or getCustomView returns null and the call throws; each count runs a fresh repository query.
     */
    private void refreshTabs() {
        View tabOngoing = tabLayout.getTabAt(0).getCustomView();
        TextView tvTabName = tabOngoing.findViewById(R.id.tvTabName);
        tvTabName.setText(getString(R.string.orders) + " (" + getOrders().size() + ")");

        View tabCompleted = tabLayout.getTabAt(1).getCustomView();
        tvTabName = tabCompleted.findViewById(R.id.tvTabName);
        tvTabName.setText(getString(R.string.not_delivered) + "/\n" + getString(R.string.refused) + " ("
                + getNotDeliveredOrders().size() + ")");
    }

    /**
     * Stores the chosen index in the default shared preferences under SELECTED_TAB and redraws the
     * list for that tab.
     */
    private void selectTab(TabLayout.Tab tab) {
        selectedTab = (int) tab.getTag();
        PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity)
                .edit().putInt("SELECTED_TAB", selectedTab).apply();
        refreshView();
    }

    /**
     * Adds the scanned ids to the existing adapter instead of building a new one, so the adapter's
     * current state is kept; it requires orderToLoadAdapter to exist, otherwise the call throws.
     */
    private void resumeView() {
        orderToLoadAdapter.addScannedOrders(scannedOrderList);
        mRecyclerView.setAdapter(orderToLoadAdapter);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvEmptyData).setVisibility(View.GONE);
    }

    /**
     * Public so other components can force a reload; it rebuilds the adapter from a fresh query on
     * every call.
     */
    public void refreshView() {
        try {
            // Tab 0 lists orders waiting to be loaded, tab 1 not delivered / refused orders
            switch (selectedTab) {
                case 0:
                    fillOrders();
                    break;
                case 1:
                    fillNotDeliveredOrders();
                    break;
            }

            // An empty or null result hides the list, shows the empty message and disables
            // confirm.
            if (orderModels != null && orderModels.size() > 0) {
                UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                UserModel userModel = userRepository.getUser();
                // A new adapter is built from the current user on every refresh, so selections
                // made in the previous adapter are dropped.
                orderToLoadAdapter = new OrderToLoadAdapter(navigationDrawerActivity, orderModels, userModel);
                mRecyclerView.setAdapter(orderToLoadAdapter);
                mRecyclerView.setHasFixedSize(true);

                mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.tvEmptyData).setVisibility(View.GONE);


                // Only the orders tab can be confirmed; on the not delivered tab the button stays
                // disabled.
                if (selectedTab == 0) {
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // At least one order must be selected before confirming.
                            if (orderToLoadAdapter.getSelectedOrders().size() > 0) {
                                // Every non-confirmed order for the selection must be accounted
                                // for: selected plus marked not picked up must equal the total.
                                // For example with 10 non-confirmed orders and 2 marked not picked
                                // up, exactly 8 must be selected; the total ignores the search
                                // text.
                                if (orderToLoadAdapter.getSelectedOrders().size()
                                        == getNonConfirmedOrdersCount() - orderToLoadAdapter.getNotPickedUpOrders().size()) {
                                    showConfirmDialog();
                                } else {
                                    mToast = Helper.showToast(mToast, navigationDrawerActivity,
                                            getResources().getString(R.string.warning_not_all_orders_selected), Toast.LENGTH_LONG);
                                }
                            } else {
                                mToast = Helper.showToast(mToast, navigationDrawerActivity,
                                        getResources().getString(R.string.warning_no_orders_selected), Toast.LENGTH_LONG);
                            }
                            // The analytics event is logged on every press, whether or not the
                            // dialog opened.
                            Helper.logEvent(
                                    navigationDrawerActivity.mFirebaseAnalytics,
                                    FirebaseCustomParam.PRESS_BUTTON_CONFIRM.getValue(),
                                    null,
                                    new UserRepository(getActivity()).getUser()
                            );
                        }
                    });
                    Helper.enableButton(navigationDrawerActivity, btnConfirm);
                } else {
                    Helper.disableButton(navigationDrawerActivity, btnConfirm);
                }
            } else {
                mRecyclerView.setVisibility(View.GONE);
                view.findViewById(R.id.tvEmptyData).setVisibility(View.VISIBLE);
                Helper.disableButton(navigationDrawerActivity, btnConfirm);
            }
            refreshTabs();
        } catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "refreshView: ", ex);
        }
    }


    /**
     * Offers a confirm or cancel dialog; confirm runs the callback below, cancel closes the dialog
     * and clears the flag.
     */
    private void showConfirmDialog() {
        if (!isDialogOpen) {
            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.confirm),
                    getString(R.string.warning_are_you_sure_to_confirm), true,
                    getString(R.string.confirm), getString(R.string.cancel), new DialogCallbackInterface() {
                        @Override
                        public void run() {
                            isDialogOpen = false;
                            // With a network the confirm goes online; without one it proceeds
                            // offline only when the first shown order is an optimized delivery or
                            // return, and every other type gets a connection warning instead.
                            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                                handleConfirm(true);
                            } else if ((orderModels.get(0).getType() == OrderType.OPTIMIZED_DELIVERY)
                                    || (orderModels.get(0).getType() == OrderType.OPTIMIZED_RETURN)) {
                                handleConfirm(false);
                            } else {
                                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.warning),
                                        getString(R.string.warning_internet_connection), true,
                                        "Ok", new DialogCallbackInterface() {
                                            @Override
                                            public void run() {
                                                alertDialog.cancel();
                                            }
                                        });
                            }

                        }
                    }, new DialogCallbackInterface() {
                        @Override
                        public void run() {
                            alertDialog.cancel();
                            isDialogOpen = false;
                        }
                    });
        }
    }

    private void fillOrders() {
        orderModels = getOrders();
    }

    private void fillNotDeliveredOrders() {
        orderModels = getNotDeliveredOrders();
    }

    /**
     * Gathers refused orders first, then not delivered ones, filtered by the search text when it
     * is non-empty.
     */
    private List<OrderModel> getNotDeliveredOrders() {
        List<OrderModel> orderModels = new ArrayList<>();
        try {
            if (this.filterText != null && !this.filterText.equals("")) {
                OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                orderModels.addAll(orderRepository.getRefusedOrders(this.filterText));
                orderModels.addAll(orderRepository.getNotDeliveredOrders(this.filterText));
            } else {
                OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                orderModels.addAll(orderRepository.getRefusedOrders());
                orderModels.addAll(orderRepository.getNotDeliveredOrders());
            }
        } catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "fillOrders: ", ex);
        }

        // If a query throws, the orders collected before it are still returned, so the list may be
        // partial.
        return orderModels;
    }

    /**
     * Counts non-confirmed orders for the selection with an empty filter, so the search text never
     * changes the total used by the confirm check.
     */
    private int getNonConfirmedOrdersCount() {
        try {
            OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
            List<OrderModel> nonConfirmedOrders = orderRepository.getNonConfirmedOrders("", selectedOrderType,
                    selectedVendorName, selectedStoreName, selectedJob);
            return nonConfirmedOrders.size();
        } catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "getAllOrders: ", ex);
            return 0;
        }
    }

    /**
     * A null filter is passed as an empty string; on any failure the error is reported and an
     * empty list is returned, so callers can take size() without a null check.
     */
    private List<OrderModel> getOrders() {
        try {
            return  (this.filterText != null) ?
                    new OrderRepository(navigationDrawerActivity).getNonConfirmedOrders(this.filterText, selectedOrderType,
                            selectedVendorName, selectedStoreName, selectedJob):
                    new OrderRepository(navigationDrawerActivity).getNonConfirmedOrders("", selectedOrderType,
                            selectedVendorName, selectedStoreName, selectedJob);
        } catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "fillOrders: ", ex);
            return new ArrayList<>();
        }
    }

    /**
     * Expects the menu to already contain the searchAwb item with a SearchView action view;
     * otherwise findItem returns null and the next call throws.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuItem searchItem = menu.findItem(R.id.searchAwb);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only stores the text; it takes effect on the next refreshView.
                filterText = s;
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterText = query;
                // The adapter only exists once orders have been shown
                if (orderToLoadAdapter != null) {
                    orderToLoadAdapter.getFilter().filter(query);
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sends the JSON string built by handleConfirm as a form POST with the user's token; the
     * response and any error are only logged, so a failed upload does not affect confirming.
     */
    private void logNotPickedUpOrders(final UserModel userModel, final String fieldDict) {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/log_not_picked_up_orders",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, ", response " + response);
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            if (dataResponse.getStatus().equals("OK")) {
                                Log.d(TAG, "Uploader succeeded, " + dataResponse.getStatus());
                            } else if (dataResponse.getStatus().equals("FAIL")) {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                            } else {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w("VolleyHelper: ", error);
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", userModel.getToken());
                    params.put("fieldDict", fieldDict);

                    return params;
                }
            };
            // Timeout of PERIOD milliseconds, one retry, and a backoff multiplier of 1.0 so the
            // retry gets the same timeout.
            DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy((int) PERIOD, 1, 1.0f);
            stringRequest.setRetryPolicy(defaultRetryPolicy);

            // Queued through the app's shared request queue; the call returns before the request
            // completes.
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(stringRequest);
        } catch (Exception ex) {
            Helper.reportException(ex, userModel);
            Log.e(TAG, "logNotPickedUpOrders: ", ex);
        }
    }

    /**
     * First reports the orders marked not picked up, then advances every selected order; the
     * online flag decides whether the server is updated now or the change is queued for later.
     */
    private void handleConfirm(boolean isOnline) {
        final List<OrderModel> orderModels;

        UserRepository userRepository = new UserRepository(navigationDrawerActivity);
        UserModel userModel = userRepository.getUser();

        // Their barcodes become the awbs array, e.g. two orders give {timestamp_gmt, driver_id,
        // awbs:[barcode1, barcode2]}; an empty array is still sent.
        orderModels = orderToLoadAdapter.getNotPickedUpOrders();
        List<String> awb = new ArrayList<>();

        for (OrderModel orderModel : orderModels) {
            awb.add(orderModel.getBarcode());
        }
        JSONObject fields = new JSONObject();

        try {
            fields.put("timestamp_gmt", Helper.mobileDateFormatInGMT(System.currentTimeMillis()));
            if (userModel != null) {
                fields.put("driver_id", userModel.getId());
            }
            JSONArray awbs = new JSONArray();
            for (int i = 0; i < awb.size(); i++) {
                awbs.put(awb.get(i));
            }
            fields.put("awbs", awbs);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a stored user there is no token or base URL, so the log request is skipped.
        if (userModel != null) {
            logNotPickedUpOrders(userModel, fields.toString());
        }

        // Each selected order becomes a request model with its id, the new status and the user's
        // last known coordinates.
        final List<OrderModel> orderModelList = orderToLoadAdapter.getSelectedOrders();
        List<OrderVolleyModel> orderVolleyModels = new ArrayList<>();

        for (OrderModel orderModel : orderModelList) {
            OrderVolleyModel orderVolleyModel = new OrderVolleyModel();
            orderVolleyModel.setOrderId(orderModel.getId());
            // An optimized return goes straight to delivered; every other type goes out for
            // delivery.
            if (!orderModel.getType().equals(OrderType.OPTIMIZED_RETURN)) {
                orderVolleyModel.setStatus(OrderStatus.OUT_FOR_DELIVERY);
            } else {
                orderVolleyModel.setStatus(OrderStatus.DELIVERED);
            }
            if (userModel != null) {
                orderVolleyModel.setLatitude(userModel.getLatitude());
                orderVolleyModel.setLongitude(userModel.getLongitude());
            }
            orderVolleyModels.add(orderVolleyModel);
        }

        if (isOnline) {
            // Local records change only in onChange, after the server update reports success;
            // onFail does nothing, so a failed update leaves the local statuses unchanged.
            Helper.updateOrderStatus(navigationDrawerActivity, navigationDrawerActivity.progressDialog, orderVolleyModels, new OnUpdateCallback() {
                            @Override
                            public void onChange() {
                                for (OrderModel orderModel : orderModelList) {
                                    if (!orderModel.getType().equals(OrderType.OPTIMIZED_RETURN)) {
                                        orderModel.setStatus(OrderStatus.OUT_FOR_DELIVERY);
                                    } else {
                                        orderModel.setStatus(OrderStatus.DELIVERED);
                                    }
                                    OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                                    orderRepository.update(orderModel);
                                }
                                navigationDrawerActivity.updateBottomNavigationBadges();
                                OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                                // Uses the job of the first selected order; the confirm check
                                // guarantees at least one is selected, so get(0) does not fail
                                // here.
                                List<OrderModel> orderList = orderRepository.getAssignedOrders(orderModelList.get(0).getJob());

                                // When the job has no assigned orders left the drawer switches to
                                // the ongoing deliveries screen; otherwise this list is reloaded.
                                if (orderList.size() == 0) {
                                    navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                                } else {
                                    refreshView();
                                }
                            }

                            @Override
                            public void onFail() {

                            }
                        });
        } else {
            // Offline, each order's status is saved locally and a copy is stored in the offline
            // repository for a later upload.
            for (OrderModel orderModel : orderModelList) {
                if (!orderModel.getType().equals(OrderType.OPTIMIZED_RETURN)) {
                    orderModel.setStatus(OrderStatus.OUT_FOR_DELIVERY);
                } else {
                    orderModel.setStatus(OrderStatus.DELIVERED);
                }
                OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                orderRepository.update(orderModel);
                OfflineOrderModel offlineOrderModel = new OfflineOrderModel(orderModel);
                OfflineOrderRepository offlineOrderRepository = new OfflineOrderRepository(navigationDrawerActivity);
                offlineOrderRepository.create(offlineOrderModel);
            }
            navigationDrawerActivity.updateBottomNavigationBadges();
            OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
            // Same ending as the online path: leave for the ongoing screen when nothing assigned
            // remains for the job, otherwise refresh.
            List<OrderModel> orderList = orderRepository.getAssignedOrders(orderModelList.get(0).getJob());
            if (orderList.size() == 0) {
                navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
            } else {
                refreshView();
            }
        }
    }

    /**
     * Opens the scanner and, when an adapter exists, passes the ids of the orders already selected
     * so the scanner knows about them.
     */
    private void launchScanOrderActivity() {
        Intent scannerOrderActivityIntent = new Intent(navigationDrawerActivity,
                ScanOrderActivity.class);
        ArrayList<Integer> alreadyScannedOrders = new ArrayList<>();
        if (orderToLoadAdapter != null) {
            List<OrderModel> currentDisplayOrders = orderToLoadAdapter.getSelectedOrders();
            for (int i = 0; i < currentDisplayOrders.size(); i++) {
                alreadyScannedOrders.add(currentDisplayOrders.get(i).getId());
            }
            scannerOrderActivityIntent.putIntegerArrayListExtra("already_selected_orders", alreadyScannedOrders);
        }
        // The result comes back to onActivityResult under SCAN_ORDERS_REQUEST_CODE.
        startActivityForResult(scannerOrderActivityIntent, SCAN_ORDERS_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan under this fragment's request code is handled; a cancelled scan
        // leaves the list as it is.
        if (requestCode == SCAN_ORDERS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    scannedOrderList = new ArrayList<>();
                    // Replaces the list with the ids under list_of_orders; any exception, such as
                    // a null intent or a missing adapter in resumeView, is caught and printed.
                    scannedOrderList = data.getIntegerArrayListExtra("list_of_orders");
                    resumeView();
                    Log.d("", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.barcode:
                launchScanOrderActivity();
                return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
