/*
 * Holds only a log tag constant; the class declares no methods.
 */
package com.zalronix.dots_driver.FCM;

public class MyFirebaseInstanceIDService {

    private static final String TAG = "MyFirebaseIIDService";
}
