/*
 * Shows a full-screen dialog where a driver picks a reason for an order that was refused or not
 * delivered, and then records that choice. Reasons are grouped under main reasons. They come from
 * the local vendor reason table when there is no network, or from a GET request to the
 * vendor_reason endpoint when there is. Both paths feed a ParentItemAdapter whose callbacks keep
 * the chosen ReasonModel in selectedReason. On submit, handleSubmit picks REFUSED or NOT_DELIVERED
 * from the reason's type. Online, it sends the change through Helper.updateOrderStatus. Offline,
 * for optimized orders only, it saves the change locally and queues it. Callers create the
 * fragment with newInstance and call setOnDismissListener before the dialog is built, because
 * building the reasons reads orderStatus.
 */
package com.zalronix.dots_driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.adapters.ParentItemAdapter;
import com.zalronix.dots_driver.adapters.ReasonsAdapter;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.dataSevice.ResponseDeserializer;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.database.Repositories.VendorReasonRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.interfaces.DialogCallbackInterface;
import com.zalronix.dots_driver.interfaces.OnReasonChooseListener;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.ParentReason;
import com.zalronix.dots_driver.models.ReasonModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.models.VendorReason;
import com.zalronix.dots_driver.utilities.Helper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment whose state is spread over instance fields set during the lifecycle and two
 * static fields set by newInstance.
 */
public class ReasonsFragment extends DialogFragment {
    private static final String TAG = ReasonsFragment.class.getSimpleName();
    /**
     * Holds the last toast that Helper.showToast returned, and is passed back into each later
     * call, so a repeated warning goes through the same toast.
     */
    private Toast mToast = null;
    /**
     * Holds the warning dialog from Helper.alertDialog; its Ok callback cancels this same
     * instance.
     */
    private AlertDialog alertDialog = null;
    private ReasonsAdapter reasonsAdapter;
    private EditText etNote;
    /**
     * Set in onCreate by casting the host activity, so the fragment must be hosted by a
     * NavigationDrawerActivity.
     */
    private NavigationDrawerActivity navigationDrawerActivity;
    /**
     * Inflated only once and then kept, so a recreated dialog reuses the same view tree instead of
     * inflating a new one.
     */
    private View view;
    /**
     * Read from the "LANG" preference with default "en"; any value other than "en" makes the lists
     * use the Arabic names.
     */
    String language;
    /**
     * Comes from setOnDismissListener and is written as the type string of every ReasonModel built
     * here. handleSubmit later compares that type with ReasonModel.REFUSED to choose the status it
     * records.
     */
    private OrderStatus orderStatus;
    /**
     * Rebuilt on each successful response; entry i is the localized title of main reason i in the
     * response array.
     */
    List<String> expandableListTitle;
    private RecyclerView rvReasons;
    private SharedPreferences sharedPreferences;
    private DialogInterface.OnDismissListener onDismissListener;
    private ParentItemAdapter parentItemAdapter;
    /**
     * Set by the adapter's select callback and cleared by unSelect; submit does nothing but show a
     * warning while it is null.
     */
    private ReasonModel selectedReason;
    /**
     * Static, so every instance shares it and each newInstance call overwrites it; it is not
     * stored in the arguments Bundle. It supplies the vendor id for loading reasons and the order
     * id for the repository lookup.
     */
    private static OrderModel order;
    /**
     * Static like order; after a submit it decides whether an optimized delivery returns to the
     * ongoing list or to the job's details.
     */
    private static boolean isLastOptimizedOrder;
    /**
     * Captured in onDismiss; handleSubmit forwards a dismiss to the listener only once this has
     * been set.
     */
    private DialogInterface dialogInterface;

