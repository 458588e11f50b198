/*
 * Drives the order screens end to end under Robolectric and checks both what each screen shows and
 * the status that CarrierBackend records for each order. Each test begins with logIn(), usually
 * gives the driver a position through placeDriverAt, then taps through home, lists, details,
 * delivery, failure, load and location screens using the OrderSteps helpers for sliding, dialogs,
 * scanning, signing and finding rows. Work runs on background threads and the main looper, so
 * results are awaited with waitFor or idle() rather than read at once. Offline cases switch the
 * network off, check that only the phone's database and offline queue changed, then run
 * StatusUpdatesService by hand so the queue is sent.
 */
package com.zalronix.dots_driver;

import static com.zalronix.dots_driver.OrderSteps.*;
import static com.zalronix.dots_driver.ReportScreensTest.recreateView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.tabs.TabLayout;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.activities.ScanOrderActivity;
import com.zalronix.dots_driver.activities.ScanOrderParcelActivity;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.fragments.ArrivedToCustomerFragment;
import com.zalronix.dots_driver.fragments.DeliveredOrdersFragment;
import com.zalronix.dots_driver.fragments.FailedFragment;
import com.zalronix.dots_driver.fragments.LoadOrdersFragment;
import com.zalronix.dots_driver.fragments.OptimizedOrderFragmentDetails;
import com.zalronix.dots_driver.fragments.OrderDetailsFragmentUpdated;
import com.zalronix.dots_driver.fragments.OrdersListFragment;
import com.zalronix.dots_driver.fragments.ReturnLoadOrderFragment;
import com.zalronix.dots_driver.fragments.StoresFragment;
import com.zalronix.dots_driver.fragments.UpdateLocationFragment;
import com.zalronix.dots_driver.services.NavigatorMenuService;
import com.zalronix.dots_driver.services.StatusUpdatesService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import backend.CarrierBackend;

/**
 * The order screens of the main screen, with the orders of update_orders_list, against the
 * backend stand-in.
 */
public class OrderScreensTest extends JobTestCase {

    @Test
    public void homeCountsOrdersToDeliverAndOpensItsFourSections() {
        NavigationDrawerActivity main = logIn();
        assertEquals("7", ((TextView) main.findViewById(R.id.tvOrdersToDeliver)).getText().toString());
        // The two arrays are parallel: buttons[i] must open sections[i], so their order has to
        // match.
        int[] buttons = {R.id.btnRoutePoints, R.id.btnLoadPackages, R.id.btnDeliverOrders, R.id.btnDeliveredOrders};
        Class<?>[] sections = {StoresFragment.class, LoadOrdersFragment.class, OrdersListFragment.class, DeliveredOrdersFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // Home is put back before each click because the previous click left another section
            // in the content frame, where the next button cannot be found.
            main.selectDrawerItem(R.id.nav_home);
            idle();
            main.findViewById(buttons[i]).performClick();
            assertEquals(sections[i], current(main).getClass());
        }
    }

