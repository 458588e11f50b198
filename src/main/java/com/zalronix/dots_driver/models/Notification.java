/*
 * Maps one order of an express offer to a row of order_notifications through ORMLite. The
 * notificationId column has no unique constraint, so several rows, one per order of an offer, can
 * share it, while id is each row's own key. The full constructor fills every column at once, and
 * the getters read them back.
 */
package com.zalronix.dots_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One order of a pending express offer, stored per order until the offer is answered or withdrawn.
 */
@DatabaseTable(tableName = "order_notifications")
public class Notification {

    /**
     * Generated on insert and independent of orderId and notificationId; it is 0 until the row is
     * stored and has no setter.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Kept as a string, unlike orderId, and repeated across the rows of one offer.
     */
    @DatabaseField
    private String notificationId;

    @DatabaseField
    private int orderId;

    @DatabaseField
    private String awb;

    @DatabaseField
    private String customerPhone;

    /**
     * Coordinates are primitive doubles, so a missing value is stored as 0 rather than null.
     */
    @DatabaseField
    private double customerLatitude;

    @DatabaseField
    private double customerLongitude;

    @DatabaseField
    private String customerName;

    @DatabaseField
    private String customerDistrict;

    @DatabaseField
    private String customerAddress1;

    @DatabaseField
    private String customerAddress2;

    /**
     * Like the coordinates, an amount that is not given reads back as 0.
     */
    @DatabaseField
    private double cod;

    @DatabaseField
    private double cop;

    /**
     * Type and value are kept in two columns; the type is plain text and is not checked against a
     * fixed set here.
     */
    @DatabaseField
    private String driverCommissionType;

    @DatabaseField
    private double driverCommissionValue;

    @DatabaseField
    private int vendorId;

    @DatabaseField
    private String vendorName;

    @DatabaseField
    private String vendorImage;

    /**
     * Named with an underscore, so its getter is getNotification_status; renaming the field also
     * changes the column name ORMLite derives from it.
     */
    @DatabaseField
    private String notification_status;

    @DatabaseField
    private String serviceType;

    @DatabaseField
    private String pickupType;

    @DatabaseField
    private String storeName;

    @DatabaseField
    private String storePhone;

    @DatabaseField
    private double storeLatitude;

    @DatabaseField
    private double storeLongitude;

    @DatabaseField
    private String storeDistrict;

    @DatabaseField
    private String details;

    @DatabaseField
    private String otpRulePod;

    @DatabaseField
    private int numberOfPackages;

    @DatabaseField
    private String scanningRule;

    @DatabaseField
    private String scanningType;

    /**
     * ORMLite needs this no-argument constructor to create objects when it reads rows.
     */
    public Notification() {
    }

    /**
     * Takes all thirty columns by position, and neighbouring arguments often share a type (the
     * four latitude and longitude doubles, or runs of strings), so a swapped pair compiles and is
     * stored wrongly without any error. The row id is not among them; it stays 0 until insert.
     */
    public Notification(String notificationId, int orderId, String awb, String customerPhone, double customerLatitude, double customerLongitude, String customerName, String customerDistrict, String customerAddress1, String customerAddress2, double cod, double cop, String driverCommissionType, double driverCommissionValue, int vendorId, String vendorName, String vendorImage, String notification_status, String serviceType, String pickupType, String storeName, String storePhone, double storeLatitude, double storeLongitude, String storeDistrict, String details, String otpRulePod, int numberOfPackages, String scanningRule, String scanningType) {
        this.notificationId = notificationId;
        this.orderId = orderId;
        this.awb = awb;
        this.customerPhone = customerPhone;
        this.customerLatitude = customerLatitude;
        this.customerLongitude = customerLongitude;
        this.customerName = customerName;
        this.customerDistrict = customerDistrict;
        this.customerAddress1 = customerAddress1;
        this.customerAddress2 = customerAddress2;
        this.cod = cod;
        this.cop = cop;
        this.driverCommissionType = driverCommissionType;
        this.driverCommissionValue = driverCommissionValue;
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.vendorImage = vendorImage;
        this.notification_status = notification_status;
        this.serviceType = serviceType;
        this.pickupType = pickupType;
        this.storeName = storeName;
        this.storePhone = storePhone;
        this.storeLatitude = storeLatitude;
        this.storeLongitude = storeLongitude;
        this.storeDistrict = storeDistrict;
        this.details = details;
        this.otpRulePod = otpRulePod;
        this.numberOfPackages = numberOfPackages;
        this.scanningRule = scanningRule;
        this.scanningType = scanningType;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getAwb() {
        return awb;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public double getCustomerLatitude() {
        return customerLatitude;
    }

    public double getCustomerLongitude() {
        return customerLongitude;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerDistrict() {
        return customerDistrict;
    }

    public String getCustomerAddress1() {
        return customerAddress1;
    }

    public String getCustomerAddress2() {
        return customerAddress2;
    }

    public double getCod() {
        return cod;
    }

    public double getCop() {
        return cop;
    }

    public String getDriverCommissionType() {
        return driverCommissionType;
    }

    public double getDriverCommissionValue() {
        return driverCommissionValue;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorImage() {
        return vendorImage;
    }

    public String getNotification_status() {
        return notification_status;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getPickupType() {
        return pickupType;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public double getStoreLatitude() {
        return storeLatitude;
    }

    public double getStoreLongitude() {
        return storeLongitude;
    }

    public String getStoreDistrict() {
        return storeDistrict;
    }

    public String getDetails() {
        return details;
    }
}
