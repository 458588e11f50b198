/*
 * Keeps one DatabaseHelper per DatabaseManager and asks OpenHelperManager for it only on the first
 * getHelper call; later calls return the same object, whatever context they pass.
 */
package com.zalronix.dots_driver.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Hands out the shared DatabaseHelper kept by ORMLite's OpenHelperManager.
 */
public class DatabaseManager {

    private DatabaseHelper databaseHelper = null;

    public DatabaseHelper getHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
