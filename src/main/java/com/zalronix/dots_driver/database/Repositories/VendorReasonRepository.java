/*
 * Wraps the ORMLite DAO for VendorReason rows and offers one upsert and two reads: all rows, or
 * only the rows whose vendor_id column matches. Every method catches SQL errors and logs or prints
 * them.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.models.VendorReason;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VendorReasonRepository {

    public static String TAG = "VendorReasonRepository";
    private Dao<VendorReason,Integer> vendorReasonDao;

    public VendorReasonRepository(Context context) {
        try {
            DatabaseManager databaseManager = new DatabaseManager();
            this.vendorReasonDao = databaseManager.getHelper(context).getVendorReasonDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
    public void createOrUpdate(VendorReason object) {
        try {
            vendorReasonDao.createOrUpdate(object);
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }

    }

    /**
     * Returns null, not an empty list, when the query fails, so callers must check for null.
     */
    public List<VendorReason> getReasons() {
        try {
            return vendorReasonDao.queryForAll();
        } catch(SQLException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Filters on the vendor_id column; an unknown id and a failed query both give an empty list.
     */
    public List<VendorReason> getReasonsById(int vendorId) {
        try {
            return vendorReasonDao.queryBuilder().where().eq("vendor_id", vendorId).query();
        } catch(SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

    }
}
