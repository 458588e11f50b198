/*
 * Shows a floating button over other apps while the service runs. Tapping it removes the button
 * and brings the app's main screen forward with the order from the latest start intent. onCreate
 * starts a home-key watcher that stops the service, adds the view to the window manager, and then
 * attaches the click listener. onStartCommand only records the order. onDestroy stops the watcher
 * and removes the view if it is still shown. The shared logo field becomes null once the view is
 * removed, so neither path removes it twice.
 */
package com.zalronix.dots_driver.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.HomeWatcher;
import com.zalronix.dots_driver.utilities.NavigatorTools;

public class NavigatorMenuService extends Service {
    private WindowManager windowManager;
    private View logo;
    /**
     * Replaced by every start intent. It is null until a start carries the "orderModel" extra, and
     * a tap then opens the app without an order.
     */
    private OrderModel orderModel;
    private HomeWatcher mHomeWatcher;


    @Override
    public void onCreate() {

        super.onCreate();

        try{
            mHomeWatcher = new HomeWatcher(this);
            mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    // Stopping the service runs onDestroy, which removes the overlay.
                    stopSelf();
                }

                @Override
                public void onHomeLongPressed() {

                }
            });

            mHomeWatcher.startWatch();

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // A new instance starts with logo null, so the view is inflated and added once per
            // service creation.
            if (logo == null) {
                logo = inflater.inflate(R.layout.navigator_menu, null);
                logo.findViewById(R.id.navigation_home).setVisibility(View.VISIBLE);
                WindowManager.LayoutParams params;
                // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over
                // other apps; older releases use TYPE_PHONE.
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and
                // FLAG_NOT_TOUCH_MODAL passes touches outside the button to other windows.
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);

                // Pinned to the left edge, vertically centred, 20 pixels in from that edge.
                params.gravity = Gravity.LEFT | Gravity.CENTER;
                params.x = 20;
                windowManager.addView(logo, params);
            }


            // Runs only if inflating and adding the view succeeded; otherwise the catch skips it
            // and the service keeps running with no listener.
            setNavigationButtons();
        }catch (Exception e){
            Helper.reportException(e,new UserRepository(this).getUser());
            e.printStackTrace();
        }



    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            orderModel = (OrderModel) intent.getSerializableExtra("orderModel");
        }


        // START_NOT_STICKY: if the system kills the service, it is not recreated.
        return Service.START_NOT_STICKY;


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Kept in its own try so that a watcher failure still reaches the finally block that
            // removes the overlay.
            mHomeWatcher.stopWatch();
        }catch (Exception e){
            Helper.reportException(e,new UserRepository(this).getUser());
            e.printStackTrace();
        }finally {
            try {
                if (logo != null) windowManager.removeView(logo);

            }catch (Exception e){
                Helper.reportException(e,new UserRepository(this).getUser());
                e.printStackTrace();
            }

        }
    }

    private void setNavigationButtons() {

        try {
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the view is removed; the service keeps running until home is pressed or
                    // it is stopped.
                    hideChatHeads();
                    NavigatorTools.bringAppFront(NavigatorMenuService.this,orderModel);
                }
            });


        }catch (Exception e){
            Helper.reportException(e,new UserRepository(this).getUser());
            e.printStackTrace();
        }

    }

    private void hideChatHeads() {
        // The null check makes a second call do nothing, and onDestroy's own check relies on logo
        // being cleared here.
        if (logo != null) {
            windowManager.removeView(logo);
            logo = null;
        }
    }

}
