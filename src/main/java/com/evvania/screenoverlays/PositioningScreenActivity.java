/*
 * Hosts a full-screen editor where the user places one overlay shape by dragging, pinching,
 * twisting, and using sliders and buttons, while a bound OverlayService draws it live. onCreate
 * takes the shape from saved state or from the launching intent. Every gesture or control then
 * changes that same OverlayShape object and asks the service's OverlayCanvas to redraw, and Back
 * returns the shape as the activity result. The service is started and bound only when drawing
 * over other apps is allowed; connecting or resuming puts it in temp mode and adds the shape, and
 * pausing ends temp mode. The display rotation read in onResume remaps screen directions onto
 * canvas coordinates for drags, alignment and full-screen sizing, and the system UI and edge
 * panels hide themselves after a period without interaction.
 */
package com.evvania.screenoverlays;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvania.screenoverlays.components.overlaycanvas.OverlayCanvas;
import com.evvania.screenoverlays.model.OverlayEllipse;
import com.evvania.screenoverlays.model.OverlayRect;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.permissions.SystemAlertWindowActivityPermissionChecker;
import com.evvania.screenoverlays.services.OverlayService;
import com.evvania.screenoverlays.util.GraphicUtils;
import com.evvania.screenoverlays.util.RotationGestureDetector;
import com.evvania.screenoverlays.util.SystemUiHider;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The edited state is the single object in overlayShape, which stays null when neither saved state
 * nor the intent carries one. Handlers that read it directly test for null first. The gesture
 * listeners rely on the detectors being fed only while a shape exists.
 */
public class PositioningScreenActivity extends AppCompatActivity {

    /**
     * Request code handed to the permission checker; onActivityResult forwards every result to
     * that checker.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE = 100;

    /**
     * Extra keys: a caller puts an InputArguments under the first, and onBackPressed puts an
     * OutputArguments under the second in the result intent.
     */
    public static final String ARG_INPUT_ARGUMENTS = "inputArguments", ARG_OUTPUT_ARGUMENTS = "outputArguments";
    /**
     * Bundle key under which onSaveInstanceState stores the InstanceState holder and onCreate
     * reads it back.
     */
    private static final String STATE_BUNDLE_INSTANCE = "InstanceState";
    /**
     * Drag start threshold in dp; onCreate converts it to pixels, and each single MOVE event's
     * delta is compared against the pixel value.
     */
    private static final int MIN_DELTA_FOR_START_DRAGGING_DP = 2;
    private float minDeltaForStartDraggingPx;

    private SystemAlertWindowActivityPermissionChecker systemAlertWindowPermissionChecker;

    private SettingsManager settingsManager;
    private ScaleGestureDetector scaleGestureDetector;
    private RotationGestureDetector rotationGestureDetector;
    /**
     * Reused by every align method as the target that getBoundingBox fills, so a click allocates
     * no new rectangle.
     */
    private RectF overlayShapeBoundingBox;

    private View backgroundView, topControlsView, leftControlsView, rightControlsView, bottomControlsView, positioningContainer;
    private ToggleButton positioningLockMoveHBtn, positioningLockMoveVBtn, drawOutlineBtn, positioningFullScreenBtn;
    private Button positioningRotateCWBtn, positioningAlignTopBtn, positioningAlignBottomBtn, positioningAlignLeftBtn, positioningAlignRightBtn;
    private TextView rotationLab;
    private AppCompatSeekBar rotationSeekBar, opacitySeekBar;
    private VerticalSeekBar widthSeekBar, heightSeekBar, gradientSeekBar;

    private SystemUiHider mSystemUiHider;

    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static final boolean AUTO_HIDE = true;

    /**
     * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 4000;

    /**
     * If set, will toggle the system UI visibility upon interaction. Otherwise,
     * will show the system UI visibility upon interaction.
     */
    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * The flags to pass to {@link SystemUiHider#getInstance}.
     */
    private int hiderFlags = 0;

    /**
     * Slides the four edge panels out through their own edges when the system UI hides, returns
     * them to zero offset when it shows, and schedules the next auto-hide each time they become
     * visible.
     */
    private SystemUiHider.OnVisibilityChangeListener mSystemUiHiderVisibilityChangeListener = new SystemUiHider.OnVisibilityChangeListener() {

        // Sizes are cached on first use rather than in onCreate because views report 0 before
        // layout; a size still at 0 is measured again on the next change.
        private int topControlsViewHeight, leftControlsViewWidth, rightControlsViewWidth, bottomControlsViewHeight, mShortAnimTime;

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        public void onVisibilityChange(boolean visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // If the ViewPropertyAnimator API is available
                // (Honeycomb MR2 and later), use it to animate the
                // in-layout UI controls.
                if (topControlsViewHeight == 0) {
                    topControlsViewHeight = topControlsView.getHeight();
                }
                if (leftControlsViewWidth == 0) {
                    leftControlsViewWidth = leftControlsView.getWidth();
                }
                if (rightControlsViewWidth == 0) {
                    rightControlsViewWidth = rightControlsView.getWidth();
                }
                if (bottomControlsViewHeight == 0) {
                    bottomControlsViewHeight = bottomControlsView.getHeight();
                }
                if (mShortAnimTime == 0) {
                    mShortAnimTime = getResources().getInteger(
                            android.R.integer.config_shortAnimTime);
                }

                // Top and left panels move by negative offsets and right and bottom by positive
                // ones. For example, a top bar 120 px high ends at translationY -120, and a right
                // panel 80 px wide ends at translationX 80.
                topControlsView.animate()
                        .translationY(visible ? 0 : -topControlsViewHeight).setDuration(mShortAnimTime);
                leftControlsView.animate()
                        .translationX(visible ? 0 : -leftControlsViewWidth).setDuration(mShortAnimTime);
                rightControlsView.animate()
                        .translationX(visible ? 0 : rightControlsViewWidth).setDuration(mShortAnimTime);
                bottomControlsView.animate()
                        .translationY(visible ? 0 : bottomControlsViewHeight).setDuration(mShortAnimTime);
            } else {
                // If the ViewPropertyAnimator APIs aren't
                // available, simply show or hide the in-layout UI
                // controls.
                topControlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                leftControlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                rightControlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                bottomControlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            if (visible) {
                // Schedule a hide().
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
        }
    };

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    private View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
            // Returning false leaves the event to the button or seek bar itself, so this listener
            // only pushes the pending hide back by the full delay.
            return false;
        }
    };

