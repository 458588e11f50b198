/*
 * Shows a driver's KPI dashboard: per-status order counts for two order groups, lmd and exd, read
 * from the local OrderRepository, plus cash and commission figures fetched from the server.
 * onCreateView chooses between the statistics layout and a retry layout, based on connectivity and
 * the section_number argument. initViews binds the widgets, hides the content behind a progress
 * bar and calls refreshViews. refreshViews queues an asynchronous GET carrying the user's token
 * and fills the local counts at once. The cash and commission fields keep their earlier values
 * until a successful reply overwrites them; a failed or non-OK reply makes the activity select
 * nav_no_internet_connection.
 */
package com.zalronix.dots_driver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class KpisFragment extends Fragment {

    private static final String TAG = "KpisFragment";

    /**
     * onCreateView reads section_number back with getInt; passing nav_no_internet_connection here
     * forces the retry layout even when the device is online.
     */
    public static KpisFragment newInstance(int sectionNumber) {
        KpisFragment fragment = new KpisFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used as the Context for the repositories and the request queue, and as the target of
     * selectDrawerItem navigation.
     */
    private NavigationDrawerActivity navigationDrawerActivity;
    private KpisFragment kpisFragment;
    /**
     * Kept across onCreateView calls and reused only while it still holds the marker view of the
     * layout that the call needs.
     */
    private View view;
    private ProgressBar progressBar;
    private ScrollView scrollView;

    //values

    private double cashCollected;
    private double cashPaid;
    /**
     * Taken from not_paid_cash in the reply, not computed from collected minus paid, so it can
     * differ from the today balance.
     */
    private double cashTotalBalance;

    /**
     * These, like the cash fields, start at 0.0, so the first refreshViews shows zeros until the
     * server reply arrives.
     */
    private double commissionCollected;
    private double commissionPaid;
    private double commissionTotalBalance;

    //views

    private TextView txtLmdDelivered, txtLmdOngoing, txtLmdNotDelivered, txtLmdRefused, txtLmdPercentage;

    private TextView txtExdDelivered, txtExdOngoing, txtExdNotDelivered, txtExdRefused, txtExdPercentage;

    private TextView txtInVehicle, txtCashCollected, txtCashPaid, txtCashTodayBalance, txtCashTotalBalance;

    private TextView txtCommissionEarned, txtCommissionPaid, txtCommissionTodayBalance, txtCommissionTotalBalance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a NavigationDrawerActivity, or this cast throws ClassCastException.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        kpisFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout follows connectivity: the cached view is kept only while it is the layout
        // that this call needs, so a view recreated after connectivity changed is inflated anew.
        // Opened as nav_no_internet_connection (the KPI request failed), it shows the retry
        // screen too.
        if (Helper.isNetworkConnected(navigationDrawerActivity)
                && getArguments().getInt("section_number") != R.id.nav_no_internet_connection) {
            if (view == null || view.findViewById(R.id.nested_scroll_view) == null) {
                view = inflater.inflate(R.layout.fragment_dashboard_statistics, container, false);
            }
            // Runs on every onCreateView, even when the cached view is reused, so each view
            // recreation sends a new server request and recounts orders.
            initViews();

        } else {
            if (view == null || view.findViewById(R.id.btn_retry) == null) {
                view = inflater.inflate(R.layout.no_internet_layout, container, false);
            }

            MaterialButton btn_retry = view.findViewById(R.id.btn_retry);
            btn_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting the KPI item makes the activity show this screen again, which
                    // repeats the connectivity check above.
                    navigationDrawerActivity.selectDrawerItem(R.id.nav_kpis);
                }
            });
        }


        return view;
    }

    private void initViews() {
        try {
            navigationDrawerActivity = (NavigationDrawerActivity) getActivity();

            progressBar = view.findViewById(R.id.progress_bar);

            txtLmdDelivered = view.findViewById(R.id.done_lmd);
            txtLmdOngoing = view.findViewById(R.id.ongoing_lmd);
            txtLmdNotDelivered = view.findViewById(R.id.notdelivered_lmd);
            txtLmdRefused = view.findViewById(R.id.refused_lmd);
            txtLmdPercentage = view.findViewById(R.id.percentage_lmd);

            txtExdDelivered = view.findViewById(R.id.exd_done);
            txtExdOngoing = view.findViewById(R.id.exd_ongoing);
            txtExdNotDelivered = view.findViewById(R.id.exd_not_delivered);
            txtExdRefused = view.findViewById(R.id.exd_refused);
            txtExdPercentage = view.findViewById(R.id.exd_percentage);

            txtInVehicle = view.findViewById(R.id.txt_in_vehicle);
            txtCashCollected = view.findViewById(R.id.txt_collected_cash);
            txtCashPaid = view.findViewById(R.id.txt_paid_cash);
            txtCashTodayBalance = view.findViewById(R.id.txt_today_balance_cash);
            txtCashTotalBalance = view.findViewById(R.id.txt_total_balance_cash);

            txtCommissionEarned = view.findViewById(R.id.txt_earned_commission);
            txtCommissionPaid = view.findViewById(R.id.txt_paid_commission);
            txtCommissionTodayBalance = view.findViewById(R.id.txt_today_balance_commission);
            txtCommissionTotalBalance = view.findViewById(R.id.txt_total_balance_commission);

            scrollView = view.findViewById(R.id.nested_scroll_view);

            // The content stays hidden until a successful server reply; on failure the activity
            // navigates away instead of revealing it.
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);

            refreshViews();
        } catch (Exception e) {
            UserRepository userRepository = new UserRepository(getActivity());
            UserModel userModel = userRepository.getUser();
            Helper.reportException(e, userModel);
            Log.e(TAG, "initViews: ", e);
        }
    }

    /**
     * Needs the text views, progress bar and scroll view bound by initViews first; called earlier,
     * the resulting exception falls into the catch below.
     */
    public void refreshViews() {
        try {
            UserRepository userRepository = new UserRepository(navigationDrawerActivity);
            UserModel userModel = userRepository.getUser();

            // The base URL is joined to the path without a separator, so it must end with a slash;
            // URIBuilder then appends the token as a query parameter.
            URIBuilder builder = new URIBuilder(userModel.getBaseUrl() + "mobile/driver_api/kpi_data?");
            builder.addParameter("token", userModel.getToken());
            String urlPath = builder.toString();

            // Volley runs these listeners on the main thread, so they may touch views directly,
            // but only after the isAdded checks.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlPath,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("VolleyHelper: ", response);
                            // A reply that arrives after the driver left this screen changes
                            // nothing, above all not the screen that is shown now.
                            if (!isAdded()) return;
                            // The content is revealed before the status check, so a non-OK reply
                            // briefly shows the statistics before navigation replaces them.
                            progressBar.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);

                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            // A null deserialization result and any status other than OK are both
                            // treated like a network failure.
                            if (dataResponse != null && dataResponse.getStatus().equals("OK")) {
                                Gson gson = new Gson();
                                // The payload is serialized back to JSON text with Gson so that
                                // org.json can read typed fields from it.
                                String json = gson.toJson(dataResponse.getPayload());
                                try {
                                    JSONObject payload = new JSONObject(json);
                                    // getDouble throws if a key is missing or not numeric; fields
                                    // assigned before that key keep their new values, while later
                                    // fields and all text views keep their old ones.
                                    cashCollected = payload.getDouble("collected_cash");
                                    cashPaid = payload.getDouble("paid_cash");
                                    cashTotalBalance = payload.getDouble("not_paid_cash");
                                    commissionCollected = payload.getDouble("earned_commission");
                                    commissionPaid = payload.getDouble("paid_commission");
                                    commissionTotalBalance = payload.getDouble("not_paid_commission");

                                    txtCashCollected.setText(cashCollected + "");
                                    txtCashPaid.setText(cashPaid + "");
                                    // The today balance is derived here, e.g. collected 150.0 and
                                    // paid 100.0 show "50.0"; doubles concatenated to a string
                                    // always carry a decimal part, such as "150.0".
                                    txtCashTodayBalance.setText((cashCollected - cashPaid) + "");
                                    txtCashTotalBalance.setText(cashTotalBalance + "");

                                    txtCommissionEarned.setText(commissionCollected + "");
                                    txtCommissionPaid.setText(commissionPaid + "");
                                    txtCommissionTodayBalance.setText((commissionCollected - commissionPaid) + "");
                                    txtCommissionTotalBalance.setText(commissionTotalBalance + "");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_no_internet_connection);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w("VolleyHelper: ", error);
                    if (!isAdded()) return;
                    navigationDrawerActivity.selectDrawerItem(R.id.nav_no_internet_connection);
                }
            });
            // The request is asynchronous: everything below runs immediately, before any reply,
            // using only local data and the stored cash fields.
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(stringRequest);

            OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);

            // The four counts come from the local order database and do not depend on the network
            // request.
            int lmd_done = orderRepository.getCountByStatusLmd(OrderStatus.DELIVERED);
            int lmd_ongoing = orderRepository.onGoingOrderLmd();
            int lmd_not_delivered = orderRepository.getCountByStatusLmd(OrderStatus.NOT_DELIVERED);
            int lmd_refused = orderRepository.getCountByStatusLmd(OrderStatus.REFUSED);

            // The percentage is the delivered share of these four counts, e.g. 3 delivered, 1
            // ongoing, 0 not delivered and 1 refused give 3 / 5 * 100 = 60, shown as "60%"; a
            // total of zero leaves it at 0.
            int lmd_all_orders = lmd_done + lmd_ongoing + lmd_not_delivered + lmd_refused;
            float lmd_percentage = 0;
            if (lmd_all_orders > 0) {
                lmd_percentage = (float) lmd_done / (float) lmd_all_orders * 100f;
            }

            int exd_done = orderRepository.getCountByStatusExd(OrderStatus.DELIVERED);
            int exd_ongoing = orderRepository.onGoingOrderExd();
            int exd_not_delivered = orderRepository.getCountByStatusExd(OrderStatus.NOT_DELIVERED);
            int exd_refused = orderRepository.getCountByStatusExd(OrderStatus.REFUSED);

            int exd_all_orders = exd_done + exd_ongoing + exd_not_delivered + exd_refused;
            float exd_percentage = 0;
            if (exd_all_orders > 0) {
                exd_percentage = (float) exd_done / (float) exd_all_orders * 100f;
            }

            // Counts every order of both groups that is not delivered, e.g. lmd 1 ongoing and 1
            // refused plus exd 2 not delivered give 4.
            int in_vehicle = lmd_ongoing + lmd_not_delivered + lmd_refused +
                    exd_ongoing + exd_not_delivered + exd_refused;

            txtLmdDelivered.setText(lmd_done + "");
            txtLmdOngoing.setText(lmd_ongoing + "");
            txtLmdNotDelivered.setText(lmd_not_delivered + "");
            txtLmdRefused.setText(lmd_refused + "");
            // Math.round on a float returns an int, so 66.67 shows as "67%".
            txtLmdPercentage.setText(Math.round(lmd_percentage) + "%");

            txtExdDelivered.setText(exd_done + "");
            txtExdOngoing.setText(exd_ongoing + "");
            txtExdNotDelivered.setText(exd_not_delivered + "");
            txtExdRefused.setText(exd_refused + "");
            txtExdPercentage.setText(Math.round(exd_percentage) + "%");

            txtInVehicle.setText(in_vehicle + "");
            // Writes the stored server values, which are zeros on the first call or the figures
            // from the last successful reply, so the fields show something until the new reply
            // overwrites them.
            txtCashCollected.setText(cashCollected + "");
            txtCashPaid.setText(cashPaid + "");
            txtCashTodayBalance.setText((cashCollected - cashPaid) + "");
            txtCashTotalBalance.setText(cashTotalBalance + "");
            txtCommissionEarned.setText(commissionCollected + "");
            txtCommissionPaid.setText(commissionPaid + "");
            txtCommissionTodayBalance.setText((commissionCollected - commissionPaid) + "");
            txtCommissionTotalBalance.setText(commissionTotalBalance + "");

        } catch (Exception e) {
            UserRepository userRepository = new UserRepository(getActivity());
            UserModel userModel = userRepository.getUser();
            Helper.reportException(e, userModel);
            Log.e(TAG, "initViews: ", e);
        }
    }
}
