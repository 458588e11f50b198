/*
 * Runs the proof-of-delivery screen shown when a driver reaches the customer. It checks that the
 * cash collected, consignee ID, signature, OTP and scanned parcels meet the order's rules, and it
 * enables the Delivered button only when they do. Delivery then goes one of two ways. Online, the
 * status is sent to the server and the signature is uploaded afterwards. Offline, optimized orders
 * are stored locally as offline orders. Each input listener and each activity result calls
 * validatePOD, so the button state always reflects the fields shared across the class. The
 * signature and upload flags link handleDeliveredEvent to the asynchronous upload callbacks.
 */
package com.zalronix.dots_driver.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.activities.ScanOrderParcelActivity;
import com.zalronix.dots_driver.activities.SignatureActivity;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.OTPRules;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.enums.ScanningRules;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.OTPResponse;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.ChangeCallback;
import com.zalronix.dots_driver.utilities.GenericTextWatcher;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.VolleyMultipartRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handler for the call icon, signature area, Delivered, Return and Scan buttons. It assumes
 * the host is NavigationDrawerActivity, which supplies the selected order, dialogs and navigation.
 */
public class ArrivedToCustomerFragment extends Fragment implements View.OnClickListener {
    private static String TAG = "ArrivedToCustomerFragment";
    private LinearLayout btnDelivered, btnReturn;
    /**
     * Request codes 1, 2, 4 and 5 are routed in onActivityResult, and 3 is used for the camera
     * permission request, so every value must stay distinct.
     */
    private static final int CAPTURE_IMAGE_ID_REQUEST_CODE = 1;
    private ImageView ivVendor, ivCall, ivSignature;
    private static final int CAPTURE_IMAGE_SIGNATURE_REQUEST_CODE = 2;
    private static final int BUILT_IN_SIGNATURE_REQUEST_CODE = 4;
    private static final int SCAN_PARCELS_ORDER_REQUEST_CODE = 5;
    private static final int PERMISSIONS_REQUEST_CAMERA = 3;
    private TextView tvCode, tvName, tvPrice, tvPayment;
    /**
     * The order being delivered, read from the host activity's selectedOrder in onCreate and again
     * in refreshView; every view setup is skipped while it is null.
     */
    private OrderModel selectedOrder;
    private EditText etId;
    /**
     * Latest OTP assembled from the four digit boxes, passed in through the GenericTextWatcher
     * callbacks and sent with the delivery status.
     */
    private String insertedOTP;
    /**
     * Set to a new MediaStore entry before the camera opens, or to the drawn signature's URI when
     * that activity returns. onActivityResult reads the bitmap from it and then tries to delete
     * the file behind it.
     */
    private Uri imageUri;
    private Bitmap imageBitmap;
    /**
     * Starts as cash and is switched to card only when the payment switch is turned off, so a
     * driver who never touches the switch reports cash.
     */
    private String paymentMethod = OrderModel.CASH;
    /**
     * Inflated once and kept, so when the fragment's view is recreated it reuses the same layout
     * and the driver's entries are not lost.
     */
    private View view;
    private AlertDialog radioButtonDialog;
    /**
     * Upload flags shared by handleDeliveredEvent and the uploadIdImage callbacks. Navigation away
     * from this screen happens only once signatureUploaded is true.
     */
    private boolean signatureUploaded, idUploaded;
    /**
     * Set true only when a photo or drawn signature has been loaded into ivSignature. They are
     * reset on every onCreateView and read by validatePOD and the delivery paths.
     */
    boolean isSignatureAvailable, isNationalIDAvailable;
    /**
     * From the fragment arguments. For optimized deliveries it decides whether finishing this
     * order returns to the ongoing list or to the optimized job's details.
     */
    private boolean isLastOptimizedOrder = false;

    private Switch PaymentMethodSwitch;
    private NavigationDrawerActivity navigationDrawerActivity;

    private ProgressDialog uploadProgressDialog = null;
    private AlertDialog alertDialog = null;
    private Toast mToast = null;
    private LinearLayout llSignature;
    Drawable greyedButtonDrawable, lightButtonRoundedCorners;
    /**
     * The four single-digit OTP boxes, grouped in etOTP so each GenericTextWatcher can read all of
     * them when building the full code.
     */
    private EditText etOTP[], etOtp1, etOtp2, etOtp3, etOtp4;
    private TextView tvOTPValidation;
    private LinearLayout llOtp;
    private SharedPreferences sharedPreferences;

