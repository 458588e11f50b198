/*
 * Lists the driver's orders of the one type named by the "ORDER_LIST_TYPE" argument. For
 * "IN_VEHICLE" it loads the ongoing orders; for "DELIVERED_ORDERS" it loads the delivered orders
 * and turns each into an OnGoingOrders row. Either way onGoingOrders feeds a new OrdersAdapter,
 * and an empty-data text shows when there are no rows. The search view in the options menu filters
 * the current adapter on each keystroke, and refreshView reloads the list for a given type.
 */
package com.zalronix.dots_driver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.OrdersAdapter;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.OnGoingOrders;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * @noinspection Convert2Lambda
 */
public class OrdersListFragment extends Fragment {

    /**
     * Read once in onCreate and passed to getOnGoingOrders on every reload.
     */
    UserModel userModel;
    private final static String TAG = "OrdersListFragment";

    private OrderRepository orderRepository;
    private TextView tvEmptyData;
    private RecyclerView mRecyclerView;
    private OrdersAdapter ordersAdapter;
    private NavigationDrawerActivity navigationDrawerActivity;
    private List<OrderModel> orders = new ArrayList<>();
    /**
     * Starts empty so the size check in initRecyclerView works even if the first type matches no
     * case.
     */
    private List<OnGoingOrders> onGoingOrders = new ArrayList<>();

    public static OrdersListFragment newInstance(int sectionNumber, String orderListType) {
        OrdersListFragment fragment = new OrdersListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("ORDER_LIST_TYPE", orderListType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.hideKeyboard(getActivity());
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        userModel = new UserRepository(navigationDrawerActivity).getUser();
        // Without this call onCreateOptionsMenu is not called and the search listener is never
        // attached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the current rows. Needs initViews to have set an adapter first, since
        // requireNonNull throws on a missing one.
        Objects.requireNonNull(mRecyclerView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);


    }


    private void initViews(View view) {

        try {

            orderRepository = new OrderRepository(navigationDrawerActivity);
            tvEmptyData = view.findViewById(R.id.tvEmptyData);
            // Hidden until initRecyclerView knows whether any rows exist.
            tvEmptyData.setVisibility(View.GONE);


            mRecyclerView = view.findViewById(R.id.rvModels);
            mRecyclerView.setHasFixedSize(true);
            WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(navigationDrawerActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);

            Bundle args = getArguments();
            // Missing arguments throw a NullPointerException here, which the catch below reports.
            String orderListType = args.getString("ORDER_LIST_TYPE");


            initRecyclerView(orderListType);

        } catch (Exception e) {
            UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
            Helper.reportException(e, userModel);
            Log.e(TAG, "initViews: ", e);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated here, so the menu must already hold the searchAwb item.
        MenuItem menuItem = menu.findItem(R.id.searchAwb);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because the filter already runs on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters whichever adapter initRecyclerView set last, so after a reload it
                // filters the new adapter.
                ordersAdapter.getFilter().filter(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void refreshView(String listType) {
        initRecyclerView(listType);
    }

    private void initRecyclerView(String orderListType) {

        try {

            // A null type throws inside the try and is reported. Any other unmatched value keeps
            // the previous onGoingOrders, or the initial empty list.
            switch (orderListType) {
                case "IN_VEHICLE":
                    onGoingOrders = orderRepository.getOnGoingOrders(getContext(),userModel);

                    break;
                case "DELIVERED_ORDERS":
                    orders = orderRepository.getDeliveredOrders();
                    // The adapter shows OnGoingOrders rows, so each delivered order becomes one,
                    // built as the repository builds the ongoing LMD rows.
                    onGoingOrders = new ArrayList<>();
                    for (OrderModel order : orders) {
                        // Fields a delivered order lacks are passed as empty strings. Every row
                        // gets the total delivered count as text, so three delivered orders put
                        // "3" in each row.
                        onGoingOrders.add(new OnGoingOrders(order.getDestNameEn(), order.getDestZoneNameEn(), order.getDestZoneNameAr(),
                                order.getDestLatitude(), order.getDestLongitude(), "", order.getVendorImage(), orders.size() + "",
                                order.getVendorName(), order.getType(), order.getSrcNameEn(), order.getGoodsType(), order.getJob(),
                                order.getReferenceNumber(), order.isShowReference(), order.getStatus(), order.getBarcode(),
                                order.getDeliveryDate(), "", "", order.getAssignedDate(), "", order.getTripType()));
                    }
                    break;
            }


            // The empty-state text and the adapter both depend on onGoingOrders, which holds the
            // rows of the list type just loaded.
            if (onGoingOrders.size() == 0) {
                tvEmptyData.setVisibility(View.VISIBLE);

            }
            else {
                tvEmptyData.setVisibility(View.GONE);

            }
            // Each reload builds a new adapter rather than updating the old one.
            ordersAdapter = new OrdersAdapter(navigationDrawerActivity,onGoingOrders);
            mRecyclerView.setAdapter(ordersAdapter);


        } catch (Exception e) {
            UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
            Helper.reportException(e, userModel);
            Log.e(TAG, "initRecyclerView: ", e);
        }

    }
}
