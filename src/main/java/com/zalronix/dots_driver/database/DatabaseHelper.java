/*
 * Manages the app's local SQLite database through OrmLite: it creates eleven entity tables on a
 * fresh install, migrates or rebuilds them when the schema version rises, wipes their rows on
 * demand, and hands out lazily cached DAOs for the entities. Android calls onCreate or onUpgrade
 * when the helper first opens the database file. onUpgrade can chain dropDatabases and then
 * createDatabases, so those two and ClearAll walk the same entity list. Each DAO getter asks
 * OrmLite for its DAO on the first call, stores it in a field, and returns that stored object
 * afterwards.
 */
package com.zalronix.dots_driver.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalronix.dots_driver.models.CustomerLocation;
import com.zalronix.dots_driver.models.DashboardModel;
import com.zalronix.dots_driver.models.InitAppModel;
import com.zalronix.dots_driver.models.LocationModel;
import com.zalronix.dots_driver.models.Notification;
import com.zalronix.dots_driver.models.NotificationModel;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.ReasonModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.models.VendorReason;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * The file name inside the app's database directory; a different name opens a new, empty
     * database instead of upgrading this one.
     */
    private static final String DATABASE_NAME = "DOTS.db";
    /**
     * Raising this triggers onUpgrade; any old version of 8 or below drops every table and
     * recreates it, losing all stored rows; version 9 gets the columns added since.
     */
    private static final int DATABASE_VERSION = 10;
    private Context context;

    // cached instances of dao
    private Dao<LocationModel, Integer> locationDao = null;
    private Dao<CustomerLocation, Integer> customerLocationDao = null;
    private Dao<DashboardModel, Integer> dashboardDao = null;
    private Dao<OrderModel, Integer> orderDao = null;
    private Dao<UserModel, Integer> userDao = null;
    private Dao<ReasonModel, Integer> reasonDao = null;

    private Dao<InitAppModel, Integer> initAppDao = null;
    private Dao<NotificationModel, Integer> notificationDao = null;
    private Dao<Notification, Integer> orderNotificationDao = null;

    private Dao<VendorReason, Integer> vendorReasonDao = null;
    private Dao<OfflineOrderModel, Integer> offlineOrderDao = null;

    /**
     * These wrap the same entities as the Dao fields above but turn each SQLException into a
     * RuntimeException, so callers need no checked-exception handling; they are cached separately
     * from the plain DAOs.
     */
    private RuntimeExceptionDao<LocationModel, Integer> locationRuntimeDao = null;
    private RuntimeExceptionDao<CustomerLocation, Integer> customerLocationRuntimeDao = null;
    private RuntimeExceptionDao<DashboardModel, Integer> dashboardRuntimeDao = null;
    private RuntimeExceptionDao<OrderModel, Integer> orderRuntimeDao = null;
    private RuntimeExceptionDao<OfflineOrderModel, Integer> offlineOrderRuntimeDao = null;
    private RuntimeExceptionDao<UserModel, Integer> driverRuntimeDao = null;
    private RuntimeExceptionDao<ReasonModel, Integer> reasonRuntimeDao = null;
    private RuntimeExceptionDao<InitAppModel, Integer> initAppRuntimeDao = null;
    private RuntimeExceptionDao<NotificationModel, Integer> notificationRuntimeDao = null;
    private RuntimeExceptionDao<Notification, Integer> orderNotificationRuntimeDao = null;

    private RuntimeExceptionDao<VendorReason, Integer> vendorReasonRuntimeDao = null;


    /**
     * A null cursor factory means SQLite's default cursors; Android compares DATABASE_VERSION with
     * the version stored in the file to decide between onCreate and onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

    }

    /**
     * Runs only when the database file has no tables yet; a RuntimeException from createDatabases
     * propagates out of here.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createDatabases(database, connectionSource);

    }

    /**
     * The true flag makes OrmLite ignore errors from each drop, so a table that never existed does
     * not stop the drops after it; any SQLException that still escapes is logged and rethrown
     * unchecked.
     */
    private void dropDatabases(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "Drop Databases");
            TableUtils.dropTable(connectionSource, UserModel.class, true);
            TableUtils.dropTable(connectionSource, ReasonModel.class, true);
            TableUtils.dropTable(connectionSource, LocationModel.class, true);
            TableUtils.dropTable(connectionSource, CustomerLocation.class, true);
            TableUtils.dropTable(connectionSource, DashboardModel.class, true);
            TableUtils.dropTable(connectionSource, InitAppModel.class, true);
            TableUtils.dropTable(connectionSource, OrderModel.class, true);
            TableUtils.dropTable(connectionSource, OfflineOrderModel.class, true);
            TableUtils.dropTable(connectionSource, NotificationModel.class, true);
            TableUtils.dropTable(connectionSource, Notification.class, true);
            TableUtils.dropTable(connectionSource, VendorReason.class, true);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop database", e);
            throw new RuntimeException(e);
        }
        Log.i(DatabaseHelper.class.getName(), "drop all tables");
    }

    /**
     * createTable without the if-not-exists form fails on an existing table, so this expects an
     * empty schema: a new database from onCreate, or one just emptied by dropDatabases. The first
     * failing table stops the rest and its SQLException is rethrown as a RuntimeException.
     */
    private void createDatabases(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "create databases");
            TableUtils.createTable(connectionSource, UserModel.class);
            TableUtils.createTable(connectionSource, ReasonModel.class);
            TableUtils.createTable(connectionSource, LocationModel.class);
            TableUtils.createTable(connectionSource, CustomerLocation.class);
            TableUtils.createTable(connectionSource, DashboardModel.class);
            TableUtils.createTable(connectionSource, InitAppModel.class);
            TableUtils.createTable(connectionSource, OrderModel.class);
            TableUtils.createTable(connectionSource, OfflineOrderModel.class);
            TableUtils.createTable(connectionSource, NotificationModel.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, VendorReason.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
        Log.i(DatabaseHelper.class.getName(), "created new entries");
    }


    /**
     * Steps run in ascending version order, each inside its own try, so a failed step is only
     * logged and the next one still runs. Trace: from 1, zoneName and then attempts are added,
     * then the rebuild for versions up to 8 runs anyway; from 5, only the rebuild runs; from 9,
     * only the four column additions run. An old version of 10 matches no branch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.e("oldVersion", "" + oldVersion);
        try {
            // ADD COLUMN keeps existing rows and gives them NULL in the new column; executeRaw
            // runs the SQL as written, so the DAO's entity type does not limit which table it
            // touches.
            if (oldVersion == 1) getOrderDao().executeRaw("ALTER TABLE `orders` ADD COLUMN zoneName VARCHAR;");
            Log.d(TAG, "onUpgrade: from database version ==> " + oldVersion);
        } catch (Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
        }
        // Matches old versions 1 and 2; existing rows get NULL in attempts.
        if (oldVersion <= 2){
            try {
                getOrderDao().executeRaw("ALTER TABLE `orders` ADD COLUMN attempts INT DEFAULT NULL;");
            } catch (Exception e) {
                Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            }
        }

        // For any old version up to 8 every stored row is discarded and each table is rebuilt from
        // the current entity definitions, which already include the columns added above. A failure
        // here is only logged, so onUpgrade returns normally and Android records the new version
        // even if some tables were not recreated.
        if (oldVersion<=8) {
            try {
            dropDatabases(database, connectionSource);
            createDatabases(database,connectionSource);
            } catch (Exception e) {
                Log.e(DatabaseHelper.class.getName(), "Can't migrate databases", e);
            }
        }
        // Version 9 lacks the scanning type of orders and offline orders, and the status change
        // and signature queued with offline orders.
        if (oldVersion == 9) {
            // All four statements share one try, so if one fails, for example because the column
            // already exists, the ones after it are skipped. The offline_orders statements also go
            // through the order DAO, since executeRaw is not tied to the DAO's own table.
            try {
                getOrderDao().executeRaw("ALTER TABLE `orders` ADD COLUMN scanningType VARCHAR;");
                getOrderDao().executeRaw("ALTER TABLE `offline_orders` ADD COLUMN scanningType VARCHAR;");
                getOrderDao().executeRaw("ALTER TABLE `offline_orders` ADD COLUMN statusUpdate BLOB;");
                getOrderDao().executeRaw("ALTER TABLE `offline_orders` ADD COLUMN signature BLOB;");
            } catch (Exception e) {
                Log.e(DatabaseHelper.class.getName(), "Can't migrate databases", e);
            }
        }
    }

    /**
     * Deletes every row from each table but keeps the tables and the recorded schema version. A
     * SQLException is only printed, and every table after the failing one keeps its rows.
     * connectionSource is the helper's inherited source.
     */
    public void ClearAll() {
        try {
            TableUtils.clearTable(connectionSource, UserModel.class);
            TableUtils.clearTable(connectionSource, ReasonModel.class);
            TableUtils.clearTable(connectionSource, LocationModel.class);
            TableUtils.clearTable(connectionSource, CustomerLocation.class);
            TableUtils.clearTable(connectionSource, DashboardModel.class);
            TableUtils.clearTable(connectionSource, InitAppModel.class);
            TableUtils.clearTable(connectionSource, OrderModel.class);
            TableUtils.clearTable(connectionSource, OfflineOrderModel.class);
            TableUtils.clearTable(connectionSource, NotificationModel.class);
            TableUtils.clearTable(connectionSource, Notification.class);
            TableUtils.clearTable(connectionSource, VendorReason.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only locationDao is cleared here; the other cached Dao and RuntimeExceptionDao fields keep
     * the objects obtained before close and are returned by their getters on later calls.
     */
    @Override
    public void close() {
        super.close();
        locationDao = null;
    }

    /* Location Dao */

    public Dao<LocationModel, Integer> getLocationDao() throws SQLException {
        // The first call asks OrmLite's getDao, which builds the DAO from the entity class, and
        // caches it in the field; every getter below follows this pattern.
        if (locationDao == null) {
            locationDao = getDao(LocationModel.class);
        }
        return locationDao;
    }

    /* Customer Location Dao */

    public Dao<CustomerLocation, Integer> getCustomerLocationDao() throws SQLException {
        if (customerLocationDao == null) {
            customerLocationDao = getDao(CustomerLocation.class);
        }
        return customerLocationDao;
    }

    /* Dashboard Dao */
    public Dao<DashboardModel, Integer> getDashboardDao() throws SQLException {
        if (dashboardDao == null) {
            dashboardDao = getDao(DashboardModel.class);
        }
        return dashboardDao;
    }

    /* Driver Dao */
    public Dao<UserModel, Integer> getUserDao() throws SQLException {
        // UserModel is also served, under a different method name, by getDriverRuntimeDao.
        if (userDao == null) {
            userDao = getDao(UserModel.class);
        }
        return userDao;
    }

    /* Reason Dao */
    public Dao<ReasonModel, Integer> getReasonDao() throws SQLException {
        if (reasonDao == null) {
            reasonDao = getDao(ReasonModel.class);
        }
        return reasonDao;
    }

    /* InitApp Dao */
    public Dao<InitAppModel, Integer> getInitAppDao() throws SQLException {
        if (initAppDao == null) {
            initAppDao = getDao(InitAppModel.class);
        }
        return initAppDao;
    }

    /* Order Dao */
    public Dao<OrderModel, Integer> getOrderDao() throws SQLException {
        // onUpgrade uses this DAO to run every raw ALTER statement, including those on
        // offline_orders, so it must work before the other DAOs are touched.
        if (orderDao == null) {
            orderDao = getDao(OrderModel.class);
        }
        return orderDao;
    }

    /* Offline Order Dao */
    public Dao<OfflineOrderModel, Integer> getOfflineOrderDao() throws SQLException {
        if (offlineOrderDao == null) {
            offlineOrderDao = getDao(OfflineOrderModel.class);
        }
        return offlineOrderDao;
    }

    /* Notification Dao */
    public Dao<NotificationModel, Integer> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(NotificationModel.class);
        }
        return notificationDao;
    }

    /* Order Notification Dao */
    public Dao<Notification, Integer> getOrderNotificationDao() throws SQLException {
        // Backed by the Notification entity, not the NotificationModel entity that
        // getNotificationDao serves.
        if (orderNotificationDao == null) {
            orderNotificationDao = getDao(Notification.class);
        }
        return orderNotificationDao;
    }
    /* Vendor Reason */
    public Dao<VendorReason, Integer> getVendorReasonDao() throws SQLException {
        if (vendorReasonDao == null) {
            vendorReasonDao = getDao(VendorReason.class);
        }
        return vendorReasonDao;
    }


    /* Location RuntimeDao */
    public RuntimeExceptionDao<LocationModel, Integer> getLocationRuntimeDao() {
        // getRuntimeExceptionDao wraps the underlying DAO so that a failing call throws
        // RuntimeException instead of SQLException; the result is cached in its field the same way
        // as the plain getters.
        if (locationRuntimeDao == null) {
            locationRuntimeDao = getRuntimeExceptionDao(LocationModel.class);
        }
        return locationRuntimeDao;
    }

    /* Customer Location RuntimeDao */
    public RuntimeExceptionDao<CustomerLocation, Integer> getCustomerLocationRuntimeDao() {
        if (customerLocationRuntimeDao == null) {
            customerLocationRuntimeDao = getRuntimeExceptionDao(CustomerLocation.class);
        }
        return customerLocationRuntimeDao;
    }

    /* Dashboard RuntimeDao */
    public RuntimeExceptionDao<DashboardModel, Integer> getDashboardRuntimeDao() {
        if (dashboardRuntimeDao == null) {
            dashboardRuntimeDao = getRuntimeExceptionDao(DashboardModel.class);
        }
        return dashboardRuntimeDao;
    }

    /* Driver RuntimeDao */
    public RuntimeExceptionDao<UserModel, Integer> getDriverRuntimeDao() {
        // Same UserModel entity as getUserDao, exposed with unchecked exceptions.
        if (driverRuntimeDao == null) {
            driverRuntimeDao = getRuntimeExceptionDao(UserModel.class);
        }
        return driverRuntimeDao;
    }

    /* Reason RuntimeDao */
    public RuntimeExceptionDao<ReasonModel, Integer> getReasonRuntimeDao() {
        if (reasonRuntimeDao == null) {
            reasonRuntimeDao = getRuntimeExceptionDao(ReasonModel.class);
        }
        return reasonRuntimeDao;
    }

    /* InitApp RuntimeDao */
    public RuntimeExceptionDao<InitAppModel, Integer> getInitAppRuntimeDao() {
        if (initAppRuntimeDao == null) {
            initAppRuntimeDao = getRuntimeExceptionDao(InitAppModel.class);
        }
        return initAppRuntimeDao;
    }

    /* Order RuntimeDao */
    public RuntimeExceptionDao<OrderModel, Integer> getOrderRuntimeDao() {
        // Wraps OrderModel; calls through it and through getOrderDao reach the same table.
        if (orderRuntimeDao == null) {
            orderRuntimeDao = getRuntimeExceptionDao(OrderModel.class);
        }
        return orderRuntimeDao;
    }

    /* Notification RuntimeDao */
    public RuntimeExceptionDao<NotificationModel, Integer> getNotificationRuntimeDao() {
        if (notificationRuntimeDao == null) {
            notificationRuntimeDao = getRuntimeExceptionDao(NotificationModel.class);
        }
        return notificationRuntimeDao;
    }

    /* Order Notification RuntimeDao */
    public RuntimeExceptionDao<Notification, Integer> getOrderNotificationRuntimeDao() {
        // Wraps the Notification entity rather than NotificationModel, matching
        // getOrderNotificationDao.
        if (orderNotificationRuntimeDao == null) {
            orderNotificationRuntimeDao = getRuntimeExceptionDao(Notification.class);
        }
        return orderNotificationRuntimeDao;
    }



}
