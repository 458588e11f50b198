/*
 * Five order types, including express orders with and without a pickup step.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum OrderType implements Serializable {
    LMD,

    EXPRESS_WITH_PICKUP,

    EXPRESS_WITHOUT_PICKUP,
    OPTIMIZED_DELIVERY,
    OPTIMIZED_RETURN
}
