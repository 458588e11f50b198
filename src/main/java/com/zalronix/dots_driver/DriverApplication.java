/*
 * Installs MultiDex as soon as the base context is attached, then applies the app language through
 * Helper when the application is created. If startup throws, the stored user is loaded so the
 * exception can be reported with it, and the error is logged instead of being rethrown.
 */
package com.zalronix.dots_driver;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.Locale;

public class DriverApplication extends Application {
    private static final String TAG = DriverApplication.class.getSimpleName();

    private Locale locale;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public void onCreate() {
        try {
            super.onCreate();
            Helper.applyLanguage(this);
        } catch (Exception e) {
            UserModel userModel = new UserRepository(this).getUser();
            Helper.reportException(e, userModel);
            Log.e(TAG, "onCreate: ",e );
        }
    }
}
