/*
 * Writes and reads rows of the LAYERS table through a caller-supplied SQLiteDatabase, using the
 * column constants from LayersDBEntry. Insert and update copy the layer's z-order, visibility flag
 * and overlay id. Single-column updates change only z-order or visibility. Reads rebuild
 * LayersDBEntry objects and attach an OverlaysDBEntry from OverlaysDBService. The list methods
 * first check that the overlay exists and return an empty list rather than null when it does not.
 */
package com.evvania.screenoverlays.db.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.db.model.DBConsts;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.OverlaysDBEntry;

import java.util.ArrayList;
import java.util.List;

public class LayersDBService {
    private SQLiteDatabase db;

    public LayersDBService(@NonNull SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new _id, assigned by AUTOINCREMENT, or -1 on failure. With foreign keys on, as
     * DBHelper sets them, an overlay id absent from OVERLAYS makes the insert fail. The overlay
     * must be set, or getOverlay().getId() throws.
     */
    public long insertLayer(@NonNull LayersDBEntry layer) {
        long retVal;

        ContentValues values = new ContentValues();
        values.put(LayersDBEntry.COLUMN_Z_ORDER, layer.getZOrder());
        values.put(LayersDBEntry.COLUMN_VISIBLE, layer.getVisible());
        values.put(LayersDBEntry.COLUMN_OVERLAY, layer.getOverlay().getId());

        retVal = this.db.insert(LayersDBEntry.TABLE_NAME, null, values);

        return retVal;
    }

    /**
     * Rewrites all three columns for the row matching layer.getId() and returns how many rows
     * changed.
     */
    public int updateLayer(@NonNull LayersDBEntry layer) {
        int retVal;

        ContentValues values = new ContentValues();
        values.put(LayersDBEntry.COLUMN_Z_ORDER, layer.getZOrder());
        values.put(LayersDBEntry.COLUMN_VISIBLE, layer.getVisible());
        values.put(LayersDBEntry.COLUMN_OVERLAY, layer.getOverlay().getId());

        String whereClause = LayersDBEntry._ID + " = ?";
        String[] whereArgs = { String.valueOf(layer.getId()) };

        retVal = this.db.update(LayersDBEntry.TABLE_NAME, values, whereClause, whereArgs);

        return retVal;
    }

    /**
     * Touches only this row's Z_ORDER; other layers are not renumbered, so two layers of one
     * overlay can end up with equal z-orders.
     */
    public int updateLayerZOrder(long layerId, int newZOrder) {
        ContentValues values = new ContentValues();
        values.put(LayersDBEntry.COLUMN_Z_ORDER, newZOrder);

        String whereClause = LayersDBEntry._ID + " = ?";
        String[] whereArgs = { String.valueOf(layerId) };

        return this.db.update(LayersDBEntry.TABLE_NAME, values, whereClause, whereArgs);
    }

    public int updateLayerVisibility(long layerId, boolean isVisible) {
        ContentValues values = new ContentValues();
        // Maps true to 1 and false to 0, the values the visible-layers query filters on.
        values.put(LayersDBEntry.COLUMN_VISIBLE, isVisible? DBConsts.DB_TRUE_VALUE : DBConsts.DB_FALSE_VALUE);

        String whereClause = LayersDBEntry._ID + " = ?";
        String[] whereArgs = { String.valueOf(layerId) };

        return this.db.update(LayersDBEntry.TABLE_NAME, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows removed, 0 when the id is absent.
     */
    public int deleteLayer(long id) {
        String whereClause = LayersDBEntry._ID + " = ?";
        String[] whereArgs = { String.valueOf(id) };

        return this.db.delete(LayersDBEntry.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Returns every layer of the overlay, visible or not, in ascending z-order: stored z-orders 2,
     * 0, 1 come back as 0, 1, 2. All entries share the one overlay object loaded up front. An
     * unknown overlay or one with no layers yields an empty list.
     */
    public List<LayersDBEntry> getLayersByOverlayId(long overlayId) {
        List<LayersDBEntry> retVal = new ArrayList<>();

        OverlaysDBService overlaysDBService = new OverlaysDBService(db);
        OverlaysDBEntry overlay = overlaysDBService.getOverlayById(overlayId);

        if (overlay != null) {
            String[] projection = {
                    LayersDBEntry._ID,
                    LayersDBEntry.COLUMN_Z_ORDER,
                    LayersDBEntry.COLUMN_VISIBLE
            };
            // OVERLAY is omitted from the projection because the overlay is already loaded; this
            // filter is the one the OVERLAY index covers.
            String whereClause = LayersDBEntry.COLUMN_OVERLAY + " = ?";
            String[] whereArgs = { String.valueOf(overlayId) };
            String sortOrder = LayersDBEntry.COLUMN_Z_ORDER + " ASC";


            Cursor c = this.db.query(LayersDBEntry.TABLE_NAME, projection, whereClause, whereArgs, null, null, sortOrder);

            if (c.moveToFirst()) {
                do {
                    LayersDBEntry currItem = new LayersDBEntry();
                    currItem.setId(c.getLong(c.getColumnIndexOrThrow(LayersDBEntry._ID)));
                    currItem.setZOrder(c.getInt(c.getColumnIndexOrThrow(LayersDBEntry.COLUMN_Z_ORDER)));
                    currItem.setVisible(c.getInt(c.getColumnIndexOrThrow(LayersDBEntry.COLUMN_VISIBLE)));
                    currItem.setOverlay(overlay);

                    retVal.add(currItem);
                } while (c.moveToNext());
            }

            if (! c.isClosed())
                c.close();
        }

        return retVal;
    }

    /**
     * Resolves the overlay from the row's OVERLAY column and returns null when no row has the id.
     * If several rows matched, the last would win, but _id is the primary key.
     */
    public LayersDBEntry getLayerById(long id) {
        LayersDBEntry retVal = null;

        String[] projection = {
                LayersDBEntry._ID,
                LayersDBEntry.COLUMN_Z_ORDER,
                LayersDBEntry.COLUMN_VISIBLE,
                LayersDBEntry.COLUMN_OVERLAY
        };
        String whereClause = LayersDBEntry._ID + " = ?";
        String[] whereArgs = { String.valueOf(id) };

        Cursor c = this.db.query(LayersDBEntry.TABLE_NAME, projection, whereClause, whereArgs, null, null, null);

        OverlaysDBService overlaysDBService = new OverlaysDBService(this.db);

        // An empty cursor skips the loop, leaving retVal null.
        if (c.moveToFirst()) {
            do {
                LayersDBEntry currItem = new LayersDBEntry();
                OverlaysDBEntry overlay = overlaysDBService
                                                .getOverlayById(
                                                        c.getLong(c.getColumnIndexOrThrow(LayersDBEntry.COLUMN_OVERLAY)));
                currItem.setId(c.getLong(c.getColumnIndexOrThrow(LayersDBEntry._ID)));
                currItem.setZOrder(c.getInt(c.getColumnIndexOrThrow(LayersDBEntry.COLUMN_Z_ORDER)));
                currItem.setVisible(c.getInt(c.getColumnIndexOrThrow(LayersDBEntry.COLUMN_VISIBLE)));
                currItem.setOverlay(overlay);

                retVal = currItem;
            } while (c.moveToNext());
        }

        if (! c.isClosed())
            c.close();

        return retVal;
    }

    /**
     * Keeps only rows whose VISIBLE equals DB_TRUE_VALUE and sorts them by descending z-order, the
     * reverse of getLayersByOverlayId. For example, visible layers with z-orders 0, 3 and 1 plus a
     * hidden layer at 2 come back as 3, 1, 0.
     */
    public List<LayersDBEntry> getZOrderedVisibleLayersByOverlayId(long overlayId) {
        List<LayersDBEntry> retVal = new ArrayList<>();

        OverlaysDBService overlaysDBService = new OverlaysDBService(db);
        OverlaysDBEntry overlay = overlaysDBService.getOverlayById(overlayId);

        if (overlay != null) {
            String[] projection = {
                    LayersDBEntry._ID,
                    LayersDBEntry.COLUMN_Z_ORDER,
                    LayersDBEntry.COLUMN_VISIBLE
            };
            String whereClause = LayersDBEntry.COLUMN_OVERLAY + " = ? "
                                    + "AND " + LayersDBEntry.COLUMN_VISIBLE + " = ?";
            // Both arguments are bound as strings; the INTEGER affinity of OVERLAY and VISIBLE
            // makes SQLite compare them as numbers, so "1" matches a stored 1.
            String[] whereArgs = { String.valueOf(overlayId), String.valueOf(DBConsts.DB_TRUE_VALUE) };
            String sortOrder = LayersDBEntry.COLUMN_Z_ORDER + " DESC";

            Cursor c = this.db.query(LayersDBEntry.TABLE_NAME, projection, whereClause, whereArgs, null, null, sortOrder);

            if (c.moveToFirst()) {
                do {
                    LayersDBEntry currItem = new LayersDBEntry();
                    currItem.setId(c.getLong(c.getColumnIndexOrThrow(LayersDBEntry._ID)));
                    currItem.setZOrder(c.getInt(c.getColumnIndexOrThrow(LayersDBEntry.COLUMN_Z_ORDER)));
                    currItem.setVisible(c.getInt(c.getColumnIndexOrThrow(LayersDBEntry.COLUMN_VISIBLE)));
                    currItem.setOverlay(overlay);

                    retVal.add(currItem);
                } while (c.moveToNext());
            }

            // Closed after the loop so every row has been copied into the list first.
            if (! c.isClosed())
                c.close();
        }

        return retVal;
    }
}
