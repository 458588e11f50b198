package com.zalronix.dots_driver.models.GoogleApi;

import java.util.List;

/**
 * Reply of the Google Distance Matrix API: one row per origin, one element per destination.
 */
public class GoogleApiResponse {

    /**
     * This status covers the whole request; each element also carries its own.
     */
    private String status;
    private List<Row> rows;

    public String getStatus() {
        return status;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * rows.get(i).getElements().get(j) holds origin i to destination j.
     */
    public static class Row {
        private List<Element> elements;

        public List<Element> getElements() {
            return elements;
        }
    }
}
