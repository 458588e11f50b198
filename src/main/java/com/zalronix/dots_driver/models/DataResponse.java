/*
 * Plain holder for a backend reply's status, message and payload, with a no-argument constructor
 * and setters for building one.
 */
package com.zalronix.dots_driver.models;

/**
 * Envelope of every backend reply: status ("OK", "FAIL", ...), optional message and the payload.
 */
public class DataResponse {

    private String status;
    private String message;
    /**
     * Typed as Object, so each caller must convert it to the model it expects before use.
     */
    private Object payload;

    public DataResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
