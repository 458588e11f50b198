/*
 * Wraps the ORMLite DAO for UserModel rows with create, update, delete and lookup calls, and
 * getUser treats the first stored row as the current user. Each method catches SQLException,
 * prints it and returns 0 or null.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.UserModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class UserRepository {

    private Dao<UserModel,Integer> driverDao;

    /**
     * On failure the error is only printed, and driverDao stays null.
     */
    public UserRepository(Context context) {
        try {
            DatabaseManager databaseManager = new DatabaseManager();
            this.driverDao = databaseManager.getHelper(context).getUserDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns ORMLite's inserted-row count, or 0 on an SQL error.
     */
    public int create(UserModel driver) {
        try {
            return driverDao.create(driver);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int update(UserModel driver) {
        try {
            return driverDao.update(driver);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int delete(UserModel driver) {
        try {
            return driverDao.delete(driver);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public UserModel getById(int localId) {
        try {
            return driverDao.queryForId(localId);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads all rows to check the size, then loads them again and returns index 0; returns null
     * when the table is empty or a query fails.
     */
    public UserModel getUser() {
        try {
            if (driverDao.queryForAll().size()>0){
                return driverDao.queryForAll().get(0);
            }else {
                return null;
            }
        } catch(SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
