/*
 * Gson fills otp from the JSON key "otp"; with no setter, only deserialization sets it.
 */
package com.zalronix.dots_driver.models;

import com.google.gson.annotations.SerializedName;

public class OTPResponse {
    @SerializedName("otp")
    private String otp;

    public String getOtp() {
        return otp;
    }
}
