package com.zalronix.dots_driver.models;

/**
 * Carrier found by its code: url is the base URL of the carrier's backend.
 */
public class FirebaseCarrier {

    private String url;
    private String type;

    /**
     * The implicit no-argument constructor and the getter/setter pairs let the object be filled by
     * field name.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
