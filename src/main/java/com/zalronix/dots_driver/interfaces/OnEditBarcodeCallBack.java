/*
 * Receives a barcode number together with a delivered quantity in one call.
 */
package com.zalronix.dots_driver.interfaces;

public interface OnEditBarcodeCallBack {
    public void onClick(String barcodeNumber, int deliveredQuantity);
}