    private Button btnScanSerialNumber;
    private TextView tScannedPackages, tvTotalPackages;
    /**
     * Parcel references returned by ScanOrderParcelActivity. Its size is compared with the order's
     * package count, and it is sent comma-joined, for example ["A1","A2"] becomes "A1,A2".
     */
    private ArrayList<String> scannedPackagesReferences = new ArrayList<String>() {
    };
    /**
     * Background colors for the signature area: red while a required signature is missing, white
     * otherwise.
     */
    int  whiteColor = Color.WHITE;
    int  redColor = Color.RED;

    public ArrivedToCustomerFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with its arguments. onCreate reads the isLastOptimizedOrder flag back
     * from the Bundle, so the fragment must be created through this factory.
     */
    public static ArrivedToCustomerFragment newInstance(int sectionNumber, boolean isLastOptimizedOrder) {
        ArrivedToCustomerFragment fragment = new ArrivedToCustomerFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putBoolean("isLastOptimizedOrder", isLastOptimizedOrder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast makes the fragment usable only inside NavigationDrawerActivity, and the order
        // is taken from that activity rather than from the arguments.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        isLastOptimizedOrder = getArguments().getBoolean("isLastOptimizedOrder");
        selectedOrder = navigationDrawerActivity.selectedOrder;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only when no view is cached keeps the earlier layout and its field values
        // across view recreation.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_arrived_to_customer, container, false);
        }
        // The dialog is made non-cancelable so the driver cannot dismiss it while the signature
        // upload that follows a delivery is still running.
        uploadProgressDialog = Helper.getProgressDialog(uploadProgressDialog, navigationDrawerActivity, "Upload Images");
        if(uploadProgressDialog != null) {
            uploadProgressDialog.setCancelable(false);
        };
        // Signature availability is cleared on each view creation, so a signature must be captured
        // again before it counts toward validation.
        isSignatureAvailable = false;
        isNationalIDAvailable = false;
        // Without a selected order, no view is wired and no proof-of-delivery rule is applied, so
        // the layout shows with no listeners attached.
        if (selectedOrder != null) {
            initViews();
            handlePOD();
        }
        return view;
    }

