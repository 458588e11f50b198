/*
 * Drives the report screens of a logged-in driver through the drawer under Robolectric and checks
 * what each one shows against the backend's set data. Each test starts from logIn and opens a
 * drawer position with open. It then reads the screen through small helpers: rows for list texts,
 * text for single labels, slices for pie chart values and toolbar for the title and menu. Checks
 * that depend on a server reply first poll with waitFor, and rows and pickDate idle the main
 * looper so that posted work has run before views are read. pickDate changes the screen's day
 * through the toolbar dialog, and recreateView rebuilds the view on the same fragment.
 */
package com.zalronix.dots_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.fragments.HomeFragment;
import com.zalronix.dots_driver.fragments.OrderDetailsFragmentUpdated;
import com.zalronix.dots_driver.fragments.OrdersListFragment;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.ConstantStrings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.CarrierBackend;

/**
 * Delivered orders, refused orders, new orders, notifications, dashboard and KPIs, each opened
 * from the drawer, and the rules that they rest on.
 */
public class ReportScreensTest extends JobTestCase {

    /**
     * Positions in the drawer's expandable list, which open passes to performItemClick as the item
     * position; they must follow the drawer's order, or open shows a different screen than the
     * test expects.
     */
    static final int NEW = 3, DELIVERED = 4, REFUSED = 5, DASHBOARD = 6, KPIS = 7, NOTIFICATIONS = 10;

    /** Clicks the drawer section and hands back the view of the screen that it shows. */
    static View open(NavigationDrawerActivity main, int section) {
        // The view argument is null and the id 0, so the click carries only the position; the
        // screen it shows is then read back through current.
        main.expandableListView.performItemClick(null, section, 0);
        return current(main).getView();
    }

    /** The screen's view is made again on the same fragment, as on a return from the back stack. */
    static View recreateView(NavigationDrawerActivity main) {
        Fragment screen = current(main);
        // Detach destroys the fragment's view but keeps the instance, and commitNow runs each step
        // at once, so the attach that follows creates the view again on the same fragment object.
        main.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
        return screen.getView();
    }

    /** The text of the view with textId in each row that the list shows. */
    static List<String> rows(View screen, int listId, int textId) {
        // Idling the main looper first lets queued adapter updates and layout passes run, so the
        // child count reflects the data most recently set.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = screen.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // A hidden list counts as having no rows, so an empty result covers both an empty list and
        // a hidden one; only laid-out children are read, not every item the adapter holds.
        if (list.getVisibility() == View.VISIBLE)
            for (int i = 0; i < list.getChildCount(); i++)
                texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Toolbar toolbar(NavigationDrawerActivity main) {
        return main.findViewById(R.id.toolbar);
    }

    /** The toolbar's date item, and the day picked in the dialog that it opens. */
    static void pickDate(NavigationDrawerActivity main, int daysAgo) {
        // Asserting the item's visibility first makes a screen without a date item fail here, with
        // a clear message, rather than on the dialog cast below.
        assertTrue(toolbar(main).getMenu().findItem(R.id.changeDate).isVisible());
        toolbar(main).getMenu().performIdentifierAction(R.id.changeDate, 0);
        // The latest dialog is the one the menu action just opened, and it must be a
        // DatePickerDialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar rolls over months and years when days are subtracted, so daysAgo 1 on the first
        // of a month picks the last day of the month before.
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Calendar.MONTH is zero-based, like the picker's month, so it is passed on unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button fires the dialog's date-set listener; the idle after it lets the
        // screen's reload for the new day run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Float> slices(PieChart chart) {
        List<Float> values = new ArrayList<>();
        // A hidden chart, or one without data, gives an empty list, which the tests' waitFor calls
        // treat as not loaded yet; only the first data set's entries are read.
        if (chart.getVisibility() == View.VISIBLE && chart.getData() != null)
            for (PieEntry e : chart.getData().getDataSet().getEntries())
                values.add(e.getValue());
        return values;
    }

    @Test
    public void deliveredOrdersShowForTheChosenDayOnly() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, DELIVERED);
        // The delivered list fills only after a server reply, so the test waits for a first row
        // before comparing.
        waitFor(() -> !rows(screen, R.id.rvModels, R.id.tvawb).isEmpty());
        // 104 and 111 were delivered today, 115 yesterday.
        assertEquals(List.of("AWB104", "AWB111"), rows(screen, R.id.rvModels, R.id.tvawb));
        // The title carries the count of rows shown for the chosen day, here 2.
        assertEquals("Delivered orders (2)", toolbar(main).getTitle().toString());

