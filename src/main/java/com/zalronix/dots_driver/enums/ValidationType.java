/*
 * Accepted character sets for input: digits only, or letters and digits.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum ValidationType implements Serializable {
    NUMERICAL,ALPHA_NUMERICAL
}
