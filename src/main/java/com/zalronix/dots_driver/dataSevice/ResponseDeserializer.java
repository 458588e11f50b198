/*
 * Parses a JSON response into a DataResponse, copying the top-level status, message and payload
 * entries.
 */
package com.zalronix.dots_driver.dataSevice;

import com.zalronix.dots_driver.models.DataResponse;
import com.zalronix.dots_driver.utilities.Helper;
import com.google.gson.Gson;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public class ResponseDeserializer {

    public ResponseDeserializer() {

    }

    @SuppressWarnings({"unused", "unchecked"})
    public DataResponse deserializeResponse(String jsonMessage) {

        DataResponse dataResponse = null;

        try {
            Gson gson = new Gson();
            // Gson yields nested objects as maps and numbers as doubles; malformed JSON, null
            // input (giving a null map) or a non-string status all land in the catch, which
            // reports the error and returns null.
            HashMap<String, Object> map = gson.fromJson(jsonMessage, HashMap.class);

            dataResponse = new DataResponse();
            dataResponse.setStatus((String) (map.get("status")));
            dataResponse.setMessage((String) (map.get("message")));
            dataResponse.setPayload(map.get("payload"));

        } catch (Exception e) {

            Helper.reportException(e);
            e.printStackTrace();
            return null;
        }

        return dataResponse;
    }

}
