/*
 * Holds configuration values as an ORMLite row in the initApp table: each @DatabaseField member is
 * a column, while reasons, start, end and TAG live only in memory and are not stored. Besides
 * plain getters and setters, getStart and getEnd turn the stored time strings into Calendar values
 * for today. getWarehouseName and getWarehouseZone pick the Arabic or English text from the device
 * locale. The string constants come in two groups of three, and nothing in this class compares any
 * field against them.
 */
package com.zalronix.dots_driver.models;

import android.content.Context;
import android.util.Log;

import com.zalronix.dots_driver.utilities.Helper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.List;

@DatabaseTable(tableName = "initApp")
public class InitAppModel {
    public static final String ALWAYS_SCAN = "ALWAYS";
    public static final String SCHEDULED_SCAN = "SCHEDULED";
    public static final String NEVER_SCAN = "NEVER";
    public static final String SILENT = "SILENT";
    public static final String WARNING = "WARNING";
    public static final String FORCE = "FORCE";
    private String TAG = "InitAppModel";

    /**
     * generatedId lets ORMLite assign this key when the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private boolean mandatory;

    @DatabaseField
    private boolean update;

    @DatabaseField
    private String updateType;

    @DatabaseField
    private int scanInterval;

    @DatabaseField
    private int oldLocationInterval;

    @DatabaseField
    private int aliveInterval;

    @DatabaseField
    private double warehouseLatitude;

    @DatabaseField
    private double warehouseLongitude;

    private List<ReasonModel> reasons;

    @DatabaseField
    private String warehouseNameEn;

    @DatabaseField
    private String warehouseNameAr;

    @DatabaseField
    private String warehouseZoneEn;

    @DatabaseField
    private String warehouseZoneAr;

    @DatabaseField
    private String startTime;

    @DatabaseField
    private String endTime;

    /**
     * Not stored; getStart and getEnd overwrite these on every call, so a value set through
     * setStart or setEnd lasts only until the next getter call.
     */
    private Calendar start;
    private Calendar end;

    @DatabaseField
    private String scanBehavior;

    @DatabaseField
    private int arriveDistance;

    @DatabaseField
    private int failDistance;


    /**
     * ORMLite builds objects through this no-argument constructor when it reads rows.
     */
    public InitAppModel() {

    }

    /**
     * Sets every stored column in parameter order; reasons, start and end stay null.
     */
    public InitAppModel(int id, boolean mandatory, boolean update, String updateType, int scanInterval, int oldLocationInterval, int aliveInterval, double warehouseLatitude, double warehouseLongitude, String warehouseNameEn, String warehouseNameAr, String warehouseZoneEn, String warehouseZoneAr, String startTime, String endTime, String scanBehavior, int arriveDistance, int failDistance) {
        this.id = id;
        this.mandatory = mandatory;
        this.update = update;
        this.updateType = updateType;
        this.scanInterval = scanInterval;
        this.oldLocationInterval = oldLocationInterval;
        this.aliveInterval = aliveInterval;
        this.warehouseLatitude = warehouseLatitude;
        this.warehouseLongitude = warehouseLongitude;
        this.warehouseNameEn = warehouseNameEn;
        this.warehouseNameAr = warehouseNameAr;
        this.warehouseZoneEn = warehouseZoneEn;
        this.warehouseZoneAr = warehouseZoneAr;
        this.startTime = startTime;
        this.endTime = endTime;
        this.scanBehavior = scanBehavior;
        this.arriveDistance = arriveDistance;
        this.failDistance = failDistance;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public int getArriveDistance() { return arriveDistance; }

    public void setArriveDistance(int arriveDistance) { this.arriveDistance = arriveDistance; }

    public int getFailDistance() { return failDistance; }

    public void setFailDistance(int failDistance) { this.failDistance = failDistance; }

    public int getOldLocationInterval() {
        return oldLocationInterval;
    }

    public void setOldLocationInterval(int oldLocationInterval) {
        this.oldLocationInterval = oldLocationInterval;
    }

    public int getAliveInterval() {
        return aliveInterval;
    }

    public void setAliveInterval(int aliveInterval) {
        this.aliveInterval = aliveInterval;
    }

    public double getWarehouseLatitude() {
        return warehouseLatitude;
    }

    public double getWarehouseLongitude() {
        return warehouseLongitude;
    }

    public List<ReasonModel> getReasons() {
        return reasons;
    }

    public void setReasons(List<ReasonModel> reasons) {
        this.reasons = reasons;
    }

    public void setWarehouseLatitude(double warehouseLatitude) {
        this.warehouseLatitude = warehouseLatitude;
    }

    public void setWarehouseLongitude(double warehouseLongitude) {
        this.warehouseLongitude = warehouseLongitude;
    }

    public String getStartTime() { return startTime; }

    public void setStartTime(String startTime) { this.startTime = startTime; }

    public String getEndTime() { return endTime; }

    public void setEndTime(String endTime) { this.endTime = endTime; }

    public String getScanBehavior() { return scanBehavior; }

    public void setScanBehavior(String scanBehavior) { this.scanBehavior = scanBehavior; }

    public Calendar getStart() {
        // Starts from the current moment, so the date is today and the milliseconds are whatever
        // the clock shows.
        start = Calendar.getInstance();
        try {
            // Expects hours, minutes and seconds separated by colons: "08:30:15" gives today at
            // 08:30:15, since Integer.valueOf reads "08" as 8.
            String[] time = getStartTime().split(":");
            start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
            start.set(Calendar.MINUTE, Integer.valueOf(time[1]));
            start.set(Calendar.SECOND, Integer.valueOf(time[2]));
        } catch (Exception ex) {
            Helper.reportException(ex);
            Log.e(TAG, "getStart: ",ex );
        }
        return start;
    }

    public void setStart(Calendar start) { this.start = start; }

    public String getWarehouseNameEn() { return warehouseNameEn; }

    public void setWarehouseNameEn(String warehouseNameEn) { this.warehouseNameEn = warehouseNameEn; }

    public String getWarehouseNameAr() { return warehouseNameAr; }

    public void setWarehouseNameAr(String warehouseNameAr) { this.warehouseNameAr = warehouseNameAr; }

    public String getWarehouseZoneEn() { return warehouseZoneEn; }

    public void setWarehouseZoneEn(String warehouseZoneEn) { this.warehouseZoneEn = warehouseZoneEn; }

    public String getWarehouseZoneAr() { return warehouseZoneAr; }

    public void setWarehouseZoneAr(String warehouseZoneAr) { this.warehouseZoneAr = warehouseZoneAr; }

    public String getWarehouseName(Context context) {
        // Locale.getLanguage never returns null, so equals is safe to call here; only the code ar
        // picks the Arabic name, and every other language, including an empty one, gets the
        // English name.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("ar")) return  warehouseNameAr;
        return warehouseNameEn;
    }

    public String getWarehouseZone(Context context) {
        // Same rule as getWarehouseName, applied to the zone fields.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("ar")) return  warehouseZoneAr;
        return warehouseZoneEn;
    }

    public Calendar getEnd() {
        // Same parsing and failure handling as getStart, applied to endTime.
        end = Calendar.getInstance();
        try {
            String[] time = getEndTime().split(":");
            end.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
            end.set(Calendar.MINUTE, Integer.valueOf(time[1]));
            end.set(Calendar.SECOND, Integer.valueOf(time[2]));
        } catch (Exception ex) {
            Helper.reportException(ex);
            Log.e(TAG, "getEnd: ",ex );
        }
        return end;
    }

    public void setEnd(Calendar end) { this.end = end; }
}
