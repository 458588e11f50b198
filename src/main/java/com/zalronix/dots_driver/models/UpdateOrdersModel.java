/*
 * Bundles one update batch: full OrderModel records, VendorReason entries, two Integer lists and a
 * timestamp string. Every field is a reference that stays null after the no-argument constructor,
 * so callers must treat a missing list as null rather than as empty. Lists are stored as given
 * without copying, so changes made through a list passed in show through the getters. Nothing here
 * links the Integer lists to the orders list or checks for duplicates.
 */
package com.zalronix.dots_driver.models;

import java.util.List;

public class UpdateOrdersModel {
    private List<OrderModel> orders;
    private List<VendorReason> reasons;
    private List<Integer> deletedOrders;
    private List<Integer> confirmOrders;
    private String timestamp;

    public UpdateOrdersModel() {
    }

    public UpdateOrdersModel(List<OrderModel> orders, List<VendorReason> reasons, List<Integer> deletedOrders, List<Integer> confirmOrders, String timestamp) {
        this.orders = orders;
        this.reasons = reasons;
        this.deletedOrders = deletedOrders;
        this.confirmOrders = confirmOrders;
        this.timestamp = timestamp;
    }

    public List<OrderModel> getOrders() {
        return orders;
    }

    public void setOrders(List<OrderModel> orders) {
        this.orders = orders;
    }

    public List<VendorReason> getReasons() {
        return reasons;
    }

    public void setReasons(List<VendorReason> reasons) {
        this.reasons = reasons;
    }

    public List<Integer> getDeletedOrders() {
        return deletedOrders;
    }

    public void setDeletedOrders(List<Integer> deletedOrders) {
        this.deletedOrders = deletedOrders;
    }

    public List<Integer> getConfirmOrders() {
        return confirmOrders;
    }

    public void setConfirmOrders(List<Integer> confirmOrders) {
        this.confirmOrders = confirmOrders;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
