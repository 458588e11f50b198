/*
 * Four outcomes of a notification: accepted, refused, received or timed out.
 */
package com.zalronix.dots_driver.enums;

import java.io.Serializable;

public enum NotificationResponse implements Serializable {
    ACCEPTED,REFUSED,RECEIVED,TIME_OUT
}
