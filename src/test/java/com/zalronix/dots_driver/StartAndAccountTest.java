/*
 * Drives the launcher, login and main drawer screens under Robolectric, then checks which activity
 * starts next and what the user, order and settings repositories hold afterwards. Each test
 * reaches its starting point through the helpers it inherits from JobTestCase (submitLogin, logIn,
 * waitFor). Results that arrive later are awaited with waitFor on a condition before any assertion
 * reads them.
 */
package com.zalronix.dots_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalronix.dots_driver.activities.LauncherActivity;
import com.zalronix.dots_driver.activities.LoginActivity;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.InitAppRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.ScanningType;
import com.zalronix.dots_driver.models.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, log in, log out and orders reaching the phone.
 */
public class StartAndAccountTest extends JobTestCase {

    /**
     * Pops the next started intent off the activity's shadow queue and returns its target class
     * name, so a second call sees the following intent; when nothing was started, next is null and
     * this throws NullPointerException.
     */
    private static String nextActivity(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void launcherOpensLoginWithoutUserAndMainScreenWithOne() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertEquals(LoginActivity.class.getName(), nextActivity(launcher));

        // Gson's lenient parse accepts the unquoted keys and values; with this user (id 1, token
        // t) stored, a fresh launcher opens the drawer instead of login.
        new UserRepository(RuntimeEnvironment.getApplication()).create(new Gson().fromJson("{id:1,token:t}", UserModel.class));
        launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertEquals(NavigationDrawerActivity.class.getName(), nextActivity(launcher));
    }

    @Test
    public void loginStoresTheDriverAndOpensTheMainScreen() {
        LoginActivity login = submitLogin("driver1", "DEMO", "pass1");
        // Peeking leaves the intent queued, so nextActivity below can still pop it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(NavigationDrawerActivity.class.getName(), nextActivity(login));
        UserModel user = new UserRepository(login).getUser();
        assertEquals(1, user.getId());
        assertEquals("https://fleet-service.example/", user.getBaseUrl());
    }

    @Test
    public void loginRejectsEmptyFieldsUnknownCarriersAndWrongPasswords() {
        LoginActivity login = submitLogin("", "DEMO", "pass1");
        // The first login has an empty username, so the error shows on that field rather than as a
        // toast.
        EditText username = login.findViewById(R.id.input_username);
        waitFor(() -> username.getError() != null);
        assertEquals(login.getString(R.string.missing_username), username.getError().toString());

        submitLogin("driver1", "NOPE", "pass1");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.carrier_code_not_found), ShadowToast.getTextOfLatestToast());

        // Without the reset, the carrier-code toast above would still be the latest one, and
        // waitFor would pass before the wrong-password toast appears.
        ShadowToast.reset();
        LoginActivity wrong = submitLogin("driver1", "DEMO", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Null here means the failed login started no activity at all.
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertNull(new UserRepository(wrong).getUser());
    }

    @Test
    public void logOutFromTheDrawerClearsTheDataAndShowsLogin() {
        NavigationDrawerActivity main = logIn();
        // The last row of the drawer list is the log-out entry; the click passes no view and id 0.
        main.expandableListView.performItemClick(null, main.expandableListView.getCount() - 1, 0);

        assertEquals(LoginActivity.class.getName(), nextActivity(main));
        assertNull(new UserRepository(main).getUser());
        assertEquals(0, new OrderRepository(main).getOrdersSize());
        assertTrue(main.isFinishing());
    }

    @Test
    public void ordersAndSettingsReachThePhoneOnStartAndOnRefresh() throws Exception {
        NavigationDrawerActivity main = logIn();
        TextView toDeliver = main.findViewById(R.id.tvOrdersToDeliver);
        // Waits for the init settings to be stored before reading the counter, which is filled in
        // the same start-up load.
        waitFor(() -> new InitAppRepository(main).getInitAppModel() != null);
        // In the vehicle: 102, 103, 106, 108, 112, 113; refused: 105.
        assertEquals("7", toDeliver.getText().toString());
        assertEquals("ALWAYS", new InitAppRepository(main).getInitAppModel().getScanBehavior());
        assertEquals(ScanningType.AWB, new OrderRepository(main).getById(101).getScanningType());

        // Order 101 is loaded on another device, then a push asks for a refresh.
        OrderSteps.statusFromAnotherDevice(main, 101, "OUT_FOR_DELIVERY");
        // The seven orders counted above plus order 101, now out for delivery, give 8.
        waitFor(() -> toDeliver.getText().toString().equals("8"));
    }
}
