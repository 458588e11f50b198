/*
 * ORMLite maps this class to the notifications table. It has no setters, so its fields are filled
 * only reflectively, as ORMLite does when it reads rows.
 */
package com.zalronix.dots_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message of the driver's notifications list, as sent by get_driver_notifications.
 */
@DatabaseTable(tableName = "notifications")
public class NotificationModel {

    /**
     * ORMLite assigns this on insert, so a fresh object holds 0 until it is created.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String body;

    /**
     * GMT, dd-MM-yyyy HH:mm:ss.
     */
    @DatabaseField
    private String timeStamp;

    public NotificationModel() {
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
