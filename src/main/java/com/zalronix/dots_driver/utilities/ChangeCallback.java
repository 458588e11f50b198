/*
 * Receives the code joined from all OTP boxes after each edit.
 */
package com.zalronix.dots_driver.utilities;

public interface ChangeCallback {

    void changeCallback(String otp);
}
