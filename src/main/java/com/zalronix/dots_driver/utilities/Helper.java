/*
 * Static helpers for a driver app. They build dialogs, send form-encoded POSTs through the shared
 * Volley RequestQueue to endpoints under the signed-in user's base URL, and estimate ETAs from
 * straight-line distance. They also start calls or chats with customers and count them on the
 * stored order, schedule the location service with AlarmManager, post tray notifications, store
 * incoming express orders in a repository and set up an MQTT client. Most network helpers send a
 * token with a 60 second timeout and one retry, and pass failures to reportException instead of
 * throwing. Shared state lives in the default SharedPreferences (REQUEST_DONE,
 * ORDER_LAST_UPDATE_TIME, LANG) and in two static telephony fields that makeCall fills and
 * saveCall reads, so saveCall does nothing until makeCall has registered a listener.
 */
package com.zalronix.dots_driver.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.collection.LruCache;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.ExpressDeliveryActivity;
import com.zalronix.dots_driver.activities.LauncherActivity;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.OrderNotificationRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.NotificationResponse;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.interfaces.ETAResultListener;
import com.zalronix.dots_driver.interfaces.OnNotificationResponse;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.Eta;
import com.zalronix.dots_driver.models.GoogleApi.Data;
import com.zalronix.dots_driver.models.GoogleApi.Element;
import com.zalronix.dots_driver.models.GoogleApi.GoogleApiResponse;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.Notification;
import com.zalronix.dots_driver.models.OnGoingOrders;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.receiver.GeneralBroadcastReceiver;
import com.zalronix.dots_driver.receiver.MyPhoneStateListener;
import com.zalronix.dots_driver.services.LocationManagerService;
import com.zalronix.dots_driver.services.LocationUpdatesService;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; apart from constants, its only mutable state is the telephonyManager
 * and phoneListener pair declared beside saveCall.
 */
