/*
 * Receives Firebase Cloud Messaging callbacks and turns them into delivery offers, offer removals,
 * system notifications and token uploads. onMessageReceived loads the stored user into a field and
 * passes the message to handleNotification, which reads the nested "data" object. A "drivers" list
 * marks an offer that is reported to the server as received and, unless force-assigned, opened in
 * the express screen. A "remove_notification" action reports stored offers as timed out, tells
 * open screens to close through a local broadcast, and deletes the rows. showNotification builds a
 * notification from the payload, and onNewToken passes a refreshed token with the stored user to
 * Helper.
 */
package com.zalronix.dots_driver.FCM;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.LauncherActivity;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.OrderNotificationRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.NotificationResponse;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.Notification;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.services.LocationManagerService;
import com.zalronix.dots_driver.services.LocationUpdatesService;
import com.zalronix.dots_driver.utilities.Helper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    private static final String SERVICE_TYPE_EXPRESS = "EXPRESS_DELIVERY";
/**
 * Reloaded from the repository at the start of each onMessageReceived and onNewToken call and read
 * by handleNotification; it stays null when no user is stored, which makes handleNotification skip
 * driver matching.
 */
private UserModel userModel = null;
private UserRepository userRepository;
private static final int REQUEST_CODE_PERMISSIONS = 2;

    boolean isBackup = false;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        userRepository = new UserRepository(this);
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        try {
            // The user is loaded before handling so driver matching and server URLs use the
            // current login. Only JSONException is caught here, which covers a payload without a
            // nested "data" object.
            userModel = userRepository.getUser();
            handleNotification(remoteMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the string form of the data map and reads its nested "data" object, which is
     * required: getJSONObject throws JSONException when it is missing. Messages with "drivers" are
     * offers; messages without it are checked for a "remove_notification" action, and any other
     * message is ignored.
     */
    private void handleNotification(RemoteMessage remoteMessage) throws JSONException {
        List<Integer> driversIds = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(String.valueOf(remoteMessage.getData()));
        JSONObject data = jsonObject.getJSONObject("data");
        OrderNotificationRepository notificationRepository = new OrderNotificationRepository(getApplicationContext());

        // A "drivers" key decides the branch, so an offer message must never use the action path
        // even if it also carries "action".
        if (data.has("drivers")) {
            JSONArray driversData = data
                    .getJSONArray("drivers");
            JSONObject driver = null;
            try {
                // With no stored user the loop is skipped, driver stays null and the offer is
                // dropped after "drivers" is removed.
                if (userModel != null) {
                    // Collects every driver id and keeps the entry matching this user. Example:
                    // drivers [{id:7},{id:12}] with user id 12 gives driversIds [7, 12] and driver
                    // set to the second entry. If ids repeat, the last match wins.
                    for (int i = 0;i < driversData.length() ; i++){
                        driversIds.add(driversData.getJSONObject(i).getInt("id"));
                        if (driversData.getJSONObject(i)
                                .getInt("id") == userModel.getId()){
                            driver = driversData.getJSONObject(i);
                        }
                    }

                }
            } catch (Exception e) {
                // A failure while reading the array is reported, and driversIds keeps only the ids
                // read before it.
                Helper.reportException(e, userModel);
            }
            // The array is removed before the map conversion, so neither dataMap nor the data
            // object passed on to the express screen carries the other drivers' entries.
            data.remove("drivers");
            // Continues only when this user appears in the drivers list; otherwise the offer is
            // ignored.
            if(driver != null){
                HashMap<String, Object> dataMap = (HashMap<String, Object>) Helper.toMap(data);
                        // A JSON null commission_type falls back to "CASH". Both commission keys
                        // must exist on the driver entry, because JSONObject.get throws when a key
                        // is absent.
                        dataMap.put("commission_type",driver.get("commission_type") != JSONObject.NULL?(driver.get("commission_type")):"CASH");
                        dataMap.put("commission_value",driver.get("commission_value"));
                Log.e("notification_id", ""+dataMap.get("id"));
                // The offer's "id" is copied to "notification_id", which is parsed as an int below
                // and used as the key for later removal.
                dataMap.put("notification_id", dataMap.get("id"));
                // Stored as the list's text form, for example "[7, 12]", and sent in the same form
                // to the server.
                dataMap.put("driversIds", driversIds.toString());
                // parseBoolean yields true only for "true" in any letter case, so any other value
                // counts as false.
                boolean isForceAssign = Boolean.parseBoolean(dataMap.get("force_assign").toString());
                boolean backUp = Boolean.parseBoolean(dataMap.get("backup").toString());
                // Both paths report RECEIVED for every order and show the order notification. Only
                // a non-forced offer also opens the express screen, passing the backup flag.
                if (!isForceAssign) {
                    // "orders" must be a list of maps, each holding an "order_id" whose text form
                    // parses as an int.
                    List<HashMap<String, Object>> orders = (List<HashMap<String, Object>>) dataMap.get("orders");
                    List<Integer> ids = new ArrayList<>();
                    for (int i = 0; i < orders.size(); i++) {
                        ids.add(Integer.parseInt(orders.get(i).get("order_id").toString()));
                    }
                    int notification_id = Integer.parseInt(dataMap.get("notification_id").toString());
                    Helper.showOrderNotification(getApplicationContext(), orders.size());
                    // The path is appended directly to the base URL, so the stored base URL must
                    // end with a slash.
                    String requestURL = userModel.getBaseUrl() + "mobile/driver_api/save_notification_response";
                    Helper.postRespondNotification(getApplicationContext(), requestURL, userModel.getToken(), ids, notification_id, NotificationResponse.RECEIVED, driversIds.toString(), null);
                    Helper.openExpressActivity(getApplicationContext(), dataMap, data, notificationRepository,backUp);
                } else {
                    List<HashMap<String, Object>> orders = (List<HashMap<String, Object>>) dataMap.get("orders");
                    List<Integer> ids = new ArrayList<>();
                    for (int i = 0; i < orders.size(); i++) {
                        ids.add(Integer.parseInt(orders.get(i).get("order_id").toString()));
                    }
                    int notification_id = Integer.parseInt(dataMap.get("notification_id").toString());
                    Helper.showOrderNotification(getApplicationContext(), orders.size());
                    String requestURL = userModel.getBaseUrl() + "mobile/driver_api/save_notification_response";
                    Helper.postRespondNotification(getApplicationContext(), requestURL, userModel.getToken(), ids, notification_id, NotificationResponse.RECEIVED, driversIds.toString(), null);
                }
            }
        }else{
            // Only the "remove_notification" action is handled; any other action, or none, is
            // ignored.
            if(data.has("action")){
                if("remove_notification".equals(data.getString("action"))){
                    if(data.has("notification_id")){
                        String notificationId = data.getString("notification_id");
                        // Each stored row for this notification holds one order id, and the ids
                        // are collected for the TIME_OUT report.
                        List<Notification> notifications = notificationRepository.getByNotificationId(notificationId);
                        if(notifications.size() > 0){
                            List<Integer> ordersIds = new ArrayList<>();
                            for (Notification notification : notifications) {
                                ordersIds.add(notification.getOrderId());
                            }
                            // Screens registered for "finish_activity" get the notification id so
                            // they can close the matching offer.
                            Intent localBroadcastIntent = new Intent(
                                    "finish_activity"
                            );
                            localBroadcastIntent.putExtra("notification_id", notificationId);
                            // The steps run in order: report TIME_OUT, broadcast, then delete the
                            // rows. If one throws, for example when notificationId is not numeric,
                            // the later steps are skipped and the rows stay stored. driversIds is
                            // always empty on this path, so "[]" is sent.
                            try {
                                String requestURL = userModel.getBaseUrl() + "mobile/driver_api/save_notification_response";
                                Helper.postRespondNotification(getApplicationContext(), requestURL, userModel.getToken(), ordersIds, Integer.parseInt(notificationId), NotificationResponse.TIME_OUT, driversIds.toString(), null);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                        localBroadcastIntent);
                                notificationRepository.deleteByNotificationId(notificationId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            // With no stored rows there is nothing to report or close, so only the
                            // delete runs.
                            notificationRepository.deleteByNotificationId(notificationId);
                        }

                    }else{
                        Log.e("MQTT_MESSAGE_ERROR", data.toString());
                    }
                }
            }
        }


    }
    /**
     * Builds a system notification from the notification and data payloads. Empty title or content
     * means "do not show", and the check after data processing relies on that. With a stored user
     * it may also refresh init-app settings and report receipt to a notification log. Any
     * exception is reported and logged, and nothing is shown.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        String notificationTitle = "";
        String notificationContent = "";
        String type = null;
        String next_screen = null;
        String log_id = null;
        try{
            if(remoteMessage.getNotification() != null) {
                notificationTitle = remoteMessage.getNotification().getTitle();
                notificationContent = remoteMessage.getNotification().getBody();
            }
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> data = remoteMessage.getData();
                type = data.get("type");
                next_screen = data.get("next_screen");
                // derive next_screen from type when it is not given
                if(next_screen == null && type != null) {
                    if (type.equals("morning")) {
                        next_screen = "nav_load_orders";
                    } else if (type.equals("hourly") || type.equals("evening")) {
                        next_screen = "nav_ongoing";
                    }
                }
                log_id = data.get("log_id");

                // Data-payload title and body replace the notification payload only when both are
                // present.
                if (data.get("title") != null && data.get("body") != null) {
                    notificationTitle = data.get("title");
                    notificationContent = data.get("body");
                }

                UserModel user = new UserRepository(this).getUser();
                if (user != null) {
                    String employee_id = data.get("employee_id");
                    String token = user.getToken();
                    Integer user_id = user.getId();
                    // True when no employee_id is sent or it equals the user's id. A non-numeric
                    // employee_id throws NumberFormatException, which the outer catch turns into a
                    // report and no notification.
                    boolean isForThisUser = employee_id == null || user_id == Integer.parseInt(employee_id);
                    String admin_task = data.get("admin_task");
                    // The "update_location_settings" task reloads the init-app settings from the
                    // server and restarts location tracking. This runs even when the message is
                    // addressed to another user.
                    if (admin_task != null && admin_task.equals("update_location_settings")) {
                        String version = "";
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            // If the package lookup fails, appVersion is sent as an empty string.
                            version = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        // The URI builder encodes each query parameter, so token and version
                        // values need no manual escaping.
                        String initAppRequestLink =
                                Uri.parse(user.getBaseUrl() + "mobile/driver_api/init_app?").buildUpon()
                                        .appendQueryParameter("token", user.getToken())
                                        .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                                        .appendQueryParameter("appVersion", version)
                                        .appendQueryParameter("language", getResources().getConfiguration().locale.getLanguage())
                                        .build().toString();
                        StringRequest request = new StringRequest(Request.Method.GET, initAppRequestLink,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            DataResponse dataResponse =
                                                    new ResponseDeserializer()
                                                            .deserializeResponse(response);
                                            // Only an "OK" status is stored; other statuses are
                                            // silently ignored.
                                            if (dataResponse.getStatus().equals("OK")) {
                                                // The payload is round-tripped through JSON so Gson
                                                // can map its generic structure onto InitAppModel.
                                                String jsonString = new Gson().toJson(dataResponse.getPayload());
                                                InitAppModel model = new Gson().fromJson(jsonString,
                                                        new TypeToken<InitAppModel>() {
                                                        }.getType());
                                                InitAppRepository repository = new InitAppRepository(MyFirebaseMessagingService.this);
                                                // Deleting first keeps a single init-app record
                                                // after create.
                                                repository.deleteAll();
                                                repository.create(model);
                                                // Above Android P, background location must also be
                                                // granted before tracking is restarted. Without
                                                // every required permission, the new settings are
                                                // stored but no service is restarted.
                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                                    if (ActivityCompat.checkSelfPermission(MyFirebaseMessagingService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                                            && ActivityCompat.checkSelfPermission(MyFirebaseMessagingService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                                            && ActivityCompat.checkSelfPermission(MyFirebaseMessagingService.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                                                    ) {
                                                        // Both services are stopped before one is started,
                                                        // so only one kind of location service runs
                                                        // afterwards.
                                                        MyFirebaseMessagingService.this.stopService(new Intent(MyFirebaseMessagingService.this, LocationUpdatesService.class));
                                                        MyFirebaseMessagingService.this.stopService(new Intent(MyFirebaseMessagingService.this, LocationManagerService.class));
                                                        // When Play services are available,
                                                        // LocationUpdatesService is chosen; otherwise
                                                        // LocationManagerService is started or scheduled.
                                                        if (Helper.checkPlayServices(MyFirebaseMessagingService.this, true)) {
                                                            //Start of restart service
                                                            Helper.startOrScheduleLocationService(MyFirebaseMessagingService.this, LocationUpdatesService.class);
                                                            //End of restart service
                                                        } else {
                                                            Helper.startOrScheduleLocationService(MyFirebaseMessagingService.this, LocationManagerService.class);
                                                        }
                                                    }
                                                } else {
                                                    if (ActivityCompat.checkSelfPermission(MyFirebaseMessagingService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                                            && ActivityCompat.checkSelfPermission(MyFirebaseMessagingService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                                    ) {
                                                        MyFirebaseMessagingService.this.stopService(new Intent(MyFirebaseMessagingService.this, LocationUpdatesService.class));
                                                        MyFirebaseMessagingService.this.stopService(new Intent(MyFirebaseMessagingService.this, LocationManagerService.class));
                                                        if (Helper.checkPlayServices(MyFirebaseMessagingService.this, true)) {
                                                            //Start of restart service
                                                            Helper.startOrScheduleLocationService(MyFirebaseMessagingService.this, LocationUpdatesService.class);
                                                            //End of restart service
                                                        } else {
                                                            Helper.startOrScheduleLocationService(MyFirebaseMessagingService.this, LocationManagerService.class);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure in parsing, storing or restarting is
                                            // reported with the user, and the notification flow is
                                            // not affected.
                                            Helper.reportException(e, user);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network errors are only logged; the stored settings stay as they
                                // were.
                                Log.w("VolleyHelper: ", error);
                            }
                        });
                        // 60000 ms timeout, one retry and a backoff multiplier of 1, so there are
                        // at most two attempts of about 60 seconds each.
                        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
                        // The request runs asynchronously, so the settings update finishes after
                        // this method has returned.
                        RequestQueue.getInstance(this).addToRequestQueue(request);
                    }

                    // The receipt report uses the current time in GMT. Typed messages go to the
                    // driver log endpoint with receiving_driver_id. Untyped ones go to the common
                    // custom-log endpoint with receiving_employee_id.
                    if(log_id != null) {
                        JSONObject postData = new JSONObject();

                        try {
                            final long currentTimestamp = System.currentTimeMillis();
                            postData.put("received_timestamp_gmt", Helper.mobileDateFormatInGMT(currentTimestamp));
                            if(type != null) {
                                postData.put("receiving_driver_id", user_id);
                            }else{
                                postData.put("receiving_employee_id", user_id);
                            }
                        } catch (JSONException e) {
                            // If building the body fails, the partly filled JSON is still posted.
                            e.printStackTrace();
                        }

                        String requestURL = user.getBaseUrl() + "mobile/common_api/update_custom_notification_log";
                        if(type != null) {
                            requestURL = user.getBaseUrl() + "mobile/driver_api/update_notification_log";
                        }
                        Helper.postUpdateNotificationLog(this, requestURL, token, log_id, postData.toString());
                    }
                    // Blanking the title suppresses display only; the log report and admin task
                    // above have already run.
                    if (!isForThisUser) {
                        notificationTitle = "";
                    }
                } else {
                    // For a logged-out device, the notification is shown only when
                    // show_if_logged_out parses as true. A missing value counts as false.
                    String show_if_logged_out = data.get("show_if_logged_out");
                    if (show_if_logged_out == null || (show_if_logged_out != null && !Boolean.parseBoolean(show_if_logged_out))) {
                        notificationTitle = "";
                    }
                }
            }
            // Both texts must be non-empty for anything to be posted.
            if (!notificationTitle.equals("") && !notificationContent.equals("")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String channelId = "dots_fcm_service";
                // A channel is required from Android O. Creating it again with the same id on each
                // message does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String notificationServiceTitle = getString(R.string.notification_service_title);
                    NotificationChannel channel = new NotificationChannel(
                            channelId,
                            notificationServiceTitle,
                            NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setColor(getResources().getColor(R.color.colorPrimary))
                                .setContentTitle(notificationTitle)
                                .setContentText(notificationContent)
                                .setSound(defaultSoundUri)
                                .setAutoCancel(true);

                // A tap action is attached only when there is something to route on; otherwise
                // tapping just dismisses the notification.
                if (log_id != null || type != null || next_screen != null) {
                    Intent intent = new Intent(this, LauncherActivity.class);
                    // A unique action keeps each Intent distinct, so PendingIntents created for
                    // different messages are not treated as the same one and each keeps its own
                    // extras.
                    intent.setAction(Long.toString(System.currentTimeMillis()));
                    if (next_screen != null) {
                        intent.putExtra("next_screen", next_screen);
                    }
                    if (type != null) {
                        intent.putExtra("notification_type", type);
                    }
                    if(log_id != null) {
                        intent.putExtra("log_id", log_id);
                    }
                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // FLAG_ONE_SHOT lets the PendingIntent fire once; the random request code
                        // further separates it from earlier ones.
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), Helper.getRandomInt(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), Helper.getRandomInt(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    }

                    notificationBuilder.setContentIntent(pendingIntent);
                }

                // Typed notifications use the tag package name + type with id 1, so a new
                // "morning" message replaces the previous "morning" one. Untyped ones get a random
                // id and stack.
                if(type != null) {
                    String appPackageName;
                    try{
                        appPackageName = getPackageName();
                    }catch (Exception e){
                        UserModel userModel = new UserRepository(this).getUser();
                        Helper.reportException(e, userModel);
                        // Falls back to the package name stored in string resources.
                        appPackageName = getResources().getString(R.string.app_package_name);
                    }
                    notificationManager.notify(appPackageName + type, 1, notificationBuilder.build());
                }else{
                    notificationManager.notify(Helper.getRandomInt(), notificationBuilder.build());
                }
            }

        }catch (Exception e){
            UserModel userModel = new UserRepository(this).getUser();
            Helper.reportException(e, userModel);
            Log.e(TAG, "FCM message: ", e);
        }
    }


    /**
     * A refreshed token is passed on only when a user is stored; with no login it is logged and
     * not sent from here.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "new token: " + token);
        userRepository = new UserRepository(this);
        userModel = userRepository.getUser();
        if (userModel != null) {
            Helper.sendNotificationTokenToServer(token,this, userModel);
        }
    }
}
