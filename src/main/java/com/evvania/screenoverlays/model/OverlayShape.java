/*
 * Holds the style state shared by overlay shapes: an id, color, opacity, rotation, gradient size,
 * z-order and visibility, plus a fill Paint and a black stroke outline Paint. Setters clamp or
 * wrap their input and only raise invalidation flags. validateNow then applies the color to the
 * paint and calls the subclass hook that builds the fill shader. Subclasses supply geometry
 * through the abstract facade and extend the stream format by reading after this constructor and
 * writing after writeObject.
 */
package com.evvania.screenoverlays.model;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.ApplicationExt;
import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.util.GraphicUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class OverlayShape {
    private final int OUTLINE_COLOR = Color.BLACK;

    private Long id;

    private Paint paint;
    private Paint outlinePaint;

    private int zOrder;

    // Color options
    private int color;
    /**
     * Same red, green and blue as color with alpha 0, set in updatePaintColor; gradients fade to
     * it so the transparent end keeps the shape's hue.
     */
    private int transparentColor; // Color with transparent opacity
    /**
     * Percentage from 0 up to getMaxAllowedOpacity, clamped by setOpacity.
     */
    private int opacity;

    // Angle of rotation (position of clock hand)
    private int rotation;

    /**
     * Percentage from 0 to 100, clamped by its setter.
     */
    private int gradientFullColorAreaSize;

    private boolean isVisible;

    // Used to prevent multiple calculations with same values
    private Point cachedCanvasSize = new Point(0, 0);
    /**
     * Paired with cachedCanvasSize; both start at zero, so a first call for a 0 by 0 canvas
     * returns 0 without computing.
     */
    private int cachedCanvasDiagonal = 0;

    /**
     * Both flags start true so the first validateNow builds the paint, since setters only set
     * flags.
     */
    protected boolean isPaintColorInvalidated = true;
    protected boolean isPaintFillStyleInvalidated = true;

    /**
     * Reads the base fields in writeObject's order; the subclass constructor reads its own fields
     * after this returns.
     */
    public OverlayShape(ObjectInputStream stateStream) throws IOException, ClassNotFoundException {
        initMinimal();
        readObject(stateStream);
    }
    public OverlayShape(@NonNull Long id, int color, int opacity, int rotation, int gradientFullColorAreaSize, int zOrder) {
        init(id, color, opacity, rotation, gradientFullColorAreaSize, zOrder);
    }

    private void initMinimal() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setColor(OUTLINE_COLOR);
    }
    private void init(@NonNull Long id, int color, int opacity, int rotation, int gradientFullColorAreaSize, int zOrder) {
        initMinimal();

        this.id = id;
        setColor(color);
        setOpacity(opacity);
        setRotation(rotation);
        setGradientFullColorAreaSize(gradientFullColorAreaSize);
        setZOrder(zOrder);
        // New shapes start visible.
        setVisible(true);
    }

    public Long getId() { return id; }

    public synchronized Paint getPaint() { return paint; }
    public synchronized Paint getOutlinePaint() { return outlinePaint; }

    public synchronized int getZOrder() { return zOrder; }
    public synchronized void setZOrder(int zOrder) { this.zOrder = zOrder; }

    public synchronized int getColor() { return color; }
    public synchronized void setColor(int color) {
        this.color = color;

        invalidatePaintColor();
        invalidatePaintFillStyle();
    }
    public synchronized int getTransparentColor() { return transparentColor; }

    public synchronized int getOpacity() { return opacity; }
    /**
     * Clamps to 0 and to the current maximum. When full opacity is not allowed, a value read from
     * a stream can therefore come back lower than it was stored.
     */
    public synchronized void setOpacity(int opacity) {
        if(opacity < 0)
            opacity = 0;
        final int MAX_ALLOWED_PERCENT_OPACITY = getMaxAllowedOpacity();
        this.opacity = (opacity>MAX_ALLOWED_PERCENT_OPACITY) ? MAX_ALLOWED_PERCENT_OPACITY : opacity;

        invalidatePaintColor();
        invalidatePaintFillStyle();
    }
    /**
     * Reads the settings on each call: 100 when full opacity is allowed, otherwise the configured
     * resource percentage.
     */
    public static int getMaxAllowedOpacity() {
        return ApplicationExt.getStaticSettingsManager().allowFullOpacity() ?
                100 : ApplicationExt.getStaticApplicationContext().getResources()
                .getInteger(R.integer.constants_default_max_allowed_percent_opacity);
    }

    public synchronized int getRotation() { return rotation; }
    public synchronized void setRotation(int rotation) {
        // Wraps into 0 to 359, so -90 becomes 270 and 725 becomes 5.
        while(rotation < 0)
            rotation += 360;
        while(rotation >= 360)
            rotation -= 360;
        this.rotation = rotation;
    }

    public synchronized int getGradientFullColorAreaSize() { return gradientFullColorAreaSize; }
    public synchronized void setGradientFullColorAreaSize(int gradientFullColorAreaSize) {
        if(gradientFullColorAreaSize < 0)
            gradientFullColorAreaSize = 0;
        this.gradientFullColorAreaSize = (gradientFullColorAreaSize > 100) ? 100 : gradientFullColorAreaSize;

        invalidatePaintFillStyle();
    }

    public synchronized boolean isVisible() { return isVisible; }
    public synchronized void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    // Properties facade methods
    public abstract float getX();
    public abstract void setX(float x);
    public abstract float getY();
    public abstract void setY(float y);
    public abstract float getWidth();
    public abstract void setWidth(float width);
    public abstract float getHeight();
    public abstract void setHeight(float height);

    // The bounding box for any rotation of the shape around its center
    public abstract void getBoundingBox(@NonNull RectF outRect);

    public abstract boolean hasGradientPaint();

    /**
     * Recomputes the rounded diagonal only when width or height differ from the last call,
     * updating both cached sides first.
     */
    protected synchronized int getCanvasDiagonal(int canvasWidth, int canvasHeight) {
        // Calculate canvas diagonal (hypotenuse) length
        boolean cachedValuesUpdated = false;
        if(canvasWidth != cachedCanvasSize.x) {
            cachedCanvasSize.x = canvasWidth;
            cachedValuesUpdated = true;
        }
        if(canvasHeight != cachedCanvasSize.y) {
            cachedCanvasSize.y = canvasHeight;
            cachedValuesUpdated = true;
        }
        if(cachedValuesUpdated) {
            cachedCanvasDiagonal = Math.round(GraphicUtils.getDiagonal(canvasWidth, canvasHeight));
        }
        return cachedCanvasDiagonal;
    }

    protected synchronized void invalidatePaintColor() { isPaintColorInvalidated = true; }
    protected synchronized void invalidatePaintFillStyle() { isPaintFillStyleInvalidated = true; }

    protected synchronized void updatePaintColor() {
        final int R = Color.red(color);
        final int G = Color.green(color);
        final int B = Color.blue(color);
        // Converts percent to alpha: opacity 50 gives round(127.5) = 128. The cap is applied again
        // here, so a lower limit takes effect even on an opacity clamped before the setting
        // changed.
        final int MAX_ALLOWED_OPACITY = Math.round(getMaxAllowedOpacity() * 255f / 100f);
        paint.setColor(Color.argb(Math.min(Math.round(opacity * 255f / 100f), MAX_ALLOWED_OPACITY), R, G, B));

        transparentColor = Color.argb(0, R, G, B);
    }
    protected abstract void updatePaintFillStyle();

    /**
     * Color is applied before fill style because updatePaintFillStyle reads paint.getColor() and
     * transparentColor for its gradient stops.
     */
    public synchronized void validateNow() {
        if(isPaintColorInvalidated) {
            updatePaintColor();
            isPaintColorInvalidated = false;
        }
        if(isPaintFillStyleInvalidated) {
            updatePaintFillStyle();
            isPaintFillStyleInvalidated = false;
        }
    }

    /**
     * Values pass through the setters, so opacity, rotation and gradient size are clamped again
     * and both paint flags are raised.
     */
    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException
    {
        // Read OverlayShape object state
        id = stream.readLong();
        setColor(stream.readInt());
        setOpacity(stream.readInt());
        setRotation(stream.readInt());
        setGradientFullColorAreaSize(stream.readInt());
        setZOrder(stream.readInt());
        setVisible(stream.readBoolean());
    }
    /**
     * Field order here is the stream format and must match readObject; a null id fails when
     * unboxed for writeLong.
     */
    public void writeObject(ObjectOutputStream stream) throws IOException
    {
        // Write OverlayShape object state
        stream.writeLong(id);
        stream.writeInt(color);
        stream.writeInt(opacity);
        stream.writeInt(rotation);
        stream.writeInt(gradientFullColorAreaSize);
        stream.writeInt(zOrder);
        stream.writeBoolean(isVisible);
    }
}
