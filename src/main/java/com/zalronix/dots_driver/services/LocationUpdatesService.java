/*
 * Runs as a foreground Android service that tracks the driver through the fused location provider
 * and reports each position to the driver API. Every fix, whether the cached last location or a
 * periodic update, passes through onNewLocation. That method writes the coordinates onto the
 * stored user, checks the warehouse geofence and posts the fix, saving it to the local location
 * repository when the phone is offline or the request fails. A second handler timer sends an alive
 * ping with the GPS state. The methods share userModel and initAppModel loaded from repositories,
 * the insideWarehouse flag persisted in SharedPreferences, and the requestInProcess guard;
 * onCreate must build the callback and request before asking for updates.
 */
package com.zalronix.dots_driver.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.LauncherActivity;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.LocationRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.LocationModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.MultiPartRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import info.mqtt.android.service.MqttAndroidClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

public class LocationUpdatesService extends Service {

    public static final String NEW_LOCATION = "NEW_LOCATION";
    private static final String TAG = "LocationManagerService";
    /**
     * Assigned only on API 26 and above, where the notification channels are created; on older
     * devices it stays null.
     */
    NotificationManager mNotificationManager;

    private Location lastLocation;

    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    private FusedLocationProviderClient fusedLocationProviderClient;

    private MqttAndroidClient mqttAndroidClient;

    /**
     * The same id is used in onCreate and onDestroy, so posting the foreground notification again
     * replaces the existing one instead of adding a second.
     */
    private final int NOTIFICATION_ID = 74319758;

    private LocationModel locationModel;
    private InitAppModel initAppModel;
    private UserModel userModel;

    private LocationRepository locationRepository;
    private UserRepository userRepository;
    private InitAppRepository initAppRepository;

    /**
     * Raised by onNewLocation for every accepted fix and cleared by the location-send runnable
     * after it posts, so one fix is sent at most once by that timer.
     */
    private boolean isToSend = false;
    /**
     * Restored from the "insideWarehouse" preference in onCreate and changed only after the server
     * answers OK, so the geofence state survives service restarts.
     */
    private boolean insideWarehouse;
    /**
     * Guards monitorEnteringWarehouse so at most one warehouse request is in flight; both Volley
     * listeners and the enqueue failure path reset it.
     */
    private boolean requestInProcess = false;

    public SharedPreferences.Editor editor;
    public SharedPreferences preferences;

