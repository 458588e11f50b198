/*
 * Keeps orders that are stored offline, through an ORMLite DAO taken from the DatabaseManager
 * helper. It can create, insert-or-update and update single orders or lists, delete by model or
 * id, read every order and clear the table. Failures are caught and printed or logged under TAG,
 * and the methods then return 0 or null.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

public class OfflineOrderRepository {

    public static String TAG = OfflineOrderRepository.class.getSimpleName();

    private Dao<OfflineOrderModel, Integer> offlineOrderDao;

    public OfflineOrderRepository(Context context){
        try {
            offlineOrderDao = new DatabaseManager().getHelper(context).getOfflineOrderDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(OfflineOrderModel order){
        try {
            return offlineOrderDao.create(order);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Inserts the orders in sequence. A SQLException ends the loop, so the orders after the
     * failing one are not inserted.
     */
    public void create(List<OfflineOrderModel> orders){
        try {
            for (OfflineOrderModel order : orders) {
                offlineOrderDao.create(order);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the existing row that matches the order's id, or inserts a new row when none exists.
     * Failures are logged with Log.e.
     */
    public void createOrUpdate(OfflineOrderModel order){
        try {
            offlineOrderDao.createOrUpdate(order);
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    public int update(OfflineOrderModel order){
        try {
            return offlineOrderDao.update(order);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Updates each order by its id in list order. The first SQLException stops the remaining
     * updates.
     */
    public void update(List<OfflineOrderModel> orders){
        try {
            for (OfflineOrderModel order : orders) {
                offlineOrderDao.update(order);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int delete(OfflineOrderModel order) {
        try {
            return offlineOrderDao.delete(order);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Loads the order with queryForId and then deletes that loaded object. It returns the number
     * of rows removed, or 0 after a logged SQLException.
     */
    public int deleteOrderById(int id) {
        try {
            OfflineOrderModel offlineOrderModel = offlineOrderDao.queryForId(id);
            return offlineOrderDao.delete(offlineOrderModel);
        } catch (SQLException e) {
            Log.e(TAG, "deleteOrderById: ",  e);
            return 0;
        }
    }

    /**
     * Returns every stored order, or null when the query fails.
     */
    public List<OfflineOrderModel> getOfflineOrders() {
        try {
            return offlineOrderDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A DeleteBuilder with no where clause removes all rows in one statement, instead of loading
     * them and deleting them one by one.
     */
    public void deleteAll() {
        try {
            DeleteBuilder<OfflineOrderModel, Integer> deleteBuilder = offlineOrderDao.deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "deleteAll: ", e);
        }
    }
}
