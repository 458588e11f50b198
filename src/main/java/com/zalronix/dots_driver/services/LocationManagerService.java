/*
 * Runs a foreground service that follows the driver's position through the platform
 * LocationManager and reports it to the server. onCreate checks for a stored user and the location
 * permissions. It then watches GPS on/off changes, subscribes to updates from the best enabled
 * provider and starts two repeating Handler timers. Each fix updates the stored user, replaces the
 * shared locationModel and raises isToSend; the location timer uploads that latest fix only inside
 * the configured scan window, and keeps it locally when offline or when sending fails. The alive
 * timer posts a heartbeat with the GPS state, and onDestroy removes the receiver, the updates and
 * both timers.
 */
package com.zalronix.dots_driver.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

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
import com.google.gson.Gson;

import info.mqtt.android.service.MqttAndroidClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

public class LocationManagerService extends Service implements LocationListener {

    private static final String TAG = LocationManagerService.class.getSimpleName();

    private UserRepository userRepository;

    private InitAppModel initAppModel;

    private UserModel userModel;

    /**
     * Pair 1 drives location uploads and pair 2 the alive heartbeat; onDestroy removes each
     * runnable from its own handler.
     */
    private Runnable myRunnable1, myRunnable2;
    private Handler myHandler1, myHandler2;

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    private LocationRepository locationRepository;

    /**
     * Holds the latest fix and is replaced on every update; the upload timer does nothing while it
     * is still null.
     */
    private LocationModel locationModel;

    /**
     * Raised by each new fix and cleared after an upload, so a timer tick sends at most one
     * location, and nothing if no fix has arrived since the last send.
     */
    private boolean isToSend = false;

    private LocationManager locationManager;
    private BroadcastReceiver providerReceiver;
    private MqttAndroidClient mqttAndroidClient;
    private InitAppRepository initAppRepository;

    public LocationManagerService() {
    }

    private final int NOTIFICATION_ID = 74319758;

    NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // A null user ends the service below; postLocationToServer and postDriverAlive also return
        // early while userModel is null.
        userRepository = new UserRepository(LocationManagerService.this);
        userModel = userRepository.getUser();

        initAppRepository = new InitAppRepository(this);

        Intent notificationIntent = new Intent(this, LauncherActivity.class);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23 (M) on; older versions get flags 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        String NOTIFICATION_CHANNEL_ID = "dots_location_service";
        // Notification channels exist only from Android 8 (O) on; on older versions the builder
        // does not use the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.location_service_title);

