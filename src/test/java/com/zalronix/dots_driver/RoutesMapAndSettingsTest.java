/*
 * Drives the route-point, map, settings and about screens of a logged-in driver under Robolectric.
 * storeFix writes a location onto the stored user for screens that need one. dashboard reads seven
 * counts from the route-point grid, and save submits a customer code. map and openMap get the
 * GoogleMap inside a MapView so its markers and polygons can be counted and clicked. Route-point
 * uploads are tried offline and against a closed port, and are then checked to leave the device's
 * pending store once the screen opens again.
 */
package com.zalronix.dots_driver;

import static com.zalronix.dots_driver.ReportScreensTest.open;
import static com.zalronix.dots_driver.ReportScreensTest.text;
import static com.zalronix.dots_driver.ReportScreensTest.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.CustomerLocationRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.fragments.MapFragment;
import com.zalronix.dots_driver.fragments.OrderDetailsFragmentUpdated;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.UserModel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Route points, map, settings and about, each opened from the drawer, and the rules that they
 * rest on.
 */
public class RoutesMapAndSettingsTest extends JobTestCase {

    /**
     * Positions in the drawer's expandable list, passed to open; they must follow the drawer's
     * order.
     */
    static final int STORES = 8, MAP = 9, SETTINGS = 11, ABOUT = 12;

    @After
    public void restoreLocale() {
        // An @After method runs even when a test fails, so each test starts in the US locale
        // whatever language an earlier one switched to.
        Locale.setDefault(Locale.US);
    }

    /** The driver's last fix, as the location service stores it, taken ageSeconds ago. */
    static void storeFix(NavigationDrawerActivity main, int ageSeconds) {
        UserRepository users = new UserRepository(main);
        UserModel user = users.getUser();
        user.setLatitude(31.95);
        user.setLongitude(35.89);
        // ageSeconds times 1000L is worked out in long, so large ages cannot overflow int; 600
        // gives a location ten minutes old.
        user.setLocationDate(new Date(System.currentTimeMillis() - ageSeconds * 1000L));
        user.setLocationType("NORMAL");
        users.update(user);
    }

    /** The grid's counts: all, done and to-do groceries, the same for subscribers, then extras. */
    static List<Object> dashboard(View screen) {
        // Reads the adapter's items at fixed positions: 5, 6, 7 for groceries, 9, 10, 11 for
        // subscribers and 14 for extras; the positions between them are not counts, as position 1
        // shows an icon.
        GridView grid = screen.findViewById(R.id.gridview);
        List<Object> cells = new ArrayList<>();
        for (int i : new int[]{5, 6, 7, 9, 10, 11, 14})
            cells.add(grid.getAdapter().getItem(i));
        return cells;
    }

    static void save(View screen, String code) {
        ((EditText) screen.findViewById(R.id.et_client_code)).setText(code);
        screen.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map that the MapView hands to its callbacks. */
    static GoogleMap map(MapView view) {
        // A one-slot array lets the lambda store the map, since a lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // Idling runs the callback; if it has not run yet, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static GoogleMap openMap(NavigationDrawerActivity main) {
        View screen = open(main, MAP);
        ViewGroup container = screen.findViewById(R.id.mapContainer);
        // The MapView is added to the container after the screen opens, so the test waits for a
        // child before using it.
        waitFor(() -> container.getChildCount() > 0);
        GoogleMap map = map((MapView) container.getChildAt(0));
        // Markers arrive after the map is handed over, so the map is returned only once at least
        // one marker is there.
        waitFor(() -> !map.getMarkers().isEmpty());
        return map;
    }

    static Marker orderMarker(GoogleMap map, int id) {
        // Returns the first marker tagged with an order of that id, or null; markers with any
        // other tag are skipped.
        for (Marker m : map.getMarkers())
            if (m.getTag() instanceof OrderModel && ((OrderModel) m.getTag()).getId() == id)
                return m;
        return null;
    }

    @Test
    public void savingACustomerLocationUpdatesTheRoutePoints() {
        NavigationDrawerActivity main = logIn();
        storeFix(main, 0);
        View screen = open(main, STORES);
        // The all-groceries count reaching 3 shows that the grid has loaded from the server.
        waitFor(() -> dashboard(screen).get(0).equals(3));
        // Groceries: 3 in all, 1 done, 2 to do; subscribers: 2, 1 and 1; no extras.
        assertEquals(List.of(3, 1, 2, 2, 1, 1, 0), dashboard(screen));
        // A scrolled grid hands an icon's cell to a count, and back.
        GridView grid = screen.findViewById(R.id.gridview);
        // The icon cell made for position 1 is reused as the convert view for position 5 and then
        // back for 1, so the adapter must switch the number and the image each way.
        View cell = grid.getAdapter().getView(5, grid.getAdapter().getView(1, null, grid), grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.tvNumber).getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, cell, grid).findViewById(R.id.ivImage).getVisibility());