    /**
     * Finds the views, attaches the listeners that re-run validatePOD on each change, and fills
     * the order's name, barcode, COD amount, vendor image and package counts. Any exception is
     * reported with the current user and logged, not rethrown.
     */
    private void initViews() {
        try {
            ivVendor = view.findViewById(R.id.ivVendor);
            ivCall = view.findViewById(R.id.ivCall);
            ivSignature = view.findViewById(R.id.ivSignature);
            tvName = view.findViewById(R.id.tvName);
            tvCode = view.findViewById(R.id.tvCode);
            tvPrice = view.findViewById(R.id.tvPrice);
            tvPayment = view.findViewById(R.id.tvPayment);
            PaymentMethodSwitch = view.findViewById(R.id.PaymentMethodSwitch);
            btnDelivered = view.findViewById(R.id.btnDelivered);
            btnReturn = view.findViewById(R.id.btnReturn);
            etId = view.findViewById(R.id.etId);
            btnScanSerialNumber = view.findViewById(R.id.btnScanSerialNumber);
            tvTotalPackages = view.findViewById(R.id.tvTotalPackages);
            tScannedPackages = view.findViewById(R.id.tScannedPackages);
            // Typing in the consignee ID field re-runs validation after each edit, so a mandatory
            // ID enables the button as soon as it is non-empty.
            etId.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    validatePOD();
                }
            });
            etOtp1 = view.findViewById(R.id.etOtp1);
            etOtp2 = view.findViewById(R.id.etOtp2);
            etOtp3 = view.findViewById(R.id.etOtp3);
            etOtp4 = view.findViewById(R.id.etOtp4);
            llOtp = view.findViewById(R.id.llOtp);
            tvOTPValidation = view.findViewById(R.id.tvOTPValidation);
            llSignature = view.findViewById(R.id.llSignature);
            // The array must be built before the watchers below are created, because each watcher
            // receives it to read and move between the four boxes.
            etOTP = new EditText[]{etOtp1, etOtp2, etOtp3, etOtp4};
            // Each box gets its own watcher, but all four share one callback: store the combined
            // OTP and re-validate.
            etOtp1.addTextChangedListener(new GenericTextWatcher(etOtp1, etOTP, new ChangeCallback() {
                @Override
                public void changeCallback(String otp) {
                    insertedOTP = otp;
                    validatePOD();
                }
            }));
            etOtp2.addTextChangedListener(new GenericTextWatcher(etOtp2, etOTP, new ChangeCallback() {
                @Override
                public void changeCallback(String otp) {
                    insertedOTP = otp;
                    validatePOD();
                }
            }));
            etOtp3.addTextChangedListener(new GenericTextWatcher(etOtp3, etOTP, new ChangeCallback() {
                @Override
                public void changeCallback(String otp) {
                    insertedOTP = otp;
                    validatePOD();
                }
            }));
            etOtp4.addTextChangedListener(new GenericTextWatcher(etOtp4, etOTP, new ChangeCallback() {
                @Override
                public void changeCallback(String otp) {
                    insertedOTP = otp;
                    validatePOD();
                }
            }));
            // The two button backgrounds are swapped by handlePOD and validatePOD to show whether
            // Delivered is enabled.
            greyedButtonDrawable = ContextCompat.getDrawable(navigationDrawerActivity, R.drawable.greyed_button_rounded_corners);
            lightButtonRoundedCorners = ContextCompat.getDrawable(navigationDrawerActivity, R.drawable.light_button_rounded_corners);

        tvName.setText(selectedOrder.getName());
        tvCode.setText(selectedOrder.getBarcode());
        // The COD amount is shown as plain text, and checkInputs compares the paid amount against
        // this same value.
        tvPrice.setText("" + selectedOrder.getCOD_AMT());
        // The signature-source dialog is built here, so ivSignature clicks depend on initViews
        // having run.
        initializeRadioButtonDialog();
        Helper.loadImageURL(navigationDrawerActivity, selectedOrder.getVendorImage(), ivVendor, null);
        ivCall.setOnTouchListener(Helper.imageOnTouchListener());
        ivCall.setOnClickListener(this);
        ivSignature.setOnClickListener(this);
        btnDelivered.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnScanSerialNumber.setOnClickListener(this);
        // Total and scanned parcel counts. The scanned count is refreshed through refreshView
        // after the scan activity returns.
        tvTotalPackages.setText("" + selectedOrder.getNumberPackages());
        tScannedPackages.setText("" + scannedPackagesReferences.size());
        // Reads the switch state rather than the isChecked argument. Checked means cash and
        // unchecked means card.
        PaymentMethodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ArrivedToCustomerFragment.this.PaymentMethodSwitch.isChecked()) {
                    paymentMethod = OrderModel.CASH;
                } else {
                    paymentMethod = OrderModel.CARD;
                }
            }
        });
        } catch (Exception ex) {
            UserRepository repo = new UserRepository(navigationDrawerActivity);
            Helper.reportException(ex, repo.getUser());
            Log.e(TAG, "initViews: ", ex);
        }
    }

    /**
     * Delivered runs checkInputs first and sends nothing if the payment check fails. Return
     * navigates back to the order details screen that matches the order type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelivered:
                if (checkInputs())
                    handleDeliveredEvent();
                break;
            case R.id.btnReturn:
                // Only optimized deliveries go back to the optimized job view, and that view is
                // given the job as a JSON object under the "job" key.
                if (!selectedOrder.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                    navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details);
                } else {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("job", selectedOrder.getJob());
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Passes the references already scanned so the scanner can continue from them. The
            // updated list comes back with SCAN_PARCELS_ORDER_REQUEST_CODE.
            case R.id.btnScanSerialNumber:
                Intent intent = new Intent(navigationDrawerActivity, ScanOrderParcelActivity.class);
                intent.putExtra("orderId", selectedOrder.getId());
                intent.putStringArrayListExtra("scannedPackagesReferences", scannedPackagesReferences);
                startActivityForResult(intent, SCAN_PARCELS_ORDER_REQUEST_CODE);
                break;
            // Calling needs the CALL_PHONE permission. With a second number, a dialog lets the
            // driver choose between the two numbers, and otherwise the single destination number
            // is offered.
            case R.id.ivCall:
                if (ActivityCompat.checkSelfPermission(navigationDrawerActivity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.missing_call_permission), Toast.LENGTH_LONG);
                } else if (selectedOrder.getSecondPhone() != null) {
                    Helper.showPhoneNbrsDialog(navigationDrawerActivity, selectedOrder, false, selectedOrder.getDestPhoneNumber(), selectedOrder.getSecondPhone());
                } else {
                    Helper.showCallDialog(navigationDrawerActivity, selectedOrder, false, selectedOrder.getDestPhoneNumber());
                }
                break;
            // Opens the choice between photographing a signature and drawing one, built in
            // initializeRadioButtonDialog.
            case R.id.ivSignature:
                radioButtonDialog.show();
                break;
        }
    }

    /**
     * Checks the paid amount only when the order has cash on delivery. The entry must parse to
     * exactly the COD amount: with COD 25.0, "25" parses to 25.0 and passes, "25.5" shows the
     * expected amount, and "abc" triggers the invalid-amount toast. Orders with no COD always
     * pass.
     */
    private boolean checkInputs() {
        try {
            // A COD of zero or less skips the payment check entirely, so tvPayment may be empty.
            if (selectedOrder.getCOD_AMT() > 0) {
                if (tvPayment.getText().toString().equals("")) {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.enter_paid_amount), Toast.LENGTH_LONG);
                    return false;
                } else if (Double.parseDouble(tvPayment.getText().toString()) != selectedOrder.getCOD_AMT()) {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.expected_payment_amount) + " " + selectedOrder.getCOD_AMT(), Toast.LENGTH_LONG);
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException ex) {
            Log.e(TAG, "checkInputs: ", ex);
            mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.enter_valid_money_amount), Toast.LENGTH_LONG);
            return false;
        } catch (Exception ex) {
            UserRepository repo = new UserRepository(navigationDrawerActivity);
            Helper.reportException(ex, repo.getUser());
            Log.e(TAG, "checkInputs: ", ex);
            return false;
        }
    }

    /**
     * Only the camera request code is handled. A grant does not reopen the camera, so the driver
     * has to choose the photo option again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Log.d(TAG, "Access location permission not granted");
                }
                break;
        }
    }

    /**
     * Builds one status update and sends it by one of three routes. Online, it goes to the server.
     * Offline, optimized orders are saved locally with the signature. Otherwise, an internet
     * warning is shown. Errors are reported and logged.
     */
    private void handleDeliveredEvent() {
        try {
            List<OrderVolleyModel> orderVolley = new ArrayList<>();
            Double amount = 0d;
            // The amount stays 0 for non-COD orders. For COD it is re-parsed from tvPayment, which
            // checkInputs has already confirmed equals the COD amount.
            if (selectedOrder.getCOD_AMT() > 0)
                amount = Double.valueOf(Double.parseDouble(tvPayment.getText().toString()));
            String consigneeId = etId.getText().toString();
            UserRepository repository = new UserRepository(navigationDrawerActivity);
            UserModel user = repository.getUser();
            // The last argument marks the update as offline when there is no network. The scanned
            // references are joined with commas and the consignee ID comes from etId.
            orderVolley.add(new OrderVolleyModel(selectedOrder.getId(), OrderStatus.DELIVERED, 0, paymentMethod, amount, user.getLatitude(), user.getLongitude(), "", consigneeId, TextUtils.join(",", scannedPackagesReferences), Helper.dateFormat(System.currentTimeMillis()), !Helper.isNetworkConnected(navigationDrawerActivity)));
            // The OTP is attached separately because the constructor does not take it. It can be
            // null when the driver typed no code.
            orderVolley.get(0).setOtp(insertedOTP);

            //If network is connected
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                // On success the order is marked delivered locally, then the signature upload
                // starts. onFail only hides the upload dialog and, for a mandatory OTP, shows the
                // OTP error.
                Helper.updateOrderStatus(navigationDrawerActivity, navigationDrawerActivity.progressDialog, orderVolley, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        selectedOrder.setStatus(OrderStatus.DELIVERED);
                        selectedOrder.setLastDeliveredDate(Helper.dateFormat(System.currentTimeMillis()));
                        OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                        orderRepository.update(selectedOrder);
                        if (uploadProgressDialog != null) {
                            uploadProgressDialog.show();
                        }
                        // The upload is asynchronous. When signatureUploaded is still false,
                        // navigation below is skipped here and is done by uploadIdImage's response
                        // handler instead.
                        if (isSignatureAvailable && ivSignature.getDrawable() != null) {
                            uploadIdImage(ivSignature.getDrawable(), "signature");
                        } else {
                            signatureUploaded = true;
                        }
                        // With no signature to send, the flag was just set true, so the screen
                        // navigates immediately.
                        if (signatureUploaded) {
                            if (uploadProgressDialog != null && navigationDrawerActivity != null && !navigationDrawerActivity.isFinishing()) {
                                uploadProgressDialog.dismiss();
                            }
                            // Optimized deliveries move to the next stop in the job unless this
                            // was the last one. All other orders return to the ongoing list.
                            if (selectedOrder.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                                if (isLastOptimizedOrder) {
                                    navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                                } else {
                                    JSONObject jsonObj = new JSONObject();
                                    try {
                                        jsonObj.put("job", selectedOrder.getJob());
                                        navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jsonObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                            }
                        }
                        // Badge counts are refreshed because the order's status changed, whether
                        // or not the screen navigated.
                        navigationDrawerActivity.updateBottomNavigationBadges();
                    }

                    @Override
                    public void onFail() {
                        if (uploadProgressDialog != null && navigationDrawerActivity != null && !navigationDrawerActivity.isFinishing()) {
                            uploadProgressDialog.dismiss();
                        }
                        // The server refuses a mandatory OTP that is not the order's code.
                        if (OTPRules.MANDATORY.equals(selectedOrder.getOtpRulePOD())) {
                            tvOTPValidation.setVisibility(View.VISIBLE);
                        }
                    }
                });
                //If network is not connected
            } else if (selectedOrder.getType() == OrderType.OPTIMIZED_RETURN || selectedOrder.getType() == OrderType.OPTIMIZED_DELIVERY) {
                //update order status in local database
                selectedOrder.setStatus(OrderStatus.DELIVERED);
                // The offline path records the delivery date with mobileDateFormat, while the
                // online path uses dateFormat.
                selectedOrder.setLastDeliveredDate(Helper.mobileDateFormat(System.currentTimeMillis()));
                OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                orderRepository.update(selectedOrder);
                //Save this order as an offline order, with what the driver entered and the signature to upload once online
                OfflineOrderModel offlineOrderModel = new OfflineOrderModel(selectedOrder);
                // The offline record keeps the same status update the online path would have sent,
                // so it can be replayed once the phone reconnects.
                offlineOrderModel.setStatusUpdate(orderVolley.get(0));
                // The signature is stored as bytes taken from the drawable, because no upload can
                // happen now.
                if (isSignatureAvailable && ivSignature.getDrawable() != null) {
                    offlineOrderModel.setSignature(Helper.getFileDataFromDrawable(ivSignature.getDrawable()));
                }
                OfflineOrderRepository offlineOrderRepository = new OfflineOrderRepository(navigationDrawerActivity);
                offlineOrderRepository.create(offlineOrderModel);
                // The flag is forced true so the navigation below always runs on the offline path.
                signatureUploaded = true;
                if (signatureUploaded) {
                    if (uploadProgressDialog != null && navigationDrawerActivity != null && !navigationDrawerActivity.isFinishing()) {
                        uploadProgressDialog.dismiss();
                    }
                    if (selectedOrder.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                        if (isLastOptimizedOrder) {
                            navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                        } else {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("job", selectedOrder.getJob());
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jsonObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                    }
                }
                navigationDrawerActivity.updateBottomNavigationBadges();
            } else {
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0,
                        getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {
                            @Override
                            public void run() {
                                alertDialog.cancel();
                            }
                        });
            }
        } catch (Exception ex) {
            UserRepository repo = new UserRepository(navigationDrawerActivity);
            Helper.reportException(ex, repo.getUser());
            Log.e(TAG, "handleDeliveredEvent: ", ex);
        }
    }

    /**
     * Sets the initial proof-of-delivery state: marks a required signature and ID, hides the OTP
     * row when OTPs are inactive, and fetches the order's OTP if none is stored. It then sets
     * Delivered according to whether any requirement exists. Exceptions are reported and logged.
     */
    private void handlePOD() {
        try {
            // Starts the signature area red when a signature is required. validatePOD turns it
            // white once one is captured.
            if (selectedOrder.isEnableSignaturePOD()) {
                llSignature.setBackgroundColor(redColor);
            } else {
                llSignature.setBackgroundColor(whiteColor);
            }
            if (selectedOrder.isEnableConsigneeDetailsPOD()) {
                etId.setError(getResources().getString(R.string.mandatory_field));
            } else {
                etId.setError(null);
            }
            // Any rule other than INACTIVE keeps the OTP row visible, including optional OTPs.
            if (selectedOrder.getOtpRulePOD().equals(OTPRules.INACTIVE)) {
                llOtp.setVisibility(View.GONE);
            } else {
                final UserRepository userRepository = new UserRepository(navigationDrawerActivity);
                final UserModel userModel = userRepository.getUser();
                // The OTP is requested only when the order has none stored. Offline validation
                // compares the typed code against this stored value.
                if (selectedOrder.getOtp() == null || selectedOrder.getOtp().isEmpty()) {
                    StringRequest sr = new StringRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/post_otp_request",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                    // On "OK" the payload is re-serialized and parsed as an
                                    // OTPResponse, and the code is saved on the order in the local
                                    // repository. Any other status shows the server's message.
                                    if (dataResponse.getStatus().equals("OK")) {
                                        String json = new Gson().toJson(dataResponse.getPayload());
                                        OTPResponse otpResponse = new Gson().fromJson(json, new TypeToken<OTPResponse>() {
                                        }.getType());
                                        selectedOrder.setOtp(otpResponse.getOtp());
                                        getOrdersRepository().update(selectedOrder);
                                    } else {
                                        mToast = Helper.showToast(mToast, navigationDrawerActivity, dataResponse.getMessage(), Toast.LENGTH_LONG);
                                    }
                                }

                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w(
                                    "VolleyHelper: ",
                                    error
                            );
                            mToast = Helper.showToast(mToast, navigationDrawerActivity, navigationDrawerActivity.getString(R.string.warning_internet_isse), Toast.LENGTH_LONG);
                        }
                    }) {
                        // The POST form carries the last order-update timestamp from shared
                        // preferences, the user's token and the order ID.
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            String date = sharedPreferences.getString("ORDER_LAST_UPDATE_TIME", "");
                            params.put("timestamp", date);
                            params.put("token", userModel.getToken());
                            params.put("order_id", String.valueOf(selectedOrder.getId()));
                            return params;
                        }
                    };
                    RequestQueue rq = RequestQueue.getInstance(navigationDrawerActivity);
                    rq.addToRequestQueue(sr);
                }
            }

            // All Optional
            if (!selectedOrder.getOtpRulePOD().equals(OTPRules.MANDATORY) &&
                    !selectedOrder.getScanningRule().equals(ScanningRules.MANDATORY) &&
                    !selectedOrder.isEnableConsigneeDetailsPOD() &&
                    !selectedOrder.isEnableSignaturePOD()) {
                // Delivered starts enabled only when nothing is required: no mandatory OTP, no
                // mandatory scan, no consignee ID and no signature. Otherwise it stays greyed
                // until validatePOD finds every requirement met.
                btnDelivered.setEnabled(true);
                btnDelivered.setBackground(lightButtonRoundedCorners);
            } else {
                btnDelivered.setEnabled(false);
                btnDelivered.setBackground(greyedButtonDrawable);
            }
        } catch (Exception ex) {
            UserRepository repo = new UserRepository(navigationDrawerActivity);
            Helper.reportException(ex, repo.getUser());
            Log.e(TAG, "handelPOD: ", ex);
        }
    }

    /**
     * Recomputes the four requirement checks and enables Delivered only when all pass. It also
     * updates the signature color, the ID error and the OTP error text. Every input listener and
     * activity result calls it.
     */
    private void validatePOD() {
        boolean validSignature = false, validOTP = false, validConsigneeDetails = false, validPackagesScan = false;
        // The signature passes when it is not required or when one is available, and the
        // background color shows which case applies.
        if (selectedOrder.isEnableSignaturePOD() && !isSignatureAvailable) {
            llSignature.setBackgroundColor(redColor);
        } else {
            llSignature.setBackgroundColor(whiteColor);
            validSignature = true;
        }
        // The ID passes when it is not required or the field is non-empty. Whitespace alone counts
        // as non-empty.
        if (selectedOrder.isEnableConsigneeDetailsPOD() && etId.getText().toString().isEmpty()) {
            etId.setError(getResources().getString(R.string.mandatory_field));
        } else {
            etId.setError(null);
            validConsigneeDetails = true;
        }

        // Only a mandatory OTP is due. Online the server checks it when the delivery is sent;
        // offline it must be the order's code that the phone holds.
        if (selectedOrder.getOtpRulePOD() == null || !selectedOrder.getOtpRulePOD().equals(OTPRules.MANDATORY)) {
            validOTP = true;
        } else if (Helper.isNetworkConnected(navigationDrawerActivity) ? insertedOTP != null && insertedOTP.length() == 4
                : selectedOrder.getOtp() != null && selectedOrder.getOtp().equals(insertedOTP)) {
            validOTP = true;
        } else if (insertedOTP != null && insertedOTP.length() == 4) {
            tvOTPValidation.setVisibility(View.VISIBLE);
        } else {
            tvOTPValidation.setVisibility(View.GONE);
        }

        // With mandatory scanning, the scanned count must equal the package count exactly. For
        // example, 2 scanned of 3 packages keeps the button disabled.
        if (selectedOrder.getScanningRule().equals(ScanningRules.MANDATORY) && selectedOrder.getNumberPackages() != scannedPackagesReferences.size()) {
        } else validPackagesScan = true;

        if (validSignature && validOTP && validConsigneeDetails && validPackagesScan) {
            btnDelivered.setEnabled(true);
            btnDelivered.setBackground(lightButtonRoundedCorners);
        } else {
            btnDelivered.setEnabled(false);
            btnDelivered.setBackground(greyedButtonDrawable);
        }
    }


    /**
     * Creates an empty MediaStore image entry and passes its URI as EXTRA_OUTPUT, so the camera
     * writes the full-size photo there. onActivityResult then reads it back through imageUri.
     * Failures are reported and printed.
     */
    private void openCamera(int requestCode) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            imageUri = null;

            imageUri = navigationDrawerActivity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE
            );
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(cameraIntent, requestCode);
        } catch (Exception ex) {
            UserRepository repo = new UserRepository(navigationDrawerActivity);
            Helper.reportException(ex, repo.getUser());
            ex.printStackTrace();
        }
    }

    /**
     * Handles results from the camera, the signature drawing screen and the parcel scanner. Each
     * successful result updates its state and re-runs validation. Afterwards it always tries to
     * delete the file behind imageUri.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The previous bitmap is cleared so a cancelled or failed capture leaves no stale image in
        // the field.
        imageBitmap = null;

        switch (requestCode) {
            // An ID photo only sets isNationalIDAvailable. It is not shown on screen and not
            // checked by validatePOD.
            case CAPTURE_IMAGE_ID_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        imageBitmap = MediaStore.Images.Media.getBitmap(navigationDrawerActivity.getContentResolver(), imageUri);
                        isNationalIDAvailable = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case CAPTURE_IMAGE_SIGNATURE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        imageBitmap = MediaStore.Images.Media.getBitmap(navigationDrawerActivity.getContentResolver(), imageUri);
                        ivSignature.setImageBitmap(imageBitmap);
                        isSignatureAvailable = true;
                        validatePOD();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;
            // The drawing screen returns a URI string under "signature_image_uri". That URI
            // replaces imageUri, so the cleanup below targets the drawn file.
            case BUILT_IN_SIGNATURE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        imageUri = Uri.parse(data.getStringExtra("signature_image_uri"));
                        ivSignature.setImageURI(imageUri);
                        isSignatureAvailable = true;
                        validatePOD();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            // The returned list replaces the current one, and a missing extra resets it to empty.
            case SCAN_PARCELS_ORDER_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        scannedPackagesReferences = data.getStringArrayListExtra("scannedPackagesReferences");
                        if (scannedPackagesReferences == null) {
                            scannedPackagesReferences = new ArrayList<String>() {
                            };
                        }
                        // refreshView runs handlePOD, which resets the button to its initial
                        // state. validatePOD must follow it so the final state reflects the new
                        // scan count.
                        refreshView();
                        validatePOD();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
        }
        // Deletion is tried three ways: by the URI's path, by the canonical file, and finally as
        // an app-private file with the same name. Any exception is only printed.
        try {
            File file = new File(imageUri.getPath());
            file.delete();
            if (file.exists()) {
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    navigationDrawerActivity.getApplicationContext().deleteFile(file.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a drawable as a PNG multipart POST tagged with the image type. The response handler
     * sets the matching upload flag and, for the signature, leaves the screen like the other
     * delivery paths. On error it clears the flag and offers a dialog whose action retries the
     * signature upload.
     */
    private void uploadIdImage(final Drawable cropped, final String imageType) {
        final UserRepository userRepository = new UserRepository(navigationDrawerActivity);
        final UserModel userModel = userRepository.getUser();
        // The request targets the user's base URL plus the save_order_img endpoint. Form fields
        // and the file part are supplied by the overrides below.
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/save_order_img",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // Any type other than "id" is treated as the signature, and that is the
                        // only type handleDeliveredEvent sends.
                        if (imageType == "id") {
                            idUploaded = true;
                        } else {
                            signatureUploaded = true;
                        }
                        // Navigation matches the online delivery path: optimized orders go to the
                        // next job stop unless this is the last one, and other orders go to the
                        // ongoing list.
                        if (signatureUploaded) {
                            if (uploadProgressDialog != null && navigationDrawerActivity != null && !navigationDrawerActivity.isFinishing()) {
                                uploadProgressDialog.dismiss();
                            }

                            if (!selectedOrder.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                            } else if (selectedOrder.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                                if (isLastOptimizedOrder) {
                                    navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                                } else {
                                    JSONObject jsonObj = new JSONObject();
                                    try {
                                        jsonObj.put("job", selectedOrder.getJob());
                                        navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jsonObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            uploadProgressDialog.dismiss();
                        } else if (!idUploaded && !signatureUploaded) {
                            if (uploadProgressDialog != null && navigationDrawerActivity != null && !navigationDrawerActivity.isFinishing()) {
                                uploadProgressDialog.dismiss();
                            }
                            Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getResources().getString(R.string.upload_images_error),
                                    getResources().getString(R.string.upload_images_error_message), true, "Ok", new DialogCallbackInterface() {
                                        @Override
                                        public void run() {
                                            if (uploadProgressDialog != null) {
                                                uploadProgressDialog.show();
                                            }
                                            uploadIdImage(ivSignature.getDrawable(), "signature");
                                        }
                                    });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog is dismissed first, then the failed image's flag is
                        // cleared so the checks below can pick the right message.
                        try {
                            if (uploadProgressDialog != null && navigationDrawerActivity != null && !navigationDrawerActivity.isFinishing()) {
                                uploadProgressDialog.dismiss();
                            }
                            if (imageType == "id") {
                                idUploaded = false;
                            } else {
                                signatureUploaded = false;
                            }
                            // A failed ID upload with the signature already uploaded only warns. A
                            // failed signature upload offers a retry that re-sends it.
                            if (!idUploaded && signatureUploaded) {
                                Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, "",
                                        getResources().getString(R.string.id_image_error), true, "Ok", new DialogCallbackInterface() {
                                            @Override
                                            public void run() {
                                                if (uploadProgressDialog != null) {
                                                    uploadProgressDialog.show();
                                                }
                                            }
                                        });
                            } else if (!signatureUploaded) {
                                Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, "",
                                        getResources().getString(R.string.signature_image_error), true, "Ok", new DialogCallbackInterface() {
                                            @Override
                                            public void run() {
                                                if (uploadProgressDialog != null) {
                                                    uploadProgressDialog.show();
                                                }
                                                uploadIdImage(ivSignature.getDrawable(), "signature");
                                            }
                                        });
                            }
                            error.printStackTrace();
                            mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.image_not_uploaded) + " !!", Toast.LENGTH_SHORT);
                        } catch (Exception ex) {
                            Helper.reportException(ex, userModel);
                            Log.e(TAG, "onResponse: ", ex);
                        }
                    }
                }) {

            // Form fields sent with the image: the token, the order ID and the image type passed
            // in.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", userModel.getToken());
                params.put("orderId", "" + selectedOrder.getId());
                params.put("type", imageType);
                return params;
            }

            /*
             * The image is sent as "cropped.png"
             * */
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                // The single file part is named "image" and holds the drawable's bytes with the
                // PNG content type.
                Map<String, DataPart> params = new HashMap<>();
                params.put("image", new DataPart("cropped.png", Helper.getFileDataFromDrawable(cropped), "image/png"));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return super.getBodyContentType();
            }
        };
        RequestQueue rq = RequestQueue.getInstance(navigationDrawerActivity);
        rq.addToRequestQueue(volleyMultipartRequest);
    }

    /**
     * The drawing screen's result arrives with BUILT_IN_SIGNATURE_REQUEST_CODE and supplies the
     * signature's URI.
     */
    private void launchSignatureActivity() {
        Intent intent = new Intent(navigationDrawerActivity, SignatureActivity.class);
        startActivityForResult(intent, BUILT_IN_SIGNATURE_REQUEST_CODE);
    }

    /**
     * Builds the two-option signature dialog once. Item 0 takes a photo through the camera and
     * item 1 opens the drawing screen.
     */
    private void initializeRadioButtonDialog() {
        final String[] pictureSource = {
                getResources().getString(R.string.take_picture_of_signature),
                getResources().getString(R.string.draw_signature)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(navigationDrawerActivity, R.style.AlertDialogCustom));
        builder.setTitle(getResources().getString(R.string.choose_option));

        // The index follows the order of pictureSource, so reordering the strings changes which
        // action each item runs.
        builder.setItems(pictureSource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case 0:
                        handleOpenCamera(CAPTURE_IMAGE_SIGNATURE_REQUEST_CODE);
                        break;
                    case 1:
                        launchSignatureActivity();
                }
                radioButtonDialog.dismiss();
            }
        });
        radioButtonDialog = builder.create();
    }

    /**
     * On API 23 and above the camera opens only if both CAMERA and WRITE_EXTERNAL_STORAGE are
     * granted. Otherwise both are requested and nothing opens this time.
     */
    private void handleOpenCamera(final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeExternalStorePermission = ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CAMERA);
            if (writeExternalStorePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED) {
                openCamera(requestCode);
            } else {
                ActivityCompat.requestPermissions(navigationDrawerActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            openCamera(requestCode);
        }
    }

    /**
     * Re-reads the order from the host activity and rebuilds the views and the initial
     * proof-of-delivery state. Callers that need the final button state must run validatePOD
     * afterwards.
     */
    public void refreshView() {
        selectedOrder = navigationDrawerActivity.selectedOrder;
        if (selectedOrder != null) {
            initViews();
            handlePOD();
        }
    }

    /**
     * Returns a new repository on each call, bound to the host activity.
     */
    private OrderRepository getOrdersRepository() {
        return new OrderRepository(navigationDrawerActivity);
    }
}
