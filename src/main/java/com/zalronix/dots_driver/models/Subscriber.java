package com.zalronix.dots_driver.models;

/**
 * A subscriber customer shown on the map by its code.
 */
public class Subscriber {

    /**
     * There are only getters, so nothing in this class sets these fields. A new instance holds
     * null and 0.0.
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
