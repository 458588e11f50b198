/*
 * Three-outcome callback: onChange, onFail or onOtherStatus, none carrying any data.
 */
package com.zalronix.dots_driver.interfaces;

public interface OnNotificationResponse {

    void onChange();
    void onFail();
    void onOtherStatus();
}
