/*
 * Three levels for OTP: switched off, optional or required.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum OTPRules implements Serializable {

    INACTIVE,OPTIONAL,MANDATORY
}
