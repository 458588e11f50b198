/*
 * Stores notification models through an ORMLite DAO. It offers plain inserts, insert-or-update,
 * updates, deletes, lookup by id and full reads with or without ordering. Create paths log
 * failures with Log.e under TAG, and the rest print the stack trace. The list reads return an
 * empty list on failure rather than null, so callers can iterate the result directly.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.NotificationModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NotificationsRepository {

    /**
     * Used as the Log.e tag, taken from the class's simple name.
     */
    public static String TAG = NotificationsRepository.class.getSimpleName();

    private Dao<NotificationModel, Integer> notificationDao;

    public NotificationsRepository(Context context){
        try {
            notificationDao = new DatabaseManager().getHelper(context).getNotificationDao();
        } catch (SQLException e) {
            Log.e(TAG, "NotificationsRepository: ", e);
        }
    }

    public int create(NotificationModel notification){
        try {
            return notificationDao.create(notification);
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
            return 0;
        }
    }

    /**
     * Inserts the notifications in order. A SQLException stops the loop and is logged, and the
     * notifications after it are skipped.
     */
    public void create(List<NotificationModel> notifications){
        try {
            for (NotificationModel notification : notifications) {
                notificationDao.create(notification);
            }
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
        }
    }

    /**
     * ORMLite updates the row when one already exists with the model's id and inserts it
     * otherwise. So calling this twice with the same model leaves one row.
     */
    public void createOrUpdate(NotificationModel notification){
        try {
            notificationDao.createOrUpdate(notification);
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    /**
     * Runs insert-or-update on each notification in turn. The first failure is logged and ends the
     * loop.
     */
    public void createOrUpdate(List<NotificationModel> notifications){
        try {
            for (NotificationModel notification : notifications) {
                notificationDao.createOrUpdate(notification);
            }
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    public int update(NotificationModel notification){
        try {
            return notificationDao.update(notification);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delete(NotificationModel notification){
        try {
            return notificationDao.delete(notification);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads every row and then deletes each one through delete, one DAO call per row.
     */
    public void deleteAll() {
        try {
            List<NotificationModel> models = notificationDao.queryForAll();
            for (NotificationModel model : models) {
                delete(model);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row with the given id, or null when none exists or the lookup throws.
     */
    public NotificationModel getById(int id) {
        try {
            return notificationDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<NotificationModel> getAll(){
        try {
            return notificationDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Sorts by the given column, ascending when isAscending is true and descending when it is
     * false. On failure it gives an empty list.
     */
    public List<NotificationModel> getAllOrderBy(String column, boolean isAscending){
        try {
            QueryBuilder<NotificationModel, Integer> queryBuilder = notificationDao.queryBuilder();
            queryBuilder.orderBy(column, isAscending);

            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
