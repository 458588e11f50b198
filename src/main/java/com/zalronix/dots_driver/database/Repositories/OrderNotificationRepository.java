/*
 * Stores order notifications through an ORMLite DAO and turns them into maps with snake_case keys.
 * It can query and delete rows by order id or by notification id. toMap(Notification) flattens one
 * notification into a single map. toMap(List) builds one grouped map: the shared vendor and store
 * fields appear once, and each order's customer and payment fields go into an "orders" list.
 * Database failures are caught and logged, and the method then returns 0, null or an empty list.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.Notification;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderNotificationRepository {
    /**
     * Used as the Log.e tag in the constructor and the create paths.
     */
    public static String TAG = OrderNotificationRepository.class.getSimpleName();

    /**
     * Assigned once in the constructor and used by every query and write in the class.
     */
    private Dao<Notification, Integer> orderNotificationDao;

    public OrderNotificationRepository(Context context) {
        try {
            orderNotificationDao = new DatabaseManager().getHelper(context).getOrderNotificationDao();
        } catch (SQLException e) {
            Log.e(TAG, "OrderNotificationRepository: ", e);
        }
    }

    public int create(Notification notification){
        try {
            return orderNotificationDao.create(notification);
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
            return 0;
        }
    }

    /**
     * Inserts the notifications one after another. A SQLException is logged and stops the loop, so
     * later notifications are skipped.
     */
    public void create(List<Notification> notifications){
        try {
            for (Notification notification : notifications) {
                orderNotificationDao.create(notification);
            }
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
        }
    }

    /**
     * Updates the row with the same id when it exists and inserts the notification otherwise.
     */
    public void createOrUpdate(Notification notification){
        try {
            orderNotificationDao.createOrUpdate(notification);
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    /**
     * Runs insert-or-update on each notification. The first failure is logged and ends the loop.
     */
    public void createOrUpdate(List<Notification> notifications){
        try {
            for (Notification notification : notifications) {
                orderNotificationDao.createOrUpdate(notification);
            }
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    public int update(Notification notification){
        try {
            return orderNotificationDao.update(notification);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delete(Notification notification){
        try {
            return orderNotificationDao.delete(notification);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Gets the rows through getByOrderId, which returns null on a query failure. In that case
     * nothing is deleted and the method returns 0. Otherwise the DAO deletes the whole collection
     * in one call and returns the number of rows removed.
     */
    public int deleteByOrderId(int orderId){
        try {
            List<Notification> notifications = getByOrderId(orderId);
            if(notifications != null){
                return orderNotificationDao.delete(notifications);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Works like deleteByOrderId but matches the notificationId column. For example, three rows
     * sharing one notification id are all removed, and the method returns 3.
     */
    public int deleteByNotificationId(String notificationId){
        try {
            List<Notification> notifications = getByNotificationId(notificationId);
            if(notifications != null){
                return orderNotificationDao.delete(notifications);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Loads every notification and deletes each one through delete, one DAO call per row.
     */
    public void deleteAll() {
        try {
            List<Notification> notifications = orderNotificationDao.queryForAll();
            for (Notification notification : notifications) {
                delete(notification);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * queryForEq returns every row whose orderId column equals the argument. It returns an empty
     * list when none match and null when the query throws.
     */
    public List<Notification> getByOrderId(int orderId){
        try {
            return orderNotificationDao.queryForEq("orderId", orderId);
        } catch (SQLException e) {
            e.printStackTrace();
            return  null;
        }
    }

    /**
     * Returns all rows with the given notificationId, an empty list when none match, or null on
     * failure.
     */
    public List<Notification> getByNotificationId(String notificationId){
        try {
            return orderNotificationDao.queryForEq("notificationId", notificationId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A query builder with no conditions returns the whole table. A failure gives an empty list
     * instead of null.
     */
    public List<Notification> getAll(){
        try {
            return orderNotificationDao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Copies 23 getters into one flat map whose keys use snake_case. The commission entries come
     * from the driver commission getters, and "store" holds the store name.
     */
    public HashMap<String, Object> toMap(Notification notification) {
        // Double-brace initialization creates an anonymous HashMap subclass whose initializer
        // block fills the entries. Being an inner class, that subclass also holds a reference to
        // this repository.
        return new HashMap<String, Object>(){{
            put("vendor_id", notification.getVendorId());
            put("notification_id", notification.getNotificationId());
            put("notification_status", notification.getNotification_status());
            put("store_district", notification.getStoreDistrict());
            put("order_id", notification.getOrderId());
            put("customer_phone", notification.getCustomerPhone());
            put("store_latitude", notification.getStoreLatitude());
            put("customer_longitude", notification.getCustomerLongitude());
            put("customer_latitude", notification.getCustomerLatitude());
            put("awb", notification.getAwb());
            put("customer_name", notification.getCustomerName());
            put("pickup_type", notification.getPickupType());
            put("customer_district", notification.getCustomerDistrict());
            put("store_phone", notification.getStorePhone());
            put("store_longitude", notification.getStoreLongitude());
            put("customer_address_2", notification.getCustomerAddress2());
            put("cod", notification.getCod());
            put("cop", notification.getCop());
            put("customer_address_1", notification.getCustomerAddress1());
            put("service_type", notification.getServiceType());
            put("commission_type", notification.getDriverCommissionType());
            put("commission_value", notification.getDriverCommissionValue());
            put("store", notification.getStoreName());
        }};
    }

    /**
     * The list must not be empty, because reading the entry at size minus one throws
     * IndexOutOfBoundsException for an empty list.
     */
    public HashMap<String, Object> toMap(List<Notification> notifications) {
        // shared notification fields are taken from the last entry
        Notification notification = notifications.get(notifications.size() - 1);

        // Collects one map per notification, in the same order as the input list.
        List orders = new ArrayList();
        for (Notification n : notifications) {
            // Holds only the fields that differ per order, plus "details", which the flat toMap
            // does not include.
            orders.add(new HashMap<String, Object>(){{
                put("order_id", n.getOrderId());
                put("awb", n.getAwb());
                put("customer_name", n.getCustomerName());
                put("customer_phone", n.getCustomerPhone());
                put("customer_latitude", n.getCustomerLatitude());
                put("customer_longitude", n.getCustomerLongitude());
                put("customer_district", n.getCustomerDistrict());
                put("customer_address_1", n.getCustomerAddress1());
                put("customer_address_2", n.getCustomerAddress2());
                put("cod", n.getCod());
                put("cop", n.getCop());
                put("details", n.getDetails());
            }});
        }

        // Builds the grouped payload. For example, two notifications for the orders 10 and 11
        // produce one top-level map whose store and vendor fields come from order 11's entry, and
        // whose orders list holds two maps. The vendor image is stored under the key
        // "vendor_logo".
        return new HashMap<String, Object>(){{
            put("notification_id", notification.getNotificationId());
            put("notification_status", notification.getNotification_status());
            put("vendor_id", notification.getVendorId());
            put("vendor_name", notification.getVendorName());
            put("vendor_logo", notification.getVendorImage());
            put("store_district", notification.getStoreDistrict());
            put("store_latitude", notification.getStoreLatitude());
            put("store_longitude", notification.getStoreLongitude());
            put("pickup_type", notification.getPickupType());
            put("service_type", notification.getServiceType());
            put("commission_type", notification.getDriverCommissionType());
            put("commission_value", notification.getDriverCommissionValue());
            put("store", notification.getStoreName());
            put("store_phone", notification.getStorePhone());
            put("orders", orders);
        }};
    }
}
