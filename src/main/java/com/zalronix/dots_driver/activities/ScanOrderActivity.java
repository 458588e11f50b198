/*
 * Lets a driver mark assigned orders as loaded by scanning their barcodes, either through the
 * embedded camera view or from a hardware scanner that broadcasts the text. Each barcode is looked
 * up in the local order repository, and the result is shown in one of three panels: not yours,
 * already loaded or scanned, or success. Accepted order IDs are added to a list that starts from
 * the caller's "already_selected_orders" extra, and loaded and remaining counts are updated as
 * orders are added. The return button sends the list back as "list_of_orders" with RESULT_OK. The
 * broadcast receiver is registered in onResume and unregistered in onPause.
 */
package com.zalronix.dots_driver.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;

public class ScanOrderActivity extends Activity implements View.OnClickListener {
    private final String TAG = ScanOrderActivity.class.getSimpleName();
    /**
     * Intent action the broadcast receiver is registered for; the barcode text is read from its
     * "data" extra.
     */
    private static final String NEW_BARCODE = "com.scanner.broadcast";
    private TextView tvOrderNumber;
    /**
     * The same list object as alreadySelectedOrderList when that extra is present, so new scans
     * are appended to the caller's list itself.
     */
    private ArrayList<Integer> loadedOrderIds;
    private ArrayList<Integer> alreadySelectedOrderList;
    private TextView tvLoaded, tvNotLoaded;
    private OrderRepository orderRepository;
    private LinearLayout llNotYours, llAlreadyLoaded, llSuccess, returnButtonLayout, llOrderInfo;
    private TextView tvWarningAlreadyLoaded;
    private BeepManager beepManager;
    private String oldBarcode;
    /**
     * Remaining is shown as assignedCount minus loadedCount; with 10 assigned orders and 3
     * preselected, the screen shows 3 loaded and 7 not loaded.
     */
    int loadedCount, assignedCount;
    private DecoratedBarcodeView barcodeView;
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private ImageView ivVendor;
    /**
     * Starts at zero, so the first camera scan is never inside the repeat window.
     */
    private long lastScanTimeStamp = 0;
    private final BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentActionStr = intent.getAction();
            if (intent == null || intent.getStringExtra("data") == null)
                return;
            String barcode = intent.getStringExtra("data");
            // Removes newlines and tabs anywhere in the text, so "12345\n" is looked up as
            // "12345".
            barcode = barcode.replace("\n", "").replace("\t", "");
            // A barcode that is empty after stripping is ignored.
            if (barcode != null && barcode.length() > 0)
                scanOrder(barcode);
            Log.d(TAG, "onReceive: " + intentActionStr);
        }
    };

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // A result is skipped only when it is null or the same as the previous barcode, and
            // also arrives within 5 seconds of the last accepted scan. A new barcode is handled at
            // once, and the same barcode is handled again after 5 seconds, when scanOrder reports
            // it as already scanned if it was added.
            if ((result.getText() == null ||
                    result.getText().equals(oldBarcode)) &&
                    checkScanTime())
                return;

            String barcode = result.getText();
            // added to disable the same scanned barcode while scanning
            oldBarcode = result.getText();
            // The beep and vibration happen for each accepted result, before the lookup decides
            // which panel to show.
            if (beepManager != null)
                beepManager.playBeepSoundAndVibrate();
            if (barcode != null && barcode.length() > 0) {
                scanOrder(barcode);
            }
            lastScanTimeStamp = System.currentTimeMillis();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_scan_order);
        // May be null when the caller does not pass the extra; initViews then starts from an empty
        // list.
        alreadySelectedOrderList = getIntent().getIntegerArrayListExtra("already_selected_orders");
        Log.e("alreadySelect",""+alreadySelectedOrderList);
        initViews();
    }

    private void initViews() {
        try {
            if (alreadySelectedOrderList != null) {
                loadedCount = alreadySelectedOrderList.size();
            } else {
                loadedCount = 0;
            }
            assignedCount = 0;
            beepManager = new BeepManager(ScanOrderActivity.this);
            beepManager.setVibrateEnabled(true);

            Helper.initPermissions(ScanOrderActivity.this, REQUEST_CODE_PERMISSIONS);
            orderRepository = new OrderRepository(ScanOrderActivity.this);
            loadedOrderIds = alreadySelectedOrderList != null ? alreadySelectedOrderList : new ArrayList<>();
            llNotYours = findViewById(R.id.llNotYours);
            llAlreadyLoaded = findViewById(R.id.llAlreadyLoaded);
            llSuccess = findViewById(R.id.llSuccess);
            returnButtonLayout = findViewById(R.id.llReturn);
            barcodeView = findViewById(R.id.barcode_scanner);
            tvLoaded = findViewById(R.id.tvLoaded);
            tvNotLoaded = findViewById(R.id.tvNotLoaded);
            tvWarningAlreadyLoaded = findViewById(R.id.tvWarningAlreadyLoaded);
            ivVendor = findViewById(R.id.ivVendor);
            tvOrderNumber = findViewById(R.id.tvOrderNumber);
            llOrderInfo = findViewById(R.id.llOrderInfo);
            llOrderInfo.setVisibility(View.INVISIBLE);
            llAlreadyLoaded.setVisibility(View.GONE);
            llNotYours.setVisibility(View.GONE);
            llSuccess.setVisibility(View.GONE);
            returnButtonLayout.setOnClickListener(this);
            barcodeView.getStatusView().setText("");
            // Replaces the earlier zero with the repository's assigned-order count. If this
            // throws, the counts are not set and continuous decoding below never starts.
            assignedCount = orderRepository.getAssignedOrders().size();
            tvNotLoaded.setText("" + (assignedCount - loadedCount));
            tvLoaded.setText("" + loadedCount);
            // Continuous mode keeps calling the callback for each decoded frame, so the repeat
            // check above is what throttles duplicates.
            barcodeView.decodeContinuous(callback);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * True while fewer than 5000 ms have passed since the last accepted camera scan.
     */
    private boolean checkScanTime() {
        return System.currentTimeMillis() - lastScanTimeStamp < 5000;
    }

    private void scanOrder(String barcode) {
        try {
            Log.d("Scanned barcode: ", barcode);
            try {
                OrderModel scannedOrder = orderRepository.getByBarCode(barcode);
                if (scannedOrder != null) {
                    OrderStatus orderStatus = scannedOrder.getStatus();
                    Helper.loadImageURL(ScanOrderActivity.this, scannedOrder.getVendorImage(), ivVendor, null);
                    tvOrderNumber.setText("#" + scannedOrder.getBarcode());
                    llOrderInfo.setVisibility(View.VISIBLE);
                    // An order in any status other than ASSIGNED or ARRIVED_AT_STORE is shown as
                    // already loaded and is not added to the list.
                    if (orderStatus != OrderStatus.ASSIGNED && orderStatus != OrderStatus.ARRIVED_AT_STORE) {
                        llAlreadyLoaded.setVisibility(View.VISIBLE);
                        llNotYours.setVisibility(View.GONE);
                        llSuccess.setVisibility(View.GONE);
                        llOrderInfo.setVisibility(View.VISIBLE);
                        tvWarningAlreadyLoaded.setText(getResources().getString(R.string.already_loaded));
                    } else {

                        // Checking the list first keeps a rescan from being counted twice.
                        if (loadedOrderIds.contains(scannedOrder.getId())   ) { // Already picked up
                            llAlreadyLoaded.setVisibility(View.VISIBLE);
                            llNotYours.setVisibility(View.GONE);
                            llSuccess.setVisibility(View.GONE);
                            tvWarningAlreadyLoaded.setText(getResources().getString(R.string.already_scanned));
                        } else {
                            llAlreadyLoaded.setVisibility(View.GONE);
                            llNotYours.setVisibility(View.GONE);
                            llSuccess.setVisibility(View.VISIBLE);
                            // The ID is added and the counter incremented together, so loadedCount
                            // stays in step with the list's additions.
                            loadedOrderIds.add(scannedOrder.getId());
                            updateLoadedText();
                        }
                    }
                } else {
                    // An unknown barcode shows the not-yours panel and hides the order info.
                    llAlreadyLoaded.setVisibility(View.GONE);
                    llNotYours.setVisibility(View.VISIBLE);
                    llSuccess.setVisibility(View.GONE);
                    llOrderInfo.setVisibility(View.INVISIBLE);
                }
            } catch (NumberFormatException ex) {
                // A NumberFormatException from the lookup is only logged; other exceptions reach
                // the outer catch and are reported.
                Log.d(TAG, ex.getMessage());
            }
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }

    void returnToPreviousActivity() {
        Intent returnIntent = new Intent();
        // Returns the accumulated IDs, including any preselected ones passed in by the caller.
        returnIntent.putIntegerArrayListExtra("list_of_orders", loadedOrderIds);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Called once for each newly added ID; remaining is recomputed from the fixed assignedCount.
     */
    void updateLoadedText() {
        loadedCount++;
        tvLoaded.setText("" + loadedCount);
        tvNotLoaded.setText("" + (assignedCount - loadedCount));
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (barcodeView != null)
                barcodeView.pause();
            // The receiver field is final and always set, so this unregister always runs, matching
            // the register in onResume.
            if (barcodeReceiver != null)
                unregisterReceiver(barcodeReceiver);
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (barcodeView != null)
                barcodeView.resume();
            if (barcodeReceiver != null)
                registerReceiver(barcodeReceiver, new IntentFilter(NEW_BARCODE));
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        // Only the return layout is handled; clicks from other views do nothing.
        switch (view.getId()) {
            case R.id.llReturn:
                returnToPreviousActivity();
                break;
        }
    }
}
