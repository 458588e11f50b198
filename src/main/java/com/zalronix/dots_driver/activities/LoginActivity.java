/*
 * Signs a driver in through two network steps. The carrier code from the form is first sent to a
 * lookup endpoint, which returns a carrier record holding a base URL and a carrier type. That URL,
 * made to end in a slash, becomes the host for the login POST. A successful login stores the
 * returned driver locally, requests a messaging token for it, saves the carrier code in shared
 * preferences for the next launch, and opens the navigation drawer screen. Each network step is
 * preceded by form validation, and failures are shown as toasts or alert dialogs or sent to
 * Helper.reportException.
 */
package com.zalronix.dots_driver.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.FirebaseCarrier;
import com.zalronix.dots_driver.models.LoginResponse;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.TypefaceUtil;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the login button and the editor-action listener for the password
 * field, so both routes lead into handleLogin.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Default shared preferences, read in onCreate to prefill the carrier code and written through
     * the editor below after a successful login.
     */
    private SharedPreferences preferences;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Passed into and returned from each Helper.showToast call, so successive messages go through
     * one shared reference.
     */
    private Toast mToast = null;
    private ProgressDialog progressDialog = null;
    // UI references.
    private EditText etUsername;
    private EditText etPassword;
    private EditText etCarrierCode;
    private AppCompatButton loginButton;
    private ImageView ivLogo;
    /**
     * Created once in onCreate and reused in the login response callback to persist the carrier
     * code.
     */
    private SharedPreferences.Editor editor;
    /**
     * Copied from the form on each handleLogin call; carrierCode is read again inside the login
     * response callback, so it holds whatever the latest attempt entered.
     */
    private String username, password, carrierCode;
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private AlertDialog alertDialog = null;
    private DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup runs inside one try, so an exception is reported with the stored user instead
        // of crashing. The steps after the failing one are skipped, which can leave later views
        // unassigned.
        try {
            super.onCreate(savedInstanceState);
            // Runs before setContentView, so any language change it makes is already in place when
            // the layout is inflated.
            Helper.applyLanguage(this);
            TypefaceUtil.overrideFont(getApplicationContext(), "MONOSPACE", "fonts/Raleway-Regular.ttf");
            setContentView(R.layout.activity_login);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
            editor = preferences.edit();

            // Set up the login form.
            etUsername = findViewById(R.id.input_username);
            etCarrierCode = findViewById(R.id.input_carrier_code);
            etPassword = findViewById(R.id.input_password);
            // Prefills the code saved after the last successful login, or leaves the field empty
            // if none was saved.
            etCarrierCode.setText(preferences.getString("CARRIER_CODE", ""));
            TextView tvTermsOfService = findViewById(R.id.copyright_footer);
            // Adds a space and the current year to the end of the footer text.
            tvTermsOfService.append(" " + Calendar.getInstance().get(Calendar.YEAR));
            loginButton = findViewById(R.id.btn_login);
            loginButton.setOnClickListener(this);
            etPassword.setOnEditorActionListener(this);
            // Prompts for location settings only when GPS is reported as off; the screen still
            // loads either way.
            if (!Helper.isGPSEnabled(LoginActivity.this)) {
                Helper.showSettingsAlert(LoginActivity.this);
            }
            // The vendor settings screen is opened only when the device manufacturer matches this
            // name, compared case-insensitively.
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                Helper.openSettingsMIUI(LoginActivity.this);
            }
            Helper.ifHuaweiAlert(LoginActivity.this);
            Helper.initPermissions(this, REQUEST_CODE_PERMISSIONS);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(this).getUser());
            Log.e(TAG, "onCreate: ", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            handleLogin(v);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.input_password) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleLogin(v);
            }
        }
        // Returning false leaves the action unconsumed, so the keyboard's own handling of DONE
        // still runs after the login starts.
        return false;
    }

    /**
     * Starts a login attempt from the button or the keyboard, resolving the carrier code to a
     * carrier host before login() is called.
     */
    private void handleLogin(View view) {
        Helper.hideSoftKeyboard(LoginActivity.this, view);
        if (Helper.isNetworkConnected(LoginActivity.this)) {
            username = etUsername.getText().toString();
            password = etPassword.getText().toString();
            carrierCode = etCarrierCode.getText().toString();
            // Validating here means no request is sent while any field is empty.
            if (!validate(username, carrierCode, password))
                return;
            // Uses the staging lookup host when the project_id string resource equals the staging
            // id, and the production host otherwise. The carrier code is URL-encoded, so "AB 12"
            // is sent as "AB%2012".
            final String getCarrierCodeUrl = (view.getResources().getString(R.string.project_id).equals("dots-devstage") ? "https://stage.fleet-service.example/mobile/driver_api/get_domain_url?carrier_code=" : "https://fleet-service.example/mobile/driver_api/get_domain_url?carrier_code=") + Uri.encode(carrierCode);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, getCarrierCodeUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG + ", response", response);
                    ResponseDeserializer responseDeserializer = new ResponseDeserializer();
                    DataResponse dataResponse = responseDeserializer.deserializeResponse(response);
                    if (dataResponse.getStatus().equals("OK")) {
                        try {
                            // Converts the generic payload into a FirebaseCarrier by serializing
                            // it back to JSON with Gson and parsing that JSON as the typed model.
                            String payload_data = new Gson().toJson(dataResponse.getPayload());
                            Type firebaseCarrierType = new TypeToken<FirebaseCarrier>() {
                            }.getType();
                            FirebaseCarrier firebaseCarrier = new Gson().fromJson(payload_data, firebaseCarrierType);
                            // Ensures a trailing slash, so a base of "host/api" becomes
                            // "host/api/" and appending "mobile/driver_api/login_driver" later
                            // forms a proper path.
                            firebaseCarrier.setUrl(firebaseCarrier.getUrl().endsWith("/") ? firebaseCarrier.getUrl() : firebaseCarrier.getUrl() + "/");
                            login(username, carrierCode, password, firebaseCarrier);
                        } catch (Exception e) {
                            Helper.reportException(e);
                            mToast = Helper.showToast(mToast, getApplicationContext(), getResources().getString(R.string.carrier_code_not_found), Toast.LENGTH_SHORT);
                        }
                    } else {
                        mToast = Helper.showToast(mToast, getApplicationContext(), getResources().getString(R.string.carrier_code_not_found), Toast.LENGTH_SHORT);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport and HTTP errors on the lookup show a generic server warning. The
                    // carrier-code message is not used here.
                    mToast = Helper.showToast(mToast, getApplicationContext(), getResources().getString(R.string.warning_server_issue), Toast.LENGTH_SHORT);
                }
            });
            // No retry policy is set on this request, so Volley's default applies, unlike the
            // login POST below.
            RequestQueue.getInstance(LoginActivity.this).addToRequestQueue(stringRequest);
        } else {
            // Building an AlertDialog
            alertDialog = Helper.alertDialog(alertDialog, LoginActivity.this, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {
                @Override
                public void run() {
                    alertDialog.cancel();
                }
            });
        }
    }

    /**
     * Attempts to sign in with the values from the login form.
     * If fields are missing, the errors are presented and no actual
     * login attempt is made.
     */
    public void login(String username, String carrierCode, String password, FirebaseCarrier firebaseCarrier) {
        try {
            if (!validate(username, carrierCode, password))
                return;
            // Only prepares the dialog; it is shown in postLoginDataToServer once the request is
            // being built.
            progressDialog = Helper.getProgressDialog(progressDialog, LoginActivity.this, getString(R.string.authenticating));
            // Connectivity is checked again because the lookup reply can arrive after the network
            // state has changed.
            if (Helper.isNetworkConnected(LoginActivity.this)) {
                postLoginDataToServer(username, password, firebaseCarrier);
            } else {
                alertDialog = Helper.alertDialog(alertDialog, LoginActivity.this, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {
                    @Override
                    public void run() {
                        alertDialog.cancel();
                    }
                });
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(this).getUser());
            Log.e(TAG, "onCreate: ", e);
        }
    }

    /**
     * Checks username, carrier code and password in that order and stops at the first empty one.
     * Only that field gets an error; fields checked before it are cleared and later ones keep any
     * old error. For example, username "a" with empty carrier code and password clears the
     * username error, marks the carrier code, and leaves the password field unchanged.
     */
    public boolean validate(String username, String carrierCode, String password) {
        if (username.isEmpty()) {
            etUsername.setError(getResources().getString(R.string.missing_username));
            return false;
        } else {
            etUsername.setError(null);
        }
        if (carrierCode.isEmpty()) {
            etCarrierCode.setError(getResources().getString(R.string.missing_carrier_code));
            return false;
        } else {
            etCarrierCode.setError(null);
        }
        if (password.isEmpty()) {
            etPassword.setError(getResources().getString(R.string.missing_password));
            return false;
        } else {
            etPassword.setError(null);
            return true;
        }
    }

    /**
     * Posts the credentials to the carrier's own host, taken from the lookup result. The caller
     * must have normalized the URL to end with a slash.
     */
    private void postLoginDataToServer(final String username, final String password, FirebaseCarrier firebaseCarrier) {
        try {
            // The isFinishing check avoids showing or dismissing a dialog on an activity that is
            // being torn down.
            if (progressDialog != null && !isFinishing())
                progressDialog.show();
            Log.d(TAG + ", url", firebaseCarrier.getUrl() + "mobile/driver_api/login_driver");
            StringRequest stringRequest = new StringRequest(Request.Method.POST, firebaseCarrier.getUrl() + "mobile/driver_api/login_driver",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Log.d(TAG + ", response", response);
                                if (progressDialog != null && !isFinishing())
                                    progressDialog.dismiss();
                                ResponseDeserializer responseDeserializer = new ResponseDeserializer();
                                DataResponse dataResponse = responseDeserializer.deserializeResponse(response);
                                // Success needs a parsed response whose status is exactly "OK".
                                // The driver is then taken from the payload's LoginResponse.
                                if (dataResponse != null && dataResponse.getStatus().equals("OK")) {
                                    String payload_data = new Gson().toJson(dataResponse.getPayload());
                                    Type driverModelType = new TypeToken<LoginResponse>() {
                                    }.getType();
                                    LoginResponse loginResponse = new Gson().fromJson(payload_data, driverModelType);
                                    Log.e("loginresponse", "" + loginResponse.getDriver());
                                    UserModel user = loginResponse.getDriver();
                                    // Attaches the lookup's base URL and carrier type to the
                                    // driver record before it is saved, since the login payload
                                    // itself is used only for the driver.
                                    user.setBaseUrl(firebaseCarrier.getUrl());
                                    user.setCarrierType(firebaseCarrier.getType());
                                    // The user is stored before the token request starts, so the
                                    // token callback works with a driver already in the local
                                    // repository.
                                    createUser(user);
                                    updateNotificationToken(user);
                                    Log.d(TAG, "user successfully register and data uploaded to server");
                                    editor.putString("CARRIER_CODE", carrierCode);
                                    // commit writes synchronously, so the carrier code is on disk
                                    // before this activity finishes.
                                    editor.commit();
                                    mFirebaseAnalytics.setUserProperty("PlayServices", Helper.checkPlayServices(LoginActivity.this, false) ? "1" : "0");
                                    Helper.logEvent(mFirebaseAnalytics, "login", null, user);
                                    Intent intent = new Intent(LoginActivity.this, NavigationDrawerActivity.class);
                                    startActivity(intent);
                                    // Finishing removes the login screen from the back stack, so
                                    // Back from the drawer screen does not return here.
                                    finish();
                                } else if (dataResponse.getStatus().equals("FAIL")) {
                                    Log.d(TAG, "login failed, " + dataResponse.getStatus());
                                    // A "FAIL" status with no message dismisses the progress
                                    // dialog and shows nothing else.
                                    if (dataResponse.getMessage() != null) {
                                        mToast = Helper.showToast(mToast, LoginActivity.this, dataResponse.getMessage(), Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    // Any status other than "OK" or "FAIL" shows the
                                    // connection-issue text.
                                    Log.d(TAG, "login failed, " + dataResponse.getStatus());
                                    mToast = Helper.showToast(mToast, LoginActivity.this, getResources().getString(R.string.warning_internet_isse), Toast.LENGTH_SHORT);
                                }
                            } catch (Exception e) {
                                Helper.reportException(e, new UserRepository(LoginActivity.this).getUser());
                                Log.e(TAG, "onResponse: ", e);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                if (progressDialog != null && !isFinishing())
                                    progressDialog.dismiss();
                                Log.w("VolleyHelper: ", error);
                                mToast = Helper.showToast(mToast, LoginActivity.this, getResources().getString(R.string.warning_server_issue), Toast.LENGTH_SHORT);
                            } catch (Exception e) {
                                Helper.reportException(e, new UserRepository(LoginActivity.this).getUser());
                                error.printStackTrace();
                            }
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("deviceModel", Helper.getDeviceModelName());
                    params.put("isGoogleAPIAvailable", (Helper.checkPlayServices(LoginActivity.this, false) ? "1" : "0"));
                    return params;
                }
            };
            // Allows one retry with a backoff multiplier of 1.0. Volley grows the timeout by
            // itself on a retry, so the first attempt waits 60000 ms and the retry waits 120000
            // ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    1,
                    1.0f));
            // Adding request to request queue
            RequestQueue.getInstance(LoginActivity.this).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(this).getUser());
            Log.e(TAG, "postLoginDataToServer: ", e);
        }
    }

    /**
     * Replaces null Arabic name, English name and phone number with empty strings before the
     * insert; all other fields are stored as received.
     */
    private void createUser(UserModel user) {
        try {
            if (user.getNameAr() == null)
                user.setNameAr("");
            if (user.getNameEn() == null)
                user.setNameEn("");
            if (user.getPhoneNumber() == null)
                user.setPhoneNumber("");
            UserRepository userRepository = new UserRepository(LoginActivity.this);
            userRepository.create(user);
        } catch (Exception e) {
            Helper.reportException(e, user);
            Log.e(TAG, "createUser: ", e);
        }
    }

    /**
     * Fetches the messaging token asynchronously and sends it to the server for this driver.
     * Nothing happens for a null user, and a failed fetch is only logged.
     */
    private void updateNotificationToken(final UserModel userModel) {
        if (userModel != null) {
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }
                                // Get new FCM registration token
                                String token = task.getResult();
                                // Runs only after a successful fetch, using the same driver model
                                // that was just stored.
                                Helper.sendNotificationTokenToServer(token, LoginActivity.this, userModel);
                            }
                        });
            } catch (Exception e) {
                Helper.reportException(e, userModel);
                Log.e(TAG, "onCreate: ", e);
            }
        }
    }


}
