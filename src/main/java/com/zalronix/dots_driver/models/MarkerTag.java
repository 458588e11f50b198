package com.zalronix.dots_driver.models;

import com.zalronix.dots_driver.enums.OrderStatus;

/**
 * Tag of a stop marker on the map: the stop's index in the job and its order status.
 */
public class MarkerTag {

    /**
     * index is kept as text, so compare it as a String or parse it first.
     */
    private String index;
    private OrderStatus status;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }
}
