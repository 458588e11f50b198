/*
 * Shows the attempt and call counts of the order held in the host activity's selectedOrder, and
 * lets the driver call the recipient, record a failed delivery or go back to the order details.
 * onCreate reads the order from the host, which must be a NavigationDrawerActivity, and reads the
 * optimized-order flag from the arguments. initViews fills and wires the views from onCreateView,
 * and refreshView reruns it from onResume and after each reasons dialog closes. The two failure
 * buttons open a ReasonsFragment dialog carrying an OrderStatus. The dialogOpened flag, shared
 * with that dialog's dismiss listener, keeps a second dialog from opening while one is showing.
 */
package com.zalronix.dots_driver.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.utilities.Helper;

public class FailedFragment extends Fragment implements View.OnClickListener {

    private static String TAG = FailedFragment.class.getSimpleName();
    private View view;
    private Toast mToast = null;
    /**
     * Set when a ReasonsFragment is shown and cleared only in its dismiss listener, so repeated
     * taps open at most one dialog.
     */
    private boolean dialogOpened = false;
    /**
     * Kept in the arguments, so it survives the fragment's recreation; passed on to ReasonsFragment.
     */
    private boolean isLastOptimizedOrder;
    private ImageView ivVendor;
    private ImageView ivCall;
    private LinearLayout btnMoreAttempt;
    private LinearLayout btnLastAttempt;
    private LinearLayout btnReturn;
    private TextView tvNumberOfAttempts;
    private TextView tvNumberOfCalls;
    private TextView tvCalls;
    private TextView tvAttempts;
    private OrderModel selectedOrder;
    private NavigationDrawerActivity navigationDrawerActivity;
    private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;

