/*
 * Gson fills these fields from a JSON reply through the @SerializedName keys. The delivered,
 * pending and refused groups each hold a count and a cod_amount, and a separate field holds the
 * number of calls. No class here has setters, so values come only from deserialization.
 */
package com.zalronix.dots_driver.models;

import com.google.gson.annotations.SerializedName;

public class DashboardResponse {

    @SerializedName("delivered_orders")
    private DeliveredOrderData deliveredOrderData;

    @SerializedName("pending_orders")
    private PendingOrderData notDeliveredOrderData;

    @SerializedName("refused_orders")
    private RefusedOrderData refusedOrderData;

    /**
     * Integer rather than int, so a reply without calls leaves this null instead of 0; callers
     * that unbox it must check.
     */
    @SerializedName("calls")
    private Integer numberOfCalls;

    public DashboardResponse() {

    }

    public DeliveredOrderData getDeliveredOrderData() {
        return deliveredOrderData;
    }

    public PendingOrderData getPendingOrderData() {
        return notDeliveredOrderData;
    }

    public RefusedOrderData getRefusedOrderData() {
        return refusedOrderData;
    }

    public Integer getNumberOfCalls() {
        return numberOfCalls;
    }

    public class DeliveredOrderData {
        /**
         * A missing count or cod_amount key leaves the primitive default, 0 or 0.0.
         */
        @SerializedName("count")
        private int count;

        @SerializedName("cod_amount")
        private float codAmount;

        public int getCount() {
            return count;
        }

        public float getCodAmount() {
            return codAmount;
        }
    }

    public class PendingOrderData {
        @SerializedName("count")
        private int count;

        @SerializedName("cod_amount")
        private float codAmount;

        public int getCount() {
            return count;
        }

        public float getCodAmount() {
            return codAmount;
        }
    }

    public class RefusedOrderData {
        @SerializedName("count")
        private int count;

        @SerializedName("cod_amount")
        private float codAmount;

        public int getCount() {
            return count;
        }

        public float getCodAmount() {
            return codAmount;
        }
    }
}
