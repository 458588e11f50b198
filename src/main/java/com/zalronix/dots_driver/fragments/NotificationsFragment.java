/*
 * Shows the driver's notifications in a list read from the local NotificationsRepository, sorted
 * on its timeStamp column. Creating the view first shows whatever is stored. When the network is
 * up and a user is stored, it also asks that user's server for the current notifications. An "OK"
 * reply replaces the whole store, and the list is then rebuilt from the store. The progress dialog
 * built in onCreate stays up while the request is out, and reply or error dismisses it if the
 * activity is still alive.
 */
package com.zalronix.dots_driver.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.NotificationsAdapter;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.NotificationsRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.NotificationModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment {

    /**
     * Rows last read from the store; null until getNotifications first succeeds, and kept as they
     * were if a later read throws.
     */
    List<NotificationModel> notificationModels;
    /**
     * Kept across onCreateView calls, so the layout is inflated only once and the same view is
     * returned each time.
     */
    private View view;
    private final static String TAG = "NotificationsFragment";

    private RecyclerView mRecyclerView;
    private NotificationsAdapter notificationAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private NavigationDrawerActivity navigationDrawerActivity;
    private ProgressDialog progressDialog = null;

    public static NotificationsFragment newInstance(int sectionNumber) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        // Stored under "section_number"; nothing in this class reads it back.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a NavigationDrawerActivity, or this cast throws ClassCastException.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        progressDialog = Helper.getProgressDialog(progressDialog, navigationDrawerActivity, navigationDrawerActivity.getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss it while a request is pending; only the reply
        // or error handler dismisses it.
        progressDialog.setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_notifications, container, false);
        }

        // The request is queued and its reply comes later, so initViews below first shows the
        // stored rows, and the reply handler calls initViews again with fresh data.
        getServerNotifications();
        initViews();

        return view;
    }

    public void getServerNotifications() {

        // With no network, or no stored user to ask for, nothing is requested and the stored
        // notifications are all that is shown.
        if (Helper.isNetworkConnected(navigationDrawerActivity) && new UserRepository(navigationDrawerActivity).getUser() != null) {

            if (progressDialog != null) {
                progressDialog.show();
            }

            final UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
            StringRequest stingRequest = new StringRequest(Request.Method.GET,
                    userModel.getBaseUrl() + "mobile/driver_api/get_driver_notifications?token=" + userModel.getToken(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        // Dismissal is skipped once the fragment is detached or its activity is
                        // finishing.
                        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                        // Only an "OK" status touches the store; any other status is logged and
                        // the stored rows stay as they are.
                        if (dataResponse.getStatus().equals("OK")) {

                            // The payload is written back to JSON and parsed again, this time as a
                            // list of NotificationModel.
                            List<NotificationModel> serverNotifications = new Gson().fromJson(new Gson().toJson(dataResponse.getPayload()),
                                    new TypeToken<ArrayList<NotificationModel>>() {
                                    }.getType());
                            NotificationsRepository notificationsRepository = new NotificationsRepository(navigationDrawerActivity);

                            // Deleting before inserting makes the store mirror the server list
                            // exactly, so an empty server list empties the store and brings up the
                            // empty text. If create throws after deleteAll, the store is left
                            // empty.
                            notificationsRepository.deleteAll();
                            notificationsRepository.create(serverNotifications);
                            initViews();

                        } else {
                            Log.e(TAG, "Uploader failed, " + dataResponse.getStatus());
                        }

                    } catch (Exception e) {
                        Helper.reportException(e, userModel);
                        Log.e(TAG, "onResponse: ", e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        progressDialog.dismiss();
                    }
                    Log.w("VolleyHelper: ", error);
                }
            });

            // Each attempt times out after 60000 ms, and the backoff multiplier of 1.0 keeps that
            // timeout the same on every retry.
            stingRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(stingRequest);
        }
    }

    private void getNotifications() {
        try {
            // Passes false as the order flag for timeStamp; a new adapter is built over each fresh
            // read.
            notificationModels = new NotificationsRepository(navigationDrawerActivity).getAllOrderBy("timeStamp", false);
            notificationAdapter = new NotificationsAdapter(navigationDrawerActivity, notificationModels);
        } catch (Exception e) {
            UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
            Helper.reportException(e, userModel);
            Log.e(TAG, "getNotifications: ", e);
        }
    }

    private void initViews() {
        try {

            getNotifications();
            mRecyclerView = view.findViewById(R.id.rvNotifications);

            // A null or empty list hides the RecyclerView and shows the empty text instead.
            if (notificationModels != null && notificationModels.size() > 0) {
                view.findViewById(R.id.tvEmptyNotifications).setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mRecyclerView.setAdapter(notificationAdapter);
                mRecyclerView.setHasFixedSize(true);
                // A new layout manager is attached on every rebuild, including the one triggered
                // by the server reply.
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                view.findViewById(R.id.tvEmptyNotifications).setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            UserModel userModel = new UserRepository(navigationDrawerActivity).getUser();
            Helper.reportException(e, userModel);
            Log.e(TAG, "onCreateView: ", e);
        }

    }
}
