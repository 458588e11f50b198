/*
 * Shows a full-screen overlay that offers a batch of delivery orders to the driver and reports the
 * driver's answer to the server. onStartCommand reads the push payload from the "data" extra. It
 * builds one OrderModel per order, sums the cop amounts and commissions, computes Haversine
 * distances, inflates the overlay with a map and accept and reject sliders, and adds the overlay
 * as a system window. It then posts RECEIVED and, when the user's TTL is positive, schedules a
 * TIME_OUT post with an on-screen countdown. The slider listeners, the map callback and onDestroy
 * all read the fields that onStartCommand fills, so they depend on it having run first. onDestroy
 * cancels the timeout, drops the pending-offer row, broadcasts "finish_activity" and removes the
 * overlay.
 */
package com.zalronix.dots_driver.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.OrderNotificationRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.NotificationResponse;
import com.zalronix.dots_driver.enums.OTPRules;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.enums.ScanningRules;
import com.zalronix.dots_driver.enums.ScanningType;
import com.zalronix.dots_driver.interfaces.OnNotificationResponse;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ncorti.slidetoact.SlideToActView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service implements OnMapReadyCallback {
    /**
     * Channel id for the foreground notification built in onStartCommand on Android O and later.
     */
    private static final String ANDROID_CHANNEL_ID = "com.xxxx.Location.Channel";
    /**
     * Stores pending offers; accept clears every row, and onDestroy deletes the row for this
     * notificationId.
     */
    OrderNotificationRepository orderNotificationRepository;
    /**
     * Server id of the current offer, parsed from the payload; it is sent with every response post
     * and matched by withdrawReceiver.
     */
    private int notificationId;
    private Timer timer;
    private TimerTask timerTask;
    UserModel userModel;
    private WindowManager windowManager;
    private View overlayView;
    /**
     * Broadcast in onDestroy with the "receive" extra only. Since it has no notification_id extra,
     * withdrawReceiver of this instance compares against null and ignores it.
     */
    private Intent mIntent = new Intent("finish_activity");
    /**
     * Orders of the current offer, saved to OrderRepository when the driver accepts.
     */
    private List<OrderModel> orderList = new ArrayList<>();
    /**
     * Store fields come from the FROM_STORE branch and are reset to null for FROM_CAR.
     * customerDistrict ends up as the district of the last order in the loop.
     */
    private String store, storePhone, storeDistrict, customerDistrict , driversIds;
    private OrderStatus status;
    private OrderType type;
    /**
     * Customer coordinates, overwritten by each order in the loop, so they hold the last order's
     * position, which the map and distanceStoreCustomer use.
     */
    private double latitude = 0, longitude = 0;
    /**
     * Rotate, move-up and fade set, attached to the overlay just before each removeView.
     */
    private AnimationSet anim = new AnimationSet(true);
    private Handler handler = new Handler();
    /**
     * Countdown step counter from 100 down to 0, driving the progress bar.
     */
    private int progressStatus = 100;
    /**
     * Milliseconds left, shown in whole seconds by the countdown label.
     */
    private float remainingTime = 0;
    /**
     * True when the payload's force_assign is "true". It hides the reject slider and makes accept
     * save the orders without a server post.
     */
    private boolean isForceAssign = false;
    private ProgressBar pb;
    /**
     * cop and totalCommission are offer-wide totals. The three distances are in the kilometres
     * shown on the overlay. Store coordinates stay 0 when there is no store, which onMapReady
     * treats as "no store leg".
     */
    private double cop = 0, totalCommission = 0, distanceUserCustomer = 0,
            distanceUserStore = 0, distanceStoreCustomer = 0, storeLatitude, storeLongitude;
    /**
     * Order ids sent with every response post for this offer.
     */
    private List<Integer> ordersId = new ArrayList<>();
    /**
     * The remove_notification push withdraws the offer: its overlay closes.
     */
    private final BroadcastReceiver withdrawReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is compared as a string, so a notification_id extra of 42 matches only when
            // notificationId is 42. A missing extra gives null and never matches.
            if (String.valueOf(notificationId).equals(intent.getStringExtra("notification_id")))
                stopSelf();
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later the service is put in the foreground as soon as it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId, new Notification.Builder(this).build());
        }

        // A partial wake lock keeps the CPU running while the offer arrives. The timed acquire
        // releases it after 60 000 ms without an explicit release.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "LocationManagerService");
            wakeLock.acquire(60 * 1000L);
        }

        orderNotificationRepository = new OrderNotificationRepository(getApplicationContext());
        // Registered here and unregistered in onDestroy, so withdrawals are heard for the
        // service's whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(withdrawReceiver, new IntentFilter("finish_activity"));


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A service started in the foreground must call startForeground promptly on O and
            // later. This builds the channel and the notification it needs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                        "test", NotificationManager.IMPORTANCE_DEFAULT);

                androidChannel.setDescription("description");

                // Register the channel with the system
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(androidChannel);


                Notification notification =
                        new Notification.Builder(this, ANDROID_CHANNEL_ID)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText("SmartTracker " + "Running")
                                .setAutoCancel(true)
                                .build();

                startForeground(1, notification);
            }

            // Marks the "finish_activity" broadcast sent in onDestroy.
            mIntent.putExtra("receive", true);


            // Rotates 45 degrees counter-clockwise about the view's centre over 400 ms.
            RotateAnimation rotate = new RotateAnimation(0, -45,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setStartOffset(1);
            rotate.setDuration(400);
            anim.addAnimation(rotate);

            // Slides up by 1.5 parent widths horizontally and half a parent height vertically over
            // 550 ms, while the fade starts at 300 ms and lasts 600 ms, so the whole set ends at
            // 900 ms.
            TranslateAnimation moveup = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                    -0.0f, Animation.RELATIVE_TO_PARENT, -1.5f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.5f);
            moveup.setStartOffset(1);
            moveup.setDuration(550);
            anim.addAnimation(moveup);

            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setStartOffset(300);
            fade.setDuration(600);
            anim.addAnimation(fade);


            LayoutInflater layoutInflater;
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Supplies the driver's position for distances and markers, plus base URL, token and
            // TTL for the server posts.
            userModel = new UserRepository(getApplicationContext()).getUser();

            // After a START_STICKY restart the system can pass a null intent; the resulting
            // exception lands in the outer catch and no overlay is shown.
            HashMap<String, Object> map = (HashMap) intent.getSerializableExtra("data");

            try {
                // Any missing key (NullPointerException) or bad number here or below falls into
                // the inner catch. That skips the overlay, the timeout and the RECEIVED post.
                notificationId = Integer.parseInt(map.get("notification_id").toString());

                int vendorId = Integer.parseInt(map.get("vendor_id").toString());
                String vendorName = map.get("vendor_name").toString();
                String vendorImage = map.get("vendor_logo").toString();
                // Only the text "true", in any letter case, enables show_reference.
                boolean show_ref = map.get("show_reference").toString().toLowerCase().equals("true");
                String pickupType = map.get("pickup_type").toString();

                // driversIds is required: a missing key throws and aborts the whole offer.
                driversIds = Objects.requireNonNull(map.get("driversIds")).toString();
                Log.e("driversIDs" , ""+driversIds);

                // Store pickup: store name, phone, district and coordinates come from the payload,
                // and the store-to-driver distance is computed from the user's stored position.
                if (pickupType.equals("FROM_STORE")) {
                    status = OrderStatus.ASSIGNED;
                    store = map.get("store") != null ? map.get("store").toString() : "";
                    type = OrderType.EXPRESS_WITH_PICKUP;
                    storePhone = map.get("store_phone").toString();
                    storeDistrict = map.get("store_district") != null ? map.get("store_district").toString() : "";
                    // Without both store coordinates the store sits at 0,0. The map then draws no
                    // store leg, but the overlay still shows the store name if it is non-empty.
                    if (map.get("store_latitude") != null && map.get("store_longitude") != null) {
                        storeLatitude = Double.parseDouble(map.get("store_latitude").toString());
                        storeLongitude = Double.parseDouble(map.get("store_longitude").toString());
                    } else {
                        storeLatitude = 0;
                        storeLongitude = 0;
                    }
                    distanceUserStore = Helper.Haversine(storeLatitude, storeLongitude,
                            userModel.getLatitude(), userModel.getLongitude());

                }


                // The same commission value is applied to each order, so three orders at 2.5 give
                // totalCommission 7.5.
                double driverCommission = Double.parseDouble(map.get("commission_value").toString());
                // A missing commission type defaults to CASH.
                String driverCommissionType = map.get("commission_type") != null ? map.get("commission_type").toString() : "CASH";


                // A missing "orders" list throws on size() and aborts the offer.
                List<HashMap<String, Object>> orders = (List<HashMap<String, Object>>) map.get("orders");

                // orderList, ordersId and the totals are fields: a second start command in the same
                // service instance starts them again, without the orders of the first.
                orderList.clear();
                ordersId.clear();
                cop = 0;
                totalCommission = 0;
                for (int i = 0; i < orders.size(); ++i) {

                    HashMap<String, Object> orderMap = orders.get(i);

                    int orderId = Integer.parseInt(orderMap.get("order_id").toString());
                    String customer_name = orderMap.get("customer_name").toString();
                    String customer_phone = orderMap.get("customer_phone").toString();
                    String customer_address_1 = orderMap.get("customer_address_1").toString();
                    String customer_address_2 = orderMap.get("customer_address_2").toString();
                    // otp_rule_pod, scanning_rule and scanning_type must name enum constants
                    // exactly; valueOf throws for any other text and aborts the offer.
                    String otpRulePOD = orderMap.get("otp_rule_pod").toString();
                    int numberPackages = Integer.parseInt(orderMap.get("number_packages").toString());

                    String scanningRules = orderMap.get("scanning_rule").toString();
                    String scanningType = orderMap.get("scanning_type").toString();

                    // The value is discarded; the call only requires the key to be present,
                    // otherwise it throws.
                    orderMap.get("details").toString();

                    // A missing coordinate keeps the previous order's value, or the previous
                    // offer's for the first order.
                    if (orderMap.get("customer_latitude") != null)
                        latitude = Double.parseDouble(orderMap.get("customer_latitude").toString());

                    if (orderMap.get("customer_longitude") != null)
                        longitude = Double.parseDouble(orderMap.get("customer_longitude").toString());

                    customerDistrict = orderMap.get("customer_district") != null ? orderMap.get("customer_district").toString() : "";

                    String _awb = orderMap.get("awb").toString();
                    orderMap.get("reference_number").toString();
                    double cod_amt = Double.parseDouble(orderMap.get("cod").toString());

                    double currentCop = Double.parseDouble(orderMap.get("cop").toString());
                    // cop is a running total, while each order stores its own cop. Example: cops 5
                    // and 3 give the first order 5 and the second 3. The overlay shows the total
                    // 8.
                    cop += currentCop;
                    totalCommission += driverCommission;

                    // Any positive COD amount marks the order as cash on delivery; 0 or negative
                    // leaves it false.
                    boolean cod = false;
                    if (cod_amt > 0)
                        cod = true;

                    // Car pickup is decided on the first order only. It clears the store fields
                    // and measures the driver-to-customer distance to that first order. type and
                    // status then stay the same for later orders, and with any other pickup type
                    // they keep earlier values.
                    if (i == 0 && pickupType.equals("FROM_CAR")) {
                        type = OrderType.EXPRESS_WITHOUT_PICKUP;
                        status = OrderStatus.ASSIGNED;
                        distanceUserCustomer = Helper.Haversine(latitude, longitude,
                                userModel.getLatitude(), userModel.getLongitude());
                        store = null;
                        storePhone = null;
                        storeDistrict = null;
                        storeLatitude = 0;
                        storeLongitude = 0;
                    }


                    OrderModel orderModel = new OrderModel();
                    orderModel.setId(orderId);
                    orderModel.setName(customer_name);
                    orderModel.setBarcode(_awb);
                    orderModel.setPhone(customer_phone);
                    orderModel.setZoneName(customerDistrict);
                    orderModel.setAddress1(customer_address_1);
                    orderModel.setAddress2(customer_address_2);

                    orderModel.setVendorId(vendorId);
                    orderModel.setLongitude(longitude);
                    orderModel.setLatitude(latitude);
                    orderModel.setCOD_AMT(cod_amt);
                    orderModel.setCOD(cod);
                    orderModel.setStatus(status);

                    orderModel.setStoreName(store);
                    orderModel.setStoreZoneName(storeDistrict);
                    orderModel.setStorePhoneNumber(storePhone);
                    orderModel.setStoreLatitude(storeLatitude);
                    orderModel.setStoreLongitude(storeLongitude);
                    orderModel.setDriverCommission(driverCommission);
                    orderModel.setDriverCommissionType(driverCommissionType);
                    orderModel.setType(type);
                    orderModel.setCopAmount(currentCop);
                    orderModel.setVendorName(vendorName);
                    orderModel.setVendorImage(vendorImage);
                    orderModel.setShowReference(show_ref);
                    orderModel.setOtpRulePOD(OTPRules.valueOf(otpRulePOD));

                    // Source, destination and goods fields are not in this payload and are set to
                    // empty text and 0.0.
                    orderModel.setGoodsType("");
                    orderModel.setSrcNameEn("");
                    orderModel.setSrcNameAr("");
                    orderModel.setSrcLatitude(0.0);
                    orderModel.setSrcLongitude(0.0);
                    orderModel.setDestNameEn("");
                    orderModel.setDestNameAr("");
                    orderModel.setDestLatitude(0.0);
                    orderModel.setDestLongitude(0.0);
                    orderModel.setNumberPackages(numberPackages);
                    orderModel.setScanningRule(ScanningRules.valueOf(scanningRules));
                    orderModel.setScanningType(ScanningType.valueOf(scanningType));

                    orderList.add(orderModel);

                    ordersId.add(orderId);
                }

                // Uses the last order's customer position. For car pickup the store is 0,0, but
                // this value is only displayed in the store branch.
                distanceStoreCustomer = Helper.Haversine(storeLatitude, storeLongitude,
                        latitude, longitude);


                // Needed for addView here and for removeView in the listeners and onDestroy.
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


                // The overlay and its listeners are built once per service instance. A later start
                // command reuses them and only the order data, timer and RECEIVED post are
                // refreshed.
                if (overlayView == null && layoutInflater != null) {
                    try {
                        overlayView = layoutInflater.inflate(R.layout.notification_layout_updated, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("ERRORR", e.getStackTrace().toString());
                    }

                    // If inflation failed, overlayView is still null here, and the next call throws into
                    // the catch handler below.
                    overlayView.setActivated(true);
                    overlayView.bringToFront();
                    overlayView.setKeepScreenOn(true);

                    SlideToActView staAccept = overlayView.findViewById(R.id.staAccept);
                    SlideToActView staReject = overlayView.findViewById(R.id.staReject);

                    // force_assign is optional; when absent isForceAssign keeps its previous
                    // value, false for a new instance.
                    if (map.containsKey("force_assign")) {
                        isForceAssign = map.get("force_assign").toString().toLowerCase().equals("true");
                    }

                    if (isForceAssign) {
                        staReject.setVisibility(View.GONE);
                    }


                    // A MapView outside an activity gets no lifecycle calls, so onCreate and
                    // onResume are called by hand. getMapAsync later calls onMapReady on this
                    // service.
                    mapView = overlayView.findViewById(R.id.mapview);
                    mapView.onCreate(null);
                    mapView.getMapAsync(this);
                    mapView.onResume();

                    // Two fixed decimals, e.g. 3.14159 becomes "3.14" and 7 becomes "7.00".
                    DecimalFormat df = new DecimalFormat("####0.00");

                    pb = overlayView.findViewById(R.id.pbNotification);
                    tvPbcounter = overlayView.findViewById(R.id.tv_pbcounter);

                    ImageView ivVendor = overlayView.findViewById(R.id.iv_vendor_notification);

                    // An empty logo URL leaves the layout's default image.
                    if (!vendorImage.isEmpty()) {
                        Helper.loadImageURL(getApplicationContext(), vendorImage, ivVendor, null);
                    }

                    // Accept clears every stored pending offer and hides reject so the driver
                    // cannot answer twice.
                    staAccept.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
                        @Override
                        public void onSlideComplete(@NonNull SlideToActView slideToActView) {
                            staAccept.setIconColor(R.color.colorAccent);

                            orderNotificationRepository.deleteAll();
                            staReject.setVisibility(View.GONE);

                            // A normal offer posts ACCEPTED and waits for the server before saving
                            // the orders.
                            if(!isForceAssign){
                                String url = userModel.getBaseUrl() + "mobile/driver_api/save_notification_response";
                                Helper.postRespondNotification(getApplicationContext(),
                                        url, userModel.getToken(), ordersId, notificationId,
                                        NotificationResponse.ACCEPTED, driversIds, new OnNotificationResponse() {
                                            @Override
                                            public void onChange() {
                                                // Orders are saved only after the server confirms,
                                                // then the driver screen opens.
                                                // FLAG_ACTIVITY_NEW_TASK is required to start an
                                                // activity from a service context.
                                                try {
                                                    Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                                                    OrderRepository orderRepository = new OrderRepository(getApplicationContext());

                                                    for (OrderModel orderModel : orderList) {
                                                        orderRepository.createOrUpdate(orderModel);
                                                    }
                                                    Toast.makeText(getApplicationContext(), getString(R.string.order_added_successfully), Toast.LENGTH_LONG).show();
                                                    intent.putExtra("is_express", true);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                    // stopSelf leads to onDestroy, whose own removeView
                                                    // of the already removed overlay throws and is
                                                    // caught there.
                                                    stopSelf();
                                                    overlayView.setAnimation(anim);
                                                    if (overlayView != null) {
                                                        windowManager.removeView(overlayView);
                                                        startActivity(intent);
                                                    } else {
                                                        try {
                                                            overlayView = layoutInflater.inflate(R.layout.notification_layout_updated, null);
                                                            windowManager.removeView(overlayView);
                                                            startActivity(intent);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Log.d("ERRORR", e.getStackTrace().toString());
                                                        }
                                                    }

                                                } catch (Exception e) {
                                                    Helper.reportException(e, userModel);
                                                }
                                            }

                                            @Override
                                            public void onFail() {
                                                Toast.makeText(getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                                stopSelf();
                                                overlayView.setAnimation(anim);
                                                windowManager.removeView(overlayView);
                                            }

                                            @Override
                                            public void onOtherStatus() {
                                                // onOtherStatus on accept means the order was taken by
                                                // someone else, per the string shown.
                                                Toast.makeText(getApplicationContext(), getString(R.string.order_already_assigned), Toast.LENGTH_LONG).show();
                                                stopSelf();
                                                try {
                                                    overlayView.setAnimation(anim);
                                                    windowManager.removeView(overlayView);
                                                } catch (Exception e) {

                                                }
                                            }

                                        });
                            }else{
                                // A forced assignment has already been decided, so the orders are
                                // saved and the driver screen opened without a server post.
                                Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                                OrderRepository orderRepository = new OrderRepository(getApplicationContext());

                                for (OrderModel orderModel : orderList) {
                                    orderRepository.createOrUpdate(orderModel);
                                }

                                intent.putExtra("is_express", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                stopSelf();
                                overlayView.setAnimation(anim);
                                windowManager.removeView(overlayView);
                            }


                        }
                    });

                    // Reject hides accept and posts REFUSED. Every outcome closes the overlay and
                    // nothing is saved.
                    staReject.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
                        @Override
                        public void onSlideComplete(@NonNull SlideToActView slideToActView) {
                            staReject.setIconColor(R.color.colorAccent);

                            staAccept.setVisibility(View.GONE);
                            String url = userModel.getBaseUrl() + "mobile/driver_api/save_notification_response";

                            Helper.postRespondNotification(getApplicationContext(),
                                    url, userModel.getToken(), ordersId, notificationId,
                                    NotificationResponse.REFUSED, driversIds, new OnNotificationResponse() {
                                        @Override
                                        public void onChange() {
                                            try {
                                                Toast.makeText(getApplicationContext(), getString(R.string.order_rejected_successfully), Toast.LENGTH_LONG).show();
                                                stopSelf();
                                                overlayView.setAnimation(anim);
                                                if (overlayView != null)
                                                    windowManager.removeView(overlayView);
                                                else {
                                                    try {
                                                        overlayView = layoutInflater.inflate(R.layout.notification_layout_updated, null);
                                                        windowManager.removeView(overlayView);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Log.d("ERRORR", e.getStackTrace().toString());
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Helper.reportException(e, userModel);
                                            }
                                        }

                                        @Override
                                        public void onFail() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                            stopSelf();
                                            overlayView.setAnimation(anim);
                                            windowManager.removeView(overlayView);
                                        }

                                        @Override
                                        public void onOtherStatus() {
                                            Toast.makeText(getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                            stopSelf();
                                            overlayView.setAnimation(anim);
                                            windowManager.removeView(overlayView);
                                        }
                                    });
                        }
                    });


                    int LAYOUT_FLAG;


                    // Overlay windows use TYPE_APPLICATION_OVERLAY on O and later and TYPE_TOAST
                    // before.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_TOAST;
                    }

                    // The cod label shows the summed cop, e.g. cops 5 and 3 show "8.0";
                    // Double.toString adds no rounding.
                    TextView tvCod = overlayView.findViewById(R.id.tvCod);
                    tvCod.setText(Double.toString(cop));
                    TextView tvCommision = overlayView.findViewById(R.id.tvCommision);
                    tvCommision.setText(Double.toString(totalCommission));

                    tvDistToArrival = overlayView.findViewById(R.id.tv_dist_to_arrival);
                    tvDistToCustomer = overlayView.findViewById(R.id.tv_dist_to_customer);
                    tvDistToStore = overlayView.findViewById(R.id.tv_dist_to_store);
                    // With a store the overlay shows driver-to-store and store-to-customer
                    // distances; without one it shows only driver-to-customer.
                    if (store != null && !store.isEmpty()) {
                        overlayView.findViewById(R.id.tvStore).setVisibility(View.VISIBLE);
                        overlayView.findViewById(R.id.ivStoreMarker).setVisibility(View.VISIBLE);
                        tvDistToCustomer.setVisibility(View.GONE);
                        tvDistToStore.setVisibility(View.VISIBLE);
                        tvDistToArrival.setVisibility(View.VISIBLE);
                        tvDistToArrival.setText(df.format(distanceStoreCustomer) + " KM");
                        tvDistToStore.setText(df.format(distanceUserStore) + " KM");
                    } else {
                        overlayView.findViewById(R.id.tvStore).setVisibility(View.GONE);
                        overlayView.findViewById(R.id.ivStoreMarker).setVisibility(View.GONE);
                        tvDistToCustomer.setVisibility(View.VISIBLE);
                        tvDistToArrival.setVisibility(View.GONE);
                        tvDistToStore.setVisibility(View.GONE);
                        tvDistToCustomer.setText(df.format(distanceUserCustomer) + " KM");
                    }


                    TextView tvStore = overlayView.findViewById(R.id.tvStore);
                    tvStore.setText(store);

                    // This local refers to the same view as the field and overwrites its text with
                    // a leading space, even when the view is hidden.
                    TextView tvDistToStore = overlayView.findViewById(R.id.tv_dist_to_store);

                    tvDistToStore.setText(" " + df.format(distanceUserStore) + " KM");


                    // Full-screen opaque window whose flags turn the screen on, keep it on and
                    // show it above the lock screen.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            LAYOUT_FLAG,
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                            PixelFormat.OPAQUE
                    );
                    params.gravity = Gravity.CENTER;
                    params.windowAnimations = android.R.style.Animation_Translucent;

                    params.x = 0;
                    params.y = 0;


                    // Without the draw-over-other-apps permission addView throws. The inner catch
                    // then skips the timeout and the RECEIVED post.
                    windowManager.addView(overlayView, params);


                    // Visibility follows storeDistrict, while the text shown is customerDistrict.
                    if (storeDistrict != null && !storeDistrict.isEmpty()) {
                        overlayView.findViewById(R.id.tvDistrict).setVisibility(View.VISIBLE);
                    } else {
                        overlayView.findViewById(R.id.tvDistrict).setVisibility(View.GONE);
                    }
                    TextView tvDistrict = overlayView.findViewById(R.id.tvDistrict);
                    tvDistrict.setText(customerDistrict);

                }

                // TTL is in seconds and converted to milliseconds. Zero or less means no timeout
                // and no countdown.
                if (userModel.getNotificationTtl() > 0) {
                    // The timeout of an earlier start command is cancelled with its timer.
                    if (timer != null)
                        timer.cancel();
                    timer = new Timer();
                    timerTask = new TimerTask() {

                        // Runs on the timer's thread when the driver has not answered: posts
                        // TIME_OUT, ignores the result and stops the service.
                        public void run() {

                            String url = userModel.getBaseUrl() + "mobile/driver_api/save_notification_response";

                            Helper.postRespondNotification(getApplicationContext(),
                                    url, userModel.getToken(), ordersId, notificationId,
                                    NotificationResponse.TIME_OUT, driversIds, new OnNotificationResponse() {
                                        @Override
                                        public void onChange() {
                                        }

                                        @Override
                                        public void onFail() {

                                        }

                                        @Override
                                        public void onOtherStatus() {

                                        }

                                    });
                            stopSelf();
                        }
                    };

                    timer.schedule(timerTask, userModel.getNotificationTtl() * 1000);

                    // 100 steps of TTL*10 ms add up to TTL*1000 ms, matching the timer. With TTL
                    // 30, each 300 ms step drops the bar by 1 and remainingTime by 300, and the
                    // label turns red below 10 seconds.
                    remainingTime = userModel.getNotificationTtl() * 1000;
                    new Thread(() -> {
                        while (progressStatus > 0) {
                            progressStatus--;
                            remainingTime = remainingTime - (userModel.getNotificationTtl() * 10);

                            // UI updates are posted to the handler because this loop runs on a
                            // background thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pb.setProgress(progressStatus);
                                    tvPbcounter.setText("" + Math.round(remainingTime / 1000));
                                    if (Math.round(remainingTime / 1000) < 10) {
                                        tvPbcounter.setTextColor(getResources().getColor(R.color.error_red));
                                    }
                                }
                            });
                            try {
                                Thread.sleep(userModel.getNotificationTtl() * 10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }


                // Tells the server the offer reached the device; the result is ignored.
                String url = userModel.getBaseUrl() + "mobile/driver_api/save_notification_response";

                Helper.postRespondNotification(getApplicationContext(), url, userModel.getToken(), ordersId,
                        notificationId, NotificationResponse.RECEIVED, driversIds, new OnNotificationResponse() {
                            @Override
                            public void onChange() {

                            }

                            @Override
                            public void onFail() {

                            }

                            @Override
                            public void onOtherStatus() {

                            }

                        });


            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        anim.setRepeatCount(100);
        anim.setRepeatMode(Animation.REVERSE);

        // START_STICKY asks the system to recreate the service if it is killed, possibly with a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Cancelling the task stops a TIME_OUT post after the driver has already responded or
            // the service has stopped; cancelling the timer ends its thread. The countdown thread
            // is not stopped.
            if (timerTask != null) {
                timerTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
            // Unregistered before broadcasting mIntent, so this instance does not receive its own
            // broadcast.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(withdrawReceiver);
            // The offer is answered or closed: it is no longer pending.
            orderNotificationRepository.deleteByNotificationId(String.valueOf(notificationId));
            // Sends the "finish_activity" broadcast with the "receive" extra to local receivers.
            LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Removal runs in finally so the overlay is taken down even when cleanup above
                // throws. A view already removed by a listener throws here and is caught.
                if (overlayView != null) {
                    overlayView.setAnimation(anim);
                    windowManager.removeView(overlayView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds an 18-character string from the 36 upper-case letters and digits. nextFloat is below
     * 1, so index stays within 0 to 35.
     */
    protected String getSaltString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < 18) {
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }


    //   Map Handling
    MapView mapView;
    private TextView tvDistToArrival, tvDistToCustomer, tvDistToStore, tvPbcounter;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Initialize markers for Driver, Customer and Store

        Marker driverMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userModel.getLatitude(), userModel.getLongitude()))
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_driver", 100, 140)))
                .title("Driver"));

        BitmapDescriptorFactory.fromResource(R.drawable.subscriber_marker);

        // The customer marker uses the last order's coordinates.
        Marker customerMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_customer", 100, 140)))
                .title("Customer"));

        MarkerOptions markerOptionStore = new MarkerOptions().position(new LatLng(storeLatitude, storeLongitude));

        markerOptionStore.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker_store", 100, 140)))
                .title("Store");


        DecimalFormat df = new DecimalFormat("####0.00");


        // Label markers use a transparent icon, so only their info windows, which show the
        // distance title, are visible.
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.marker_transparent);

        // Polyline options
        PolylineOptions userCustomerOptions = new PolylineOptions().add(
                driverMarker.getPosition(),
                customerMarker.getPosition()).width(5).color(Color.RED);

        PolylineOptions userStoreOptions = new PolylineOptions().add(
                driverMarker.getPosition(),
                markerOptionStore.getPosition()).width(5).color(Color.RED);

        PolylineOptions storeCustomerOptions = new PolylineOptions().add(
                markerOptionStore.getPosition(),
                customerMarker.getPosition()).width(5).color(Color.BLUE);

        // One builder per leg; each leg's centre places its distance label.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLngBounds.Builder builderUserStore = new LatLngBounds.Builder();
        LatLngBounds.Builder builderStoreCustomer = new LatLngBounds.Builder();


        builder.include(driverMarker.getPosition());
        builder.include(customerMarker.getPosition());
        LatLngBounds bounds = builder.build();


        if (storeLatitude != 0 && storeLongitude != 0) {
            builder.include(customerMarker.getPosition());
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding is 22 % of screen height, e.g. 2000 px gives 440 px, keeping markers clear of
        // the overlay's edges. The camera animates over 1000 ms.
        int padding = (int) (height * 0.22);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        googleMap.animateCamera(cu, 1000, null);

        MarkerOptions userCustomerDist = new MarkerOptions()
                .position(bounds.getCenter())
                .title("" + df.format(distanceUserCustomer) + " KM")
                .icon(bitmapDescriptor)
                .anchor(0.5f, 0.5f);

        // A store leg is drawn only when both store coordinates are non-zero: red driver-to-store,
        // blue store-to-customer, with a label at each leg's centre.
        if (storeLatitude != 0 && storeLongitude != 0) {
            builderUserStore.include(driverMarker.getPosition());
            builderUserStore.include(markerOptionStore.getPosition());

            builderStoreCustomer.include(markerOptionStore.getPosition());
            builderStoreCustomer.include(customerMarker.getPosition());

            LatLngBounds boundsUserStore = builderUserStore.build();
            LatLngBounds boundsStoreCustomer = builderStoreCustomer.build();
            googleMap.addMarker(markerOptionStore);
            googleMap.addPolyline(userStoreOptions);
            googleMap.addPolyline(storeCustomerOptions);

            MarkerOptions userStoreDist = new MarkerOptions()
                    .position(boundsUserStore.getCenter())
                    .title(df.format(distanceUserStore) + " KM")
                    .icon(bitmapDescriptor)
                    .anchor(0.5f, 0.5f);

            MarkerOptions storeCustomerDist = new MarkerOptions()
                    .position(boundsStoreCustomer.getCenter())
                    .title(df.format(distanceStoreCustomer) + " KM")
                    .icon(bitmapDescriptor)
                    .anchor(0.5f, 0.5f);

            googleMap.addMarker(userStoreDist).showInfoWindow();
            googleMap.addMarker(storeCustomerDist).showInfoWindow();
        } else {
            // Without a store, a single red driver-to-customer line is drawn with its distance
            // label.
            googleMap.addPolyline(userCustomerOptions);
            googleMap.addMarker(userCustomerDist).showInfoWindow();

        }

    }

    /**
     * Loads a drawable by name from this package and scales it to width by height pixels without
     * filtering; the markers above use 100 by 140.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier(iconName, "drawable", getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }
}
