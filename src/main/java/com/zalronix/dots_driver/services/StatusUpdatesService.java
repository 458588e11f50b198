/*
 * On each start with a working network, turns every queued offline change into an update model and
 * sends them all as one batch through Helper.updateOrderStatus. After success it queues the
 * signature uploads, trims the sent entries from the store and stops. The offlineOrders snapshot
 * taken at start is what both the batch and the signature loop walk, so the two stay in step.
 * Without a connection nothing is sent or removed.
 */
package com.zalronix.dots_driver.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.database.Repositories.OfflineOrderRepository;
import com.zalronix.dots_driver.database.Repositories.OrderRepository;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.interfaces.OnUpdateCallback;
import com.zalronix.dots_driver.models.OfflineOrderModel;
import com.zalronix.dots_driver.models.OrderModel;
import com.zalronix.dots_driver.models.OrderVolleyModel;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;
import com.zalronix.dots_driver.utilities.VolleyMultipartRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads status changes saved while offline, with the signatures captured with them, then clears
 * them from local storage once the server accepts them.
 */
public class StatusUpdatesService extends Service {
    OrderRepository orderRepository;
    OfflineOrderRepository offlineOrderRepository;
    List<OrderModel> orders = new ArrayList<>();
    /**
     * Snapshot of the offline queue taken by the latest onStartCommand.
     */
    List<OfflineOrderModel> offlineOrders = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("onCreate===", "onCreate");

        orderRepository = new OrderRepository(this);
        offlineOrderRepository = new OfflineOrderRepository(this);


        Helper.applyLanguage(getApplicationContext());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reloaded on every start, so each start works on the store as it is at that moment.
        orders = orderRepository.getOrders();
        offlineOrders = offlineOrderRepository.getOfflineOrders();

        try {

            // With no connection the queue is left untouched and stopSelf is not called.
            if (Helper.isNetworkConnected(this)) {
                List<OrderVolleyModel> volleyModels = new ArrayList<>();


                UserRepository userRepository = new UserRepository(this);
                UserModel userModel = userRepository.getUser();

                OrderVolleyModel orderVolleyModel;
                for (OfflineOrderModel offlineOrderModel : offlineOrders) {

                    // A change queued with what the driver entered goes up as it was made.
                    orderVolleyModel = offlineOrderModel.getStatusUpdate();
                    // An entry without a stored update is rebuilt from its id, status, reason id
                    // and status date, plus the user's saved latitude and longitude. The remaining
                    // arguments are empty, zero or null.
                    if (orderVolleyModel == null)
                    orderVolleyModel = new OrderVolleyModel(
                            offlineOrderModel.getId(),
                            offlineOrderModel.getStatus(),
                            offlineOrderModel.getReasonId(),
                            null,
                            0d,
                            userModel.getLatitude(),
                            userModel.getLongitude(),
                            "",
                            null,
                            null,offlineOrderModel.getStatusDate(),
                            true);

                    // One model per queued entry, in queue order, so volleyModels.size() is the
                    // number of entries sent, which the trimming below depends on.
                    volleyModels.add(orderVolleyModel);
                }

                Helper.updateOrderStatus(StatusUpdatesService.this ,null, volleyModels, new OnUpdateCallback() {
                    @Override
                    public void onChange() {
                        try {

                            // The signatures captured offline follow their delivered statuses.
                            for (OfflineOrderModel offlineOrderModel : offlineOrders) {
                                // Entries without a signature are skipped. Each upload is queued
                                // on its own, and its result is only logged; the queue is trimmed
                                // without waiting for it.
                                if (offlineOrderModel.getSignature() != null)
                                    uploadSignature(userModel, offlineOrderModel);
                            }
                            // The sent updates are cleared only after the batch succeeds; on failure
                            // they are kept for a retry. Updates queued while it was in flight come
                            // after them and stay queued.
                            List<OfflineOrderModel> queued = offlineOrderRepository.getOfflineOrders();
                            offlineOrderRepository.deleteAll();
                            // Example: if 3 entries were sent and the store now holds 5,
                            // subList(3, 5) re-creates the 2 newer ones; with nothing newer,
                            // subList(3, 3) is empty. If the store holds fewer entries than were
                            // sent, subList throws and the catch below reports it without stopping
                            // the service.
                            offlineOrderRepository.create(queued.subList(volleyModels.size(), queued.size()));

                            stopSelf();

                        } catch (Exception e) {
                            Log.e("Exception", "E");
                            Helper.reportException(e, userModel);
                        }
                    }

                    @Override
                    public void onFail() {
                        Log.e("ERROR", "ONFAILL");

                        // The queue is left as it was, so the next start sends the same entries
                        // again.
                        stopSelf();

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Stops the service with the queue unchanged.
            stopSelf();
        }
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;


    }

    private void uploadSignature(UserModel userModel, OfflineOrderModel offlineOrderModel) {
        // A multipart POST to the same path as BackendAPIs.POST_SAVE_ORDER_IMG, joined directly
        // onto the user's base URL.
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, userModel.getBaseUrl() + "mobile/driver_api/save_order_img",
                response -> Log.d("StatusUpdatesService", "signature uploaded"),
                error -> Log.e("StatusUpdatesService", "signature not uploaded", error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", userModel.getToken());
                // The token, the order id as text, and the fixed type "signature" are sent as the
                // text parts.
                params.put("orderId", "" + offlineOrderModel.getId());
                params.put("type", "signature");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The signature bytes go in the "image" part as a PNG file named cropped.png.
                params.put("image", new DataPart("cropped.png", offlineOrderModel.getSignature(), "image/png"));
                return params;
            }
        };
        // Added to the shared request queue; the method returns before the upload finishes.
        RequestQueue.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onDestroy() {


        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
