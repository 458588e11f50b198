/*
 * Shows a driver's daily KPI dashboard for one date: it fetches figures from the server, then
 * draws one pie chart of order counts by status, a second of COD amounts, and a call count.
 * onCreate builds the date-picker listener, and onCreateView inflates the layout once and calls
 * initViews, which binds the views and loads the current user whose base URL and token build the
 * request. Every fetch goes through getDataFromServer, which first hides all result views via
 * resetView, shows a progress dialog and queues a Volley GET. The response or error callback then
 * decides which views become visible again. Picking a date from the options menu stores it in
 * dateFormat and fetches again.
 */
package com.zalronix.dots_driver.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.DashboardResponse;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.PieChartCustomization;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DashboardFragment extends Fragment {

    private static String TAG = "DashboardFragment";
    private NavigationDrawerActivity navigationDrawerActivity;
    private FirebaseAnalytics mFirebaseAnalytics;
    private PieChart pieChartOrdersStatus;
    private PieChart pieChartOrdersCount;
    private View view;
    private TextView tvNoOrdersAvailable;
    private TextView tvNoCodAmountAvailable;
    private TextView tvNumberOfCalls;
    /**
     * Created once in onCreate and handed to each DatePickerDialog opened from the options menu.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener;
    /**
     * These four data fields are cleared before every request and filled in onResponse only when
     * the payload carries the matching section, so figures from an earlier date never remain.
     */
    private DashboardResponse dashboardResponse;
    private DashboardResponse.DeliveredOrderData deliveredOrderData;
    private DashboardResponse.PendingOrderData pendingOrderData;
    private DashboardResponse.RefusedOrderData refusedOrderData;
    /**
     * Day, zero-based month (as Calendar.MONTH returns it) and year that preselect the date
     * picker.
     */
    private int year;
    private int month;
    private int day;
    /**
     * The date string sent as the request's date parameter; it stays the empty literal until
     * setDateFormat first runs.
     */
    private String dateFormat = "";
    private ProgressDialog progressDialog = null;
    private ConstraintLayout internetConnectionLayout;
    private LinearLayout numberOfCallsLayout;
    private UserModel userModel;
    /**
     * Boxed so that null can mean the server sent no call count.
     */
    private Integer numberOfCalls;

    /**
     * Stores the section number in the arguments bundle; nothing in this class reads it back.
     */
    public static DashboardFragment newInstance(int sectionNumber) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /////firebase analytics/////
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        setHasOptionsMenu(true);
        // The cast requires the host to be a NavigationDrawerActivity, otherwise it throws; the
        // reference is later used as the context for UserRepository and RequestQueue.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();

        //set date listener
        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            // when a date is picked, below method will be called.
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;
                // The string is rebuilt before the fetch so the request carries the picked date
                // rather than the previous one.
                setDateFormat(day, month, year);
                getDataFromServer();
            }
        };
    }

    /**
     * Runs on every onCreateView: it resets year, month and day to today and starts a new request,
     * while dateFormat keeps any date picked earlier.
     */
    private void initViews() {
        try {
            //get the current year, month and day
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

            //init
            tvNumberOfCalls = view.findViewById(R.id.tvNumberOfCalls);
            // Requests read the base URL and token from this user; if it is null, the request URL
            // cannot be built and getDataFromServer falls into its catch block.
            userModel = new UserRepository(navigationDrawerActivity).getUser();
            pieChartOrdersStatus = view.findViewById(R.id.pieChartDeliveredOrdersStatus);
            pieChartOrdersCount = view.findViewById(R.id.pieChartDeliveredOrdersCount);
            tvNoOrdersAvailable = view.findViewById(R.id.tv_no_orders);
            tvNoCodAmountAvailable = view.findViewById(R.id.tv_no_cod_amount);
            internetConnectionLayout = view.findViewById(R.id.internet_connection_layout);
            numberOfCallsLayout = view.findViewById(R.id.numberOfCallsLayout);

            //get data from server
            getDataFromServer();
        } catch (Exception ex) {
            // A fresh user lookup is used here because the failure may have happened before
            // userModel was assigned.
            Helper.reportException(ex, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the fragment's view is created
        // again, so bound widgets keep pointing at the same hierarchy.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        }

        initViews();
        return view;
    }

    /**
     * Hides every result view and sets the call text to zero so each caller only has to reveal
     * what applies; it needs initViews to have bound all the views first.
     */
    public void resetView() {
        internetConnectionLayout.setVisibility(View.INVISIBLE);
        tvNoOrdersAvailable.setVisibility(View.INVISIBLE);
        tvNoCodAmountAvailable.setVisibility(View.INVISIBLE);
        pieChartOrdersStatus.setVisibility(View.INVISIBLE);
        pieChartOrdersCount.setVisibility(View.INVISIBLE);
        numberOfCallsLayout.setVisibility(View.INVISIBLE);
        setNumberOfCalls(0);
    }

    private void getDataFromServer() {
        resetView();

        // The field still holds the same interned empty literal it was initialized with, so this
        // identity comparison is true only until setDateFormat has assigned a built string; after
        // that the picked date is reused.
        if (dateFormat == "") {
            //get the current year, month and day
            Calendar c = Calendar.getInstance();
            day = c.get(Calendar.DAY_OF_MONTH);
            month = c.get(Calendar.MONTH);
            year = c.get(Calendar.YEAR);
            setDateFormat(day, month, year);
        }

        try {
            //show the progress dialog
            progressDialog = Helper.getProgressDialog(progressDialog, getActivity(), getString(R.string.loading));

            // The helper may hand back null, so the dialog is shown only when one exists.
            if (progressDialog != null) {
                progressDialog.show();
            }

            //reset data
            deliveredOrderData = null;
            pendingOrderData = null;
            refusedOrderData = null;
            // Clearing these means a response that omits a section leaves it null instead of
            // reusing values from the previous date.
            numberOfCalls = null;

            // The URL appends the token and the date string as query parameters; for example a
            // picked day 5 with month index 2 yields "&date=5-3-" followed by the year.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, userModel.getBaseUrl() + "mobile/driver_api/get_driver_kpi?token=" + userModel.getToken() + "&date=" + dateFormat,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A reply that arrives after the driver left this screen has no
                            // activity to draw with.
                            if (!isAdded()) return;
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);

                            // On a non-OK status the server's message is shown instead of data;
                            // the progress dialog is dismissed after either branch.
                            if (dataResponse.getStatus().equals("OK")) {
                                // The payload is serialized back to JSON and parsed again so that
                                // whatever object the deserializer produced becomes a typed
                                // DashboardResponse.
                                String json = new Gson().toJson(dataResponse.getPayload());

                                dashboardResponse = new Gson().fromJson(json, new TypeToken<DashboardResponse>() {
                                }.getType());

                                if (dashboardResponse.getDeliveredOrderData() != null) {
                                    deliveredOrderData = dashboardResponse.getDeliveredOrderData();
                                }

                                if (dashboardResponse.getPendingOrderData() != null) {
                                    pendingOrderData = dashboardResponse.getPendingOrderData();
                                }

                                if (dashboardResponse.getRefusedOrderData() != null) {
                                    refusedOrderData = dashboardResponse.getRefusedOrderData();
                                }

                                if (dashboardResponse.getNumberOfCalls() != null) {
                                    numberOfCalls = dashboardResponse.getNumberOfCalls();
                                }

                                // The call layout becomes visible only when the server sent a
                                // count; otherwise resetView's "0 calls" text stays hidden.
                                if (numberOfCalls != null) {
                                    numberOfCallsLayout.setVisibility(View.VISIBLE);
                                    setNumberOfCalls(numberOfCalls);
                                }

                                // Both charts need all three status sections; if any one is
                                // missing, both "no data" texts are shown instead.
                                if (deliveredOrderData != null && pendingOrderData != null && refusedOrderData != null) {
                                    // For example, counts of 0, 0 and 0 show the no-orders text,
                                    // while 3, 0 and 1 draw the chart with three slices.
                                    if (deliveredOrderData.getCount() == 0 && pendingOrderData.getCount() == 0 && refusedOrderData.getCount() == 0) {
                                        tvNoOrdersAvailable.setVisibility(View.VISIBLE);
                                    } else {
                                        //display orders status pie chart
                                        pieChartOrdersStatus.setVisibility(View.VISIBLE);

                                        List<PieEntry> pieEntriesOrders = new ArrayList<>();
                                        // Slices are added in the order delivered, pending,
                                        // refused, each labelled from string resources.
                                        pieEntriesOrders.add(new PieEntry(deliveredOrderData.getCount(), getActivity().getResources().getString(R.string.delivered)));
                                        pieEntriesOrders.add(new PieEntry(pendingOrderData.getCount(), getActivity().getResources().getString(R.string.pending)));
                                        pieEntriesOrders.add(new PieEntry(refusedOrderData.getCount(), getActivity().getResources().getString(R.string.refused)));
                                        PieDataSet dataSet1 = new PieDataSet(pieEntriesOrders, "");
                                        pieChartOrdersStatus.setCenterText(getActivity().getResources().getString(R.string.orders));
                                        PieChartCustomization pieChartCustomization1 = new PieChartCustomization(pieChartOrdersStatus, dataSet1, getActivity());
                                        pieChartCustomization1.setDefaultStyling();
                                        // Redraws the chart after its data and styling have been
                                        // replaced.
                                        pieChartOrdersStatus.invalidate();
                                    }

                                    // The COD check is separate from the count check, so a day
                                    // with orders but zero COD on every section shows the orders
                                    // chart beside the no-COD text.
                                    if (deliveredOrderData.getCodAmount() == 0 && pendingOrderData.getCodAmount() == 0 && refusedOrderData.getCodAmount() == 0) {
                                        tvNoCodAmountAvailable.setVisibility(View.VISIBLE);
                                    } else {
                                        //display cod amount pie chart
                                        pieChartOrdersCount.setVisibility(View.VISIBLE);

                                        List<PieEntry> pieEntriesCount = new ArrayList<>();
                                        pieEntriesCount.add(new PieEntry(deliveredOrderData.getCodAmount(), getActivity().getResources().getString(R.string.delivered)));
                                        // Pending and refused COD share one slice under the
                                        // pending label; for example pending 30 and refused 20
                                        // give one slice of 50 beside the delivered slice.
                                        pieEntriesCount.add(new PieEntry((pendingOrderData.getCodAmount() + refusedOrderData.getCodAmount()), getActivity().getResources().getString(R.string.pending)));
                                        PieDataSet dataSet2 = new PieDataSet(pieEntriesCount, "");
                                        pieChartOrdersCount.setCenterText(getActivity().getResources().getString(R.string.cod_amount));
                                        PieChartCustomization pieChartCustomization2 = new PieChartCustomization(pieChartOrdersCount, dataSet2, getActivity());
                                        pieChartCustomization2.setDefaultStyling();
                                        pieChartOrdersCount.invalidate();
                                    }
                                } else {
                                    //show no data available text view
                                    tvNoOrdersAvailable.setVisibility(View.VISIBLE);
                                    tvNoCodAmountAvailable.setVisibility(View.VISIBLE);
                                }
                            } else if (dataResponse.getMessage() != null) {
                                // A non-OK reply without a message shows nothing, leaving every
                                // view hidden by resetView.
                                Toast.makeText(getActivity(), dataResponse.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            // Dismissing only while the activity is still alive avoids touching a
                            // dialog whose window is going away.
                            if ((progressDialog != null) && (getActivity() != null) && (!getActivity().isFinishing())) {
                                progressDialog.dismiss();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w("VolleyHelper: ", error);
                            // The error is logged before the attachment check, so failures are
                            // recorded even after the driver has left the screen.
                            if (!isAdded()) return;

                            if ((progressDialog != null) && (getActivity() != null) && (!getActivity().isFinishing())) {
                                progressDialog.dismiss();
                            }

                            // Any partial state is hidden and only the connection layout is shown,
                            // so no stale chart stays on screen after a failure.
                            resetView();
                            internetConnectionLayout.setVisibility(View.VISIBLE);
                        }
                    });
            // Volley waits 60000 ms for the first attempt, then retries with its default retry
            // count and backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The request goes through the app's shared queue, created with the host activity as
            // context.
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(stringRequest);

        } catch (Exception ex) {
            // Reached when building or queuing the request throws, for example when userModel is
            // null; the screen then shows the same connection layout as a network error.
            Helper.reportException(ex, userModel);
            Log.e(TAG, "getDataFromServer: ", ex);

            if ((progressDialog != null) && (getActivity() != null) && (!getActivity().isFinishing())) {
                progressDialog.dismiss();
            }

            resetView();
            internetConnectionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own; the date item is handled in onOptionsItemSelected.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The picker opens on the stored year, month and day with no date limits; the chosen date
        // reaches datePickerListener, which fetches again.
        if (id == R.id.changeDate) {
            // Show the DatePickerDialog
            try {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
                datePickerDialog.show();
            } catch (Exception ex) {
                Helper.reportException(ex, new UserRepository(getActivity()).getUser());
            }

            return true;
        }

        // Returning false leaves any other item to other handlers.
        return false;
    }

    void setDateFormat(int day, int month, int year) {
        // One is added because Calendar months start at zero, and nothing is zero-padded: day 5,
        // month index 2 gives "5-3-" plus the year.
        dateFormat = day + "-" + (month + 1) + "-" + year;
    }

    /**
     * Needs tvNumberOfCalls bound and an attached activity for the strings: 1 gives "1" plus the
     * singular word, 2 or more use the plural, and null, zero or a negative value all show "0"
     * with the plural.
     */
    void setNumberOfCalls(Integer numberOfCalls) {
        if ((numberOfCalls != null) && (numberOfCalls > 0)) {
            tvNumberOfCalls.setText(numberOfCalls + " " + (numberOfCalls > 1 ? getActivity().getResources().getString(R.string.calls) : getActivity().getResources().getString(R.string.call)));
        } else {
            tvNumberOfCalls.setText(0 + " " + getActivity().getResources().getString(R.string.calls));
        }
    }
}
