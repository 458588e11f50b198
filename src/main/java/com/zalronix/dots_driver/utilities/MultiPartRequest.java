/*
 * The constructor builds the httpmime entity once from the StringBody map, so the boundary it
 * picks is fixed for the request and shared by getBodyContentType and getBody. Volley asks for
 * both when sending. parseNetworkResponse then decodes the reply to a String, which
 * deliverResponse hands to the listener.
 */
package com.zalronix.dots_driver.utilities;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * multipart/form-data POST built with httpmime: one part per StringBody.
 * The reply body is delivered as text.
 */
public class MultiPartRequest extends Request<String> {
    private final Response.Listener<String> listener;
    private final HttpEntity entity;

    /**
     * @param file not sent; every caller passes null
     * @param filePartName not sent; every caller passes null
     */
    public MultiPartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            File file, String filePartName, Map<String, StringBody> stringParts) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // A null map yields a multipart body with no parts.
        if (stringParts != null) {
            for (Map.Entry<String, StringBody> entry : stringParts.entrySet()) {
                // One part per entry, in the map's iteration order, so use an ordered map when the
                // server cares about part order.
                builder.addPart(entry.getKey(), entry.getValue());
            }
        }
        entity = builder.build();
    }

    @Override
    public String getBodyContentType() {
        // Includes the boundary parameter, which must match the one written by getBody; both read
        // the same entity.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Writes into memory. On IOException the error is logged, and whatever bytes were
            // already written are sent.
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset falls back to the platform default rather than failing the
            // request.
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
