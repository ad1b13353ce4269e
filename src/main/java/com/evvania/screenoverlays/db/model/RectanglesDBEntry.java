/*
 * Holds one row of the RECTANGLES table. The constants name the table and its columns and carry
 * the SQL for the table and for an index on LAYER. The instance fields mirror the columns, with
 * unchecked getters and setters. The layer is held as a LayersDBEntry object whose id goes into
 * the LAYER column. Through IShapesDBEntry, code such as ShapesDBService.insertShape treats this
 * type and EllipsesDBEntry the same way.
 */
package com.evvania.screenoverlays.db.model;

import android.provider.BaseColumns;

/**
 * Row model for RECTANGLES. GRADIENT_SIZE came with rev. 3. Deleting the layer removes its rectangle row only
 * while foreign keys are enabled on the connection.
 */
public class RectanglesDBEntry implements BaseColumns, IShapesDBEntry {
    /**
     * Used in the SQL below and as the prefix of the index name.
     */
    public static final String TABLE_NAME = "RECTANGLES";

    public static final String COLUMN_COLOR = "COLOR";
    public static final String COLUMN_OPACITY = "OPACITY";
    public static final String COLUMN_ROTATION = "ROTATION";
    public static final String COLUMN_X = "X";
    public static final String COLUMN_Y = "Y";
    public static final String COLUMN_WIDTH = "WIDTH";
    public static final String COLUMN_HEIGHT = "HEIGHT";
    public static final String COLUMN_FILL_STYLE = "FILL_STYLE";
    public static final String COLUMN_GRADIENT_SIZE = "GRADIENT_SIZE";
    public static final String COLUMN_LAYER = "LAYER";

    /**
     * The table statement comes first because the index depends on it. The generated index name is
     * RECTANGLES_LAYER_IDX. Only GRADIENT_SIZE has a default (0). All other shape columns are NOT
     * NULL and must be given on insert.
     */
    public static final String[] TABLE_CREATION_STATEMENTS =
            { "CREATE TABLE " + RectanglesDBEntry.TABLE_NAME + " ("
                + RectanglesDBEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + RectanglesDBEntry.COLUMN_COLOR + " INTEGER NOT NULL, "
                + RectanglesDBEntry.COLUMN_OPACITY + " INTEGER NOT NULL, "
                + RectanglesDBEntry.COLUMN_ROTATION + " INTEGER NOT NULL, "
                + RectanglesDBEntry.COLUMN_X + " REAL NOT NULL, "
                + RectanglesDBEntry.COLUMN_Y + " REAL NOT NULL, "
                + RectanglesDBEntry.COLUMN_WIDTH + " REAL NOT NULL, "
                + RectanglesDBEntry.COLUMN_HEIGHT + " REAL NOT NULL, "
                + RectanglesDBEntry.COLUMN_FILL_STYLE + " INTEGER NOT NULL, "
                + RectanglesDBEntry.COLUMN_GRADIENT_SIZE + " INTEGER NOT NULL DEFAULT 0, "
                + RectanglesDBEntry.COLUMN_LAYER + " INTEGER NOT NULL, "
                + "FOREIGN KEY(" + RectanglesDBEntry.COLUMN_LAYER + ") "
                    + "REFERENCES LAYERS(_id) "
                    + "ON DELETE CASCADE)",

                "CREATE INDEX " + RectanglesDBEntry.TABLE_NAME + "_" + RectanglesDBEntry.COLUMN_LAYER + "_IDX "
                + "ON " + RectanglesDBEntry.TABLE_NAME + "(" + RectanglesDBEntry.COLUMN_LAYER + ")"
            };

    /**
     * Mirrors _ID and stays 0 until setId is called.
     */
    private long id;
    /**
     * Stored in an INTEGER column. AppTest passes Color constants here.
     */
    private int color;
    private int opacity;
    private int rotation;
    /**
     * x, y, width and height are floats and are stored in REAL columns.
     */
    private float x;
    private float y;
    private float width;
    private float height;
    private int fillStyle;
    /**
     * A new entry holds 0 here, which matches the column's DEFAULT 0.
     */
    private int gradientSize;
    /**
     * insert and update read this layer's id, so it must be set.
     */
    private LayersDBEntry layer;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getOpacity() {
        return this.opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getRotation() {
        return this.rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public float getX() {
        return this.x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return this.y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getFillStyle() {
        return this.fillStyle;
    }

    public void setFillStyle(int fillStyle) {
        this.fillStyle = fillStyle;
    }

    public int getGradientSize() {
        return this.gradientSize;
    }

    public void setGradientSize(int gradientSize) {
        this.gradientSize = gradientSize;
    }

    /**
     * Returns null until setLayer has been called.
     */
    public LayersDBEntry getLayer() {
        return this.layer;
    }

    public void setLayer(LayersDBEntry layer) {
        this.layer = layer;
    }
}
