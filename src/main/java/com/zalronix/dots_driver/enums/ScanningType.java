/*
 * Two kinds of value that can be scanned: AWB or a unique reference.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum ScanningType implements Serializable {

    AWB,UNIQUE_REFERENCE
}
