/*
 * Shows the driver's dashboard counts in a grid and records customer locations under a client code
 * typed by the driver. When the view is created, initViews uploads any locations stored on the
 * device, shows the cached dashboard, then fetches fresh figures from the server. The save button
 * checks GPS and the current location, then either sends at once or opens a map dialog. In the
 * dialog the driver must press the my-location button before saving. A send posts to the server
 * when online, otherwise stores the row locally; a successful post returns new dashboard figures
 * that replace the cache and the grid.
 */
package com.zalronix.dots_driver.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.DashboardAdapter;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.CustomerLocationRepository;
import com.zalronix.dots_driver.database.Repositories.DashboardRepository;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.CustomerLocation;
import com.zalronix.dots_driver.models.DashboardModel;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.MultiPartRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/**
 * This Fragment is used to
 * - view driver's dashboard
 * - submit a client location
 */

public class StoresFragment extends Fragment {
    private static final String TAG = "StoresFragment";
    private View view;
    private GridView gridView;
    private DashboardModel dashboardModel;
    private Dialog dialog;
    private GoogleMap googleMap;
    private EditText etClientCode;
    private AppCompatButton btnSaveMap, btnSave;
    private UiSettings mUiSettings;
    /**
     * Set by the map's my-location button and required before the dialog's save button does
     * anything; it is reset only after a save from the dialog, so it stays true across a dialog
     * closed without saving.
     */
    private boolean isLocateMeClicked = false;
    private Toast mToast = null;
    /**
     * Shared by the dashboard fetch and the location upload; each call hands the current instance
     * to Helper.getProgressDialog and keeps what it returns.
     */
    private ProgressDialog progressDialog = null;
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * Client code of the last send attempt, online or offline; validateLocation accepts a stale
     * location when the same code is entered again.
     */
    private String lastCode;

