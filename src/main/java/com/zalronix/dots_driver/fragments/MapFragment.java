/*
 * Shows the driver's customers, zones, warehouse and orders on a Google map. onCreateView inflates
 * the layout once, and initViews puts a new SupportMapFragment in the child container and asks for
 * the map asynchronously. onMapReady sets up the map and sends a Volley GET for customer data; an
 * "OK" reply is stored in customersResponse and every layer is drawn. Order markers come from the
 * local OrderRepository, and each marker's options are cached by order id after the ETA lookup, so
 * later redraws skip it. The four toggle buttons set flags that refreshMarkers reads when it
 * clears the map and redraws the enabled layers and the warehouse.
 */
package com.zalronix.dots_driver.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.interfaces.ETAResultListener;
import com.zalronix.dots_driver.models.CustomersResponse;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.Grocery;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.Subscriber;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.models.Zone;
import com.zalronix.dots_driver.utilities.Helper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own map-ready callback and as the single click listener for all four toggle buttons.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    private static final String TAG = MapFragment.class.getSimpleName();
    private GoogleMap map;
    private UiSettings mUiSettings;
    private UserModel userModel;
    private View view;
    /**
     * All four flags start true. drawCustomersOnMap does not read them, so the first draw after
     * the server reply shows every layer. Only refreshMarkers consults the flags.
     */
    private boolean isGroceriesToggleChecked = true, isSubscribersToggleChecked = true, isOrdersToggleChecked = true, isZonesToggleChecked = true;
    /**
     * Stays null until a server reply with status "OK" arrives. onClick checks it before
     * redrawing, and drawWareHouse reads it without a check.
     */
    private CustomersResponse customersResponse;

    /**
     * The section number is stored in the arguments under "section_number".
     */
    public static MapFragment newInstance(int sectionNumber) {
        MapFragment fragment = new MapFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("section_number", sectionNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    private SupportMapFragment mapFragment;

    private ToggleButton groceriesToggleButton;
    private ToggleButton subscribersToggleButton;
    private ToggleButton ordersToggleButton;
    private ToggleButton zonesButton;

    private NavigationDrawerActivity navigationDrawerActivity;

    public MapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a NavigationDrawerActivity, or this cast throws ClassCastException. The
        // activity is used for repositories, the request queue and drawer navigation.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across view re-creation, but initViews still runs each time
        // and installs a new map fragment.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_map, container, false);
        initViews();
        return view;
    }

    private void initViews() {

        try {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            mapFragment = new SupportMapFragment();
            // replace, not add, keeps only one map fragment in mapContainer when initViews runs
            // again. The commit is asynchronous, but getMapAsync still delivers its callback once
            // that map is ready.
            fragmentTransaction.replace(R.id.mapContainer, mapFragment);
            fragmentTransaction.commit();
            // The user is read before the map is requested because getDataFromServer needs its
            // base URL and token. If the user is null, that method throws and the exception is
            // caught and reported.
            userModel = new UserRepository(navigationDrawerActivity).getUser();
            mapFragment.getMapAsync(this);
            //Toggle buttons
            groceriesToggleButton = view.findViewById(R.id.tbGroceries);
            subscribersToggleButton = view.findViewById(R.id.tbSubscribers);
            ordersToggleButton = view.findViewById(R.id.tbOrders);
            zonesButton = view.findViewById(R.id.btnZones);
            initToggleButtonsListeners();
        } catch (Exception e) {
            // The exception is reported with whatever userModel holds at that point, which may
            // still be null.
            Helper.reportException(e, userModel);
            Log.e(TAG, "initViews: ", e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.map = googleMap;
            // Without location permission this throws SecurityException, which is only logged. The
            // UI settings and the data request below are then skipped, and the map stays empty.
            this.map.setMyLocationEnabled(true);
            mUiSettings = this.map.getUiSettings();
            mUiSettings.setZoomControlsEnabled(true);
            mUiSettings.setCompassEnabled(true);
            // Data is requested only once the map exists, because every draw method adds to map.
            getDataFromServer();
        }
        catch (SecurityException e) {
            Log.e(TAG, "onMapReady: ", e);
        }
        catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "onMapReady: ", e);
        }
    }

    private void getDataFromServer() {
        try {
            // The token goes in the query string of a GET to the base URL plus this path.
            String getCustomers = userModel.getBaseUrl() + "mobile/driver_api/get_driver_customers";
            // This try covers only building and queuing the request. The listeners run later,
            // outside it.
            StringRequest getCustomersRequest = new StringRequest(Request.Method.GET, getCustomers + "?token=" + userModel.getToken()
                    , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                    // Any other status is ignored, and the map keeps whatever is already drawn.
                    if (dataResponse.getStatus().equals("OK")) {
                        Gson gson = new Gson();
                        // The generic payload is serialized back to JSON and parsed again, which
                        // turns it into the typed CustomersResponse.
                        String json = gson.toJson(dataResponse.getPayload());
                        customersResponse = new Gson().fromJson(json, new TypeToken<CustomersResponse>() {
                        }.getType());
                        drawCustomersOnMap();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is only logged. No customer layers are drawn, and nothing
                    // fetches the data again later.
                    Log.w("VolleyHelper: ", error);
                }
            });
            // 60 s timeout and 1 retry. With Volley's default multiplier of 1, the retry's timeout
            // grows to 60000 + 60000 × 1 = 120000 ms.
            getCustomersRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Queued on the app-wide queue obtained through the activity.
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(getCustomersRequest);
        }
        catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "getDataFromServer: ", e);
        }
    }

    private void initToggleButtonsListeners() {
        groceriesToggleButton.setOnClickListener(this);
        subscribersToggleButton.setOnClickListener(this);
        ordersToggleButton.setOnClickListener(this);
        zonesButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Each case stores the button's new checked state. It redraws only if customer data has
        // arrived; otherwise the flag takes effect on the next refresh.
        switch (v.getId()) {
            case R.id.tbGroceries:
                isGroceriesToggleChecked = ((ToggleButton) v).isChecked();
                if (customersResponse != null) refreshMarkers();
                break;
            case R.id.tbSubscribers:
                isSubscribersToggleChecked = ((ToggleButton) v).isChecked();
                if (customersResponse != null) refreshMarkers();
                break;
            case R.id.tbOrders:
                isOrdersToggleChecked = ((ToggleButton) v).isChecked();
                if (customersResponse != null) refreshMarkers();
                break;
            case R.id.btnZones:
                isZonesToggleChecked = ((ToggleButton) v).isChecked();
                if (customersResponse != null) refreshMarkers();
                break;
        }
    }

    /**
     * Clears the whole map, then redraws only the enabled layers. The warehouse marker is drawn
     * regardless of the toggles.
     */
    private void refreshMarkers() {
        try {
            // map.clear also removes zone polygons and order markers, so every enabled layer has
            // to be drawn again after it.
            removeAllMarkers();
            if (isGroceriesToggleChecked) drawGroceries();
            if (isSubscribersToggleChecked) drawSubscribers();
            // Order markers already in orderMarkerOptions are re-added from the cache without a
            // new ETA lookup. Each call also animates the camera again.
            if (isOrdersToggleChecked) drawOrders();
            if (isZonesToggleChecked) drawZones();
            drawWareHouse();
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "drawCustomersOnMap: ", e);
        }
    }

    /**
     * Marker options for each order, keyed by order id and filled in the ETA callback. This class
     * never clears it, so a cached order keeps its first icon and snippet even if its status
     * changes later.
     */
    HashMap<Integer, MarkerOptions> orderMarkerOptions = new HashMap<>();

    /**
     * Draws every layer, ignoring the toggle flags. Only drawZones catches its own errors, so an
     * exception in drawGroceries, for example, skips the subscribers, warehouse and orders.
     */
    private void drawCustomersOnMap() {
        try {
            drawZones();
            drawGroceries();
            drawSubscribers();
            drawWareHouse();
            drawOrders();
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "drawCustomersOnMap: ", e);
        }

    }

    private void drawZones() {
        try {
            if (customersResponse != null && customersResponse.getZones() != null && customersResponse.getZones().size() > 0) {
                for (Zone zone : customersResponse.getZones()) {
                    PolygonOptions lineOptions = new PolygonOptions();
                    // 0x7F alpha gives a roughly half-transparent green fill, with a 2 px outline.
                    lineOptions.fillColor(0x7F00FF00).strokeWidth(2);
                    if (zone != null && zone.getPoints() != null) {
                        // Each point is a [latitude, longitude] list; for example [52.1, 4.3]
                        // becomes LatLng(52.1, 4.3). A point with fewer than two values throws,
                        // and the catch below ends the loop, so the remaining zones are not drawn.
                        for (List<Double> point : zone.getPoints()) {
                            lineOptions.add(new LatLng(point.get(0), point.get(1)));
                        }
                        // Zones with an empty point list get no polygon.
                        if (!lineOptions.getPoints().isEmpty()) {
                            map.addPolygon(lineOptions);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "drawZones: ", e);
        }
    }

    private void drawOrders() {
        // The camera bounds start with the driver's position when both coordinates are non-zero,
        // then grow with each order marker placed.
        List<OrderModel> orders = new OrderRepository(navigationDrawerActivity).getOrders();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (userModel != null && userModel.getLatitude() != 0 && userModel.getLongitude() != 0)
            builder.include(new LatLng(userModel.getLatitude(), userModel.getLongitude()));
        if (orders != null && orders.size() > 0) {
            // Statuses treated as in-progress. Only these can get the dark blue "previous day"
            // marker.
            final List<OrderStatus> ordersOfToday = Arrays.asList(OrderStatus.ARRIVED, OrderStatus.OUT_FOR_DELIVERY, OrderStatus.DRIVING_TO_CUSTOMER);
            for (final OrderModel orderModel : orders) {
                final OrderStatus orderStatus = orderModel.getStatus();
                // Orders with a zero latitude or longitude, or with status NOT_DELIVERED, get no
                // marker.
                if (orderModel.getLatitude() == 0 || orderModel.getLongitude() == 0 || orderStatus == OrderStatus.NOT_DELIVERED) continue;
                if (orderMarkerOptions.get(orderModel.getId()) != null) {
                    // A cached order is re-added at once, and its position joins the bounds before
                    // the build below.
                    Marker marker = map.addMarker(orderMarkerOptions.get(orderModel.getId()));
                    marker.setDraggable(true);
                    marker.setTag(orderModel);
                    builder.include(marker.getPosition());
                } else {
                    // Uncached orders get their marker in this callback. Their positions reach the
                    // camera bounds only if the callback runs before builder.build() further down.
                    Helper.getETA(navigationDrawerActivity, userModel, orderModel, new ETAResultListener() {
                        @Override
                        public void onETAResult(String ETA, String distance) {
                            long orderDeliveryTime = Helper.timeMilliseconds(orderModel.getDeliveryDate());
                            // REFUSED gives light red and DELIVERED gives green. ARRIVED,
                            // OUT_FOR_DELIVERY or DRIVING_TO_CUSTOMER gives dark blue when
                            // Helper.isPreviousDay holds for the delivery time; any other case
                            // gives sky blue. For example, OUT_FOR_DELIVERY due yesterday gives
                            // dark blue, while the same status due today gives sky blue.
                            int orderMarkerType = orderStatus == OrderStatus.REFUSED
                                    ? R.drawable.marker_light_red
                                    : orderStatus == OrderStatus.DELIVERED
                                    ? R.drawable.marker_green
                                    : ordersOfToday.contains(orderStatus) && Helper.isPreviousDay(orderDeliveryTime)
                                    ? R.drawable.marker_dark_blue
                                    : R.drawable.marker_skyblue;
                            String customerVendorInfo = "";
                            try {
                                // If either getter throws, the vendor and barcode part stays an
                                // empty string.
                                customerVendorInfo = orderModel.getVendorName() + "\n" + orderModel.getBarcode();
                            } catch (Exception ignored) {
                            }
                            String infoWithEta = customerVendorInfo;
                            if (ETA != null) infoWithEta = infoWithEta + "\n" + ETA;
                            String markerSnippet = infoWithEta;
                            // The snippet lines are vendor, barcode, ETA and distance, and ETA or
                            // distance is left out when null. For example, ETA "12 min" with a
                            // null distance gives "vendor\nbarcode\n12 min".
                            if (distance != null) markerSnippet = markerSnippet + "\n" + distance;
                            LatLng orderLatLng = new LatLng(orderModel.getLatitude(), orderModel.getLongitude());
                            MarkerOptions markerOptions = new MarkerOptions().position(orderLatLng).title(orderModel.getName()).snippet(markerSnippet).icon(BitmapDescriptorFactory.fromResource(orderMarkerType));
                            Marker marker = map.addMarker(markerOptions);
                            // Draggable lets a long press start a drag, which the drag listener
                            // turns into navigation. The tag carries the order to both listeners.
                            marker.setDraggable(true);
                            marker.setTag(orderModel);
                            // Cached so that later refreshes of this order skip the ETA call.
                            orderMarkerOptions.put(orderModel.getId(), markerOptions);
                            builder.include(marker.getPosition());
                        }
                    });
                }
            }
            // The map holds one listener of each kind, so each call replaces the previous one. The
            // listeners are set only when there are orders.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                    // Only order markers are draggable, so the tag here is always an OrderModel.
                    // Nothing happens unless the overlay-permission check with argument 1 passes.
                    // FROM_MAP is written synchronously with commit.
                    if (navigationDrawerActivity.checkDrawOverlayPermission(1)) {
                        OrderModel orderModel = (OrderModel) marker.getTag();
                        navigationDrawerActivity.selectedOrder = orderModel;
                        navigationDrawerActivity.openMap(orderModel);
                        PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity).edit().putBoolean("FROM_MAP", true).commit();
                    }
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                }
            });
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    final OrderModel orderModel = (OrderModel) marker.getTag();
                    // Grocery, subscriber and warehouse markers have no tag, so they are ignored
                    // here. ASSIGNED orders do not open the detail screen either.
                    if (orderModel != null && orderModel.getStatus() != OrderStatus.ASSIGNED) {
                        navigationDrawerActivity.selectedOrder = orderModel;
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details);
                        PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity).edit().putBoolean("FROM_MAP", true).commit();
                    }
                }
            });
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default window frame and uses getInfoContents for
                    // the body, so each newline-separated snippet line is shown under a bold
                    // title.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    LinearLayout info = new LinearLayout(navigationDrawerActivity);
                    info.setOrientation(LinearLayout.VERTICAL);
                    TextView title = new TextView(navigationDrawerActivity);
                    title.setTextColor(Color.BLACK);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());
                    TextView snippet = new TextView(navigationDrawerActivity);
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(marker.getSnippet());
                    info.addView(title);
                    info.addView(snippet);
                    return info;
                }
            });
            // getResources throws when the fragment is detached. The count is every order in the
            // repository, including ones skipped for zero coordinates or NOT_DELIVERED.
            if (isAdded()) {
                ordersToggleButton.setText(getResources().getString(R.string.orders2) + " (" + orders.size() + ")");
            }
        }
        // The padding is 150 px. builder.build() throws IllegalStateException when nothing was
        // included, for example when the driver's position is unknown and no order has a marker;
        // the camera then stays, and the layers drawn after the orders are still drawn.
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
            map.animateCamera(cameraUpdate, 1000, null);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * One marker per grocery, titled with its code. The button label shows the count only when the
     * list is non-empty.
     */
    private void drawGroceries() {
        if (customersResponse != null && customersResponse.getGroceries() != null && customersResponse.getGroceries().size() > 0) {
            for (Grocery grocery : customersResponse.getGroceries()) {
                LatLng groceryLatLng = new LatLng(grocery.getLatitude(), grocery.getLongitude());
                map.addMarker(new MarkerOptions()
                        .position(groceryLatLng)
                        .title(grocery.getCode())
                        .snippet("")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.grocery_marker)));
            }
            groceriesToggleButton.setText(getResources().getString(R.string.groceries2) + " (" + customersResponse.getGroceries().size() + ")");
        }
    }

    /**
     * Works the same way as drawGroceries, for subscribers and their button.
     */
    private void drawSubscribers() {
        if (customersResponse != null && customersResponse.getSubscribers() != null && customersResponse.getSubscribers().size() > 0) {
            for (Subscriber subscriber : customersResponse.getSubscribers()) {
                LatLng subscriberLatLng = new LatLng(subscriber.getLatitude(), subscriber.getLongitude());
                map.addMarker(new MarkerOptions()
                        .position(subscriberLatLng)
                        .title(subscriber.getCode())
                        .snippet("")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.subscriber_marker)));
            }
            subscribersToggleButton.setText(getResources().getString(R.string.subscribers2) + " (" + customersResponse.getSubscribers().size() + ")");
        }
    }

    private void removeAllMarkers() {
        // The cached order marker options survive this, so orders can be redrawn without ETA
        // calls.
        map.clear();
    }

    /**
     * Both callers reach this only after customer data has arrived. A null warehouse throws here,
     * and the caller's catch reports it.
     */
    private void drawWareHouse() {
        LatLng warehouseLatLng = new LatLng(customersResponse.getWarehouse().getLatitude(), customersResponse.getWarehouse().getLongitude());
        map.addMarker(new MarkerOptions()
                .position(warehouseLatLng)
                .title("Warehouse")
                .snippet("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.warehouse_marker)));
    }

}
