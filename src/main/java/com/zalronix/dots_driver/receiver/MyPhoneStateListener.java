/*
 * Measures phone calls and saves each call's length against one selected order. Android delivers
 * call states to onCallStateChanged. Ringing sets a flag, off-hook marks a call as active and
 * records its start time, and idle turns the elapsed time into seconds and passes it to
 * Helper.saveCall with the stored context and order. All state is static, so every instance shares
 * the flags, times, context and order.
 */
package com.zalronix.dots_driver.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.utilities.Helper;

public class MyPhoneStateListener extends PhoneStateListener {

    public static boolean isPhoneCalling = false;
    static long start_time; // stores the start time of on Call state

    static long end_time;
    public static Boolean phoneRinging = false;

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static OrderModel selectedOrder;

    /**
     * Leaves the static context and order as they are, so a listener built this way saves calls
     * for whatever order the last two-argument construction set.
     */
    public MyPhoneStateListener() {
    }

    /**
     * Writing static fields here changes the target order for every instance, including listeners
     * already registered.
     */
    public MyPhoneStateListener(Context context, OrderModel selectedOrder) {
        MyPhoneStateListener.context = context;
        MyPhoneStateListener.selectedOrder = selectedOrder;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        //  state == 2 - on Call state
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                phoneRinging = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:

                Log.d("DEBUG", "OFFHOOK");
                isPhoneCalling = true;
                // Off-hook covers both answering and dialing, so the measured time runs from that
                // moment until the line is idle again.
                start_time = System.currentTimeMillis();
                phoneRinging = false;

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "IDLE");
                // When a call ends, save its duration for the selected order
                if (isPhoneCalling && selectedOrder != null && context != null) {

                    end_time = System.currentTimeMillis();
                    // Integer division truncates the result: 65400 ms gives 65 s. If no order or
                    // context is set, nothing is saved and isPhoneCalling stays true.
                    long call_duration_in_sec = (end_time - start_time) / 1000;

                    Helper.saveCall(call_duration_in_sec, context, selectedOrder);
                    isPhoneCalling = false;
                }
                phoneRinging = false;
                break;
        }
    }
}
