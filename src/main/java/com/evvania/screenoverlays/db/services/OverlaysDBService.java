/*
 * Reads and writes rows of the OVERLAYS table through the one SQLiteDatabase given at
 * construction, which every method uses directly. Writes fill ContentValues and pick a single row
 * by binding its _id to a ? placeholder. Reads project the same seven columns and copy each cursor
 * row into a new OverlaysDBEntry. duplicateOverlay chains the other methods: it reads an overlay,
 * inserts a renamed copy and reads it back. It then copies each layer that has a shape, together
 * with that shape, through a LayersDBService and a ShapesDBService built on the same database.
 */
package com.evvania.screenoverlays.db.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.db.model.DBConsts;
import com.evvania.screenoverlays.db.model.IShapesDBEntry;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.OverlaysDBEntry;

import java.util.ArrayList;
import java.util.List;

public class OverlaysDBService {

    /**
     * Used by every method and passed on to the layer and shape services that duplicateOverlay
     * creates; this class never opens or closes it.
     */
    private SQLiteDatabase db;

    /**
     * Constructor
     * @param db db reference
     */
    public OverlaysDBService(@NonNull SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Inserting overlay
     * @param overlay Overlays entry
     * @return primary key
     */
    public long insertOverlay(@NonNull OverlaysDBEntry overlay) {
        // _id is not put, so the database assigns a new key; that is what lets duplicateOverlay
        // reinsert an entry read from an existing row as a new row. The returned value is the new
        // row id, or -1 when SQLiteDatabase.insert fails.
        ContentValues values = new ContentValues();
        values.put("NAME", overlay.getName());
        values.put("VISIBLE", overlay.getVisible());
        values.put("Z_ORDER", overlay.getZOrder());
        values.put("ALWAYS_ACTIVE", overlay.getAlwaysActive());
        values.put("ACTIVATION_TIME", overlay.getActivationTime());
        values.put("DEACTIVATION_TIME", overlay.getDeactivationTime());
        return db.insert("OVERLAYS", null, values);
    }

    /**
     * Updating overlay
     * @param overlay Overlay entry
     * @return updated rows count
     */
    public int updateOverlay(@NonNull OverlaysDBEntry overlay) {
        // All six data columns are overwritten from the entry, so fields left unset in it replace
        // the stored values; the entry's id only selects the row and is never written.
        ContentValues values = new ContentValues();
        values.put("NAME", overlay.getName());
        values.put("VISIBLE", overlay.getVisible());
        values.put("Z_ORDER", overlay.getZOrder());
        values.put("ALWAYS_ACTIVE", overlay.getAlwaysActive());
        values.put("ACTIVATION_TIME", overlay.getActivationTime());
        values.put("DEACTIVATION_TIME", overlay.getDeactivationTime());
        // The id is bound as an argument rather than joined into the SQL; an id with no row makes
        // update return 0, not an error.
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(overlay.getId()) };
        return db.update(
                "OVERLAYS",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Updating overlay name.
     * @param overlayId overlay id.
     * @param newName a new overlay name.
     * @return updated rows count.
     */
    public int updateOverlayName(long overlayId, String newName){
        // Only NAME is written; every other column keeps its stored value.
        ContentValues values = new ContentValues();
        values.put("NAME", newName);
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(overlayId) };
        return db.update(
                "OVERLAYS",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Updating visibility in the overlay.
     * @param overlayId overlay id.
     * @param isVisible a new visibility value.
     * @return updated rows count.
     */
    public int updateOverlayVisibility(long overlayId, boolean isVisible){
        ContentValues values = new ContentValues();
        // The boolean is stored as DBConsts.DB_TRUE_VALUE or DB_FALSE_VALUE, the same encoding
        // getZOrderedVisibleOverlays filters on.
        values.put("VISIBLE", isVisible ? DBConsts.DB_TRUE_VALUE : DBConsts.DB_FALSE_VALUE);
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(overlayId) };
        return db.update(
                "OVERLAYS",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Updating z-order (z position).
     * @param overlayId overlay id
     * @param newPosition new z position
     * @return updated rows count
     */
    public int updateOverlayZOrder(long overlayId, int newPosition){
        ContentValues values = new ContentValues();
        // No other overlay is shifted here, so keeping positions distinct is left to the caller;
        // two equal values leave their relative order in the sorted reads undefined by this code.
        values.put("Z_ORDER", newPosition);
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(overlayId) };
        return db.update(
                "OVERLAYS",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Updating overlay settings.
     * @param overlayId overlay id.
     * @param alwaysActive always active flag.
     * @param activationTime activation time.
     * @param deactivationTime deactivation time.
     * @return updated rows count.
     */
    public int updateOverlaySettings(long overlayId, boolean alwaysActive, String activationTime, String deactivationTime){
        ContentValues values = new ContentValues();
        // ALWAYS_ACTIVE uses the same boolean encoding as VISIBLE; both times are stored exactly
        // as given, null included, without parsing.
        values.put("ALWAYS_ACTIVE", alwaysActive ? DBConsts.DB_TRUE_VALUE : DBConsts.DB_FALSE_VALUE);
        values.put("ACTIVATION_TIME", activationTime);
        values.put("DEACTIVATION_TIME", deactivationTime);
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(overlayId) };
        return db.update(
                "OVERLAYS",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Deleting overlay
     * @param id overlay id
     * @return deleted rows count
     */
    public int deleteOverlay(long id) {
        // Only the OVERLAYS row is removed here; nothing in this method deletes its layers or
        // shapes.
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(id) };
        return db.delete("OVERLAYS", selection, selectionArgs);
    }

    /**
     * Duplicating overlay.
     * @param overlayId overlay that is going to be duplicated.
     * @param newNameSuffix appended to original name of overlay in the duplicate name.
     * @param newZOrder a new z position of overlay.
     * @return the duplicate overlay.
     */
    public OverlaysDBEntry duplicateOverlay(long overlayId, String newNameSuffix, int newZOrder){
        // Stays null when the source overlay does not exist or the copy cannot be read back, and
        // in both cases no layers are copied.
        OverlaysDBEntry result = null;
        OverlaysDBEntry targetOverlay = getOverlayById(overlayId);
        if(targetOverlay != null){
            // targetOverlay is a fresh object from getOverlayById, so changing it in place leaves
            // the stored original as it was. Example: name "Night" with suffix " copy" becomes
            // "Night copy".
            targetOverlay.setName(targetOverlay.getName() + newNameSuffix);
            targetOverlay.setZOrder(newZOrder);
            // If the insert fails, the -1 key is looked up next; when no row has that id, result
            // stays null and copying stops.
            long duplicateOverlayId = insertOverlay(targetOverlay);
            // Reading back gives the duplicate with its database id, which the copied layers need
            // as their overlay.
            result = getOverlayById(duplicateOverlayId);
            if(result != null){
                LayersDBService layersDBService = new LayersDBService(db);
                ShapesDBService shapesDBService = new ShapesDBService(db);
                // Layers are fetched by the source overlayId, so these are the original's layers;
                // the new overlay has none yet.
                List<LayersDBEntry> layersInOverlay = layersDBService.getLayersByOverlayId(overlayId);
                if(layersInOverlay != null){
                    for(LayersDBEntry targetLayer : layersInOverlay){
                        // only one shape is assigned to one layer
                        IShapesDBEntry targetShape = shapesDBService.getShapeByLayerId(targetLayer.getId());
                        // A layer without a shape is skipped entirely, so the duplicate can end up
                        // with fewer layers than the source.
                        if(targetShape != null){
                            // Pointing the fetched layer at the duplicate overlay before inserting
                            // makes the new layer row belong to the copy.
                            targetLayer.setOverlay(result);
                            long duplicateLayerId = layersDBService.insertLayer(targetLayer);
                            // The new layer is read back so the shape gets an entry carrying the
                            // new layer id; if this read returns null the shape is not copied,
                            // though the layer row may already exist.
                            LayersDBEntry duplicateLayer = layersDBService.getLayerById(duplicateLayerId);
                            if(duplicateLayer != null){
                                targetShape.setLayer(duplicateLayer);
                                // The shape keeps its type and data and ShapesDBService picks its
                                // table; the returned key is not checked.
                                shapesDBService.insertShape(targetShape);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reading all overlays
     * @return all overlays
     */
    public List<OverlaysDBEntry> getAllOverlays() {
        List<OverlaysDBEntry> result = new ArrayList<>();
        // The same seven columns are projected and copied in all three read methods, so adding a
        // column means changing each of them.
        String[] projection = {
                "_id",
                "NAME",
                "VISIBLE",
                "Z_ORDER",
                "ALWAYS_ACTIVE",
                "ACTIVATION_TIME",
                "DEACTIVATION_TIME"};

        // Ascending, so the lowest Z_ORDER comes first, the reverse of getZOrderedVisibleOverlays.
        String sortOrder =
                "Z_ORDER ASC";

        Cursor cursor = db.query(
                "OVERLAYS",
                projection,
                null,
                null,
                null,
                null,
                sortOrder);

        // reading query result
        if(cursor.moveToFirst()){
            do{
                // compile overlay and add it to result
                OverlaysDBEntry currItem = new OverlaysDBEntry();
                currItem.setId(cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id")));
                currItem.setName(cursor.getString(
                        cursor.getColumnIndexOrThrow("NAME")));
                currItem.setVisible(cursor.getInt(
                        cursor.getColumnIndexOrThrow("VISIBLE")));
                currItem.setZOrder(cursor.getInt(
                        cursor.getColumnIndexOrThrow("Z_ORDER")));
                currItem.setAlwaysActive(cursor.getInt(
                        cursor.getColumnIndexOrThrow("ALWAYS_ACTIVE")));
                currItem.setActivationTime(cursor.getString(
                        cursor.getColumnIndexOrThrow("ACTIVATION_TIME")));
                currItem.setDeactivationTime(cursor.getString(
                        cursor.getColumnIndexOrThrow("DEACTIVATION_TIME")));
                result.add(currItem);
            } while(cursor.moveToNext());
        }

        // The entries already hold the values read, so the returned list stays usable after the
        // cursor is closed.
        if(!cursor.isClosed()){
            cursor.close();
        }

        // Never null: with no rows moveToFirst is false and the list is empty.
        return result;

    }

    /**
     * Reading overlay.
     * @param id overlay id.
     * @return overlay with id supplied.
     */
    public OverlaysDBEntry getOverlayById(long id){
        // Returned as null when no row has this id.
        OverlaysDBEntry result = null;
        String[] projection = {
                "_id",
                "NAME",
                "VISIBLE",
                "Z_ORDER",
                "ALWAYS_ACTIVE",
                "ACTIVATION_TIME",
                "DEACTIVATION_TIME"};
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(id) };
        Cursor cursor = db.query(
                "OVERLAYS",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
        // reading query result
        if(cursor.moveToFirst()){
            // Each matching row overwrites result, so if several rows shared an id the last one
            // read would be returned.
            do{
                // compile overlay and set it as result
                OverlaysDBEntry currItem = new OverlaysDBEntry();
                currItem.setId(cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id")));
                currItem.setName(cursor.getString(
                        cursor.getColumnIndexOrThrow("NAME")));
                currItem.setVisible(cursor.getInt(
                        cursor.getColumnIndexOrThrow("VISIBLE")));
                currItem.setZOrder(cursor.getInt(
                        cursor.getColumnIndexOrThrow("Z_ORDER")));
                currItem.setAlwaysActive(cursor.getInt(
                        cursor.getColumnIndexOrThrow("ALWAYS_ACTIVE")));
                currItem.setActivationTime(cursor.getString(
                        cursor.getColumnIndexOrThrow("ACTIVATION_TIME")));
                currItem.setDeactivationTime(cursor.getString(
                        cursor.getColumnIndexOrThrow("DEACTIVATION_TIME")));
                result = currItem;
            } while(cursor.moveToNext());
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return result;
    }

    /**
     * Returns only overlays whose VISIBLE equals DB_TRUE_VALUE, highest Z_ORDER first; for Z_ORDER
     * values 1, 5 and 3 the list order is 5, 3, 1. With none visible the list is empty, never
     * null.
     */
    public List<OverlaysDBEntry> getZOrderedVisibleOverlays(){
        List<OverlaysDBEntry> result = new ArrayList<>();
        String[] projection = {
                "_id",
                "NAME",
                "VISIBLE",
                "Z_ORDER",
                "ALWAYS_ACTIVE",
                "ACTIVATION_TIME",
                "DEACTIVATION_TIME"};

        String selection = "VISIBLE = ?";
        // The true constant is passed as a bound string argument; rows holding any other VISIBLE
        // value are left out.
        String[] selectionArgs = { String.valueOf(DBConsts.DB_TRUE_VALUE) };
        String sortOrder =
                "Z_ORDER DESC";

        Cursor cursor = db.query(
                "OVERLAYS",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        // reading query result
        if(cursor.moveToFirst()){
            do{
                // compile overlay and add it to result
                OverlaysDBEntry currItem = new OverlaysDBEntry();
                currItem.setId(cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id")));
                currItem.setName(cursor.getString(
                        cursor.getColumnIndexOrThrow("NAME")));
                currItem.setVisible(cursor.getInt(
                        cursor.getColumnIndexOrThrow("VISIBLE")));
                currItem.setZOrder(cursor.getInt(
                        cursor.getColumnIndexOrThrow("Z_ORDER")));
                currItem.setAlwaysActive(cursor.getInt(
                        cursor.getColumnIndexOrThrow("ALWAYS_ACTIVE")));
                currItem.setActivationTime(cursor.getString(
                        cursor.getColumnIndexOrThrow("ACTIVATION_TIME")));
                currItem.setDeactivationTime(cursor.getString(
                        cursor.getColumnIndexOrThrow("DEACTIVATION_TIME")));
                result.add(currItem);
            } while(cursor.moveToNext());
        }

        if(!cursor.isClosed()){
            cursor.close();
        }

        return result;
    }

}
