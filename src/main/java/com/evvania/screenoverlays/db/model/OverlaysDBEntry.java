/*
 * Holds one row of the OVERLAYS table, with the table and column names, its single CREATE
 * statement and a field plus getter and setter for each column. Unlike the shape tables, OVERLAYS
 * has no foreign key and no index. Flags are kept as ints to match the INTEGER columns, and the
 * times are kept as raw strings.
 */
package com.evvania.screenoverlays.db.model;

import android.provider.BaseColumns;

/**
 * Row model for OVERLAYS. ALWAYS_ACTIVE, ACTIVATION_TIME and DEACTIVATION_TIME came with rev. 2;
 * the times are "HH:mm" text or NULL.
 */
public class OverlaysDBEntry implements BaseColumns {
    public static final String TABLE_NAME = "OVERLAYS";

    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_VISIBLE = "VISIBLE";
    public static final String COLUMN_Z_ORDER = "Z_ORDER";
    public static final String COLUMN_ALWAYS_ACTIVE = "ALWAYS_ACTIVE";
    public static final String COLUMN_ACTIVATION_TIME = "ACTIVATION_TIME";
    public static final String COLUMN_DEACTIVATION_TIME = "DEACTIVATION_TIME";

    /**
     * NAME and both time columns may be NULL. VISIBLE and Z_ORDER are NOT NULL with no default, so
     * an insert must supply them. ALWAYS_ACTIVE falls back to 1 when it is left out.
     */
    public static final String[] TABLE_CREATION_STATEMENTS =
            { "CREATE TABLE " + OverlaysDBEntry.TABLE_NAME + " ("
                + OverlaysDBEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + OverlaysDBEntry.COLUMN_NAME + " TEXT, "
                + OverlaysDBEntry.COLUMN_VISIBLE + " INTEGER NOT NULL, "
                + OverlaysDBEntry.COLUMN_Z_ORDER + " INTEGER NOT NULL, "
                + OverlaysDBEntry.COLUMN_ALWAYS_ACTIVE + " INTEGER NOT NULL DEFAULT 1, "
                + OverlaysDBEntry.COLUMN_ACTIVATION_TIME + " TEXT, "
                + OverlaysDBEntry.COLUMN_DEACTIVATION_TIME + " TEXT)"
            };

    /**
     * Mirrors _ID, which BaseColumns names _id. It stays 0 until setId is called.
     */
    private long id;
    private String name;
    /**
     * Holds DBConsts.DB_TRUE_VALUE or DB_FALSE_VALUE to match the INTEGER column.
     */
    private int visible;
    private int zOrder;
    /**
     * A new entry holds 0 here, not the column's default of 1. AppTest.insertOverlay therefore
     * sets it to 1 itself.
     */
    private int alwaysActive;
    /**
     * null stands for a NULL column. Nothing here checks the text against the HH:mm form.
     */
    private String activationTime;
    private String deactivationTime;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVisible() {
        return this.visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getZOrder() {
        return this.zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public int getAlwaysActive() {
        return this.alwaysActive;
    }

    public void setAlwaysActive(int alwaysActive) {
        this.alwaysActive = alwaysActive;
    }

    public String getActivationTime() {
        return this.activationTime;
    }

    public void setActivationTime(String activationTime) {
        this.activationTime = activationTime;
    }

    public String getDeactivationTime() {
        return this.deactivationTime;
    }

    public void setDeactivationTime(String deactivationTime) {
        this.deactivationTime = deactivationTime;
    }
}