public class Helper {
    private static final String TAG = "Helper";
    /**
     * GPS-off and new-order notifications (NEW_ORDERS_NOTIFICATION_ID) share this one id value, so
     * each replaces the other in the tray.
     */
    private static final int GPS_OFF_NOTIFICATION_ID = 87319758;
    private static final String CHANNEL_ID = "MyChannelId";
    private static final int NEW_ORDERS_NOTIFICATION_ID = 87319758;
    /**
     * Request code handed to startResolutionForResult in displayLocationSettingsRequest; the
     * Activity passed there gets the user's answer to the location-settings dialog in
     * onActivityResult under 8000.
     */
    private static final int REQUEST_CHECK_SETTINGS = 8000;
    /**
     * Request code for the Play services error dialog shown by checkPlayServices; the Activity
     * receives that dialog's outcome in onActivityResult under 9000.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final static int NOTIFICATION_ID = 1;

    /**
     * Fetches the image through the app-wide Volley ImageLoader and puts it into imageView when it
     * arrives, hiding the optional progress indicator on success or on a network error. The fetch
     * is asynchronous, so the method returns before the bitmap is set, and any exception while
     * setting up the request is reported and swallowed.
     */
    public static void loadImageURL(final Context context, String imageURL, final ImageView imageView, final ProgressBar indicator) {
        try {
            NetworkImageView nv = new NetworkImageView(context);
            if (imageURL != null) {
                ImageLoader imageLoader = RequestQueue.getInstance(context).getImageLoader();
                imageLoader.get(imageURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        try {
                            // ImageLoader first calls onResponse right away with isImmediate true
                            // and a null bitmap when the image is not cached, then again once it
                            // arrives; the null check skips that first call, so the indicator
                            // keeps showing until real pixels exist.
                            if (response.getBitmap() != null) {
                                if (indicator != null)
                                    indicator.setVisibility(View.GONE);
                                imageView.setImageBitmap(response.getBitmap());
                            }
                        } catch (Exception exception) {
                            reportException(exception,new UserRepository(context).getUser());
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (indicator != null)
                            indicator.setVisibility(View.GONE);
                    }
                });

                nv.setImageUrl(imageURL, imageLoader);
            } else {
                // With no URL there is nothing to fetch, so the indicator is hidden straight away
                // and imageView keeps whatever it already shows.
                indicator.setVisibility(View.GONE);
                nv.setVisibility(View.VISIBLE);
            }
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            exception.printStackTrace();
        }
    }

    /**
     * Replaces the caller's progress dialog with a new indeterminate one carrying message,
     * dismissing the old one first so two never stack. The new dialog is returned unshown, and the
     * caller calls show(). If the Activity is finishing, the passed dialog comes back as it was;
     * if context is not an Activity, the cast throws, the error is reported and null is returned.
     */
    public static ProgressDialog getProgressDialog(ProgressDialog progressDialog, final Context context, String message) {
        try {
            if (!((Activity) context).isFinishing()) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(message);
            }
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            Log.e(TAG, "getProgressDialog: ", exception);
            progressDialog = null;
        }

        return progressDialog;
    }

    /**
     * Shows a one-button alert after dismissing the caller's previous alert, with an info icon
     * when hasInfoIcon is true and a warning icon otherwise. canceledOnDismiss goes to
     * setCancelable, so false makes back-press and outside taps leave the dialog open. The shown
     * dialog is returned for the caller to pass back next time. A finishing Activity returns the
     * old reference, and any exception returns null, for example a non-Activity context or a null
     * Boolean being unboxed.
     */
    public static AlertDialog alertDialog(AlertDialog alertDialog, final Context context, int themeId
            , String title, String message, Boolean canceledOnDismiss, String buttonMessage, DialogCallbackInterface callback, boolean hasInfoIcon) {
        try {
            if (!((Activity) context).isFinishing()) {
                if (alertDialog != null)
                    alertDialog.dismiss();
                int iconRes;
                if(hasInfoIcon){
                     iconRes = R.drawable.ic_info_outline;
                }else{
                    iconRes = R.drawable.warning;
                }
                // show() builds and displays the dialog in one step, so the returned reference is
                // already on screen; pressing the button closes it after the callback runs.
                alertDialog = new AlertDialog.Builder(context, themeId)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(buttonMessage, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null)
                                    callback.run();
                            }
                        })
                        .setCancelable(canceledOnDismiss)
                        .setIcon(iconRes)
                        .show();
            }
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            exception.printStackTrace();
            alertDialog = null;
        }
        return alertDialog;
    }

    /**
     * Same flow and return rules as the overload above, but the icon comes from the theme's
     * alertDialogIcon attribute instead of a chosen drawable.
     */
    public static AlertDialog alertDialog(AlertDialog alertDialog, final Context context, int themeId
            , String title, String message, Boolean canceledOnDismiss, String buttonMessage, DialogCallbackInterface callback) {
        try {
            if (!((Activity) context).isFinishing()) {
                if (alertDialog != null)
                    alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(context, themeId)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(buttonMessage, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null)
                                    callback.run();
                            }
                        })
                        .setCancelable(canceledOnDismiss)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
            }
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            exception.printStackTrace();
            alertDialog = null;
        }
        return alertDialog;
    }

    /**
     * Two-button variant: yesCallback runs from the positive button and noCallback from the
     * negative one, each only when non-null. Dismissal of the previous dialog and the return value
     * follow the one-button overloads.
     */
    public static AlertDialog alertDialog(AlertDialog alertDialog, final Context context, int themeId
            , String title, String message, Boolean canceledOnDismiss, String yesButtonMessage
            , String nButtonMessage, DialogCallbackInterface yesCallback, DialogCallbackInterface noCallback) {
        try {
            if (!((Activity) context).isFinishing()) {
                if (alertDialog != null)
                    alertDialog.dismiss();
                alertDialog = new AlertDialog.Builder(context, themeId)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yesButtonMessage, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (yesCallback != null)
                                    yesCallback.run();
                            }
                        })
                        .setNegativeButton(nButtonMessage, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (noCallback != null)
                                    noCallback.run();
                            }
                        })
                        .setCancelable(canceledOnDismiss)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .show();
            }
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            exception.printStackTrace();
            alertDialog = null;
        }
        return alertDialog;
    }

    /**
     * Posts orderModels as a JSON array to update_order_status, with the last server timestamp and
     * the user's token, allowing one such request in flight at a time. The REQUEST_DONE preference
     * is the guard: a call that finds it false returns without doing anything or telling the
     * caller. An OK reply stores the payload's timestamp and runs onChange; any other status
     * toasts the server message and runs onFail. A network error only toasts and dismisses the
     * dialog, without calling either callback.
     */
    public static void updateOrderStatus(final Context context, final ProgressDialog dialog, final List<OrderVolleyModel> orderModels, final OnUpdateCallback onUpdateCallback) {
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true, so the very first call, made before the key exists, is let
            // through.
            boolean isDone = sharedPreferences.getBoolean("REQUEST_DONE", true);
            if (isDone) {
                // The guard is set before the request is built, so any call arriving while this
                // one is pending reads false and returns early.
                sharedPreferences.edit().putBoolean("REQUEST_DONE", false).commit();
                if (dialog != null) {
                    dialog.setIndeterminate(true);
                    dialog.setMessage(context.getResources().getString(R.string.loading));
                    dialog.show();
                }
                // A null user throws when its base URL is read here; the outer catch then releases
                // the guard and reports the error.
                final UserModel user = (new UserRepository(context)).getUser();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, user.getBaseUrl() + "mobile/driver_api/update_order_status",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    if (dialog != null)
                                        if (!((Activity) context).isFinishing())
                                            dialog.dismiss();

                                    Log.d(TAG + ", response", response);
                                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                    // Release the in-flight request flag
                                    sharedPreferences.edit().putBoolean("REQUEST_DONE", true).apply();
                                    // Only the exact status text OK counts as success; anything
                                    // else, including a differently cased value, takes the failure
                                    // branch.
                                    if (dataResponse.getStatus().equals("OK")) {
                                        LinkedTreeMap map = null;
                                        map = (LinkedTreeMap) dataResponse.getPayload();
                                        // The server's timestamp is saved as
                                        // ORDER_LAST_UPDATE_TIME and sent back as the timestamp
                                        // parameter on the next call, so each request carries the
                                        // time returned by the one before.
                                        String timestamp = map.get("timestamp").toString();
                                        if (timestamp != null) {
                                            sharedPreferences.edit().putString("ORDER_LAST_UPDATE_TIME", timestamp).apply();
                                        }
                                        if (onUpdateCallback != null)
                                            onUpdateCallback.onChange();
                                    } else {
                                        if (dataResponse.getMessage() != null)
                                            Toast.makeText(context, dataResponse.getMessage(), Toast.LENGTH_LONG).show();
                                        if (onUpdateCallback != null)
                                            onUpdateCallback.onFail();
                                    }
                                } catch (Exception exception) {
                                    reportException(exception,user);
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w("VolleyHelper: ", error);
                                // A transport failure must release the guard too, or every later
                                // call would return early until the preference was reset.
                                sharedPreferences.edit().putBoolean("REQUEST_DONE", true).commit();
                                Toast.makeText(context, context.getResources().getString(R.string.warning_internet_isse), Toast.LENGTH_LONG).show();
                                if (dialog != null)
                                    if (!((Activity) context).isFinishing())
                                        dialog.dismiss();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        String last_update = sharedPreferences.getString("ORDER_LAST_UPDATE_TIME", "");
                        params.put("timestamp", last_update);
                        params.put("token", user.getToken());
                        // Gson turns the list into one JSON array string, sent as a single form
                        // field next to the plain token and timestamp fields.
                        params.put("orders", new Gson().toJson(orderModels));
                        return params;
                    }
                };
                // 60 * 1000 = 60000 ms, i.e. a 60 second socket timeout with one retry and no
                // growth of the timeout between attempts.
                final int SOCKET_TIMEOUT_MS = 60 * 1000;
                final int NUM_OF_RETRIES = 1;
                final float TIMEOUT_BACKUP_MULTIPLIER = 1.0f;
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, NUM_OF_RETRIES, TIMEOUT_BACKUP_MULTIPLIER));
                RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
            }
        } catch (Exception exception) {
            // Nothing was queued: the in-flight guard is released again.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("REQUEST_DONE", true).commit();
            reportException(exception,new UserRepository(context).getUser());
            Log.e(TAG, "updateOrderStatus: ", exception);
            if (dialog != null)
                if (!((Activity) context).isFinishing())
                    dialog.dismiss();
        }
    }

    /**
     * Posts the given latitude and longitude for one order to update_location with the user's
     * token. There is no in-flight guard as in updateOrderStatus, so calls can overlap. OK runs
     * onChange, any other status toasts the server message and runs onFail, and a network error
     * only toasts and dismisses the dialog.
     */
    public static void updateLocation(final Context context, final ProgressDialog dialog, OrderModel orderModel, double latitude, double longitude, final OnUpdateCallback onUpdateCallback) {
        try {
            final UserModel user = (new UserRepository(context)).getUser();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, user.getBaseUrl() + "mobile/driver_api/update_location",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if (dialog != null)
                                    if (!((Activity) context).isFinishing())
                                        dialog.dismiss();

                                Log.e(TAG + ", response", response);
                                DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                if (dataResponse.getStatus().equals("OK")) {
                                    if (onUpdateCallback != null)
                                        onUpdateCallback.onChange();
                                } else {
                                    if (dataResponse.getMessage() != null)
                                        Toast.makeText(context, dataResponse.getMessage(), Toast.LENGTH_LONG).show();
                                    if (onUpdateCallback != null)
                                        onUpdateCallback.onFail();
                                }
                            } catch (Exception exception) {
                                reportException(exception,user);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w("VolleyHelper: ", error);
                            Toast.makeText(context, context.getResources().getString(R.string.warning_internet_isse), Toast.LENGTH_LONG).show();
                            if (dialog != null)
                                if (!((Activity) context).isFinishing())
                                    dialog.dismiss();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", user.getToken());
                    params.put("latitude", String.valueOf(latitude));
                    params.put("longitude", String.valueOf(longitude));
                    // orderModel is read here at send time, so a change to its id made after the
                    // call but before Volley sends is what reaches the server.
                    params.put("order_id", String.valueOf(orderModel.getId()));
                    return params;
                }
            };
            final int SOCKET_TIMEOUT_MS = 60 * 1000;
            final int NUM_OF_RETRIES = 1;
            final float TIMEOUT_BACKUP_MULTIPLIER = 1.0f;
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, NUM_OF_RETRIES, TIMEOUT_BACKUP_MULTIPLIER));
            RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            Log.e(TAG, "updateOrderStatus: ", exception);
            if (dialog != null)
                if (!((Activity) context).isFinishing())
                    dialog.dismiss();
        }
    }

    /**
     * Formats epoch milliseconds as day/month/year and time in GMT whatever the device zone; the
     * hour pattern is H, so hour 9 prints as 9, while mobileDateFormat prints 09.
     */
    public static String mobileDateFormatInGMT(long timestampLong) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy H:mm:ss", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(timestampLong);
    }

    /**
     * Compresses the drawable's bitmap to WEBP at quality 80 and returns the bytes. Only a
     * BitmapDrawable works; any other Drawable subclass fails the cast with ClassCastException.
     */
    public static byte[] getFileDataFromDrawable(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Records a customer call for orderId on save_call_customer with its duration and a timestamp.
     * The parameters are built when this method runs, so the timestamp is the moment of this call
     * in the device's zone, not the send time. A null user sends nothing, and the reply is only
     * logged, so callers get no result either way.
     */
    public static void saveCustomerCall(final Context context, final int orderId, final UserModel user, final long duration) {
        try {
            if (user != null) {
                final Map<String, String> params = new HashMap<>();
                // Concatenating with the empty string turns a null token into the text null
                // instead of a null map value.
                params.put("token", "" + user.getToken());
                params.put("duration", "" + duration);
                params.put("timestamp", mobileDateFormat(System.currentTimeMillis()));
                params.put("orderId", "" + orderId);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, user.getBaseUrl() + "mobile/driver_api/save_call_customer",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                    if (dataResponse.getStatus().equals("OK")) {
                                        Log.d(TAG, "onResponse: save customer call success");
                                    } else {
                                        Log.e(TAG, "onResponse: Failed to save customer call");
                                    }
                                } catch (Exception exception) {
                                    reportException(exception,user);
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w("VolleyHelper: ", error);
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return params;
                    }
                };
                final int SOCKET_TIMEOUT_MS = 60 * 1000;
                final int NUM_OF_RETRIES = 1;
                final float TIMEOUT_BACKUP_MULTIPLIER = 1.0f;
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, NUM_OF_RETRIES, TIMEOUT_BACKUP_MULTIPLIER));
                RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
            }
        } catch (Exception exception) {
            reportException(exception,user);
            Log.e(TAG, "saveCustomerCall: ", exception);
        }
    }

    /**
     * Forwards one analytics event; a null FirebaseAnalytics skips logging, and any exception from
     * the SDK is reported instead of reaching the caller.
     */
    public static void logEvent(FirebaseAnalytics firebaseAnalytics, String eventName, Bundle params, UserModel userModel) {
        if (firebaseAnalytics != null) {
            try {
                firebaseAnalytics.logEvent(eventName, params);
            } catch (Exception e) {
                reportException(e, userModel);
            }
        }
    }

    /**
     * Sends the exception to Crashlytics as a non-fatal and logs it; if recording itself fails,
     * that error is only logged, so the catch blocks across this class can call it without risking
     * a second throw.
     */
    public static void reportException(Exception exception, UserModel userModel) {
        try {
            FirebaseCrashlytics.getInstance().recordException(exception);
            Log.e(TAG, "reportException: ", exception);
        } catch (Exception e) {
            Log.e(TAG, "reportException: ", e);
        }
    }

    /**
     * Same reporting as the two-argument overload, for callers with no user at hand.
     */
    public static void reportException(Exception exception) {
        try {
            FirebaseCrashlytics.getInstance().recordException(exception);
            Log.e(TAG, "reportException: ", exception);
        } catch (Exception e) {
            Log.e(TAG, "reportException: ", e);
        }
    }

    /**
     * Estimates travel time and road distance between the order's customer coordinates and the
     * user's stored position, and hands both as display strings to etaResultListener before
     * returning. No network is used: the Haversine straight-line distance is stretched by 1.25 and
     * driven at 40 km/h. With a null user the listener is never called, unlike getGoogleETA, which
     * reports nulls.
     */
    public static void getETA(final Context context, final UserModel user, OrderModel orderModel, final ETAResultListener etaResultListener) {
            if(user!=null) {
                Double distance = Haversine(orderModel.getLatitude(), orderModel.getLongitude(), user.getLatitude(), user.getLongitude());
                distance = distance * 1.25d;  //switch from air distance,KM,  to road distance , KM
                // Worked example: 8 km in a straight line becomes 10 km by road, and 10 × 60 / 40
                // gives 15 minutes, shown as 15 followed by the minutes string.
                Double estimatedTimeMinutes = ((distance * 60) / 40);  // minutes at an average speed of 40 km/h

                String eta;
                if (estimatedTimeMinutes < 60) {
                    eta = estimatedTimeMinutes.intValue()+ " "+  context.getResources().getString(R.string.minutes);
                } else {
                    // From 60 minutes up, the whole minutes are shown as hours with one decimal:
                    // 48 km straight becomes 60 km by road and 90 minutes, and 90 / 60.0 formats
                    // as 1.5. The default locale chooses the decimal separator.
                    eta = String.format("%.1f", (estimatedTimeMinutes.intValue() / 60.0)) + " "+  context.getResources().getString(R.string.hours);
                }
                // The distance text is the road distance cut down to whole kilometres, so 9.9 km
                // shows as 9.
                etaResultListener.onETAResult(eta, distance.intValue() + " "+  context.getResources().getString(R.string.km));
         }

    }

    /**
     * Same estimate and rules as getETA, but measured from the order's store coordinates to the
     * user, for the leg to the pickup point.
     */
    public static void getStoreETA(final Context context, final UserModel user, OrderModel orderModel, final ETAResultListener etaResultListener) {
        if(user!=null) {
            Double distance = Haversine(orderModel.getStoreLatitude(), orderModel.getStoreLongitude(), user.getLatitude(), user.getLongitude());
            distance = distance * 1.25d;  //switch from air distance,KM,  to road distance , KM
            Double estimatedTimeMinutes = ((distance * 60) / 40);  // minutes at an average speed of 40 km/h

            String eta;
            if (estimatedTimeMinutes < 60) {
                eta = estimatedTimeMinutes.intValue() + " " + context.getResources().getString(R.string.minutes);
            } else {
                eta = String.format("%.1f", (estimatedTimeMinutes.intValue() / 60.0)) + " " + context.getResources().getString(R.string.hours);
            }
            etaResultListener.onETAResult(eta, distance.intValue() + " " + context.getResources().getString(R.string.km));
        }

    }

    /**
     * getETA for an ongoing-order record, using that record's latitude and longitude; units,
     * rounding and null-user behaviour match the OrderModel version.
     */
    public static void getETA(final Context context, final UserModel user, OnGoingOrders order, final ETAResultListener etaResultListener) {
        if(user!=null) {
            Double distance = Haversine(order.getLatitude(), order.getLongitude(), user.getLatitude(), user.getLongitude());
            distance = distance * 1.25d;  //switch from air distance,KM,  to road distance , KM
            Double estimatedTimeMinutes = ((distance * 60) / 40);  // minutes at an average speed of 40 km/h

            String eta;
            if (estimatedTimeMinutes < 60) {
                eta = estimatedTimeMinutes.intValue()+ " "+  context.getResources().getString(R.string.minutes);
            } else {
                eta = String.format("%.1f", (estimatedTimeMinutes.intValue() / 60.0)) + " "+  context.getResources().getString(R.string.hours);
            }
            etaResultListener.onETAResult(eta, distance.intValue() + " "+  context.getResources().getString(R.string.km));
         }

    }

    /**
     * Store-leg variant for ongoing-order records; it reads the record's getLatitude and
     * getLongitude and otherwise follows getStoreETA.
     */
    public static void getStoreETA(final Context context, final UserModel user, OnGoingOrders order, final ETAResultListener etaResultListener) {
        if(user!=null) {
            Double distance = Haversine(order.getLatitude(), order.getLongitude(), user.getLatitude(), user.getLongitude());
            distance = distance * 1.25d;  //switch from air distance,KM,  to road distance , KM
            Double estimatedTimeMinutes = ((distance * 60) / 40);  // minutes at an average speed of 40 km/h

            String eta;
            if (estimatedTimeMinutes < 60) {
                eta = estimatedTimeMinutes.intValue()+ " "+  context.getResources().getString(R.string.minutes);
            } else {
                eta = String.format("%.1f", (estimatedTimeMinutes.intValue() / 60.0)) + " "+  context.getResources().getString(R.string.hours);
            }
            etaResultListener.onETAResult(eta, distance.intValue() + " "+  context.getResources().getString(R.string.km));
        }

    }

    /**
     * Asks APIsImplementation for a routed estimate from the user to the customer and forwards its
     * readable duration and distance texts. The listener gets (null, null) when the user is null,
     * when the element status is not OK, or when the request fails. An exception while reading the
     * reply is reported, and then the listener is not called at all.
     */
    public static void getGoogleETA(final Context context, final UserModel user, OrderModel orderModel, final ETAResultListener etaResultListener) {
        if(user!=null) {
            APIsImplementation.getETA(context, user.getLatitude(), user.getLongitude(), orderModel.getLatitude(), orderModel.getLongitude()
                    , new APIsImplementation.ResponseListener() {
                        @Override
                        public void onResponse(Object response) {
                            try {
                                GoogleApiResponse googleApiResponse = (GoogleApiResponse) response;
                                // One origin and one destination are sent, so the answer sits in
                                // the first element of the first row.
                                Element element = googleApiResponse.getRows().get(0).getElements().get(0);
                                if (element.getStatus().equalsIgnoreCase("OK")) {
                                    Data duration = element.getDuration();
                                    Data distance = element.getDistance();
                                    // A missing duration or distance becomes an empty string
                                    // rather than null, which keeps null in both arguments as the
                                    // failure signal.
                                    etaResultListener.onETAResult(duration == null ? "" : duration.getText(), distance != null ? distance.getText() : "");
                                } else {
                                    etaResultListener.onETAResult(null, null);
                                }
                            } catch (Exception exception) {
                                reportException(exception,user);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            etaResultListener.onETAResult(null, null);
                        }
                    });
        }else{
            etaResultListener.onETAResult(null, null);
        }
    }

    /**
     * Registers a push token for the signed-in user on save_notification_token. user must be
     * non-null, since its token and base URL are read before any request is built. The reply is
     * only logged, so the caller learns nothing about success.
     */
    public static void sendNotificationTokenToServer(final String token, final Context context, final UserModel user) {
        final Map<String, String> params = new HashMap<>();
        params.put("token", "" + user.getToken());
        params.put("notificationToken", token);
        Log.d(TAG + " URL==", user.getBaseUrl());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, user.getBaseUrl() + "mobile/common_api/save_notification_token",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            if (!dataResponse.getStatus().equals("OK")) {
                                Log.e(TAG, "Save failed, " + dataResponse.getStatus());
                            }
                        } catch (Exception exception) {
                            reportException(exception,user);
                            Log.w("VolleyHelper: ", exception);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            Log.w("VolleyHelper: ", error);
                        } catch (Exception exception) {
                            reportException(exception,user);
                            error.printStackTrace();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        final int SOCKET_TIMEOUT_MS = 60 * 1000;
        final int NUM_OF_RETRIES = 1;
        final float TIMEOUT_BACKUP_MULTIPLIER = 1.0f;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, NUM_OF_RETRIES, TIMEOUT_BACKUP_MULTIPLIER));
        RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Returns this package's versionCode as reported by PackageManager.
     */
    public static int getApplicationVersioCode(Context context) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pinfo.versionCode;
    }

    /**
     * Returns this package's versionName; a failed lookup of the app's own package is rethrown as
     * RuntimeException instead of returning null.
     */
    public static String getApplicationVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("version name is missing!", e);
        }
    }

    public static String getDeviceModelName() {
        return android.os.Build.MODEL;
    }

    /**
     * True only when the system reports an active network and that network is connected; no test
     * of reaching any server is made.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Checks the GPS provider only, so a device with only network-based location on counts as
     * disabled here.
     */
    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen: 16 dp at density
     * 2.0 gives 32 px, and at 1.5 gives 24 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Downloads and decodes an image on the calling thread, so it must not run on the main thread,
     * where Android rejects network access. BitmapFactory returns null when the bytes are not a
     * decodable image.
     */
    public static Bitmap loadImageFromURL(String image_path) throws IOException {
        URL url = new URL(image_path);
        URLConnection con = url.openConnection();
        InputStream is = con.getInputStream();
        return BitmapFactory.decodeStream(is);
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Formats epoch milliseconds as day/month/year with a two-digit 24-hour clock in the device's
     * default zone; saveCustomerCall uses it for its timestamp.
     */
    public static String mobileDateFormat(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        return dateFormat.format(time);
    }

    public static String dateFormat(long time) {   //RETURN .... DD/MM/YYYY
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return dateFormat.format(time);
    }

    /**
     * Parses a day/month/year string to midnight of that day in the device zone and returns its
     * epoch milliseconds. Null input or text that does not parse returns 0, which callers cannot
     * tell apart from the epoch itself.
     */
    public static long timeMilliseconds(String date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        long result = 0L;
        if (date != null) {
            try {
                Date dateFormated = format.parse(date);
                result = dateFormated.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads a day-month-year time string as GMT and returns its clock time in the device's zone in
     * 12-hour form. For example, 13:30:00 GMT on a device two hours ahead becomes 03:30 PM, with
     * the AM/PM marker worded by the default locale. Text that does not parse returns 00:00:00,
     * which has a different shape from the normal result.
     */
    public static String timeFromDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date parsedDate = null;
        try {
            parsedDate = sdf.parse(date);
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
            dateFormat.setTimeZone(TimeZone.getDefault());
            return dateFormat.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "00:00:00";
        }

    }

    /**
     * Returns true only when Google Play services is usable on this device. Otherwise, if
     * showError is set and the error is one the user can resolve, it shows the platform's error
     * dialog for an Activity, or a system notification for any other Context. Every other outcome,
     * including an exception, returns false.
     */
    public static boolean checkPlayServices(Context context, boolean showError) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);

            if (result == ConnectionResult.SUCCESS) {
                return true;
            } else {
                if (showError && googleAPI.isUserResolvableError(result)) {
                    if (context instanceof Activity) {
                        Dialog dialog = googleAPI.getErrorDialog((Activity) context, result, PLAY_SERVICES_RESOLUTION_REQUEST);
                        dialog.show();
                    } else {
                        googleAPI.showErrorNotification(context, result);
                    }
                    Log.i(TAG, "This device is not supported.");
                }

                return false;
            }
        } catch (Exception exception) {
            Helper.reportException(exception);
            return false;
        }
    }

    /**
     * Looks up a cached bitmap by key; a miss returns null and loads nothing.
     */
    public static Bitmap getBitmapFromMemCache(LruCache<String, Bitmap> mMemoryCache, String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Returns the default display's size in pixels from Display.getSize, which leaves out space
     * taken by system decorations such as a navigation bar.
     */
    public static Point getDeviceScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * Returns a number from 100 to 199 inclusive.
     */
    private static int randomInt() {
        Random rand = new Random();
        return rand.nextInt(100) + 100;
    }

    /**
     * Offers to open a device maker's protected-apps screen, where the app can be kept running in
     * the background. The prompt appears only while skipProtectedAppsMessage in the ProtectedApps
     * preference file is false, and only when that screen's activity resolves on this device.
     */
    public static void ifHuaweiAlert(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        final String saveIfSkip = "skipProtectedAppsMessage";
        boolean skipMessage = settings.getBoolean(saveIfSkip, false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            boolean foundCorrectIntent = false;
            final Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            // isCallable asks PackageManager whether any activity answers this explicit component;
            // on devices without it nothing does, and the prompt is skipped.
            if (isCallable(context, intent)) foundCorrectIntent = true;
            if (foundCorrectIntent) {
                AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(context);
                dontShowAgain.setText(context.getResources().getString(R.string.warning_dont_show_again));
                // The flag is written every time the box changes, not when a button is pressed, so
                // ticking it and then pressing cancel still suppresses the prompt for good, and
                // unticking clears it again.
                dontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    editor.putBoolean(saveIfSkip, isChecked);
                    editor.apply();
                });

                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(context.getResources().getString(R.string.huwawei_proteced))
                        .setMessage(String.format("%s %s.%n", context.getString(R.string.app_name), context.getString(R.string.warning_huwawei_proteced_recuired)))
                        .setView(dontShowAgain)
                        .setPositiveButton(context.getResources().getString(R.string.protected_apps), (dialog, which) -> {
                            // The positive button opens the screen through a shell command in
                            // huaweiProtectedApps, not with the intent built above.
                            huaweiProtectedApps(context);
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();


            } else { //no intent found to show
                // When the screen does not exist the flag is set too, so the lookup is not
                // repeated on later launches.
                editor.putBoolean(saveIfSkip, true);
                editor.apply();
            }
        }
    }

    /**
     * Shows a dialog whose button opens a device maker's per-app permission editor for this
     * package, passing the package name as an extra. The intent is started only if some activity
     * resolves it; otherwise the tap only writes a log line.
     */
    public static void openSettingsMIUI(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Allow Background Notifications");
        builder.setMessage("Please allow background notifications to pevent app misusage");
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", context.getPackageName());
                if (isIntentAvailable(intent, context)) {
                    context.startActivity(intent);
                } else {
                    Log.e(TAG, "Intent is not available!");
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }


    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY; a null intent
     * gives false rather than an exception.
     */
    private static boolean isIntentAvailable(Intent intent, Context context) {
        if (intent == null) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Same lookup as isIntentAvailable without the null check, so a null intent is handed on to
     * PackageManager.
     */
    private static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Opens the protected-apps activity by running the am start shell command. exec returns at
     * once, and the command's output and exit status are not read; an IOException is only printed.
     */
    private static void huaweiProtectedApps(Context context) {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 on, the command names the current user's serial so the activity
                // opens for this user; getUserSerial can return an empty string, which leaves the
                // option without a value.
                cmd += " --user " + getUserSerial(context);
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the serial number of the user the app runs as, through reflection on
     * Process.myUserHandle and UserManager.getSerialNumberForUser, and returns it as text. A
     * missing UserManager, a null result or any reflection failure gives an empty string.
     */
    private static String getUserSerial(Context context) {
        //noinspection ResourceType
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            // myUserHandle is static, so invoke ignores the receiver object passed here.
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            // The target method returns a primitive long, which reflection boxes into the Long
            // read here.
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException
                | IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Requests location, camera, storage, phone-state and call permissions in one system prompt
     * when any of the checked ones is missing. The answer arrives in the Activity's
     * onRequestPermissionsResult under reqCode. The whole list is requested each time the prompt
     * is needed, and the system passes over entries already granted. Below API 23 nothing is done,
     * since permissions are granted at install there.
     */
    public static void initPermissions(Activity activity, int reqCode) {
        // On API 30 and later, background location is neither checked nor requested, because the
        // platform does not grant it in the same request as foreground location there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.VIBRATE,
                }, reqCode);

            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // API 28 and 29 also check and request background location along with the rest.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION

                }, reqCode);
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // API 23 to 27 check and request the same list as the branch above.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }, reqCode);
            }
        }
    }

    /**
     * Greys out the button and disables it; enableButton restores the primary colour and the
     * enabled state, so using the two as a pair keeps colour and state in step.
     */
    public static void disableButton(Context context, Button button) {
        button.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGrey));
        button.setEnabled(false);
    }

    public static void enableButton(Context context, Button button) {
        button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        button.setEnabled(true);
    }

    /**
     * Shows a non-cancellable dialog whose one button opens the system location settings;
     * back-press and outside taps cannot close it, so that button is the only way out.
     */
    public static void showSettingsAlert(final Context context) {
        Log.d("****", "showSettingsAlert: Alert");
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.gps_settings);
        alertDialog.setMessage(R.string.warning_gps_disabled);
        alertDialog.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Lists two phone numbers; tapping a row opens the call-or-chat dialog for that number and
     * closes this list. An empty second number leaves the layout's own text in place, but its row
     * can still be tapped.
     */
    public static void showPhoneNbrsDialog(final Context context, OrderModel orderModel, boolean isLoaded, String firstPhoneNbr, String secondPhoneNbr) {
        final AlertDialog phoneNbrDialog = new AlertDialog.Builder(context).create();
        LayoutInflater factory = LayoutInflater.from(context);
        final View dialogView = factory.inflate(R.layout.phone_nbrs_dialog, null);
        phoneNbrDialog.setView(dialogView);
        TextView firstPhoneNbrTv = dialogView.findViewById(R.id.firstPhoneNbrTv);
        TextView secondPhoneNbrTv = dialogView.findViewById(R.id.secondPhoneNbrTv);

        if (firstPhoneNbrTv != null) {
            firstPhoneNbrTv.setText(firstPhoneNbr);
        }

        if (secondPhoneNbrTv != null && !secondPhoneNbr.equals("")) {
            secondPhoneNbrTv.setText(secondPhoneNbr);
        }

        dialogView.findViewById(R.id.firstPhoneNbrLl).setOnClickListener(v -> {
            showCallDialog(context, orderModel, isLoaded, firstPhoneNbr);
            phoneNbrDialog.dismiss();
        });

        dialogView.findViewById(R.id.secondPhoneNbrLl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallDialog(context, orderModel, isLoaded, secondPhoneNbr);
                phoneNbrDialog.dismiss();
            }
        });

        phoneNbrDialog.show();
    }

    /**
     * Shared by makeCall and saveCall. makeCall stores the TelephonyManager before it creates and
     * registers phoneListener, so whenever phoneListener is non-null, telephonyManager is set too.
     */
    private static TelephonyManager telephonyManager;
    private static MyPhoneStateListener phoneListener;

    /**
     * Finishes a call started by makeCall: it stops listening for call states, updates the order
     * and posts the call's duration. With no listener registered yet it does nothing. The call
     * count and date are raised here only when the order is not in its store-pickup stage, while
     * makeCall already raises them when the call starts.
     */
    public static void saveCall(long duration, Context context, OrderModel orderModel) {
        if (phoneListener != null) {
            // LISTEN_NONE removes phoneListener from all call-state events.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

            OrderRepository orderRepository = new OrderRepository(context);
            if (!Helper.isToPickUpFromStore(orderModel)) {
                orderModel.setNumberOfCalls(orderModel.getNumberOfCalls() + 1);
                orderModel.setLastCalledDate(Helper.dateFormat(System.currentTimeMillis()));
            }
            // The order is written back even when the branch above changed nothing.
            orderRepository.update(orderModel);
            // Offline, the server report is skipped and not retried later; only the local order
            // keeps the change.
            if (Helper.isNetworkConnected(context)) {
                saveCustomerCall(context, orderModel.getId(), new UserRepository(context).getUser(), duration);
            }
        }
    }

    /**
     * Offers a chat or a phone call for phoneNbr; either choice runs its helper, with a null
     * number passed as an empty one, and closes the dialog.
     */
    public static void showCallDialog(final Context context, final OrderModel selectedOrder, boolean isLoaded, String phoneNbr) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View callDialogView = factory.inflate(R.layout.call_custom_dialog, null);
        final AlertDialog callDialog = new AlertDialog.Builder(context).create();
        callDialog.setView(callDialogView);
        callDialogView.findViewById(R.id.wtspImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWhatsappChat(context, selectedOrder, phoneNbr == null ? "" : phoneNbr);
                callDialog.dismiss();
            }
        });
        callDialogView.findViewById(R.id.phoneCallImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeCall(context, selectedOrder, isLoaded, phoneNbr == null ? "" : phoneNbr);
                callDialog.dismiss();
            }
        });
        callDialog.show();
    }


    /**
     * Starts a phone call to phoneNbr and counts it on the order. Nothing happens without
     * CALL_PHONE or when no SIM is present. With READ_PHONE_STATE granted, a MyPhoneStateListener
     * for this order is registered for call-state changes, and saveCall later unregisters it. The
     * call is counted locally and reported with duration 0 as soon as it starts.
     */
    public static void makeCall(Context context, OrderModel orderModel, boolean isLoaded, String phoneNbr) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            String number = orderModel.getPhone();
            String storeNumber = orderModel.getStorePhoneNumber();
            if (isToPickUpFromStore(orderModel)) {
                number = storeNumber;
            }
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // With no SIM the call cannot be placed, so no listener is created and the order is
            // not counted.
            if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                phoneListener = new MyPhoneStateListener(context, orderModel);

                /*Listen change state when we call customer*/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // PhoneStateListener still gets call states on Android S and later, so
                        // phoneListener is registered there too and saveCall's unlisten removes it.
                        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }

                // NEW_TASK lets the call start from a Context that is not an Activity, such as a
                // service or the application context.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_CALL dials straight away without showing the dialer first.
                callIntent.setData(Uri.parse("tel:" + phoneNbr));
                context.startActivity(callIntent);

                // The order row is updated right after the call starts, before anyone answers, so
                // an unanswered call still counts.
                OrderRepository orderRepository = new OrderRepository(context);
                orderModel.setNumberOfCalls(orderModel.getNumberOfCalls() + 1);
                orderModel.setLastCalledDate(Helper.dateFormat(System.currentTimeMillis()));
                orderRepository.update(orderModel);
                if (Helper.isNetworkConnected(context)) {
                    // The zero duration marks the attempt; the real length, if any, is sent later
                    // by saveCall.
                    saveCustomerCall(context, orderModel.getId(), new UserRepository(context).getUser(), 0);
                }

            }
        }
    }

    /**
     * Opens a chat with phoneNbr in the messaging app and counts it on the order as a call,
     * posting duration 0 when online. The app's presence is checked first by asking PackageManager
     * for its package; when it is absent that lookup throws NameNotFoundException, and the catch
     * shows a toast instead.
     */
    public static void openWhatsappChat(Context context, OrderModel orderModel, String phoneNbr) {
        String number = orderModel.getPhone();
        String storeNumber = orderModel.getStorePhoneNumber();
        if (isToPickUpFromStore(orderModel)) {
            number = storeNumber;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // substring drops the first two characters of the number; a missing or shorter number
            // is sent as what is left, so the chat opens without a recipient.
            String url = "https://api.whatsapp.com/send?phone=" + phoneNbr.substring(Math.min(2, phoneNbr.length())) + "&text=" + "";

            intent.setData(Uri.parse(url));
            context.startActivity(intent);

            OrderRepository orderRepository = new OrderRepository(context);
            orderModel.setNumberOfCalls(orderModel.getNumberOfCalls() + 1);
            orderModel.setLastCalledDate(Helper.dateFormat(System.currentTimeMillis()));
            orderRepository.update(orderModel);
            if (Helper.isNetworkConnected(context)) {
                saveCustomerCall(context, orderModel.getId(), new UserRepository(context).getUser(), 0);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Asks Play services whether the current location settings meet a high-accuracy request and,
     * when the user can resolve them, shows the system dialog for turning location on. The answer
     * comes back in the Activity's onActivityResult under REQUEST_CHECK_SETTINGS. When the
     * settings already suffice, or cannot be changed, only a log line is written.
     */
    public static void displayLocationSettingsRequest(final Activity activity) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The 10 s interval and 5 s fastest interval only describe the request being checked; no
        // location updates are started here.
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // always show the location settings dialog
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                try {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Log.i(TAG, "All location settings are satisfied.");
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                    "upgrade location settings ");

                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Log.i(TAG, "PendingIntent unable to execute request.");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                    "not created.");
                            break;
                    }
                } catch (Exception exception) {
                    reportException(exception,new UserRepository(activity).getUser());
                }


            }
        });
    }

    /**
     * Posts a notification-log update with token, logId and fieldDict to the full url the caller
     * gives. The reply is only logged, and every status other than OK is logged as a failure.
     */
    public static void postUpdateNotificationLog(final Context context, final String url, final String token, final String logId, final String fieldDict) {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, ", response " + response);
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            if (dataResponse.getStatus().equals("OK")) {
                                Log.d(TAG, "Uploader succeeded, " + dataResponse.getStatus());
                            } else if (dataResponse.getStatus().equals("FAIL")) {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                            } else {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w("VolleyHelper: ", error);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", token);
                    params.put("logId", logId);
                    params.put("fieldDict", fieldDict);
                    return params;
                }
            };
            final int SOCKET_TIMEOUT_MS = 60 * 1000;
            final int NUM_OF_RETRIES = 1;
            final float TIMEOUT_BACKUP_MULTIPLIER = 1.0f;
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, NUM_OF_RETRIES, TIMEOUT_BACKUP_MULTIPLIER));
            RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            Log.e(TAG, "postUpdateNotificationLog: ", exception);
        }
    }

    /**
     * Keeps the low 28 bits of the current time in milliseconds, giving a non-negative int from 0
     * to 268435455; two calls in the same millisecond return the same value.
     */
    public static int getRandomInt() {
        return (int) (System.currentTimeMillis() & 0xfffffff);
    }

    /**
     * Cancels the previous toast before showing the new one, so quick messages replace each other
     * instead of queueing. The caller has to keep the returned toast and pass it back next time
     * for this to work.
     */
    public static Toast showToast(Toast toast, Context context, String message, int duration) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(context, message, duration);
        toast.show();
        return toast;
    }

    /**
     * Starts, stops or schedules serviceClass according to the stored scan behaviour. ALWAYS
     * starts it now. SCHEDULED starts it only inside the daily start-to-end window, stops both
     * location services outside it, and sets two daily repeating alarms: one starts serviceClass
     * at the start time, the other broadcasts a stop action at the end time. Any other value stops
     * both services, and with no stored init data or user nothing happens.
     */
    public static void startOrScheduleLocationService(Context context, Class<?> serviceClass) {
        try {
            InitAppRepository initAppRepository = new InitAppRepository(context);
            InitAppModel initAppModel = initAppRepository.getInitAppModel();
            UserModel user = new UserRepository(context).getUser();
            if (initAppModel != null && user != null) {
                // The behaviour text is compared exactly, so ALWAYS and SCHEDULED are
                // case-sensitive; a null value throws, and the catch below reports it.
                if (initAppModel.getScanBehavior().equals("ALWAYS")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and later a background start must use startForegroundService,
                        // and the service then has to call startForeground within a few seconds.
                        context.startForegroundService(new Intent(context, serviceClass));
                    } else {
                        context.startService(new Intent(context, serviceClass));
                    }
                } else if (initAppModel.getStartTime() != null && initAppModel.getEndTime() != null && initAppModel.getScanBehavior().equals("SCHEDULED")) {
                    // calendar is the current moment; startCal and endCal are shifted by whole
                    // days below, in place.
                    Calendar calendar = Calendar.getInstance();
                    Calendar startCal = initAppModel.getStart();
                    Calendar endCal = initAppModel.getEnd();

                    // An end before the start means the window crosses midnight. With 22:00 to
                    // 06:00 on the same date, at 23:00 the end moves to 06:00 the next day, and at
                    // 05:00 the start moves back to 22:00 the day before; in both cases the
                    // current time falls inside the window.
                    if (endCal.before(startCal)) {
                        if (calendar.after(startCal)) {
                            endCal.add(Calendar.DATE, 1);
                        } else {
                            startCal.add(Calendar.DATE, -1);
                        }
                    }

                    if (calendar.after(startCal) && calendar.before(endCal)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, serviceClass));
                        } else {
                            context.startService(new Intent(context, serviceClass));
                        }
                    } else {
                        // Outside the window, both location service classes are stopped, whichever
                        // class was passed in.
                        context.stopService(new Intent(context, LocationUpdatesService.class));
                        context.stopService(new Intent(context, LocationManagerService.class));
                    }

                    Intent updateServiceIntent = new Intent(context, serviceClass);
                    PendingIntent servicePendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Fixed request codes with FLAG_UPDATE_CURRENT make every call reuse the
                        // same PendingIntent, which is what lets scheduler.cancel below remove the
                        // alarm an earlier call set.
                        servicePendingIntent = PendingIntent.getForegroundService(context, 9865346, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        servicePendingIntent = PendingIntent.getService(context, 9865346, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        servicePendingIntent = PendingIntent.getService(context, 9865346, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }


                    //Pending stop service intent
                    Intent stopServiceIntent = new Intent(context, GeneralBroadcastReceiver.class);
                    // At the end time the alarm delivers a broadcast with this action to
                    // GeneralBroadcastReceiver.
                    stopServiceIntent.setAction("STOP_LOCATION_SERVICE");

                    PendingIntent stopServicePendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        stopServicePendingIntent = PendingIntent.getBroadcast(context, 9865347, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        stopServicePendingIntent = PendingIntent.getBroadcast(context, 9865347, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (scheduler != null) {
                        // A repeating alarm whose first time is already past fires at once, so a
                        // passed start time is moved to the next day. In the 23:00 example the
                        // start goes from 22:00 today to 22:00 tomorrow; in the 05:00 example it
                        // goes from 22:00 yesterday to 22:00 today.
                        if (calendar.after(startCal)) {
                            startCal.add(Calendar.DATE, 1);
                        }

                        long start = startCal.getTimeInMillis();
                        // Cancelling first replaces any alarm from an earlier call instead of
                        // leaving it repeating beside the new one.
                        scheduler.cancel(servicePendingIntent);
                        scheduler.setRepeating(AlarmManager.RTC_WAKEUP, start, AlarmManager.INTERVAL_DAY, servicePendingIntent);

                        // The end rolls forward the same way; in the 05:00 example the end stays
                        // at 06:00 today, so the stop broadcast comes an hour later.
                        if (calendar.after(endCal)) {
                            endCal.add(Calendar.DATE, 1);
                        }

                        long end = endCal.getTimeInMillis();

                        scheduler.cancel(stopServicePendingIntent);
                        scheduler.setRepeating(AlarmManager.RTC_WAKEUP, end, AlarmManager.INTERVAL_DAY, stopServicePendingIntent);

                    }

                } else {
                    context.stopService(new Intent(context, LocationUpdatesService.class));
                    context.stopService(new Intent(context, LocationManagerService.class));
                }
            }
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            Log.e(TAG, "startLocationService: ", exception);
        }
    }

    /**
     * Posts an ongoing notification with sound asking the driver to turn GPS on; tapping it opens
     * the location settings. Ongoing means the user cannot swipe it away, so
     * hideGPSOffNotification has to cancel it once GPS is back on.
     */
    public static void showGPSOffNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.location_service_title);
            // createNotificationChannel on an id that already exists keeps its importance and only
            // updates the name; showOrderNotification uses the same id with another name, so the
            // channel shows whichever name was set last.
            NotificationChannel notificationChannel = new NotificationChannel("dots_location_service", name, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(notificationChannel);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "dots_location_service")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setContentTitle(context.getString(R.string.dots_driver_app))
                .setContentText(context.getString(R.string.turn_on_gps_from_settings))
                .setSound(defaultSoundUri)
                .setOngoing(true);

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The notification id doubles as the PendingIntent request code, and
            // FLAG_UPDATE_CURRENT refreshes an existing matching intent rather than making a
            // second one.
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), GPS_OFF_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), GPS_OFF_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        manager.notify(GPS_OFF_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Posts a new-orders notification with count appended to the message text, which opens
     * LauncherActivity when tapped. It then broadcasts ORDER_REFRESH inside the app so any
     * registered receiver can reload its orders.
     */
    public static void showOrderNotification(Context context, int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.new_orders_title);
            NotificationChannel notificationChannel = new NotificationChannel("dots_location_service", name, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(notificationChannel);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "dots_location_service")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setContentTitle(context.getString(R.string.dots_driver_app))
                .setContentText(context.getString(R.string.new_orders_received) + count)
                .setSound(defaultSoundUri);
        Intent intent = new Intent(context, LauncherActivity.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 without FLAG_UPDATE_CURRENT returns any existing matching
            // PendingIntent unchanged; the intent here carries no extras, so that makes no
            // difference.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        manager.notify(NEW_ORDERS_NOTIFICATION_ID, notificationBuilder.build());
        // The local broadcast goes out after the notification is posted and reaches only receivers
        // registered with LocalBroadcastManager in this process.
        Intent intentRefresh = new Intent("ORDER_REFRESH");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentRefresh);
    }

    /**
     * Presents a new express offer, as a notification or by opening ExpressDeliveryActivity, then
     * stores each order in baseData's orders array as a Notification row in repository. data holds
     * the fields shared by the offer, such as vendor, commission, pickup type and store details,
     * and each array object holds one order's own fields. The activity is opened or the
     * notification posted before any row is written.
     */
    public static void openExpressActivity(Context context, HashMap<String, Object> data, JSONObject baseData, OrderNotificationRepository repository, boolean showNotification) {
        Intent intent = new Intent(context, ExpressDeliveryActivity.class);
        Intent notIntent = new Intent(context, ExpressDeliveryActivity.class);

        // The repository is read before this call adds rows, so empty means no offer is stored
        // yet; only then does the direct-start intent get the data and the clear-task flags.
        if (repository.getAll().size() == 0) {
            Log.e("data1", "" + data.size());
            intent.putExtra("data", data);
            try {                                        /*Notify or open activity for the first notification*/

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } catch (Exception e) {
                Log.e("error====", "notification Level");
                Helper.reportException(e);
                e.printStackTrace();
            }
        }

        // With showNotification the activity opens only when the user taps; the tap intent always
        // carries data, whether or not earlier offers are stored.
        if (showNotification) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = context.getString(R.string.new_orders_title);
                NotificationChannel notificationChannel = new NotificationChannel("dots_new_order", name, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(notificationChannel);
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "dots_location_service")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setContentTitle(context.getString(R.string.dots_driver_app))
                    .setContentText(context.getString(R.string.new_order_received))
                    .setSound(defaultSoundUri);

            notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notIntent.putExtra("data", data);

            // Request code 0 with FLAG_UPDATE_CURRENT lets a newer offer overwrite the extras of
            // the pending tap intent, so a tap opens the latest offer.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);

            manager.notify(NEW_ORDERS_NOTIFICATION_ID, notificationBuilder.build());
        } else {
            // Without showNotification the activity starts at once and clears the existing task;
            // here data is attached only when the repository was empty.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(intent);
        }

        String vName, vLogo, id, commisionType
                , pickUpType, storeName, storePhone, orderId, orderName, customerPhone
                , customerAddress_1, customerAddress_2, CustomerDistrict, otp_pod
                , storeDistrict, awb, details, notificationStatus, scanning_rule, scanning_type;

        // Store fields stay null unless the pickup type is FROM_STORE.
        storeName = storePhone = storeDistrict = null;

        int vId, numberOfPackages;
        double cLat = 0d, cLong = 0d, commision, cod, cop, storeLatitude = 0d, storeLongitude = 0d;
        // vendor_id, vendor_name, vendor_logo, id and pickup_type are required: a missing key
        // throws from toString, and the exception reaches the caller before any row is stored.
        vId = Integer.parseInt(data.get("vendor_id").toString());
        vName = data.get("vendor_name").toString();
        vLogo = data.get("vendor_logo").toString();
        id = data.get("id").toString();
        try {
            // Missing customer coordinates become 0. Longitude is assigned only after latitude
            // parses, and the catch resets latitude, so any parse failure leaves both at 0.
            cLat = data.get("customer_latitude") != null ? Double.parseDouble(data.get("customer_latitude").toString()) : 0;
            cLong = data.get("customer_longitude") != null ? Double.parseDouble(data.get("customer_longitude").toString()) : 0;
        } catch (Exception e) {
            cLat = 0d;
        }
        try {
            commision = Double.parseDouble(data.get("commission_value").toString());
        } catch (Exception e) {
            commision = 0;
        }

        // A missing commission type is stored as CASH, just as a commission value that is missing
        // or not a number is stored as 0 above.
        commisionType = data.get("commission_type") != null ? data.get("commission_type").toString() : "CASH";
        pickUpType = data.get("pickup_type").toString();
        if (pickUpType.equals("FROM_STORE")) {
            storeName = data.get("store").toString();
            storePhone = data.get("store_phone").toString();
            storeDistrict = data.get("store_district") != null ? data.get("store_district").toString() : "";

            // Store coordinates are parsed only when both keys exist; otherwise both stay 0.
            storeLatitude = data.get("store_latitude") != null && data.get("store_longitude") != null ? Double.parseDouble(data.get("store_latitude").toString()) : 0;
            storeLongitude = data.get("store_latitude") != null && data.get("store_longitude") != null ? Double.parseDouble(data.get("store_longitude").toString()) : 0;
        }
        JSONArray array = null;

        try {
            // Without an orders array nothing is stored, although the activity or notification has
            // already been shown.
            array = baseData.getJSONArray("orders");
        } catch (Exception exception) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                orderId = object.get("order_id").toString();
                orderName = object.get("customer_name").toString();
                customerPhone = object.get("customer_phone").toString();
                customerAddress_1 = object.get("customer_address_1").toString();
                customerAddress_2 = object.get("customer_address_2").toString();
                CustomerDistrict = object.get("customer_district").toString();
                otp_pod = object.get("otp_rule_pod").toString();
                numberOfPackages = Integer.parseInt(object.get("number_packages").toString());
                scanning_rule = object.get("scanning_rule").toString();
                scanning_type = object.get("scanning_type").toString();
                awb = object.get("awb").toString();
                details = object.get("details").toString();
                // The status comes from the shared data, not from the order object, and defaults
                // to SENT, so every row from one offer gets the same status.
                notificationStatus = data.get("notification_status") != null ? data.get("notification_status").toString() : "SENT";


                try {
                    cod = Double.parseDouble(object.get("cod").toString());
                } catch (Exception e) {
                    cod = 0;
                }

                try {
                    cop = Double.parseDouble(object.get("cop").toString());
                } catch (Exception e) {
                    cop = 0;
                }

                // repository.create runs once per order, so an offer with three orders yields
                // three rows sharing the offer id, vendor, commission and store values.
                repository.create(
                        new Notification(id, Integer.parseInt(orderId)
                                , awb, customerPhone, cLat, cLong
                                , orderName, CustomerDistrict, customerAddress_1, customerAddress_2
                                , cod, cop, commisionType, commision, vId
                                , vName, vLogo, notificationStatus, "", pickUpType
                                , storeName, storePhone, storeLatitude, storeLongitude, storeDistrict, details,otp_pod,numberOfPackages,scanning_rule,scanning_type));

            } catch (Exception exception) {
                // Any missing field or bad number in an order ends the loop: rows already created
                // stay, and the remaining orders are skipped.
                break;
            }
        }
    }

    /**
     * Cancels by GPS_OFF_NOTIFICATION_ID, which removes whichever notification currently holds
     * that id.
     */
    public static void hideGPSOffNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(GPS_OFF_NOTIFICATION_ID);
    }

    /**
     * Darkens an ImageView while it is pressed and clears the tint on release or cancel; the
     * view's drawable must be non-null.
     */
    public static View.OnTouchListener imageOnTouchListener() {
        return (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ImageView view = (ImageView) v;
                    // overlay is black with transparency of 0x77 (119)
                    view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ImageView view = (ImageView) v;
                    // Clear the overlay
                    view.getDrawable().clearColorFilter();
                    view.invalidate();
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false;
        };
    }


    /**
     * Great-circle distance in kilometres between two points given in degrees, on a sphere of
     * radius 6371 km. One degree of latitude along a meridian gives dLat ≈ 0.017453 rad, a ≈
     * 7.615e-5, c ≈ 0.017453 and a distance of about 111.19 km. A null argument throws when
     * unboxed.
     */
    public static double Haversine(Double lat1, Double lon1, Double lat2, Double lon2) {
        Double R = 6371d; // radius of earth in km
        Double distance;

        Double x1 = lat2 - lat1;
        Double dLat = x1 * Math.PI / 180;
        Double x2 = lon2 - lon1;
        Double dLon = x2 * Math.PI / 180;
        Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The atan2 form keeps c between 0 and π for a in [0, 1], so two points on opposite sides
        // of the sphere give about 20015 km.
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        distance = R * c;
        return distance;
    }
  /**
   * Makes the same estimate as getETA for arbitrary coordinates and returns an Eta built from the
   * road distance text and the time text. The distance is the full double with no unit, e.g. 10.0
   * for 8 km in a straight line, where getETA gives whole kilometres with a unit. A null user
   * gives 0 for both.
   */
  public static Eta getAnyETA(final Context context, final UserModel user, double latitude, double longitude) {
        if(user!=null) {
            double distance = Haversine(latitude, longitude, user.getLatitude(), user.getLongitude());
            distance = distance * 1.25d;  //switch from air distance,KM,  to road distance , KM
            Double estimatedTimeMinutes = ((distance * 60) / 40);  // minutes at an average speed of 40 km/h

            String eta;
            if (estimatedTimeMinutes < 60) {
                eta = estimatedTimeMinutes.intValue() + " " + context.getResources().getString(R.string.minutes);
            } else {
                eta = String.format("%.1f", (estimatedTimeMinutes.intValue() / 60.0)) + " " + context.getResources().getString(R.string.hours);
            }
            return new Eta(distance + "", eta);
        }
        return new Eta("0","0");
    }


    /**
     * True when timestamp falls on an earlier calendar day than now in the device's zone: 23:59
     * yesterday is true, 00:01 today is false, and any future moment is false.
     */
    public static boolean isPreviousDay(long timestamp) {
        Calendar checkDay = Calendar.getInstance();
        checkDay.setTimeInMillis(timestamp);
        Calendar dayNow = Calendar.getInstance();
        return checkDay.get(Calendar.YEAR) < dayNow.get(Calendar.YEAR)
                || (checkDay.get(Calendar.YEAR) == dayNow.get(Calendar.YEAR) && checkDay.get(Calendar.DAY_OF_YEAR) < dayNow.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * True for an express-with-pickup order that is still assigned, driving to the store or
     * arrived there. makeCall, openWhatsappChat and saveCall all call it on the order they handle.
     */
    public static boolean isToPickUpFromStore(OrderModel orderModel) {
        return orderModel.getType() != null && orderModel.getType().equals(OrderType.EXPRESS_WITH_PICKUP) &&  (orderModel.getStatus().equals(OrderStatus.ASSIGNED) || orderModel.getStatus().equals(OrderStatus.DRIVING_TO_STORE) || orderModel.getStatus().equals(OrderStatus.ARRIVED_AT_STORE));
    }

    /**
     * Same test for an ongoing-order record.
     */
    public static boolean isToPickUpFromStore(OnGoingOrders onGoingOrders) {
        return onGoingOrders.getType() != null && onGoingOrders.getType().equals(OrderType.EXPRESS_WITH_PICKUP) && (onGoingOrders.getStatus().equals(OrderStatus.ASSIGNED) || onGoingOrders.getStatus().equals(OrderStatus.DRIVING_TO_STORE) || onGoingOrders.getStatus().equals(OrderStatus.ARRIVED_AT_STORE));
    }

    /**
     * Same three stages, for orders of type LMD.
     */
    public static boolean isToPickUpFromWarehouse(OrderModel orderModel) {
        return orderModel.getType() != null && orderModel.getType().equals(OrderType.LMD) && (orderModel.getStatus().equals(OrderStatus.ASSIGNED) || orderModel.getStatus().equals(OrderStatus.DRIVING_TO_STORE) || orderModel.getStatus().equals(OrderStatus.ARRIVED_AT_STORE));
    }
    /**
     * True for any order with a non-null type in the same three stages, whatever that type is.
     */
    public static boolean isDelivery(OrderModel orderModel) {
        return orderModel.getType() != null && (orderModel.getStatus().equals(OrderStatus.ASSIGNED) || orderModel.getStatus().equals(OrderStatus.DRIVING_TO_STORE) || orderModel.getStatus().equals(OrderStatus.ARRIVED_AT_STORE));
    }

    /**
     * Posts the driver's answer to an order offer to url with token, order ids, notification id,
     * response and driver ids. OK runs onChange, FAIL runs onFail, any other status runs
     * onOtherStatus, and a network error also runs onFail; with a null onUpdateCallback nothing is
     * called.
     */
    public static void postRespondNotification(final Context context, final String url, final String token, final List<Integer> ordersId, final int notificationId, final NotificationResponse notificationResponse
            , final String driversId, final OnNotificationResponse onUpdateCallback) {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, ", response " + response);
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            if (dataResponse.getStatus().equals("OK")) {
                                Log.d(TAG, "Uploader succeeded, " + dataResponse.getStatus());
                                if (onUpdateCallback != null)
                                    onUpdateCallback.onChange();

                            } else if (dataResponse.getStatus().equals("FAIL")) {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                if (onUpdateCallback != null)
                                    onUpdateCallback.onFail();
                            } else {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                if (onUpdateCallback != null)
                                    onUpdateCallback.onOtherStatus();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w("VolleyHelper: ", error);
                            if (onUpdateCallback != null)
                                onUpdateCallback.onFail();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", token);
                    // List.toString gives bracketed, comma-separated text, so ids 12 and 15 are
                    // sent as [12, 15].
                    params.put("orders_id", ordersId.toString());
                    params.put("notification_id", String.valueOf(notificationId));
                    // For an enum, toString gives the constant's name unless the enum overrides
                    // it.
                    params.put("driver_response", notificationResponse.toString());
                    params.put("drivers_id", driversId.toString());
                    return params;
                }
            };
            final int SOCKET_TIMEOUT_MS = 60 * 1000;
            final int NUM_OF_RETRIES = 1;
            final float TIMEOUT_BACKUP_MULTIPLIER = 1.0f;
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, NUM_OF_RETRIES, TIMEOUT_BACKUP_MULTIPLIER));
            RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            Log.e(TAG, "postUpdateNotificationLog: ", exception);
        }
    }

    /**
     * Tells the server at url whether the driver takes express deliveries and toasts the outcome:
     * on OK the available or unavailable message, depending on status, and a generic error message
     * for any other status. Network errors are only logged, with no toast.
     */
    public static void postDriverExpressStatus(final Context context, final String url, final String token, boolean status) {
        try {
            final String error_occurred = context.getResources().getString(R.string.unknown_error);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, ", response " + response);
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            if (dataResponse.getStatus().equals("OK")) {
                                Log.d(TAG, "Uploader succeeded, " + dataResponse.getStatus());
                                if (status)
                                    Toast.makeText(context, context.getResources().getString(R.string.express_delivery_available), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(context, context.getResources().getString(R.string.express_delivery_unavailable), Toast.LENGTH_LONG).show();
                            } else if (dataResponse.getStatus().equals("FAIL")) {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                Toast.makeText(context, error_occurred, Toast.LENGTH_LONG).show();
                            } else {
                                Log.d(TAG, "Uploader failed, " + dataResponse.getStatus());
                                Toast.makeText(context, error_occurred, Toast.LENGTH_LONG).show();
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w("VolleyHelper: ", error);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", token);
                    params.put("status", status + "");
                    return params;
                }
            };
            final int SOCKET_TIMEOUT_MS = 60 * 1000;
            final int NUM_OF_RETRIES = 1;
            final float TIMEOUT_BACKUP_MULTIPLIER = 1.0f;
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, NUM_OF_RETRIES, TIMEOUT_BACKUP_MULTIPLIER));
            RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception exception) {
            reportException(exception,new UserRepository(context).getUser());
            Log.e(TAG, "postUpdateNotificationLog: ", exception);
        }
    }


    /**
     * Creates an MQTT client for brokerUrl and clientId with automatic acknowledgement and a
     * callback that only logs connections and messages. Nothing is connected yet, so mqttConnect
     * has to be called next.
     */
    public static MqttAndroidClient getMqttInstance(Context context, String brokerUrl, String clientId) {
        MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(context, brokerUrl, clientId, Ack.AUTO_ACK);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean b, String s) {
                Log.w("mqtt", s);
            }

            @Override
            public void connectionLost(Throwable throwable) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                Log.w("Mqtt", mqttMessage.toString());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

            }
        });
        return mqttAndroidClient;
    }

    /**
     * Starts an asynchronous connection with automatic reconnect and setCleanSession(true), which
     * tells the broker to keep no subscriptions or queued messages from earlier sessions, and
     * returns the same client at once, before the connection exists. password must be non-null.
     * Subscriptions attempted before onSuccess find isConnected false and are skipped.
     */
    public static MqttAndroidClient mqttConnect(MqttAndroidClient mqttAndroidClient, String userName, String password) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setUserName(userName);
        options.setPassword(password.toCharArray());
        mqttAndroidClient.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                // The offline buffer is set only after the first successful connect. Up to 100
                // messages published while disconnected are then held in memory, not persisted,
                // and once it is full further publishes fail instead of the oldest ones being
                // dropped.
                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                disconnectedBufferOptions.setBufferEnabled(true);
                disconnectedBufferOptions.setBufferSize(100);
                disconnectedBufferOptions.setPersistBuffer(false);
                disconnectedBufferOptions.setDeleteOldestMessages(false);
                mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                Log.w("Mqtt", "Failed to connect to: " + mqttAndroidClient.getServerURI());
            }
        });
        return mqttAndroidClient;
    }

    /**
     * Subscribes to topic at QoS 0 when the client is connected and reports the result to the
     * server through sendMQTTLogRequest: SUBSCRIBED on success, UNSUBSCRIBED on failure. When not
     * connected nothing is sent or logged, so a call made before the connection completes has no
     * effect.
     */
    public static void mqttSubscribeToTopic(MqttAndroidClient mqttAndroidClient, String topic, UserModel user, Context context) {

        if (mqttAndroidClient.isConnected()) {
            mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    sendMQTTLogRequest(topic, "SUBSCRIBED", context, user);
                    Log.w("Mqtt", topic + " Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.w("Mqtt", topic + " Subscription fail!");
                    sendMQTTLogRequest(topic, "UNSUBSCRIBED", context, user);
                }
            });
        }

    }

    /**
     * Unsubscribes without a listener, so success or failure is not observed here.
     */
    public static void mqttUnSubscribeToTopic(MqttAndroidClient mqttAndroidClient, String topic) {
        mqttAndroidClient.unsubscribe(topic);
    }

    /**
     * Starts an asynchronous disconnect; the returned token is not kept, so completion is not
     * observed here.
     */
    public static void mqttDisconnect(MqttAndroidClient mqttAndroidClient) {
        mqttAndroidClient.disconnect();
    }

    /**
     * Checks the internet and both location permissions, asks the Activity for any that are not
     * granted under request code 1, and returns false in that case; true means all three were
     * already granted. INTERNET is granted at install, so in practice only the location
     * permissions get asked for. context must be an Activity.
     */
    public static boolean checkAndRequestPermissions(Context context) {
        int permissionCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionNetworkState = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionNetworkState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (permissionCoarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (permissionFine != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions((Activity) context, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }

        return true;
    }

    /**
     * Converts a JSONObject into plain Java maps and lists, recursing into nested objects and
     * arrays; a JSON null value becomes a Java null in the map.
     */
    public static Map<String, Object> toMap(JSONObject jsonobj) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keys = jsonobj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonobj.get(key);

            if (value == JSONObject.NULL) {
                value = null;
            }

            // Nested arrays become Lists through toList, which calls back here for any objects
            // inside them.
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts a JSONArray into a List, recursing like toMap; a JSON null inside an array stays as
     * JSONObject.NULL, unlike in toMap.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }

        // Flag 0 hides the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Applies the saved language (LANG, default en) to the context's resources and to the JVM
     * default locale; an empty saved value falls back to the device's language. Only this
     * context's Resources are updated, so screens already drawn keep their old text until they are
     * recreated.
     */
    public static void applyLanguage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        String language = sharedPreferences.getString("LANG", "en");
        Locale locale = (!language.equals("")) ? new Locale(language) : new Locale(Locale.getDefault().getLanguage());
        // Changing the default locale also changes every SimpleDateFormat here made without an
        // explicit locale, such as those in timeMilliseconds and timeFromDate.
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Reports an MQTT topic and its status (SUBSCRIBED or UNSUBSCRIBED from mqttSubscribeToTopic)
     * to log_mqtt_connections with the user's token; user must be non-null, and the reply is only
     * logged.
     */
    public static void sendMQTTLogRequest(final String topic, final String status, final Context context, final UserModel user) {
        final Map<String, String> params = new HashMap<>();
        params.put("token", "" + user.getToken());
        params.put("topic", topic);
        params.put("connection_status", status);
        Log.e("URLL===", topic + " " + status);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, user.getBaseUrl() + "mobile/driver_api/log_mqtt_connections",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            if (dataResponse.getStatus().equals("OK")) {
                                Log.e(TAG, "SUCCESS, " + dataResponse.getStatus());
                            } else {
                                Log.e(TAG, "Save failed, " + dataResponse.getStatus());
                            }
                        } catch (Exception exception) {
                            reportException(exception,user);
                            Log.w("VolleyHelper: ", exception);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            Log.w("VolleyHelper: ", error);
                        } catch (Exception exception) {
                            reportException(exception,user);
                            error.printStackTrace();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        final int SOCKET_TIMEOUT_MS = 60 * 1000;
        final int NUM_OF_RETRIES = 1;
        final float TIMEOUT_BACKUP_MULTIPLIER = 1.0f;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, NUM_OF_RETRIES, TIMEOUT_BACKUP_MULTIPLIER));
        RequestQueue.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Loads a drawable from this package by resource name and scales it to width × height without
     * filtering. A name with no drawable resolves to id 0, decoding then gives null, and
     * createScaledBitmap throws.
     */
    public static Bitmap resizeMapIcons(String iconName, int width, int height, Context context) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Renders SVG markup into an ARGB bitmap width pixels wide, keeping the document's
     * proportions; a width below 1 uses the document's own width. Markup that does not parse
     * returns null.
     */
    public static Bitmap renderToBitmap(String svg, int width) {
        Bitmap b = null;
        try {
            SVG mySVG = SVG.getFromString(svg);

            if (width < 1) {
                width = (int) mySVG.getDocumentWidth();
            }

            // Height follows the document's proportions: a document 200 wide and 100 high rendered
            // at width 50 gives a 50 × 25 bitmap.
            int height = (int) (width / mySVG.getDocumentWidth() * mySVG.getDocumentHeight());
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Rect bounds = new Rect(0, 0, width, height);
            c.drawPicture(mySVG.renderToPicture(), bounds);

        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Fills a map-pin SVG template: the first %s becomes the pin's fill colour and the second the
     * text drawn in its centre. Both are inserted verbatim, so characters such as < or & in text
     * produce markup that renderToBitmap cannot parse.
     */
    public static String markerSvgFormat(String color, String text) {
        String svgString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<svg version=\"1.1\" id=\"Layer_1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" x=\"0px\" y=\"0px\"\n" +
                "\t viewBox=\"0 0 1200 1200\" enable-background=\"new 0 0 1200 1200\" xml:space=\"preserve\">\n" +
                "<ellipse fill=\"#F4F4F4\" cx=\"600.4\" cy=\"496.1\" rx=\"233.2\" ry=\"244.7\"/>\n" +
                "<path fill=\"%s\" d=\"M600.4,165.3c-178.8,0-323.7,144.8-323.7,323.5c0,84.3,32.3,161.1,85.2,218.7l238.5,384.8l238.5-384.8\n" +
                "\tc27.4-29.8,49.2-64.7,63.9-103.1c13.7-35.9,21.3-74.8,21.3-115.6C924.1,310.1,779.2,165.3,600.4,165.3z M600.4,729.1\n" +
                "\tc-128.8,0-233.2-104.3-233.2-233s104.4-233,233.2-233s233.2,104.3,233.2,233C833.5,624.8,729.1,729.1,600.4,729.1z\"/>\n" +
                "<text transform=\"matrix(0.7963 0 0 1 524.1689 595.29)\" font-family=\"'Arial-Black'\" font-size=\"300px\">%s</text>\n" +
                "</svg>\n";

        return String.format(svgString, color, text);
    }

    /**
     * Turns a day-month-year time string, read in the device's zone, into elapsed-time text
     * through ConvertSectoDay. Text that does not parse leaves seconds at 0 and returns an empty
     * string. A future time gives negative parts: 90 seconds ahead reads as -1 Minutes Ago in
     * English.
     */
    public static String covertTimeToText(String dataDate,String language) {

        long seconds =0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            Date pasDate = dateFormat.parse(dataDate);
            Date nowDate = new Date();
            long dateDiff = nowDate.getTime() - Objects.requireNonNull(pasDate).getTime();

            seconds = TimeUnit.MILLISECONDS.toSeconds(dateDiff);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("ConvTimeE", e.getMessage());

        }
        return ConvertSectoDay(seconds,language);
    }
    /**
     * Splits seconds into days, hours and minutes and joins the non-zero parts with their labels,
     * dropping leftover seconds. For example, 90061 seconds is 1 day, 1 hour and 1 minute, which
     * in English reads 1 Day 1 Hours 1 Minutes Ago. Any language other than en uses the second set
     * of labels and no suffix, and anything under 60 seconds gives an empty string.
     */
    public static String ConvertSectoDay(long seconds,String language) {
        long day = seconds / (24 * 3600);

        seconds = seconds % (24 * 3600);
        long hour = seconds / 3600;

        seconds %= 3600;
        long minutes = seconds / 60 ;

        String convTime = "";
        // The suffix is added only after the minutes part, so an exact number of days or hours,
        // such as 3600 seconds, ends without it.
        String suffix = language.equals("en")?"Ago":"";
        String day_ = language.equals("en")?" Day ":" يوم ";
        String days_ = language.equals("en")?" Days ":" أيام ";
        String hour_ = language.equals("en")?" Hours ":" ساعات ";
        String hours_ = language.equals("en")?" Hours ":" ساعة ";
        String minute_ = language.equals("en")?" Minutes ":" دقائق ";
        if (day !=0L){
            if (day>1){
                convTime = convTime + day + days_;
            }else {
                convTime = convTime + day + day_;
            }
        }

        if ( hour != 0){
            // Ten hours and more take the hours_ label, one to nine the hour_ label; in English
            // both read Hours.
            if (hour>=10){
                convTime = convTime + hour + hours_;
            }else {
                convTime = convTime + hour + hour_;
            }
        }

        if (minutes !=0L)
            convTime = convTime + minutes + minute_ + suffix;

        return  convTime;
    }



}
