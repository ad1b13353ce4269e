/*
 * Static helpers for drawing and layout: dp/px conversion by display density, lookups of screen
 * size and rotation, measure-spec resolution, and 2D geometry that rotates points, rectangles and
 * ellipse outlines about a centre and finds their bounding boxes. The rotation helpers take
 * degrees and normalise them into [0, 360). Each one turns a point into polar form around the
 * centre (a radius and an atan2 angle), adds the rotation to the angle and converts back, rounding
 * to whole pixels. Output Point, PointF and RectF objects are supplied by the caller and
 * overwritten.
 */
package com.evvania.screenoverlays.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class GraphicUtils {
    /**
     * Example: 16 dp at density 2.0 gives 32 px; pxToDp divides instead and inverts it.
     */
    public static float dpToPx(Context c, float dp) {
        float density = c.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public static float pxToDp(Context c, float px) {
        float density = c.getResources().getDisplayMetrics().density;
        return px / density;
    }

    private static void getRealScreenSizeAPI16AndLower(Display display, Point screenSizeOut) {
        display.getSize(screenSizeOut);
    }

    @TargetApi(17)
    private static void getRealScreenSizeAPI17AndHigher(Display display, Point screenSizeOut) {
        display.getRealSize(screenSizeOut);
    }

    /**
     * On API 17 and higher getRealSize returns the full display size; older versions use getSize.
     */
    public static void getScreenSize(Context c, Point screenSizeOut) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= 17) {
            getRealScreenSizeAPI17AndHigher(display, screenSizeOut);
        } else {
            getRealScreenSizeAPI16AndLower(display, screenSizeOut);
        }
    }

    public static Point getScreenSize(Context c) {
        Point result = new Point();
        getScreenSize(c, result);
        return result;
    }

    /**
     * Returns the default display's current rotation as a Surface.ROTATION_* constant.
     */
    public static int getNaturalDisplayRotation(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Resolves the dimension of the drawable so the MeasureSpec is honored.
     * This is common code which calculates the desired width and height from
     * the desired drawable's dimensions and the given measure specs (heightSpec and widthSpec).
     * The desired dimensions can be either or both WRAP_CONTENT, MATCH_PARENT or concrete size.
     * @param desiredSize the desired dimension of the drawable laid out in the view.
     * @param measureSpec Height or Width measure specs as set from onMeasure() method
     * @return Final dimension honoring the measure specs.
     */
    public static int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize =  View.MeasureSpec.getSize(measureSpec);

        // if we receive ViewGroup.LayoutParams.MATCH_PARENT value, then
        // the size from the measure specs is used as the desired size
        if (desiredSize == ViewGroup.LayoutParams.MATCH_PARENT) {
            desiredSize = specSize;
        }
        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                // Read desiredWidth directly
                result = desiredSize;
                break;
            case View.MeasureSpec.AT_MOST:
                // The desired dimension should never be greater than
                // the one specified in the first measure specs
                result = Math.min(desiredSize, specSize);
                break;
            case View.MeasureSpec.EXACTLY:
                // The width specs come directly from the parent(screen etc.). Use it.
                result =  specSize;
                break;
        }
        return result;
    }

    public static float getDiagonal(float width, float height) {
        return (float)Math.sqrt(width * width + height * height);
    }

    public static void radAngleToPoint(float radAngle, float centerX, float centerY, float distance, PointF outPoint) {
        // Coordinates are rounded to whole pixels even though PointF holds floats.
        outPoint.x = Math.round(centerX + distance * Math.cos(radAngle));
        outPoint.y = Math.round(centerY + distance * Math.sin(radAngle));
    }

    public static float pointToRadAngle(float pointX, float pointY, float centerX, float centerY) {
        // In screen coordinates, where y grows downward, adding a positive angle to this result
        // turns a point clockwise.
        return (float)Math.atan2(pointY - centerY, pointX - centerX);
    }

    public static void rotatePoint(@NonNull PointF inOutPoint, float centerX, float centerY, float rotation) {
        while (rotation < 0) rotation += 360.0f; // shift the rotation to be in range [0, 360)
        while (rotation >= 360) rotation -= 360.0f;

        // A rotation that normalises to zero, such as 360 or -720, leaves the point untouched and
        // unrounded.
        if (rotation != 0) {
            float pointDistance = getDiagonal(inOutPoint.x - centerX, inOutPoint.y - centerY);
            float pointRadAngle = pointToRadAngle(inOutPoint.x, inOutPoint.y, centerX, centerY);
            radAngleToPoint(pointRadAngle + (float) Math.toRadians(rotation), centerX, centerY, pointDistance, inOutPoint);
        }
    }

    /**
     * pointsTempBuffer needs at least four non-null PointF, and its first four are overwritten
     * with the rotated corners. computeBoundingBox then scans the whole buffer, so a buffer of
     * exactly four gives the box of the corners alone.
     */
    public static void computeRectangleBoundingBox(
            RectF rect,
            float rotation,
            @NonNull PointF[] pointsTempBuffer,
            @NonNull  RectF outBoundingBox
    ) {
        while (rotation < 0) rotation += 360.0f; // shift the rotation to be in range [0, 360)
        while (rotation >= 360) rotation -= 360.0f;

        if (rotation == 0) {
            outBoundingBox.top = rect.top;
            outBoundingBox.bottom = rect.bottom;
            outBoundingBox.left = rect.left;
            outBoundingBox.right = rect.right;
        } else {
            final PointF topLeft = pointsTempBuffer[0];
            final PointF topRight = pointsTempBuffer[1];
            final PointF bottomLeft = pointsTempBuffer[2];
            final PointF bottomRight = pointsTempBuffer[3];

            topLeft.x = rect.left;
            topLeft.y = rect.top;

            topRight.x = rect.right;
            topRight.y = rect.top;

            bottomLeft.x = rect.left;
            bottomLeft.y = rect.bottom;

            bottomRight.x = rect.right;
            bottomRight.y = rect.bottom;

            // The centre sits floor((w-1)/2) from the left edge: width 10 gives left+4 and width
            // 11 gives left+5; CENTER_Y works the same way.
            final float CENTER_X = rect.left + (float) Math.floor((rect.width() - 1.0f) * 0.5f);
            final float CENTER_Y = rect.top + (float) Math.floor((rect.height() - 1.0f) * 0.5f);

            rotatePoint(topLeft, CENTER_X, CENTER_Y, rotation);
            rotatePoint(topRight, CENTER_X, CENTER_Y, rotation);
            rotatePoint(bottomLeft, CENTER_X, CENTER_Y, rotation);
            rotatePoint(bottomRight, CENTER_X, CENTER_Y, rotation);

            computeBoundingBox(pointsTempBuffer, outBoundingBox);
        }
    }

    /**
     * Samples outPoints.length points, evenly spaced in angle from 0. Example: four points, x=0,
     * y=0, width 100, height 50 gives centre (49, 24), radii 50 and 25, and points (99,24),
     * (49,49), (-1,24), (49,-1).
     */
    public static void computeEllipseOutlinePoints(float x, float y, float width, float height, float rotation, @NonNull PointF[] outPoints) {
        final int POINTS_COUNT = outPoints.length;
        final float RAD_ANGLE_STEP = (float)((Math.PI * 2) / POINTS_COUNT);
        final float CENTER_X = x + (float) Math.floor((width - 1.0f) * 0.5f);
        final float CENTER_Y = y + (float) Math.floor((height - 1.0f) * 0.5f);
        final float X_DISTANCE = width * 0.5f;
        final float Y_DISTANCE = height * 0.5f;

        while (rotation < 0) rotation += 360.0f; // shift the rotation to be in range [0, 360)
        while (rotation >= 360) rotation -= 360.0f;

        float radAngle = 0.0f;
        for (int i = 0; i < POINTS_COUNT; ++i) {
            final float pointX = Math.round(CENTER_X + X_DISTANCE * Math.cos(radAngle));
            final float pointY = Math.round(CENTER_Y + Y_DISTANCE * Math.sin(radAngle));

            // Rotation is applied to the already rounded point, so rotated points are rounded
            // twice.
            if (rotation > 0.0f) {
                final float pointDistance = getDiagonal(pointX - CENTER_X, pointY - CENTER_Y);
                final float pointRadAngle = pointToRadAngle(pointX, pointY, CENTER_X, CENTER_Y);
                radAngleToPoint(pointRadAngle + (float) Math.toRadians(rotation), CENTER_X, CENTER_Y, pointDistance, outPoints[i]);
            } else {
                outPoints[i].x = pointX;
                outPoints[i].y = pointY;
            }

            radAngle += RAD_ANGLE_STEP;
        }
    }

    public static void computeBoundingBox(@NonNull PointF[] inPoints,
                                          @NonNull RectF outBoundingBox
    ) {
        // The first point seeds all four edges; an empty array leaves outBoundingBox unchanged.
        boolean isFirstPoint = true;

        for (PointF currPoint: inPoints) {
            if (isFirstPoint) {
                isFirstPoint = false;
                outBoundingBox.left = currPoint.x;
                outBoundingBox.right = currPoint.x;
                outBoundingBox.top = currPoint.y;
                outBoundingBox.bottom = currPoint.y;
            }

            if (currPoint.x < outBoundingBox.left) outBoundingBox.left = currPoint.x;
            if (currPoint.y < outBoundingBox.top) outBoundingBox.top = currPoint.y;
            if (currPoint.x > outBoundingBox.right) outBoundingBox.right = currPoint.x;
            if (currPoint.y > outBoundingBox.bottom) outBoundingBox.bottom = currPoint.y;
        }
    }

    /**
     * Draws the specified array of points with the specified paint and point radius.
     */
    public static void drawPoints(@NonNull PointF[] points, @NonNull Canvas canvas, Paint paint, float pointsRadius) {
        // Whether each circle is filled or outlined depends on the paint's style.
        for (PointF currPoint: points) {
            canvas.drawCircle(currPoint.x, currPoint.y, pointsRadius, paint);
        }
    }
}
