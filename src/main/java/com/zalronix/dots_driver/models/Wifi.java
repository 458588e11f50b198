/*
 * Holds one scanned wireless network: SSID, BSSID, MAC and IP address, and signal level. Identity
 * depends on the BSSID alone, so equals and hashCode treat two scans of the same access point as
 * one entry, for example in a set.
 */
package com.zalronix.dots_driver.models;

public class Wifi {

    private String SSID;
    private String BSSID;
    private String macAddress;
    private String ipAddress;
    private int level;

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // isAssignableFrom accepts subclasses too, so a subclass instance can equal a plain Wifi
        // with the same BSSID.
        if (!Wifi.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final Wifi other = (Wifi) obj;
        return BSSID.equals(other.BSSID);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Only BSSID feeds the hash, which matches equals; a null BSSID contributes 0 and gives 53
        // * 3 = 159.
        hash = 53 * hash + (this.BSSID != null ? this.BSSID.hashCode() : 0);
        return hash;
    }
}
