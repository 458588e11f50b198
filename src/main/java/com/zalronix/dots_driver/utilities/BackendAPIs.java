/*
 * Relative backend endpoint paths, each built from one of two prefixes. They are appended to a
 * base URL by plain concatenation, as StatusUpdatesService does for the image upload, so the
 * separating slash has to come from the base URL. Every GET_ path and LOG_LOGOUT ends in "?" so
 * that query parameters can follow directly. The POST_ paths and UPDATE_LOCATION do not.
 */
package com.zalronix.dots_driver.utilities;

/**
 * Declared abstract so it cannot be instantiated; it only holds constants.
 */
public abstract class BackendAPIs {

    /**
     * Used by two constants: POST_NOTIFICATION_TOKEN and POST_UPDATE_CUSTOM_NOTIFICATION_LOG.
     * Every other path uses driver_path.
     */
    public static final String common_path = "mobile/common_api/";
    public static final String driver_path = "mobile/driver_api/";


    /**
     * Example: this expands to "mobile/driver_api/update_orders_list?", and "key=value" pairs are
     * appended after the "?".
     */
    public static final String GET_UPDATE_ORDERS = driver_path + "update_orders_list?";
    public static final String GET_LATEST_ORDER = driver_path + "get_latest_order?";
    public static final String GET_VENDOR_REASON = driver_path + "vendor_reason?";
    public static final String LOG_LOGOUT = driver_path + "log_out?";

    public static final String GET_DRIVER_CUSTOMERS = driver_path + "get_driver_customers?";
    public static final String GET_DASHBOARD_DATA = driver_path + "get_dashboard_data?";
    public static final String GET_DRIVER_KPI = driver_path + "get_driver_kpi?";
    public static final String GET_DRIVER_KPI_DATA = driver_path + "kpi_data?";

    public static final String GET_DELIVERED_ORDERS = driver_path + "get_delivered_orders?";
    public static final String GET_DRIVER_NOTIFICATIONS = driver_path + "get_driver_notifications?";


    /**
     * No trailing "?" here or on the other POST_ paths.
     */
    public static final String POST_LOCATION_RECORD = driver_path + "new_save_driver_location";
    public static final String POST_MONITOR_DRIVER_ENTERING_WAREHOUSE = driver_path + "monitor_driver_entering_warehouse";
    public static final String POST_USER_LOGIN = driver_path + "login_driver";
    public static final String POST_OTP_REQUEST = driver_path + "post_otp_request";
    public static final String POST_SAVE_CUSTOMER = driver_path + "save_customer";
    public static final String POST_SAVE_CUSTOMER_CALL = driver_path + "save_call_customer";

    public static final String GET_INIT_APP = driver_path + "init_app?";

    /**
     * A separate path from POST_SAVE_DRIVER_LOCATION and POST_LOCATION_RECORD, even though all
     * three carry location.
     */
    public static final String UPDATE_LOCATION = driver_path + "update_location";

    public static final String POST_NOTIFICATION_TOKEN = common_path + "save_notification_token";
    public static final String POST_DRIVER_ALIVE = driver_path + "save_driver_alive";

    public static final String POST_DRIVER_EXPRESS_STATUS = driver_path + "driver_express_status";
    public static final String POST_SAVE_DRIVER_INFO = driver_path + "save_driver_info";
    public static final String POST_UPDATE_ORDER_STATUS = driver_path + "update_order_status";
    public static final String POST_SAVE_DRIVER_LOCATION = driver_path + "save_driver_location";
    public static final String POST_NOTIFICATION_RESPONSE = driver_path + "save_notification_response";
    public static final String POST_LOG_NOT_PICKED_UP_ORDERS = driver_path + "log_not_picked_up_orders";
    public static final String POST_UPDATE_NOTIFICATION_LOG = driver_path + "update_notification_log";
    /**
     * StatusUpdatesService builds this same path by hand for signature uploads, so changing it
     * here does not change that request.
     */
    public static final String POST_SAVE_ORDER_IMG = driver_path + "save_order_img";

    public static final String POST_UPDATE_CUSTOM_NOTIFICATION_LOG = common_path + "update_custom_notification_log";
    public static final String POST_MQTT_LOG = driver_path + "log_mqtt_connections";
}