    public StoresFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the section number in the fragment's arguments under "section_number".
     */
    public static StoresFragment newInstance(int sectionNumber) {
        StoresFragment fragment = new StoresFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a NavigationDrawerActivity, or a
        // ClassCastException is thrown; every repository and helper below uses this reference as
        // its context.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_stores, container, false);
        }

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        try {
            etClientCode = view.findViewById(R.id.et_client_code);
            gridView = view.findViewById(R.id.gridview);
            btnSave = view.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSaveButton();
                }
            });
            // Order matters: the upload clears etClientCode, so the views must be found first; the
            // cached or zero-filled model is shown before the network fetch replaces it; and the
            // dialog must exist before openMapFragment can show it. An exception at any step skips
            // the steps after it.
            postLocalDataToServer();
            initDashboardModel();
            refreshDashboard(dashboardModel);
            getDashboardData();
            createMapDialog();
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    /**
     * Handle the save action
     */
    private void handleSaveButton() {
        try {
            // GPS is checked before the code field, so with GPS off only the settings alert
            // appears and no validation error is shown.
            if (!Helper.isGPSEnabled(navigationDrawerActivity)) {
                Helper.showSettingsAlert(navigationDrawerActivity);
            } else if (validate()) {
                String clientCode = etClientCode.getText().toString();
                UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
                // A usable location is sent with the user's existing location type; otherwise the
                // driver is sent to the map dialog instead.
                if (validateLocation(userModel, clientCode)) {
                    sendCustomerLocation(userModel, clientCode);
                } else {
                    openMapFragment();
                }
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            e.printStackTrace();
            Log.e(TAG, "handleSaveButton: ", e);
        }
    }

    /**
     * Handle the save action when choosing client location from the map dialog
     */
    private void handleMapSave() {
        try {
            if (!Helper.isGPSEnabled(navigationDrawerActivity)) {
                Helper.showSettingsAlert(navigationDrawerActivity);
            } else {
                String clientCode = etClientCode.getText().toString();
                UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
                // The coordinates sent are still the user model's stored ones; the dialog only
                // decides the label, "MAP" when the location now passes validation and "OLD" when
                // it still does not.
                if (validateLocation(userModel, clientCode)) {
                    userModel.setLocationType("MAP");
                } else {
                    userModel.setLocationType("OLD");
                }
                sendCustomerLocation(userModel, clientCode);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "handleMapSave: ", e);
        }
    }

    /**
     * Display a message for customer code saved
     */
    private void displayMessage(String clientCode) {
        try {
            // Builds the text from two string resources around the code, for example
            // "<customer_code> A123 <saved>".
            String message = getResources().getString(R.string.customer_code) + " " + clientCode + " " + getResources().getString(R.string.saved);
            final Snackbar snackbar = Snackbar.make(navigationDrawerActivity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            // setDuration(30000) replaces LENGTH_LONG, so the bar stays up to 30 seconds unless
            // dismissed by its Ok action, which is attached after show.
            snackbar.setDuration(30000).show();

            snackbar.setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "displayMessage: ", e);
        }
    }

    /**
     * Create map dialog
     */
    private void createMapDialog() {
        dialog = new Dialog(navigationDrawerActivity);
        // The no-title feature must be requested before setContentView, or Android throws when the
        // content is already set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_map);
    }


    /**
     * Get the driver's dashboard data.
     */
    private void getDashboardData() {
        // The dialog is obtained even offline but only shown when a network is present; offline,
        // nothing is fetched and the cached figures stay on screen.
        progressDialog = Helper.getProgressDialog(progressDialog, navigationDrawerActivity, navigationDrawerActivity.getString(R.string.loading));
        try {
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                if (progressDialog != null) {
                    progressDialog.show();
                }
                UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
                String url = userModel.getBaseUrl() + "mobile/driver_api/get_dashboard_data?token=" + userModel.getToken();
                RequestQueue queue = com.zalronix.dots_driver.dataSevice.RequestQueue.getInstance(navigationDrawerActivity);

                StringRequest strReq = new StringRequest(Request.Method.GET,
                        url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissal is skipped once the host activity is gone or finishing, since
                        // the response can arrive after the driver has left.
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                        if (dataResponse.getStatus().equals("OK")) {
                            // The payload arrives as a generic object, so it is turned back into
                            // JSON and parsed again as a DashboardModel.
                            String json = new Gson().toJson(dataResponse.getPayload());
                            Gson gson = new Gson();
                            Type type = new TypeToken<DashboardModel>() {
                            }.getType();
                            dashboardModel = gson.fromJson(json, type);
                            // Clearing before create keeps a single cached dashboard row, which
                            // initDashboardModel reads on the next start.
                            new DashboardRepository(navigationDrawerActivity).deleteAll();
                            new DashboardRepository(navigationDrawerActivity).create(dashboardModel);
                            refreshDashboard(dashboardModel);
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w("VolleyHelper: ", error);
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                // 60 second timeout, one retry and a backoff multiplier of 1, so both attempts
                // wait 60 seconds, about 120 seconds in total before the error listener runs.
                strReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
                queue.addToRequestQueue(strReq);

            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "getDashboardData: ", e);
        }
    }

    /**
     * Get dashboard values
     */
    private void initDashboardModel() {
        try {
            dashboardModel = new DashboardRepository(navigationDrawerActivity).getDashboard();
            // With no cached row, every count is set to zero and the model is stored, so the grid
            // has values to show before any server reply.
            if (dashboardModel == null) {
                dashboardModel = new DashboardModel();
                dashboardModel.setAllGroceries(0);
                dashboardModel.setDoneGroceries(0);
                dashboardModel.setToDoGroceries(0);
                dashboardModel.setAllSub(0);
                dashboardModel.setDoneSub(0);
                dashboardModel.setToDoSub(0);
                new DashboardRepository(navigationDrawerActivity).create(dashboardModel);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initDashboardModel: ", e);
        }
    }

    /**
     * Post local data to the server
     */
    private void postLocalDataToServer() {
        try {
            List<CustomerLocation> customerLocationList = new CustomerLocationRepository(navigationDrawerActivity).getAll();
            if (customerLocationList != null && customerLocationList.size() > 0) {
                // A null client code marks this as a background upload: nothing is appended to the
                // list and no saved message is shown on success.
                postCustomerLocationsToServer(customerLocationList, null);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "postLocalDataToServer: ", e);
        }
    }

    /**
     * validates client code field
     */
    private boolean validate() {
        // Only an empty field fails; a code of spaces passes.
        if (etClientCode.getText().toString().isEmpty()) {
            etClientCode.setError(getResources().getString(R.string.missing_client_code));
            return false;
        }
        return true;
    }


    /**
     * Send data to the server or local database
     */
    private void sendCustomerLocation(UserModel userModel, String clientCode) {
        try {
            String timestamp = Helper.mobileDateFormat(System.currentTimeMillis());
            List<CustomerLocation> customerLocations = new ArrayList<>();
            CustomerLocation customerLocation = new CustomerLocation();
            customerLocation.setLatitude(userModel.getLatitude());
            customerLocation.setLongitude(userModel.getLongitude());
            customerLocation.setLocationType(userModel.getLocationType());
            customerLocation.setTimeStamp(timestamp);
            customerLocation.setClientCode(clientCode);
            customerLocations.add(customerLocation);
            // Any stored, unsent row with the same code is removed first, so a re-entered code
            // replaces its earlier entry instead of being queued twice.
            new CustomerLocationRepository(navigationDrawerActivity).deleteByClientCode(clientCode);
            // Online, the row is posted together with the stored backlog; offline, it is stored
            // and the saved message is shown at once.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                postCustomerLocationsToServer(customerLocations, clientCode);
            } else {
                saveCustomerLocationLocally(customerLocations, clientCode);
            }
            lastCode = clientCode;
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "sendCustomerLocation: ", e);
        }
    }

    /**
     * Open map view
     */
    private void openMapFragment() {
        try {
            // The click listener is set again on each opening; the save only proceeds after the
            // my-location button was pressed, otherwise a warning toast is shown.
            dialog.show();
            btnSaveMap = dialog.findViewById(R.id.btnSaveMap);
            btnSaveMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLocateMeClicked) {
                        dialog.dismiss();
                        handleMapSave();
                        isLocateMeClicked = false;
                    } else {
                        mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.warning_locate_your_self_first), Toast.LENGTH_SHORT);
                    }

                }
            });
            MapView dialogMapView = dialog.findViewById(R.id.mapView);
            // The Maps SDK is initialised before the MapView is created so its map objects can be
            // built.
            MapsInitializer.initialize(getActivity());
            MapView mapView = dialog.findViewById(R.id.mapView);
            // The MapView hosted in a dialog is driven by hand, since no fragment lifecycle
            // forwards onCreate, onResume, onPause and onDestroy to it.
            mapView.onCreate(dialog.onSaveInstanceState());
            mapView.onResume();
            dialog.setOnDismissListener(d -> {
                mapView.onPause();
                mapView.onDestroy();
            });
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mMap) {
                    googleMap = mMap;
                    try {
                        // Without location permission the exception is caught and ignored, leaving
                        // the my-location layer off while the rest of the map still loads.
                        googleMap.setMyLocationEnabled(true);
                    } catch (SecurityException se) {
                    }
                    mUiSettings = googleMap.getUiSettings();
                    mUiSettings.setZoomControlsEnabled(true);
                    mUiSettings.setCompassEnabled(true);
                    googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            isLocateMeClicked = true;
                            // Returning false lets the map run its default action of moving the
                            // camera to the device's location.
                            return false;
                        }
                    });
                }
            });

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "openMapFragment: ", e);
        }
    }

    private void postCustomerLocationsToServer(final List<CustomerLocation> customerLocations, final String clientCode) {
        // Posts the given locations as one JSON list with the user's token; success replaces the
        // cached dashboard, and any server reply deletes the posted rows from local storage.
        progressDialog = Helper.getProgressDialog(progressDialog, navigationDrawerActivity, navigationDrawerActivity.getString(R.string.saving));
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
            UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
            String url = userModel.getBaseUrl() + "mobile/driver_api/save_customer";
            // The field is cleared as soon as the request is built, before any reply.
            etClientCode.setText("");
            // A code just entered is sent with every row still stored locally, so one request
            // carries the new entry plus any backlog; a background upload (null code) already
            // sends the whole table, so nothing is appended to it.
            if (clientCode != null) {
                customerLocations.addAll(new CustomerLocationRepository(navigationDrawerActivity).getAll());
            }
            Gson gson = new Gson();
            String locationListStr = gson.toJson(customerLocations);
            Map<String, StringBody> postParam = new HashMap<>();
            // Concatenating with an empty string makes a null token become the text "null" instead
            // of throwing.
            postParam.put("token", new StringBody("" + userModel.getToken(), ContentType.APPLICATION_JSON));
            // Encoding to UTF-8 and decoding straight back yields the same text, so the body is
            // the JSON list as built.
            postParam.put("locationList", new StringBody(new String(locationListStr.getBytes("UTF-8"), "UTF-8"), ContentType.APPLICATION_JSON));
            MultiPartRequest multiPartRequest = new MultiPartRequest(url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG + ", error", error.toString());
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The code just entered (first in the list) was never stored, so it is kept
                    // locally to be sent with the next upload, as the backlog rows are.
                    if (clientCode != null) {
                        // Index 0 is the entry just typed, added before the backlog; in a
                        // background upload the rows are already stored, so nothing is saved.
                        new CustomerLocationRepository(navigationDrawerActivity).create(customerLocations.get(0));
                    }
                }
            }, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG + ", response", response);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                    // As in getDashboardData, the payload is re-parsed into a DashboardModel,
                    // which replaces the single cached row and refreshes the grid.
                    if (dataResponse.getStatus().equals("OK")) {
                        String json = new Gson().toJson(dataResponse.getPayload());
                        Gson gson = new Gson();
                        Type type = new TypeToken<DashboardModel>() {
                        }.getType();
                        DashboardModel dashboardModel = gson.fromJson(json, type);
                        new DashboardRepository(navigationDrawerActivity).deleteAll();
                        new DashboardRepository(navigationDrawerActivity).create(dashboardModel);
                        refreshDashboard(dashboardModel);
                        // Only a send started by the driver shows the saved message; background
                        // uploads stay silent.
                        if (clientCode != null && !clientCode.equals("")) {
                            displayMessage(clientCode);
                        }
                    } else {
                        Log.e(TAG, " error " + dataResponse.getStatus());
                    }
                    // Runs after any reply, including a non-OK status, so the posted rows are
                    // removed once the server answered; only a network or timeout error keeps
                    // them.
                    new CustomerLocationRepository(navigationDrawerActivity).deleteAll(customerLocations);
                }
            }, null, null, postParam);

            // 8 second timeout with one retry, so a failed post reaches the error listener after
            // about 16 seconds.
            multiPartRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1f));
            com.zalronix.dots_driver.dataSevice.RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(multiPartRequest);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            e.printStackTrace();
        }
    }

    /**
     * Save client locations locally
     */
    private void saveCustomerLocationLocally(List<CustomerLocation> customerLocations, String clientCode) {
        try {
            // Stores the single-entry list built by sendCustomerLocation; it is posted later by
            // postLocalDataToServer when the view is next set up.
            new CustomerLocationRepository(navigationDrawerActivity).create(customerLocations);
            etClientCode.setText("");
            displayMessage(clientCode);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "saveCustomerLocationLocally: ", e);
        }
    }

    /**
     * Refresh dashboard with new values
     */
    private void refreshDashboard(DashboardModel dashboardModel) {
        // Sixteen values in groups of four: a header of icons with a -1 leading cell, then rows
        // for groceries and subscribers, each an icon followed by all, done and to-do counts, and
        // an extras row holding -1 in place of two of its values.
        DashboardAdapter dashboardAdapter = new DashboardAdapter(navigationDrawerActivity, new Integer[]
                {-1, R.drawable.ic_checklist_black, R.drawable.ic_check_green, R.drawable.ic_uncheck_red,
                        R.drawable.ic_grocery_blue, dashboardModel.getAllGroceries(), dashboardModel.getDoneGroceries(), dashboardModel.getToDoGroceries(),
                        R.drawable.ic_subscriber_blue, dashboardModel.getAllSub(), dashboardModel.getDoneSub(), dashboardModel.getToDoSub(),
                        R.drawable.ic_extra, -1, dashboardModel.getExtras(), -1});
        gridView.setAdapter(dashboardAdapter);
    }

    private boolean validateLocation(UserModel userModel, String clientCode) {
        // False when latitude or longitude is exactly 0.0, treated as no fix, or when the location
        // is old and the code differs from lastCode. Example: a ten-minute-old fix with the same
        // code as the last send returns true.
        return !(userModel.getLatitude() == 0.0 || userModel.getLongitude() == 0.0 || (isLocationOld(userModel) && !clientCode.equals(lastCode)));
    }

    private boolean isLocationOld(UserModel userModel) {
        InitAppModel initAppModel = new InitAppRepository(navigationDrawerActivity).getInitAppModel();
        // The interval is in seconds and the dates in milliseconds: with an interval of 300 the
        // limit is 300000 ms, so a location taken 360000 ms ago counts as old.
        return (new Date().getTime() - userModel.getLocationDate().getTime()) >= (initAppModel.getOldLocationInterval() * 1000);
    }

    /**
     * The lifecycle overrides below only call the superclass; all setup happens in onCreate and
     * onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
