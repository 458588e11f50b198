/*
 * Row type for stored driver location fixes, mapped to the locations table by ORMLite: latitude,
 * longitude, accuracy and a device timestamp string.
 */
package com.zalronix.dots_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A location fix of the driver, kept in the locations table while it cannot be sent.
 */
@DatabaseTable(tableName = "locations")
public class LocationModel {

    /**
     * Assigned by the database on insert, so it is 0 until the fix is stored; it has no setter.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private float accuracy;

    /**
     * Device time, dd/MM/yyyy HH:mm:ss.
     */
    @DatabaseField
    private String timeStamp;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public LocationModel() {
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
