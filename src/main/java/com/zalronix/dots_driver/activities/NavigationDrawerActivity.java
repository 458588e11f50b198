package com.zalronix.dots_driver.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.adapters.ExpandableListAdapter;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.database.Repositories.VendorReasonRepository;
import com.zalronix.dots_driver.enums.FirebaseCustomParam;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.fragments.AboutUsFragment;
import com.zalronix.dots_driver.fragments.ArrivedToCustomerFragment;
import com.zalronix.dots_driver.fragments.DashboardFragment;
import com.zalronix.dots_driver.fragments.DeliveredOrdersFragment;
import com.zalronix.dots_driver.fragments.FailedFragment;
import com.zalronix.dots_driver.fragments.HomeFragment;
import com.zalronix.dots_driver.fragments.KpisFragment;
import com.zalronix.dots_driver.fragments.LoadOrdersFragment;
import com.zalronix.dots_driver.fragments.MapFragment;
import com.zalronix.dots_driver.fragments.NewOrdersFragment;
import com.zalronix.dots_driver.fragments.NotificationsFragment;
import com.zalronix.dots_driver.fragments.OptimizedOrderFragmentDetails;
import com.zalronix.dots_driver.fragments.OrderDetailsFragmentUpdated;
import com.zalronix.dots_driver.fragments.OrdersListFragment;
import com.zalronix.dots_driver.fragments.RefusedOrdersFragment;
import com.zalronix.dots_driver.fragments.ReturnLoadOrderFragment;
import com.zalronix.dots_driver.fragments.SettingsFragment;
import com.zalronix.dots_driver.fragments.StoresFragment;
import com.zalronix.dots_driver.fragments.UpdateLocationFragment;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.UpdateOrdersModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.models.VendorReason;
import com.zalronix.dots_driver.services.LocationManagerService;
import com.zalronix.dots_driver.services.LocationUpdatesService;
import com.zalronix.dots_driver.services.NavigatorMenuService;
import com.zalronix.dots_driver.services.StatusUpdatesService;
import com.zalronix.dots_driver.utilities.BackendAPIs;
import com.zalronix.dots_driver.utilities.ConstantStrings;
import com.zalronix.dots_driver.utilities.Helper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: a toolbar, a drawer listing the app's sections and a content area where
 * selectDrawerItem shows the fragment of each section. Orders are synced from the server on start
 * and on each ORDER_REFRESH broadcast; new settings from the server restart location tracking.
 */
public class NavigationDrawerActivity extends AppCompatActivity {
    private static final String TAG = NavigationDrawerActivity.class.getSimpleName();
    /**
     * Overlay requests use this plus the caller's requestCode, and onActivityResult accepts only
     * codes above it. For example, requestCode 2 gives 5471.
     */
    private static final int DRAW_OVER_APP_REQUEST_CODE = 5469;

    public FirebaseAnalytics mFirebaseAnalytics;
    public OrderModel selectedOrder;
    public ProgressDialog progressDialog;
    public ExpandableListView expandableListView;

    private DrawerLayout drawerLayout;
    private SharedPreferences preferences;
    private UserModel user;
    /**
     * Only one listener is held; the screen that sets it last gets the grant.
     */
    private DrawOverAppPermission drawOverAppPermission;
    /**
     * The nav id of each drawer section, in the order of R.array.drawer_sections.
     */
    private final List<Integer> drawerSections = Arrays.asList(R.id.nav_home, R.id.nav_ongoing,
            R.id.nav_load_orders, R.id.nav_new_orders, R.id.nav_delivered_orders, R.id.nav_refused_orders,
            R.id.nav_dashboard, R.id.nav_kpis, R.id.nav_stores, R.id.nav_map, R.id.nav_notifications,
            R.id.nav_settings, R.id.nav_about, R.id.nav_logout);

