/*
 * Stores location records through an ORMLite DAO that the constructor gets from the
 * DatabaseManager helper. It supports creating, updating, deleting, reading by id and reading all
 * rows, with or without ascending order on a given column. The single-row methods catch
 * SQLException and return 0 or null. InsertLocations instead reports other exceptions through
 * Helper.reportException.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.LocationModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class LocationRepository {
    private Dao<LocationModel, Integer> locationDao;

    public LocationRepository(Context context) {
        try {
            locationDao = new DatabaseManager().getHelper(context).getLocationDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(LocationModel model){
        try {
            return locationDao.create(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes the model's fields to the row with the same id. It returns the number of rows
     * changed, or 0 when the write throws.
     */
    public int update(LocationModel model){
        try {
            return locationDao.update(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delete(LocationModel model){
        try {
            return locationDao.delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Looks up the row by its id through the DAO and returns null when no row has that id or the
     * query fails.
     */
    public LocationModel getById(int id){
        try {
            return locationDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Filters on the id column with a query builder and takes the first match. With no match,
     * queryForFirst gives null.
     */
    public LocationModel getLocationById(int id){
        try {
            return locationDao.queryBuilder().where().eq("id",id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<LocationModel> getAll(){
        try {
            return locationDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The field string is passed as the column to sort on, and true asks for ascending order. For
     * example, "id" returns the rows from the lowest id to the highest.
     */
    public List<LocationModel> getAllOrderBy(String field){
        try {
            QueryBuilder<LocationModel, Integer> queryBuilder = locationDao.queryBuilder();
            queryBuilder.orderBy(field,true);

            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches all rows and then deletes each one through delete, so each row has its own DAO call.
     */
    public void deleteAll() {
        try {
            List<LocationModel> models = locationDao.queryForAll();
            for (LocationModel model : models) {
                delete(model);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the DAO directly rather than delete, so the first SQLException ends the loop and the
     * later models stay in the table.
     */
    public void deleteAllInList(List<LocationModel> LocationModels) {
        try {
            for (LocationModel model : LocationModels) {
                locationDao.delete(model);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts each location through create, which catches SQLException itself. A failed insert
     * therefore still lets the method return true. Only other exceptions, such as a null list,
     * reach this catch and give false.
     */
    public boolean InsertLocations(List<LocationModel> locations) {
        try {
            int count = locations.size();
            for (int i = 0; i < count; i++) {
                LocationModel location = locations.get(i);
                create(location);
            }
            return true;
        } catch (Exception e) {
            Helper.reportException(e);
            e.printStackTrace();
            return false;
        }
    }



}