        // G101 is a grocery still to do, so saving it moves done from 1 to 2 and to-do from 2 to
        // 1.
        save(screen, "G101");
        waitFor(() -> dashboard(screen).get(1).equals(2));
        assertEquals(List.of(3, 2, 1, 2, 1, 1, 0), dashboard(screen));
        // The code field is emptied after a save.
        assertEquals("", text(screen, R.id.et_client_code));
    }

    @Test
    public void mapShowsTheLayersAndAMarkerOpensItsOrder() {
        NavigationDrawerActivity main = logIn();
        GoogleMap map = openMap(main);
        // 3 groceries, 2 subscribers, the warehouse and 13 orders (106, not delivered, has none).
        assertEquals(19, map.getMarkers().size());
        // The two polygons are the zones, which the zones button removes in the layer test.
        assertEquals(2, map.getPolygons().size());

        Marker order = orderMarker(map, 102);
        // Clicking the marker shows its title; clicking its info window opens the order once the
        // main looper runs the transaction.
        map.clickMarker(order);
        assertEquals("Yousef Nasser", order.getTitle());
        map.clickInfoWindow(order);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's selectedOrder is set to the order of the clicked marker.
        assertEquals(102, main.selectedOrder.getId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OrderDetailsFragmentUpdated);
        // The map's own fragment left with the map screen.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof SupportMapFragment));
    }

    @Test
    public void arabicIsAppliedAtOnceAndKept() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, SETTINGS);
        screen.findViewById(R.id.tvLanguages).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lvLanguages);
        shadowOf(Looper.getMainLooper()).idle();
        // The first entry of the language list is Arabic, as the stored LANG value then shows.
        languages.performItemClick(languages.getChildAt(0), 0, 0);

        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(main).getString("LANG", ""));
        // Choosing a language finishes the activity and starts it again, so the test builds a new
        // activity from that started intent to read the texts in the new language.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        NavigationDrawerActivity again = Robolectric.buildActivity(NavigationDrawerActivity.class, restart).setup().get();
        View about = open(again, ABOUT);
        // The title and labels are compared with their Arabic texts.
        assertEquals("حول التطبيق", toolbar(again).getTitle().toString());
        assertEquals("يُشغّل بواسطة ديمو إكسبرس", text(about, R.id.txtCarrierInfo));
        assertEquals("الإصدار 0.5.9", text(about, R.id.textViewAppVersion));
    }

    @Test
    public void aboutShowsTheVersionAndTheCarrier() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, ABOUT);
        assertEquals("Version 0.5.9", text(screen, R.id.textViewAppVersion));
        assertEquals("Operated by Demo Express", text(screen, R.id.txtCarrierInfo));
        assertEquals("support@fleet-service.example", text(screen, R.id.txtCarrierEmail));
        assertEquals("+962790000000", text(screen, R.id.txtCarrierPhone));
        assertEquals("Same-day deliveries in Amman", text(screen, R.id.txtCarrierDescription));
    }

    @Test
    public void routePointsSavedOfflineAreSentOnTheNextVisit() {
        NavigationDrawerActivity main = logIn();
        storeFix(main, 0);
        View screen = open(main, STORES);
        waitFor(() -> dashboard(screen).get(0).equals(3));
        setOnline(false);
        save(screen, "S201");
        save(screen, "NEW1");
        assertEquals(2, new CustomerLocationRepository(main).getAll().size());
        // Offline, both codes stay in the device's store and the grid is unchanged.
        assertEquals(List.of(3, 1, 2, 2, 1, 1, 0), dashboard(screen));

        setOnline(true);
        View again = open(main, STORES);
        // S201 is now done; NEW1, a code not on the driver's list, counts as extra.
        waitFor(() -> dashboard(again).equals(List.of(3, 1, 2, 2, 2, 0, 1)));
        // The store empties only after the upload succeeds.
        waitFor(() -> new CustomerLocationRepository(main).getAll().isEmpty());
    }

    @Test
    public void aCodeWhoseUploadFailsIsSentOnTheNextVisit() {
        NavigationDrawerActivity main = logIn();
        storeFix(main, 0);
        View screen = open(main, STORES);
        waitFor(() -> dashboard(screen).get(0).equals(3));
        // The server's port is closed.
        UserRepository users = new UserRepository(main);
        UserModel user = users.getUser();
        String url = user.getBaseUrl();
        user.setBaseUrl("https://fleet-service.example:1/");
        users.update(user);
        save(screen, "G101");
        // The failed upload leaves the code in the device's store.
        waitFor(() -> new CustomerLocationRepository(main).getAll().size() == 1);

        // With the working URL back on the same user object, opening the screen sends the stored
        // code and groceries done rises to 2.
        user.setBaseUrl(url);
        users.update(user);
        View again = open(main, STORES);
        waitFor(() -> dashboard(again).get(1).equals(2));
        waitFor(() -> new CustomerLocationRepository(main).getAll().isEmpty());
    }

    @Test
    public void anOldFixAsksForTheCustomersPlaceOnTheMap() {
        NavigationDrawerActivity main = logIn();
        // Fixes older than the server's oldLocationInterval (300 s) are old.
        storeFix(main, 600);
        View screen = open(main, STORES);
        waitFor(() -> dashboard(screen).get(0).equals(3));
        // With an old location, saving opens a map dialog for the customer's place instead of
        // sending at once.
        save(screen, "G102");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnSaveMap).performClick();
        // Saving before a position is chosen only warns and keeps the dialog open.
        assertEquals(main.getString(R.string.warning_locate_your_self_first), ShadowToast.getTextOfLatestToast());

        GoogleMap map = map(dialog.findViewById(R.id.mapView));
        // The my-location button gives the dialog a position, so the second save closes it and
        // sends G102, raising groceries done to 2.
        map.clickMyLocationButton();
        dialog.findViewById(R.id.btnSaveMap).performClick();
        assertTrue(!dialog.isShowing());
        waitFor(() -> dashboard(screen).get(1).equals(2));
    }

    @Test
    public void mapLayersToggleAndDraggingAnOrderNavigatesToIt() {
        NavigationDrawerActivity main = logIn();
        GoogleMap map = openMap(main);
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Each row is a button, then the marker and polygon counts after clicking it; the clicks
        // add up: groceries off leaves 16 of 19, subscribers off 14, orders off 1, and zones off
        // removes both polygons.
        int[][] layers = {{R.id.tbGroceries, 16, 2}, {R.id.tbSubscribers, 14, 2}, {R.id.tbOrders, 1, 2}, {R.id.btnZones, 1, 0}};
        for (int[] layer : layers) {
            screen.findViewById(layer[0]).performClick();
            assertEquals(layer[1], map.getMarkers().size());
            assertEquals(layer[2], map.getPolygons().size());
        }
        // Orders are turned back on so their markers can be used below.
        screen.findViewById(R.id.tbOrders).performClick();

        // An order still to be loaded opens nothing.
        map.clickInfoWindow(orderMarker(map, 101));
        shadowOf(Looper.getMainLooper()).idle();
        // Order 101 is still to be loaded, so its info window leaves the map screen in place.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapFragment);

        // Dragging asks first for drawing over other apps, then opens navigation.
        Marker order = orderMarker(map, 103);
        map.dragMarker(order, new LatLng(32, 36));
        // Without permission to draw over other apps, the drag only opens that settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        map.dragMarker(order, new LatLng(32, 36));
        // Navigation goes to the order's own coordinates, not to the point it was dragged to.
        assertEquals("google.navigation:q=31.981,35.87", shadowOf(main).getNextStartedActivity().getData().toString());
        assertEquals(103, main.selectedOrder.getId());
        // The second drag started exactly one activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
