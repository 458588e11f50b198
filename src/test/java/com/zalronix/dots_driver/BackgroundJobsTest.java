/*
 * Each test drives the app through Robolectric shadows rather than its internals. Services the app
 * starts are taken from the shadow application's queue and built with that same intent, and pushes
 * go straight into onMessageReceived. GPS fixes are fed to the shadow LocationManager, and
 * overlays are found among the shadow window manager's views. Results are checked on both sides,
 * in the local repositories and in the fields CarrierBackend recorded. Work posted to the main
 * looper runs only when a step idles it. The queues of started services and activities are
 * consumed in order, so a test must take intents in the order the app issued them.
 */
package com.zalronix.dots_driver;

import static com.zalronix.dots_driver.OrderSteps.clickDialog;
import static com.zalronix.dots_driver.OrderSteps.slide;
import static com.zalronix.dots_driver.OrderSteps.startDriving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalronix.dots_driver.FCM.MyFirebaseMessagingService;
import com.zalronix.dots_driver.activities.ExpressDeliveryActivity;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.LocationRepository;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderNotificationRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.fragments.NewOrdersFragment;
import com.zalronix.dots_driver.fragments.OrderDetailsFragmentUpdated;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.services.LocationManagerService;
import com.zalronix.dots_driver.services.LocationUpdatesService;
import com.zalronix.dots_driver.services.NavigatorMenuService;
import com.zalronix.dots_driver.services.NotificationService;
import com.zalronix.dots_driver.services.StatusUpdatesService;
import com.zalronix.dots_driver.utilities.NavigatorTools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import backend.CarrierBackend;

/**
 * Location tracking, offline status queue, express offer pushes, floating button over the
 * navigation app and call logging, each started the way Android or Firebase does.
 */
public class BackgroundJobsTest extends JobTestCase {

    /** The seed's offer 900 of orders 301 and 302 to drivers 1 and 2, as the server pushes it. */
    private static final String OFFER = "{\"id\":900,\"drivers\":[{\"id\":1,\"commission_type\":\"FIXED\",\"commission_value\":1.5},"
            + "{\"id\":2,\"commission_type\":\"FIXED\",\"commission_value\":1.5}],\"force_assign\":false,\"backup\":false,"
            + "\"vendor_id\":10,\"vendor_name\":\"Fresh Market\",\"vendor_logo\":\"\",\"show_reference\":false,\"pickup_type\":\"FROM_STORE\","
            + "\"store\":\"Fresh Market Abdali\",\"store_phone\":\"+962795555555\",\"store_district\":\"Abdali\",\"store_latitude\":31.9627,"
            + "\"store_longitude\":35.9106,\"orders\":[" + offerOrder(301, "Jana Masri", 31.958, 35.865, 8) + ","
            + offerOrder(302, "Ziad Karam", 31.97, 35.87, 6) + "]}";

