package com.zalronix.dots_driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ncorti.slidetoact.SlideToActView;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.activities.SignatureActivity;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.fragments.FailedFragment;
import com.zalronix.dots_driver.services.LocationManagerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import backend.CarrierBackend;

/**
 * What a driver does on the order screens, step by step (OrderScreensTest, OrderRulesTest).
 */
final class OrderSteps {

    private OrderSteps() {
    }

    /**
     * Runs the tasks due on the main looper, so work posted by a click is done before the next
     * check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The location service that the main screen starts gets a GPS fix at the given place. */
    static void placeDriverAt(NavigationDrawerActivity main, double latitude, double longitude) {
        // Reads and consumes the started services below, so a second call after the same login
        // would find none of them.
        JobTestCase.waitFor(() -> new InitAppRepository(main).getInitAppModel() != null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The fix is set as last known before the service runs, so its first read finds it.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        // The first started service may be the offline queue's upload; at most one is skipped, and
        // any other service fails the check.
        if (!started.getComponent().getClassName().equals(LocationManagerService.class.getName()))
            started = shadowOf(main.getApplication()).getNextStartedService(); // past the offline queue's upload
        assertEquals(LocationManagerService.class.getName(), started.getComponent().getClassName());
        // The service runs from the app's own intent, with flags 0 and start id 1.
        Robolectric.buildService(LocationManagerService.class, started).create().startCommand(0, 1);
        // Only the latitude is checked, within 1e-9 degrees.
        assertEquals(latitude, new UserRepository(main).getUser().getLatitude(), 1e-9);
    }

    /** The driver moves: the location service that runs gets a new GPS fix. */
    static void driveTo(NavigationDrawerActivity main, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped a minute (60000 ms) ahead, so this fix is later than the one placeDriverAt gave.
        fix.setTime(System.currentTimeMillis() + 60000);
        // simulateLocation reaches the running service's listeners, not only the last known fix.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(latitude, new UserRepository(main).getUser().getLatitude(), 1e-9);
    }

    /** Clicks a button of the dialog shown last. */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Completes a slide control as the driver's swipe does. */
    static void slide(SlideToActView slider) {
        // completeSlider ends the slide; main-looper time then moves 3 seconds so the tasks it
        // posted with a delay run.
        slider.completeSlider();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** Slides Start and waits until the app has the server's answer. */
    static void startDriving(NavigationDrawerActivity main, int orderId) {
        slide(main.findViewById(R.id.staStart));
        // Waits for the phone's status first, then checks the server agrees.
        JobTestCase.waitFor(() -> new OrderRepository(main).getById(orderId).getStatus() == OrderStatus.DRIVING_TO_CUSTOMER);
        assertEquals("DRIVING_TO_CUSTOMER", CarrierBackend.order(orderId, "status"));
    }

    /** On JOB-1, drives to its second stop (order 112), arrives and opens the delivery. */
    static void openDeliveryOfSecondStop(NavigationDrawerActivity main) {
        placeDriverAt(main, 31.9700, 35.8950);
        openOngoing(main, "3");
        startDriving(main, 112);
        slide(main.findViewById(R.id.staArrive));
        JobTestCase.waitFor(() -> main.findViewById(R.id.llTwoBtns).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.llDelivered).performClick();
        idle();
    }

    /** On JOB-1, once driving to its third stop (order 113), gets there and arrives. */
    static void arriveAtThirdStop(NavigationDrawerActivity main) {
        driveTo(main, 31.9640, 35.9200);
        openOngoing(main, "3");
        slide(main.findViewById(R.id.staArrive));
        JobTestCase.waitFor(() -> main.findViewById(R.id.llTwoBtns).getVisibility() == View.VISIBLE);
    }

    /** At the customer: calls them, as a failure needs, then fails the order with the attempt button, a reason of the group Customer and a note. */
    static void failAfterACall(NavigationDrawerActivity main, int attempt, String reason, String note) {
        main.findViewById(R.id.ivCall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.firstPhoneNbrLl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.phoneCallImg).performClick();
        main.findViewById(R.id.llFailed).performClick();
        assertEquals(FailedFragment.class, JobTestCase.current(main).getClass());
        main.findViewById(attempt).performClick();
        idle();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView groups = reasons.findViewById(R.id.parent_recyclerview);
        // The reason is looked up only in the Customer group.
        clickRow(row(groups, "Customer").findViewById(R.id.rvReasons), reason);
        ((EditText) reasons.findViewById(R.id.etNote)).setText(note);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** On the delivery screen: types the OTP into its four boxes. */
    static void typeOtp(NavigationDrawerActivity main, String otp) {
        int[] boxes = {R.id.etOtp1, R.id.etOtp2, R.id.etOtp3, R.id.etOtp4};
        // The OTP needs at least four characters and each box gets one, so 2749 gives 2, 7, 4 and
        // 9; further characters are ignored.
        for (int i = 0; i < 4; i++)
            ((EditText) main.findViewById(boxes[i])).setText(otp.substring(i, i + 1));
    }

    /** Lays the list out and gives its row that shows the text. */
    static View row(ViewGroup list, String text) {
        // Rows exist only once the list is laid out: exactly 1080 wide and at most 5000 high, so a
        // row below 5000 px is never found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    static void clickRow(ViewGroup list, String text) {
        row(list, text).performClick();
        idle();
    }

    /**
     * Depth-first, and the whole text must match, so "3" does not match a row showing "13".
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The ongoing orders (the home's Deliver orders), then the order whose row shows the text. */
    static Fragment openOngoing(NavigationDrawerActivity main, String text) {
        // Goes home first, as the deliver button is only there.
        main.selectDrawerItem(R.id.nav_home);
        idle();
        main.findViewById(R.id.btnDeliverOrders).performClick();
        clickRow(JobTestCase.current(main).requireView().findViewById(R.id.rvModels), text);
        return JobTestCase.current(main);
    }

    /** The activity that the app started for a result runs; its result comes back to the app. */
    static <T extends Activity> T startedForResult(NavigationDrawerActivity main, Class<T> type) {
        // Peeked, not taken: returnResult later takes the same request to answer it.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, request.intent).setup().visible().get();
    }

    static void returnResult(NavigationDrawerActivity main, Activity started) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The started activity must have finished, since its result is read from it.
        assertEquals(true, started.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** The hardware scanner reads a barcode. */
    static void scan(Activity scanner, String barcode) {
        // The code goes out with a trailing newline in the broadcast's data extra.
        scanner.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("data", barcode + "\n"));
        idle();
    }

    /** On the delivery screen: draws a signature and saves it. */
    static void sign(NavigationDrawerActivity main) {
        main.findViewById(R.id.ivSignature).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the choice dialog starts the signature pad, as the next line checks.
        choice.getListView().performItemClick(null, 1, 1);
        idle();
        SignatureActivity signature = startedForResult(main, SignatureActivity.class);
        View pad = signature.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // Worked stroke: down at (50,50), ten moves 20 ms apart reaching (250,150) at 200 ms, up
        // there at 300 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50 + 20 * i, 50 + 10 * i, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 250, 150, 0));
        signature.findViewById(R.id.save_button).performClick();
        returnResult(main, signature);
    }

    /** Another device of the driver posts a status, then a push asks the app to refresh. */
    static void statusFromAnotherDevice(NavigationDrawerActivity main, int orderId, String status) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("https://fleet-service.example/mobile/driver_api/update_order_status").openConnection();
        post.setDoOutput(true);
        // Form body of the driver's token and a JSON list, e.g.
        // [{"orderId":107,"status":"ARRIVED"}], URL-encoded.
        post.getOutputStream().write(("token=" + new UserRepository(main).getUser().getToken() + "&orders="
                + URLEncoder.encode("[{\"orderId\":" + orderId + ",\"status\":\"" + status + "\"}]", "UTF-8")).getBytes());
        assertEquals(200, post.getResponseCode());
        // The server's change does not reach the phone by itself; this broadcast is the push's
        // refresh request.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("ORDER_REFRESH"));
        JobTestCase.waitFor(() -> new OrderRepository(main).getById(orderId).getStatus().toString().equals(status));
    }
}
