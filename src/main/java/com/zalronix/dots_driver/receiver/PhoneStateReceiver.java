/*
 * Bridges phone-state broadcasts into the app. It attaches a MyPhoneStateListener to
 * TelephonyManager when the first broadcast arrives, and forwards each broadcast's state to one
 * static callback.
 */
package com.zalronix.dots_driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * The first phone-state broadcast registers a listener, kept for the process; each broadcast passes
 * the raw state string to the registered PhoneChange callback.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    public PhoneStateReceiver() {

    }

    private static PhoneChange phoneChange;

    private static MyPhoneStateListener phoneListener;

    private TelephonyManager telephonyManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // phoneListener is static, so only the first broadcast in the process registers it. Later
        // receiver instances skip this block, and their telephonyManager stays null.
        if (phoneListener == null) {
            phoneListener = new MyPhoneStateListener();
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        Bundle bundle = intent.getExtras();
        // The key "state" is the one used by TelephonyManager.EXTRA_STATE, and its value is the
        // raw call-state string.
        String phoneState = bundle.getString("state");

        if (phoneChange != null)
            phoneChange.changePhoneState(phoneState);

    }


    /**
     * Only one callback is kept: a new one replaces the old, and passing null stops forwarding.
     */
    public static void setPhoneChange(PhoneChange phoneStateChangeObject) {
        phoneChange = phoneStateChangeObject;
    }

    public interface PhoneChange {
        void changePhoneState(String state);
    }
}
