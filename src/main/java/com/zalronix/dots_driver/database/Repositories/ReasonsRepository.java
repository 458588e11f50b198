/*
 * Wraps the ORMLite DAO for ReasonModel rows, which the constructor fetches once from the database
 * helper, and offers insert, upsert, update, delete and query calls. Every method catches
 * SQLException itself, logs or prints it, and returns 0, null or an empty list, so callers never
 * receive the exception. getReasons picks the reason list for an order status, and getAll returns
 * every reason grouped by type.
 */
package com.zalronix.dots_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.dots_driver.database.DatabaseManager;
import com.zalronix.dots_driver.enums.OrderStatus;
import com.zalronix.dots_driver.models.ReasonModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReasonsRepository {

    public static String TAG = "ReasonsRepository";
    /**
     * Stays null when the constructor's lookup fails, because that error is only logged.
     */
    private Dao<ReasonModel,Integer> reasonDao;

    public ReasonsRepository(Context context) {
        try {
            DatabaseManager databaseManager = new DatabaseManager();
            this.reasonDao = databaseManager.getHelper(context).getReasonDao();
        } catch (SQLException e) {
            Log.e(TAG, "ReasonsRepository: ",e );
        }
    }


    /**
     * Returns the row count ORMLite reports for the insert, or 0 when the insert throws.
     */
    public int create(ReasonModel reason) {
         try {
             return reasonDao.create(reason);
         } catch (SQLException e) {
             Log.e(TAG, "create: ",e);
             return 0;
         }

    }
    /**
     * Inserts the items in list order; the first failure ends the loop, so earlier items stay
     * inserted and later ones are skipped.
     */
    public void create(List<ReasonModel> list) {
        try {
            for (ReasonModel item : list) {
                reasonDao.create(item);
            }
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
        }

    }


    public void createOrUpdate(ReasonModel object) {
        try {
            reasonDao.createOrUpdate(object);
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }

    }
    public void createOrUpdate(List<ReasonModel> list) {
        try {
            for (ReasonModel item : list) {
                reasonDao.createOrUpdate(item);
            }
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    /**
     * Returns the number of rows changed; 0 means either no matching row or an SQL error, and
     * callers cannot tell these apart.
     */
    public int update(ReasonModel reason) {
        try {
            return reasonDao.update(reason);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }
    public int delete(ReasonModel reason) {
        try {
            return reasonDao.delete(reason);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Loads every row, then deletes each one through delete, which swallows its own errors, so one
     * failed row does not stop the rest.
     */
    public void deleteAll(){
        try {
            List<ReasonModel> all =  reasonDao.queryForAll();
            for (ReasonModel item:all
            ) {
                this.delete(item);
            }
        }catch (SQLException e){
            e.printStackTrace();
        }

    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public ReasonModel getById(int localId) {
        try {
            return reasonDao.queryForId(localId);
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * orderStatus must not be null, because equals is called on it and only SQLException is
     * caught. REFUSED yields REFUSED-type reasons, and every other status yields
     * NOT_DELIVERED-type reasons.
     */
    public List<ReasonModel> getReasons(OrderStatus orderStatus) {
            try {
                if(orderStatus.equals(OrderStatus.REFUSED)) {
                    return reasonDao.queryBuilder().orderBy("nameEN", true).where()
                            .eq("type", ReasonModel.REFUSED).query();
                }else {
                    // "Other" is appended last, after the alphabetically sorted reasons
                    List<ReasonModel> reasonModels = reasonDao.queryBuilder().orderBy("nameEN", true).where()
                            .eq("type", ReasonModel.NOT_DELIVERED).and()
                            .ne("nameEN", "Other").query();
                    // Example: NOT_DELIVERED reasons Weather, Other and Address come back as
                    // Address, Weather, Other.
                    reasonModels.addAll(reasonDao.queryBuilder().orderBy("nameEN", true).where()
                    .eq("type", ReasonModel.NOT_DELIVERED).and().eq("nameEN", "Other").query());
                    return reasonModels;
                }
            } catch(SQLException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

    public List<ReasonModel> getAll() {
        try {

           // Sorts by type first, then by nameEN within each type, both ascending.
           return reasonDao.queryBuilder().orderBy("type", true).orderBy("nameEN", true).query();

        } catch(SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
