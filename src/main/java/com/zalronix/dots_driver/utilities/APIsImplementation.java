/*
 * Requests a driving route estimate between two points from the Google Distance Matrix API and
 * parses the JSON into a GoogleApiResponse. The result goes to the caller's ResponseListener: the
 * response object when its status is OK, otherwise an error message.
 */
package com.zalronix.dots_driver.utilities;

import android.content.Context;

import com.zalronix.dots_driver.dataSevice.RequestQueue;
import com.zalronix.dots_driver.models.GoogleApi.GoogleApiResponse;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class APIsImplementation {
    /**
     * Error text used when a reply parses but is null or its status is not OK.
     */
    private static final String ERROR_MESSAGE = "Failed";

    /**
     * Each request ends in one of these calls: onResponse with the parsed GoogleApiResponse, or
     * onError with a message.
     */
    public interface ResponseListener {
        void onResponse(Object response);
        void onError(String message);
    }

    /**
     * This method returns the route information between origin lat lon to destination lat lon
     * in driving mode.
     * it takes departure time(the time that the driver request the route)
     * for better calculations.
     * */
    public static void getETA(Context context, double originLat, double originLong, double destLat, double destLong, final ResponseListener responseListener) {
        // Coordinates are added as Java's default double text, so an origin of 24.5, 46.7 becomes
        // origins=24.5,46.7.
        String params = "https://maps.googleapis.com/maps/api/distancematrix/json?"
                + "origins=" + originLat + "," + originLong
                + "&destinations=" + destLat + "," + destLong
                + "&departure_time=" + System.currentTimeMillis()
                + "&traffic_model=best_guess&mode=driving&key="
                + "YOUR_GOOGLE_API_KEY";


        GsonRequest<GoogleApiResponse> request = new GsonRequest<GoogleApiResponse>(params, GoogleApiResponse.class, null, false, new Response.Listener<GoogleApiResponse>() {
            @Override
            public void onResponse(GoogleApiResponse response) {


                // A reply counts as a success only when its status equals OK, ignoring case.
                if (response != null && response.getStatus().equalsIgnoreCase(ConstantStrings.OK)) {
                    responseListener.onResponse(response);
                } else {
                    responseListener.onError(ERROR_MESSAGE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network and parse failures pass on the VolleyError's localized message.
                responseListener.onError( error.getLocalizedMessage());

            }
        });
        // A 60-second timeout with one retry. With Volley's default multiplier of 1, the retry's
        // timeout doubles to 120 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Runs asynchronously on the shared queue; the listener is called later.
        RequestQueue.getInstance(context).addToRequestQueue(request);
    }


}
