/*
 * Value for one timeline step: title, subtitle and TimelineStatus are set once by the constructor
 * and never changed, as the class has no setters.
 */
package com.zalronix.dots_driver.models;

import com.zalronix.dots_driver.enums.TimelineStatus;

/**
 * One step of an order's timeline.
 */
public class Timeline {

    private String title;
    private String subtitle;
    private TimelineStatus status;

    public Timeline(String title, String subtitle, TimelineStatus status) {
        this.title = title;
        this.subtitle = subtitle;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public TimelineStatus getStatus() {
        return status;
    }
}
