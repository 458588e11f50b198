/*
 * Lists the driver's delivered orders for one day. onCreateView inflates the layout once and calls
 * initViews, which sets the selected date to today and calls getOrders. That method fetches the
 * full delivered-order list into allOrders, and filterByDeliveredDate keeps only orders whose
 * delivered date matches the selected day before passing them to displayOrders. Picking a date
 * through the options menu only filters allOrders again locally without a new request, and the
 * page title shows the filtered count.
 */
package com.zalronix.dots_driver.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.adapters.DeliveredOrdersAdapter;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.DeliveredOrder;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.WrapContentLinearLayoutManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeliveredOrdersFragment extends Fragment {

    private static final String TAG = "DeliveredOrdersFragment";
    static final int DATE_DIALOG_ID = 999;
    private View view;
    private int year;
    private int month;
    private int day;
    /**
     * deliveredOrders is the subset of allOrders for the selected day; it is replaced as a whole
     * on every filter run, while allOrders changes only when a server reply arrives.
     */
    private List<DeliveredOrder> deliveredOrders;
    private List<DeliveredOrder> allOrders;
    private RecyclerView mRecyclerView;
    private DeliveredOrdersAdapter ordersAdapter;
    private WrapContentLinearLayoutManager mLayoutManager;
    private Toast mToast = null;
    private ProgressDialog progressDialog = null;
    private DatePickerDialog.OnDateSetListener datePickerListener;

    public static DeliveredOrdersFragment newInstance(int sectionNumber) {
        DeliveredOrdersFragment fragment = new DeliveredOrdersFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //set date listener
        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            // when a date is picked, below method will be called.
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;
                // Only filters the list already held; no new request is sent when the date
                // changes.
                filterByDeliveredDate();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_delivered_orders, container, false);
        }

        initViews();
        return view;
    }

    /**
     * Called on every onCreateView, so the selected date goes back to today and the full list is
     * fetched again each time the view is created.
     */
    public void initViews() {
        //get the current year, month and day
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        getOrders();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.changeDate) {
            // Show the DatePickerDialog
            try {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
                final Calendar c1 = Calendar.getInstance();
                // The picker is limited to the span from one month before now up to now, so future
                // days and older days cannot be chosen.
                datePickerDialog.getDatePicker().setMaxDate(c1.getTime().getTime());
                c1.add(Calendar.MONTH, -1);
                datePickerDialog.getDatePicker().setMinDate(c1.getTime().getTime());
                datePickerDialog.show();
            } catch (Exception ex) {
                Helper.reportException(ex, new UserRepository(getActivity()).getUser());
            }

            return true;
        }

        return false;
    }

    private void getOrders() {
        try {
            // With no stored user, no dialog is shown and no request is sent, so the list and
            // empty state keep their current state.
            UserModel userModel = new UserRepository(getActivity()).getUser();

            if (userModel != null) {
                //show the progress dialog
                progressDialog = Helper.getProgressDialog(progressDialog, getActivity(), getString(R.string.loading));

                if (progressDialog != null) {
                    progressDialog.show();
                }

                StringRequest stringRequest = new StringRequest(Request.Method.GET, userModel.getBaseUrl() + "mobile/driver_api/get_delivered_orders?token=" + userModel.getToken(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The dialog is closed before parsing, so it goes away even if
                                // parsing later throws.
                                if ((progressDialog != null) && (getActivity() != null) && (!getActivity().isFinishing())) {
                                    progressDialog.dismiss();
                                }

                                DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);

                                if (dataResponse.getStatus().equals("OK")) {
                                    String json = new Gson().toJson(dataResponse.getPayload());
                                    // The payload is serialized back to JSON and parsed again as a
                                    // list of DeliveredOrder.
                                    allOrders = new Gson().fromJson(json, new TypeToken<ArrayList<DeliveredOrder>>() {
                                    }.getType());
                                    // Filters with the currently selected date, which is today
                                    // unless a date was picked before the reply arrived.
                                    filterByDeliveredDate();
                                } else {
                                    if (dataResponse.getMessage() != null) {
                                        mToast = Helper.showToast(mToast, getActivity(), dataResponse.getMessage(), Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w("VolleyHelper: ", error);

                                // On failure only the dialog is closed; the list and empty-state
                                // views keep whatever they showed before.
                                if ((progressDialog != null) && (getActivity() != null) && (!getActivity().isFinishing())) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        60000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                RequestQueue.getInstance(getActivity()).addToRequestQueue(stringRequest);
            }
        } catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(getActivity()).getUser());
            Log.e(TAG, "getOrders: ", ex);
        }
    }

    private void filterByDeliveredDate() {
        try {
            Calendar calendar = Calendar.getInstance();
            // Midnight with zero milliseconds matches what "dd/MM/yyyy" parsing returns in the
            // default time zone, so the equals check below compares calendar days only.
            calendar.set(year, month, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            List<DeliveredOrder> temporaryList = new ArrayList<>();

            if (allOrders != null) {
                for (DeliveredOrder deliveredOrder : allOrders) {
                    //parse the returned date as a date object
                    Date date = dateFormat.parse(deliveredOrder.getDeliveredDate());

                    if (date.equals(calendar.getTime())) {
                        temporaryList.add(deliveredOrder);
                    }
                }
            }

            // For example, with three orders delivered on the selected day and five on others,
            // three reach displayOrders.
            deliveredOrders = temporaryList;
            displayOrders();
        } catch (Exception ex) {
            Helper.reportException(ex, new UserRepository(getActivity()).getUser());
            Log.e(TAG, "filterByDeliveredDate: ", ex);
        }
    }

    private void displayOrders() {
        // Each non-empty result builds a new layout manager and adapter, so the list always shows
        // exactly the filtered orders.
        if ((deliveredOrders != null) && (deliveredOrders.size() > 0)) {
            mRecyclerView = view.findViewById(R.id.rvModels);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new WrapContentLinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            ordersAdapter = new DeliveredOrdersAdapter(getActivity(), deliveredOrders);
            mRecyclerView.setAdapter(ordersAdapter);
            view.findViewById(R.id.tvEmptyData).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.rvModels).setVisibility(View.VISIBLE);
        } else {
            // A null or empty list shows the empty-data text and hides the list.
            view.findViewById(R.id.tvEmptyData).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rvModels).setVisibility(View.INVISIBLE);
        }

        //set title of the page
        if ((deliveredOrders != null) && (getActivity() != null)) {
            getActivity().setTitle(getActivity().getResources().getString(R.string.delivered_orders) + " (" + deliveredOrders.size() + ")");
        }
    }
}