    @Test
    public void ongoingOrdersShowEtaAndDistanceAndOpenTheirDetails() {
        NavigationDrawerActivity main = logIn();
        // The position is stored before the list opens because the time and distance shown in each
        // row are checked against it.
        placeDriverAt(main, 31.9720, 35.8650);
        main.findViewById(R.id.btnDeliverOrders).performClick();
        RecyclerView list = current(main).requireView().findViewById(R.id.rvModels);
        View order = row(list, "AWB103");
        assertEquals("2 min", ((TextView) order.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("1 km", ((TextView) order.findViewById(R.id.tvDistance)).getText().toString());
        // AWB102's destination is the driver's own position (31.972,35.865, the same point the
        // navigation intent in the next test carries), so its distance rounds to 0 km.
        assertEquals("0 km", ((TextView) row(list, "AWB102").findViewById(R.id.tvDistance)).getText().toString());
        // Opening the job row shows the job's details, whose current stop is AWB112.
        clickRow(list, "3"); // JOB-1 and its three stops
        assertEquals(OptimizedOrderFragmentDetails.class, current(main).getClass());
        assertEquals("AWB112", ((TextView) main.findViewById(R.id.tvCode)).getText().toString());
        assertEquals(OrderDetailsFragmentUpdated.class, openOngoing(main, "AWB103").getClass());
        assertEquals("Rana Aziz", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void orderDetailsCallNavigateStartAndArrive() {
        NavigationDrawerActivity main = logIn();
        placeDriverAt(main, 31.9720, 35.8650);
        assertEquals(OrderDetailsFragmentUpdated.class, openOngoing(main, "AWB102").getClass());

        main.findViewById(R.id.ivCall).performClick();
        // The first phone number is chosen in the dialog, then the call icon of the dialog that
        // follows starts the dial.
        ShadowDialog.getLatestDialog().findViewById(R.id.firstPhoneNbrLl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.phoneCallImg).performClick();
        // The dial intent is read from the application's shadow, while the navigation intent below
        // is read from the activity's, matching where each is started.
        Intent call = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("tel:+962781000102", call.getDataString());
        // The call count reaches the backend asynchronously, so it is polled rather than read at
        // once.
        waitFor(() -> CarrierBackend.order(102, "numberOfCalls").equals("1"));

        // With overlay drawing allowed, Navigate also starts the floating menu service that is
        // checked below.
        ShadowSettings.setCanDrawOverlays(true);
        main.findViewById(R.id.ivNavigate).performClick();
        assertEquals("google.navigation:q=31.972,35.865", shadowOf(main).getNextStartedActivity().getDataString());
        Intent overlay = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(NavigatorMenuService.class.getName(), overlay.getComponent().getClassName());

        startDriving(main, 102);
        slide(main.findViewById(R.id.staArrive));
        // The two-button row appears only once the arrival is handled, so it is the signal to wait
        // for.
        waitFor(() -> main.findViewById(R.id.llTwoBtns).getVisibility() == View.VISIBLE);
        assertEquals("ARRIVED", CarrierBackend.order(102, "status"));
        // The timeline marks the new status as the current step.
        RecyclerView timeline = main.findViewById(R.id.timeline_recycler_view);
        // RecyclerView creates its rows only on layout; the wide box gives room for every step of
        // the timeline.
        timeline.measure(0, 0);
        timeline.layout(0, 0, 5000, 200);
        TextView step = null;
        // If several titles are tinted, the last one is kept; if none is, step stays null and the
        // assertion below fails with a NullPointerException.
        for (int i = 0; i < timeline.getChildCount(); i++) {
            TextView title = timeline.getChildAt(i).findViewById(R.id.tvTitle);
            if (title.getCurrentTextColor() == main.getColor(R.color.colorAccent))
                step = title;
        }
        assertEquals(main.getString(R.string.ARRIVED), step.getText().toString());
    }

    @Test
    public void optimizedJobStopsChangeOnlineAndThroughTheOfflineQueue() {
        NavigationDrawerActivity main = logIn();
        placeDriverAt(main, 31.9700, 35.8950);
        openOngoing(main, "3");
        assertEquals(View.VISIBLE, main.findViewById(R.id.staStart).getVisibility());
        // The driver's own marker, drawn first, is no stop to tap.
        GoogleMap map = RoutesMapAndSettingsTest.map(main.findViewById(R.id.orderDetailsMapView));
        waitFor(() -> !map.getMarkers().isEmpty());
        assertFalse(map.clickMarker(map.getMarkers().get(0)));
        startDriving(main, 112);

        // From here, changes must stay on the phone: the local status moves to ARRIVED and one
        // entry is queued, while the backend still reports DRIVING_TO_CUSTOMER.
        setOnline(false);
        slide(main.findViewById(R.id.staArrive));
        assertEquals(OrderStatus.ARRIVED, new OrderRepository(main).getById(112).getStatus());
        assertEquals(1, new OfflineOrderRepository(main).getOfflineOrders().size());
        assertEquals("DRIVING_TO_CUSTOMER", CarrierBackend.order(112, "status"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llTwoBtns).getVisibility());
        // The queue goes up once the service that the app started runs with a network.
        Intent queued = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(StatusUpdatesService.class.getName(), queued.getComponent().getClassName());
        setOnline(true);
        Robolectric.buildService(StatusUpdatesService.class, queued).create().startCommand(0, 1);
        waitFor(() -> CarrierBackend.order(112, "status").equals("ARRIVED"));
        // The queue is emptied only after the upload is accepted, so the empty queue is awaited
        // after the backend status.
        waitFor(() -> new OfflineOrderRepository(main).getOfflineOrders().isEmpty());
    }

    @Test
    public void aStopDeliveredOfflineGoesUpWithItsPaymentAndSignatureOnceOnline() {
        NavigationDrawerActivity main = logIn();
        openDeliveryOfSecondStop(main);
        setOnline(false);
        ((TextView) main.findViewById(R.id.tvPayment)).setText("14");
        ((Switch) main.findViewById(R.id.PaymentMethodSwitch)).setChecked(false);
        // Signing comes before the OTP so that, once the right code is typed, the OTP is the only
        // thing still deciding whether Delivered is enabled.
        sign(main);
        // Offline, the mandatory OTP must be the order's code that the phone holds.
        View delivered = main.findViewById(R.id.btnDelivered);
        // The first code swaps the last two digits of the right one, so Delivered stays disabled
        // and the validation message shows.
        typeOtp(main, "2794");
        assertFalse(delivered.isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvOTPValidation).getVisibility());
        typeOtp(main, "2749");
        assertTrue(delivered.isEnabled());
        delivered.performClick();
        // Delivering a stop of a job returns to the job's details rather than to the list.
        waitFor(() -> current(main) instanceof OptimizedOrderFragmentDetails);
        // Still offline, the job's next stop fails.
        slide(main.findViewById(R.id.staStart));
        arriveAtThirdStop(main);
        // The chosen customer reason is what the backend later reports as reasonId 1 for order
        // 113.
        failAfterACall(main, R.id.btnMoreAttempt, "Customer not answering", "No answer");
        // Nothing went up offline.
        assertNull(CarrierBackend.image(112));
        assertEquals("ARRIVED", CarrierBackend.order(112, "status"));
        assertEquals("OUT_FOR_DELIVERY", CarrierBackend.order(113, "status"));
        // Online, the whole queue goes up.
        setOnline(true);
        // Unlike the earlier replay, the service is built without an intent here and still sends
        // the whole queue.
        Robolectric.buildService(StatusUpdatesService.class).create().startCommand(0, 1);
        waitFor(() -> CarrierBackend.image(112) != null);
        assertEquals("DELIVERED", CarrierBackend.order(112, "status"));
        // The 14 typed into the payment box reaches the backend as 14.0, and the unchecked switch
        // sends CARD as the payment method.
        assertEquals("14.0", CarrierBackend.order(112, "amount"));
        assertEquals("CARD", CarrierBackend.order(112, "paymentMethod"));
        assertEquals("NOT_DELIVERED", CarrierBackend.order(113, "status"));
        assertEquals("1", CarrierBackend.order(113, "reasonId"));
    }

    @Test
    public void expressPickupArrivesOnlyOnceRecordedAndShowsItsStoredStatus() throws Exception {
        NavigationDrawerActivity main = logIn();
        placeDriverAt(main, 31.9627, 35.9106);
        // ReportScreensTest.NEW is the position of the new-orders group in the drawer's expandable
        // list.
        main.expandableListView.performItemClick(null, ReportScreensTest.NEW, 0);
        ViewGroup pickups = current(main).requireView().findViewById(R.id.rvNewOrders);
        row(pickups, "Dana Issa"); // laid out: the LMD store, express 107, the return job
        // Row 1 is express order 107, following the layout order noted on the line above.
        pickups.getChildAt(1).findViewById(R.id.orderCard).performClick();
        idle();
        slide(main.findViewById(R.id.staStart));
        // For an express pickup, Start moves the order to DRIVING_TO_STORE, not
        // DRIVING_TO_CUSTOMER.
        waitFor(() -> new OrderRepository(main).getById(107).getStatus() == OrderStatus.DRIVING_TO_STORE);
        // Offline, the arrival of an express pickup is not recorded, so the load screen stays closed.
        setOnline(false);
        slide(main.findViewById(R.id.staArrive));
        // The warning dialog is shown and the details screen stays open instead of the load
        // screen.
        assertEquals(main.getString(R.string.warning_internet_connection), dialogMessage());
        assertEquals(OrderDetailsFragmentUpdated.class, current(main).getClass());
        setOnline(true);

        // Driving to the store, the order alone (as the floating button over the navigation app
        // brings it back) can be marked arrived.
        main.selectedOrder = new OrderRepository(main).getById(107);
        // Reopening the details screen for the stored order shows Arrive again, even though it was
        // opened without going through the list.
        main.selectDrawerItem(R.id.nav_order_details);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.staArrive).getVisibility());
        // Changed on another device, the order shows its stored status when its screen opens again.
        statusFromAnotherDevice(main, 107, "ARRIVED");
        main.selectDrawerItem(R.id.nav_order_details);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llTwoBtns).getVisibility());
    }

    @Test
    public void loadOrdersByScanningTheirBarcodesPutsThemOutForDelivery() {
        NavigationDrawerActivity main = logIn();
        main.findViewById(R.id.btnLoadPackages).performClick();
        idle();
        // The view is recreated before the tabs are counted; two tabs are expected on the load
        // screen.
        assertEquals(2, ((TabLayout) recreateView(main).findViewById(R.id.tabLayout)).getTabCount());
        // Another load screen, of the express orders to pick up, leaves this one's selection.
        LoadOrdersFragment.newInstance(R.id.nav_load_orders, null, OrderType.EXPRESS_WITH_PICKUP, null, "");
        ((LoadOrdersFragment) current(main)).refreshView();
        // The deliveries list is still visible after the other instance was made, proving the
        // selection was not taken over.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rvDeliveries).getVisibility());
        row(main.findViewById(R.id.rvDeliveries), "AWB101");
        // The barcode menu item starts the scanner activity for a result; startedForResult then
        // runs that activity.
        shadowOf(main).clickMenuItem(R.id.barcode);
        ScanOrderActivity scanner = startedForResult(main, ScanOrderActivity.class);
        scan(scanner, "AWB101");
        scan(scanner, "AWB109");
        // Two scanned barcodes give a loaded count of 2.
        assertEquals("2", ((TextView) scanner.findViewById(R.id.tvLoaded)).getText().toString());
        // The return control finishes the scanner, and returnResult passes its result back to the
        // main screen.
        scanner.findViewById(R.id.llReturn).performClick();
        returnResult(main, scanner);

        // Confirm asks in a dialog; only the positive button sends the loaded orders.
        main.findViewById(R.id.btnConfirm).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The local status of 109 is awaited first; the backend values are asserted once it has
        // changed.
        waitFor(() -> new OrderRepository(main).getById(109).getStatus() == OrderStatus.OUT_FOR_DELIVERY);
        assertEquals("OUT_FOR_DELIVERY", CarrierBackend.order(101, "status"));
        assertEquals("OUT_FOR_DELIVERY", CarrierBackend.order(109, "status"));
        // Order 107 (an express pickup) is still to be picked up, so the emptied list stays.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmptyData).getVisibility());
    }

    @Test
    public void returnJobPickupIsConfirmedAtItsStop() throws Exception {
        NavigationDrawerActivity main = logIn();
        placeDriverAt(main, 32.0150, 35.9450);
        main.expandableListView.performItemClick(null, ReportScreensTest.NEW, 0);
        // The return job's row opens its job details, not a single order's screen.
        clickRow(current(main).requireView().findViewById(R.id.rvNewOrders), "Dana Issa");
        assertEquals(OptimizedOrderFragmentDetails.class, current(main).getClass());
        startDriving(main, 114);
        slide(main.findViewById(R.id.staArrive));
        // Arriving at a return job's stop opens the return load screen, while the stop's status is
        // saved locally as ARRIVED.
        waitFor(() -> current(main) instanceof ReturnLoadOrderFragment);
        waitFor(() -> new OrderRepository(main).getById(114).getStatus() == OrderStatus.ARRIVED);
        assertEquals("ARRIVED", CarrierBackend.order(114, "status"));
        // Confirming the pickup moves order 114 to OUT_FOR_DELIVERY on the backend.
        main.findViewById(R.id.btnConfirm).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> CarrierBackend.order(114, "status").equals("OUT_FOR_DELIVERY"));
        // Its only stop was the last one.
        waitFor(() -> current(main) instanceof OrdersListFragment);
        // Picked up in full, the job still opens on its stop.
        main.selectDrawerItem(R.id.nav_optimized_order_details, new JSONObject().put("job", "JOB-2"));
        idle();
        assertEquals("AWB114", ((TextView) main.findViewById(R.id.tvCode)).getText().toString());
    }

    @Test
    public void deliveryWithScannedPackagesAndSignatureIsSentWithTheImage() {
        NavigationDrawerActivity main = logIn();
        placeDriverAt(main, 31.9810, 35.8700);
        openOngoing(main, "AWB103");
        startDriving(main, 103);
        slide(main.findViewById(R.id.staArrive));
        waitFor(() -> main.findViewById(R.id.llTwoBtns).getVisibility() == View.VISIBLE);
        // The delivered control opens the delivery screen for the order that has just arrived.
        main.findViewById(R.id.llDelivered).performClick();
        assertEquals(ArrivedToCustomerFragment.class, current(main).getClass());
        // The optional OTP is sent to the customer; the signature, the consignee's id and both packages are due.
        waitFor(() -> CarrierBackend.order(103, "sentOtp") != null);
        View delivered = main.findViewById(R.id.btnDelivered);
        // Delivered stays disabled until the consignee's id, both packages and the signature are
        // given.
        assertFalse(delivered.isEnabled());

        ((EditText) main.findViewById(R.id.etId)).setText("9861012345");
        // Serial scanning starts a separate activity for a result; its scanned count comes back to
        // the delivery screen.
        main.findViewById(R.id.btnScanSerialNumber).performClick();
        ScanOrderParcelActivity parcels = startedForResult(main, ScanOrderParcelActivity.class);
        scan(parcels, "PKG-103-A");
        scan(parcels, "PKG-103-B");
        assertEquals("2", ((TextView) parcels.findViewById(R.id.tvScannedPackagesCount)).getText().toString());
        parcels.findViewById(R.id.llReturn).performClick();
        returnResult(main, parcels);
        assertEquals("2", ((TextView) main.findViewById(R.id.tScannedPackages)).getText().toString());
        // The id and the two scanned packages alone do not enable Delivered; the signature is
        // still due.
        assertFalse(delivered.isEnabled());
        // Android 13 and later never grant the legacy storage write; the signature is saved anyway.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sign(main);
        assertTrue(delivered.isEnabled());

        // The signature's upload fails once: the driver is told and it goes again.
        CarrierBackend.failNext("save_order_img");
        delivered.performClick();
        // The error dialog appears asynchronously after the failed upload, so its message is
        // polled.
        waitFor(() -> main.getString(R.string.signature_image_error).equals(dialogMessage()));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // After the retry, the image is stored and the order is marked DELIVERED.
        waitFor(() -> CarrierBackend.image(103) != null);
        assertEquals("DELIVERED", CarrierBackend.order(103, "status"));
        waitFor(() -> current(main) instanceof OrdersListFragment);
    }

    @Test
    public void failedDeliveryIsSentWithTheChosenReason() {
        NavigationDrawerActivity main = logIn();
        placeDriverAt(main, 32.0020, 35.8720);
        openOngoing(main, "AWB106");
        // Failing needs a call to the customer today.
        main.findViewById(R.id.llFailed).performClick();
        // Without a call, Failed shows this dialog and the failure screen is not opened.
        assertEquals(main.getString(R.string.fail_action_requires_call), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        main.findViewById(R.id.ivCall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.firstPhoneNbrLl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.phoneCallImg).performClick();
        // After the call, Failed opens the failure screen.
        main.findViewById(R.id.llFailed).performClick();
        assertEquals(FailedFragment.class, current(main).getClass());

        // The attempt button opens the reasons dialog, whose groups load asynchronously.
        main.findViewById(R.id.btnMoreAttempt).performClick();
        idle();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView groups = reasons.findViewById(R.id.parent_recyclerview);
        waitFor(() -> groups.getAdapter() != null);
        // The Wrong address reason of the Address group is sent as reasonId 3.
        clickRow(row(groups, "Address").findViewById(R.id.rvReasons), "Wrong address");
        ((EditText) reasons.findViewById(R.id.etNote)).setText("Building demolished");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> current(main) instanceof OrdersListFragment);
        assertEquals("3", CarrierBackend.order(106, "reasonId"));
        assertEquals("NOT_DELIVERED", CarrierBackend.order(106, "status"));
        // The failed attempt raises the local attempt count to 2.
        assertEquals(2, (int) new OrderRepository(main).getById(106).getAttempts());
    }

    @Test
    public void customerLocationIsUpdatedToTheDriversPlace() {
        NavigationDrawerActivity main = logIn();
        // This position becomes the customer's new location once the update is confirmed.
        placeDriverAt(main, 31.9705, 35.8960);
        openOngoing(main, "3");
        startDriving(main, 112);
        slide(main.findViewById(R.id.staArrive));
        waitFor(() -> main.findViewById(R.id.llUpdateLocation).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.llUpdateLocation).performClick();
        assertEquals(UpdateLocationFragment.class, current(main).getClass());
        main.findViewById(R.id.updateMyLocationBtn).performClick();
        waitFor(() -> current(main) instanceof OptimizedOrderFragmentDetails);
        // The position 31.9705, 35.8960 reaches the backend as 31.9705 and 35.896, with the
        // trailing zero dropped.
        assertEquals("31.9705", CarrierBackend.order(112, "latitude"));
        assertEquals("35.896", CarrierBackend.order(112, "longitude"));
    }

    @Test
    public void updateLocationScreenKeepsItsOwnOrder() {
        NavigationDrawerActivity main = logIn();
        // This screen is built for order 112 before the second instance below is made.
        UpdateLocationFragment screen = UpdateLocationFragment.newInstance(R.id.nav_update_location, new OrderRepository(main).getById(112));
        // Another one is made with no order selected, as after the app was restarted.
        UpdateLocationFragment.newInstance(R.id.nav_update_location, null);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commitNow();
        GoogleMap map = RoutesMapAndSettingsTest.map(main.findViewById(R.id.updateLocationMapView));
        // Two markers are drawn on this screen's map.
        assertEquals(2, map.getMarkers().size());
        // The name shown is the customer of order 112, the screen's own order.
        assertEquals("Sara Qasem", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
    }
}