    public ReasonsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sectionNumber section number stored in the arguments.
     * @return A new instance of fragment ReasonsFragment.
     */
    public static ReasonsFragment newInstance(int sectionNumber, boolean isLastOptimizedOrder, OrderModel order) {
        // Only the section number goes into the arguments; the flag and the order are kept in the
        // static fields shared by all instances.
        ReasonsFragment fragment = new ReasonsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        ReasonsFragment.isLastOptimizedOrder = isLastOptimizedOrder;
        ReasonsFragment.order = order;
        return fragment;
    }

    /**
     * Stores the status used to type the reasons along with the listener, so it has to be called
     * before onCreateDialog builds the list.
     */
    public void setOnDismissListener(OrderStatus orderStatus, DialogInterface.OnDismissListener onDismissListener) {
        this.orderStatus = orderStatus;
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        try {
            super.onDismiss(dialogInterface);
            // Remembered so that a later successful submit can hand the same interface to the
            // listener.
            this.dialogInterface = dialogInterface;
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialogInterface);
            }
        } catch (Exception e) {
            // Every failure here is reported together with the current user from the repository
            // and then logged, and it is never rethrown.
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onDismiss: ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The cast fixes the host type; the shared preferences are read from this activity's
            // default preference file.
            navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onCreate: ", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The full-screen style, together with the window sizing in onActivityCreated and onStart,
        // lets the dialog fill the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        // Reusing the kept view keeps the same RecyclerView and note field across dialog
        // recreations.
        if (view == null) {
            view = getActivity().getLayoutInflater().inflate(R.layout.reason_parent_recycler, null);
        }
        // Starts loading reasons right away, either synchronously from the database or
        // asynchronously over the network.
        initViews(view);
        builder.setView(view);
        // Cancel closes the dialog without recording anything.
        builder.setNegativeButton(R.string.cancel, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        // Submit hands all validation and saving to handleSubmit.
        builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleSubmit();
            }
        });
        return builder.create();
    }

    /**
     * Chooses the reason source by connectivity at the moment the dialog is built, and looks up
     * the note field in both cases.
     */
    private void initViews(View view) {
        try {
            language = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("LANG", "en");
            UserModel user = new UserRepository(navigationDrawerActivity).getUser();
            rvReasons = view.findViewById(R.id.parent_recyclerview);
            // Offline path: reasons for the order's vendor come from the local table and are
            // grouped here, since each row carries its own main reason names.
            if (!Helper.isNetworkConnected(navigationDrawerActivity)) {
                VendorReasonRepository vendorReasonRepository = new VendorReasonRepository(navigationDrawerActivity);
                List<VendorReason> vendorReasons = vendorReasonRepository.getReasonsById(order.getVendorId());
                List<ReasonModel> reasonModel = new ArrayList<>();
                List<String> mainReasons = new ArrayList<String>();
                List<ParentReason> parentReasons = new ArrayList<ParentReason>();
                // Collects distinct main reason names in first-seen order for the current
                // language. For example, rows whose main names are A, B, A give [A, B].
                for (int i = 0; i < vendorReasons.size(); i++) {
                    if (language.equals("en")){
                            if(!mainReasons.contains(vendorReasons.get(i).getMainReasonEn()))
                                mainReasons.add(vendorReasons.get(i).getMainReasonEn());
                    }else{
                        if(!mainReasons.contains(vendorReasons.get(i).getMainReasonAr()))
                            mainReasons.add(vendorReasons.get(i).getMainReasonAr());
                    }
                }

                // For each main name, scans every row and keeps those whose main name matches, so
                // rows r1(A), r2(B), r3(A) give the groups A:[r1, r3] and B:[r2].
                for (int i = 0; i < mainReasons.size(); i++) {
                    List<ReasonModel> children = new ArrayList<>();
                    for (int j = 0; j < vendorReasons.size(); j++) {
                        if (language.equals("en")) {
                            if (vendorReasons.get(j).getMainReasonEn().equals(mainReasons.get(i))) {
                                // Each child starts unselected and keeps both its English and
                                // Arabic text, with the fragment's orderStatus as its type.
                                children.add(new ReasonModel(vendorReasons.get(j).getReasonId(), vendorReasons.get(j).getReasonEn(), vendorReasons.get(j).getReasonAr(),orderStatus.toString(), false));
                            }

                        } else {
                            if (vendorReasons.get(j).getMainReasonAr().equals(mainReasons.get(i))) {
                                children.add(new ReasonModel(vendorReasons.get(j).getReasonId(), vendorReasons.get(j).getReasonEn(), vendorReasons.get(j).getReasonAr(),orderStatus.toString(), false));
                            }
                        }
                    }
                    // The group title is the localized main name that was used for matching.
                    parentReasons.add(new ParentReason(mainReasons.get(i), children));
                }

                // onInterceptTouchEvent returns false, so touches still reach the item views and
                // their selection handlers.
                RecyclerView.OnItemTouchListener disableTouchListener = new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                    }
                };

                rvReasons.addOnItemTouchListener(disableTouchListener);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                // The selection callbacks ignore mainReasonId and only track the chosen child
                // reason.
                parentItemAdapter = new ParentItemAdapter(parentReasons, new OnReasonChooseListener() {
                    @Override
                    public void select(ReasonModel reasonModel, int mainReasonId) {
                        selectedReason = reasonModel;
                    }
                    @Override
                    public void unSelect() {
                        selectedReason = null;
                    }
                });
                rvReasons.setLayoutManager(layoutManager);
                rvReasons.setAdapter(parentItemAdapter);
                rvReasons.setHasFixedSize(true);
                rvReasons.setNestedScrollingEnabled(false);
            } else {
                // Online path: the list stays empty until the response arrives and onResponse
                // fills it.
                getReasonsApi(user, orderStatus);
            }
            // handleSubmit sends this field's trimmed text as the note with the status change.
            etNote = view.findViewById(R.id.etNote);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    /**
     * The endpoint ends in "?", and appendQueryParameter then adds token and vendor, giving for
     * example ...vendor_reason?token=T&vendor=42.
     */
    private void getReasonsApi(UserModel user, OrderStatus orderStatus) {
        try {
            String url = Uri.parse(user.getBaseUrl() + "mobile/driver_api/vendor_reason?")
                    .buildUpon()
                    .appendQueryParameter("token", user.getToken())
                    .appendQueryParameter("vendor", String.valueOf(order.getVendorId()))
                    .build().toString();
            // Volley runs both callbacks on the main thread, so onResponse can set the adapter on
            // rvReasons directly.
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {

                                Map<String, List<ReasonModel>> expandableListDetail = new HashMap<String, List<ReasonModel>>();

                                List<ParentReason> parentReason = new ArrayList<ParentReason>();
                                // Only a status of "OK" fills the list; any other status leaves it
                                // empty without a message.
                                DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                                if (dataResponse.getStatus().equals("OK")) {
                                    // The payload is serialized back to JSON text so that org.json
                                    // can walk it. It expects main_reasons, each entry with
                                    // name_en, name_ar and a reasons array of id, name_en and
                                    // name_ar. A missing key throws JSONException, which is
                                    // reported below.
                                    String json = new Gson().toJson(dataResponse.getPayload());
                                    JSONObject jsonObject = new JSONObject(json);
                                    JSONArray mainReasons = jsonObject.getJSONArray("main_reasons");

                                    // Reset for every response, so titles from an earlier response
                                    // are never mixed in.
                                    expandableListTitle = new ArrayList<String>();

                                    for (int i = 0; i < mainReasons.length(); i++) {
                                        JSONObject mainReason = mainReasons.getJSONObject(i);
                                        if (language.equals("en")) {
                                            expandableListTitle.add(mainReason.getString("name_en"));

                                        } else {
                                            expandableListTitle.add(mainReason.getString("name_ar"));
                                        }

                                        // Reason ids come from the server here, and handleSubmit
                                        // later sends them back as the reason id.
                                        JSONArray reasons = mainReason.getJSONArray("reasons");
                                        List<ReasonModel> children = new ArrayList<>();
                                        for (int j = 0; j < reasons.length(); j++) {
                                            JSONObject reason = reasons.getJSONObject(j);
                                            ReasonModel reasonModel = new ReasonModel(reason.getInt("id"), reason.getString("name_en"), reason.getString("name_ar"),orderStatus.toString(), false);
                                            children.add(reasonModel);
                                        }
                                        // One title is added per loop pass, so
                                        // expandableListTitle.get(i) is this main reason's own
                                        // title.
                                        parentReason.add(new ParentReason(expandableListTitle.get(i), children));
                                        if (language.equals("en")) {
                                            expandableListDetail.put(mainReason.getString("name_en"), children);

                                        } else {
                                            expandableListDetail.put(mainReason.getString("name_ar"), children);
                                        }
                                    }
                                     RecyclerView.OnItemTouchListener disableTouchListener = new RecyclerView.OnItemTouchListener() {
                                        @Override
                                        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                                            return false;
                                        }

                                        @Override
                                        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                                        }

                                        @Override
                                        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                                        }
                                    };

                                    // Same list setup as the offline path, applied to the groups
                                    // parsed from the response.
                                    rvReasons.addOnItemTouchListener(disableTouchListener);
                                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                    parentItemAdapter = new ParentItemAdapter(parentReason, new OnReasonChooseListener() {
                                        @Override
                                        public void select(ReasonModel reasonModel, int mainReasonId) {
                                            selectedReason = reasonModel;
                                        }
                                        @Override
                                        public void unSelect() {
                                            selectedReason = null;
                                        }
                                    });
                                    rvReasons.setLayoutManager(layoutManager);
                                    rvReasons.setAdapter(parentItemAdapter);
                                    rvReasons.setHasFixedSize(true);
                                    rvReasons.setNestedScrollingEnabled(false);

                                }

                            } catch (Exception e) {
                                Helper.reportException(e, user);
                                Log.e(TAG, "onResponse: ", e);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error is only logged, so the list stays empty and a submit then
                    // shows the select-reason warning.
                    try {
                        Log.w("VolleyHelper: ", error);
                    } catch (Exception e) {
                        Helper.reportException(e, user);
                    }
                }
            });
            // 60 s initial timeout with one retry. With multiplier 1 the retry's timeout doubles
            // to 120 s, so an error can take about three minutes to arrive.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
            // Goes through the app's shared request queue, created from this fragment's context.
            RequestQueue.getInstance(getContext()).addToRequestQueue(stringRequest);

        } catch (Exception e) {
            Helper.reportException(e, user);
            Log.e(TAG, "updateOrders: ", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // getDialog() is null when the fragment is not shown as a dialog, so the window setup
            // is skipped then.
            if (getDialog() != null) {
                Window window = getDialog().getWindow();
                // Changes the attributes object in place before setLayout applies a full-width,
                // full-height size.
                window.getAttributes().windowAnimations = R.style.DialogAnimation;
                //set layout
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "onActivityCreated: ", e);
        }
    }


    /**
     * Resolves the order, then follows one of three branches: online, offline for non-optimized
     * orders, or offline for optimized orders.
     */
    private void handleSubmit() {
        try {
            OrderModel orderModel;
            // The activity's currently selected order takes precedence; otherwise the order is
            // reloaded from the database by the static order's id.
            if (navigationDrawerActivity.selectedOrder != null) {
                orderModel = navigationDrawerActivity.selectedOrder;
            } else {
                OrderRepository orderRepository = new OrderRepository(navigationDrawerActivity);
                orderModel = orderRepository.getById(order.getId());
            }
            // Read before anything changes, so the increment below is based on the count at the
            // time of submit.
            Integer attempts = orderModel.getAttempts();
            // Online: the local order changes only after the server update succeeds.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                if (selectedReason != null && orderModel != null) {
                    UserModel user = new UserRepository(navigationDrawerActivity).getUser();
                    List<OrderVolleyModel> orderIds = new ArrayList<>();
                    OrderStatus orderStatus;
                    // The reason's type string, which is the orderStatus given to
                    // setOnDismissListener, decides the recorded status; any value other than
                    // REFUSED records NOT_DELIVERED.
                    if (selectedReason.getType().equals(ReasonModel.REFUSED)) {
                        orderStatus = OrderStatus.REFUSED;
                    } else {
                        orderStatus = OrderStatus.NOT_DELIVERED;
                    }
                    // Sends the driver's last known coordinates from the user record and the
                    // trimmed note along with the reason id.
                    OrderVolleyModel order = new OrderVolleyModel(orderModel.getId(), orderStatus, selectedReason.getId(), null, 0d, user.getLatitude(), user.getLongitude(), etNote.getText().toString().trim(), null);
                    orderIds.add(order);

                    // The progress dialog comes from the activity; onChange applies the change
                    // locally and onFail only closes the dialog.
                    Helper.updateOrderStatus(navigationDrawerActivity, navigationDrawerActivity.progressDialog, orderIds, new OnUpdateCallback() {


                        @Override
                        public void onChange() {
                            // selectedReason can be cleared while the request runs, and then 0 is
                            // stored as the reason id.
                            orderModel.setReasonId(selectedReason != null ? selectedReason.getId() : 0);
                            orderModel.setStatus(orderStatus);
                            // A null attempt count is treated as zero, so the first attempt stores
                            // 1, and 2 becomes 3.
                            if (attempts == null) {
                                orderModel.setAttempts(1);
                            } else {
                                orderModel.setAttempts(attempts + 1);
                            }
                            new OrderRepository(navigationDrawerActivity).update(orderModel);
                            // Notifies the caller only if onDismiss has already captured a dialog
                            // interface.
                            if (onDismissListener != null) {
                                if (dialogInterface != null) {
                                    onDismissListener.onDismiss(dialogInterface);
                                }
                            }
                            // Skips dismissing when the host is gone or finishing.
                            if (getDialog() != null) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getDialog().dismiss();
                                }
                            }
                            // A non-optimized order returns to the ongoing list. An optimized
                            // delivery goes there only if it is the last one and the status is not
                            // NOT_DELIVERED, so a NOT_DELIVERED last order opens the job's
                            // details.
                            if (!orderModel.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                            } else {
                                if (orderModel.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                                    // Uses the status just set in onChange, so this is the status
                                    // that was recorded.
                                    if (isLastOptimizedOrder && !orderModel.getStatus().equals(OrderStatus.NOT_DELIVERED)) {
                                        navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                                    } else {
                                        try {
                                            JSONObject jobObject = new JSONObject();
                                            // The details screen receives the order's job wrapped
                                            // in a JSON object under "job".
                                            jobObject.put("job", orderModel.getJob());
                                            navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jobObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Counts shown on the bottom bar are refreshed after the local change.
                            navigationDrawerActivity.updateBottomNavigationBadges();
                        }

                        @Override
                        public void onFail() {
                            if (getDialog() != null) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getDialog().dismiss();
                                }
                            }
                        }
                    });
                } else {
                    // Shown when no reason has been picked; the dialog stays open.
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.warning_you_should_select_reason_first), Toast.LENGTH_LONG);
                }
            } else if (orderModel.getType() != OrderType.OPTIMIZED_DELIVERY && orderModel.getType() != OrderType.OPTIMIZED_RETURN) {
                // The Ok button cancels this same alert dialog through its callback.
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", new DialogCallbackInterface() {

                    @Override
                    public void run() {
                        alertDialog.cancel();
                    }
                });
            } else {
                // Offline for an optimized delivery or return: the change is applied locally and
                // queued, with no server call.
                if (selectedReason != null && orderModel != null) {
                    UserModel user = new UserRepository(navigationDrawerActivity).getUser();
                    List<OrderVolleyModel> orderIds = new ArrayList<>();
                    OrderStatus orderStatus;
                    if (selectedReason.getType().equals(ReasonModel.REFUSED)) {
                        orderStatus = OrderStatus.REFUSED;
                    } else {
                        orderStatus = OrderStatus.NOT_DELIVERED;
                    }
                    // This form of the request also carries the time the change was made on the
                    // device, taken from the current clock.
                    OrderVolleyModel order = new OrderVolleyModel(orderModel.getId(), orderStatus, selectedReason.getId(), null, 0d, user.getLatitude(), user.getLongitude(), etNote.getText().toString().trim(), null, null, Helper.mobileDateFormat(System.currentTimeMillis()), true);
                    orderIds.add(order);

                    // Offline, the local order is updated at once and also copied into the offline
                    // queue, with the status change and its note, for sending later. Both writes
                    // happen before navigation.
                    orderModel.setReasonId(selectedReason != null ? selectedReason.getId() : 0);
                    orderModel.setStatus(orderStatus);
                    if (attempts == null) {
                        orderModel.setAttempts(1);
                    } else {
                        orderModel.setAttempts(attempts + 1);
                    }
                    new OrderRepository(navigationDrawerActivity).update(orderModel);
                    // The queued entry copies the already-updated order and carries the request
                    // built above for sending later.
                    OfflineOrderModel offlineOrderModel = new OfflineOrderModel(orderModel);
                    offlineOrderModel.setStatusUpdate(order);
                    OfflineOrderRepository offlineOrderRepository = new OfflineOrderRepository(navigationDrawerActivity);
                    offlineOrderRepository.create(offlineOrderModel);
                    if (onDismissListener != null) {
                        if (dialogInterface != null) {
                            onDismissListener.onDismiss(dialogInterface);
                        }
                    }
                    if (getDialog() != null) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getDialog().dismiss();
                        }
                    }
                    // Offline, a last optimized delivery always returns to the ongoing list,
                    // whatever the status; any other optimized delivery opens its job's details.
                    if (!orderModel.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                    } else {
                        if (orderModel.getType().equals(OrderType.OPTIMIZED_DELIVERY)) {
                            // Only the static flag is checked here; the recorded status does not
                            // affect this choice.
                            if (isLastOptimizedOrder) {
                                navigationDrawerActivity.selectDrawerItem(R.id.nav_ongoing);
                            } else {
                                try {
                                    JSONObject jobObject = new JSONObject();
                                    jobObject.put("job", orderModel.getJob());
                                    navigationDrawerActivity.selectDrawerItem(R.id.nav_optimized_order_details, jobObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Badges are refreshed after both local writes.
                    navigationDrawerActivity.updateBottomNavigationBadges();
                } else {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.warning_you_should_select_reason_first), Toast.LENGTH_LONG);
                }
            }
        } catch (Exception e) {
            // Any failure in submit is reported and logged, and the dialog stays in whatever state
            // it reached.
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "handleNotDelivered: ", e);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs after onActivityCreated, so this width replaces the earlier MATCH_PARENT width with
        // the screen's pixel width.
        changeDialogWidth();
    }

    /**
     * Sets the window width to the display width in pixels and keeps the height already in the
     * window attributes.
     */
    void changeDialogWidth() {
        if (getDialog() != null) {
            int width;
            // Display.getSize needs API 13; older versions read the width through getWidth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();

                display.getSize(size);
                width = size.x;

            } else {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                width = display.getWidth();
            }
            // The current height from the attributes, which is MATCH_PARENT once onActivityCreated
            // has set the layout.
            int height = getDialog().getWindow().getAttributes().height;
            getDialog().getWindow().
                    setLayout(width, height);

        }
    }
}
