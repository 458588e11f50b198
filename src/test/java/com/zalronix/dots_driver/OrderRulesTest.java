package com.zalronix.dots_driver;

import static com.zalronix.dots_driver.OrderSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.activities.ScanOrderActivity;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.ScanningType;
import com.zalronix.dots_driver.fragments.ArrivedToCustomerFragment;
import com.zalronix.dots_driver.fragments.OptimizedOrderFragmentDetails;
import com.zalronix.dots_driver.fragments.OrdersListFragment;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.services.StatusUpdatesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.CarrierBackend;

/**
 * The rules that the order screens rest on: what a scan may load, the load confirmation, the OTP
 * and COD checks of a delivery and the last stop of an optimized job.
 */
public class OrderRulesTest extends JobTestCase {

    @Test
    public void scansLoadOnlyTheDriversOrdersToLoadAndConfirmNeedsEveryOrderAccountedFor() {
        NavigationDrawerActivity main = logIn();
        main.findViewById(R.id.btnLoadPackages).performClick();
        idle();
        shadowOf(main).clickMenuItem(R.id.barcode);
        ScanOrderActivity scanner = startedForResult(main, ScanOrderActivity.class);
        // AWB999 is not one of the driver's orders.
        scan(scanner, "AWB999");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.llNotYours).getVisibility());
        scan(scanner, "AWB102");
        assertEquals(scanner.getString(R.string.already_loaded), ((TextView) scanner.findViewById(R.id.tvWarningAlreadyLoaded)).getText().toString());
        scan(scanner, "AWB101");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.llSuccess).getVisibility());
        // A second scan of the same order warns and is not counted again, so the loaded count
        // stays 1.
        scan(scanner, "AWB101");
        assertEquals(scanner.getString(R.string.already_scanned), ((TextView) scanner.findViewById(R.id.tvWarningAlreadyLoaded)).getText().toString());
        assertEquals("1", ((TextView) scanner.findViewById(R.id.tvLoaded)).getText().toString());
        scanner.findViewById(R.id.llReturn).performClick();
        returnResult(main, scanner);

        // AWB109 is neither loaded nor marked as not picked up.
        main.findViewById(R.id.btnConfirm).performClick();
        assertEquals(main.getString(R.string.warning_not_all_orders_selected), ShadowToast.getTextOfLatestToast());
        row(main.findViewById(R.id.rvDeliveries), "AWB109").findViewById(R.id.ivNotPickedUp).performClick();
        main.findViewById(R.id.btnConfirm).performClick();
        // Confirms the dialog; only then do the statuses go to the server.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> new OrderRepository(main).getById(101).getStatus() == OrderStatus.OUT_FOR_DELIVERY);
        assertEquals("OUT_FOR_DELIVERY", CarrierBackend.order(101, "status"));
        // The order not picked up is logged and taken off the driver.
        waitFor(() -> CarrierBackend.order(109, "driverId").equals("0"));
        assertEquals("ASSIGNED", CarrierBackend.order(109, "status"));
    }

    @Test
    public void scannerStartedWithoutSelectedOrdersCountsAndReturnsTheScannedOrder() {
        logIn();
        // With no list of orders to load shown yet, the scanner gets no already-selected orders.
        ScanOrderActivity scanner = Robolectric.setupActivity(ScanOrderActivity.class);
        scan(scanner, "AWB101");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.llSuccess).getVisibility());
        assertEquals("1", ((TextView) scanner.findViewById(R.id.tvLoaded)).getText().toString());
        scanner.findViewById(R.id.llReturn).performClick();
        // The result carries the ids of the scanned orders, here only 101.
        assertEquals(List.of(101), shadowOf(scanner).getResultIntent().getIntegerArrayListExtra("list_of_orders"));
    }

    @Test
    public void mandatoryOtpMustMatchTheOneSentToTheCustomer() throws Exception {
        NavigationDrawerActivity main = logIn();
        placeDriverAt(main, 31.9440, 35.8830);
        // Changed on the server, so the app finds order 107 already arrived.
        statusFromAnotherDevice(main, 107, "ARRIVED");
        openOngoing(main, "AWB107");
        // The OTP request fails: the driver is told, and asks again by opening the delivery again.
        CarrierBackend.failNext("post_otp_request");
        main.findViewById(R.id.llDelivered).performClick();
        waitFor(() -> main.getString(R.string.warning_internet_isse).equals(ShadowToast.getTextOfLatestToast()));
        // Leaving and reopening the delivery is what requests the OTP again.
        main.findViewById(R.id.btnReturn).performClick();
        idle();
        main.findViewById(R.id.llDelivered).performClick();
        assertEquals(ArrivedToCustomerFragment.class, current(main).getClass());
        // The OTP goes to the customer only, not to the phone.
        waitFor(() -> CarrierBackend.order(107, "sentOtp") != null);
        String otp = CarrierBackend.order(107, "sentOtp");
        // The stored order does not hold the sent code, so the phone cannot fill it in itself.
        assertFalse(otp.equals(new OrderRepository(main).getById(107).getOtp()));
        sign(main);
        View delivered = main.findViewById(R.id.btnDelivered);
        // Signing alone does not enable delivery; the OTP must be typed too.
        assertFalse(delivered.isEnabled());

        // The server refuses a wrong OTP.
        typeOtp(main, otp.charAt(0) == '9' ? "0" + otp.substring(1) : (char) (otp.charAt(0) + 1) + otp.substring(1));
        delivered.performClick();
        waitFor(() -> main.findViewById(R.id.tvOTPValidation).getVisibility() == View.VISIBLE);
        // A refused OTP leaves the order arrived on the server.
        assertEquals("ARRIVED", CarrierBackend.order(107, "status"));
        typeOtp(main, otp);
        assertTrue(delivered.isEnabled());
        delivered.performClick();
        // The status is read only after the image has reached the server.
        waitFor(() -> CarrierBackend.image(107) != null);
        assertEquals("DELIVERED", CarrierBackend.order(107, "status"));
    }

    @Test
    public void lastStopOfAnOptimizedJobEndsTheJobEvenWhenFailedOffline() {
        NavigationDrawerActivity main = logIn();
        openDeliveryOfSecondStop(main);
        // The stop's mandatory OTP is the code that its data carries, which the server takes.
        typeOtp(main, "2749");
        // The cash collected must be the order's COD.
        TextView paid = main.findViewById(R.id.tvPayment);
        paid.setText("10");
        main.findViewById(R.id.btnDelivered).performClick();
        // The COD check runs in the app, and the toast names the expected amount.
        assertEquals(main.getString(R.string.expected_payment_amount) + " 14.0", ShadowToast.getTextOfLatestToast());
        paid.setText("14");
        main.findViewById(R.id.btnDelivered).performClick();
        // Stop 2 of 3 is not the last one: the job goes on with stop 3.
        waitFor(() -> current(main) instanceof OptimizedOrderFragmentDetails);
        assertEquals("DELIVERED", CarrierBackend.order(112, "status"));
        assertEquals("14.0", CarrierBackend.order(112, "amount"));
        assertEquals("AWB113", ((TextView) main.findViewById(R.id.tvCode)).getText().toString());

        startDriving(main, 113);
        arriveAtThirdStop(main);
        // Offline before failing, so the refusal is queued on the phone instead of sent.
        setOnline(false);
        // Offline, the reasons are the vendor's reasons stored with the orders.
        failAfterACall(main, R.id.btnLastAttempt, "Customer refused the order", "Gate locked");
        assertEquals(OrdersListFragment.class, current(main).getClass());
        List<OfflineOrderModel> queued = new OfflineOrderRepository(main).getOfflineOrders();
        assertEquals(1, queued.size());
        assertEquals(OrderStatus.REFUSED, queued.get(0).getStatus());
        assertEquals(2, queued.get(0).getReasonId());
        // The snapshot keeps the consignee's phone and the scanning type.
        assertEquals(new OrderRepository(main).getById(113).getDestPhoneNumber(), queued.get(0).getDestPhoneNumber());
        assertEquals(ScanningType.AWB, queued.get(0).getScanningType());
        // While queued, nothing has reached the server.
        assertEquals("ARRIVED", CarrierBackend.order(113, "status"));
        // Online again, the queued refusal goes up with its note.
        setOnline(true);
        // Flags 0 and start id 1. The queue goes up only when the service runs its command.
        Robolectric.buildService(StatusUpdatesService.class).create().startCommand(0, 1);
        waitFor(() -> CarrierBackend.order(113, "status").equals("REFUSED"));
        assertEquals("Gate locked", CarrierBackend.order(113, "note"));
    }
}
