/*
 * Keeps dashboard records in one table through an ORMLite DAO and treats the first row that
 * queryForAll returns as the current dashboard. Writes and reads catch SQLException, print it and
 * return 0 or null instead of throwing.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.DashboardModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class DashboardRepository {
    private Dao<DashboardModel, Integer> dashboardDao;

    public DashboardRepository(Context context) {
        try {
            dashboardDao = new DatabaseManager().getHelper(context).getDashboardDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(DashboardModel model){
        try {
            return dashboardDao.create(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Inserts the items in order. A SQLException stops the loop, so the items after the failing
     * one are not inserted.
     */
    public int create(List<DashboardModel> items) {
        try {
            for (DashboardModel item : items) {
                dashboardDao.create(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int delete(DashboardModel model){
        try {
            return dashboardDao.delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<DashboardModel> getAll() {

        try {
            return dashboardDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns element 0 of queryForAll when at least one row exists. It returns null for an empty
     * table and also when the query fails, so callers must check for null.
     */
    public DashboardModel getDashboard(){
        try {
            if (dashboardDao.queryForAll().size() > 0){
                return dashboardDao.queryForAll().get(0);
            }else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads all rows and then deletes them one at a time through delete.
     */
    public void deleteAll() {
        try {
            List<DashboardModel> models = dashboardDao.queryForAll();
            for (DashboardModel model : models) {
                delete(model);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the models with an id above 0. For example, the ids 0 and 4 remove just row 4.
     */
    public void deleteAll(List<DashboardModel> dashboardModels) {
        for (DashboardModel dashboardModel : dashboardModels) {
            if (dashboardModel.getId() > 0){
                delete(dashboardModel);
            }
        }
    }
}
