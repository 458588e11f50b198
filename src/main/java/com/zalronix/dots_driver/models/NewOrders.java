/*
 * Carries the display fields of one order summary: title, zone, times, counts, vendor and store
 * names, goods type, distance, job and creation date as text, plus an OrderType, an OrderStatus
 * and a navigate flag. It only holds values: the full constructor and the setters store whatever
 * they are given, and the getters return it unchanged. Nothing here parses, validates or defaults
 * any of it.
 */
package com.zalronix.dots_driver.models;

import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.enums.OrderType;

public class NewOrders {

    private String title;
    private String carrierLogo;
    /**
     * Kept as text, like time, distance and createdDate, so no number or date check happens here;
     * callers get back exactly the string that was stored.
     */
    private String count ;
    private String zoneName;
    private String time;
    private String vendorName ;
    private OrderType type;
    /**
     * Declared without private, so code in the same package can read or write it directly as well
     * as through isNavigate and setNavigate.
     */
    boolean navigate ;
    private String storeName ;
    private String goodsType;
    private String distance ;
    private String job;
    private String createdDate;
    /**
     * A second zone-name field beside zoneName; the two are set independently and nothing here
     * keeps them in step.
     */
    private String zoneNameAr;
    private OrderStatus status;
    private String tripType;

    /**
     * Leaves every reference null and navigate false; the object is then filled through the
     * setters.
     */
    public NewOrders() {
    }


    /**
     * Takes its arguments in a different order from the field declarations, with zoneName and time
     * ahead of carrierLogo and count. Since most parameters are String, swapping two of them in a
     * call still compiles and quietly stores values in the wrong fields.
     */
    public NewOrders(String title, String zoneName, String time, String carrierLogo, String count, String vendorName, OrderType type,
                     boolean navigate, String storeName, String goodsType, String distance, String job, String createdDate,
                     String zoneNameAr, OrderStatus status, String tripType) {
        this.title = title;
        this.zoneName = zoneName;
        this.time = time ;
        this.carrierLogo = carrierLogo;
        this.count = count ;
        this.vendorName = vendorName ;
        this.type = type ;
        this.navigate = navigate;
        this.storeName = storeName;
        this.goodsType = goodsType;
        this.distance = distance;
        this.job = job;
        this.createdDate = createdDate;
        this.zoneNameAr = zoneNameAr;
        this.status = status;
        this.tripType = tripType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCarrierLogo() {
        return carrierLogo;
    }

    public void setCarrierLogo(String carrierLogo) {
        this.carrierLogo = carrierLogo;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public OrderType getType() {
        return type;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    public boolean isNavigate() {
        return navigate;
    }

    public void setNavigate(boolean navigate) {
        this.navigate = navigate;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(String goodsType) {
        this.goodsType = goodsType;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getZoneNameAr() {
        return zoneNameAr;
    }

    public void setZoneNameAr(String zoneNameAr) {
        this.zoneNameAr = zoneNameAr;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }
}
