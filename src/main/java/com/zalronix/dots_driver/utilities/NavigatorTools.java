package com.zalronix.dots_driver.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.OrderModel;

/**
 * Brings the app's main screen to the front, for example while the driver is in a navigation app.
 */
public class NavigatorTools {
    private Runnable stopNavigatorCheck = null;
    /**
     * Created on the thread that first loads this class, which must have a Looper.
     */
    private static final Handler handler = new Handler();
    private boolean appInFront = false;

    public static void bringAppFrontOlderSDK(Context context, Object orderModelObj) {
        try {

            Intent intent = new Intent(context, NavigationDrawerActivity.class);
            if (orderModelObj != null) {
                OrderModel orderModel = (OrderModel) orderModelObj;
                intent.putExtra("orderModel", orderModel);
            }


            // Main action with the launcher category and a new task, so an app already running is
            // brought forward rather than launched as a fresh copy.
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            context.startActivity(intent);

        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(context).getUser());
        }
    }


    public static void bringAppFront(Context context, Object orderModelObj) {
        try {
            bringAppFrontOlderSDK(context, orderModelObj);
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(context).getUser());
            e.printStackTrace();
        }

    }

    public void stopNavigatorBringAppForward(Context context) {


        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);



            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");


            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);


            context.startActivity(intent);
            // Checks 1.5 seconds after opening the maps activity whether the app has come back to
            // the front; each call brings it forward once.
            appInFront = false;
            handler.postDelayed(getStopNavigatorCheck(context), 1500);


        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(context).getUser());
            Log.e("NAVIGATION TOOLS", "", e);
        }

    }

    /**
     * The runnable belongs to this instance, so it keeps the context from this instance's first
     * call.
     */
    private synchronized Runnable getStopNavigatorCheck(final Context ctx) {
        if (stopNavigatorCheck == null) {
            stopNavigatorCheck = new Runnable() {
                @Override
                public void run() {

                    // The app is brought forward once per call, and appInFront then stays true, so
                    // the runnable posted again after that does nothing.
                    if (!appInFront) {
                        bringAppFront(ctx, null);
                        handler.postDelayed(stopNavigatorCheck, 1500);
                        appInFront = true;

                    }

                }
            };
        }
        return stopNavigatorCheck;
    }


}