    /**
     * Registered in onCreate and unregistered in onDestroy. Each broadcast sends a new sync
     * request.
     */
    private final BroadcastReceiver orderRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getUpdatedOrders();
        }
    };

    public interface DrawOverAppPermission {
        void onPermissionGranted();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with the chosen locale.
        Helper.applyLanguage(this);
        setContentView(R.layout.activity_navigation_drawer);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // May be null. The sync calls then return early, and logOut skips the server call.
        user = new UserRepository(this).getUser();
        progressDialog = Helper.getProgressDialog(progressDialog, this, getString(R.string.loading));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The two strings serve as the accessibility descriptions of the drawer's open and closed
        // states.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.ok, R.string.cancel);
        drawerLayout.addDrawerListener(toggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();
        initDrawer();

        LocalBroadcastManager.getInstance(this).registerReceiver(orderRefreshReceiver, new IntentFilter(ConstantStrings.ORDER_REFRESH));
        getUpdatedOrders();
        getInitApp();
        // Uploads the status changes queued while offline.
        startService(new Intent(this, StatusUpdatesService.class));
        // After recreation, the fragment manager restores the shown fragment; handling the intent
        // again would replace it.
        if (savedInstanceState == null)
            handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later intent delivered to this running instance picks its screen the same way.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderRefreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * An order handed in (by the floating button over the navigation app) opens its details; an
     * accepted express offer opens the new orders; anything else opens the home screen.
     */
    private void handleIntent(Intent intent) {
        // An order takes precedence over the express flag.
        OrderModel orderModel = (OrderModel) intent.getSerializableExtra("orderModel");
        if (orderModel != null) {
            selectedOrder = orderModel;
            selectDrawerItem(R.id.nav_order_details);
        } else if (intent.getBooleanExtra("is_express", false)) {
            selectDrawerItem(R.id.nav_new_orders);
        } else {
            selectDrawerItem(R.id.nav_home);
        }
    }

    private void initDrawer() {
        expandableListView = findViewById(R.id.expandable_list_view);
        // The headers, icons and drawerSections must share one order. A missing icon gives
        // resource id 0, and a click past the end of drawerSections throws.
        List<String> headers = Arrays.asList(getResources().getStringArray(R.array.drawer_sections));
        TypedArray icons = getResources().obtainTypedArray(R.array.drawer_section_icons);
        List<Integer> headerIcons = new ArrayList<>();
        HashMap<String, List<String>> children = new HashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            headerIcons.add(icons.getResourceId(i, 0));
            // Every section gets an empty child list, so no group ever expands.
            children.put(headers.get(i), new ArrayList<String>());
        }
        // A TypedArray must be recycled once read.
        icons.recycle();
        expandableListView.setAdapter(new ExpandableListAdapter(this, headerIcons, headers, children));
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                selectDrawerItem(drawerSections.get(groupPosition));
                // Returning true consumes the click, so the group does not try to expand.
                return true;
            }
        });
    }

    public void selectDrawerItem(int itemId) {
        selectDrawerItem(itemId, null);
    }

    /**
     * Shows the fragment of a nav id; data carries what the caller hands to that screen.
     */
    public void selectDrawerItem(int itemId, JSONObject data) {
        // Any failure here, such as an unknown order type, is reported and the current screen
        // stays.
        try {
            Fragment fragment = null;
            switch (itemId) {
                case R.id.nav_home:
                    fragment = HomeFragment.newInstance(itemId);
                    break;
                case R.id.nav_ongoing:
                    fragment = OrdersListFragment.newInstance(itemId, ConstantStrings.IN_VEHICLE);
                    break;
                case R.id.nav_load_orders:
                    // Opened with no group (home, drawer, morning push): the warehouse's LMD orders.
                    fragment = data == null ? LoadOrdersFragment.newInstance(itemId, null, OrderType.LMD, null, "")
                            : LoadOrdersFragment.newInstance(itemId, optString(data, "vendor_name"),
                            optOrderType(data, "order_type"), optString(data, "store_name"), optString(data, "job"));
                    break;
                case R.id.nav_order_details:
                    fragment = data == null ? OrderDetailsFragmentUpdated.newInstance(itemId)
                            : OrderDetailsFragmentUpdated.newInstance(itemId, optString(data, "vendor_name"),
                            optString(data, "store_name"), optString(data, "job"), optOrderType(data, "type"));
                    break;
                case R.id.nav_optimized_order_details:
                    // With no data or no "job" key, the job passed is null.
                    fragment = OptimizedOrderFragmentDetails.newInstance(itemId, optString(data, "job"));
                    break;
                case R.id.nav_arrive_to_customer:
                    // A missing "isLastOrder" counts as false.
                    fragment = ArrivedToCustomerFragment.newInstance(itemId, data != null && data.optBoolean("isLastOrder"));
                    break;
                case R.id.nav_failed:
                    fragment = FailedFragment.newInstance(itemId, data != null && data.optBoolean("isLastOrder"));
                    break;
                case R.id.nav_pickup_optimized:
                    fragment = ReturnLoadOrderFragment.newInstance(itemId, null, data != null && data.optBoolean("isLastOrder"));
                    break;
                case R.id.nav_update_location:
                    // Uses whatever selectedOrder holds, which handleIntent or a screen set; it
                    // may be null.
                    fragment = UpdateLocationFragment.newInstance(itemId, selectedOrder);
                    break;
                case R.id.nav_new_orders:
                    fragment = NewOrdersFragment.newInstance(itemId);
                    break;
                case R.id.nav_delivered_orders:
                    fragment = DeliveredOrdersFragment.newInstance(itemId);
                    break;
                case R.id.nav_refused_orders:
                    fragment = RefusedOrdersFragment.newInstance(itemId, ConstantStrings.REFUSED_ORDERS);
                    break;
                case R.id.nav_dashboard:
                    fragment = DashboardFragment.newInstance(itemId);
                    break;
                case R.id.nav_kpis:
                case R.id.nav_no_internet_connection:
                    fragment = KpisFragment.newInstance(itemId);
                    break;
                case R.id.nav_stores:
                    fragment = StoresFragment.newInstance(itemId);
                    break;
                case R.id.nav_map:
                    fragment = MapFragment.newInstance(itemId);
                    break;
                case R.id.nav_notifications:
                    fragment = NotificationsFragment.newInstance(itemId);
                    break;
                case R.id.nav_settings:
                    fragment = SettingsFragment.newInstance(itemId);
                    break;
                case R.id.nav_about:
                    fragment = AboutUsFragment.newInstance(itemId);
                    break;
                // Logout leaves the screen without showing a fragment or setting a title.
                case R.id.nav_logout:
                    logOut();
                    return;
                default:
                    break;
            }
            if (fragment != null) {
                // Allows the commit after the state is saved (e.g. in the background), where
                // commit() would throw. In that case the change may be lost on restore.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
                // Rebuilds the toolbar menu so onCreateOptionsMenu shows the items of the new
                // fragment.
                invalidateOptionsMenu();
                // Screens outside the drawer, such as order details, keep the previous title.
                int section = drawerSections.indexOf(itemId);
                if (section >= 0)
                    setTitle(getResources().getStringArray(R.array.drawer_sections)[section]);
            }
        } catch (Exception e) {
            Helper.reportException(e, user);
            Log.e(TAG, "selectDrawerItem: ", e);
        }
    }

    /**
     * The toolbar's search, scan and date items, shown on the screens that use them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation_drawer, menu);
        // Before any fragment is shown, this is null and all three items are hidden.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        menu.findItem(R.id.searchAwb).setVisible(current instanceof OrdersListFragment
                || current instanceof RefusedOrdersFragment || current instanceof LoadOrdersFragment);
        menu.findItem(R.id.barcode).setVisible(current instanceof LoadOrdersFragment);
        menu.findItem(R.id.changeDate).setVisible(current instanceof DeliveredOrdersFragment || current instanceof DashboardFragment);
        return true;
    }

    private static String optString(JSONObject data, String key) {
        // Gives null when data or the key is missing, where optString alone would give an empty
        // string.
        return data != null && data.has(key) ? data.optString(key) : null;
    }

    private static OrderType optOrderType(JSONObject data, String key) {
        String type = optString(data, key);
        // valueOf needs the exact constant name. Any other value throws IllegalArgumentException,
        // which selectDrawerItem catches.
        return type != null ? OrderType.valueOf(type) : null;
    }

    /**
     * Badges of the bottom navigation (shown by the home screen): new orders and orders to deliver.
     */
    public void updateBottomNavigationBadges() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Absent when the current layout has no bottom bar.
        if (bottomNavigationView == null)
            return;
        OrderRepository orderRepository = new OrderRepository(this);
        setBadge(bottomNavigationView, R.id.nav_new, orderRepository.getNewOrdersCount());
        // The ongoing badge counts in-vehicle and refused orders together. For example, 3 in the
        // vehicle and 1 refused shows 4.
        setBadge(bottomNavigationView, R.id.nav_ongoing, orderRepository.getInVehicleOrders().size() + orderRepository.getRefusedOrders().size());
    }

    private void setBadge(BottomNavigationView bottomNavigationView, int itemId, int count) {
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(itemId);
        badge.setNumber(count);
        // Hidden at zero, so no "0" badge shows.
        badge.setVisible(count > 0);
    }

    public void setDrawOverAppPermission(DrawOverAppPermission drawOverAppPermission) {
        this.drawOverAppPermission = drawOverAppPermission;
    }

    /**
     * True when the app may draw over other apps; otherwise asks for it, and the screen set with
     * setDrawOverAppPermission is told once it is granted.
     */
    public boolean checkDrawOverlayPermission(int requestCode) {
        // Before Android M, the permission comes with the install; canDrawOverlays exists only
        // from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // requestCode must be above 0 for onActivityResult to recognise the result.
            startActivityForResult(intent, DRAW_OVER_APP_REQUEST_CODE + requestCode);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's result code is not used; the permission is read again instead.
        if (requestCode > DRAW_OVER_APP_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.canDrawOverlays(this) && drawOverAppPermission != null)
            drawOverAppPermission.onPermissionGranted();
    }

    /**
     * Navigates to the store while the order is still to be picked up there, else to the customer.
     */
    public void handleGo(OrderModel orderModel) {
        // A store coordinate of 0 is taken as unknown, so the order goes to the customer.
        if (Helper.isDelivery(orderModel) && orderModel.getStoreLatitude() != 0 && orderModel.getStoreLongitude() != 0)
            navigateTo(orderModel, orderModel.getStoreLatitude(), orderModel.getStoreLongitude());
        else
            navigateTo(orderModel, orderModel.getLatitude(), orderModel.getLongitude());
    }

    public void openMap(OrderModel orderModel) {
        navigateTo(orderModel, orderModel.getLatitude(), orderModel.getLongitude());
    }

    /**
     * Opens the navigation app and the floating button that brings the driver back to the order.
     */
    private void navigateTo(OrderModel orderModel, double latitude, double longitude) {
        try {
            // Opens Google Maps turn-by-turn navigation. If no app handles the URI, this throws
            // and the floating button is not started.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude)));
            Intent intent = new Intent(this, NavigatorMenuService.class);
            intent.putExtra("orderModel", orderModel);
            startService(intent);
        } catch (Exception e) {
            Helper.reportException(e, user);
            Log.e(TAG, "navigateTo: ", e);
        }
    }

    /**
     * Fetches the orders changed since the stored timestamp and applies them to the local database.
     */
    public void getUpdatedOrders() {
        if (user == null)
            return;
        // An empty timestamp asks for the full list; see applyUpdatedOrders.
        final String timestamp = preferences.getString(ConstantStrings.ORDER_LAST_UPDATE_TIME, "");
        String url = Uri.parse(user.getBaseUrl() + BackendAPIs.GET_UPDATE_ORDERS).buildUpon()
                .appendQueryParameter("token", user.getToken())
                .appendQueryParameter("timestamp", timestamp)
                .build().toString();
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                    // Only an "OK" status is applied; other statuses are dropped without notice.
                    if (dataResponse != null && dataResponse.getStatus().equals("OK")) {
                        // Round-trips the payload through JSON to turn whatever type the
                        // deserializer gave into UpdateOrdersModel.
                        UpdateOrdersModel model = new Gson().fromJson(new Gson().toJson(dataResponse.getPayload()), UpdateOrdersModel.class);
                        // The full-list decision uses the timestamp this request was sent with,
                        // not the one stored now.
                        applyUpdatedOrders(model, timestamp.isEmpty());
                    }
                } catch (Exception e) {
                    Helper.reportException(e, user);
                    Log.e(TAG, "getUpdatedOrders: ", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next ORDER_REFRESH or start tries again.
                Log.w(TAG, "getUpdatedOrders: ", error);
            }
        });
        RequestQueue.getInstance(this).addToRequestQueue(request);
    }

    /**
     * A full list (asked for with no timestamp) also removes the stored orders that it lacks.
     */
    private void applyUpdatedOrders(UpdateOrdersModel model, boolean fullList) {
        OrderRepository orderRepository = new OrderRepository(this);
        if (model.getOrders() != null) {
            List<Integer> ids = new ArrayList<>();
            for (OrderModel order : model.getOrders()) {
                orderRepository.createOrUpdate(order);
                ids.add(order.getId());
            }
            if (fullList)
                orderRepository.deleteAllWhereIdNotIn(ids);
        }
        if (model.getDeletedOrders() != null && !model.getDeletedOrders().isEmpty())
            orderRepository.deleteAllById(model.getDeletedOrders());
        if (model.getReasons() != null) {
            VendorReasonRepository vendorReasonRepository = new VendorReasonRepository(this);
            for (VendorReason reason : model.getReasons())
                vendorReasonRepository.createOrUpdate(reason);
            // The reasons' update time is set to the orders' timestamp from the same response.
            preferences.edit().putString(ConstantStrings.REASONS_VENDORS_UPDATE_TIME, model.getTimestamp()).apply();
        }
        // Stored only after the orders are applied. If applying throws, the old timestamp stays
        // and the next sync repeats the changes.
        if (model.getTimestamp() != null)
            preferences.edit().putString(ConstantStrings.ORDER_LAST_UPDATE_TIME, model.getTimestamp()).apply();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // refreshView needs the fragment's view, which is null until created.
        if (current instanceof HomeFragment && current.getView() != null)
            ((HomeFragment) current).refreshView();
        updateBottomNavigationBadges();
    }

    /**
     * Fetches the app settings (location tracking, warehouse, distances) and keeps the newest.
     */
    private void getInitApp() {
        if (user == null)
            return;
        String url = Uri.parse(user.getBaseUrl() + BackendAPIs.GET_INIT_APP).buildUpon()
                .appendQueryParameter("token", user.getToken())
                .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                .appendQueryParameter("appVersion", Helper.getApplicationVersionName(this))
                .appendQueryParameter("language", preferences.getString(ConstantStrings.LANG, "en"))
                .build().toString();
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                    if (dataResponse != null && dataResponse.getStatus().equals("OK")) {
                        InitAppModel model = new Gson().fromJson(new Gson().toJson(dataResponse.getPayload()), InitAppModel.class);
                        InitAppRepository repository = new InitAppRepository(NavigationDrawerActivity.this);
                        // Deleting first keeps exactly one settings row, the newest.
                        repository.deleteAll();
                        repository.create(model);
                        // Restarts tracking with the new settings. The fused service is used when
                        // Play services are available, else the LocationManager one.
                        Helper.startOrScheduleLocationService(NavigationDrawerActivity.this,
                                Helper.checkPlayServices(NavigationDrawerActivity.this, false) ? LocationUpdatesService.class : LocationManagerService.class);
                    }
                } catch (Exception e) {
                    Helper.reportException(e, user);
                    Log.e(TAG, "getInitApp: ", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "getInitApp: ", error);
            }
        });
        RequestQueue.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Ends the session on the server, clears every stored table and opens the login screen.
     */
    private void logOut() {
        try {
            if (user != null) {
                String url = Uri.parse(user.getBaseUrl() + BackendAPIs.LOG_LOGOUT).buildUpon()
                        .appendQueryParameter("token", user.getToken()).build().toString();
                // No listeners: the server call is not awaited, and the local logout goes on
                // whatever it returns.
                RequestQueue.getInstance(this).addToRequestQueue(new StringRequest(Request.Method.GET, url, null, null));
                Helper.logEvent(mFirebaseAnalytics, FirebaseCustomParam.LOGOUT.getValue(), null, user);
            }
            // Both are stopped because either one may be running.
            stopService(new Intent(this, LocationUpdatesService.class));
            stopService(new Intent(this, LocationManagerService.class));
            // Every stored table is cleared before the login screen opens, so the next driver
            // starts empty.
            new DatabaseManager().getHelper(this).ClearAll();
            // Removing the sync timestamps makes the next login fetch full lists.
            preferences.edit().remove(ConstantStrings.ORDER_LAST_UPDATE_TIME).remove(ConstantStrings.REASONS_VENDORS_UPDATE_TIME).apply();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } catch (Exception e) {
            Helper.reportException(e, user);
            Log.e(TAG, "logOut: ", e);
        }
    }
}
