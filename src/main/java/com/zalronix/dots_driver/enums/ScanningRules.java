/*
 * Two levels for scanning: optional or mandatory.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum ScanningRules implements Serializable {
    OPTIONAL,MANDATORY
}
