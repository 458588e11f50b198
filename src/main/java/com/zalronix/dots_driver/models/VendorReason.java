/*
 * A record for one vendor's reason text, stored in the vendor_reason table through ORMLite, with
 * Arabic and English versions of both the reason and its main reason. Each column takes its
 * field's name, because no column names are given.
 */
package com.zalronix.dots_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "vendor_reason")
public class VendorReason {

    @DatabaseField
    int vendor_id;

    /**
     * id = true makes reason_id the primary key, so ORMLite finds and updates rows by it; two
     * reasons with the same reason_id are one row. vendor_id is an ordinary column, so one vendor
     * can have many reasons.
     */
    @DatabaseField(id = true)
    int reason_id;

    @DatabaseField
    String reason_ar;

    @DatabaseField
    String reason_en;

    @DatabaseField
    String main_reason_en;

    @DatabaseField
    String main_reason_ar;

    public int getVendorId() {
        return vendor_id;
    }

    public void setVendorId(int id) {
        vendor_id = id;
    }

    public int getReasonId() {
        return reason_id;
    }

    public void setReasonId(int id) {
        reason_id = id;
    }

    public String getReasonAr() {
        return reason_ar;
    }

    public void setReasonAr(String ar) {
        reason_ar = ar;
    }

    public String getReasonEn() {
        return reason_en;
    }

    public void setReasonEn(String en) {
        reason_en = en;
    }

    public String getMainReasonEn() {
        return main_reason_en;
    }

    public void setMainReasonEn(String main_reason_en) {
        this.main_reason_en = main_reason_en;
    }

    public String getMainReasonAr() {
        return main_reason_ar;
    }

    public void setMainReasonAr(String main_reason_ar) {
        this.main_reason_ar = main_reason_ar;
    }

}
