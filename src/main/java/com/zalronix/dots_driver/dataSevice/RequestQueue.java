/*
 * Keeps one process-wide Volley request queue plus an image loader backed by a memory-then-disk
 * bitmap cache. getInstance builds the single instance on its first call and keeps that call's
 * context in a static field. The constructor creates the queue through getRequestQueue before
 * handing it to the ImageLoader. Requests added through addToRequestQueue get a fixed timeout and
 * retry policy, and resetRequestQueue stops the current queue and creates a new one.
 */
package com.zalronix.dots_driver.dataSevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.zalronix.dots_driver.utilities.DiskLruImageCache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueue {
    private static RequestQueue mInstance;
    private com.android.volley.RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private static Context mCtx;

    /**
     * 1000 * 60 = 60000 ms, the first-attempt timeout given to every queued request.
     */
    private int MY_SOCKET_TIMEOUT_MS = 1000 * 60; // 60 sec request timeout

    private RequestQueue(Context context) {
        mCtx = context;

        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {

                    // LruCache counts entries by default, so this holds at most 20 bitmaps
                    // whatever their byte size.
                    private LruCache<String, Bitmap> memoryCache = new LruCache<>(20);// popular images still in memory
                    private DiskLruImageCache diskCache = new DiskLruImageCache(mCtx, "image-cache", 10 * 1000 * 1000, Bitmap.CompressFormat.PNG, 100);


                    @Override
                    public Bitmap getBitmap(String url) {

                        try {
                            //Check if url is Cached
                            Bitmap bitmap = memoryCache.get(String.valueOf(url.hashCode()));
                            if (bitmap == null && diskCache != null) {
                                bitmap = diskCache.getBitmap(String.valueOf(url.hashCode()));
                            }
                            return bitmap;
                        } catch (NullPointerException e) {
                            throw new IllegalStateException("Disk Cache Not initialized");
                        }
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {

                        try {
                            memoryCache.put(String.valueOf(url.hashCode()), bitmap);
                            if (diskCache != null) diskCache.putBitmap(String.valueOf(url.hashCode()), bitmap);
                        } catch (NullPointerException e) {
                            throw new IllegalStateException("Disk Cache Not initialized");
                        }
                    }
                });
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized RequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueue(context);
        }
        return mInstance;
    }

    /**
     * Stops the old queue, so its dispatcher threads end (requests still waiting there are
     * dropped), and replaces it with a new one.
     */
    public void resetRequestQueue() {

        mRequestQueue.stop();
        mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
    }

    public com.android.volley.RequestQueue getRequestQueue() {

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {

        // Volley adds timeout times multiplier to the timeout on each retry, so with 1.0 the first
        // attempt waits 60000 ms and the single retry 120000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1.0f)); // One retry, no backoff growth
        getRequestQueue().add(req);

    }

    public ImageLoader getImageLoader() {
        return mImageLoader;

    }
}
