/*
 * Draws a hue wheel as a sweep-gradient ring, a center circle showing the chosen color and a
 * pointer on the ring, and lets the user drag around the ring to pick a hue. Touch handling
 * converts the finger position to an angle around the center, interpolates a color from
 * wheelColors, and on release commits that color into the stored HSV values and notifies
 * listeners. Public hue, saturation, brightness and hex setters all go through setSelectedColor,
 * which refreshes HSV, paints and the wheel shader. Elevation animators move the shadow layers,
 * while two filling-circle animators grow and then shrink a ring of the picked color, queuing
 * behind each other through booking counters. onDraw relies on padding and content size cached by
 * onMeasure, and it stores the center offsets and wheel radius that touch handling and the
 * animators read.
 */
package com.evvania.screenoverlays.components.colorpicker;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.util.GraphicUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    /**
     * Seven stops with the first repeated at the end, so the sweep closes without a seam; the six
     * equal 60-degree segments run clockwise on screen while hue falls by 60 per step, which is
     * why a hue maps to its negated angle in updateSelectedColorValues.
     */
    private static final int[] BASE_WHEEL_COLORS = new int[]{
            0xFFFF0000, // Red
            0xFFFF00FF, // Magenta
            0xFF0000FF, // Blue
            0xFF00FFFF, // Cyan
            0xFF00FF00, // Green
            0xFFFFFF00, // Yellow
            0xFFFF0000 // Red (again)
    };

    /**
     * Durations in milliseconds; the filling circle takes longer to shrink on release than to grow
     * on press.
     */
    private static final int RESTING_TO_PRESSED_ANIMATION_DURATION = 300;
    private static final int PRESSED_TO_RESTING_ANIMATION_DURATION = 300;
    private static final int FILLING_CIRCLE_RESTING_TO_PRESSED_ANIMATION_DURATION = 300;
    private static final int FILLING_CIRCLE_PRESSED_TO_RESTING_ANIMATION_DURATION = 800;
    /**
     * Translucent black shared by all three shadow layers.
     */
    private static final int SHADOW_COLOR = 0x33000000;

    /**
     * Each drawn element except the filling circle pairs a shadow paint, drawn first, with a fill
     * paint drawn over it.
     */
    private Paint colorWheelPaint;
    private Paint colorWheelShadowPaint;
    private Paint fillingCirclePaint;
    private Paint selectedColorCirclePaint;
    private Paint selectedColorCircleShadowPaint;
    /**
     * Paints the color held before the drag over the center circle while the release animation
     * shrinks it.
     */
    private Paint selectedColorCircleMaskPaint;
    private Paint pointerCirclePaint;
    private Paint pointerCircleShadowPaint;

    private ValueAnimator restingToPressedAnimator;
    private ValueAnimator pressedToRestingAnimator;
    private ValueAnimator fillingCircleRestingToPressedAnimator;
    private ValueAnimator fillingCirclePressedToRestingAnimator;

    /**
     * Cached by onMeasure and read by onDraw; the content size is measured on the final square
     * side.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int contentWidth;
    private int contentHeight;

    private Rect shadowPadding = new Rect();

    /**
     * Base stops with the current saturation and brightness applied; both the ring shader and the
     * touch color lookup read this array, so a touched color matches the drawn ring.
     */
    private int[] wheelColors;
    /**
     * Defaults in pixels, replaced by layout attributes in init when present.
     */
    private float colorWheelThickness = 50f;
    private float selectedColorCircleRadius = 50f;
    private float pointerCircleRadius = 10f;
    /**
     * Reused output of radAngleToPoint so onDraw allocates no point per frame.
     */
    private PointF pointerCirclePosition = new PointF();
    private float restingElevation = 10f;
    private float pressedElevation = 3f;
    /**
     * Extra elevation added only to the pointer shadow so it sits above the wheel.
     */
    private float pointerElevationOverWheel = 1f;
    /**
     * Animated between restingElevation and pressedElevation; updateShadows uses it as both shadow
     * radius and downward offset.
     */
    private float currElevation;

    private int selectedColor = 0xFFFF0000;
    /**
     * Color at the moment of touch down, compared on release to decide whether anything changed
     * and painted by the mask during the release animation.
     */
    private int oriSelectedColor;
    /**
     * Radians in screen coordinates, where y grows downward, so positive angles run clockwise.
     */
    private float selectedRadAngle = 0f;
    // stores current selected HSV
    private float[] selectedHSV = new float[3];

    /**
     * Set on every draw; touch handling subtracts these to get coordinates relative to the wheel
     * center, and the wheel radius stays 0 until the first draw.
     */
    private float currXTranslationOffset = 0f;
    private float currYTranslationOffset = 0f;
    private float currColorWheelRadius = 0f;
    /**
     * True only between a touch down inside the ring band and the following up or cancel.
     */
    private boolean isUserMovingPointer = false;

    private float currFillingCircleRadius = 0f;
    private float currFillingCircleThickness = 0f;
    private float currSelectedColorCircleMaskRadius = 0f;

    /**
     * Count filling-circle requests that arrived while a filling animation was running; each end
     * listener uses them to start the opposite animation next.
     */
    private int fillingCircleRestingToPressedAnimationsBooked = 0;
    private int fillingCirclePressedToRestingAnimationsBooked = 0;
    /**
     * Distance from the center circle edge to the filling circle when shrinking starts; the mask
     * radius is scaled against it.
     */
    private float fillingCirclePressedToRestingStartDistance = 0f;

    // reusable array to access HSV values
    private float[] reusableHSVArray = new float[3];

    // event listeners
    private List<IColorPickerEventListener> eventsListeners = new ArrayList<IColorPickerEventListener>();

    public ColorPickerView(Context context) {
        super(context);
        init(null, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Attributes are read before the paints are built because stroke widths use
     * colorWheelThickness, and updateSelectedColorValues runs after the paints exist since it sets
     * their colors.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Copy wheel colors from the base array
        wheelColors = new int[BASE_WHEEL_COLORS.length];
        // A separate copy lets updateWheelShader rewrite wheelColors while BASE_WHEEL_COLORS stays
        // the unchanged reference for each hue.
        for (int i = 0; i < wheelColors.length; i++) {
            wheelColors[i] = BASE_WHEEL_COLORS[i];
        }

        // Paint shadow layers on shapes other than text are not drawn under hardware acceleration
        // on older platform versions, so the view renders in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPickerView, defStyle, 0);
        colorWheelThickness = a.getDimension(R.styleable.ColorPickerView_colorWheelThickness, colorWheelThickness);
        selectedColorCircleRadius = a.getDimension(R.styleable.ColorPickerView_selectedColorCircleRadius, selectedColorCircleRadius);
        pointerCircleRadius = a.getDimension(R.styleable.ColorPickerView_pointerCircleRadius, pointerCircleRadius);
        selectedColor = a.getColor(R.styleable.ColorPickerView_initialColor, selectedColor);
        restingElevation = a.getDimension(R.styleable.ColorPickerView_restingElevation, restingElevation);
        pressedElevation = a.getDimension(R.styleable.ColorPickerView_pressedElevation, pressedElevation);
        // The view starts at rest, so the first shadows use the resting elevation.
        currElevation = restingElevation;
        a.recycle();

        // Set up color wheel paint (sweep gradient)
        colorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Centered at the origin because onDraw translates the canvas to the wheel center; null
        // positions spread the stops evenly.
        colorWheelPaint.setShader(new SweepGradient(0f, 0f, wheelColors, null));
        colorWheelPaint.setStyle(Paint.Style.STROKE);
        // A stroke is centered on the circle path, so the ring spans radius plus and minus half
        // this width, the same band the touch hit test checks.
        colorWheelPaint.setStrokeWidth(colorWheelThickness);

        // Set up the color wheel shadow paint
        colorWheelShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorWheelShadowPaint.setStyle(Paint.Style.STROKE);
        colorWheelShadowPaint.setStrokeWidth(colorWheelThickness);
        colorWheelShadowPaint.setColor(SHADOW_COLOR);

        fillingCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillingCirclePaint.setStyle(Paint.Style.STROKE);

        selectedColorCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedColorCirclePaint.setStyle(Paint.Style.FILL);

        selectedColorCircleShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedColorCircleShadowPaint.setStyle(Paint.Style.FILL);
        selectedColorCircleShadowPaint.setColor(SHADOW_COLOR);

        selectedColorCircleMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedColorCircleMaskPaint.setStyle(Paint.Style.FILL);

        pointerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerCirclePaint.setStyle(Paint.Style.FILL);

        pointerCircleShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerCircleShadowPaint.setStyle(Paint.Style.FILL);
        pointerCircleShadowPaint.setColor(SHADOW_COLOR);

        // Update HSV values
        updateSelectedColorValues();
        updateShadows();

        // setup animations
        restingToPressedAnimator = ValueAnimator.ofFloat(currElevation, pressedElevation);
        restingToPressedAnimator.setDuration(RESTING_TO_PRESSED_ANIMATION_DURATION);
        restingToPressedAnimator.setInterpolator(new LinearInterpolator());
        restingToPressedAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currElevation = (float) animation.getAnimatedValue();
                updateShadows();
                ColorPickerView.this.invalidate();
            }
        });
        restingToPressedAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        pressedToRestingAnimator = ValueAnimator.ofFloat(currElevation, restingElevation);
        pressedToRestingAnimator.setDuration(PRESSED_TO_RESTING_ANIMATION_DURATION);
        pressedToRestingAnimator.setInterpolator(new LinearInterpolator());
        pressedToRestingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currElevation = (float) animation.getAnimatedValue();
                updateShadows();
                ColorPickerView.this.invalidate();
            }
        });
        pressedToRestingAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The real start and end radii are set in startFillingCircleRestingToPressedAnimation each
        // time it runs.
        fillingCircleRestingToPressedAnimator = ValueAnimator.ofFloat(0f, 0f);
        fillingCircleRestingToPressedAnimator.setDuration(FILLING_CIRCLE_RESTING_TO_PRESSED_ANIMATION_DURATION);
        fillingCircleRestingToPressedAnimator.setInterpolator(new LinearInterpolator());
        fillingCircleRestingToPressedAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currFillingCircleRadius = (float) animation.getAnimatedValue();
                // Doubling the gap keeps the stroke's outer edge on the wheel's center line.
                // Example: wheel radius 200 and center circle 50 give a target radius of 125,
                // where thickness 150 spans 50 to 200 and fills up to the center circle.
                currFillingCircleThickness = (currColorWheelRadius - currFillingCircleRadius) * 2f;
                ColorPickerView.this.invalidate();
            }
        });
        fillingCircleRestingToPressedAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A queued press is being played, so one booking is used up.
                if (fillingCircleRestingToPressedAnimationsBooked > 0) {
                    fillingCircleRestingToPressedAnimationsBooked--;
                }
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // A release that arrived mid-grow starts now; the true flag skips the busy check.
                if (fillingCirclePressedToRestingAnimationsBooked > 0) {
                    startFillingCirclePressedToRestingAnimation(true);
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelling drops every queued request in both directions.
                fillingCircleRestingToPressedAnimationsBooked = 0;
                fillingCirclePressedToRestingAnimationsBooked = 0;
            }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        fillingCirclePressedToRestingAnimator = ValueAnimator.ofFloat(0f, 0f);
        fillingCirclePressedToRestingAnimator.setDuration(FILLING_CIRCLE_PRESSED_TO_RESTING_ANIMATION_DURATION);
        fillingCirclePressedToRestingAnimator.setInterpolator(new LinearInterpolator());
        fillingCirclePressedToRestingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float currDistance = 0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currFillingCircleRadius = (float) animation.getAnimatedValue();
                // Distance from the center circle's edge, floored at 0; doubling it keeps the
                // stroke's inner edge on the center circle while the ring shrinks toward it.
                currDistance = Math.max(currFillingCircleRadius - selectedColorCircleRadius, 0f);
                currFillingCircleThickness = currDistance * 2f;
                // Mask radius is the remaining fraction of the start distance times the center
                // circle radius. Example: start distance 75, center radius 50, current distance
                // 37.5 gives 37.5 * 100 / 75 * 50 * .01 = 25.
                currSelectedColorCircleMaskRadius = ((currDistance * 100f) / fillingCirclePressedToRestingStartDistance * selectedColorCircleRadius) * .01f;
                ColorPickerView.this.invalidate();
            }
        });
        fillingCirclePressedToRestingAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The center circle takes the new color here while the mask, starting at full
                // size, covers it in the old color and then shrinks to reveal it.
                fillingCirclePressedToRestingStartDistance = (currFillingCircleRadius - selectedColorCircleRadius);
                selectedColorCirclePaint.setColor(selectedColor);
                selectedColorCircleMaskPaint.setColor(oriSelectedColor);
                if (fillingCirclePressedToRestingAnimationsBooked > 0) {
                    fillingCirclePressedToRestingAnimationsBooked--;
                }
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Zeroing makes onDraw skip the filling circle until the next press.
                currFillingCircleRadius = 0f;
                currFillingCircleThickness = 0f;
                // A press queued during the shrink plays next.
                if (fillingCircleRestingToPressedAnimationsBooked > 0) {
                    startFillingCircleRestingToPressedAnimation(true);
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel resets the ring and drops every queued request.
                currFillingCircleRadius = 0f;
                currFillingCircleThickness = 0f;
                fillingCircleRestingToPressedAnimationsBooked = 0;
                fillingCirclePressedToRestingAnimationsBooked = 0;
            }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        // Makes the view take touch events so onTouchEvent receives full gestures.
        this.setClickable(true);
    }

    //region private - animations
    private void startRestingToPressedAnimation() {
        if (pressedToRestingAnimator.isStarted()) {
            pressedToRestingAnimator.cancel();
        }
        restingToPressedAnimator.setFloatValues(currElevation, pressedElevation);
        restingToPressedAnimator.start();
        // filling circle
        startFillingCircleRestingToPressedAnimation(false);
    }

    private void startPressedToRestingAnimation() {
        if (restingToPressedAnimator.isStarted()) {
            restingToPressedAnimator.cancel();
        }
        pressedToRestingAnimator.setFloatValues(currElevation, restingElevation);
        pressedToRestingAnimator.start();
        // filling circle
        startFillingCirclePressedToRestingAnimation(false);
    }

    /**
     * While either filling animation runs, the request is queued instead of interrupting; the end
     * listener of the shrinking animation passes true to start it at once.
     */
    private void startFillingCircleRestingToPressedAnimation(boolean isPressedToRestingJustEnded) {
        if (!isPressedToRestingJustEnded && (fillingCircleRestingToPressedAnimator.isStarted() || fillingCirclePressedToRestingAnimator.isStarted())) {
            fillingCircleRestingToPressedAnimationsBooked++;
        } else {
            // Grows inward from the wheel radius to halfway between the center circle edge and the
            // wheel radius.
            fillingCircleRestingToPressedAnimator.setFloatValues(currColorWheelRadius, (((currColorWheelRadius - selectedColorCircleRadius) * .5f) + selectedColorCircleRadius));
            fillingCircleRestingToPressedAnimator.start();
        }
    }

    private void startFillingCirclePressedToRestingAnimation(boolean isRestingToPressedJustEnded) {
        // Same queueing rule as the press path; the grow animation's end listener passes true.
        if (!isRestingToPressedJustEnded && (fillingCircleRestingToPressedAnimator.isStarted() || fillingCirclePressedToRestingAnimator.isStarted())) {
            fillingCirclePressedToRestingAnimationsBooked++;
        } else {
            // Shrinks from wherever the ring currently is down to zero.
            fillingCirclePressedToRestingAnimator.setFloatValues(currFillingCircleRadius, 0f);
            fillingCirclePressedToRestingAnimator.start();
        }
    }
    //endregion

    //region event listeners
    public void addEventListener(IColorPickerEventListener listener) {
        // Null is ignored; duplicates are kept, so a listener added twice is notified twice.
        if (listener != null) {
            this.eventsListeners.add(listener);
        }
    }

    public boolean removeEventListener(IColorPickerEventListener listener) {
        boolean wasRemoved = false;
        if (listener != null) {
            // Removes one occurrence and reports whether the list held it.
            wasRemoved = this.eventsListeners.remove(listener);
        }
        return wasRemoved;
    }

    private void fireSelectedColorChangedEvent() {
        // Listeners receive the color in the order they were added.
        for (IColorPickerEventListener listener : this.eventsListeners) {
            listener.onSelectedColorChanged(this.selectedColor);
        }
    }
    //endregion

    //region private - update values methods
    private void updateWheelShader() {
        // Update wheel colors based on HSV changes
        for (int i = 0; i < wheelColors.length; i++) {
            Color.colorToHSV(BASE_WHEEL_COLORS[i], reusableHSVArray);
            reusableHSVArray[1] = selectedHSV[1]; // Set current Saturation
            reusableHSVArray[2] = selectedHSV[2]; // Set current Brightness
            wheelColors[i] = Color.HSVToColor(reusableHSVArray);
        }

        // Create a new SweepGradient for the wheel
        colorWheelPaint.setShader(new SweepGradient(0f, 0f, wheelColors, null));
    }

    private void updateSelectedColorValues() {
        this.updateSelectedColorValues(true);
    }

    /**
     * Hue-only changes skip the shader rebuild; a gray color gets hue 0 from colorToHSV, so the
     * pointer sits at red. Passing false leaves the center circle on its old color, which the
     * release animation repaints.
     */
    private void updateSelectedColorValues(boolean updateSelectedColorCircle) {
        Color.colorToHSV(selectedColor, reusableHSVArray);

        // Determine whether Sat or Value changed, if so, we need to update several things
        boolean satOrValChanged = (reusableHSVArray[1] != selectedHSV[1] || reusableHSVArray[2] != selectedHSV[2]);

        selectedHSV[0] = reusableHSVArray[0];
        selectedHSV[1] = reusableHSVArray[1];
        selectedHSV[2] = reusableHSVArray[2];

        // Recalculate the angle the selected color is at (in rads) on the color wheel
        selectedRadAngle = -(float) Math.toRadians(selectedHSV[0]);

        if (updateSelectedColorCircle) {
            selectedColorCirclePaint.setColor(selectedColor);
        }
        fillingCirclePaint.setColor(selectedColor);
        pointerCirclePaint.setColor(selectedColor);

        if (satOrValChanged) {
            this.updateWheelShader();
        }
    }

    /**
     * Shadow radius and vertical offset both equal the elevation, so a lower elevation while
     * pressed gives a tighter, closer shadow.
     */
    private void updateShadows() {
        // Update wheel shadow
        colorWheelShadowPaint.setShadowLayer(currElevation, 0f, currElevation, SHADOW_COLOR);

        // Update selected color shadow
        selectedColorCircleShadowPaint.setShadowLayer(currElevation, 0f, currElevation, SHADOW_COLOR);

        // Update pointer shadow
        pointerCircleShadowPaint.setShadowLayer(currElevation + pointerElevationOverWheel, 0f, currElevation + pointerElevationOverWheel, SHADOW_COLOR);
    }
    //endregion

    //region accessors - Hue / Saturation / Brightness / SelectedColor / HexColor
    /**
     * Returns the current selected HSV color as an array of floats (as follows:
     * <ul>
     *  <li>[0]: HUE (between 0.0 and 360.0)</li>
     *  <li>[1]: SATURATION (between 0.0 and 1.0)</li>
     *  <li>[2]: VALUE/BRIGHTNESS (between 0.0 and 1.0)</li>
     * </ul>
     * @return The selected HSV values.
     */
    public float[] getSelectedHSV() {
        // Returns the live array, not a copy; writing into it changes the stored HSV without
        // updating the color, paints or wheel.
        return selectedHSV;
    }

    /**
     * Returns the current Hue value.
     * @return The value of the Hue (between 0.0 and 360.0)
     */
    public float getSelectedHue() {
        return selectedHSV[0];
    }

    /**
     * Sets the Hue value to update the current color.
     * @param value The value to change the Hue to, wrapped into the 0.0 - 360.0 range.
     */
    public void setSelectedHue(float value) {
        // Wraps into [0, 360): -30 becomes 330 and 720 becomes 0. If saturation or brightness is 0
        // the rebuilt color equals the current one, so setSelectedColor does nothing and the
        // stored hue stays as it was.
        while (value < 0f) {
            value += 360f;
        }
        while (value >= 360f) {
            value -= 360f;
        }
        if (value != selectedHSV[0]) {
            reusableHSVArray[0] = value;
            reusableHSVArray[1] = selectedHSV[1];
            reusableHSVArray[2] = selectedHSV[2];
            // HSVToColor returns an opaque color, so any alpha in the previous color is dropped.
            this.setSelectedColor(Color.HSVToColor(reusableHSVArray));
        }
    }

    /**
     * Returns the current Saturation value.
     * @return The value of the Saturation (between 0.0 and 1.0)
     */
    public float getSelectedSaturation() {
        return selectedHSV[1];
    }

    /**
     * Sets the Saturation value to update the current color.
     * @param value The value (clamped between 0.0 and 1.0) to change the Saturation to.
     */
    public void setSelectedSaturation(float value) {
        if (value < 0f) {
            value = 0f;
        }
        if (value > 1f) {
            value = 1f;
        }
        // Rebuilds the color from the current hue and brightness with the clamped saturation.
        if (value != selectedHSV[1]) {
            reusableHSVArray[0] = selectedHSV[0];
            reusableHSVArray[1] = value;
            reusableHSVArray[2] = selectedHSV[2];
            this.setSelectedColor(Color.HSVToColor(reusableHSVArray));
        }
    }

    /**
     * Returns the current Brightness value.
     * @return The value of the Brightness (between 0.0 and 1.0)
     */
    public float getSelectedBrightness() {
        return selectedHSV[2];
    }

    /**
     * Sets the Brightness value to update the current color.
     * @param value The value (clamped between 0.0 and 1.0) to change the Brightness to.
     */
    public void setSelectedBrightness(float value) {
        if (value < 0f) {
            value = 0f;
        }
        if (value > 1f) {
            value = 1f;
        }
        // Rebuilds the color from the current hue and saturation with the clamped brightness.
        if (value != selectedHSV[2]) {
            reusableHSVArray[0] = selectedHSV[0];
            reusableHSVArray[1] = selectedHSV[1];
            reusableHSVArray[2] = value;
            this.setSelectedColor(Color.HSVToColor(reusableHSVArray));
        }
    }

    /**
     * Returns the current selected color.
     * @return The selected color.
     */
    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Sets the selected color and updates the current HSV values to match it.
     * @param value The new selected color.
     */
    public void setSelectedColor(int value) {
        // Setting the current color again is a no-op, with no event and no redraw.
        if (value != selectedColor) {
            selectedColor = value;
            this.updateSelectedColorValues();
            this.fireSelectedColorChangedEvent();
            this.invalidate();
        }
    }

    /**
     * Returns the selected color with it's ARGB Hex Color value.
     * @return The selected color ARGB Hex Color value.
     */
    public String getSelectedARGBHexColor() {
        int a = Color.alpha(selectedColor);
        int r = Color.red(selectedColor);
        int g = Color.green(selectedColor);
        int b = Color.blue(selectedColor);

        // Pads each channel below 16 with a leading zero, giving eight lowercase hex digits
        // without a '#', for example alpha 0x0A as "0a".
        return (a < 16 ? "0" : "") + Integer.toHexString(a)
            + (r < 16 ? "0" : "") + Integer.toHexString(r)
            + (g < 16 ? "0" : "") + Integer.toHexString(g)
            + (b < 16 ? "0" : "") + Integer.toHexString(b);
    }

    /**
     * Returns the selected color with it's RGB Hex color value.
     * @return The selected color RGB Hex color value.
     */
    public String getSelectedRGBHexColor() {
        int r = Color.red(selectedColor);
        int g = Color.green(selectedColor);
        int b = Color.blue(selectedColor);

        // Six lowercase hex digits, alpha omitted, each channel zero-padded.
        return  (r < 16 ? "0" : "") + Integer.toHexString(r)
            + (g < 16 ? "0" : "") + Integer.toHexString(g)
            + (b < 16 ? "0" : "") + Integer.toHexString(b);
    }

    /**
     * Updates the selected color to match the provided Hex color value.
     * @param hexColorString The Hex color value, accepts RGB (ex: eeeeee, #eeeeee) or ARGB (ex: ffeeeeee, #ffeeeeee) values.
     */
    public void setSelectedHexColor(String hexColorString) {
        // Null or empty input is ignored; a missing '#' is added because Color.parseColor needs it
        // for hex values.
        if (hexColorString != null && !"".equals(hexColorString)) {
            String targetString = hexColorString;
            if (!targetString.startsWith("#")) {
                targetString = "#" + targetString;
            }
            try {
                // parseColor treats six digits as opaque and throws IllegalArgumentException on an
                // unknown format, which leaves the color unchanged.
                int color = Color.parseColor(targetString);
                this.setSelectedColor(color);
            } catch (IllegalArgumentException e) {
                /* do nothing */
            }
        }
    }
    //endregion

    //region class - util methods
    private static void radAngleToPoint(float radAngle, float centerX, float centerY, float distance, PointF outPoint) {
        // Coordinates are rounded to whole pixels.
        outPoint.x = Math.round(centerX + distance * Math.cos(radAngle));
        outPoint.y = Math.round(centerY + distance * Math.sin(radAngle));
    }
    private static float pointToRadAngle(float pointX, float pointY, float centerX, float centerY) {
        // atan2 returns -PI to PI; with y pointing down, points below the center give positive
        // angles.
        return (float) Math.atan2(pointY - centerY, pointX - centerX);
    }

    private static int computeGradientColorAtPos(int lowValue, int highValue, float position) {
        // Linear interpolation rounded to an integer; low 255, high 0, position .5 gives 128.
        return Math.round(lowValue + (highValue - lowValue) * position);
    }
    /**
     * Samples the gradient array the way the sweep shader spreads it, so the array needs at least
     * two stops. Example: angle PI/2 (straight down) gives position .25, 6 * .25 = 1.5, low index
     * 1, high 2, fraction .5, blending magenta and blue into 0xFF8000FF on the base colors.
     */
    private static int radAngleToGradientColor(float radAngle, int[] GRADIENT_COLORS_ARRAY) {
        // Normalize the angle into [0, 2*PI)
        while (radAngle > 0f && radAngle >= (float) (Math.PI * 2)) {
            radAngle -= (float) (Math.PI * 2);
        }
        while (radAngle < 0f) {
            radAngle += (float) (Math.PI * 2);
        }
        float wheelColorPos = radAngle / (float) (Math.PI * 2);

        // Compute the colors between which the selection point is
        int colorsCount = GRADIENT_COLORS_ARRAY.length - 1;
        float gradientColorPos = colorsCount * wheelColorPos;
        // Position stays below 1 after normalization, so the low index is at most length - 2 and
        // the high index stays in range.
        int lowColorIdx = (int) Math.floor(gradientColorPos);
        int highColorIdx = lowColorIdx + 1;

        // Compute the selection point position relative to the low/high colors
        gradientColorPos = gradientColorPos - lowColorIdx;

        // Compute the gradient color
        int lowColor = GRADIENT_COLORS_ARRAY[lowColorIdx];
        int highColor = GRADIENT_COLORS_ARRAY[highColorIdx];

        // a
        int a = computeGradientColorAtPos(Color.alpha(lowColor), Color.alpha(highColor), gradientColorPos);

        // r
        int r = computeGradientColorAtPos(Color.red(lowColor), Color.red(highColor), gradientColorPos);

        // g
        int g = computeGradientColorAtPos(Color.green(lowColor), Color.green(highColor), gradientColorPos);

        // b
        int b = computeGradientColorAtPos(Color.blue(lowColor), Color.blue(highColor), gradientColorPos);

        // return the argb color
        return Color.argb(a, r, g, b);
    }
    //endregion

    //region inherited methods
    private int getDefaultSize() {
        // Diameter from the default radius dimension, used when the view has no size yet.
        return getResources().getDimensionPixelSize(R.dimen.default_color_wheel_radius) * 2;
    }

    /**
     * True only on an AT_MOST pass before the view has been laid out, when its current size is
     * still 0.
     */
    private static boolean shouldAutoAdapt(int desiredSize, int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST && desiredSize == 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = getDefaultSize();
        // Current laid-out size, 0 on the first measure pass, so later passes keep the previous
        // size as the request.
        int desiredWidth = getWidth();
        int desiredHeight = getHeight();

        if (shouldAutoAdapt(desiredWidth, widthMeasureSpec)) {
            desiredWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (desiredWidth == 0) {
            desiredWidth = defaultSize;
        }
        if (shouldAutoAdapt(desiredHeight, heightMeasureSpec)) {
            desiredHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (desiredHeight == 0) {
            desiredHeight = defaultSize;
        }

        // measure and adjust the view size to make it a square view
        int w = GraphicUtils.resolveAdjustedSize(desiredWidth, widthMeasureSpec);
        int h = GraphicUtils.resolveAdjustedSize(desiredHeight, heightMeasureSpec);
        int d;

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // When exactly one axis is EXACTLY and the other came out smaller, or both are EXACTLY,
        // the larger side wins; otherwise the smaller side is used. Example: both AT_MOST,
        // resolving to 600 and 400, gives a 400 square.
        if ((widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode != MeasureSpec.EXACTLY && h < w) || (widthSpecMode != MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY && w < h) || (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY)) {
            d = Math.max(w, h);
        } else {
            d = Math.min(w, h);
        }
        setMeasuredDimension(d, d);

        // Lastly cache the padding values
        paddingLeft = this.getPaddingLeft();
        paddingTop = this.getPaddingTop();
        paddingRight = this.getPaddingRight();
        paddingBottom = this.getPaddingBottom();
        contentWidth = d - paddingLeft - paddingRight;
        contentHeight = d - paddingTop - paddingBottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The wheel fits the smaller content dimension, centered half that size from the top-left
        // padding corner. Example: content 400 and thickness 50 give center offset 200 and radius
        // 175, so the ring's outer edge touches the content edge.
        final int minWidthHeight = Math.min(contentWidth, contentHeight);
        float translationOffset = minWidthHeight * .5f;
        currXTranslationOffset = paddingLeft + translationOffset;
        currYTranslationOffset = paddingTop + translationOffset;
        canvas.translate(currXTranslationOffset, currYTranslationOffset);

        currColorWheelRadius = (minWidthHeight * .5f) - (colorWheelThickness * .5f);

        // Draw the filling circle (behind the color wheel)
        if (currFillingCircleRadius > 0f && currFillingCircleThickness > 0f) {
            fillingCirclePaint.setStrokeWidth(currFillingCircleThickness);
            canvas.drawCircle(0f, 0f, currFillingCircleRadius, fillingCirclePaint);
        }

        // Draw the color wheel!
        canvas.drawCircle(0f, 0f, currColorWheelRadius, colorWheelShadowPaint);
        canvas.drawCircle(0f, 0f, currColorWheelRadius, colorWheelPaint);

        // Draw the selected color circle
        canvas.drawCircle(0f, 0f, selectedColorCircleRadius, selectedColorCircleShadowPaint);
        canvas.drawCircle(0f, 0f, selectedColorCircleRadius, selectedColorCirclePaint);
        if (currSelectedColorCircleMaskRadius > 0f) {
            canvas.drawCircle(0f, 0f, currSelectedColorCircleMaskRadius, selectedColorCircleMaskPaint);
        }

        // Draw the pointer over the color wheel
        radAngleToPoint(selectedRadAngle, 0f, 0f, currColorWheelRadius, pointerCirclePosition);
        canvas.drawCircle(pointerCirclePosition.x, pointerCirclePosition.y, pointerCircleRadius, pointerCircleShadowPaint);
        canvas.drawCircle(pointerCirclePosition.x, pointerCirclePosition.y, pointerCircleRadius, pointerCirclePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // Keeps ancestors from intercepting while this view may be handling a drag; the end of the
        // method allows it again unless a drag is active.
        if (!isUserMovingPointer) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Moves the touch into the coordinate system onDraw used, centered on the wheel.
        float currX = event.getX() - currXTranslationOffset;
        float currY = event.getY() - currYTranslationOffset;

        // getAction is not masked, so secondary-pointer actions, whose value carries a pointer
        // index, match no case and return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final float HALF_COLOR_WHEEL_THICKNESS = colorWheelThickness * .5f;

                double distanceFromCenter = Math.sqrt((currX * currX) + (currY * currY));
                // Hit test on exactly the drawn stroke band; with radius 175 and thickness 50 the
                // accepted distance is 150 to 200.
                boolean isInsideColorWheel = (distanceFromCenter >= currColorWheelRadius - HALF_COLOR_WHEEL_THICKNESS) && (distanceFromCenter <= currColorWheelRadius + HALF_COLOR_WHEEL_THICKNESS);

                if (isInsideColorWheel) {
                    // the ColorWheel was pressed!
                    isUserMovingPointer = true;

                    oriSelectedColor = selectedColor;
                    selectedRadAngle = pointToRadAngle(currX, currY, 0f, 0f);
                    // Written directly rather than through setSelectedColor, so no event fires
                    // during the drag and selectedHSV stays unchanged until release.
                    selectedColor = radAngleToGradientColor(selectedRadAngle, wheelColors);
                    // Only the filling circle and pointer follow the drag; the center circle keeps
                    // the previous color.
                    fillingCirclePaint.setColor(selectedColor);
                    pointerCirclePaint.setColor(selectedColor);
                    updateShadows();
                    invalidate();

                    startRestingToPressedAnimation();

                    // A down outside the ring returns false, so the rest of that gesture is not
                    // delivered to this view.
                    result = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Once started on the ring, the drag follows the angle wherever the finger goes,
                // even off the ring.
                if (isUserMovingPointer) {
                    selectedRadAngle = pointToRadAngle(currX, currY, 0f, 0f);
                    selectedColor = radAngleToGradientColor(selectedRadAngle, wheelColors);
                    fillingCirclePaint.setColor(selectedColor);
                    pointerCirclePaint.setColor(selectedColor);
                    invalidate();
                    result = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancel is handled like up, so the dragged color is kept rather than reverted.
                isUserMovingPointer = false;
                if (selectedColor != oriSelectedColor) {
                    // Commits the dragged color into HSV and the pointer angle and notifies
                    // listeners only when it differs from the color at touch down.
                    this.updateSelectedColorValues(false);
                    this.fireSelectedColorChangedEvent();
                }
                updateShadows();
                invalidate();

                // The release animation runs even when the color did not change, restoring
                // elevation and shrinking the filling circle.
                startPressedToRestingAnimation();

                result = true;
                break;
        }

        if (!isUserMovingPointer) {
            this.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return result;
    }
    //endregion
}
