/*
 * Plain in-memory value for one list row: the constructor sets every field, and the getters only
 * read them back, since the class declares no setters. It has no persistence or serialization
 * annotations. Position is a latitude/longitude pair of doubles, and the order's kind and progress
 * come as the OrderType and OrderStatus enums.
 */
package com.zalronix.dots_driver.models;

import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;

/**
 * One row of the ongoing orders list: a single order or a group of orders (count), with its ETA
 * text in time.
 */
public class OnGoingOrders {
    private String title;
    private String zoneName;
    /**
     * Kept beside zoneName. Nothing here picks between the two by language; callers read whichever
     * they need.
     */
    private String zoneNameAr;
    /**
     * Primitive doubles, so an unknown position cannot be null and is whatever number the caller
     * passed, 0.0 included.
     */
    private double latitude;
    private double longitude;
    private String time;
    private String carrierLogo;
    /**
     * Held as text, not a number. It is stored exactly as passed, and nothing here parses or
     * checks it.
     */
    private String count;
    private String vendorName;
    private OrderType type;
    private String storeName;
    private String goodsType;
    private String job;
    private String referenceNumber;
    /**
     * Only a flag stored beside referenceNumber. getReferenceNumber still returns the reference
     * when this is false, so callers decide whether to show it.
     */
    private boolean showReference;
    private OrderStatus status;
    private String barcode;
    private String deliveryDate;
    private String firstReference;
    private String secondReference;
    private String assignedDate;
    private String createdDate;
    private String tripType;

    /**
     * Arguments are positional and many neighbours are Strings, so swapping two of them, say
     * assignedDate and createdDate, still compiles and silently moves values. Keep callers in the
     * field order, and note that nulls are stored as given.
     */
    public OnGoingOrders(String title, String zoneName, String zoneNameAr, double latitude, double longitude, String time, String carrierLogo, String count, String vendorName, OrderType type, String storeName, String goodsType, String job, String referenceNumber, boolean showReference, OrderStatus status, String barcode, String deliveryDate, String firstReference, String secondReference, String assignedDate, String createdDate, String tripType) {
        this.title = title;
        this.zoneName = zoneName;
        this.zoneNameAr = zoneNameAr;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.carrierLogo = carrierLogo;
        this.count = count;
        this.vendorName = vendorName;
        this.type = type;
        this.storeName = storeName;
        this.goodsType = goodsType;
        this.job = job;
        this.referenceNumber = referenceNumber;
        this.showReference = showReference;
        this.status = status;
        this.barcode = barcode;
        this.deliveryDate = deliveryDate;
        this.firstReference = firstReference;
        this.secondReference = secondReference;
        this.assignedDate = assignedDate;
        this.createdDate = createdDate;
        this.tripType = tripType;
    }

    public String getTitle() {
        return title;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneNameAr() {
        return zoneNameAr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCarrierLogo() {
        return carrierLogo;
    }

    public String getVendorName() {
        return vendorName;
    }

    public OrderType getType() {
        return type;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public String getJob() {
        return job;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public boolean isShowReference() {
        return showReference;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public String getAssignedDate() {
        return assignedDate;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getTripType() {
        return tripType;
    }
}