    /**
     * Returns no binder, so clients cannot bind; the service is used only in started mode.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            // User and configuration are read once here; onNewLocation and checkTimeInterval
            // reload them later so their changes are picked up.
            userRepository = new UserRepository(this);
            userModel = userRepository.getUser();

            initAppRepository = new InitAppRepository(this);
            initAppModel = initAppRepository.getInitAppModel();

            Intent intent = new Intent(this, LauncherActivity.class);
            // PendingIntent.FLAG_IMMUTABLE exists only from API 23, so older releases pass 0 and
            // get the default mutable intent.
            int FLAG_IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, FLAG_IMMUTABLE);

            // Notification channels exist only from API 26; the foreground notification below
            // names this channel id, which older releases ignore.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "dots_location_service";
                String channelName = getString(R.string.location_service_title);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Created only above API 28, that is from API 29 on. This channel is not used by any
            // notification built in this class.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                String channelId = "dots_new_orders";
                String channelName = getString(R.string.new_orders_title);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = new NotificationCompat.Builder(this, "dots_location_service")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setContentTitle(getResources().getString(R.string.dots_driver_app))
                    .setContentText(getResources().getString(R.string.location_service))
                    .setContentIntent(pendingIntent).build();

            // Goes foreground before any location work, so the service runs with a visible
            // notification that opens LauncherActivity when tapped.
            startForeground(NOTIFICATION_ID, notification);

            // Without fine location permission, the foreground state is dropped and the service
            // asks to stop itself. The rest of onCreate still runs, and the location calls then
            // fail inside their own catch blocks.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                stopForeground(true);
                stopSelf();
            }

            // The GPS-off notification reflects the GPS state only at service start; after that,
            // GPS state reaches the server only through the alive ping.
            if (!Helper.isGPSEnabled(this)) {
                Helper.showGPSOffNotification(LocationUpdatesService.this);
            } else {
                Helper.hideGPSOffNotification(LocationUpdatesService.this);
            }

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to false on first run, so the first fix inside the warehouse range counts
            // as an entry.
            insideWarehouse = preferences.getBoolean("insideWarehouse", false);
            editor = preferences.edit();

            locationRepository = new LocationRepository(this);
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            // Order matters: requestLocationUpdates passes mLocationCallback and mLocationRequest,
            // so both must exist first. getLastLocation may deliver a cached fix before the first
            // periodic one.
            createLocationCallback();
            createLocationRequest();
            getLastLocation();
            requestLocationUpdates();

            // The first alive ping fires after one full alive interval, not immediately.
            initTimerToSendAlive();
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "onCreate: ", e);
        }
    }

    private void createLocationCallback() {
        try {
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // Only the most recent location of each batch is processed; any earlier fixes
                    // in the same result are dropped.
                    onNewLocation(locationResult.getLastLocation());
                }
            };
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "createLocationCallback: ", e);
        }

    }

    private void createLocationRequest() {
        try {
            // The scan interval is in seconds. For a scanInterval of 30, updates are requested
            // every 30000 ms, with a fastest rate of 15000 ms. The cast to long makes the
            // multiplication run in long arithmetic. If initAppModel is null, the exception is
            // reported and mLocationRequest stays null.
            mLocationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, ((long)initAppModel.getScanInterval() * 1000))
                    .setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis((long)initAppModel.getScanInterval()*1000/2).build();
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "createLocationRequest: ", e);
        }
    }

    private void onNewLocation(Location location) {
        try {
            // A fresh repository read on each fix picks up a changed token or base URL. With no
            // stored user, the fix is ignored entirely.
            userModel = new UserRepository(getApplicationContext()).getUser();

            if (location != null && userModel != null) {
                lastLocation = location;

                locationModel = new LocationModel();
                locationModel.setLatitude(location.getLatitude());
                locationModel.setLongitude(location.getLongitude());
                locationModel.setTimeStamp(Helper.mobileDateFormat(System.currentTimeMillis()));
                locationModel.setAccuracy(location.getAccuracy());

                // Marks that a fresh fix is waiting for the location-send runnable; the immediate
                // post below does not clear it.
                isToSend = true;

                userModel.setLatitude(location.getLatitude());
                userModel.setLongitude(location.getLongitude());
                userModel.setLocationDate(new Date());
                // The stored user keeps the latest position tagged "NORMAL" along with the time
                // the fix was handled, not the fix's own time.
                userModel.setLocationType("NORMAL");

                userRepository.update(userModel);

                // The warehouse radius is fixed at 500 metres.
                monitorEnteringWarehouse(location, 500);

                // Each fix is sent at once as a form POST; postLocationToServer is used only by
                // the location-send runnable.
                postLocationToServerNew(locationModel);
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "onNewLocation: ", e);
        }
    }

    private void monitorEnteringWarehouse(Location driverLocation, double warehouseRange) {

        try {

            if (initAppModel != null) {
                float[] resultsArray = new float[1];
                Location.distanceBetween(driverLocation.getLatitude(), driverLocation.getLongitude(), initAppModel.getWarehouseLatitude(), initAppModel.getWarehouseLongitude(), resultsArray);

                float distance = resultsArray[0];

                // Hysteresis of 10 m on each side: with a range of 500, an entry fires below 490 m
                // while outside, and an exit fires above 510 m while inside. Between 490 and 510
                // nothing is sent, so small jitter at the boundary causes no repeated requests.
                if (!requestInProcess && ((distance < warehouseRange - 10 && !insideWarehouse) || (distance > warehouseRange + 10 && insideWarehouse))) {

                    try {
                        // Set before the request is built; the catch below clears it if building
                        // or enqueuing throws, so the guard cannot stay stuck.
                        requestInProcess = true;

                        StringRequest sr = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/monitor_driver_entering_warehouse", new Response.Listener<String>() {



                            @Override

                            public void onResponse(String response) {

                                try {

                                    Log.d(TAG, "response:" + response);

                                    DataResponse responseObj = new ResponseDeserializer().deserializeResponse(response);


                                    // The flag changes only on an OK status, so a failed or
                                    // rejected request leaves the old state, and the next
                                    // qualifying fix tries again.
                                    if (responseObj.getStatus().equals("OK")) {

                                        // Uses the distance captured when the request was made.
                                        // For example, 480 m gives entered and 520 m gives exited,
                                        // matching the action parameter sent.
                                        if(distance > warehouseRange){
                                            insideWarehouse = false;
                                            Log.d(TAG, "LocationManagerService Driver exited warehouse");
                                        } else {
                                            insideWarehouse = true;
                                            Log.d(TAG, "LocationManagerService Driver entered warehouse");
                                        }

                                        // commit writes synchronously, so the stored flag is
                                        // current before any later onCreate reads it.
                                        editor.putBoolean("insideWarehouse", insideWarehouse).commit();
                                    } else {
                                        Log.d(TAG, "request failed, "+responseObj.getStatus());
                                    }

                                } catch (Exception e) {
                                    Helper.reportException(e, userModel);
                                    Log.e(TAG, "onResponse: ", e);
                                }

                                // Runs after the try block, so a response that fails to parse
                                // still releases the guard.
                                requestInProcess = false;

                            }

                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                requestInProcess = false;

                                try {
                                    Log.w("VolleyHelper: ", error);
                                } catch (Exception e) {
                                    Helper.reportException(e, userModel);
                                    error.printStackTrace();
                                }

                            }

                        }) {

                            @Override

                            protected Map<String, String> getParams() throws AuthFailureError {

                                Map<String, String> params = new HashMap<>();
                                params.put("token", userModel.getToken());
                                params.put("lat", String.valueOf(driverLocation.getLatitude()));
                                params.put("lng", String.valueOf(driverLocation.getLongitude()));

                                // The same distance rule as the response handler decides the
                                // action, so the server and the local flag agree on entered or
                                // exited.
                                if(distance > warehouseRange){
                                    params.put("action", "exited");
                                } else {
                                    params.put("action", "entered");
                                }

                                return params;

                            }

                        };

                        // Waits 60000 ms per attempt with one retry and a backoff multiplier of 1,
                        // so the second attempt also waits 60000 ms.
                        sr.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

                        RequestQueue.getInstance(this).addToRequestQueue(sr);


                    } catch (Exception e) {
                        requestInProcess = false;
                        Helper.reportException(e, userModel);
                        Log.e(TAG, "postLoginDataToServer: ", e);
                    }
                }

            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "monitorEnteringWarehouse: ", e);
        }
    }

    /**
     * Timer that handles the task to send location.
     */

