/*
 * Models a rotatable rectangle overlay on top of the shared shape state. It draws by filling an
 * off-screen bitmap with the shape paint and stretching that bitmap into the rectangle on a
 * destination canvas. Setters change geometry or style and only raise invalidation flags.
 * validateNow, which draw calls first, rebuilds the paint color, the gradient shader and the
 * rotated bounding box. Static helpers convert the shape to an ellipse and to and from the layer
 * and rectangle database entries, and the stream constructor reads back what writeObject writes,
 * after the base class fields.
 */
package com.evvania.screenoverlays.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.db.model.DBConsts;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.RectanglesDBEntry;
import com.evvania.screenoverlays.util.GraphicUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class OverlayRect extends OverlayShape {
    /**
     * The database stores each style as its code from overlayRectToDBRectangleFillStyle, and
     * streams store it by name. Renaming a constant makes streams written earlier fail in valueOf,
     * and a new constant needs a code in both mapping methods.
     */
    public enum FillStyle  {SOLID, SIDE_TO_SIDE, SIDE_MIDDLE_SIDE, SIDE_MIDDLE_SIDE_INVERSE}

    /**
     * Copied in init; its shorter side sets the gradient span in updatePaintFillStyle.
     */
    private Point screenSize;
    /**
     * Holds left, top, right and bottom in destination canvas coordinates; draw stretches the
     * buffer bitmap into it.
     */
    private RectF rect;
    /**
     * Axis-aligned box around the rotated rect, refreshed only in validateNow when
     * isBoundingBoxInvalidated is set.
     */
    private RectF boundingBox;

    protected boolean isBoundingBoxInvalidated = true;

    private FillStyle fillStyle;

    /**
     * Used only for drawBitmap in draw; bitmap filtering smooths the buffer when it is scaled into
     * rect.
     */
    private Paint rectBitmapPaint;

    // Temporary buffer for the rotated corners used when computing the bounding box
    private PointF[] boundingBoxTempBuffer;

    public OverlayRect(@NonNull Point screenSize, @NonNull Long id, @NonNull RectF rect, int color, int opacity, int rotation,
                       @NonNull FillStyle fillStyle, int gradientFullColorAreaSize, int zOrder) {
        super(id, color, opacity, rotation, gradientFullColorAreaSize, zOrder);

        init(screenSize, rect, fillStyle);
    }
    /**
     * The super constructor reads the base fields first. initMinimal must run before readObject
     * because readObject calls updateBoundingBox, which needs the temp points and the boundingBox
     * object.
     */
    public OverlayRect(ObjectInputStream stateStream) throws IOException, ClassNotFoundException {
        super(stateStream);

        initMinimal();
        readObject(stateStream);
    }
    /**
     * Starts with an empty rect at the origin, a solid fill and no full-color area.
     */
    public OverlayRect(@NonNull Point screenSize, @NonNull Long id, int color, int opacity, int rotation, int zOrder) {
        this(screenSize, id, new RectF(0, 0, 0, 0), color, opacity, rotation, FillStyle.SOLID, 0, zOrder);
    }

    /**
     * Creates only the helper objects that do not depend on stored state, so both the value
     * constructor and the stream constructor share it.
     */
    private void initMinimal() {
        rectBitmapPaint = new Paint();
        rectBitmapPaint.setAntiAlias(true);
        rectBitmapPaint.setFilterBitmap(true);
        rectBitmapPaint.setDither(true);

        boundingBoxTempBuffer = new PointF[4];
        for (int i = 0; i < boundingBoxTempBuffer.length; ++i)
            boundingBoxTempBuffer[i] = new PointF();

        boundingBox = new RectF();
    }
    private void init(@NonNull Point screenSize, @NonNull RectF rect, @NonNull FillStyle fillStyle) {
        initMinimal();

        // The point is copied, so later changes to the caller's Point do not move the gradient
        // span; rect is kept as the given object.
        this.screenSize = new Point(screenSize);
        this.rect = rect;

        setFillStyle(fillStyle);

        invalidateBoundingBox();
    }

    @Override
    public synchronized float getX() { return rect.left; }
    @Override
    public synchronized void setX(float x) {
        // Moves the rectangle and keeps its width: with left 10, right 50 and x 30, dx is 20 and
        // right becomes 70.
        float dx = x - rect.left;

        rect.left = x;
        rect.right += dx;

        invalidateBoundingBox();
    }

    @Override
    public synchronized float getY() { return rect.top; }
    @Override
    public synchronized void setY(float y) {
        // Same as setX on the vertical axis, so height is preserved.
        float dy = y - rect.top;

        rect.top = y;
        rect.bottom += dy;

        invalidateBoundingBox();
    }

    @Override
    public synchronized float getWidth() { return rect.width(); }
    @Override
    public synchronized void setWidth(float width) {
        // Resizes from the left edge, which stays fixed.
        rect.right = rect.left + width;

        invalidatePaintFillStyle();
        invalidateBoundingBox();
    }

    @Override
    public synchronized float getHeight() { return rect.height(); }
    @Override
    public synchronized void setHeight(float height) {
        rect.bottom = rect.top + height;

        invalidateBoundingBox();
        invalidatePaintFillStyle();
    }

    @Override
    public synchronized void setRotation(int rotation) {
        // The base setter wraps the angle into 0 to 359; the bounding box depends on rotation, so
        // it is marked stale too.
        super.setRotation(rotation);

        invalidateBoundingBox();
    }

    @Override
    public synchronized void getBoundingBox(@NonNull RectF outRect) {
        // Copies the cached box, so geometry or rotation changes show up here only after
        // validateNow or draw has run again.
        outRect.top = boundingBox.top;
        outRect.bottom = boundingBox.bottom;

        outRect.left = boundingBox.left;
        outRect.right = boundingBox.right;
    }

    @Override
    public synchronized boolean hasGradientPaint() { return getFillStyle() != FillStyle.SOLID; }

    public synchronized FillStyle getFillStyle() { return fillStyle; }
    public synchronized void setFillStyle(@NonNull FillStyle fillStyle) {
        this.fillStyle = fillStyle;

        invalidatePaintFillStyle();
    }

    public static Bitmap createFullRectBitmap(@NonNull Point screenSize) {
        // A 1080 by 1920 screen gives a 1080 by 1080 ARGB_8888 bitmap, the same side length that
        // updatePaintFillStyle spans its gradients over.
        int minSide = Math.min(screenSize.x, screenSize.y);
        return Bitmap.createBitmap(minSide, minSide, Bitmap.Config.ARGB_8888);
    }

    protected synchronized void invalidateBoundingBox() { isBoundingBoxInvalidated = true; }

    @Override
    protected synchronized void updatePaintFillStyle() {
        Paint paint = getPaint();
        // Check if all dependencies are set
        if (paint == null || screenSize == null || fillStyle == null)
            return;

        // Screen properties
        int MIN_SIDE = Math.min(screenSize.x, screenSize.y);

        // Constants
        int TRANSPARENT_COLOR = getTransparentColor();

        switch (fillStyle) {
        case SOLID:
            paint.setShader(null);
            break;

        case SIDE_TO_SIDE:{
            // The full-color area is a clamped percentage from 0 to 100. With 30 the stop lands at
            // 0.7, so the paint fades from transparent on the left to full color at 70 percent of
            // the width and stays solid to the right edge.
            float gradientFullColorSize = (float)getGradientFullColorAreaSize() * 0.01f;
            float gradientPos = 1f - gradientFullColorSize;

            int[] colors = new int[] {TRANSPARENT_COLOR, paint.getColor(), paint.getColor()};
            float[] positions = new float[] {0.0f, gradientPos, 1.0f};

            paint.setShader(new LinearGradient(0, 0, MIN_SIDE, 0, colors, positions, Shader.TileMode.CLAMP));
        }
        break;

        case SIDE_MIDDLE_SIDE:{
            // With 30 the stops are 0.35 and 0.65: transparent at both edges, solid color across
            // the middle 30 percent.
            float gradientFullColorSize = (float)getGradientFullColorAreaSize() * 0.01f;
            float gradientLeftPos = 0.5f - 0.5f * gradientFullColorSize;
            float gradientRightPos = 0.5f + 0.5f * gradientFullColorSize;

            int[] colors = new int[] {TRANSPARENT_COLOR, paint.getColor(), paint.getColor(), TRANSPARENT_COLOR};
            float[] positions = new float[] {0.0f, gradientLeftPos, gradientRightPos, 1.0f};

            paint.setShader(new LinearGradient(0, 0, MIN_SIDE, 0, colors, positions, Shader.TileMode.CLAMP));
        }
        break;

        case SIDE_MIDDLE_SIDE_INVERSE:{
            float gradientFullColorSize = (float)getGradientFullColorAreaSize() * 0.01f;
            // With 30 the stops are 0.15 and 0.85: solid color on the outer 15 percent of each
            // side, fading to transparent exactly at the center at 0.5.
            float gradientLeftPos = 0.5f * gradientFullColorSize;
            float gradientRightPos = 1f - 0.5f * gradientFullColorSize;

            int[] colors = new int[] {paint.getColor(), paint.getColor(), TRANSPARENT_COLOR, paint.getColor(), paint.getColor()};
            float[] positions = new float[] {0.0f, gradientLeftPos, 0.5f, gradientRightPos, 1.0f};

            paint.setShader(new LinearGradient(0, 0, MIN_SIDE, 0, colors, positions, Shader.TileMode.CLAMP));
        }
        break;

        default:
            return; // return immediately
        }
    }

    /**
     * The guard covers calls made before the helper objects or rect exist; GraphicUtils writes the
     * result into boundingBox using the four temp points.
     */
    private synchronized void updateBoundingBox() {
        if (rect == null || boundingBoxTempBuffer == null || boundingBox == null)
            return;
        GraphicUtils.computeRectangleBoundingBox(rect, getRotation(), boundingBoxTempBuffer, boundingBox);
    }

    @Override
    public synchronized void validateNow() {
        super.validateNow();

        if(isBoundingBoxInvalidated) {
            updateBoundingBox();
            isBoundingBoxInvalidated = false;
        }
    }

    public synchronized void draw(@NonNull Canvas rectCanvas, @NonNull Bitmap rectBitmapBuffer, @NonNull Canvas destCanvas,
                                  boolean drawOutline) {
        // Prevent new values of dependent properties from been set while drawing
        // to the rectangle bitmap buffer, after this call updated values will be used
        validateNow();
        // Create copy for these values to avoid possible values changes from other threads
        RectF RECT = rect;
        int ROTATION = getRotation();

        // Clear rect bitmap memory buffer
        rectCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Draw rectangle to rect memory buffer canvas
        rectCanvas.drawRect(0,
                0,
                rectBitmapBuffer.getWidth(),
                rectBitmapBuffer.getHeight(),
                getPaint());

        // The outline goes onto the same buffer edges, so it is scaled and rotated together with
        // the fill.
        if(drawOutline) {
            rectCanvas.drawRect(0,
                    0,
                    rectBitmapBuffer.getWidth(),
                    rectBitmapBuffer.getHeight(),
                    getOutlinePaint());
        }

        // Check if rectangle rotation was set
        if(ROTATION != 0) {
            // Rotates around the rectangle's center, so rect 10, 20, 50, 60 turns about 30, 40.
            // save and restore are paired inside the same condition, which leaves the destination
            // canvas matrix unchanged after the call.
            destCanvas.save();
            destCanvas.rotate(ROTATION,
                    RECT.left + (RECT.right-RECT.left)*0.5f,
                    RECT.top + (RECT.bottom-RECT.top)*0.5f);
        }

        // Draw memory buffer rectangle to the canvas
        destCanvas.drawBitmap(rectBitmapBuffer, null, RECT, rectBitmapPaint);

        // Restore state (before rotation) if rotation was set
        if(ROTATION != 0) {
            destCanvas.restore();
        }
    }

    /**
     * Maps fill styles constant by constant and copies the id, color, opacity, rotation, gradient
     * size, z-order and visibility; the ellipse is given this rectangle's rect object.
     */
    public static OverlayEllipse toEllipse(@NonNull Point screenSize, @NonNull OverlayRect rect) {
        // Set new ellipse properties
        OverlayEllipse.FillStyle fillStyle = null;
        switch (rect.getFillStyle())
        {
        case SOLID:
            fillStyle = OverlayEllipse.FillStyle.SOLID;
            break;
        case SIDE_TO_SIDE:
            fillStyle = OverlayEllipse.FillStyle.SIDE_TO_SIDE;
            break;
        case SIDE_MIDDLE_SIDE:
            fillStyle = OverlayEllipse.FillStyle.SIDE_MIDDLE_SIDE;
            break;
        case SIDE_MIDDLE_SIDE_INVERSE:
            fillStyle = OverlayEllipse.FillStyle.SIDE_MIDDLE_SIDE_INVERSE;
            break;
        }

        // Create OverlayEllipse
        OverlayEllipse result = new OverlayEllipse(screenSize, rect.getId(),
                rect.rect,
                rect.getColor(), rect.getOpacity(), rect.getRotation(),
                fillStyle, rect.getGradientFullColorAreaSize(), rect.getZOrder());
        result.setVisible(rect.isVisible());
        return result;
    }

    /**
     * The id, z order and visibility come from the layer entry. The rect is built from x, y, width and height,
     * so x 10 and width 40 give right 50.
     */
    public static OverlayRect dbRectangleToOverlayRect(@NonNull Point screenSize,
                                                       @NonNull LayersDBEntry dbLayer, @NonNull RectanglesDBEntry dbRectangle)
    {
        // Create OverlayRect
        OverlayRect result = new OverlayRect(screenSize, dbLayer.getId(), new RectF(dbRectangle.getX(),
                dbRectangle.getY(), dbRectangle.getX()+dbRectangle.getWidth(), dbRectangle.getY()+dbRectangle.getHeight()),
                dbRectangle.getColor(), dbRectangle.getOpacity(), dbRectangle.getRotation(),
                dbRectangleToOverlayRectFillStyle(dbRectangle.getFillStyle()), dbRectangle.getGradientSize(),
                dbLayer.getZOrder());
        // Only the stored true value makes the layer visible; any other value hides it.
        result.setVisible(dbLayer.getVisible() == DBConsts.DB_TRUE_VALUE);
        return result;
    }

    /**
     * Fills only the fields set here into caller-owned entries, and the layer id is not written. x
     * and y are the rect's left and top, and width and height come from rect.width() and
     * rect.height().
     */
    public static void overlayRectToDBLayerAndRectangle(@NonNull OverlayRect overlayRect,
                                                                 @NonNull LayersDBEntry outDBLayer, @NonNull RectanglesDBEntry outDBRectangle)
    {
        // Update layers database entry object
        outDBLayer.setZOrder(overlayRect.getZOrder());
        outDBLayer.setVisible(overlayRect.isVisible()?DBConsts.DB_TRUE_VALUE:DBConsts.DB_FALSE_VALUE);

        // Update rectangles database entry object
        outDBRectangle.setColor(overlayRect.getColor());
        outDBRectangle.setOpacity(overlayRect.getOpacity());
        outDBRectangle.setRotation(overlayRect.getRotation());
        outDBRectangle.setX(overlayRect.getX());
        outDBRectangle.setY(overlayRect.getY());
        outDBRectangle.setWidth(overlayRect.getWidth());
        outDBRectangle.setHeight(overlayRect.getHeight());
        outDBRectangle.setFillStyle(overlayRectToDBRectangleFillStyle(overlayRect.getFillStyle()));
        outDBRectangle.setGradientSize(overlayRect.getGradientFullColorAreaSize());
    }

    /**
     * Codes 0 to 3 must stay the inverse of dbRectangleToOverlayRectFillStyle so stored rows
     * round-trip; a null style fails in the switch with a NullPointerException.
     */
    public static int overlayRectToDBRectangleFillStyle(FillStyle fillStyle) {
        int result;
        switch (fillStyle) {
        case SOLID:
            result = 0;
            break;
        case SIDE_TO_SIDE:
            result = 1;
            break;
        case SIDE_MIDDLE_SIDE:
            result = 2;
            break;
        case SIDE_MIDDLE_SIDE_INVERSE:
            result = 3;
            break;
        default:
            throw new IllegalArgumentException("The input OverlayRect fillStyle is not mapped to an output value");
        }
        return result;
    }

    /**
     * Any code outside 0 to 3 throws IllegalArgumentException, so a row with an unknown style
     * cannot be loaded.
     */
    public static FillStyle dbRectangleToOverlayRectFillStyle(int fillStyle) {
        FillStyle result;
        switch (fillStyle) {
        case 0:
            result = FillStyle.SOLID;
            break;
        case 1:
            result = FillStyle.SIDE_TO_SIDE;
            break;
        case 2:
            result = FillStyle.SIDE_MIDDLE_SIDE;
            break;
        case 3:
            result = FillStyle.SIDE_MIDDLE_SIDE_INVERSE;
            break;
        default:
            throw new IllegalArgumentException("The input DBRectangle fillStyle is not mapped to an output value");
        }
        return result;
    }

    /**
     * Reads in the order writeObject writes: screen width and height, then left, top, right and
     * bottom, then the style name; valueOf throws IllegalArgumentException for an unknown name.
     */
    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException
    {
        // Read OverlayRect object state
        screenSize = new Point(stream.readInt(), stream.readInt());
        rect = new RectF(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
        setFillStyle(FillStyle.valueOf(stream.readUTF()));

        // Update internal data
        updateBoundingBox();
    }
    /**
     * Base fields come first, matching the stream constructor, which calls super before
     * readObject.
     */
    @Override
    public void writeObject(ObjectOutputStream stream) throws IOException
    {
        // Write super class members
        super.writeObject(stream);
        // Write this class members
        stream.writeInt(screenSize.x);
        stream.writeInt(screenSize.y);
        stream.writeFloat(rect.left);
        stream.writeFloat(rect.top);
        stream.writeFloat(rect.right);
        stream.writeFloat(rect.bottom);
        stream.writeUTF(fillStyle.name());
    }
}