    /**
     * Receives the in-process binder once bindService connects; the cast works because
     * OverlayService hands out its LocalBinder.
     */
    private ServiceConnection overlayServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (PositioningScreenActivity.this) {
                OverlayService.LocalBinder binder = (OverlayService.LocalBinder) service;
                overlayService = binder.getService();
                // Temp mode is entered only if not already active. onResume repeats this step when
                // the connection outlived a pause, and onPause ends temp mode.
                if (!overlayService.isTempMode())
                    overlayService.beginTempMode();
                // Applies the toggle's current state, which onCreate loaded from the saved
                // setting, before the shape is handed to the canvas.
                overlayService.getOverlayCanvas().setDrawOutline(drawOutlineBtn.isChecked());
                addShapeToOverlayService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Nothing
        }
    };
    /**
     * Null until the connection arrives and again after unbindOverlayService;
     * isOverlayServiceBound tests exactly this.
     */
    private OverlayService overlayService;
    private OverlayShape overlayShape;

    private View.OnClickListener positioningRotateCWBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            synchronized (this) {
                if (overlayShape != null && isOverlayServiceBound()) {
                    // Integer division floors to a 45-degree step before adding one. For example,
                    // 100 gives step 2 and then 135, and an exact 90 gives step 2 and then 135 as
                    // well.
                    int currRotationSteps = overlayShape.getRotation() / 45;
                    overlayShape.setRotation((currRotationSteps + 1) * 45);
                    // The seek bar is set from the value read back from the shape, and its
                    // listener ignores the change because fromUser is false.
                    rotationSeekBar.setProgress(overlayShape.getRotation());
                    overlayService.getOverlayCanvas().invalidateDrawingThread();
                }
            }
        }
    };

    private View.OnClickListener positioningAlignTopBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Each align button picks a canvas edge by display rotation. For the top button,
            // ROTATION_0 maps to top, 90 to right, 180 to bottom and 270 to left; the other three
            // buttons use the same quarter-turn pattern starting from their own edge.
            switch (currDisplayRotation) {
                case Surface.ROTATION_0:
                    alignShapeToTop();
                    break;
                case Surface.ROTATION_90:
                    alignShapeToRight();
                    break;
                case Surface.ROTATION_180:
                    alignShapeToBottom();
                    break;
                case Surface.ROTATION_270:
                    alignShapeToLeft();
                    break;
            }
        }
    };

    private View.OnClickListener positioningAlignBottomBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Bottom button: 0 maps to bottom, 90 to left, 180 to top and 270 to right.
            switch (currDisplayRotation) {
                case Surface.ROTATION_0:
                    alignShapeToBottom();
                    break;
                case Surface.ROTATION_90:
                    alignShapeToLeft();
                    break;
                case Surface.ROTATION_180:
                    alignShapeToTop();
                    break;
                case Surface.ROTATION_270:
                    alignShapeToRight();
                    break;
            }
        }
    };

    private View.OnClickListener positioningAlignLeftBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Left button: 0 maps to left, 90 to top, 180 to right and 270 to bottom.
            switch (currDisplayRotation) {
                case Surface.ROTATION_0:
                    alignShapeToLeft();
                    break;
                case Surface.ROTATION_90:
                    alignShapeToTop();
                    break;
                case Surface.ROTATION_180:
                    alignShapeToRight();
                    break;
                case Surface.ROTATION_270:
                    alignShapeToBottom();
                    break;
            }
        }
    };

    private View.OnClickListener positioningAlignRightBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Right button: 0 maps to right, 90 to bottom, 180 to left and 270 to top.
            switch (currDisplayRotation) {
                case Surface.ROTATION_0:
                    alignShapeToRight();
                    break;
                case Surface.ROTATION_90:
                    alignShapeToBottom();
                    break;
                case Surface.ROTATION_180:
                    alignShapeToLeft();
                    break;
                case Surface.ROTATION_270:
                    alignShapeToTop();
                    break;
            }
        }
    };

    private View.OnClickListener positioningFullScreenBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            boolean isFullScreen = ((ToggleButton) v).isChecked();
            long animationDuration = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
            // Checking the toggle fades the positioning panel, left panel, rotation label and
            // rotation seek bar out. Unchecking fades them back in, but the shape keeps the
            // stretched geometry it was given here.
            AnimatedControlsFader.FadingKind fadingKind = isFullScreen ? AnimatedControlsFader.FadingKind.FADE_OUT : AnimatedControlsFader.FadingKind.FADE_IN;
            new AnimatedControlsFader(positioningContainer, fadingKind, animationDuration).startAnimation();
            new AnimatedControlsFader(leftControlsView, fadingKind, animationDuration).startAnimation();
            new AnimatedControlsFader(rotationLab, fadingKind, animationDuration).startAnimation();
            new AnimatedControlsFader(rotationSeekBar, fadingKind, animationDuration).startAnimation();
            // Snap the rotation to the nearest right angle and stretch the shape over the whole canvas
            synchronized (this) {
                if (isFullScreen && overlayShape != null && isOverlayServiceBound()) {
                    OverlayCanvas overlayCanvas = overlayService.getOverlayCanvas();
                    int overlayCanvasWidth = overlayCanvas.getWidth(), overlayCanvasHeight = overlayCanvas.getHeight();
                    // For 90 and 270 the canvas's height is used as the width and its width as the
                    // height, matching the swap used by the align methods.
                    if (currDisplayRotation == Surface.ROTATION_90 || currDisplayRotation == Surface.ROTATION_270) {
                        overlayCanvasWidth = overlayCanvas.getHeight();
                        overlayCanvasHeight = overlayCanvas.getWidth();
                    }
                    int newRotation = overlayShape.getRotation();
                    // Snaps to the nearest multiple of 90, with a value exactly halfway going up.
                    // For example, 44 gives 0, 45 gives 90, 224 gives 180, and anything from 315
                    // up gives 0.
                    if (newRotation >= 315 || newRotation < 45)
                        newRotation = 0;
                    else if (newRotation >= 45 && newRotation < 135)
                        newRotation = 90;
                    else if (newRotation >= 135 && newRotation < 225)
                        newRotation = 180;
                    else if (newRotation >= 225 && newRotation < 315)
                        newRotation = 270;
                    overlayShape.setRotation(newRotation);
                    switch (newRotation) {
                        case 0:
                        case 180:
                            overlayShape.setX(0);
                            overlayShape.setY(0);
                            overlayShape.setWidth(overlayCanvasWidth);
                            overlayShape.setHeight(overlayCanvasHeight);
                            break;
                        case 90:
                        case 270:
                            // The shape takes swapped sizes with its centre on the canvas centre.
                            // For example, on a canvas 1080 wide and 1920 high, it becomes x -420,
                            // y 420, width 1920, height 1080, and its centre (-420 + 960, 420 +
                            // 540) is (540, 960).
                            overlayShape.setX(overlayCanvasWidth * .5f - overlayCanvasHeight * .5f);
                            overlayShape.setY(overlayCanvasHeight * .5f - overlayCanvasWidth * .5f);
                            overlayShape.setWidth(overlayCanvasHeight);
                            overlayShape.setHeight(overlayCanvasWidth);
                            break;
                    }
                    // These programmatic updates keep the sliders in step; the seek bar listeners
                    // skip them because fromUser is false.
                    widthSeekBar.setProgress(Math.round(overlayShape.getWidth()));
                    heightSeekBar.setProgress(Math.round(overlayShape.getHeight()));
                    rotationSeekBar.setProgress(overlayShape.getRotation());
                    overlayCanvas.invalidateDrawingThread();
                }
            }
        }
    };

    private View.OnClickListener drawOutlineBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            synchronized (this) {
                // The preference is saved on every click, even before the service connects;
                // onServiceConnected later applies the toggle state itself.
                settingsManager.persistDrawPositioningScreenOutline(((ToggleButton) v).isChecked());
                if (isOverlayServiceBound()) {
                    overlayService.getOverlayCanvas().setDrawOutline(((ToggleButton) v).isChecked());
                }
            }
        }
    };

    private View.OnTouchListener backgroundViewTouchListener = new View.OnTouchListener() {
        private static final int INVALID_POINTER_ID = -1;

        // The ‘active pointer’ is the one currently moving our object.
        private int activePointerId = INVALID_POINTER_ID;
        private boolean isDragging, isScaling, isRotating;
        private float lastTouchX, lastTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Always true, so the background keeps receiving the MOVE and UP events of every
            // gesture that started on it.
            boolean touchConsumed = true;
            // Pinch and twist are fed only with a shape and outside full screen. The in-progress
            // flags are ORed in and stay set until UP or CANCEL, so a finished pinch is not later
            // taken for a tap.
            if (overlayShape != null && !positioningFullScreenBtn.isChecked()) {
                scaleGestureDetector.onTouchEvent(event);
                isScaling |= scaleGestureDetector.isInProgress();
                rotationGestureDetector.onTouchEvent(event);
                isRotating |= rotationGestureDetector.isInProgress();
            }

            final int ACTION = MotionEventCompat.getActionMasked(event);

            switch (ACTION) {
                case MotionEvent.ACTION_DOWN: {

                    final int POINTER_INDEX = MotionEventCompat.getActionIndex(event);
                    final float X = MotionEventCompat.getX(event, POINTER_INDEX);
                    final float Y = MotionEventCompat.getY(event, POINTER_INDEX);

                    // Remember where we started (for dragging)
                    lastTouchX = X;
                    // Start point for the first MOVE delta; later MOVE events replace it with
                    // their own position.
                    lastTouchY = Y;
                    // Save the ID of this pointer
                    activePointerId = MotionEventCompat.getPointerId(event, 0);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // A release with no drag, pinch or twist during the gesture counts as a tap
                    // and toggles the system UI, which also slides the edge panels through the
                    // visibility listener.
                    if (!(isDragging || isScaling || isRotating))
                        if (TOGGLE_ON_CLICK) {
                            mSystemUiHider.toggle();
                        } else {
                            mSystemUiHider.show();
                        }
                    activePointerId = INVALID_POINTER_ID;
                    isDragging = isScaling = isRotating = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: { // a pointer was moved

                    // Find the index of the active pointer and fetch its
                    // position
                    final int POINTER_INDEX = MotionEventCompat.findPointerIndex(
                            event, activePointerId);
                    final float X = MotionEventCompat.getX(event, POINTER_INDEX);
                    final float Y = MotionEventCompat.getY(event, POINTER_INDEX);
                    float dx = X - lastTouchX, dy = Y - lastTouchY;
                    // Turns the screen delta into canvas coordinates. At ROTATION_90 a move of
                    // (10, 0) becomes (0, 10) and (0, 10) becomes (-10, 0); 270 applies the
                    // opposite quarter turn; 180 flips both signs.
                    switch (currDisplayRotation) {
                        case Surface.ROTATION_90:
                            float dTemp = dx;
                            dx = -dy;
                            dy = dTemp;
                            break;
                        case Surface.ROTATION_180:
                            dx = -dx;
                            dy = -dy;
                            break;
                        case Surface.ROTATION_270:
                            dTemp = dx;
                            dx = dy;
                            dy = -dTemp;
                            break;
                    }
                    // Drag only with a single pointer, once the movement exceeds the start threshold.
                    if (overlayShape != null && MotionEventCompat.getPointerCount(event) == 1
                            && (isDragging || (!positioningFullScreenBtn.isChecked()
                            && (Math.abs(dx) >= minDeltaForStartDraggingPx
                            || Math.abs(dy) >= minDeltaForStartDraggingPx)))) {
                        // Once dragging has begun it continues below the threshold, and even after
                        // full screen is switched on, until UP or CANCEL clears the flag.
                        isDragging = true;
                        // A checked toggle allows movement along its axis. For 90 and 270 the two
                        // permissions are swapped to match the remapped deltas.
                        boolean canMoveHorizontally = positioningLockMoveHBtn.isChecked();
                        boolean canMoveVertically = positioningLockMoveVBtn.isChecked();
                        if (currDisplayRotation == Surface.ROTATION_90 || currDisplayRotation == Surface.ROTATION_270) {
                            boolean canMoveScreenHorizontally = canMoveHorizontally;
                            canMoveHorizontally = canMoveVertically;
                            canMoveVertically = canMoveScreenHorizontally;
                        }
                        if (canMoveHorizontally)
                            overlayShape.setX(overlayShape.getX() + dx);
                        if (canMoveVertically)
                            overlayShape.setY(overlayShape.getY() + dy);
                        synchronized (this) {
                            if (isOverlayServiceBound()) {
                                overlayService.getOverlayCanvas().invalidateDrawingThread();
                            }
                        }
                    }
                    // The last position advances on every MOVE, even without dragging, so the
                    // threshold applies to one event's movement rather than the total since DOWN.
                    // For example, steps of 1.5 dp against the 2 dp threshold never start a drag.
                    lastTouchX = X;
                    lastTouchY = Y;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = INVALID_POINTER_ID;
                    isDragging = isScaling = isRotating = false;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {

                    final int POINTER_INDEX = MotionEventCompat.getActionIndex(event);
                    final int POINTER_ID = MotionEventCompat.getPointerId(event, POINTER_INDEX);

                    // When the tracked finger lifts, tracking moves to index 1 if it was at index
                    // 0 and to index 0 otherwise. The last position is reset to that finger so the
                    // next delta does not jump.
                    if (POINTER_ID == activePointerId) {
                        // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
                        final int NEW_POINTER_INDEX = POINTER_INDEX == 0 ? 1 : 0;
                        lastTouchX = MotionEventCompat.getX(event, NEW_POINTER_INDEX);
                        lastTouchY = MotionEventCompat.getY(event, NEW_POINTER_INDEX);
                        activePointerId = MotionEventCompat.getPointerId(event, NEW_POINTER_INDEX);
                    }
                    break;
                }
            }
            return touchConsumed;
        }
    };

    /**
     * Surface rotation constant read in onResume; drags, alignment, full screen and the align
     * buttons all branch on it.
     */
    private int currDisplayRotation;

    private SeekBar.OnSeekBarChangeListener widthSeekBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The fromUser check skips setProgress calls made by onScale, full screen and
            // onCreate, which would otherwise shift X a second time.
            if (fromUser && overlayShape != null) {
                // X moves by half the size change so the centre stays put. For example, x 100 and
                // width 200 with progress 300 give a delta of 100, x 50, and the centre stays at
                // 200.
                float widthDelta = (progress - overlayShape.getWidth());
                overlayShape.setX(overlayShape.getX() - widthDelta * .5f);
                overlayShape.setWidth(progress);
                synchronized (this) {
                    if (isOverlayServiceBound()) {
                        overlayService.getOverlayCanvas().invalidateDrawingThread();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing
        }
    };

    private SeekBar.OnSeekBarChangeListener heightSeekBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && overlayShape != null) {
                // Same centring as for width, on Y. For example, y 400 and height 100 with
                // progress 60 give a delta of -40 and y 420, so the centre stays at 450.
                float heightDelta = (progress - overlayShape.getHeight());
                overlayShape.setY(overlayShape.getY() - heightDelta * .5f);
                overlayShape.setHeight(progress);
                synchronized (this) {
                    if (isOverlayServiceBound()) {
                        overlayService.getOverlayCanvas().invalidateDrawingThread();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing
        }
    };

    private SeekBar.OnSeekBarChangeListener gradientSeekBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && overlayShape != null) {
                // The progress value goes straight into the shape. onCreate shows the right panel
                // holding this bar only for shapes with a gradient paint.
                overlayShape.setGradientFullColorAreaSize(progress);
                synchronized (this) {
                    if (isOverlayServiceBound()) {
                        overlayService.getOverlayCanvas().invalidateDrawingThread();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing
        }
    };

    private SeekBar.OnSeekBarChangeListener rotationSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && overlayShape != null) {
                // The progress is used directly as the rotation in degrees; the rotate button,
                // full screen and the twist gesture write their results back into this bar.
                overlayShape.setRotation(progress);
                synchronized (this) {
                    if (isOverlayServiceBound()) {
                        overlayService.getOverlayCanvas().invalidateDrawingThread();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing
        }
    };

    private SeekBar.OnSeekBarChangeListener opacitySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && overlayShape != null) {
                // Progress goes straight to the shape; onCreate sets the bar's maximum to
                // OverlayShape.getMaxAllowedOpacity.
                overlayShape.setOpacity(progress);
                synchronized (this) {
                    if (isOverlayServiceBound()) {
                        overlayService.getOverlayCanvas().invalidateDrawingThread();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing
        }
    };

    /**
     * Created with the activity on the main thread, so the no-argument Handler posts the hide
     * runnable to that thread's looper.
     */
    private Handler mHideHandler = new Handler();
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        minDeltaForStartDraggingPx = GraphicUtils.dpToPx(this, MIN_DELTA_FOR_START_DRAGGING_DP);
        settingsManager = new SettingsManager(this);
        overlayShapeBoundingBox = new RectF();
        // Configure the hider flags and the system UI visibility for the running API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // This sets hiderFlags, which SystemUiHider.getInstance reads further down, so it has
            // to run before that call.
            setupHiderFlagsAPI19AndHigher();

            setupSystemUiVisibilityAPI19AndHigher();
        }
        else
        {
            setupHiderFlagsAPI18AndLower();
            setupSystemUiVisibilityAPI18AndLower();
        }
        setContentView(R.layout.activity_positioning_screen);

        backgroundView = findViewById(R.id.backgroundView);
        topControlsView = findViewById(R.id.topControlsView);
        leftControlsView = findViewById(R.id.leftControlsView);
        rightControlsView = findViewById(R.id.rightControlsView);
        bottomControlsView = findViewById(R.id.bottomControlsView);
        positioningContainer = findViewById(R.id.positioningContainer);
        positioningLockMoveHBtn = findViewById(R.id.positioningLockMoveHBtn);
        positioningLockMoveVBtn = findViewById(R.id.positioningLockMoveVBtn);
        positioningRotateCWBtn = findViewById(R.id.positioningRotateCWBtn);
        positioningAlignTopBtn = findViewById(R.id.positioningAlignTopBtn);
        positioningAlignBottomBtn = findViewById(R.id.positioningAlignBottomBtn);
        positioningAlignLeftBtn = findViewById(R.id.positioningAlignLeftBtn);
        positioningAlignRightBtn = findViewById(R.id.positioningAlignRightBtn);
        positioningFullScreenBtn = findViewById(R.id.positioningFullScreenBtn);
        widthSeekBar = findViewById(R.id.widthSeekBar);
        heightSeekBar = findViewById(R.id.heightSeekBar);
        gradientSeekBar = findViewById(R.id.gradientSeekBar);
        rotationLab = findViewById(R.id.rotationLab);
        rotationSeekBar = findViewById(R.id.rotationSeekBar);
        opacitySeekBar = findViewById(R.id.opacitySeekBar);
        drawOutlineBtn = findViewById(R.id.drawOutlineBtn);

        // Limits are set before the shape's values are written into the bars, so a restored size
        // is not cut off by a default maximum.
        opacitySeekBar.setMax(OverlayShape.getMaxAllowedOpacity());
        backgroundView.setBackgroundColor(settingsManager.testScreenBackgroundColor());
        drawOutlineBtn.setChecked(settingsManager.drawPositioningScreenOutline());
        Point screenSize = GraphicUtils.getScreenSize(this);
        int screenDiagonal = Math.round(GraphicUtils.getDiagonal(screenSize.x, screenSize.y));
        // Width and height are capped at the rounded value GraphicUtils.getDiagonal returns for
        // the screen size; onScale clamps to these same maxima.
        widthSeekBar.setMax(screenDiagonal);
        heightSeekBar.setMax(screenDiagonal);

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(this, getWindow().getDecorView(), hiderFlags);
        mSystemUiHider.setup();
        mSystemUiHider.setOnVisibilityChangeListener(mSystemUiHiderVisibilityChangeListener);

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());
        // Both detectors are created only after the layout is inflated, because the rotation
        // detector is given backgroundView.
        rotationGestureDetector = new RotationGestureDetector(new RotationGestureListener(), backgroundView);

        backgroundView.setOnTouchListener(backgroundViewTouchListener);


        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        positioningLockMoveHBtn.setOnTouchListener(mDelayHideTouchListener);
        positioningLockMoveVBtn.setOnTouchListener(mDelayHideTouchListener);
        positioningRotateCWBtn.setOnTouchListener(mDelayHideTouchListener);
        positioningAlignTopBtn.setOnTouchListener(mDelayHideTouchListener);
        positioningAlignBottomBtn.setOnTouchListener(mDelayHideTouchListener);
        positioningAlignLeftBtn.setOnTouchListener(mDelayHideTouchListener);
        positioningAlignRightBtn.setOnTouchListener(mDelayHideTouchListener);
        positioningFullScreenBtn.setOnTouchListener(mDelayHideTouchListener);
        widthSeekBar.setOnTouchListener(mDelayHideTouchListener);
        heightSeekBar.setOnTouchListener(mDelayHideTouchListener);
        gradientSeekBar.setOnTouchListener(mDelayHideTouchListener);
        rotationSeekBar.setOnTouchListener(mDelayHideTouchListener);
        opacitySeekBar.setOnTouchListener(mDelayHideTouchListener);
        drawOutlineBtn.setOnTouchListener(mDelayHideTouchListener);

        // apply change listeners for seekbars
        widthSeekBar.setOnSeekBarChangeListener(widthSeekBarChangeListener);
        heightSeekBar.setOnSeekBarChangeListener(heightSeekBarChangeListener);
        gradientSeekBar.setOnSeekBarChangeListener(gradientSeekBarChangeListener);
        rotationSeekBar.setOnSeekBarChangeListener(rotationSeekBarChangeListener);
        opacitySeekBar.setOnSeekBarChangeListener(opacitySeekBarChangeListener);

        positioningRotateCWBtn.setOnClickListener(positioningRotateCWBtnClickListener);
        positioningAlignTopBtn.setOnClickListener(positioningAlignTopBtnClickListener);
        positioningAlignBottomBtn.setOnClickListener(positioningAlignBottomBtnClickListener);
        positioningAlignLeftBtn.setOnClickListener(positioningAlignLeftBtnClickListener);
        positioningAlignRightBtn.setOnClickListener(positioningAlignRightBtnClickListener);
        positioningFullScreenBtn.setOnClickListener(positioningFullScreenBtnClickListener);
        drawOutlineBtn.setOnClickListener(drawOutlineBtnClickListener);

        // Saved state takes precedence over the intent, so after recreation the edited shape is
        // kept rather than the one first passed in.
        if (savedInstanceState != null) {
            // possibly it was restored (restart or tilt, etc.)
            InstanceState instanceState = (InstanceState) savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);
            if (instanceState != null) {
                overlayShape = instanceState.shape;
            }
        } else {
            // it is first initialisation
            Intent inputIntent = getIntent();
            if (inputIntent != null) {
                InputArguments inputArguments = (InputArguments) inputIntent.getSerializableExtra(ARG_INPUT_ARGUMENTS);
                if (inputArguments != null)
                    overlayShape = inputArguments.shape;
            }
        }
        if (overlayShape != null) {
            widthSeekBar.setProgress(Math.round(overlayShape.getWidth()));
            heightSeekBar.setProgress(Math.round(overlayShape.getHeight()));
            gradientSeekBar.setProgress(overlayShape.getGradientFullColorAreaSize());
            rotationSeekBar.setProgress(overlayShape.getRotation());
            opacitySeekBar.setProgress(overlayShape.getOpacity());
            // The right panel, which holds the gradient bar, is shown only for gradient shapes;
            // INVISIBLE keeps its space in the layout.
            if (overlayShape.hasGradientPaint())
                rightControlsView.setVisibility(View.VISIBLE);
            else
                rightControlsView.setVisibility(View.INVISIBLE);
        }

        systemAlertWindowPermissionChecker = new SystemAlertWindowActivityPermissionChecker(this, backgroundView, SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE);
        // With this setting, the checker finishes the activity when it sends the user to the
        // system settings screen.
        systemAlertWindowPermissionChecker.setFinishCurrentActivityUponSettingsRedirect(true);
        boolean systemAlertWindowPermissionEnabled = true;
        // Below Android M the permission counts as granted. From M on, without it the service is
        // neither started nor bound here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            systemAlertWindowPermissionEnabled = Settings.canDrawOverlays(this);
        if (systemAlertWindowPermissionEnabled) {
            // Starting the service before binding keeps it alive after unbinding, because a
            // started service runs until stopped. stopOverlayService decides later whether to stop
            // it.
            startOverlayService();
            bindOverlayService();
        }
    }

    private void setupHiderFlagsAPI18AndLower() {
        hiderFlags = 0;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupHiderFlagsAPI19AndHigher() {
        // From KitKat on, the hider gets full-screen and hide-navigation flags; below it
        // hiderFlags stays 0.
        hiderFlags = SystemUiHider.FLAG_FULLSCREEN | SystemUiHider.FLAG_HIDE_NAVIGATION;
    }

    private void setupSystemUiVisibilityAPI18AndLower() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupSystemUiVisibilityAPI19AndHigher() {
        View decorView = getWindow().getDecorView();
        // The layout flags let content extend under the bars. IMMERSIVE_STICKY lets a swipe show
        // the bars for a while without clearing the hide flags.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        mSystemUiHider.show();
        delayedHide(2500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a shape nothing is saved: the holder writes a shape and has no tag for none.
        if (overlayShape != null) {
            InstanceState instanceState = new InstanceState();
            instanceState.shape = overlayShape;
            outState.putSerializable(STATE_BUNDLE_INSTANCE, instanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (systemAlertWindowPermissionChecker != null)
            systemAlertWindowPermissionChecker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (this) {
            currDisplayRotation = GraphicUtils.getNaturalDisplayRotation(this);
            // Covers a connection that outlived onPause. A fresh connection does the same work in
            // onServiceConnected, so on any resume only one of the two paths adds the shape.
            if (systemAlertWindowPermissionChecker.checkPermission() && isOverlayServiceBound() && !overlayService.isTempMode()) {
                overlayService.beginTempMode();
                overlayService.getOverlayCanvas().setDrawOutline(drawOutlineBtn.isChecked());
                addShapeToOverlayService();
            }
        }
    }

    @Override
    protected void onPause() {
        synchronized (this) {
            // Temp mode ends on every pause while bound; onResume or a new connection starts it
            // again and adds the shape once more.
            if (isOverlayServiceBound())
                overlayService.endTempMode();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The connection is always released. The service is stopped only when the activity is not
        // being recreated for a configuration change, and stopOverlayService also leaves it
        // running while settings report the overlays active.
        unbindOverlayService();
        if (!isChangingConfigurations())
            stopOverlayService();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The toggle's checked state comes back with the view hierarchy in the superclass call, so
        // the faded controls are hidden at once here without animation.
        super.onRestoreInstanceState(savedInstanceState);
        synchronized (this) {
            if (positioningFullScreenBtn.isChecked()) {
                positioningContainer.setVisibility(View.INVISIBLE);
                leftControlsView.setVisibility(View.INVISIBLE);
                rotationLab.setVisibility(View.INVISIBLE);
                rotationSeekBar.setVisibility(View.INVISIBLE);
            }
            if (isOverlayServiceBound())
                overlayService.getOverlayCanvas().setDrawOutline(drawOutlineBtn.isChecked());
        }
    }

    @Override
    public void onBackPressed() {
        // The shape, edited in place, is returned with RESULT_OK. Without a shape the result is
        // RESULT_CANCELED, and the superclass then finishes with whichever result was set.
        if (overlayShape != null) {
            OutputArguments outputArguments = new OutputArguments();
            outputArguments.shape = overlayShape;
            Intent intent = new Intent();
            intent.putExtra(ARG_OUTPUT_ARGUMENTS, outputArguments);
            setResult(RESULT_OK, intent);
        } else
            setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private synchronized void alignShapeToTop() {
        if (overlayShape != null && isOverlayServiceBound()) {
            // Subtracting the box's top moves the top of the box to 0. For example, y 250 with a
            // box top of 80 gives y 170.
            overlayShape.getBoundingBox(overlayShapeBoundingBox);
            overlayShape.setY(overlayShape.getY() - overlayShapeBoundingBox.top);
            overlayService.getOverlayCanvas().invalidateDrawingThread();
        }
    }

    private synchronized void alignShapeToBottom() {
        if (overlayShape != null && isOverlayServiceBound()) {
            OverlayCanvas overlayCanvas = overlayService.getOverlayCanvas();
            int overlayCanvasHeight = overlayCanvas.getHeight();
            if (currDisplayRotation == Surface.ROTATION_90 || currDisplayRotation == Surface.ROTATION_270)
                overlayCanvasHeight = overlayCanvas.getWidth();
            overlayShape.getBoundingBox(overlayShapeBoundingBox);
            // Moves the box's bottom onto the canvas height. For example, height 1920, box top 100
            // and box height 300 shift Y by 1520, so the box ends at 1920.
            overlayShape.setY(overlayShape.getY() + (overlayCanvasHeight - overlayShapeBoundingBox.top - overlayShapeBoundingBox.height()));
            overlayCanvas.invalidateDrawingThread();
        }
    }

    private synchronized void alignShapeToLeft() {
        if (overlayShape != null && isOverlayServiceBound()) {
            overlayShape.getBoundingBox(overlayShapeBoundingBox);
            // Subtracting the box's left moves the left of the box to 0, the same way
            // alignShapeToTop does for Y.
            overlayShape.setX(overlayShape.getX() - overlayShapeBoundingBox.left);
            overlayService.getOverlayCanvas().invalidateDrawingThread();
        }
    }

    private synchronized void alignShapeToRight() {
        if (overlayShape != null && isOverlayServiceBound()) {
            OverlayCanvas overlayCanvas = overlayService.getOverlayCanvas();
            int overlayCanvasWidth = overlayCanvas.getWidth();
            if (currDisplayRotation == Surface.ROTATION_90 || currDisplayRotation == Surface.ROTATION_270)
                overlayCanvasWidth = overlayCanvas.getHeight();
            overlayShape.getBoundingBox(overlayShapeBoundingBox);
            // Moves the box's right side onto the canvas width. For example, width 1080, box left
            // 200 and box width 500 shift X by 380, so the box ends at 1080.
            overlayShape.setX(overlayShape.getX() + (overlayCanvasWidth - overlayShapeBoundingBox.left - overlayShapeBoundingBox.width()));
            overlayCanvas.invalidateDrawingThread();
        }
    }

    /**
     * Called only while a connection exists, from onServiceConnected and from onResume when bound.
     */
    private synchronized void addShapeToOverlayService() {
        if (overlayShape != null)
            overlayService.getOverlayCanvas().addShape(overlayShape);
    }

    private synchronized void startOverlayService() {
        // Skipped when the service already runs, for example after a rotation in which onDestroy
        // left it running; the extra marks a start made by this screen.
        if (!OverlayService.isRunning()) {
            Intent i = new Intent(this, OverlayService.class);
            i.putExtra(OverlayService.START_MODE_EXTRA_NAME, OverlayService.START_MODE_POSITIONING_VALUE);
            startService(i);
        }
    }

    private synchronized void stopOverlayService() {
        // The service is also left running while settingsManager.isActive() reports true.
        if (OverlayService.isRunning() && !settingsManager.isActive()) {
            Intent i = new Intent(this, OverlayService.class);
            stopService(i);
        }
    }

    private synchronized void bindOverlayService() {
        Intent i = new Intent(this, OverlayService.class);
        bindService(i, overlayServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private synchronized void unbindOverlayService() {
        // The connection is released only while the service runs and is bound, and the reference
        // is cleared so every isOverlayServiceBound check fails afterwards.
        if (OverlayService.isRunning() && isOverlayServiceBound()) {
            unbindService(overlayServiceConnection);
            overlayService = null;
        }
    }

    private synchronized boolean isOverlayServiceBound() {
        return overlayService != null;
    }

    /**
     * Fades one view in or out and sets its visibility to match, so faded-out controls end
     * INVISIBLE and stop receiving touches.
     */
    private static class AnimatedControlsFader {

        public enum FadingKind {
            FADE_IN, FADE_OUT
        }

        private View targetView;

        private FadingKind fadingKind;

        private long animationDuration;

        public AnimatedControlsFader(@NonNull View targetView, @NonNull FadingKind fadingKind, long animationDuration) {
            this.targetView = targetView;
            this.fadingKind = fadingKind;
            this.animationDuration = animationDuration;
        }

        public void startAnimation() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // ViewPropertyAnimator starts on its own; becoming VISIBLE at the start lets a
                // fade-in show, and becoming INVISIBLE at the end hides a fade-out while keeping
                // the view's layout space.
                targetView.animate()
                        .alpha(fadingKind == FadingKind.FADE_OUT ? 0f : 1f)
                        .setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        targetView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (fadingKind == FadingKind.FADE_OUT)
                            targetView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // Nothing
                    }
                });
            } else {
                // Below Honeycomb MR2 the visibility changes at once, without animation.
                targetView.setVisibility(fadingKind == FadingKind.FADE_OUT ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales both sides by the same factor around the centre. For example, width 200 with
            // factor 1.1 becomes 220 and X shifts by -10. A zero side grows from 1, and each side
            // is capped at its seek bar's maximum.
            float CURR_WIDTH = overlayShape.getWidth(), CURR_HEIGHT = overlayShape.getHeight();
            float NEW_WIDTH = Math.min(widthSeekBar.getMax(), Math.max(CURR_WIDTH, 1) * detector.getScaleFactor());
            float NEW_HEIGHT = Math.min(heightSeekBar.getMax(), Math.max(CURR_HEIGHT, 1) * detector.getScaleFactor());
            float DELTA_WIDTH = NEW_WIDTH - CURR_WIDTH, DELTA_HEIGHT = NEW_HEIGHT - CURR_HEIGHT;
            overlayShape.setX(overlayShape.getX() - DELTA_WIDTH * .5f);
            overlayShape.setY(overlayShape.getY() - DELTA_HEIGHT * .5f);
            overlayShape.setWidth(NEW_WIDTH);
            overlayShape.setHeight(NEW_HEIGHT);
            widthSeekBar.setProgress(Math.round(NEW_WIDTH));
            heightSeekBar.setProgress(Math.round(NEW_HEIGHT));
            synchronized (this) {
                if (isOverlayServiceBound()) {
                    overlayService.getOverlayCanvas().invalidateDrawingThread();
                }
            }
            // Returning true tells the detector the factor was used, so the next factor is
            // measured from this event's span.
            return true;
        }
    }

    private class RotationGestureListener implements RotationGestureDetector.OnRotationGestureListener {
        private int startRotation;

        @Override
        public void onRotationBegin(RotationGestureDetector rotationDetector) {
            // Saves the rotation at the start so that every later angle is added to that fixed
            // value rather than to an updated one.
            startRotation = overlayShape.getRotation();
        }

        @Override
        public void onRotation(RotationGestureDetector rotationDetector) {
            // The detector's angle is added to the starting rotation and rounded. For example, a
            // start of 30 with an angle of 14.6 gives 45.
            overlayShape.setRotation(Math.round(startRotation + rotationDetector.getAngle()));
            rotationSeekBar.setProgress(overlayShape.getRotation());
            synchronized (this) {
                if (isOverlayServiceBound()) {
                    overlayService.getOverlayCanvas().invalidateDrawingThread();
                }
            }
        }

        @Override
        public void onRotationEnd(RotationGestureDetector rotationDetector) {
        }
    }

    /**
     * Holds the shape for the saved-instance bundle. defaultWriteObject is never called, so the
     * stream carries only a kind tag followed by whatever the shape's own writeObject writes.
     */
    private static class InstanceState implements Serializable {
        private static final long serialVersionUID = 1L;

        private enum ShapeKind {
            RECT, ELLIPSE
        }

        public OverlayShape shape;

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            // valueOf throws IllegalArgumentException for a name that is not RECT or ELLIPSE; the
            // tag selects which stream constructor reads the rest.
            ShapeKind shapeKind = ShapeKind.valueOf(s.readUTF());
            switch (shapeKind) {
                case RECT:
                    this.shape = new OverlayRect(s);
                    break;
                case ELLIPSE:
                    this.shape = new OverlayEllipse(s);
                    break;
            }
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            // The tag has to come before the shape's data, because readObject reads it first to
            // choose the constructor.
            if (this.shape instanceof OverlayRect)
                s.writeUTF(ShapeKind.RECT.name());
            else if (this.shape instanceof OverlayEllipse)
                s.writeUTF(ShapeKind.ELLIPSE.name());
            this.shape.writeObject(s);
        }
    }

    /**
     * Input from the caller under ARG_INPUT_ARGUMENTS, with the same tag-then-shape layout as
     * InstanceState.
     */
    public static class InputArguments implements Serializable {
        private static final long serialVersionUID = 1L;

        private enum ShapeKind {
            RECT, ELLIPSE
        }

        public OverlayShape shape;

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            ShapeKind shapeKind = ShapeKind.valueOf(s.readUTF());
            switch (shapeKind) {
                case RECT:
                    this.shape = new OverlayRect(s);
                    break;
                case ELLIPSE:
                    this.shape = new OverlayEllipse(s);
                    break;
            }
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            if (this.shape instanceof OverlayRect)
                s.writeUTF(ShapeKind.RECT.name());
            else if (this.shape instanceof OverlayEllipse)
                s.writeUTF(ShapeKind.ELLIPSE.name());
            this.shape.writeObject(s);
        }
    }

    /**
     * Result returned by onBackPressed under ARG_OUTPUT_ARGUMENTS, with the same tag-then-shape
     * layout as InstanceState.
     */
    public static class OutputArguments implements Serializable {
        private static final long serialVersionUID = 1L;

        private enum ShapeKind {
            RECT, ELLIPSE
        }

        public OverlayShape shape;

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            ShapeKind shapeKind = ShapeKind.valueOf(s.readUTF());
            switch (shapeKind) {
                case RECT:
                    this.shape = new OverlayRect(s);
                    break;
                case ELLIPSE:
                    this.shape = new OverlayEllipse(s);
                    break;
            }
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            if (this.shape instanceof OverlayRect)
                s.writeUTF(ShapeKind.RECT.name());
            else if (this.shape instanceof OverlayEllipse)
                s.writeUTF(ShapeKind.ELLIPSE.name());
            this.shape.writeObject(s);
        }
    }
}
