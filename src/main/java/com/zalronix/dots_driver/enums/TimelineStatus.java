/*
 * Three states of a timeline entry: completed, active or inactive.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum TimelineStatus implements Serializable {
    COMPLETED, ACTIVE, INACTIVE
}
