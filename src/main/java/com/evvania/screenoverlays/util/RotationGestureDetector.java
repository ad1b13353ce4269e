package com.evvania.screenoverlays.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Detects a two-finger twist. The gesture begins when a second pointer goes down, reports every
 * move while both are down and ends when one of them lifts or the gesture is cancelled.
 */
public class RotationGestureDetector {

    private static final int INVALID_POINTER_ID = -1;

    public interface OnRotationGestureListener {
        void onRotationBegin(RotationGestureDetector rotationDetector);

        void onRotation(RotationGestureDetector rotationDetector);

        void onRotationEnd(RotationGestureDetector rotationDetector);
    }

    private final OnRotationGestureListener listener;
    private int pointerId1 = INVALID_POINTER_ID, pointerId2 = INVALID_POINTER_ID;
    private float startAngle;
    private float angle;

    /**
     * The events passed to onTouchEvent are in the coordinates of the given view.
     */
    public RotationGestureDetector(OnRotationGestureListener listener, View view) {
        this.listener = listener;
    }

    public boolean isInProgress() {
        return pointerId2 != INVALID_POINTER_ID;
    }

    /**
     * @return degrees turned since the gesture began, clockwise on screen positive, in (-180, 180].
     */
    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId1 = event.getPointerId(event.getActionIndex());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointerId1 != INVALID_POINTER_ID && !isInProgress()) {
                    pointerId2 = event.getPointerId(event.getActionIndex());
                    startAngle = lineAngle(event);
                    angle = 0;
                    listener.onRotationBegin(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isInProgress()) {
                    angle = lineAngle(event) - startAngle;
                    // Keep the turn in (-180, 180] when the line crosses the atan2 seam
                    while (angle > 180) angle -= 360;
                    while (angle <= -180) angle += 360;
                    listener.onRotation(this);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                int liftedId = event.getPointerId(event.getActionIndex());
                if (liftedId == pointerId1 || liftedId == pointerId2) {
                    end();
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end();
                pointerId1 = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    private void end() {
        if (isInProgress()) {
            pointerId2 = INVALID_POINTER_ID;
            listener.onRotationEnd(this);
        }
    }

    /**
     * Angle in degrees of the line from the first pointer to the second. Screen y grows downwards,
     * so the angle grows clockwise.
     */
    private float lineAngle(MotionEvent event) {
        int index1 = event.findPointerIndex(pointerId1);
        int index2 = event.findPointerIndex(pointerId2);
        return (float) Math.toDegrees(Math.atan2(event.getY(index2) - event.getY(index1),
                event.getX(index2) - event.getX(index1)));
    }
}
