/*
 * An ellipse overlay shape keeps its position and size in a RectF. It draws itself by painting a
 * circle into a square buffer bitmap and stretching that bitmap into the rect. It also converts to
 * and from database rows, a rectangle shape and an object stream. Setters only flag the cached
 * bounding box, and for size changes the fill paint, as stale; validateNow, which draw calls
 * first, recomputes the box from sampled outline points. Gradient shaders are laid out for a
 * circle whose radius is half the shorter screen side, matching the bitmap that
 * createFullCircleBitmap builds.
 */
package com.evvania.screenoverlays.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.evvania.screenoverlays.db.model.DBConsts;
import com.evvania.screenoverlays.db.model.EllipsesDBEntry;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.util.GraphicUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class OverlayEllipse extends OverlayShape {

    /**
     * Length of the outlinePoints array that GraphicUtils fills and then reduces to the bounding
     * box.
     */
    private static final int OUTLINE_POINTS_COUNT = 40;

    private Point screenSize;
    /**
     * Holds left, top, right and bottom; init stores the caller's RectF itself rather than a copy,
     * so later edits through either reference affect the other.
     */
    private RectF rect;
    private FillStyle fillStyle;

    private PointF[] outlinePoints;
    private RectF boundingBox;

    /**
     * Starts true so the first validateNow computes the box; setters set it again instead of
     * recomputing at once.
     */
    protected boolean isBoundingBoxInvalidated = true;

    /**
     * Filtering and dithering smooth the buffer bitmap when draw scales it to the ellipse size.
     */
    private Paint circleBitmapPaint;

    public OverlayEllipse(@NonNull Point screenSize, @NonNull Long id, @NonNull RectF rect,
                          int color, int opacity, int rotation, @NonNull FillStyle fillStyle,
                          int gradientFullColorAreaSize, int zOrder) {
        super(id, color, opacity, rotation, gradientFullColorAreaSize, zOrder);
        init(screenSize, rect, fillStyle);
    }

    public OverlayEllipse(@NonNull Point screenSize, @NonNull Long id, int color, int opacity, int rotation, int zOrder) {
        // The ellipse starts as an empty rect from (0, 0) to (0, 0)
        this(screenSize, id, new RectF(0.0f, 0.0f, 0.0f, 0.0f), color, opacity, rotation,
                FillStyle.SOLID, 0, zOrder);
    }

    private void init(@NonNull Point screenSize, @NonNull RectF rect, @NonNull FillStyle fillStyle) {
        // The point array and box come first, and screenSize is set before setFillStyle, so any
        // shader rebuild sees the screen size; updatePaintFillStyle returns early while screenSize
        // or fillStyle is still null.
        initMinimal();
        this.screenSize = new Point(screenSize);
        this.rect = rect;
        setFillStyle(fillStyle);
        invalidateBoundingBox();
    }

    private void initMinimal() {
        circleBitmapPaint = new Paint();
        circleBitmapPaint.setAntiAlias(true);
        circleBitmapPaint.setFilterBitmap(true);
        circleBitmapPaint.setDither(true);

        outlinePoints = new PointF[OUTLINE_POINTS_COUNT];
        for(int i = 0; i < OUTLINE_POINTS_COUNT; ++i) {
            outlinePoints[i] = new PointF();
        }
        boundingBox = new RectF();
    }

    @Override
    public synchronized float getX() {
        return rect.left;
    }

    @Override
    public synchronized void setX(float x) {
        // Moves the shape without resizing it: left 10 and right 60 with setX(30) gives delta 20,
        // so right becomes 80 and the width stays 50.
        float delta = x - rect.left;
        rect.left = x;
        rect.right += delta;
        invalidateBoundingBox();
    }

    @Override
    public synchronized float getY() {
        return rect.top;
    }

    @Override
    public synchronized void setY(float y) {
        float delta = y - rect.top;
        rect.top = y;
        rect.bottom += delta;
        invalidateBoundingBox();
    }

    @Override
    public synchronized float getWidth() {
        return rect.width();
    }

    @Override
    public synchronized void setWidth(float width) {
        // The left edge stays fixed and only right moves, e.g. left 10 with width 40 gives right
        // 50.
        rect.right = rect.left + width;
        invalidateBoundingBox();
        invalidatePaintFillStyle();
    }

    @Override
    public synchronized float getHeight() {
        return rect.height();
    }

    @Override
    public synchronized void setHeight(float height) {
        rect.bottom = rect.top + height;
        invalidateBoundingBox();
        invalidatePaintFillStyle();
    }

    @Override
    public synchronized void setRotation(int rotation) {
        super.setRotation(rotation);
        // A new angle changes the rotated outline, so the cached box must be recomputed.
        invalidateBoundingBox();
    }

    @Override
    public synchronized void getBoundingBox(@NonNull RectF out) {
        out.top = boundingBox.top;
        out.bottom = boundingBox.bottom;
        out.left = boundingBox.left;
        out.right = boundingBox.right;
    }

    @Override
    public synchronized boolean hasGradientPaint() {
        return getFillStyle() != FillStyle.SOLID;
    }

    public synchronized FillStyle getFillStyle() {
        return fillStyle;
    }

    public synchronized void setFillStyle(@NonNull FillStyle fillStyle) {
        this.fillStyle = fillStyle;
        invalidatePaintFillStyle();
    }

    /**
     * The bitmap is square with a side equal to the shorter screen side, e.g. 1080 by 1920 gives
     * radius 540 and a 1080-pixel bitmap.
     */
    public static Bitmap createFullCircleBitmap(@NonNull Point screenSize) {
        float MIN_RADIUS = Math.min(screenSize.x, screenSize.y) * 0.5f;
        final int CIRCLE_DIAMETER = Math.round(2.0f * MIN_RADIUS);
        return Bitmap.createBitmap(CIRCLE_DIAMETER, CIRCLE_DIAMETER, Bitmap.Config.ARGB_8888);
    }

    protected synchronized void invalidateBoundingBox() {
        isBoundingBoxInvalidated = true;
    }

    @Override
    protected synchronized void updatePaintFillStyle() {
        final Paint paint = getPaint();
        if(paint == null || screenSize == null || fillStyle == null) return;

        // Shader coordinates are in the buffer bitmap's space, centred at (r, r) with radius r,
        // and do not depend on the rect's size.
        final float MIN_RADIUS = Math.min(screenSize.x, screenSize.y) * 0.5f;
        final int TRANSPARENT_COLOR = getTransparentColor();
        switch(fillStyle) {
            case SOLID:
                paint.setShader(null);
                break;
            case SIDE_TO_SIDE: {
                // The gradient size is read as a percentage: 30 gives 0.3, so colour is full from
                // the centre to 30% of the radius and then fades to transparent at the rim.
                float gradientPos = getGradientFullColorAreaSize() * 0.01f;
                int[] colors = new int[]{paint.getColor(), paint.getColor(), TRANSPARENT_COLOR};
                float[] positions = new float[]{0.0f, gradientPos, 1.0f};
                Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                paint.setShader(new RadialGradient(MIN_RADIUS, MIN_RADIUS, MIN_RADIUS, colors,
                        positions, tileMode));
                break;
            }
            case SIDE_MIDDLE_SIDE: {
                // Transparent at the centre and the rim, with a full-colour ring centred at half
                // the radius; a size of 40 gives full colour from 0.3 to 0.7.
                float gradientFullColorSize = getGradientFullColorAreaSize() * 0.01f;
                float gradientLeftPos = 0.5f - gradientFullColorSize * 0.5f;
                float gradientRightPos = 0.5f + gradientFullColorSize * 0.5f;
                int[] colors = new int[]{TRANSPARENT_COLOR, paint.getColor(),
                        paint.getColor(), TRANSPARENT_COLOR};
                float[] positions = new float[]{0.0f, gradientLeftPos, gradientRightPos, 1.0f};
                Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                paint.setShader(new RadialGradient(MIN_RADIUS, MIN_RADIUS, MIN_RADIUS, colors,
                        positions, tileMode));
                break;
            }
            case SIDE_MIDDLE_SIDE_INVERSE: {
                float gradientFullColorSize = getGradientFullColorAreaSize() * 0.01f;
                // The reverse of the previous style: full colour near the centre and the rim,
                // transparent at half the radius; a size of 40 gives full colour from 0 to 0.2 and
                // from 0.8 to 1.
                float gradientLeftPos = 0.5f * gradientFullColorSize;
                float gradientRightPos = 1.0f - 0.5f * gradientFullColorSize;
                int[] colors = new int[]{paint.getColor(), paint.getColor(), TRANSPARENT_COLOR,
                        paint.getColor(), paint.getColor()};
                float[] positions = new float[]{0.0f, gradientLeftPos, 0.5f, gradientRightPos, 1.0f};
                Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                paint.setShader(new RadialGradient(MIN_RADIUS, MIN_RADIUS, MIN_RADIUS, colors,
                        positions, tileMode));
                break;
            }
        }

    }

    private synchronized void updateBoundingBox() {
        if(rect == null || outlinePoints == null || boundingBox == null) return;
        // Samples the outline from the unrotated rect plus the rotation, then takes the box that
        // encloses those points.
        GraphicUtils.computeEllipseOutlinePoints(getX(), getY(), getWidth(), getHeight(),
                 getRotation(), outlinePoints);
        GraphicUtils.computeBoundingBox(outlinePoints, boundingBox);
    }

    @Override
    public synchronized void validateNow() {
        super.validateNow();
        // Recomputes only when flagged and clears the flag afterwards, so repeated calls without
        // changes do no work.
        if(isBoundingBoxInvalidated) {
            updateBoundingBox();
            isBoundingBoxInvalidated = false;
        }
    }

    public synchronized void draw(@NonNull Canvas circleCanvas,
                                  @NonNull Bitmap circleBitmapBuffer,
                                  @NonNull Canvas destCanvas,
                                  boolean drawOutline) {
        // Brings the paint and bounding box up to date with any setters called since the last
        // draw.
        validateNow();

        // The radius comes from the buffer width, so the buffer is treated as square; the shader
        // geometry comes from screenSize, so the buffer should be the one createFullCircleBitmap
        // makes for the same screen.
        final int CIRCLE_RADIUS = circleBitmapBuffer.getWidth() / 2;

        // Fill the circleBitmap - this will be the source of the drawn Ellipse
        circleCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The outline is drawn on the same circle and stretched with it, so its stroke scales
        // unevenly on a non-circular ellipse.
        circleCanvas.drawCircle(CIRCLE_RADIUS, CIRCLE_RADIUS, CIRCLE_RADIUS, getPaint());
        if(drawOutline) {
            circleCanvas.drawCircle(CIRCLE_RADIUS, CIRCLE_RADIUS, CIRCLE_RADIUS, getOutlinePaint());
        }

        // Draw the circleBitmap on the destCanvas within the ellipse area. Have in mind that the
        // imperfections of the circle drawing reflect to the ellipse
        final RectF RECT = rect;
        final int ROTATION = getRotation();
        // Rotates about the rect's centre; save and restore run only when rotated, so an unrotated
        // draw leaves the canvas state as it was.
        if(ROTATION != 0) {
            destCanvas.save();
            destCanvas.rotate(ROTATION, RECT.left + (RECT.right - RECT.left) * 0.5f,
                    RECT.top + (RECT.bottom - RECT.top) * 0.5f);
        }
        // A null source rect takes the whole bitmap, and scaling it into RECT turns the circle
        // into the ellipse.
        destCanvas.drawBitmap(circleBitmapBuffer, null, RECT, circleBitmapPaint);
        if (ROTATION != 0) {
            destCanvas.restore();
        }
    }

    public enum FillStyle {
        SOLID,
        SIDE_TO_SIDE,
        SIDE_MIDDLE_SIDE,
        SIDE_MIDDLE_SIDE_INVERSE
    }
    
    /**
     * Maps each fill style to the rectangle style of the same name; visibility is copied
     * separately because the constructor takes no visibility argument.
     */
    public static OverlayRect toRect(@NonNull Point screenSize, @NonNull OverlayEllipse ellipse) {
        OverlayRect.FillStyle fillStyle = null;
        switch(ellipse.getFillStyle()) {
            case SOLID:
                fillStyle = OverlayRect.FillStyle.SOLID;
                break;
            case SIDE_TO_SIDE:
                fillStyle = OverlayRect.FillStyle.SIDE_TO_SIDE;
                break;
            case SIDE_MIDDLE_SIDE:
                fillStyle = OverlayRect.FillStyle.SIDE_MIDDLE_SIDE;
                break;
            case SIDE_MIDDLE_SIDE_INVERSE:
                fillStyle = OverlayRect.FillStyle.SIDE_MIDDLE_SIDE_INVERSE;
                break;
        }
        OverlayRect result =  new OverlayRect(screenSize, ellipse.getId(), ellipse.rect,
                ellipse.getColor(), ellipse.getOpacity(), ellipse.getRotation(), fillStyle,
                ellipse.getGradientFullColorAreaSize(), ellipse.getZOrder());
        result.setVisible(ellipse.isVisible());
        return result;
    }

    public static OverlayEllipse dbEllipseToOverlayEllipse(@NonNull Point screenSize,
                                                           @NonNull LayersDBEntry dbLayer,
                                                           @NonNull EllipsesDBEntry dbEllipse) {
        // The id, z-order and visibility come from the layer row. The rect is rebuilt from the
        // stored x, y, width and height.
        OverlayEllipse result = new OverlayEllipse(
                screenSize,
                Long.valueOf(dbLayer.getId()),
                new RectF(
                        dbEllipse.getX(),
                        dbEllipse.getY(),
                        dbEllipse.getX() + dbEllipse.getWidth(),
                        dbEllipse.getY() + dbEllipse.getHeight()
                ),
                dbEllipse.getColor(),
                dbEllipse.getOpacity(),
                dbEllipse.getRotation(),
                dbEllipseToOverlayEllipseFillStyle(dbEllipse.getFillStyle()),
                dbEllipse.getGradientSize(),
                dbLayer.getZOrder()
        );
        // Visibility is stored as an integer flag, so any value other than DB_TRUE_VALUE reads as
        // hidden.
        result.setVisible(dbLayer.getVisible() == DBConsts.DB_TRUE_VALUE);
        return result;
    }

    /**
     * Writes everything except the id, so the caller's layer row keeps whatever id it already
     * holds.
     */
    public static void overlayEllipseToDBLayerAndEllipse(@NonNull OverlayEllipse overlayEllipse,
                                                         @NonNull LayersDBEntry outDBLayer,
                                                         @NonNull EllipsesDBEntry outDBEllipse) {
        outDBLayer.setZOrder(overlayEllipse.getZOrder());
        outDBLayer.setVisible(overlayEllipse.isVisible() ? DBConsts.DB_TRUE_VALUE : DBConsts.DB_FALSE_VALUE);

        outDBEllipse.setColor(overlayEllipse.getColor());
        outDBEllipse.setOpacity(overlayEllipse.getOpacity());
        outDBEllipse.setRotation(overlayEllipse.getRotation());
        outDBEllipse.setX(overlayEllipse.getX());
        outDBEllipse.setY(overlayEllipse.getY());
        outDBEllipse.setWidth(overlayEllipse.getWidth());
        outDBEllipse.setHeight(overlayEllipse.getHeight());
        outDBEllipse.setFillStyle(overlayEllipseToDBEllipseFillStyle(overlayEllipse.getFillStyle()));
        outDBEllipse.setGradientSize(overlayEllipse.getGradientFullColorAreaSize());
    }

    /**
     * These integers are the stored format and must stay paired with
     * dbEllipseToOverlayEllipseFillStyle; a null style makes the enum switch throw
     * NullPointerException.
     */
    public static int overlayEllipseToDBEllipseFillStyle(FillStyle fillStyle) {
        int outFillStyle = 0;
        switch(fillStyle) {
            case SOLID:
                outFillStyle = 0;
                break;
            case SIDE_TO_SIDE:
                outFillStyle = 1;
                break;
            case SIDE_MIDDLE_SIDE:
                outFillStyle = 2;
                break;
            case SIDE_MIDDLE_SIDE_INVERSE:
                outFillStyle = 3;
                break;
            default:
                throw new IllegalArgumentException(
                        "The input OverlayEllipse fillStyle " +
                                "is not mapped to an output value");
        }
        return outFillStyle;
    }

    /**
     * Stored codes outside 0 to 3 throw IllegalArgumentException instead of falling back to a
     * default.
     */
    public static FillStyle dbEllipseToOverlayEllipseFillStyle(int fillStyle) {
        FillStyle outFillStyle;
        switch(fillStyle) {
            case 0:
                outFillStyle = FillStyle.SOLID;
                break;
            case 1:
                outFillStyle = FillStyle.SIDE_TO_SIDE;
                break;
            case 2:
                outFillStyle = FillStyle.SIDE_MIDDLE_SIDE;
                break;
            case 3:
                outFillStyle = FillStyle.SIDE_MIDDLE_SIDE_INVERSE;
                break;
            default:
                throw new IllegalArgumentException(
                        "The input DBEllipse fillStyle " +
                                "is not mapped to an output value");
        }
        return outFillStyle;
    }

    /**
     * The fields follow the superclass state in a fixed order that readObject must read back
     * identically.
     */
    @Override
    public void writeObject(ObjectOutputStream stateStream) throws IOException {
        super.writeObject(stateStream);
        stateStream.writeInt(screenSize.x);
        stateStream.writeInt(screenSize.y);
        stateStream.writeFloat(rect.left);
        stateStream.writeFloat(rect.top);
        stateStream.writeFloat(rect.right);
        stateStream.writeFloat(rect.bottom);
        // The constant's name is stored, so renaming a FillStyle makes valueOf throw
        // IllegalArgumentException on older streams.
        stateStream.writeUTF(fillStyle.name());
    }

    private void readObject(ObjectInputStream stateStream) throws IOException, ClassNotFoundException {
        // Java evaluates arguments left to right, so x is read before y, matching the write order.
        screenSize = new Point(stateStream.readInt(), stateStream.readInt());
        rect = new RectF(
                stateStream.readFloat(),
                stateStream.readFloat(),
                stateStream.readFloat(),
                stateStream.readFloat()
        );
        setFillStyle(FillStyle.valueOf(stateStream.readUTF()));
        // Computes the box right away; the flag keeps its initial true value, so the next
        // validateNow computes it again.
        updateBoundingBox();
    }

    /**
     * The superclass reads its state first, and initMinimal creates the point array and box before
     * readObject's updateBoundingBox needs them.
     */
    public OverlayEllipse(ObjectInputStream stateStream) throws IOException, ClassNotFoundException  {
        super(stateStream);
        initMinimal();
        readObject(stateStream);
    }

}
