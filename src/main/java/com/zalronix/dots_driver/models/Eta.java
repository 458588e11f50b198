package com.zalronix.dots_driver.models;

/**
 * Estimated road distance (km, as text) and travel time (readable text) to a destination.
 */
public class Eta {

    private String distance;
    private String duration;

    public Eta() {
    }

    public Eta(String distance, String duration) {
        this.distance = distance;
        this.duration = duration;
    }

    /**
     * distance has no setter and is fixed at construction. Only duration can be replaced later.
     */
    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
