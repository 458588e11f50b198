package com.zalronix.dots_driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalronix.dots_driver.activities.LoginActivity;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import backend.CarrierBackend;

/**
 * Runs the app's jobs as a driver does, against the backend stand-in (stubs/backend), which the
 * test JVM reaches at the app's fixed host through the hosts file and trust store of the pom,
 * with the JDK's own TLS.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class JobTestCase {

    /**
     * Started once for the whole class, so orders changed by one test stay changed until the reset
     * in resetBackend.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        CarrierBackend.start();
    }

    /**
     * The driver has granted what the app asks for at start; the backend is back to its seed.
     */
    @Before
    public void resetBackend() throws Exception {
        // Granted before each test sets up any activity, so the app's permission checks already
        // find them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Puts statuses, drivers and sent OTPs back to the seed, so no test depends on the one run
        // before it.
        CarrierBackend.reset();
    }

    @After
    public void releaseDatabase() {
        // The helper is held statically, so it outlives the test; clearing it lets the next test's
        // application open its own database.
        OpenHelperManager.setHelper(null);
    }

    /**
     * Runs the main looper, where Volley hands in the replies, until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 s. The condition is checked before any idling, so one that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Replies come in on Volley's own threads and are posted to the main looper; idling
            // runs them here, and the sleep gives those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen that the main activity shows, once the main looper has run. */
    protected static Fragment current(NavigationDrawerActivity main) {
        // Pending fragment transactions commit only on the looper; without idling this can return
        // the screen shown before.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline to code that reads the active network info; online is a
        // connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected static LoginActivity submitLogin(String username, String carrierCode, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.input_username)).setText(username);
        ((EditText) login.findViewById(R.id.input_carrier_code)).setText(carrierCode);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * Logs driver1 in through the login screen and opens the main screen that it starts, once
     * the orders from the server are stored.
     */
    protected static NavigationDrawerActivity logIn() {
        LoginActivity login = submitLogin("driver1", "DEMO", "pass1");
        // The main screen is started only after the server's login reply. Peeking leaves the
        // intent queued for the next line.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // Robolectric does not launch started activities, so the main screen is built from that
        // intent to keep its extras.
        NavigationDrawerActivity main = Robolectric.buildActivity(NavigationDrawerActivity.class, next).setup().get();
        waitFor(() -> new OrderRepository(main).getOrdersSize() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