    private Runnable myRunnable1;
    private Handler myHandler1;
    /**
     * Self-rescheduling handler loop. Each tick sends the pending fix through postLocationToServer
     * only when a fix exists, the schedule allows it and isToSend is set. It then queues itself
     * again one scan interval later.
     */
    private void initTimerToSendLocations() {

        try {

            // The no-argument Handler binds to the looper of the calling thread, so run() executes
            // there.
            myHandler1 = new Handler();

            if (initAppModel != null) {

                // The scan interval is in seconds: 30 gives a 30000 ms tick. A zero or negative
                // interval starts no timer.
                final int delay1 = initAppModel.getScanInterval() * 1000;

                if (delay1 > 0) {

                    myRunnable1 = new Runnable() {

                        public void run() {

                            if (locationModel != null && checkTimeInterval() && isToSend) {

                                String timeStamp = Helper.mobileDateFormat(System.currentTimeMillis());
                                // The timestamp is rewritten to send time, so the stored model no
                                // longer carries the time the fix arrived.
                                locationModel.setTimeStamp(timeStamp);

                                postLocationToServer(locationModel);

                                isToSend = false;
                            }

                            // The runnable reposts itself on every tick whether or not it sent
                            // anything, so the loop continues until onDestroy removes the
                            // callbacks.
                            myHandler1.postDelayed(this, delay1);

                        }

                    };

                    // Run for the first time.
                    myHandler1.postDelayed(myRunnable1, delay1);
                }
            }

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "initTimerToSendLocations: ", e);
        }
    }

    /**
     * Timer that periodically reports the driver as alive.
     */

    private Runnable myRunnable2;
    private Handler myHandler2;
    private void initTimerToSendAlive() {

        try {

            myHandler2 = new Handler();

            if (initAppModel != null) {

                // The alive interval is in minutes: 5 gives 300000 ms. int arithmetic overflows
                // for values above 35791 minutes.
                final int delay2 = initAppModel.getAliveInterval() * 60 * 1000;

                // A zero or negative interval disables alive pings altogether.
                if (delay2 > 0) {

                    myRunnable2 = new Runnable() {

                        public void run() {

                            postDriverAlive();

                            // Reposting after each ping keeps a fixed period; onDestroy removes
                            // myRunnable2 to end the loop.
                            myHandler2.postDelayed(this, delay2);

                        }

                    };

                    // Run for the first time.
                    myHandler2.postDelayed(myRunnable2, delay2);
                }
            }

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "initTimerToSendAlive: ", e);
        }
    }

    private void getLastLocation() {
        try {

            if (fusedLocationProviderClient != null) {

                fusedLocationProviderClient.getLastLocation().addOnCompleteListener(
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                // A successful task can still return null when no cached location
                                // exists; only a real location is passed on.
                                if (task.isSuccessful() && task.getResult() != null) {
                                    onNewLocation(task.getResult());
                                } else {
                                    Log.w(TAG, "Failed to get location.");
                                }
                            }
                        });
            }
        } catch (SecurityException unlikely) {
            // Thrown when location permission is missing; it is logged here but not reported.
            Log.e(TAG, "Lost location permission." + unlikely);
        } catch (Exception e) {
            Helper.reportException(e, userModel);
        }

    }

    public void requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates");
        try {
            // Callbacks arrive on the looper of the calling thread, which is the thread that ran
            // onCreate.
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());

        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);

        } catch (Exception e) {
            Helper.reportException(e, userModel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // may then get a null intent, which this method ignores.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // These locals shadow the userModel field; the fresh read decides the branch below, while
        // the catch reports with the field.
        UserRepository userRepository = new UserRepository(this);
        UserModel userModel = userRepository.getUser();

        // The service is destroyed either way: the location callback and both timers go with it.
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(this.mLocationCallback);
        }

        if (myHandler1 != null && myRunnable1 != null) {
            myHandler1.removeCallbacks(myRunnable1);
        }

        if (myHandler2 != null && myRunnable2 != null) {
            myHandler2.removeCallbacks(myRunnable2);
        }

        // With no stored user, the GPS-off notification is hidden. While a user exists, the
        // foreground notification is posted again instead.
        if (userModel == null) {


            try {
                Helper.hideGPSOffNotification(LocationUpdatesService.this);
            } catch (Exception e) {
                Helper.reportException(e, this.userModel);
            }


            super.onDestroy();
        } else {

            Intent intent = new Intent(this, LauncherActivity.class);
            int FLAG_IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, "dots_location_service")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setContentTitle(getResources().getString(R.string.dots_driver_app))
                    .setContentText(getResources().getString(R.string.location_service))
                    .setContentIntent(pendingIntent).build();

            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Stores a fix in the local location repository when it cannot be sent. Failures are reported
     * and logged only, so the fix is then lost.
     */
    private void saveDataLocally(LocationModel locationModel) {

        try {

            locationRepository.create(locationModel);

            Log.d(TAG, "LocationManagerService Location saved locally " + locationModel.getTimeStamp());


        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "saveDataLocally: ", e);
        }


    }

    /**
     * Sends one fix as a multipart request. Without a user nothing happens; when offline, or when
     * the request errors, the fix is saved locally. A server reply other than OK is only logged,
     * and the fix is not kept.
     */
    private void postLocationToServer(final LocationModel locationModel) {

        try {

            if (userModel != null) {

                if (Helper.isNetworkConnected(this)) {

                    List<LocationModel> locationModels = new ArrayList<>();
                    locationModels.add(locationModel);

                    Gson gson = new Gson();
                    // Gson turns the one-element list into a JSON array, so the endpoint receives
                    // a list even for a single fix.
                    String json = gson.toJson(locationModels);

                    Map<String, StringBody> postData = new HashMap<>();

                    try {

                        // Appending "" turns a null token into the text "null" instead of
                        // throwing.
                        postData.put("token", new StringBody((userModel.getToken() + ""), ContentType.APPLICATION_JSON));
                        // Encoding to UTF-8 bytes and decoding them again gives the same string
                        // back.
                        postData.put("locationList", new StringBody(new String(json.getBytes("UTF-8"), "UTF-8"), ContentType.APPLICATION_JSON));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    MultiPartRequest multipartsRequest = new MultiPartRequest(userModel.getBaseUrl() + "mobile/driver_api/save_driver_location",

                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(TAG, "error" + error.toString());
                                    // Not sent: kept on the phone as when offline.
                                    saveDataLocally(locationModel);
                                }

                            }, new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    Log.d(TAG, "response" + response);

                                    DataResponse responseObj = new ResponseDeserializer().deserializeResponse(response);


                                    // Only the status decides success; the message is logged only
                                    // when the server supplies one.
                                    if (responseObj.getStatus().equals("OK")) {

                                        Log.d(TAG, "LocationManagerService Location sent " + locationModel.getTimeStamp());

                                    } else {

                                        if(responseObj.getMessage()!=null){
                                            Log.e(TAG, "Uploader failed, " + responseObj.getMessage());
                                        }

                                    }
                                }

                            }, null, null, postData);


                    RequestQueue.getInstance(this).addToRequestQueue(multipartsRequest);


                } else {
                    // Offline, the fix is stored; so is one whose request fails (error listener
                    // above).
                    saveDataLocally(locationModel);
                }

            }

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "postLocationToServer: ", e);
        }


    }

    /**
     * Sends one fix as a form POST to the newer endpoint. An offline phone or a Volley error
     * stores the fix locally, while a non-OK reply is only logged.
     */
    private void postLocationToServerNew(LocationModel locationModel) {

        try {

            if (userModel != null) {

                if (Helper.isNetworkConnected(this)) {

                    StringRequest sr = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/new_save_driver_location", new Response.Listener<String>() {



                        @Override

                        public void onResponse(String response) {

                            try {

                                Log.d(TAG, "response "+response);

                                DataResponse responseObj = new ResponseDeserializer().deserializeResponse(response);

                                if (responseObj.getStatus().equals("OK")) {

                                    Log.d(TAG, "Location updated, " + responseObj.getStatus());
                                } else {
                                    Log.d(TAG, "Location fail to update, " + responseObj.getStatus());
                                }

                            } catch (Exception e) {
                                Helper.reportException(e, userModel);
                                Log.e(TAG, "onResponse: ", e);
                            }

                        }



                    }, new Response.ErrorListener() {



                        @Override

                        public void onErrorResponse(VolleyError error) {
                            Log.w("VolleyHelper: ", error);
                            // Not sent: kept on the phone as when offline.
                            saveDataLocally(locationModel);
                        }



                    }) {



                        @Override

                        protected Map<String, String> getParams() throws AuthFailureError {

                            Map<String, String> params = new HashMap<>();
                            params.put("token", userModel.getToken());
                            params.put("lat", String.valueOf(locationModel.getLatitude()));
                            params.put("lng", String.valueOf(locationModel.getLongitude()));
                            params.put("accuracy", String.valueOf(locationModel.getAccuracy()));
                            // The timestamp is taken when Volley asks for the body, so it is the
                            // send time, not the timestamp stored in locationModel.
                            params.put("timestamp", Helper.mobileDateFormat(System.currentTimeMillis()));

                            return params;

                        }

                    };

                    // The same 60000 ms timeout and single retry as the other requests.
                    sr.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

                    RequestQueue.getInstance(this).addToRequestQueue(sr);



                } else {
                    saveDataLocally(locationModel);
                }

            }

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "postLocation: ", e);
        }


    }

    /**
     * Reports that the driver app is running, with the current GPS state. When offline, or without
     * a user, the ping is skipped and nothing is queued for later.
     */
    private void postDriverAlive() {

        try {

            if (userModel != null) {

                if (Helper.isNetworkConnected(this)) {

                    StringRequest sr = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/save_driver_alive", new Response.Listener<String>() {



                        @Override

                        public void onResponse(String response) {

                            try {

                                Log.d(TAG, " response" + response);

                                DataResponse responseObj = new ResponseDeserializer().deserializeResponse(response);

                                if (responseObj.getStatus().equals("FAIL")) {
                                    Log.d(TAG, "Uploader failed, " + responseObj.getStatus());
                                } else {
                                    Log.d(TAG, "Uploader failed, " + responseObj.getStatus());
                                }

                            } catch (Exception e) {
                                Helper.reportException(e, userModel);
                                Log.e(TAG, "onResponse: ", e);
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
                            // GPS state is read at request time and sent as "1" or "0".
                            params.put("gps", Helper.isGPSEnabled(LocationUpdatesService.this)?"1":"0");
                            params.put("timestamp", Helper.mobileDateFormat(System.currentTimeMillis()));

                            return params;

                        }

                    };

                    sr.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

                    RequestQueue.getInstance(this).addToRequestQueue(sr);



                }

            }

        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "postDriverAlive: ", e);
        }


    }

    /**
     * Decides whether the scan schedule allows sending now. It reloads initAppModel on each call,
     * which also refreshes the field used elsewhere, and returns false for an unknown behaviour,
     * missing times or any exception.
     */
    private boolean checkTimeInterval() {

        try {
            initAppModel = initAppRepository.getInitAppModel();

            if (initAppModel != null) {
                // "ALWAYS" permits sending at any time without looking at the start and end times.
                if (initAppModel.getScanBehavior().equals("ALWAYS")) {
                    return true;
                } else if (initAppModel.getStartTime() != null && initAppModel.getEndTime() != null && initAppModel.getScanBehavior().equals("SCHEDULED")) {

                    Calendar now = Calendar.getInstance();

                    Calendar startTime = initAppModel.getStart();
                    Calendar endTime = initAppModel.getEnd();

                    // A window that crosses midnight is shifted by one day
                    if (endTime.before(startTime)) {
                        // For a window of 22:00 to 06:00 on the same day: at 23:00 the end moves
                        // to 06:00 the next day, which is inside the window. At 02:00 the start
                        // moves back to 22:00 the previous day, also inside. At 12:00 the start
                        // moves back, but 12:00 is not before 06:00, so the result is false.
                        if (now.after(startTime)) {
                            endTime.add(Calendar.DAY_OF_MONTH, 1);
                        } else {
                          startTime.add(Calendar.DAY_OF_MONTH, -1);
                        }
                    }

                    // Both bounds are exclusive, so a time exactly equal to the start or the end
                    // returns false.
                    if (now.after(startTime) && now.before(endTime)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "checkTimeInterval: ", e);
        }

        return false;
    }

}
