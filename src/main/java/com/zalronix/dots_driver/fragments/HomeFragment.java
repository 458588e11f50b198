/*
 * Home screen that shows how many orders are still to deliver and sends each button and
 * bottom-navigation tap to NavigationDrawerActivity.selectDrawerItem. onCreateView inflates the
 * layout once, marks the first bottom-navigation item as checked and calls initViews. initViews
 * wires the four buttons and then calls refreshView. refreshView counts orders from
 * OrderRepository, and the host activity can call it again to update the number.
 */
package com.zalronix.dots_driver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.utilities.Helper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();

    private LinearLayout btnRoutePoints;
    private LinearLayout btnLoadPackages;
    private LinearLayout btnDeliverOrders;
    private LinearLayout btnDeliveredOrders;
    private LinearLayout llEmptyView;
    private View view;
    private NavigationDrawerActivity navigationDrawerActivity;
    private BottomNavigationView bottomNavigationView;

    public static HomeFragment newInstance(int sectionNumber) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the keyboard whenever the home screen is created, for example after leaving a
        // form.
        Helper.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
        }

        // The host is read here rather than in onCreate because initViews and refreshView, which
        // run next, need it. The cast requires a NavigationDrawerActivity.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        // Index 0 is checked on every view creation, so home is the highlighted tab whenever this
        // fragment is shown.
        bottomNavigationView.getMenu().getItem(0).setChecked(true);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // "New" maps to the home drawer entry, and the other tabs map to drawer
                        // entries with matching ids. Unknown items do nothing.
                        switch (item.getItemId()) {
                            case R.id.nav_new:
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_home);
                                break;
                            case R.id.nav_ongoing:
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                                break;
                            case R.id.nav_delivered_orders:
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_delivered_orders);
                                break;
                            default:
                                break;
                        }
                        // Returning true for every item, unmatched ones included, lets the bottom
                        // navigation show the tapped item as selected.
                        return true;
                    }
                });
        initViews();
        return view;
    }

    private void initViews() {
        try {
            llEmptyView = view.findViewById(R.id.llEmptyView);
            btnRoutePoints = view.findViewById(R.id.btnRoutePoints);
            btnLoadPackages = view.findViewById(R.id.btnLoadPackages);
            btnDeliverOrders = view.findViewById(R.id.btnDeliverOrders);
            btnDeliveredOrders = view.findViewById(R.id.btnDeliveredOrders);

            btnRoutePoints.setOnClickListener(this);
            btnLoadPackages.setOnClickListener(this);
            btnDeliverOrders.setOnClickListener(this);
            btnDeliveredOrders.setOnClickListener(this);

            // The count is filled only after the buttons are wired. A failure in either step is
            // reported with the stored user and logged, not thrown.
            refreshView();

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onCreateView: ", e);
        }
    }

    public void refreshView() {
        // Orders to deliver are the in-vehicle and refused orders added together: 3 in the vehicle
        // plus 1 refused shows "4". Each list comes from its own repository instance.
        int inVehicle = new OrderRepository(navigationDrawerActivity).getInVehicleOrders().size() +
                new OrderRepository(navigationDrawerActivity).getRefusedOrders().size();
        // view must already be inflated, so this works only after onCreateView.
        TextView dateTime = view.findViewById(R.id.tvOrdersToDeliver);
        dateTime.setText(inVehicle + "");
    }

    @Override
    public void onClick(View view) {
        // Each dashboard button opens its drawer section, and other ids are ignored.
        switch (view.getId()) {
            case R.id.btnRoutePoints:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_stores);
                break;
            case R.id.btnLoadPackages:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_load_orders);
                break;
            case R.id.btnDeliverOrders:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                break;
            case R.id.btnDeliveredOrders:
                navigationDrawerActivity.selectDrawerItem(R.id.nav_delivered_orders);
                break;
        }
    }
}