        pickDate(main, 1);
        assertEquals(List.of("AWB115"), rows(screen, R.id.rvModels, R.id.tvawb));
        pickDate(main, 2);
        // Two days ago has no delivered orders, so the screen shows its empty-data label in place
        // of rows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvEmptyData).getVisibility());
    }

    @Test
    public void ordersListOfTheDeliveredTypeShowsTheDeliveredOrders() {
        NavigationDrawerActivity main = logIn();
        // The fragment is placed straight into the content frame with the delivered type instead
        // of through the drawer, and commitNow makes its view ready for the next line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                OrdersListFragment.newInstance(R.id.nav_delivered_orders, ConstantStrings.DELIVERED_ORDERS)).commitNow();
        View screen = current(main).getView();
        // Both a today order (104) and a yesterday order (115) are looked for, so this list is not
        // limited to one day.
        OrderSteps.row(screen.findViewById(R.id.rvModels), "AWB104");
        OrderSteps.row(screen.findViewById(R.id.rvModels), "AWB115");
        assertEquals(View.GONE, screen.findViewById(R.id.tvEmptyData).getVisibility());
    }

    @Test
    public void refusedOrdersAreFilteredBySearch() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, REFUSED);
        assertEquals(List.of("AWB105"), rows(screen, R.id.rvModels, R.id.tvAWB));
        assertEquals("Customer refused the order", rows(screen, R.id.rvModels, R.id.tvReason).get(0));

        assertTrue(toolbar(main).getMenu().findItem(R.id.searchAwb).isVisible());
        SearchView search = (SearchView) toolbar(main).getMenu().findItem(R.id.searchAwb).getActionView();
        // Passing false only sets the text, so the filter must follow query-text changes: a prefix
        // of the AWB keeps the row, text that matches nothing empties the list, and an empty query
        // restores the full list.
        search.setQuery("AWB10", false);
        assertEquals(List.of("AWB105"), rows(screen, R.id.rvModels, R.id.tvAWB));
        search.setQuery("lina", false);
        assertEquals(List.of(), rows(screen, R.id.rvModels, R.id.tvAWB));
        search.setQuery("", false);
        assertEquals(List.of("AWB105"), rows(screen, R.id.rvModels, R.id.tvAWB));
    }

    @Test
    public void newOrdersAreListedByPickupAndOpen() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, NEW);
        // LMD 101 and 109 from one store, express 107, optimized return job JOB-2 (114).
        assertEquals(List.of("Fresh Market", "Fresh Market", "Dana Issa"), rows(screen, R.id.rvNewOrders, R.id.txtCardTitle));
        // Cards group orders by pickup: the first card holds the two orders from one store, so its
        // load count is 2, and each other card holds one order.
        assertEquals(List.of("2", "1", "1"), rows(screen, R.id.rvNewOrders, R.id.tvCardLoadCount));

        ((ViewGroup) screen.findViewById(R.id.rvNewOrders)).getChildAt(0).findViewById(R.id.orderCard).performClick();
        // The click posts the move to the details screen, which only happens once the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OrderDetailsFragmentUpdated);
    }

    @Test
    public void notificationsComeFromTheServerNewestFirst() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, NOTIFICATIONS);
        waitFor(() -> !rows(screen, R.id.rvNotifications, R.id.tvTitle).isEmpty());
        // The newer notification is listed first, and the body checked is the second row's.
        assertEquals(List.of("Orders assigned", "Welcome"), rows(screen, R.id.rvNotifications, R.id.tvTitle));
        assertEquals("Your account is ready for deliveries.", rows(screen, R.id.rvNotifications, R.id.tvBody).get(1));

        // With no stored user nothing is asked for, and the stored notifications show.
        UserRepository users = new UserRepository(main);
        users.delete(users.getUser());
        // The second open builds a new view, which is why the rows are read from it and not from
        // the first screen.
        View again = open(main, NOTIFICATIONS);
        assertEquals(List.of("Orders assigned", "Welcome"), rows(again, R.id.rvNotifications, R.id.tvTitle));
    }

    @Test
    public void dashboardChartsShowTheChosenDaysCounts() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, DASHBOARD);
        PieChart status = screen.findViewById(R.id.pieChartDeliveredOrdersStatus);
        PieChart cod = screen.findViewById(R.id.pieChartDeliveredOrdersCount);
        waitFor(() -> !slices(status).isEmpty());
        // Today: delivered 104 and 111, ten orders due today still pending, 105 refused.
        assertEquals(List.of(2f, 10f, 1f), slices(status));
        // The second chart holds two amounts rather than order counts.
        assertEquals(List.of(35f, 86.75f), slices(cod));

        pickDate(main, 1);
        waitFor(() -> !slices(status).isEmpty());
        // A day with one delivered order still gives three slices, with zeros for the empty parts.
        assertEquals(List.of(1f, 0f, 0f), slices(status));
        assertEquals(List.of(20f, 0f), slices(cod));
    }

    @Test
    public void dashboardLeftBeforeItsReplyArrivesStaysLeft() throws Exception {
        NavigationDrawerActivity main = logIn();
        // No idle runs between the two clicks, so the dashboard's request is still pending when
        // home replaces it.
        main.expandableListView.performItemClick(null, DASHBOARD, 0);
        main.selectDrawerItem(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        // The dashboard asked for its day, then home replaced it; now the reply comes.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Had the late reply changed screens, the current screen would no longer be home.
        assertTrue(current(main) instanceof HomeFragment);
    }

    @Test
    public void kpisShowLocalCountsAndServerAmounts() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, KPIS);
        waitFor(() -> screen.findViewById(R.id.nested_scroll_view).getVisibility() == View.VISIBLE);
        // LMD: delivered 104, 115; ongoing 102, 103; not delivered 106; refused 105. Express: 107, 108.
        assertEquals("2", text(screen, R.id.done_lmd));
        // The percentage matches 2 delivered of the 6 LMD orders listed above, which rounds down
        // to 33.
        assertEquals("33%", text(screen, R.id.percentage_lmd));
        assertEquals("2", text(screen, R.id.exd_ongoing));
        assertEquals("55.0", text(screen, R.id.txt_collected_cash));
        assertEquals("45.0", text(screen, R.id.txt_total_balance_cash));
        assertEquals("2.5", text(screen, R.id.txt_total_balance_commission));
    }

    @Test
    public void aRefusedRequestShowsTheServersMessage() throws Exception {
        NavigationDrawerActivity main = logIn();
        // After this reset the logged-in token is refused, which the toast checked below confirms.
        CarrierBackend.reset();
        View screen = open(main, DELIVERED);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid token", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(screen, R.id.rvModels, R.id.tvawb));

        // The dashboard ends its loading on the refusal too.
        ShadowToast.reset();
        open(main, DASHBOARD);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid token", ShadowToast.getTextOfLatestToast());
        // The latest dialog is the one the dashboard showed while loading; it must be dismissed,
        // not left over the screen after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dashboardShowsEmptyDaysCallsAndAnUnreachableServer() throws Exception {
        NavigationDrawerActivity main = logIn();
        String token = new UserRepository(main).getUser().getToken();
        // Stores one customer call for order 102 through the backend with the user's token before
        // the dashboard opens, so the call count shown has one entry.
        HttpURLConnection post = (HttpURLConnection) new URL("https://fleet-service.example/mobile/driver_api/save_call_customer").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("token=" + token + "&orderId=102&duration=30").getBytes());
        // Any code other than 200 would mean the call was not stored and the count below would not
        // hold.
        assertEquals(200, post.getResponseCode());
        View screen = open(main, DASHBOARD);
        waitFor(() -> screen.findViewById(R.id.numberOfCallsLayout).getVisibility() == View.VISIBLE);
        // A single call uses the singular label.
        assertEquals("1 Call", text(screen, R.id.tvNumberOfCalls));

        pickDate(main, 2);
        // Two days ago has no orders, so both no-data labels show and the status chart yields no
        // slices.
        waitFor(() -> screen.findViewById(R.id.tv_no_orders).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_cod_amount).getVisibility());
        assertEquals(List.of(), slices(screen.findViewById(R.id.pieChartDeliveredOrdersStatus)));

        // The server's port is closed.
        UserRepository users = new UserRepository(main);
        UserModel user = users.getUser();
        user.setBaseUrl("https://fleet-service.example:1/");
        users.update(user);
        // The base URL is read from the stored user, so this open uses the closed port and its
        // request cannot connect.
        View again = open(main, DASHBOARD);
        waitFor(() -> again.findViewById(R.id.internet_connection_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void kpisOfflineOrRefusedShowTheRetryScreen() throws Exception {
        NavigationDrawerActivity main = logIn();
        // Offline, the KPI screen shows its no-internet view at once, with no wait.
        setOnline(false);
        View offline = open(main, KPIS);
        assertNotNull(offline.findViewById(R.id.tvNoInternet));

        setOnline(true);
        offline.findViewById(R.id.btn_retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The check goes through current each time and allows a missing scroll view, since the
        // view after retry may differ from the offline one.
        waitFor(() -> current(main).getView().findViewById(R.id.nested_scroll_view) != null
                && current(main).getView().findViewById(R.id.nested_scroll_view).getVisibility() == View.VISIBLE);

        // A refused request leads to the retry screen, where it stays.
        CarrierBackend.reset();
        open(main, KPIS);
        waitFor(() -> current(main).getView().findViewById(R.id.btn_retry) != null);
        // The pause and idle give any queued work a chance to leave the retry screen before the
        // check runs.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(current(main).getView().findViewById(R.id.btn_retry));
    }

    @Test
    public void kpisViewMadeAgainOfflineShowsTheRetryScreen() {
        NavigationDrawerActivity main = logIn();
        View screen = open(main, KPIS);
        waitFor(() -> screen.findViewById(R.id.nested_scroll_view).getVisibility() == View.VISIBLE);
        setOnline(false);
        // Going offline after data loaded and then creating the view again must show the retry
        // button, so the check runs on each view creation, not only on the first open.
        assertNotNull(recreateView(main).findViewById(R.id.btn_retry));
    }
}
