/*
 * How an entry was made: typed in manually or captured by scan.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum InputMethod implements Serializable {
    MANUALLY,BY_SCAN
}
