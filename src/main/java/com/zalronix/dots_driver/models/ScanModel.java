/*
 * Pairs an int id with an InputMethod in a plain mutable holder. Unlike OrderModel it has no
 * ORMLite annotations and is not Serializable, so it is never stored in a table.
 */
package com.zalronix.dots_driver.models;

import com.zalronix.dots_driver.enums.InputMethod;

public class ScanModel {
    private int id;
    private InputMethod inputMethod;

    public ScanModel() {
    }

    public ScanModel(int id, InputMethod inputMethod) {
        this.id = id;
        this.inputMethod = inputMethod;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public InputMethod getInputMethod() {
        return inputMethod;
    }

    public void setInputMethod(InputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }
}
