/*
 * Defines the LAYERS table and holds one of its rows in memory. TABLE_CREATION_STATEMENTS creates
 * the table with an auto-assigned _id, a foreign key to OVERLAYS that deletes layers with their
 * overlay, and an index on that key. The fields mirror the columns, except that the overlay is
 * kept as an object and stored as its id.
 */
package com.evvania.screenoverlays.db.model;

import android.provider.BaseColumns;

public class LayersDBEntry implements BaseColumns {
    public static final String TABLE_NAME = "LAYERS";

    public static final String COLUMN_Z_ORDER = "Z_ORDER";
    public static final String COLUMN_VISIBLE = "VISIBLE";
    public static final String COLUMN_OVERLAY = "OVERLAY";

    /**
     * The index serves the queries that fetch layers by overlay; it must follow the table
     * statement because it needs the table to exist.
     */
    public static final String[] TABLE_CREATION_STATEMENTS =
            { "CREATE TABLE " + LayersDBEntry.TABLE_NAME + " ("
                + LayersDBEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + LayersDBEntry.COLUMN_Z_ORDER + " INTEGER NOT NULL, "
                + LayersDBEntry.COLUMN_VISIBLE + " INTEGER NOT NULL, "
                + LayersDBEntry.COLUMN_OVERLAY + " INTEGER NOT NULL, "
                + "FOREIGN KEY(" + LayersDBEntry.COLUMN_OVERLAY + ") "
                    + "REFERENCES OVERLAYS(_id) "
                    + "ON DELETE CASCADE)",

                "CREATE INDEX " + LayersDBEntry.TABLE_NAME + "_" + LayersDBEntry.COLUMN_OVERLAY + "_IDX "
                + "ON " + LayersDBEntry.TABLE_NAME + "(" + LayersDBEntry.COLUMN_OVERLAY + ")"
            };

    private long id;
    private int zOrder;
    /**
     * Holds DBConsts.DB_TRUE_VALUE or DB_FALSE_VALUE rather than a boolean, matching the INTEGER
     * column.
     */
    private int visible;
    /**
     * Written to the database as overlay.getId(), so it must be set before the layer is inserted
     * or updated.
     */
    private OverlaysDBEntry overlay;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getZOrder() {
        return this.zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public int getVisible() {
        return this.visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public OverlaysDBEntry getOverlay() {
        return this.overlay;
    }

    public void setOverlay(OverlaysDBEntry overlay) {
        this.overlay = overlay;
    }
}
