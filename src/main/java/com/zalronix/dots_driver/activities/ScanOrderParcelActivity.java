/*
 * Lets a driver scan the parcels of one order and hands the collected references back to the
 * calling activity. Barcodes come from two sources: a camera view that decodes continuously, and
 * broadcasts from an external scanner. Both sources end in scanOrder, which checks each barcode
 * against the list already scanned, the order's package count and the order's optional numeric or
 * alphanumeric rule, then shows a status panel. The shared list scannedPackagesReferences arrives
 * in the launching intent and grows newest-first. It is returned under the same extra key when the
 * user leaves. The camera view and broadcast receiver are stopped in onPause and restarted in
 * onResume.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.adapters.ScannedBarcodesAdapter;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.enums.ValidationType;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.WrapContentLinearLayoutManager;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;

public class ScanOrderParcelActivity extends Activity implements View.OnClickListener {

    private BarcodeCallback callback;
    private WrapContentLinearLayoutManager mLayoutManager;
    /**
     * References scanned so far, newest at index 0; it is both the input from the launching intent
     * and the result sent back, and positions in the adapter's array map straight onto it.
     */
    ArrayList<String> scannedPackagesReferences;
    private OrderModel selectedOrder;
    private LinearLayout returnButtonLayout, llSuccess, llAlreadyLoaded, llBarcodeLength, llBarcodeType;
    private DecoratedBarcodeView barcodeView;
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private TextView tvBarCode, tvPackagesOrderCount, tvScannedPackagesCount, tvWarningAlreadyLoaded;
    private RecyclerView rvScannedBarcodes;
    private ScannedBarcodesAdapter scannedBarcodesAdapter;
    private BeepManager beepManager;
    /**
     * Last text the camera reported; used with lastScanTimeStamp to drop repeated camera reads of
     * the same code within the time window.
     */
    private String oldBarcode;
    private int selectedOrderId;
    /**
     * Action the broadcast receiver listens for; such broadcasts must carry the barcode in a
     * string extra named data.
     */
    private static final String NEW_BARCODE = "com.scanner.broadcast";
    private final String TAG = ScanOrderParcelActivity.class.getSimpleName();

    /**
     * Time of the last scan in milliseconds.
     */
    private long lastScanTimeStamp = 0L;

    private OrderRepository orderRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_order_parcel);
        Intent intent = getIntent();
        // A missing extra yields 0, which is still passed to the repository lookup in initViews.
        selectedOrderId = intent.getIntExtra("orderId", 0);
        scannedPackagesReferences = intent.getStringArrayListExtra("scannedPackagesReferences");
        // Without a list from the caller the scan starts empty, so the scanned counter shows 0.
        if (scannedPackagesReferences == null) {
            scannedPackagesReferences = new ArrayList<String>() {
            };
        }

        initViews();
    }

    private void initViews() {
        try {
            orderRepository = new OrderRepository(this);
            // The order supplies the package limit and validation settings that scanOrder reads,
            // so it must be loaded before any barcode is handled.
            selectedOrder = orderRepository.getById(selectedOrderId);
            beepManager = new BeepManager(this);
            beepManager.setVibrateEnabled(true);
            Helper.initPermissions(this, REQUEST_CODE_PERMISSIONS);

            llAlreadyLoaded = findViewById(R.id.llAlreadyScanned);
            llSuccess = findViewById(R.id.llSuccess);
            returnButtonLayout = findViewById(R.id.llReturn);
            barcodeView = findViewById(R.id.barcode_scanner);

            tvBarCode = findViewById(R.id.tvBarCode);
            tvPackagesOrderCount = findViewById(R.id.tvPackagesOrderCount);
            tvScannedPackagesCount = findViewById(R.id.tvScannedPackagesCount);
            tvWarningAlreadyLoaded = findViewById(R.id.tvWarningAlreadyLoaded);
            llBarcodeLength = findViewById(R.id.llBarcodeLength);
            llBarcodeType = findViewById(R.id.llBarcodeType);
            returnButtonLayout.setOnClickListener(this);

            barcodeView.getStatusView().setText("");
            tvPackagesOrderCount.setText(selectedOrder.getNumberPackages() + "");
            tvScannedPackagesCount.setText(scannedPackagesReferences.size() + "");

            rvScannedBarcodes = findViewById(R.id.rvScannedBarcodes);
            // The list is only set up here when the caller handed in earlier scans; otherwise the
            // first accepted scan in scanOrder sets it up.
            if (scannedPackagesReferences.size() > 0) {
                String[] data = new String[scannedPackagesReferences.size()];
                data = scannedPackagesReferences.toArray(data);
                // Lets the adapter replace an entry in place; the index matches the list because
                // the array was copied from it in the same order.
                scannedBarcodesAdapter = new ScannedBarcodesAdapter(this, data, selectedOrder, (newScannedPackageRef, index) -> {
                    scannedPackagesReferences.set(index, newScannedPackageRef);
                });
                rvScannedBarcodes.setAdapter(scannedBarcodesAdapter);
                rvScannedBarcodes.setHasFixedSize(true);
                mLayoutManager = new WrapContentLinearLayoutManager(this);
                rvScannedBarcodes.setLayoutManager(mLayoutManager);
                rvScannedBarcodes.setVisibility(View.VISIBLE);
            }

            callback = new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {

                    // A read is ignored only when it is null or equal to the previous code and it
                    // also arrives within 5000 ms of the last accepted read. For example, the same
                    // code read again 2 s later is dropped, but read again 6 s later it reaches
                    // scanOrder, which then reports it as already scanned.
                    if ((result.getText() == null || result.getText().equals(oldBarcode)) &&
                            checkScanTime()) {
                        // prevent duplicate scans
                        return;
                    }
                    String barcode = result.getText();
                    oldBarcode = result.getText();
                    // Beeps for every read that passes the filter, including ones scanOrder later
                    // rejects.
                    if (beepManager != null) {
                        beepManager.playBeepSoundAndVibrate();
                    }
                    if (barcode != null && barcode.length() > 0) {
                        scanOrder(barcode);
                    }

                    // Stamped after each read that passes the filter, so the 5000 ms window
                    // restarts from the latest accepted read.
                    lastScanTimeStamp = System.currentTimeMillis();
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {
                }
            };

            // Keeps decoding and calling back for each result until the view is paused in onPause.
            barcodeView.decodeContinuous(callback);

        } catch (Exception exce) {
            Log.d(TAG, exce.getMessage());
        }
    }

    /**
     * True when fewer than 5000 ms have passed since lastScanTimeStamp; with the initial stamp of
     * 0 the first read is always outside the window.
     */
    private boolean checkScanTime() {
        long rightNow = System.currentTimeMillis();
        long TIME_THRESHOLD = 5000L;
        return (rightNow - lastScanTimeStamp) < TIME_THRESHOLD;
    }

    /**
     * Checks run in order: already in the list, then room left in the order, then the order's
     * format rule. Only a barcode that passes all of them is added.
     */
    private void scanOrder(String barcode) {
        try {
            tvBarCode.setText(barcode);
            try {
                if (scannedPackagesReferences.contains(barcode)) {
                    tvWarningAlreadyLoaded.setText(R.string.already_scanned);
                    llSuccess.setVisibility(View.GONE);
                    llAlreadyLoaded.setVisibility(View.VISIBLE);
                    llBarcodeLength.setVisibility(View.GONE);
                    llBarcodeType.setVisibility(View.GONE);
                } else if (scannedPackagesReferences.size() < selectedOrder.getNumberPackages()) {
                    boolean canScan = true;
                    // When validation is off, or the type matches neither known value, canScan
                    // stays true and only the count limit applies.
                    if (selectedOrder.getScanningValidation()) {
                        // Numeric rule checks the exact length first, then requires digits with an
                        // optional decimal part. With a required length of 6, 12345 fails on
                        // length and 12a456 fails on type.
                        if (selectedOrder.getScanningValidationType().equals(ValidationType.NUMERICAL.toString())) {
                            if (barcode.length() != selectedOrder.getScanningValidationLength()) {
                                canScan = false;
                                llBarcodeLength.setVisibility(View.VISIBLE);
                                llSuccess.setVisibility(View.GONE);
                                llAlreadyLoaded.setVisibility(View.GONE);
                            } else {
                                String regexStr = "\\d+(?:\\.\\d+)?";
                                if (!barcode.matches(regexStr)) {
                                    canScan = false;
                                    llBarcodeType.setVisibility(View.VISIBLE);
                                    llBarcodeLength.setVisibility(View.GONE);
                                    llSuccess.setVisibility(View.GONE);
                                    llAlreadyLoaded.setVisibility(View.GONE);
                                }
                            }
                        } else if (selectedOrder.getScanningValidationType().equals(ValidationType.ALPHA_NUMERICAL.toString())) {
                            if (barcode.length() != selectedOrder.getScanningValidationLength()) {
                                canScan = false;
                                llBarcodeLength.setVisibility(View.VISIBLE);
                                llSuccess.setVisibility(View.GONE);
                                llAlreadyLoaded.setVisibility(View.GONE);
                            } else {
                                String regexStr = "\\d+(?:\\.\\d+)?";
                                if (barcode.matches(regexStr)) {
                                    canScan = false;
                                    llBarcodeType.setVisibility(View.VISIBLE);
                                    llBarcodeLength.setVisibility(View.GONE);
                                    llSuccess.setVisibility(View.GONE);
                                    llAlreadyLoaded.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    if (canScan) {
                        // Inserting at 0 shows the newest scan first but shifts earlier entries,
                        // so the adapter is rebuilt from a fresh copy to keep its indexes in step
                        // with the list.
                        scannedPackagesReferences.add(0, barcode);
                        llSuccess.setVisibility(View.VISIBLE);
                        llAlreadyLoaded.setVisibility(View.GONE);
                        llBarcodeLength.setVisibility(View.GONE);
                        llBarcodeType.setVisibility(View.GONE);
                        tvScannedPackagesCount.setText(scannedPackagesReferences.size() + "");
                        String[] data = new String[scannedPackagesReferences.size()];
                        data = scannedPackagesReferences.toArray(data);
                        scannedBarcodesAdapter = new ScannedBarcodesAdapter(this, data, selectedOrder, (newScannedPackageRef, index) -> {
                            scannedPackagesReferences.set(index, newScannedPackageRef);
                        });
                        rvScannedBarcodes.setAdapter(scannedBarcodesAdapter);
                        rvScannedBarcodes.setHasFixedSize(true);
                        mLayoutManager = new WrapContentLinearLayoutManager(this);
                        rvScannedBarcodes.setLayoutManager(mLayoutManager);
                        rvScannedBarcodes.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Reuses the already-scanned panel with a different message once the order's
                    // package count is reached.
                    tvWarningAlreadyLoaded.setText(R.string.all_barcode_loaded);
                    llSuccess.setVisibility(View.GONE);
                    llAlreadyLoaded.setVisibility(View.VISIBLE);
                    llBarcodeLength.setVisibility(View.GONE);
                    llBarcodeType.setVisibility(View.GONE);
                }
            } catch (NumberFormatException ex) {
                Log.d(TAG, ex.getMessage());
            }
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // barcodeView stays null if initViews threw before finding it.
            if (barcodeView != null) {
                barcodeView.pause();
            }
            // Unregistered here because onResume registers it again each time the activity returns
            // to the foreground.
            if (barcodeReceiver != null) {
                unregisterReceiver(barcodeReceiver);
            }
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }

    @Override
    public void onBackPressed() {
        returnToPreviousActivity();
    }

    /**
     * Receives barcodes delivered by broadcast from an external scanner.
     */
    private final BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without a data extra are ignored.
            if (intent == null || intent.getStringExtra("data") == null) {
                return;
            }
            // Strips newlines and tabs, so ABC123 followed by a newline becomes ABC123. Unlike the
            // camera path there is no time window or beep; repeats are caught only by the list
            // check in scanOrder.
            String barcode = intent.getStringExtra("data").replace("\n", "").replace("\t", "");
            if (barcode != null && barcode.length() > 0) {
                scanOrder(barcode);
            }
            Log.d(TAG, "onReceive: " + action);
        }
    };

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (barcodeView != null) {
                barcodeView.resume();
            }
            if (barcodeReceiver != null) {
                registerReceiver(barcodeReceiver, new IntentFilter(NEW_BARCODE));
            }
        } catch (Exception e) {
            Helper.reportException(e);
        }
    }

    /**
     * Sends the list, possibly grown, back with RESULT_OK under the same key the caller passed it
     * in, so it can be handed in again on the next launch. Both the back key and the return button
     * end here.
     */
    void returnToPreviousActivity() {
        Intent returningIntent = new Intent();
        returningIntent.putStringArrayListExtra("scannedPackagesReferences", scannedPackagesReferences);
        setResult(Activity.RESULT_OK, returningIntent);
        finish(); //killing the activity
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llReturn) {
            returnToPreviousActivity();
        }
    }
}
