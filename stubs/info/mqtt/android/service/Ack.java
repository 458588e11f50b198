// Stand-in for the Android MQTT service library's Ack (that library is not served here).
package info.mqtt.android.service;

public enum Ack { AUTO_ACK }
