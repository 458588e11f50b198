/*
 * Lists the refused orders read from the local order repository in a RecyclerView, shows an
 * empty-data label when there are none, and filters the list from a search box in the options
 * menu. The list type comes from the arguments set by newInstance and is read in onViewCreated,
 * which builds the repository, the views and the adapter. refreshView rebuilds the adapter later
 * for a given type. The adapter is replaced on every rebuild, and the search listener filters
 * whichever adapter the ordersAdapter field holds at that moment.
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.RefusedOrdersAdapter;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class RefusedOrdersFragment extends Fragment {

    private static final String TAG = "OrdersListFragment";

    private RecyclerView mRecyclerView;
    private List<OrderModel> orders = new ArrayList<>();
    private RefusedOrdersAdapter ordersAdapter;
    private NavigationDrawerActivity navigationDrawerActivity;
    private TextView tvEmptyData;
    private OrderRepository orderRepository;
    UserModel userModel;

    /**
     * Stores the section number and the list type in the arguments. Only the list type is read
     * back, by initViews, to choose which orders to load.
     */
    public static RefusedOrdersFragment newInstance(int sectionNumber, String orderListType) {
        RefusedOrdersFragment fragment = new RefusedOrdersFragment();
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
        // Needed so that onCreateOptionsMenu is called and the search listener gets attached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on initRecyclerView having set an adapter during onViewCreated, which runs before
        // onResume. It redraws the current rows without reloading them from the repository.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders_list, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initViews(v);
    }

    private void initViews(View view) {
        try {
            // The repository must exist before initRecyclerView runs, because that method queries
            // it.
            orderRepository = new OrderRepository(navigationDrawerActivity);
            tvEmptyData = view.findViewById(R.id.tvEmptyData);
            // Hidden until initRecyclerView knows whether the loaded list is empty.
            tvEmptyData.setVisibility(View.GONE);
            mRecyclerView = view.findViewById(R.id.rvModels);
            mRecyclerView.setHasFixedSize(true);
            WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(navigationDrawerActivity);
            mRecyclerView.setLayoutManager(layoutManager);
            initRecyclerView(getArguments().getString("ORDER_LIST_TYPE"));
        } catch (Exception e) {
            // A failure anywhere in the view setup is reported together with the current user and
            // logged, and the remaining steps are skipped.
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The searchAwb item is looked up rather than inflated here, so the menu passed in must
        // already contain it.
        MenuItem searchItem = menu.findItem(R.id.searchAwb);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra because filtering already runs on every change.
                // Returning true marks the event as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Uses the adapter built by the latest initRecyclerView call. For example, typing
                // three characters runs three filter passes, one per change.
                ordersAdapter.getFilter().filter(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reloads the data for the given type and swaps in a new adapter built from it.
     */
    public void refreshView(String orderListType) {
        initRecyclerView(orderListType);
    }

    private void initRecyclerView(String ordersListType) {
        try {
            // Only REFUSED_ORDERS reloads from the repository. Any other type keeps the current
            // orders list, which at first is the empty list, so the empty label shows. A null type
            // makes the string switch throw NullPointerException, which the catch below reports
            // and logs.
            switch (ordersListType) {
                case "REFUSED_ORDERS":
                    orders = orderRepository.getRefusedOrders();
                    break;
            }
            if (orders.size() == 0) {
                tvEmptyData.setVisibility(View.VISIBLE);
            } else {
                tvEmptyData.setVisibility(View.GONE);
            }
            // A fresh adapter is built on every call, so the search listener and onResume act on
            // this new instance.
            ordersAdapter = new RefusedOrdersAdapter(navigationDrawerActivity, orders);
            mRecyclerView.setAdapter(ordersAdapter);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initRecyclerView: ", e);
        }
    }

}
