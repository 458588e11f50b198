package com.zalronix.dots_driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Each phone-state broadcast registers a new listener and passes the raw state string to the
 * registered PhoneChange callback.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    public PhoneStateReceiver() {

    }

    private static PhoneChange phoneChange;

    private TelephonyManager telephonyManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        MyPhoneStateListener phoneListener = new MyPhoneStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        Bundle bundle = intent.getExtras();
        // Reads the "state" extra; an intent without extras makes bundle null and throws.
        String phoneState = bundle.getString("state");

        // Only one callback is kept; a later setPhoneChange replaces the earlier one.
        if (phoneChange != null)
            phoneChange.changePhoneState(phoneState);

    }


    public static void setPhoneChange(PhoneChange phoneStateChangeObject) {
        phoneChange = phoneStateChangeObject;
    }

    public interface PhoneChange {
        void changePhoneState(String state);
    }
}
