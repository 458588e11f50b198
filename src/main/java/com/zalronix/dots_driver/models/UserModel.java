package com.zalronix.dots_driver.models;

import android.content.Context;
import android.preference.PreferenceManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalronix.dots_driver.utilities.ConstantStrings;

import java.util.Date;

/**
 * The logged-in driver, filled from the "driver" object of the login reply. Only one row is kept.
 */
@DatabaseTable(tableName = "user")
public class UserModel {

    /**
     * The driver id given by the server, compared with the driver ids of pushes.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * There is no setter, so the token changes only when the whole row is filled or read back.
     */
    @DatabaseField
    private String token;

    @DatabaseField
    private String nameEn;

    @DatabaseField
    private String nameAr;

    @DatabaseField
    private String phoneNumber;

    /**
     * Seconds an express offer stays on screen before it times out.
     */
    @DatabaseField
    private int notificationTtl;

    @DatabaseField
    private String carrierNameEn;

    @DatabaseField
    private String carrierNameAr;

    @DatabaseField
    private String carrierLogo;

    @DatabaseField
    private String carrierEmail;

    @DatabaseField
    private String carrierPhone;

    @DatabaseField
    private String carrierDescription;

    /**
     * Set from the carrier lookup, not from the login reply.
     */
    @DatabaseField
    private String baseUrl;

    @DatabaseField
    private String carrierType;

    /**
     * Last known position of the driver, kept by the location services.
     */
    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a long column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date locationDate;

    /**
     * NORMAL, MAP or OLD, the way the last customer location was taken.
     */
    @DatabaseField
    private String locationType;

    /**
     * ORMLite needs this no-argument constructor to rebuild the row from the table.
     */
    public UserModel() {
    }

    public int getId() {
        return id;
    }

    /**
     * The id is the primary key. After it changes, an update targets the row with the new id, not
     * the one read.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameAr() {
        return nameAr;
    }

    public void setNameAr(String nameAr) {
        this.nameAr = nameAr;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Reads 0 when the value was never filled.
     */
    public int getNotificationTtl() {
        return notificationTtl;
    }

    /**
     * Arabic name when the app language (the LANG preference) is Arabic, English otherwise.
     */
    public String getCarrierName(Context context) {
        // "en" is the default when no language was chosen. Any value other than exactly "ar" gives
        // the English name.
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(ConstantStrings.LANG, "en");
        if (lang.equals("ar")) return carrierNameAr;
        return carrierNameEn;
    }

    public String getCarrierLogo() {
        return carrierLogo;
    }

    public String getCarrierEmail() {
        return carrierEmail;
    }

    public String getCarrierPhone() {
        return carrierPhone;
    }

    public String getCarrierDescription() {
        return carrierDescription;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getLocationDate() {
        return locationDate;
    }

    public void setLocationDate(Date locationDate) {
        this.locationDate = locationDate;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }
}
