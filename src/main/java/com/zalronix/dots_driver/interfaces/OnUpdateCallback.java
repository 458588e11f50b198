/*
 * Two-outcome callback; handleUpdateLocation in UpdateLocationFragment passes one to
 * Helper.updateLocation.
 */
package com.zalronix.dots_driver.interfaces;

public interface OnUpdateCallback {

    void onChange();
    void onFail();
}
