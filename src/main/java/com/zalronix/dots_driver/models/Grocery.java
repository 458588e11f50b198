package com.zalronix.dots_driver.models;

/**
 * A grocery customer shown on the map by its code.
 */
public class Grocery {

    /**
     * There are no setters; the values come only from the customers reply.
     */
    private String code;
    private double latitude;
    private double longitude;

    public String getCode() {
        return code;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
