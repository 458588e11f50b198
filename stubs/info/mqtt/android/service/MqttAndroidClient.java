// Stand-in for the Android MQTT service library's MqttAndroidClient (that library is not served
// here): hands each call on to Eclipse Paho's MqttAsyncClient and reports back on the main thread.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

    private static final String TAG = "MqttAndroidClient";

    private final MqttAsyncClient client;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The context and ackType are ignored; Paho runs in this process with in-memory persistence,
     * instead of through the Android background service the MQTT service library binds to.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (callback instanceof MqttCallbackExtended) main.post(() -> ((MqttCallbackExtended) callback).connectComplete(reconnect, serverURI));
            }

            @Override
            public void connectionLost(Throwable cause) {
                main.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Paho acknowledges the message when this method returns, so the app handles it
                // after the ack. Exceptions from the callback are only logged, whereas Paho shuts
                // the client down when messageArrived throws.
                main.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        Log.e(TAG, "messageArrived: ", e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                main.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    /** Failures, including those Paho throws at once, reach the listener's onFailure. */
    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        IMqttActionListener listener = onMain(callback);
        try {
            return client.connect(options, userContext, listener);
        } catch (MqttException e) {
            listener.onFailure(null, e);
            return null;
        }
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) {
        IMqttActionListener listener = onMain(callback);
        try {
            return client.subscribe(topic, qos, userContext, listener);
        } catch (MqttException e) {
            listener.onFailure(null, e);
            return null;
        }
    }

    public IMqttToken unsubscribe(String topic) {
        try {
            return client.unsubscribe(topic);
        } catch (MqttException e) {
            Log.w(TAG, "unsubscribe: ", e);
            return null;
        }
    }

    public IMqttToken disconnect() {
        try {
            return client.disconnect();
        } catch (MqttException e) {
            Log.w(TAG, "disconnect: ", e);
            return null;
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public String getServerURI() {
        return client.getServerURI();
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        client.setBufferOpts(bufferOpts);
    }

    private IMqttActionListener onMain(IMqttActionListener listener) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                if (listener != null) main.post(() -> listener.onSuccess(token));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                if (listener != null) main.post(() -> listener.onFailure(token, exception));
            }
        };
    }
}
