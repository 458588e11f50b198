package com.zalronix.dots_driver.models.GoogleApi;

/**
 * Distance and duration from one origin to one destination.
 */
public class Element {

    /**
     * This is the element's own status, such as "OK" or "ZERO_RESULTS". When it is not OK,
     * duration and distance may be absent.
     */
    private String status;
    private Data duration;
    private Data distance;

    public String getStatus() {
        return status;
    }

    public Data getDuration() {
        return duration;
    }

    public Data getDistance() {
        return distance;
    }
}