    /**
     * Builds one order of the offer. Example: offerOrder(301, ...) gives phone "+962781000301",
     * street "Street 301" and awb "AWB301"; cod is a double, so 8 prints as 8.0, and cop is always
     * 1. The output must stay identical between calls, because a test finds it inside OFFER by
     * exact string replace.
     */
    private static String offerOrder(int id, String name, double latitude, double longitude, double cod) {
        return "{\"order_id\":" + id + ",\"customer_name\":\"" + name + "\",\"customer_phone\":\"+962781000" + id
                + "\",\"customer_address_1\":\"Street " + id + "\",\"customer_address_2\":\"\",\"customer_district\":\"Sweifieh\","
                + "\"otp_rule_pod\":\"INACTIVE\",\"number_packages\":1,\"scanning_rule\":\"OPTIONAL\",\"scanning_type\":\"AWB\","
                + "\"awb\":\"AWB" + id + "\",\"details\":\"\",\"reference_number\":\"\",\"cod\":" + cod + ",\"cop\":1,"
                + "\"customer_latitude\":" + latitude + ",\"customer_longitude\":" + longitude + "}";
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Advances the main looper's clock by the duration and runs every task that falls due, so
     * timers of 30 s or 5 min fire without real waiting.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The next service that the app started of this class (others started before it are passed). */
    private static Intent startedService(Class<?> service) {
        // A one-slot array lets the lambda hand the match out, since a lambda cannot assign a
        // local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Each read removes the intent from the shadow queue, so starts of other classes ahead
            // of the match are discarded. With LocationManagerService then StatusUpdatesService
            // queued, asking for StatusUpdatesService drops the first.
            while ((next = shadowOf(app()).getNextStartedService()) != null)
                if (next.getComponent().getClassName().equals(service.getName()))
                    return (found[0] = next) != null;
            // The queue ran dry with no match yet, which is reported to waitFor as false.
            return false;
        });
        return found[0];
    }

    private static <T extends android.app.Service> ServiceController<T> run(Class<T> service) {
        // Building with the app's own start intent gives the service the extras the app set.
        // startCommand(0, 1) is a first start with no flags.
        return Robolectric.buildService(service, startedService(service)).create().startCommand(0, 1);
    }

    /** The window that a service added over other apps, known by a view it holds. */
    private static View overlay(int id) {
        // ShadowWindowManagerImpl lists the root views added through WindowManager.addView. The
        // first one holding the id is returned, and null means the overlay is gone, which tests
        // assert after removal.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
        for (View view : views)
            if (view.findViewById(id) != null)
                return view;
        return null;
    }

    /** Delivers a data message as Firebase does. */
    private static void push(String data) {
        // A fresh service handles each push. onMessageReceived is called directly with the JSON
        // under the data key, and the idle then runs whatever it posted to the main thread.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("driver@fcm.example").addData("data", data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy is 5 m. The wall-clock time and the elapsed-realtime stamp are both set to now,
        // so the fix is current in either time base.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void trackingStartsWithTheServerSettingsAndPostsFixesAndAliveSignals() {
        logIn();
        LocationManagerService service = run(LocationManagerService.class).get();
        // The service keeps running once a driver is logged in.
        assertFalse(shadowOf(service).isStoppedBySelf());

        LocationManager locationManager = app().getSystemService(LocationManager.class);
        // The fix reaches the service through the shadow LocationManager. Idling 30 s runs its
        // timed work, and the same fix then shows up both at the backend and in the stored user.
        shadowOf(locationManager).simulateLocation(fix(31.9601, 35.9002));
        idleFor(Duration.ofSeconds(30));
        waitFor(() -> !CarrierBackend.driver(1, "latitude").isEmpty());
        assertEquals(31.9601, Double.parseDouble(CarrierBackend.driver(1, "latitude")), 1e-6);
        assertEquals(35.9002, new UserRepository(app()).getUser().getLongitude(), 1e-6);

        // Five more minutes let the alive signal run; gps "1" is what the backend recorded with
        // it.
        idleFor(Duration.ofMinutes(5));
        waitFor(() -> !CarrierBackend.driver(1, "alive").isEmpty());
        assertEquals("1", CarrierBackend.driver(1, "gps"));

        // Offline, the fix is kept on the phone.
        setOnline(false);
        shadowOf(locationManager).simulateLocation(fix(31.97, 35.91));
        idleFor(Duration.ofSeconds(30));
        // Offline, the fix lands in LocationRepository as the only row, while the backend still
        // holds the earlier 31.9601.
        assertEquals(1, new LocationRepository(app()).getAll().size());
        assertEquals(31.97, new LocationRepository(app()).getAll().get(0).getLatitude(), 1e-6);
        assertEquals(31.9601, Double.parseDouble(CarrierBackend.driver(1, "latitude")), 1e-6);
    }

    @Test
    public void trackingStopsCleanlyWithNoDriverAndWhenItsServiceEnds() throws Exception {
        // Restarted after the driver logged out, with a fix known: the service stops itself.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.96, 35.9));
        // Built without a start intent; isStoppedBySelf checks the outcome right after create.
        assertTrue(shadowOf(Robolectric.buildService(LocationManagerService.class).create().get()).isStoppedBySelf());

        // The fused service, stopped while a driver is logged in, leaves no alive timer behind.
        logIn();
        // Waits until the init settings stored at login exist, so the service is created with them
        // in place.
        waitFor(() -> new InitAppRepository(app()).getInitAppModel() != null);
        Robolectric.buildService(LocationUpdatesService.class).create().destroy();
        // Five idle minutes would fire any alive timer left on the main looper. The 1.5 s sleep
        // gives a request from another thread time to reach the backend, and an empty alive field
        // shows that none did.
        idleFor(Duration.ofMinutes(5));
        Thread.sleep(1500);
        assertEquals("", CarrierBackend.driver(1, "alive"));
    }

    @Test
    public void bootStartsTrackingAndAScheduleStartsAndStopsItDaily() throws Exception {
        logIn();
        // Consumes the start that login caused, so the boot's start is the next one in the queue.
        startedService(LocationManagerService.class);
        InitAppRepository settings = new InitAppRepository(app());
        InitAppModel init = settings.getInitAppModel();
        DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss");
        LocalTime now = LocalTime.now();

        // Tracking between an hour ago and in an hour: it starts at boot, with a daily start and stop.
        init.setScanBehavior("SCHEDULED");
        // Example at 10:00: start 09:00:00 and end 11:00:00. LocalTime wraps at midnight, so
        // within an hour of midnight the window crosses days.
        init.setStartTime(now.minusHours(1).format(hms));
        init.setEndTime(now.plusHours(1).format(hms));
        // deleteAll then create swaps the single stored settings row for the edited one.
        settings.deleteAll();
        settings.create(init);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // A boot inside the window starts LocationManagerService at once.
        assertEquals(LocationManagerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // Two alarms: a daily start and a daily stop.
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm stop = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // The broadcast alarm is the stop; the other fires the next start.
            if (alarm.operation.isBroadcast())
                stop = alarm;
            else // the next start is tomorrow's
                assertEquals(23 * 3600_000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 60_000);
        }
        // With start 09:00 at 10:00, the next start is 23 h away and the stop 1 h away. Both
        // checks allow a minute's slack for the test's own run time.
        assertEquals(3600_000, stop.getTriggerAtMs() - System.currentTimeMillis(), 60_000);
        // Firing the stop stops LocationUpdatesService before LocationManagerService, and the
        // queue checks that order.
        stop.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationManagerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // Outside the hours, boot leaves it stopped; settings that never track stop it too.
        init.setStartTime(now.plusHours(1).format(hms));
        init.setEndTime(now.plusHours(2).format(hms));
        settings.deleteAll();
        settings.create(init);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // No start at all; instead the boot stops LocationUpdatesService.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    /** Offline, the driver starts JOB-1's next stop: its screen queues the status and starts the upload service. */
    private static NavigationDrawerActivity startJobOffline() throws Exception {
        NavigationDrawerActivity main = logIn();
        // Takes the login's start of the upload service, so that run() later picks the one this
        // screen causes.
        startedService(StatusUpdatesService.class);
        setOnline(false);
        main.selectDrawerItem(R.id.nav_optimized_order_details, new JSONObject().put("job", "JOB-1"));
        current(main);
        // Sliding while offline makes the screen queue the status instead of sending it.
        slide(main.findViewById(R.id.staStart));
        return main;
    }

    @Test
    public void statusesQueuedOfflineAreUploadedOnceOnlineAndCleared() throws Exception {
        NavigationDrawerActivity main = startJobOffline();
        OfflineOrderRepository queue = new OfflineOrderRepository(app());
        // One queued row, and the order's local status has already moved on while the server's
        // stays behind.
        assertEquals(1, queue.getOfflineOrders().size());
        int id = queue.getOfflineOrders().get(0).getId();
        assertEquals(OrderStatus.DRIVING_TO_CUSTOMER, new OrderRepository(app()).getById(id).getStatus());

        // Still offline, the service that the screen started keeps the queue.
        ServiceController<StatusUpdatesService> service = run(StatusUpdatesService.class);
        // Running offline leaves the queue and the server's status unchanged.
        assertEquals(1, queue.getOfflineOrders().size());
        assertEquals("OUT_FOR_DELIVERY", CarrierBackend.order(id, "status"));

        // Online again, the app's next start uploads the queue and clears it.
        setOnline(true);
        // A new NavigationDrawerActivity starts the upload service again, and run takes that
        // start.
        Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
        service = run(StatusUpdatesService.class);
        waitFor(() -> queue.getOfflineOrders().isEmpty());
        assertEquals("DRIVING_TO_CUSTOMER", CarrierBackend.order(id, "status"));
        // With the queue empty, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aStatusQueuedWhileTheQueueUploadsStaysQueued() throws Exception {
        NavigationDrawerActivity main = startJobOffline();
        OfflineOrderRepository queue = new OfflineOrderRepository(app());
        int id = queue.getOfflineOrders().get(0).getId();

        // Online, the upload starts; the server answers it only after the driver, offline again,
        // has arrived.
        setOnline(true);
        ServiceController<StatusUpdatesService> service;
        // The service start, going offline and the arrival all happen while this thread holds
        // CarrierBackend's class lock; the checks after the block see how the upload ends.
        synchronized (CarrierBackend.class) {
            service = run(StatusUpdatesService.class);
            setOnline(false);
            slide(main.findViewById(R.id.staArrive));
            clickDialog(DialogInterface.BUTTON_POSITIVE); // far from the customer, yet arrived
            // The arrival joined the queue while its first row was still being uploaded.
            assertEquals(2, queue.getOfflineOrders().size());
        }
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // Only the uploaded status reached the server, and clearing removed only that row: the
        // ARRIVED row queued meanwhile remains alone.
        assertEquals("DRIVING_TO_CUSTOMER", CarrierBackend.order(id, "status"));
        assertEquals(1, queue.getOfflineOrders().size());
        assertEquals(OrderStatus.ARRIVED, queue.getOfflineOrders().get(0).getStatus());
    }

    @Test
    public void anUploadRunWithNoDriverStoredLeavesLaterStatusesSent() throws Exception {
        // The system restarts the sticky upload service before a driver has logged in.
        Robolectric.buildService(StatusUpdatesService.class).create().startCommand(0, 1);
        NavigationDrawerActivity main = logIn();
        main.selectDrawerItem(R.id.nav_optimized_order_details, new JSONObject().put("job", "JOB-1"));
        current(main);
        // Passing rests on startDriving's own steps for order 112, run after the early service
        // start.
        startDriving(main, 112);
    }

    @Test
    public void expressOfferPushShowsTheOfferAndAcceptingAssignsItsOrders() {
        NavigationDrawerActivity main = logIn();
        // Registers the FCM token the way Firebase would; the backend records it per driver.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        waitFor(() -> CarrierBackend.driver(1, "notificationToken").equals("fcm-token-1"));
        main.selectDrawerItem(R.id.nav_new_orders);
        current(main);
        int newOrders = ((RecyclerView) main.findViewById(R.id.rvNewOrders)).getAdapter().getItemCount();
        // An array so the anonymous receiver can count into it.
        int[] refreshes = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("ORDER_REFRESH"));
        push(OFFER);
        // One push yields one ORDER_REFRESH broadcast, one notification and one stored row per
        // order of the offer.
        assertEquals(1, refreshes[0]);
        assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).size());
        assertEquals(2, new OrderNotificationRepository(app()).getByNotificationId("900").size());
        // The app reports receipt of offer 900 for driver 1.
        waitFor(() -> CarrierBackend.offerResponses(900, 1).startsWith("RECEIVED"));

        Intent express = shadowOf(app()).getNextStartedActivity();
        assertEquals(ExpressDeliveryActivity.class.getName(), express.getComponent().getClassName());
        // The express activity only relays: it finishes at once, and the offer itself appears in
        // NotificationService's overlay.
        assertTrue(Robolectric.buildActivity(ExpressDeliveryActivity.class, express).setup().get().isFinishing());
        run(NotificationService.class);
        View offer = overlay(R.id.staAccept);
        assertEquals("Fresh Market Abdali", ((TextView) offer.findViewById(R.id.tvStore)).getText().toString());
        // 2.0 equals the two orders' cop of 1 added together, and 3.0 equals the 1.5 commission
        // taken twice.
        assertEquals("2.0", ((TextView) offer.findViewById(R.id.tvCod)).getText().toString());
        assertEquals("3.0", ((TextView) offer.findViewById(R.id.tvCommision)).getText().toString());
        // The map field is read by reflection to count the markers drawn on the offer's map.
        Object map = ReflectionHelpers.getField(offer.findViewById(R.id.mapview), "map");
        assertEquals(5, ((com.google.android.gms.maps.GoogleMap) map).getMarkers().size());

        slide(offer.findViewById(R.id.staAccept));
        // Accepting makes driver 1 the winner and stores the offer's orders locally; waitFor
        // covers the background requests.
        waitFor(() -> CarrierBackend.offerWinner(900) == 1);
        waitFor(() -> new OrderRepository(app()).getById(302) != null);
        assertEquals(OrderStatus.ASSIGNED, new OrderRepository(app()).getById(301).getStatus());
        // Each order keeps its own cop; the overlay showed their total.
        assertEquals(1, new OrderRepository(app()).getById(302).getCopAmount(), 0);
        // The offer's rows are cleared and its overlay removed once it is answered.
        assertTrue(new OrderNotificationRepository(app()).getAll().isEmpty());
        assertNull(overlay(R.id.staAccept));
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("is_express", false));
        // onNewIntent is protected, so reflection delivers the is_express intent to the running
        // activity as Android would.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));
        assertTrue(current(main) instanceof NewOrdersFragment);
        assertEquals(newOrders + 1, ((RecyclerView) main.findViewById(R.id.rvNewOrders)).getAdapter().getItemCount());
    }

    /** The offer pushed and shown over the screen, as the push's activity starts it. */
    private static ServiceController<NotificationService> showOffer() {
        // Needs a logged-in driver. Returns the running service so a test can check
        // isStoppedBySelf and destroy it.
        push(OFFER);
        Robolectric.buildActivity(ExpressDeliveryActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        return run(NotificationService.class);
    }

    @Test
    public void anOfferIsWithdrawnRefusedOrTimedOut() throws Exception {
        logIn();
        ServiceController<NotificationService> shown = showOffer();

        // Another driver took it: the server withdraws it.
        push("{\"action\":\"remove_notification\",\"notification_id\":\"900\"}");
        // The withdrawal is reported as TIME_OUT for driver 1 and empties the stored offer rows.
        waitFor(() -> CarrierBackend.offerResponses(900, 1).endsWith("TIME_OUT"));
        assertTrue(new OrderNotificationRepository(app()).getAll().isEmpty());
        assertTrue(shadowOf(shown.get()).isStoppedBySelf());
        // The overlay is checked as gone after destroy, which ends the service as the system
        // would.
        shown.destroy();
        assertNull(overlay(R.id.staAccept));

        shown = showOffer();
        // The reject slider is found through its own overlay, the same window showOffer opened.
        slide(overlay(R.id.staReject).findViewById(R.id.staReject));
        waitFor(() -> CarrierBackend.offerResponses(900, 1).endsWith("REFUSED"));
        // REFUSED is posted, and a success toast shows.
        waitFor(() -> app().getString(R.string.order_rejected_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(shown.get()).isStoppedBySelf());
        shown.destroy();

        // With no answer the offer times out after the driver's time to live.
        UserModel user = new UserRepository(app()).getUser();
        // UserModel has no setter for notificationTtl, so reflection sets it to 1 s before saving.
        ReflectionHelpers.setField(user, "notificationTtl", 1);
        new UserRepository(app()).update(user);
        NotificationService unanswered = showOffer().get();
        waitFor(() -> CarrierBackend.offerResponses(900, 1).endsWith("TIME_OUT") && shadowOf(unanswered).isStoppedBySelf());
        // No winner, 0, once the offer has timed out unanswered.
        assertEquals(0, CarrierBackend.offerWinner(900));
    }

    @Test
    public void aSecondOfferOnTheShownOverlayReplacesTheFirst() throws Exception {
        logIn();
        UserModel user = new UserRepository(app()).getUser();
        // Six seconds, so the first offer would time out well inside the sleep at the end.
        ReflectionHelpers.setField(user, "notificationTtl", 6);
        new UserRepository(app()).update(user);
        long shown = System.currentTimeMillis();
        // Offer 901 of order 303 is shown; offer 900 comes as a backup and its notification is opened.
        push(OFFER.replace("{\"id\":900,", "{\"id\":901,").replace(offerOrder(301, "Jana Masri", 31.958, 35.865, 8) + ","
                + offerOrder(302, "Ziad Karam", 31.97, 35.87, 6), offerOrder(303, "Hala Nimri", 31.95, 35.88, 5)));
        // Offer 901, holding only order 303 after the exact string replace, is shown first.
        Robolectric.buildActivity(ExpressDeliveryActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        ServiceController<NotificationService> service = run(NotificationService.class);
        // Offer 900 comes back as a backup while 901 is on screen.
        push(OFFER.replace("\"backup\":false", "\"backup\":true"));
        // Only the notification whose content intent carries the data extra belongs to the offer,
        // and opening it starts the activity the way a tap would.
        for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
            if (notification.contentIntent != null && shadowOf(notification.contentIntent).getSavedIntent().hasExtra("data"))
                Robolectric.buildActivity(ExpressDeliveryActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // The same service instance receives the new start as startId 2, so the shown overlay gets
        // the second offer.
        service.withIntent(startedService(NotificationService.class)).startCommand(0, 2);

        slide(overlay(R.id.staAccept).findViewById(R.id.staAccept));
        waitFor(() -> new OrderRepository(app()).getById(302) != null);
        assertEquals(1, CarrierBackend.offerWinner(900));
        // Offer 900 won and stored 302, while 901's order 303 was never stored.
        assertNull(new OrderRepository(app()).getById(303));
        service.destroy();
        // No time-out of the first offer is posted after the answer.
        Thread.sleep(Math.max(0, shown + 7500 - System.currentTimeMillis()));
        assertFalse(CarrierBackend.offerResponses(900, 1).contains("TIME_OUT"));
    }

    @Test
    public void floatingButtonOverTheNavigationAppBringsTheOrderBack() {
        NavigationDrawerActivity main = logIn();
        // Lets the overlay permission check pass.
        ShadowSettings.setCanDrawOverlays(true);
        // Order 101 is still to be picked up at the store.
        main.selectedOrder = new OrderRepository(main).getById(101);
        main.selectDrawerItem(R.id.nav_order_details);
        current(main);
        main.findViewById(R.id.ivNavigate).performClick();
        // Order 101 still needs pickup; the coordinates match store_latitude and store_longitude
        // in OFFER.
        assertEquals("google.navigation:q=31.9627,35.9106", shadowOf(main).getNextStartedActivity().getData().toString());

        // The floating button service the app started is run, and the app then goes to its home
        // screen.
        ServiceController<NavigatorMenuService> button = run(NavigatorMenuService.class);
        main.selectDrawerItem(R.id.nav_home);
        // Tapping the button removes it and asks for NavigationDrawerActivity.
        overlay(R.id.navigation_home).performClick();
        assertNull(overlay(R.id.navigation_home));
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(NavigationDrawerActivity.class.getName(), back.getComponent().getClassName());
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));
        // The redelivered intent returns to the order details of the same order 101.
        assertTrue(current(main) instanceof OrderDetailsFragmentUpdated);
        assertEquals(101, main.selectedOrder.getId());

        // Home pressed over the navigation app ends the button.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // The broadcast uses the close-system-dialogs action and the homekey reason that
        // HomeWatcher reads. Idling delivers it, and the button service stops itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(button.get()).isStoppedBySelf());
    }

    @Test
    public void leavingTheNavigationAppBringsTheAppBackEachTime() {
        // Two rounds check that the hand-back works each time, not only on the first call.
        for (int i = 0; i < 2; i++) {
            new NavigatorTools().stopNavigatorBringAppForward(app());
            // Maps is brought forward first; after 1.5 s of idle, the app's own activity follows.
            assertEquals("com.google.android.maps.MapsActivity", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
            idleFor(Duration.ofMillis(1500));
            assertEquals(NavigationDrawerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aCallToTheCustomerPostsItsDuration() throws Exception {
        NavigationDrawerActivity main = logIn();
        main.selectDrawerItem(R.id.nav_optimized_order_details, new JSONObject().put("job", "JOB-1"));
        current(main);
        // ivCall opens a dialog; choosing the first number and then the phone icon places the
        // call.
        main.findViewById(R.id.ivCall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.firstPhoneNbrLl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.phoneCallImg).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
        // Placing the call counts as the first entry on the backend.
        waitFor(() -> CarrierBackend.order(112, "numberOfCalls").equals("1"));

        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        long start = System.currentTimeMillis();
        // callState sets the state and sends the broadcast, so both a listener and a receiver see
        // it.
        callState(telephony, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        Thread.sleep(1100);
        callState(telephony, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        // Whole seconds come from integer division: 1150 ms elapsed gives 1, so the posted
        // duration must then be exactly 1.
        long measured = (System.currentTimeMillis() - start) / 1000;
        waitFor(() -> CarrierBackend.order(112, "numberOfCalls").equals("2"));
        // Whole seconds of the call: at least the 1.1 s between the states, at most what the test measured.
        long posted = Long.parseLong(CarrierBackend.driver(1, "callDuration"));
        assertTrue(posted >= 1 && posted <= measured);
    }

    @Test
    public void aChatWithoutASecondNumberOpensAndACallIsTimedByItsOwnListener() throws Exception {
        NavigationDrawerActivity main = logIn();
        main.selectDrawerItem(R.id.nav_optimized_order_details, new JSONObject().put("job", "JOB-1"));
        current(main);
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing the package makes the chat app available on this device.
        shadowOf(app().getPackageManager()).installPackage(whatsapp);
        // The order has no second number: the chat opens with no one chosen.
        main.findViewById(R.id.ivCall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.secondPhoneNbrLl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wtspImg).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=&text=", shadowOf(main).getNextStartedActivity().getDataString());
        // The chat is counted on the backend like a call.
        waitFor(() -> CarrierBackend.order(112, "numberOfCalls").equals("1"));

        // The call's own listener follows the phone's state.
        main.findViewById(R.id.ivCall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.firstPhoneNbrLl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.phoneCallImg).performClick();
        waitFor(() -> CarrierBackend.order(112, "numberOfCalls").equals("2"));
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        // Only the shadow state changes here, with no broadcast, so only a listener on
        // TelephonyManager can notice. The third count and a duration of at least 1 s show that it
        // did.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Thread.sleep(1100);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> CarrierBackend.order(112, "numberOfCalls").equals("3"));
        assertTrue(Long.parseLong(CarrierBackend.driver(1, "callDuration")) >= 1);
    }

    /** The phone's state changes and Android tells the app's receiver. */
    private static void callState(TelephonyManager telephony, int state, String extra) {
        // The state is set first, then the broadcast is sent, so a receiver that reads
        // getCallState sees the new state; idling delivers it.
        shadowOf(telephony).setCallState(state);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
