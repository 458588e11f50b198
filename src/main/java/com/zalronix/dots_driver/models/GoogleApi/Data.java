package com.zalronix.dots_driver.models.GoogleApi;

/**
 * A readable value of the Distance Matrix API, e.g. "12 mins" or "5.3 km".
 */
public class Data {

    /**
     * Only the readable text is mapped. The API's numeric value is not kept.
     */
    private String text;

    public String getText() {
        return text;
    }
}
