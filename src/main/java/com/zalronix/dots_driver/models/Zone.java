package com.zalronix.dots_driver.models;

import java.util.List;

/**
 * A delivery zone drawn as a polygon; each point is [latitude, longitude].
 */
public class Zone {

    /**
     * There is no setter or constructor, so a new Zone has null points until filled.
     */
    private List<List<Double>> points;

    public List<List<Double>> getPoints() {
        return points;
    }
}
