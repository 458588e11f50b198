/*
 * Eleven order states; ReasonsRepository.getReasons treats REFUSED separately and every other
 * status like NOT_DELIVERED.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum OrderStatus implements Serializable {
    ASSIGNED, DRIVING_TO_STORE, ARRIVED_AT_STORE, LOADED,
    OUT_FOR_DELIVERY, DRIVING_TO_CUSTOMER, ARRIVED, DELIVERED,
    NOT_DELIVERED, REFUSED, COLLECTED
}
