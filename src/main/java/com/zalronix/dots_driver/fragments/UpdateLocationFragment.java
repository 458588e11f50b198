/*
 * Shows one order on a map and lets the driver send the location stored in their user record for
 * that order. newInstance puts the order into the arguments, onCreate reads it back with the
 * stored user and the host activity's progress dialog, and onCreateView inflates and wires the
 * layout once. getMapAsync later calls onMapReady, which draws the driver and customer markers and
 * frames them. The lifecycle overrides forward to the MapView, so they depend on onCreateView
 * having assigned it. A click on the my-location button runs handleUpdateLocation, whose success
 * callback opens the optimized order details screen for the order's job.
 */
package com.zalronix.dots_driver.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.OrderModel;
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLocationFragment extends Fragment  implements OnMapReadyCallback {
    private static String TAG = "AboutUsFragment";
    /**
     * Inflated once and kept for the fragment's lifetime; later onCreateView calls return this
     * same view.
     */
    private View view;
    /**
     * Read in onCreate from the arguments bundle, which newInstance fills, so each instance keeps
     * its own order and gets it back after process death.
     */
    private OrderModel currentOrder;
    /**
     * Loaded once in onCreate; its latitude and longitude place the driver marker and are the
     * coordinates that handleUpdateLocation sends.
     */
    private UserModel userModel;
    /**
     * Cast from getActivity() in onCreate, so the fragment only works inside a
     * NavigationDrawerActivity; any other host throws ClassCastException.
     */
    private NavigationDrawerActivity navigationDrawerActivity;
    LinearLayout updateMyLocationBtn,updateUserLocationBtn;
    MapView mapView;
    ImageView ivVendor,ivCategory;
    TextView tvName,tvFirstReference,tvSecondReference;
    private ProgressDialog progressDialog = null;
    /**
     * The public no-argument constructor lets the framework re-create the fragment; callers use
     * newInstance so the order argument is present.
     */
    public UpdateLocationFragment() {
    }

    /**
     * The section number and the order go into the arguments bundle.
     */
    public static UpdateLocationFragment newInstance(int sectionNumber,OrderModel order) {
        UpdateLocationFragment fragment = new UpdateLocationFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        args.putSerializable("order", order);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        // getArguments() is null unless arguments were set, as newInstance does, so constructing
        // the fragment directly makes this line throw.
        currentOrder = (OrderModel) getArguments().getSerializable("order");
        userModel = (new UserRepository(navigationDrawerActivity)).getUser();
        progressDialog = navigationDrawerActivity.progressDialog;
    }

    /************************************************************************************************
     * @Override Methods
     ***********************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_update_location,container,false);
            // Runs only for a new view: a cached view keeps its listeners and its map with the
            // markers already drawn.
            initViews();
        }
        return view;
    }

    /************************************************************************************************
     * @User Methods and Classes
     ***********************************************************************************************/

    private void initViews() {
        try {
            mapView = view.findViewById(R.id.updateLocationMapView);
            updateMyLocationBtn = view.findViewById(R.id.updateMyLocationBtn);
            updateUserLocationBtn = view.findViewById(R.id.updateUserLocationBtn);
            ivVendor = view.findViewById(R.id.ivVendor);
            ivCategory = view.findViewById(R.id.ivCategory);
            tvName = view.findViewById(R.id.tvName);
            tvFirstReference = view.findViewById(R.id.tvFirstReference);
            tvSecondReference = view.findViewById(R.id.tvSecondReference);
            // The map gets no saved state; getMapAsync then calls onMapReady once the map is
            // ready.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
            // Resumed right away here, and again by onResume each time the fragment resumes.
            mapView.onResume();
            tvName.setText(currentOrder.getName());
            tvFirstReference.setText(currentOrder.getFirstReference());
            tvSecondReference.setText(currentOrder.getSecondReference());
            Helper.loadImageURL(navigationDrawerActivity,currentOrder.getVendorImage(),ivVendor,null);
            // Layout params are in pixels, so the category icon is 60 px square at any screen
            // density.
            ivCategory.getLayoutParams().height = 60;
            ivCategory.getLayoutParams().width = 60;
            ivCategory.setBackgroundResource(R.drawable.person);
            updateMyLocationBtn.setOnClickListener(view-> handleUpdateLocation());
            updateUserLocationBtn.setOnClickListener(view-> {
            });
        }catch (Exception ex) {
            Helper.reportException(ex, (new UserRepository(navigationDrawerActivity)).getUser());
            Log.e(TAG, "initViews: ",ex );
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is only assigned in initViews, so this needs onCreateView to have run first.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The map is destroyed with the fragment, not with its view, which matches the view being
        // cached for the fragment's lifetime.
        mapView.onDestroy();
        super.onDestroy();
    }

    public void handleUpdateLocation() {
        navigationDrawerActivity.selectedOrder = currentOrder;
        // Sends the coordinates read from the user record in onCreate, not a new location fix.
        Helper.updateLocation(navigationDrawerActivity,progressDialog,currentOrder,userModel.getLatitude(),userModel.getLongitude(), new OnUpdateCallback() {
            @Override
            public void onChange() {
                // The reply may come after the fragment has left its activity or while that
                // activity is closing, so the dialog is dismissed only while an activity is
                // attached and not finishing.
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
                // On success, opens the optimized order details drawer item with a JSON payload
                // holding the order's job under the key job.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("job", currentOrder.getJob());
                    navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details,jsonObject);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            @Override
            public void onFail() {
                // On failure only the dialog is dismissed; the screen stays as it is.
                if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
    /**
     * Frames the order's pickup point, the driver position and the customer, then places driver
     * and customer markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        LatLngBounds.Builder bc = new LatLngBounds.Builder();

        // The bounds take the order's latitude and longitude and also the destination
        // coordinates where the customer marker goes, so that marker stays in the framed area.
        LatLng market = new LatLng(currentOrder.getLatitude(), currentOrder.getLongitude());
        LatLng myLocation = new LatLng(userModel.getLatitude(), userModel.getLongitude());
        bc.include(market);
        bc.include(myLocation);
        bc.include(new LatLng(currentOrder.getDestLatitude(), currentOrder.getDestLongitude()));
        // Each icon is resized by Helper.resizeMapIcons to 100 by 140; requireActivity() throws if
        // the fragment is no longer attached.
        googleMap.addMarker(new MarkerOptions().position(new LatLng(userModel.getLatitude(), userModel.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(Helper.resizeMapIcons("marker_driver",100,140,requireActivity()))).title("Driver"));
        googleMap.addMarker(new MarkerOptions().position(new LatLng(currentOrder.getDestLatitude(), currentOrder.getDestLongitude())).draggable(false).icon(BitmapDescriptorFactory.fromBitmap(Helper.resizeMapIcons("marker_customer", 100, 140,requireActivity()))).title("Customer"));
        // pan to see all markers in map
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Padding is 22% of the full screen height on each side, not of the map view's size: a
        // 1080 by 2000 screen gives 440 px, leaving 200 px across and 1120 px down for the bounds.
        int padding = (int) (height * 0.22);
        // Passing an explicit width and height lets this camera update be built even if the map
        // view has not been laid out yet.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), width, height, padding));
        // Logs drag events and, when a drag ends, recenters the camera on the marker's new
        // position.
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(Marker marker) {
                Log.d("System out", "onMarkerDragStart..." + marker.getPosition().latitude + "..." + marker.getPosition().longitude);
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                Log.d("System out", "onMarkerDragEnd..." + marker.getPosition().latitude + "..." + marker.getPosition().longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

            }
            @Override
            public void onMarkerDrag(Marker marker) {
                Log.i("System out", "onMarkerDrag...");
            }
        });
    }

}
