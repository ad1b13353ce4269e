/*
 * Writes and reads rows of the ELLIPSES table through a caller-supplied SQLiteDatabase, using
 * literal column names. insertEllipse and updateEllipse copy every shape field plus the owning
 * layer's id into ContentValues. The read methods rebuild EllipsesDBEntry objects from a cursor
 * and attach a full LayersDBEntry loaded through LayersDBService. Because LayersDBService in turn
 * loads each layer's overlay, a single ellipse read issues several queries.
 */
package com.evvania.screenoverlays.db.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.db.model.EllipsesDBEntry;
import com.evvania.screenoverlays.db.model.LayersDBEntry;

public class EllipsesDBService {
    private SQLiteDatabase db;

    public EllipsesDBService(@NonNull SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row; the entry's own id is not read or
     * updated. getLayer() must be non-null, or getId() throws a NullPointerException.
     */
    public long insertEllipse(@NonNull EllipsesDBEntry ellipse) {
        long retVal;

        ContentValues values = new ContentValues();
        values.put("COLOR", ellipse.getColor());
        values.put("OPACITY", ellipse.getOpacity());
        values.put("ROTATION", ellipse.getRotation());
        values.put("X", ellipse.getX());
        values.put("Y", ellipse.getY());
        values.put("WIDTH", ellipse.getWidth());
        values.put("HEIGHT", ellipse.getHeight());
        values.put("FILL_STYLE", ellipse.getFillStyle());
        values.put("GRADIENT_SIZE", ellipse.getGradientSize());
        values.put("LAYER", ellipse.getLayer().getId());

        retVal = this.db.insert("ELLIPSES", null, values);

        return retVal;
    }

    /**
     * Matches on _id and rewrites every column, including LAYER, so the same call can move an
     * ellipse to another layer. Returns the number of rows changed, 0 when no row has that id.
     */
    public int updateEllipse(@NonNull EllipsesDBEntry ellipse) {
        int retVal;

        ContentValues values = new ContentValues();
        values.put("COLOR", ellipse.getColor());
        values.put("OPACITY", ellipse.getOpacity());
        values.put("ROTATION", ellipse.getRotation());
        values.put("X", ellipse.getX());
        values.put("Y", ellipse.getY());
        values.put("WIDTH", ellipse.getWidth());
        values.put("HEIGHT", ellipse.getHeight());
        values.put("FILL_STYLE", ellipse.getFillStyle());
        values.put("GRADIENT_SIZE", ellipse.getGradientSize());
        values.put("LAYER", ellipse.getLayer().getId());

        String whereClause = "_id = ?";
        // The id is bound as a string argument rather than concatenated into the clause.
        String[] whereArgs = { String.valueOf(ellipse.getId()) };

        retVal = this.db.update("ELLIPSES", values, whereClause, whereArgs);

        return retVal;
    }

    /**
     * Returns the number of rows removed, 0 when the id is absent.
     */
    public int deleteEllipse(long id) {
        String whereClause = "_id = ?";
        String[] whereArgs = { String.valueOf(id) };

        return this.db.delete("ELLIPSES", whereClause, whereArgs);
    }

    /**
     * Loads the layer first and returns null without touching ELLIPSES if it does not exist. Every
     * match shares that one layer object, and LAYER is left out of the projection because it is
     * already known. If several rows match, each loop pass overwrites retVal, so the last row in
     * cursor order is returned; the query has no ORDER BY.
     */
    public EllipsesDBEntry getEllipseByLayerId(long layerId) {
        EllipsesDBEntry retVal = null;

        LayersDBService layersDBService = new LayersDBService(this.db);
        LayersDBEntry layer = layersDBService.getLayerById(layerId);

        if (layer != null) {
            String[] projection = {
                    "_id",
                    "COLOR",
                    "OPACITY",
                    "ROTATION",
                    "X",
                    "Y",
                    "WIDTH",
                    "HEIGHT",
                    "FILL_STYLE",
                    "GRADIENT_SIZE"
            };
            String whereClause = "LAYER = ?";
            String[] whereArgs = { String.valueOf(layerId) };

            Cursor c = this.db.query(
                    "ELLIPSES",
                    projection,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null
            );

            // moveToFirst is false for an empty cursor, so no rows leaves retVal null.
            if (c.moveToFirst()) {
                do {
                    EllipsesDBEntry currItem = new EllipsesDBEntry();
                    // getColumnIndexOrThrow throws IllegalArgumentException for a column missing
                    // from the projection, so the projection and these reads must change together.
                    currItem.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                    currItem.setColor(c.getInt(c.getColumnIndexOrThrow("COLOR")));
                    currItem.setOpacity(c.getInt(c.getColumnIndexOrThrow("OPACITY")));
                    currItem.setRotation(c.getInt(c.getColumnIndexOrThrow("ROTATION")));
                    currItem.setX(c.getInt(c.getColumnIndexOrThrow("X")));
                    currItem.setY(c.getInt(c.getColumnIndexOrThrow("Y")));
                    currItem.setWidth(c.getInt(c.getColumnIndexOrThrow("WIDTH")));
                    currItem.setHeight(c.getInt(c.getColumnIndexOrThrow("HEIGHT")));
                    currItem.setFillStyle(c.getInt(c.getColumnIndexOrThrow("FILL_STYLE")));
                    currItem.setGradientSize(c.getInt(c.getColumnIndexOrThrow("GRADIENT_SIZE")));
                    currItem.setLayer(layer);

                    retVal = currItem;
                } while (c.moveToNext());
            }

            if (! c.isClosed())
                c.close();
        }

        return retVal;
    }

    /**
     * Unlike getEllipseByLayerId, this reads LAYER from the row and resolves it per row. The
     * attached layer is null if getLayerById finds no such layer. Returns null when no row has the
     * id.
     */
    public EllipsesDBEntry getEllipseById(long id) {
        EllipsesDBEntry retVal = null;

        String[] projection = {
                "_id",
                "COLOR",
                "OPACITY",
                "ROTATION",
                "X",
                "Y",
                "WIDTH",
                "HEIGHT",
                "FILL_STYLE",
                "GRADIENT_SIZE",
                "LAYER"
        };
        String whereClause = "_id = ?";
        String[] whereArgs = { String.valueOf(id) };

        Cursor c = this.db.query(
                "ELLIPSES",
                projection,
                whereClause,
                whereArgs,
                null,
                null,
                null
        );

        // Created once outside the loop and reused for each row's layer lookup.
        LayersDBService layersDBService = new LayersDBService(this.db);

        if (c.moveToFirst()) {
            do {
                EllipsesDBEntry currItem = new EllipsesDBEntry();
                LayersDBEntry layer = layersDBService
                                        .getLayerById(
                                                c.getLong(c.getColumnIndexOrThrow("LAYER")));
                currItem.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                currItem.setColor(c.getInt(c.getColumnIndexOrThrow("COLOR")));
                currItem.setOpacity(c.getInt(c.getColumnIndexOrThrow("OPACITY")));
                currItem.setRotation(c.getInt(c.getColumnIndexOrThrow("ROTATION")));
                currItem.setX(c.getInt(c.getColumnIndexOrThrow("X")));
                currItem.setY(c.getInt(c.getColumnIndexOrThrow("Y")));
                currItem.setWidth(c.getInt(c.getColumnIndexOrThrow("WIDTH")));
                currItem.setHeight(c.getInt(c.getColumnIndexOrThrow("HEIGHT")));
                currItem.setFillStyle(c.getInt(c.getColumnIndexOrThrow("FILL_STYLE")));
                currItem.setGradientSize(c.getInt(c.getColumnIndexOrThrow("GRADIENT_SIZE")));
                currItem.setLayer(layer);

                retVal = currItem;
            } while (c.moveToNext());
        }

        // Closed only after all rows have been copied out, since the entries keep no reference to
        // the cursor.
        if (! c.isClosed())
            c.close();

        return retVal;
    }
}
