/*
 * Holds the map data for the driver: zones, grocery and subscriber customers, and the warehouse
 * position. The fields have no setters and are filled by deserialization, so a list absent from
 * the reply stays null.
 */
package com.zalronix.dots_driver.models;

import java.util.List;

/**
 * The driver's customers, zones and warehouse for the map (get_driver_customers).
 */
public class CustomersResponse {

    private List<Zone> zones;
    private List<Grocery> groceries;
    private List<Subscriber> subscribers;
    private Warehouse warehouse;

    public List<Zone> getZones() {
        return zones;
    }

    public List<Grocery> getGroceries() {
        return groceries;
    }

    public List<Subscriber> getSubscribers() {
        return subscribers;
    }

    public Warehouse getWarehouse() {
        return warehouse;
    }

    /**
     * Only its coordinates are read.
     */
    public static class Warehouse {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
