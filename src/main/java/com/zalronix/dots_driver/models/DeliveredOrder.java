/*
 * Plain holder for one delivered order's vendor id, awb, name, two dates and vendor image, filled
 * through the full constructor or one setter per field.
 */
package com.zalronix.dots_driver.models;

public class DeliveredOrder {
    private int vendorId;
    private String awb;
    private String name;
    /**
     * Both dates are kept as the strings given; nothing here parses or checks their format.
     */
    private String createdDate;
    private String deliveredDate;
    private String vendorImage;

    /**
     * Leaves every field at its default, 0 or null, until the setters fill it.
     */
    public DeliveredOrder() {

    }

    /**
     * Arguments are assigned in declaration order: vendorId, awb, name, createdDate,
     * deliveredDate, vendorImage.
     */
    public DeliveredOrder(int vendorId, String awb, String name, String createdDate, String deliveredDate, String vendorImage) {
        this.vendorId = vendorId;
        this.awb = awb;
        this.name = name;
        this.createdDate = createdDate;
        this.deliveredDate = deliveredDate;
        this.vendorImage = vendorImage;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getAwb() {
        return awb;
    }

    public void setAwb(String awb) {
        this.awb = awb;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(String deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public String getVendorImage() {
        return vendorImage;
    }

    public void setVendorImage(String vendorImage) {
        this.vendorImage = vendorImage;
    }
}
