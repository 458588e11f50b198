/*
 * Shared string constants for notification ids, key names, response field names and status values
 * used across the app.
 */
package com.zalronix.dots_driver.utilities;

public abstract class ConstantStrings {

    public static final String fcm_notification_id = "dots_fcm_service";
    public static final String location_notification_id = "dots_location_service";
    public static final String new_order_notification_id = "dots_new_order";
    public static final String new_orders_notification_id = "dots_new_orders";

    public static final String LANG = "LANG";
    public static final String FIRST_TIME_APP_LAUNCH = "FIRST_TIME_APP_LAUNCH";

    /**
     * getETA compares this with the Distance Matrix reply status, ignoring case.
     */
    public static final String OK = "OK";
    public static final String FAIL = "FAIL";
    public static final String REQUEST_DONE = "REQUEST_DONE";

    /**
     * getETA writes the same text into its request URL directly, so changing this constant alone
     * does not change that request.
     */
    public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

    /**
     * Lower-case field names, unlike the upper-case key constants around them; they are matched
     * exactly as written.
     */
    public static final String MESSAGE = "message";
    public static final String STATUS = "status";
    public static final String PAYLOAD = "payload";

    public static final String LASTID = "LASTID";
    public static final String SELECTED_TAB = "SELECTED_TAB";
    public static final String ORDER_LIST_TYPE = "ORDER_LIST_TYPE";

    public static final String TIMER = "TIMER";
    public static final String DELIVERED_ORDERS = "DELIVERED_ORDERS";
    public static final String REFUSED_ORDERS = "REFUSED_ORDERS";
    public static final String IN_VEHICLE = "IN_VEHICLE";
    public static final String IN_TRANSIT_ORDER_ID = "IN_TRANSIT_ORDER_ID";
    public static final String FROM_MAP = "FROM_MAP";
    public static final String ORDER_REFRESH = "ORDER_REFRESH";
    public static final String ORDER_LAST_UPDATE_TIME = "ORDER_LAST_UPDATE_TIME";
    public static final String CARRIER_CODE = "CARRIER_CODE";

    public static final String REASONS_VENDORS_UPDATE_TIME = "REASONS_VENDORS_UPDATE_TIME";

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

}
