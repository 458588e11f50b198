package com.zalronix.dots_driver.models;

import com.zalronix.dots_driver.enums.OrderStatus;

import java.io.Serializable;

/**
 * One status change, sent as an item of the orders JSON array of update_order_status. Gson leaves
 * out the fields that are null. Kept with a queued offline order (OfflineOrderModel) until sent.
 */
public class OrderVolleyModel implements Serializable {

    /**
     * Serializable lets the change be stored with a queued offline order. Any field added must be
     * serializable too.
     */
    private int orderId;
    private OrderStatus status;
    /**
     * Primitive fields are never null, so Gson always sends them. A change without a reason still
     * goes out with reasonId 0, and likewise amount 0.0 and offline false.
     */
    private int reasonId;
    private String paymentMethod;
    private double amount;
    private double latitude;
    private double longitude;
    private String note;
    private String consigneeId;
    /**
     * Comma-joined references of the scanned packages.
     */
    private String packagesReferences;
    private String statusDate;
    /**
     * True when the change is replayed from the offline queue.
     */
    private boolean offline;
    /**
     * The OTP that the customer gave the driver; the server checks it against the order's code.
     */
    private String otp;

    public OrderVolleyModel() {
    }

    /**
     * This leaves packagesReferences, statusDate and otp null, so Gson omits them, and offline
     * stays false.
     */
    public OrderVolleyModel(int orderId, OrderStatus status, int reasonId, String paymentMethod, double amount, double latitude, double longitude, String note, String consigneeId) {
        this.orderId = orderId;
        this.status = status;
        this.reasonId = reasonId;
        this.paymentMethod = paymentMethod;
        this.amount = amount;
        this.latitude = latitude;
        this.longitude = longitude;
        this.note = note;
        this.consigneeId = consigneeId;
    }

    public OrderVolleyModel(int orderId, OrderStatus status, int reasonId, String paymentMethod, double amount, double latitude, double longitude, String note, String consigneeId, String packagesReferences, String statusDate, boolean offline) {
        this(orderId, status, reasonId, paymentMethod, amount, latitude, longitude, note, consigneeId);
        this.packagesReferences = packagesReferences;
        this.statusDate = statusDate;
        this.offline = offline;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The OTP can only be set here; none of the constructors set it.
     */
    public void setOtp(String otp) {
        this.otp = otp;
    }
}
