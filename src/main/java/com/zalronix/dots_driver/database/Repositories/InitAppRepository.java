/*
 * Keeps the app's initial model rows through an ORMLite DAO. getInitAppModel treats the first
 * stored row as the one to use. Each method catches SQLException, prints it and returns 0, null or
 * nothing.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.InitAppModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class InitAppRepository {
    private Dao<InitAppModel, Integer> initAppDao;

    public InitAppRepository(Context context) {
        try {
            initAppDao = new DatabaseManager().getHelper(context).getInitAppDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(InitAppModel model) {
        try {
            return initAppDao.create(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Creates the items in list order. The first SQLException leaves the remaining items
     * uncreated.
     */
    public int create(List<InitAppModel> items) {
        try {
            for (InitAppModel item : items) {
                initAppDao.create(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int delete(InitAppModel model) {
        try {
            return initAppDao.delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<InitAppModel> getAll(){
        try {
            return initAppDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives element 0 of queryForAll when the table has at least one row. It gives null when the
     * table is empty or the query throws.
     */
    public InitAppModel getInitAppModel(){
        try {
            if (initAppDao.queryForAll().size() > 0){
                return initAppDao.queryForAll().get(0);
            }else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads every row and then removes each one through delete, one DAO call per row.
     */
    public void deleteAll() {
        try {
            List<InitAppModel> models = initAppDao.queryForAll();
            for (InitAppModel model : models) {
                delete(model);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
