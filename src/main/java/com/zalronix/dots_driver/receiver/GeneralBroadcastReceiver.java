/*
 * Starts location tracking when the device finishes booting, and stops it when it receives the
 * STOP_LOCATION_SERVICE action. On boot it passes LocationUpdatesService to
 * Helper.startOrScheduleLocationService if Helper.checkPlayServices passes, and
 * LocationManagerService if it does not. Any other action is ignored.
 */
package com.zalronix.dots_driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.services.LocationManagerService;
import com.zalronix.dots_driver.services.LocationUpdatesService;
import com.zalronix.dots_driver.utilities.Helper;

public class GeneralBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            String action = intent.getAction();
            Log.d("added: ", "*****! boot completed: " + action);
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.d("added: ", "*****! before start service: " + action);

                if (Helper.checkPlayServices(context, true))
                    Helper.startOrScheduleLocationService(context, LocationUpdatesService.class);
                else
                    Helper.startOrScheduleLocationService(context, LocationManagerService.class);

                Log.d("added: ", "*****! after start service: " + action);

            } else if (action.equals("STOP_LOCATION_SERVICE")) {
                // Both services are stopped because either may be the one running, depending on
                // the boot-time choice.
                context.stopService(new Intent(context, LocationUpdatesService.class));
                context.stopService(new Intent(context, LocationManagerService.class));
            }
        } catch (Exception ex) {
            // Any exception, for example from a null action, is reported together with the stored
            // user, so the receiver does not crash.
            Helper.reportException(ex,new UserRepository(context).getUser());
        }
    }

}
