/*
 * ORMLite row for one reason. The id, the English and Arabic names and the type are columns;
 * selected has no column and reads false on every row loaded, because the no-arg constructor
 * leaves it at its default.
 */
package com.zalronix.dots_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A failure reason; type is the order status it leads to (REFUSED or NOT_DELIVERED).
 */
@DatabaseTable(tableName = "reasons")
public class ReasonModel {
    /**
     * The two type values. They are plain Strings, so compare getType() with them using equals.
     */
    public static String REFUSED = "REFUSED";
    public static String NOT_DELIVERED = "NOT_DELIVERED";

    /**
     * Primary key supplied by the caller rather than generated, so two reasons with the same id
     * map to one row.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String nameEN;

    @DatabaseField
    private String nameAR;

    @DatabaseField
    private String type;

    /**
     * Choice in the reasons list, not persisted.
     */
    private boolean selected;

    public ReasonModel() {
    }

    public ReasonModel(int id, String nameEN, String nameAR, String type, boolean selected) {
        this.id = id;
        this.nameEN = nameEN;
        this.nameAR = nameAR;
        this.type = type;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public String getNameEN() {
        return nameEN;
    }

    public String getNameAR() {
        return nameAR;
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
