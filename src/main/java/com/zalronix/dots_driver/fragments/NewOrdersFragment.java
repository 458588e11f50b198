/*
 * Lists the driver's new orders in a RecyclerView, or shows a "no orders" text when there are
 * none. Every time the view is created, all stored order notifications are deleted before the list
 * is loaded. Loading reads orders from OrderRepository only when both a stored user and an
 * init-app model exist; otherwise the list is empty. refreshView lets the host reload the list on
 * the cached view.
 */
package com.zalronix.dots_driver.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.NewOrdersAdapter;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.OrderNotificationRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.NewOrders;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

public class NewOrdersFragment extends Fragment {

    private static final String TAG = NewOrdersFragment.class.getSimpleName();

    public static NewOrdersFragment newInstance(int sectionNumber) {
        NewOrdersFragment fragment = new NewOrdersFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("section_number", sectionNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    private View view;
    private ProgressDialog progressDialog = null;
    /**
     * If getNewOrders throws, this and the adapter keep their previous values, so initViews shows
     * the earlier list.
     */
    List<NewOrders> newOrders;
    //Recycler
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private NewOrdersAdapter newOrdersAdapter;
    private OrderNotificationRepository orderNotificationRepository;
    private NavigationDrawerActivity navigationDrawerActivity;

    public NewOrdersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across view re-creation, while the notifications are cleared
        // and the list reloaded each time.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_new_orders, container, false);
        orderNotificationRepository = new OrderNotificationRepository(navigationDrawerActivity);
        deleteLocalNotifications();
        initViews();
        return view;
    }

    /**
     * Needs onCreateView to have run. Before that, view is null, and the resulting exception is
     * caught and reported in initViews.
     */
    public void refreshView() {
        initViews();
    }

    private void getNewOrders() {
        try {
            UserModel user = new UserRepository(navigationDrawerActivity).getUser();
            InitAppModel initAppModel = new InitAppRepository(navigationDrawerActivity).getInitAppModel();
            // Both the user and the init-app model are required; missing either gives an empty
            // list rather than an error.
            if (user != null && initAppModel != null) {
                newOrders = new OrderRepository(navigationDrawerActivity).getNewOrders(getContext(), user, initAppModel);
            } else {
                newOrders = new ArrayList<>();
            }
            // A new adapter is built on every load, so refreshView always shows freshly read
            // orders.
            newOrdersAdapter = new NewOrdersAdapter(navigationDrawerActivity, newOrders);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "getNewOrders: ", e);
        }

    }

    private void deleteLocalNotifications() {
        orderNotificationRepository.deleteAll();
    }

    private void initViews() {

        try {
            getNewOrders();
            mRecyclerView = view.findViewById(R.id.rvNewOrders);
            if (newOrders != null && newOrders.size() > 0) {
                view.findViewById(R.id.tvNoOrders).setVisibility(View.GONE);
                view.findViewById(R.id.svOdrders).setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                // swapAdapter with true removes and recycles the old adapter's views. The layout
                // manager is also replaced on each load.
                mRecyclerView.swapAdapter(newOrdersAdapter, true);
                mRecyclerView.getAdapter().notifyDataSetChanged();
                mRecyclerView.setHasFixedSize(true);
                // use a linear layout manager
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);
            } else {
                // A null or empty list hides the RecyclerView and its container (svOdrders) and
                // shows the empty-state text.
                mRecyclerView.setVisibility(View.GONE);
                view.findViewById(R.id.svOdrders).setVisibility(View.GONE);
                view.findViewById(R.id.tvNoOrders).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onCreateView: ", e);
        }
    }

}
