/*
 * Shows the order currently selected in the hosting NavigationDrawerActivity as a one-row load
 * list with a confirm button, and on confirmation marks that order OUT_FOR_DELIVERY. onCreate
 * copies the selected order into the list, and onCreateView inflates the layout once and binds the
 * adapter and the button. The confirm button leads through showConfirmDialog to handleConfirm.
 * handleConfirm sends the status update when the network is up; otherwise it updates the local
 * order and records an offline copy. Both paths then navigate either to the optimized order
 * details for the order's job or to the ongoing list, depending on isLastOptimizedOrder.
 */
package com.zalronix.dots_driver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.OrderToLoadAdapter;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.FirebaseCustomParam;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.WrapContentLinearLayoutManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnLoadOrderFragment extends Fragment implements NavigationDrawerActivity.DrawOverAppPermission, View.OnClickListener {
    private static final String TAG = "ReturnLoadOrderFragment";
    private WrapContentLinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private View view;
    private Button btnConfirm;
    private OrderToLoadAdapter orderToLoadAdapter;
    private NavigationDrawerActivity navigationDrawerActivity;
    private TabLayout tabLayout;
    /**
     * Both dialog callbacks clear this flag, and showConfirmDialog opens a dialog only while it is
     * false.
     */
    private boolean isDialogOpen;
    /**
     * Holds the dialog returned by Helper.alertDialog. It is passed back in on the next call and
     * cancelled by the dialog's cancel callback.
     */
    private AlertDialog alertDialog = null;
    /**
     * Kept in the arguments, so it survives the fragment's recreation.
     */
    private boolean isLastOptimizedOrder;
    /**
     * Holds the selected order added in onCreate, and is the list the adapter displays.
     */
    List<OrderModel> orders = new ArrayList<>();
    private OrderModel selectedOrder;


    /**
     * Puts the section number and the isLastOptimizedOrder flag into the arguments, and onCreate
     * reads the flag back.
     */
    public static ReturnLoadOrderFragment newInstance(int sectionNumber, String orderListType, boolean isLastOptimizedOrder) {
        ReturnLoadOrderFragment fragment = new ReturnLoadOrderFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putBoolean("isLastOptimizedOrder", isLastOptimizedOrder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        isLastOptimizedOrder = getArguments().getBoolean("isLastOptimizedOrder");
        if (navigationDrawerActivity != null) {
            // Registers this fragment with the activity for the draw-over-apps permission
            // callback, which arrives in onPermissionGranted.
            navigationDrawerActivity.setDrawOverAppPermission(this);
            // The order to load comes from the activity rather than the arguments, so the activity
            // must have it set before this fragment's onCreate runs.
            selectedOrder = navigationDrawerActivity.selectedOrder;
        }
        // The list gets this one entry. handleConfirm later works on selectedOrder directly, not
        // on the adapter's list.
        orders.add(selectedOrder);
        Helper.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the fragment's view is recreated.
        // initViews still runs each time and rebinds the adapter and the click listener.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_load_orders, container, false);
        }
        initViews();

        return view;
    }

    private void initViews() {
        try {
            tabLayout = view.findViewById(R.id.tabLayout);
            btnConfirm = view.findViewById(R.id.btnConfirm);
            mRecyclerView = view.findViewById(R.id.rvDeliveries);
            // The layout's tab strip is hidden, so only the single order list shows.
            tabLayout.setVisibility(View.GONE);
            // With the selected order in the list, the list and an enabled confirm button are
            // shown. Otherwise the empty-data label replaces the list and the button is disabled.
            if (orders != null && orders.size() > 0) {
                UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
                orderToLoadAdapter = new OrderToLoadAdapter(navigationDrawerActivity, orders, userModel);
                mRecyclerView.setAdapter(orderToLoadAdapter);
                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.tvEmptyData).setVisibility(View.GONE);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog();
                        // The analytics event is logged right after the dialog is requested,
                        // whether or not the user goes on to confirm.
                        Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                                FirebaseCustomParam.PRESS_BUTTON_CONFIRM.getValue(), null,
                                new UserRepository(getActivity()).getUser());
                    }
                });
                Helper.enableButton(navigationDrawerActivity, btnConfirm);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                view.findViewById(R.id.tvEmptyData).setVisibility(View.VISIBLE);
                Helper.disableButton(navigationDrawerActivity, btnConfirm);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }


    @Override
    public void onPermissionGranted() {
    }

    @Override
    public void onClick(View v) {

    }

    private void showConfirmDialog() {
        if (!isDialogOpen) {
            // The confirm callback chooses the online or offline path from the network state at
            // the moment the user confirms, not when the dialog opened.
            alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                    getString(R.string.confirm),
                    getString(R.string.warning_are_you_sure_to_confirm),
                    true,
                    getString(R.string.confirm),
                    getString(R.string.cancel),
                    new DialogCallbackInterface() {
                        @Override
                        public void run() {
                            isDialogOpen = false;
                            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                                handleConfirm(true);
                            } else {
                                handleConfirm(false);
                            }
                        }
                    },
                    new DialogCallbackInterface() {
                        @Override
                        public void run() {
                            // Cancels the dialog stored in the field, which is the one this
                            // Helper.alertDialog call returned.
                            alertDialog.cancel();
                            isDialogOpen = false;
                        }
                    });
        }
    }

    /**
     * Builds a single status update for the selected order with status OUT_FOR_DELIVERY, plus the
     * user's latitude and longitude when a user is stored. For example, with no stored user the
     * update carries only the order id and the status.
     */
    private void handleConfirm(boolean isNetworkConnected) {
        UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
        orderToLoadAdapter.getSelectedOrders();
        List<OrderVolleyModel> ordersToUpdate = new ArrayList<>();
        OrderVolleyModel orderVolleyModel = new OrderVolleyModel();
        orderVolleyModel.setOrderId(selectedOrder.getId());
        orderVolleyModel.setStatus(OrderStatus.OUT_FOR_DELIVERY);
        if (userModel != null) {
            orderVolleyModel.setLatitude(userModel.getLatitude());
            orderVolleyModel.setLongitude(userModel.getLongitude());
        }
        ordersToUpdate.add(orderVolleyModel);

        if (isNetworkConnected) {
            // On the online path the local order changes only inside onChange, after
            // Helper.updateOrderStatus calls back. onFail leaves the order and the screen as they
            // were.
            Helper.updateOrderStatus(navigationDrawerActivity, navigationDrawerActivity.progressDialog, ordersToUpdate, new OnUpdateCallback() {
                @Override
                public void onChange() {
                    selectedOrder.setStatus(OrderStatus.OUT_FOR_DELIVERY);
                    new OrderRepository(navigationDrawerActivity).update(selectedOrder);
                    navigationDrawerActivity.updateBottomNavigationBadges();
                    // When this is not the last optimized order, the app opens the optimized order
                    // details for the same job, passing {"job": job}. If building the JSON throws,
                    // the trace is printed and no navigation happens.
                    if (!isLastOptimizedOrder) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("job", selectedOrder.getJob());
                            navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // For the last optimized order, the app goes to the ongoing orders screen
                        // instead.
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                    }
                }

                @Override
                public void onFail() {

                }
            });
        } else {
            // On the offline path the status is set before OfflineOrderModel is built, so the
            // offline record is made from the updated order. The local order and the badges are
            // then refreshed.
            selectedOrder.setStatus(OrderStatus.OUT_FOR_DELIVERY);
            new OrderRepository(navigationDrawerActivity).update(selectedOrder);
            OfflineOrderModel offlineOrderModel = new OfflineOrderModel(selectedOrder);
            new OfflineOrderRepository(navigationDrawerActivity).create(offlineOrderModel);
            navigationDrawerActivity.updateBottomNavigationBadges();
            // Same navigation as the online path, taken at once because there is no server reply
            // to wait for.
            if (!isLastOptimizedOrder) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("job", selectedOrder.getJob());
                    navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
            }
        }
    }
}
