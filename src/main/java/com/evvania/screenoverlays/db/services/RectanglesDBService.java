/*
 * Maps rows of the RECTANGLES table to RectanglesDBEntry objects and back over one SQLiteDatabase
 * given at construction. Writes store nine drawing columns plus LAYER, the id of the entry's
 * layer, and select rows by _id. Reads rebuild the layer link through a LayersDBService on the
 * same database: getRectangleByLayerId loads the layer first and queries only if it exists, while
 * getRectangleById reads the LAYER column and loads the layer for each row. ShapesDBService sends
 * rectangle entries to the insert, update, delete and by-layer methods.
 */
package com.evvania.screenoverlays.db.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.RectanglesDBEntry;

public class RectanglesDBService {

    /**
     * Used directly for queries and handed to each LayersDBService that the read methods create.
     */
    private SQLiteDatabase db;

    /**
     * Constructor
     * @param db db reference
     */
    public RectanglesDBService(@NonNull SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Inserting rectangle.
     * @param rectangle rectangle data.
     * @return primary key.
     */
    public long insertRectangle(@NonNull RectanglesDBEntry rectangle) {
        // _id is left out so the database assigns a new key, which lets a copied shape be inserted
        // as a new row. getLayer() must be non-null, or the LAYER line throws
        // NullPointerException. Returns the new row id, or -1 if the insert fails.
        ContentValues values = new ContentValues();
        values.put("COLOR", rectangle.getColor());
        values.put("OPACITY", rectangle.getOpacity());
        values.put("ROTATION", rectangle.getRotation());
        values.put("X", rectangle.getX());
        values.put("Y", rectangle.getY());
        values.put("WIDTH", rectangle.getWidth());
        values.put("HEIGHT", rectangle.getHeight());
        values.put("FILL_STYLE", rectangle.getFillStyle());
        values.put("GRADIENT_SIZE", rectangle.getGradientSize());
        values.put("LAYER", rectangle.getLayer().getId());
        return db.insert("RECTANGLES", null, values);
    }

    /**
     * Updating rectangle.
     * @param rectangle rectangle data.
     * @return updated rows count.
     */
    public int updateRectangle(@NonNull RectanglesDBEntry rectangle) {
        // Every column, LAYER included, is overwritten, so this can also move the rectangle to
        // another layer; getLayer() must be non-null here too.
        ContentValues values = new ContentValues();
        values.put("COLOR", rectangle.getColor());
        values.put("OPACITY", rectangle.getOpacity());
        values.put("ROTATION", rectangle.getRotation());
        values.put("X", rectangle.getX());
        values.put("Y", rectangle.getY());
        values.put("WIDTH", rectangle.getWidth());
        values.put("HEIGHT", rectangle.getHeight());
        values.put("FILL_STYLE", rectangle.getFillStyle());
        values.put("GRADIENT_SIZE", rectangle.getGradientSize());
        values.put("LAYER", rectangle.getLayer().getId());
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(rectangle.getId()) };
        return db.update(
                "RECTANGLES",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Deleting rectangle.
     * @param id rectangle id.
     * @return deleted rows count.
     */
    public int deleteRectangle(long id) {
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(id) };
        // Only the RECTANGLES row is removed; the layer it pointed to is left alone.
        return db.delete("RECTANGLES", selection, selectionArgs);
    }

    /**
     * Reading rectangle.
     * @param layerId layer id.
     * @return rectangle with layer id supplied.
     */
    public RectanglesDBEntry getRectangleByLayerId(long layerId){
        RectanglesDBEntry result = null;
        // The layer is loaded first; if it is missing the method returns null without querying
        // RECTANGLES, even if a row still holds that layer id.
        LayersDBService layersDBService = new LayersDBService(db);
        LayersDBEntry layer = layersDBService.getLayerById(layerId);
        if(layer != null){
            // LAYER is not projected because the layer loaded above is attached to each entry
            // instead.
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
                    "GRADIENT_SIZE"};
            String selection = "LAYER = ?";
            String[] selectionArgs = { String.valueOf(layerId) };
            Cursor cursor = db.query(
                    "RECTANGLES",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);
            // reading query result
            if(cursor.moveToFirst()){
                // If several rectangles pointed at the same layer, the last one read is returned;
                // every entry built here shares the one layer object.
                do{
                    // compile rectangle and set it as result
                    RectanglesDBEntry currItem = new RectanglesDBEntry();
                    currItem.setId(cursor.getLong(
                            cursor.getColumnIndexOrThrow("_id")));
                    currItem.setColor(cursor.getInt(
                            cursor.getColumnIndexOrThrow("COLOR")));
                    currItem.setOpacity(cursor.getInt(
                            cursor.getColumnIndexOrThrow("OPACITY")));
                    currItem.setRotation(cursor.getInt(
                            cursor.getColumnIndexOrThrow("ROTATION")));
                    currItem.setX(cursor.getInt(
                            cursor.getColumnIndexOrThrow("X")));
                    currItem.setY(cursor.getInt(
                            cursor.getColumnIndexOrThrow("Y")));
                    currItem.setWidth(cursor.getInt(
                            cursor.getColumnIndexOrThrow("WIDTH")));
                    currItem.setHeight(cursor.getInt(
                            cursor.getColumnIndexOrThrow("HEIGHT")));
                    currItem.setFillStyle(cursor.getInt(
                            cursor.getColumnIndexOrThrow("FILL_STYLE")));
                    currItem.setGradientSize(cursor.getInt(
                            cursor.getColumnIndexOrThrow("GRADIENT_SIZE")));
                    currItem.setLayer(layer);
                    result = currItem;
                } while(cursor.moveToNext());
            }
            if(!cursor.isClosed()){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reading rectangle.
     * @param id rectangle id.
     * @return rectangle with id supplied.
     */
    public RectanglesDBEntry getRectangleById(long id){
        // Returned as null when no rectangle has this id.
        RectanglesDBEntry result = null;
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
                "LAYER"};
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(id) };
        Cursor cursor = db.query(
                "RECTANGLES",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
        // Created once, then used for each row to turn the stored LAYER id into a layer entry.
        LayersDBService layersDBService = new LayersDBService(db);
        // reading query result
        if(cursor.moveToFirst()){
            do{
                // compile rectangle and set it as result
                RectanglesDBEntry currItem = new RectanglesDBEntry();
                // If this lookup returns null, the rectangle is still returned with a null layer,
                // unlike getRectangleByLayerId, which returns null in that case.
                LayersDBEntry layer =
                        layersDBService.getLayerById(
                                cursor.getLong(
                                        cursor.getColumnIndexOrThrow("LAYER")));
                currItem.setId(cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id")));
                currItem.setColor(cursor.getInt(
                        cursor.getColumnIndexOrThrow("COLOR")));
                currItem.setOpacity(cursor.getInt(
                        cursor.getColumnIndexOrThrow("OPACITY")));
                currItem.setRotation(cursor.getInt(
                        cursor.getColumnIndexOrThrow("ROTATION")));
                currItem.setX(cursor.getInt(
                        cursor.getColumnIndexOrThrow("X")));
                currItem.setY(cursor.getInt(
                        cursor.getColumnIndexOrThrow("Y")));
                currItem.setWidth(cursor.getInt(
                        cursor.getColumnIndexOrThrow("WIDTH")));
                currItem.setHeight(cursor.getInt(
                        cursor.getColumnIndexOrThrow("HEIGHT")));
                currItem.setFillStyle(cursor.getInt(
                        cursor.getColumnIndexOrThrow("FILL_STYLE")));
                currItem.setGradientSize(cursor.getInt(
                        cursor.getColumnIndexOrThrow("GRADIENT_SIZE")));
                currItem.setLayer(layer);
                result = currItem;
            } while(cursor.moveToNext());
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        return result;
    }

}