    @Override
    public void onDestroy() {
        // Dismissing only while the activity is alive and not finishing avoids touching a dialog
        // whose window is already going away.
        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The section number and flag go into the arguments bundle, so they are restored when the
     * system recreates the fragment.
     */
    public static FailedFragment newInstance(int sectionNumber, boolean isLastOptimizedOrderParam) {
        FailedFragment fragment = new FailedFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putBoolean("isLastOptimizedOrder", isLastOptimizedOrderParam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the host activity is a NavigationDrawerActivity, and
        // getArguments() must be non-null, so the fragment should be built through newInstance.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
        isLastOptimizedOrder = getArguments().getBoolean("isLastOptimizedOrder");
        selectedOrder = navigationDrawerActivity.selectedOrder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the view is created again, so
        // widgets and listeners from an earlier pass stay in place.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_failed, container, false);
        }

        // With no selected order, the layout is returned unbound and keeps its default texts.
        if (selectedOrder != null) {
            initViews();
        }

        return view;
    }

    private void initViews() {
        try {
            ivVendor = view.findViewById(R.id.ivVendor);
            ivCall = view.findViewById(R.id.ivCall);
            btnMoreAttempt = view.findViewById(R.id.btnMoreAttempt);
            btnLastAttempt = view.findViewById(R.id.btnLastAttempt);
            btnReturn = view.findViewById(R.id.btnReturn);
            tvNumberOfAttempts = view.findViewById(R.id.tvNumberOfAttempts);
            tvNumberOfCalls = view.findViewById(R.id.tvNumberOfCalls);
            tvCalls = view.findViewById(R.id.tvCalls);
            tvAttempts = view.findViewById(R.id.tvAttempts);

            // With a null attempt count the number shows "0" and the label keeps its layout
            // default. Exactly 1 picks the singular string, and any other value, such as 2, picks
            // the plural.
            if (selectedOrder.getAttempts() != null) {
                if (selectedOrder.getAttempts() == 1) {
                    tvAttempts.setText(getResources().getString(R.string.attempt));
                } else {
                    tvAttempts.setText(getResources().getString(R.string.attempts));
                }
                tvNumberOfAttempts.setText("" + selectedOrder.getAttempts());
            } else {
                tvNumberOfAttempts.setText("0");
            }
            // The call label follows the same rule: 1 gives the singular string, and 0 or 3 give
            // the plural.
            if (selectedOrder.getNumberOfCalls() == 1) {
                tvCalls.setText(getResources().getString(R.string.call));
            } else {
                tvCalls.setText(getResources().getString(R.string.calls));
            }
            tvNumberOfCalls.setText("" + selectedOrder.getNumberOfCalls());
            ivCall.setOnTouchListener(Helper.imageOnTouchListener());
            ivCall.setOnClickListener(this);
            btnMoreAttempt.setOnClickListener(this);
            btnLastAttempt.setOnClickListener(this);
            btnReturn.setOnClickListener(this);

        } catch (Exception e) {
            // Any failure while binding is reported together with the stored user and logged, so
            // the fragment still shows its layout.
            Helper.reportException(e, new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivCall:
                // Calling needs the CALL_PHONE permission. Without it only a toast appears, and
                // the reused mToast is passed in and replaced by whatever Helper.showToast
                // returns.
                if (ActivityCompat.checkSelfPermission(navigationDrawerActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // A non-null second phone gives a dialog offering both numbers. Otherwise a
                    // call dialog for the destination number alone is shown.
                    if (selectedOrder.getSecondPhone() != null) {
                        Helper.showPhoneNbrsDialog(navigationDrawerActivity, selectedOrder, false, selectedOrder.getDestPhoneNumber(), selectedOrder.getSecondPhone());
                    } else {
                        Helper.showCallDialog(navigationDrawerActivity, selectedOrder, false, selectedOrder.getDestPhoneNumber());
                    }
                } else {
                    mToast = Helper.showToast(mToast, navigationDrawerActivity, getResources().getString(R.string.missing_call_permission), Toast.LENGTH_LONG);
                }
                break;
            case R.id.btnMoreAttempt:
                // Both failure buttons share one flow and differ only in the status passed on,
                // NOT_DELIVERED here and REFUSED below.
                handleFailedEvent(OrderStatus.NOT_DELIVERED);
                break;
            case R.id.btnLastAttempt:
                handleFailedEvent(OrderStatus.REFUSED);
                break;
            case R.id.btnReturn:
                // Navigates back to the order details through the host's drawer selection, not by
                // popping the back stack.
                navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details);
        }
    }

    private void handleFailedEvent(OrderStatus status) {
        try {
            // When the device is online, every order type opens the reasons dialog. When it is
            // offline, only OPTIMIZED_DELIVERY and OPTIMIZED_RETURN orders do, in the branch
            // below, and any other type gets the warning dialog.
            if (Helper.isNetworkConnected(navigationDrawerActivity)) {
                if (!dialogOpened) {
                    dialogOpened = true;
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ReasonsFragment reasonsFragment = ReasonsFragment.newInstance(7, isLastOptimizedOrder, selectedOrder);
                    // The status travels with the listener. On dismissal the guard is cleared, the
                    // progress dialog is closed if the activity is alive, and the counts are
                    // reread from the activity.
                    reasonsFragment.setOnDismissListener(status, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogOpened = false;
                            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                progressDialog.dismiss();
                            }
                            refreshView();
                        }
                    });
                    reasonsFragment.show(ft, "dialog");
                }

            } else if (selectedOrder.getType() == OrderType.OPTIMIZED_DELIVERY || selectedOrder.getType() == OrderType.OPTIMIZED_RETURN) {
                if (!dialogOpened) {
                    dialogOpened = true;
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ReasonsFragment reasonsFragment = ReasonsFragment.newInstance(7, isLastOptimizedOrder, selectedOrder);
                    reasonsFragment.setOnDismissListener(status, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogOpened = false;
                            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                                progressDialog.dismiss();
                            }
                            refreshView();
                        }
                    });
                    reasonsFragment.show(ft, "dialog");
                }
            } else {
                // The dialog is stored in alertDialog and handed back to Helper.alertDialog on
                // later calls, and its Ok action cancels it.
                alertDialog = Helper.alertDialog(alertDialog, navigationDrawerActivity, 0, getString(R.string.warning), getString(R.string.warning_internet_connection), true, "Ok", () -> {
                    alertDialog.cancel();
                });
            }
        } catch (Exception e) {
            // On any exception, an open progress dialog is closed so it does not stay on screen.
            // dialogOpened is not reset here.
            Helper.reportException(e);
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    public void refreshView() {
        // The order is reread from the host each time, so changes made elsewhere, such as in the
        // reasons dialog, show up here.
        selectedOrder = navigationDrawerActivity.selectedOrder;
        if (selectedOrder != null) {
            initViews();
        }
    }

}
