/*
 * Stores customer locations through an ORMLite DAO that the constructor fetches once from the
 * DatabaseManager helper. Every method catches SQLException, prints the stack trace and then
 * returns 0 or null, or does nothing, so callers never handle a checked exception. Bulk deletions
 * are made one row at a time through delete.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.CustomerLocation;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CustomerLocationRepository {

    /**
     * Set only by the constructor, and shared by every method for all reads and writes.
     */
    private Dao<CustomerLocation, Integer> customerLocationDao;

    public CustomerLocationRepository(Context context){
        try {
            customerLocationDao = new DatabaseManager().getHelper(context).getCustomerLocationDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(CustomerLocation location){
        try {
            return customerLocationDao.create(location);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Inserts the items in list order. The first SQLException ends the loop, so the items after
     * the failing one are not attempted.
     */
    public int create(List<CustomerLocation> locations){
        try {
            for (CustomerLocation location : locations) {
                customerLocationDao.create(location);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Matches on the clientCode column and takes only the first matching row. If several rows
     * share a code, one call removes just one of them.
     */
    public void deleteByClientCode(String clientCode){
        try {
            CustomerLocation customerLocation = customerLocationDao.queryBuilder()
                    .where()
                    .eq("clientCode", clientCode)
                    .queryForFirst();
            delete(customerLocation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int delete(CustomerLocation location){
        try {
            return customerLocationDao.delete(location);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<CustomerLocation> getAll(){
        try {
            return customerLocationDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads every row and then deletes each one with its own DAO call. A failure on one row is
     * caught inside delete, so the loop carries on.
     */
    public void deleteAll() {
        try {
            List<CustomerLocation> locations = customerLocationDao.queryForAll();
            for (CustomerLocation location : locations) {
                delete(location);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips any model whose id is 0 or less. For example, the ids 3, 0, 7 delete the rows 3 and 7.
     */
    public void deleteAll(List<CustomerLocation> customerLocationModels) {
        for (CustomerLocation location : customerLocationModels) {
            if (location.getId() > 0){
                delete(location);
            }
        }
    }
}
