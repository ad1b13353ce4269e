/*
 * Routes shape entries to the rectangle or ellipse service by their runtime class; both services
 * are built on the same SQLiteDatabase in the constructor.
 */
package com.evvania.screenoverlays.db.services;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.db.model.EllipsesDBEntry;
import com.evvania.screenoverlays.db.model.IShapesDBEntry;
import com.evvania.screenoverlays.db.model.RectanglesDBEntry;

public class ShapesDBService {

    private SQLiteDatabase db;
    private RectanglesDBService rectanglesDBService;
    private EllipsesDBService ellipsesDBService;

    /**
     * Constructor
     * @param db db reference
     */
    public ShapesDBService(@NonNull SQLiteDatabase db) {
        this.db = db;
        rectanglesDBService = new RectanglesDBService(db);
        ellipsesDBService = new EllipsesDBService(db);
    }

    /**
     * Inserting shape.
     * @param shape shape data.
     * @return primary key.
     */
    public long insertShape(@NonNull IShapesDBEntry shape){
        // Rectangles are checked before ellipses; any other IShapesDBEntry type is not stored and
        // yields -1, the same value SQLiteDatabase.insert returns on failure.
        return shape instanceof RectanglesDBEntry ?
                rectanglesDBService.insertRectangle((RectanglesDBEntry) shape) :
                (shape instanceof EllipsesDBEntry ?
                ellipsesDBService.insertEllipse((EllipsesDBEntry) shape) :
                        -1L);
    }

    /**
     * Updating shape.
     * @param shape shape data.
     * @return updated rows count.
     */
    public int updateShape(@NonNull IShapesDBEntry shape){
        // -1 for an unknown type keeps it apart from 0, the count when the id matched no row.
        return shape instanceof RectanglesDBEntry ?
                rectanglesDBService.updateRectangle((RectanglesDBEntry) shape) :
                (shape instanceof EllipsesDBEntry ?
                        ellipsesDBService.updateEllipse((EllipsesDBEntry) shape) :
                        -1);
    }

    /**
     * Deleting shape.
     * @param shape shape data.
     * @return deleted rows count.
     */
    public int deleteShape(@NonNull IShapesDBEntry shape){
        // Only the shape's id reaches the type service, which deletes by _id alone.
        return shape instanceof RectanglesDBEntry ?
                rectanglesDBService.deleteRectangle(((RectanglesDBEntry)shape).getId()) :
                (shape instanceof EllipsesDBEntry ?
                        ellipsesDBService.deleteEllipse(((EllipsesDBEntry)shape).getId()) :
                        -1);
    }

    /**
     * Reading shape.
     * @param layerId layer id.
     * @return shape with layer id supplied.
     */
    public IShapesDBEntry getShapeByLayerId(long layerId){
        // The rectangle table is searched first and the ellipse table only when no rectangle is
        // found, so if a layer had both, the rectangle wins. Null when neither exists.
        IShapesDBEntry result = rectanglesDBService.getRectangleByLayerId(layerId);
        if(result == null){
            result = ellipsesDBService.getEllipseByLayerId(layerId);
        }
        return result;
    }

}
