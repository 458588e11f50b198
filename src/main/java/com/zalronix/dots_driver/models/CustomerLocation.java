package com.zalronix.dots_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A customer's location captured by the driver, kept in customer_locations until it is sent.
 */
@DatabaseTable(tableName = "customer_locations")
public class CustomerLocation {

    /**
     * 0 until the row is stored.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String clientCode;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    /**
     * NORMAL, MAP or OLD.
     */
    @DatabaseField
    private String locationType;

    /**
     * Device time, dd/MM/yyyy HH:mm:ss.
     */
    @DatabaseField
    private String timeStamp;

    /**
     * ORMLite builds rows read from the table through this no-argument constructor.
     */
    public CustomerLocation() {
    }

    public int getId() {
        return id;
    }

    /**
     * Apart from getId there are only setters. ORMLite reads the fields directly when it stores
     * the row.
     */
    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