            int channelImportance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, channelImportance);

            // Adding the notification channel to the notification manager.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        final String notificationContentTitle = getResources().getString(R.string.dots_driver_app);
        final String notificationContentText = getResources().getString(R.string.location_service);

        Notification notification = new NotificationCompat.Builder(
                this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentTitle(notificationContentTitle)
                .setContentText(notificationContentText)
                .setContentIntent(pendingIntent).build();

        // Called before the user and permission checks, so the early-stop path also enters the
        // foreground first and then leaves it with stopForeground(true), which removes the
        // notification.
        startForeground(NOTIFICATION_ID, notification);

        // Stops when there is no stored user or a location permission is missing (on Android 10
        // and later background location too). stopSelf does not return, so onCreate returns here
        // itself.
        if ( (userModel == null) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
            stopForeground(true);
            stopSelf();
            return;
        }

        // Sets the GPS-off notification once for the current state; providerReceiver keeps it in
        // step afterwards.
        if (!Helper.isGPSEnabled(this)) {
            Helper.showGPSOffNotification(this);
        }
        else {
            Helper.hideGPSOffNotification(this);
        }

        // Checks GPS again on every provider-change broadcast, so the notification follows the
        // user switching GPS on or off while the service runs.
        providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    if (!Helper.isGPSEnabled(LocationManagerService.this)) {
                        Helper.showGPSOffNotification(LocationManagerService.this);
                    }
                    else {
                        Helper.hideGPSOffNotification(LocationManagerService.this);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(providerReceiver, intentFilter);

        preferences = PreferenceManager.getDefaultSharedPreferences(LocationManagerService.this);
        editor = preferences.edit();

        locationRepository = new LocationRepository(this);

        // Both timer intervals come from this model; if it is null, the timer setup throws, the
        // exception is reported and that timer never starts.
        initAppModel = initAppRepository.getInitAppModel();

        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The criteria ask for high power without altitude or bearing. getBestProvider(c,
            // true) considers only enabled providers and returns null when none matches, and then
            // the network provider is used.
            Criteria c = new Criteria();
            c.setAltitudeRequired(false);
            c.setBearingRequired(false);
            c.setCostAllowed(true);
            c.setPowerRequirement(Criteria.POWER_HIGH);
            String providerName = locationManager.getBestProvider(c, true);
            if (providerName == null)
                providerName = LocationManager.NETWORK_PROVIDER;

            // Updates arrive no more often than every 10000 ms, and only after a move of at least
            // 10 m; they go to onLocationChanged.
            locationManager.requestLocationUpdates(providerName, 10000, 10, this);
            // Seeds the stored user's coordinates from the last cached fix, if there is one, so
            // they are current before the first update arrives.
            Location myLocation = locationManager.getLastKnownLocation(providerName);
            if (myLocation != null) {
                userModel = new UserRepository(getApplicationContext()).getUser();
                userModel.setLongitude(myLocation.getLongitude());
                userModel.setLatitude(myLocation.getLatitude());
                userRepository.update(userModel);
            }

            initTimerToSendLocations();
            initTimerToSendAlive();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and all of its setup again.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        handleNewLocation(location);
    }

    /**
     * Keeps two copies of each fix: locationModel, with accuracy and a timestamp, for upload, and
     * the stored user's coordinates, date and location type NORMAL. The user is read again from
     * the repository first, so the update starts from the stored copy and not the one loaded in
     * onCreate, and the field then holds that fresh user for the upload methods.
     */
    private void handleNewLocation(Location location) {
        try {
            locationModel = new LocationModel();
            locationModel.setLatitude(location.getLatitude());
            locationModel.setLongitude(location.getLongitude());
            locationModel.setAccuracy(location.getAccuracy());
            locationModel.setTimeStamp(Helper.mobileDateFormat(System.currentTimeMillis()));
            isToSend = true;

            userModel = new UserRepository(getApplicationContext()).getUser();

            userModel.setLatitude(location.getLatitude());
            userModel.setLongitude(location.getLongitude());
            userModel.setLocationDate(new Date());
            userModel.setLocationType("NORMAL");
            userRepository.update(userModel);
        }
        catch (Exception ex) {
            Helper.reportException(ex,userModel);
            Log.e(TAG, "handleNewLocation: ", ex);
        }
    }

    private void initTimerToSendLocations() {
        try {
            myHandler1 = new Handler();
            // scanInterval is in seconds: 30 gives 30000 ms, and zero or a negative value leaves
            // the timer unscheduled. The delay is fixed here, so a later change to the interval
            // only takes effect when the service is created again.
            int delay = initAppModel.getScanInterval() * 1000;
            if (delay > 0) {
                myRunnable1 = new Runnable() {
                    @Override
                    public void run() {
                        // A tick uploads only when a fix exists, the current time is inside the
                        // scan window and a new fix has arrived since the last send; the timestamp
                        // is reset to the send time.
                        if (LocationManagerService.this.locationModel != null) {
                            if (checkTimeInterval()) {
                                if (isToSend) {
                                    locationModel.setTimeStamp(Helper.mobileDateFormat(System.currentTimeMillis()));
                                    postLocationToServer(locationModel);
                                    isToSend = false;
                                }
                            }
                        }

                        // The runnable reposts itself on every tick, whatever the checks gave, so
                        // the timer runs until onDestroy removes it.
                        myHandler1.postDelayed(this, delay);
                    }
                };
                myHandler1.postDelayed(myRunnable1, delay);
            }

        } catch (Exception ex) {
            Helper.reportException(ex,userModel);
            Log.e(TAG, "initTimerToSendLocations: ", ex);
        }
    }

    private void initTimerToSendAlive() {
        try {
            myHandler2 = new Handler();
            // aliveInterval is in minutes: 5 gives 60 * 5 * 1000 = 300000 ms, and zero or a
            // negative value disables the heartbeat.
            int delay = 60 * initAppModel.getAliveInterval() * 1000;
            if (delay > 0) {
                myRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        postDriverAlive();
                        myHandler2.postDelayed(this, delay);
                    }
                };
                myHandler2.postDelayed(myRunnable2, delay);
            }

        } catch (Exception ex) {
            Helper.reportException(ex,userModel);
            Log.e(TAG, "initTimerToSendAlive: ", ex);
        }
    }

    /**
     * Sends one location as a one-item JSON list with the token as a multipart request; with no
     * network, or when the request fails, it is stored in the local repository.
     */
    private void postLocationToServer(LocationModel locationModel) {
        try {
            // Without a user there is no token or base URL, so the fix is dropped and not stored.
            if (userModel == null)
                return;

            if (Helper.isNetworkConnected(LocationManagerService.this)) {
                ArrayList<LocationModel> items = new ArrayList<>();
                items.add(locationModel);
                Gson gsonObj = new Gson();
                String jsonStr = gsonObj.toJson(items);
                Map<String, StringBody> jsonMap = new HashMap<>();
                try {
                    // Concatenating with an empty string turns a null token into the text "null"
                    // instead of throwing.
                    jsonMap.put("token", new StringBody(userModel.getToken() + "", ContentType.APPLICATION_JSON));
                    jsonMap.put("locationList", new StringBody(new String(jsonStr.getBytes("UTF-8"), "UTF-8"), ContentType.APPLICATION_JSON));
                } catch (
                        UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                MultiPartRequest jsonObjectRequest = new MultiPartRequest(
                        userModel.getBaseUrl() + "mobile/driver_api/save_driver_location",
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                Log.e(TAG + ", error", error.toString());
                                // Not sent: kept on the phone as when offline.
                                saveDataLocally(locationModel);

                            }
                        }, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG + ", response" + 101, response);
                        DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                        // A reply other than OK is only logged; unlike a network error, it does
                        // not cause the location to be stored locally.
                        if (dataResponse.getStatus().equals("OK")) {
                            Log.d(TAG, TAG + " Location sent " + locationModel.getTimeStamp());
                        } else if (dataResponse.getMessage() != null) {
                            Log.e(TAG, "Uploader failed, " + dataResponse.getMessage());
                        }
                    }
                }, null, null, jsonMap);

                // The queue sends the request asynchronously, so the listeners above run after
                // this method has returned.
                RequestQueue.getInstance(LocationManagerService.this).addToRequestQueue(jsonObjectRequest);
            }
            else {
                saveDataLocally(locationModel);
            }
        }
        catch (Exception ex) {
            Helper.reportException(ex,userModel);
            Log.e(TAG, "postLocationToServer: ", ex);
        }
    }

    /**
     * Called for offline and failed uploads; each call adds one repository row for the fix.
     */
    private void saveDataLocally(LocationModel locationModel) {
        locationRepository.create(locationModel);
        Log.d(TAG, TAG + " Location saved locally " + locationModel.getTimeStamp());
    }

    private boolean checkTimeInterval() {
        try {
            // The settings are read again on every tick, so changes to the scan behavior or times
            // apply without restarting the service, unlike the intervals.
            initAppModel = initAppRepository.getInitAppModel();
            if (initAppModel != null) {
                // ALWAYS allows sending at any time, and SCHEDULED needs both a start and an end
                // time; any other behavior, a missing time or an exception returns false.
                if (initAppModel.getScanBehavior().equals("ALWAYS")) {
                    return true;
                } else {
                    if ((initAppModel.getStartTime() != null) && (initAppModel.getEndTime() != null) && initAppModel.getScanBehavior().equals("SCHEDULED")) {
                        Calendar now = Calendar.getInstance();
                        Calendar startCal = initAppModel.getStart();
                        Calendar endCal = initAppModel.getEnd();

                        // Window spans midnight: shift one end by a day
                        if (endCal.before(startCal)) {
                            // With start 22:00 and end 06:00 on the same day: at 23:00 now is
                            // after start, so end moves to 06:00 of the next day; at 02:00 start
                            // moves back to 22:00 of the day before. Both times then pass the
                            // check below.
                            if (now.after(startCal)) {
                                endCal.add(Calendar.DATE, 1);
                            } else {
                                startCal.add(Calendar.DATE, -1);
                            }
                        }

                        // Both comparisons are strict, so the exact start or end instant counts as
                        // outside the window.
                        if (now.after(startCal) && now.before(endCal)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Helper.reportException(ex,userModel);
            Log.e(TAG, "checkTimeInterval: ", ex);
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {

        // Kept in its own try so a failure to unregister is reported and the updates and timers
        // below are still removed.
        try {
            Helper.hideGPSOffNotification(this);
            this.unregisterReceiver(providerReceiver);
        }
        catch (Exception ex) {
            Helper.reportException(ex,userModel);
        }

        // locationManager is still null when onCreate stopped early, before it was assigned.
        if (locationManager != null)
            locationManager.removeUpdates(this);

        // A handler or runnable stays null when onCreate stopped early or when an interval
        // disabled its timer.
        if (myHandler1 != null && myRunnable1 != null)
            myHandler1.removeCallbacks(myRunnable1);

        if (myHandler2 != null && myRunnable2 != null)
            myHandler2.removeCallbacks(myRunnable2);

        super.onDestroy();
    }

    /**
     * The three provider callbacks are empty; GPS changes are followed through providerReceiver
     * instead.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Posts a heartbeat with the token, the GPS state and a timestamp. Unlike locations, nothing
     * is kept when offline or when the request fails; errors are only logged.
     */
    private void postDriverAlive() {
        try {
            if (userModel == null)
                return;

            if (Helper.isNetworkConnected(LocationManagerService.this)) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        userModel.getBaseUrl() + "mobile/driver_api/save_driver_alive",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(TAG + ", response", response);

                                DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                if (!dataResponse.getStatus().equals("OK")) {
                                    if (dataResponse.getStatus().equals("FAIL")) {
                                        Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                    } else {
                                        Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                    }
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
                        Map<String, String> params1 = new HashMap<>();
                        params1.put("token", userModel.getToken());
                        params1.put("gps", Helper.isGPSEnabled(LocationManagerService.this) ? "1" : "0");
                        params1.put("timestamp", Helper.mobileDateFormat(System.currentTimeMillis()));
                        return params1;
                    }
                };

                // Each attempt times out after 60000 ms, with Volley's default retry count and
                // backoff multiplier.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                RequestQueue.getInstance(LocationManagerService.this).addToRequestQueue(stringRequest);
            }
        }
        catch (Exception ex) {
            Helper.reportException(ex,userModel);
            Log.e(TAG, "postDriverAlive: ", ex);
        }
    }
}
