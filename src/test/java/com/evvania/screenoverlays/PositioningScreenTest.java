/*
 * Drives the positioning screen under Robolectric against an overlay service started in
 * positioning mode. It checks that touches, buttons and seek bars change the one shape handed in,
 * and that leaving returns that shape and ends temp mode. Each test calls open first, which sets
 * the service and screen fields that the other helpers read. Gestures go through touch, which
 * builds multi-pointer events and sends them to the background view; drag and twoFingers build
 * moves, pinches and twists from it. frame creates the canvas surface at most once per test, and
 * destroySurface undoes that after the test.
 */
package com.evvania.screenoverlays;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.evvania.screenoverlays.components.overlaycanvas.OverlayCanvas;
import com.evvania.screenoverlays.model.OverlayRect;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.services.OverlayService;
import com.evvania.screenoverlays.util.GraphicUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PositioningScreenTest extends AppTest {

    /**
     * Id given to the shape under test; shown() finds the drawn shape by it, and the back test
     * checks the returned shape keeps it.
     */
    private static final long SHAPE_ID = 7L;
    private ActivityController<PositioningScreenActivity> controller;
    private PositioningScreenActivity screen;
    private OverlayService service;

    /**
     * Every test starts from a rectangle at x 100, y 200, 100 wide and 50 high, so its centre lies
     * at x 150, with a gradient size of 20; only the fill style varies, because it decides whether
     * the gradient bar is shown.
     */
    private OverlayShape shapeWith(OverlayRect.FillStyle fillStyle) {
        return new OverlayRect(GraphicUtils.getScreenSize(app), SHAPE_ID, new RectF(100, 200, 200, 250),
                Color.GREEN, 50, 0, fillStyle, 20, 0);
    }

    /** Opens the screen from the layer editor's request; the host creates the service it starts. */
    private void open(OverlayShape shape) {
        grantOverlayPermission(true);
        // The service is kept so tests can read its canvas and temp mode directly rather than
        // through the screen.
        service = startOverlayService(OverlayService.START_MODE_POSITIONING_VALUE);
        Intent intent = new Intent(app, PositioningScreenActivity.class);
        // With a null shape no input arguments are attached, which is how the shapeless test opens
        // an empty screen.
        if (shape != null) {
            PositioningScreenActivity.InputArguments input = new PositioningScreenActivity.InputArguments();
            input.shape = shape;
            intent.putExtra(PositioningScreenActivity.ARG_INPUT_ARGUMENTS, input);
        }
        // The intent goes through a Parcel, as recreate does with saved state, so a shape that
        // cannot be written and read back fails here.
        intent = parcelled(intent);
        // setup runs create, start and resume, so the screen is fully shown before the first
        // assertion.
        controller = Robolectric.buildActivity(PositioningScreenActivity.class, intent).setup();
        screen = controller.get();
        idleFor(100);
    }

    @After
    public void destroySurface() {
        // The surface is only destroyed if a frame created it; this also covers tests that never
        // drew a frame.
        if (service != null && surfaceCreated) {
            service.getOverlayCanvas().surfaceDestroyed(service.getOverlayCanvas().getHolder());
        }
    }

    /**
     * Set by the first frame() of a test so the surface is created only once; JUnit makes a new
     * instance per test, so it starts false each time.
     */
    private boolean surfaceCreated;

    /**
     * The host's part of a frame: the surface exists and the canvas draws its shapes, as its
     * drawing thread does on a device between two taps.
     */
    private void frame() {
        OverlayCanvas canvas = service.getOverlayCanvas();
        if (!surfaceCreated) {
            canvas.surfaceCreated(canvas.getHolder());
            surfaceCreated = true;
        }
        // Draws into an off-screen bitmap of the canvas's own size; the pixels are discarded and
        // only the drawing pass matters.
        canvas.drawContent(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private OverlayShape shown() {
        // Reads the shape from the service's canvas rather than from the screen, so each assertion
        // sees the current drawn state.
        return shapes(service.getOverlayCanvas(), service).get(SHAPE_ID);
    }

    private void tap(int id) {
        // Idling after the click lets any work the click posted run before the test checks the
        // result.
        screen.findViewById(id).performClick();
        idle();
    }

    private void touch(int action, float... xy) {
        // xy holds x, y pairs, one per finger: two values give one pointer and four give two, and
        // each pointer id equals its index.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        // Sent to the background view, which takes the screen's gestures, with pressure and size
        // set to 1 as for a real finger.
        screen.findViewById(R.id.backgroundView).dispatchTouchEvent(
                MotionEvent.obtain(t, t, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Sleeping advances the clock, so consecutive events carry distinct, increasing times.
        SystemClock.sleep(20);
    }

    private void drag(float dx, float dy) {
        // A single move carries the whole offset from (50, 50); for example, drag(30, 40) takes
        // the shape from (100, 200) to (130, 240) when both axes are free.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy);
        touch(MotionEvent.ACTION_UP, 50 + dx, 50 + dy);
        idle();
    }

    /**
     * Down and up actions for pointer index 1, whose index is stored in the bits above
     * ACTION_POINTER_INDEX_SHIFT; the first finger uses the plain down and up.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** Two fingers, the second one moved from (x1, y1) to (x2, y2) in steps. */
    private void twoFingers(float x1, float y1, float x2, float y2) {
        // The first finger stays at (100, 100), so the second finger's distance and angle from it
        // set scale and turn; for example, going from (200, 100) to (400, 100) grows the spread
        // from 100 to 300.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(SECOND_DOWN, 100, 100, x1, y1);
        // The move is split into ten equal steps instead of one jump, so the screen sees a run of
        // small changes.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, 100, 100, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        // The second finger lifts before the first, so the two-finger gesture ends before the
        // single touch does.
        touch(SECOND_UP, 100, 100, x2, y2);
        touch(MotionEvent.ACTION_UP, 100, 100);
        idle();
    }

    @Test
    public void openingShowsTheShapeInTempMode() {
        // Opening puts the service into temp mode with just this shape and the outline on, and the
        // horizontal move toggle starts checked, meaning horizontal moves are allowed.
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        assertTrue(service.isTempMode());
        assertEquals(1, shapes(service.getOverlayCanvas(), service).size());
        assertEquals(100f, shown().getX(), 0.01f);
        assertTrue(service.getOverlayCanvas().drawOutline());
        assertTrue(service.getOverlayCanvas().isAttachedToWindow());
        assertTrue(((ToggleButton) screen.findViewById(R.id.positioningLockMoveHBtn)).isChecked());
    }

    @Test
    public void oneFingerMovesTheShape() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        // Both axes start free, so both offsets apply: 100 + 30 and 200 + 40.
        drag(30, 40);
        assertEquals(130f, shown().getX(), 0.01f);
        assertEquals(240f, shown().getY(), 0.01f);
    }

    @Test
    public void lockTogglesKeepTheirAxis() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        // Unchecking the horizontal toggle locks x, so the drag only moves y from 200 to 240; then
        // x is freed and y locked, so x moves from 100 to 130 while y stays at 240.
        tap(R.id.positioningLockMoveHBtn);
        drag(30, 40);
        assertEquals(100f, shown().getX(), 0.01f);
        assertEquals(240f, shown().getY(), 0.01f);
        tap(R.id.positioningLockMoveHBtn);
        tap(R.id.positioningLockMoveVBtn);
        drag(30, 40);
        assertEquals(130f, shown().getX(), 0.01f);
        assertEquals(240f, shown().getY(), 0.01f);
    }

    @Test
    public void lockTogglesFollowTheScreenWhenTheDisplayIsTurned() {
        // The rotation is set before open, so the screen starts already turned.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        tap(R.id.positioningLockMoveVBtn);
        // A move to the right on the turned screen runs along the canvas's y axis
        drag(30, 0);
        assertEquals(100f, shown().getX(), 0.01f);
        assertEquals(230f, shown().getY(), 0.01f);
        // With the vertical toggle off, a drag down the turned screen leaves y at 230.
        drag(0, 40);
        assertEquals(230f, shown().getY(), 0.01f);
    }

    @Test
    public void pinchScalesAroundTheCentre() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        // The spread grows from 100 to 300; the shape must grow while its height stays half its
        // width, its centre x stays at 150, and the width bar shows the new width.
        twoFingers(200, 100, 400, 100);
        assertTrue(shown().getWidth() > 150);
        assertEquals(shown().getWidth() / 2, shown().getHeight(), 1f);
        assertEquals(150f, shown().getX() + shown().getWidth() / 2, 1f);
        assertEquals(Math.round(shown().getWidth()), ((SeekBar) screen.findViewById(R.id.widthSeekBar)).getProgress());
    }

    @Test
    public void scaleIsCappedAtTheScreenDiagonal() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        Point size = GraphicUtils.getScreenSize(app);
        // Three pinches, each taking the spread from 100 to 600, would go far past the rounded
        // diagonal, so both width and height end at that cap.
        float diagonal = Math.round(GraphicUtils.getDiagonal(size.x, size.y));
        for (int i = 0; i < 3; i++) {
            twoFingers(200, 100, 700, 100);
        }
        assertEquals(diagonal, shown().getWidth(), 0.5f);
        assertEquals(diagonal, shown().getHeight(), 0.5f);
    }

    @Test
    public void twoFingerTwistTurnsTheShapeClockwise() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        // The second finger starts at angle 0 on a radius of 100 and ends 30 degrees lower; since
        // y grows downwards, that is clockwise and reads as rotation 30. The second twist goes 30
        // degrees up from the same start and turns the shape back to 0.
        double angle = Math.toRadians(30);
        twoFingers(200, 100, (float) (100 + 100 * Math.cos(angle)), (float) (100 + 100 * Math.sin(angle)));
        assertEquals(30, shown().getRotation(), 1);
        assertEquals(shown().getRotation(), ((SeekBar) screen.findViewById(R.id.rotationSeekBar)).getProgress());
        twoFingers(200, 100, (float) (100 + 100 * Math.cos(angle)), (float) (100 - 100 * Math.sin(angle)));
        assertEquals(0, shown().getRotation(), 1);
    }

    @Test
    public void twistEndsWhenTheSecondFingerLifts() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(SECOND_DOWN, 100, 100, 200, 100);
        // (187, 150) lies about 30 degrees below the first finger's horizontal, which is why the
        // check allows 20 to 40.
        touch(MotionEvent.ACTION_MOVE, 100, 100, 187, 150);
        int turned = shown().getRotation();
        assertTrue(turned > 20 && turned < 40);
        touch(SECOND_UP, 100, 100, 187, 150);
        // Once the second finger is up, moving the first finger 40 down is a plain move: y goes
        // from 200 to 240 and the rotation stays.
        touch(MotionEvent.ACTION_MOVE, 100, 140);
        touch(MotionEvent.ACTION_UP, 100, 140);
        idle();
        assertEquals(turned, shown().getRotation());
        assertEquals(240f, shown().getY(), 0.01f);
    }

    @Test
    public void rotateButtonTurnsToTheNextEighth() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        // Each tap adds 45 degrees, 0 to 45 and then 90, and the rotation bar follows.
        tap(R.id.positioningRotateCWBtn);
        assertEquals(45, shown().getRotation());
        tap(R.id.positioningRotateCWBtn);
        assertEquals(90, shown().getRotation());
        assertEquals(90, ((SeekBar) screen.findViewById(R.id.rotationSeekBar)).getProgress());
    }

    @Test
    public void alignButtonsMoveTheShapeToTheCanvasEdges() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        OverlayCanvas canvas = service.getOverlayCanvas();
        frame();
        // Top then left puts the corner at (0, 0).
        tap(R.id.positioningAlignTopBtn);
        frame();
        tap(R.id.positioningAlignLeftBtn);
        frame();
        assertEquals(0f, shown().getX(), 0.5f);
        assertEquals(0f, shown().getY(), 0.5f);
        // Bottom then right gives x = width - 100 and y = height - 50, since the shape is 100 by
        // 50.
        tap(R.id.positioningAlignBottomBtn);
        frame();
        tap(R.id.positioningAlignRightBtn);
        assertEquals(canvas.getWidth() - 100f, shown().getX(), 0.5f);
        assertEquals(canvas.getHeight() - 50f, shown().getY(), 0.5f);
    }

    @Test
    public void alignFollowsTheScreenWhenTheDisplayIsTurned() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        OverlayCanvas canvas = service.getOverlayCanvas();
        frame();
        // On the turned display, screen left maps to canvas y = 0, and screen top maps to canvas x
        // at height minus the shape's width of 100.
        tap(R.id.positioningAlignLeftBtn);
        assertEquals(0f, shown().getY(), 0.5f);
        frame();
        tap(R.id.positioningAlignTopBtn);
        assertEquals(canvas.getHeight() - 100f, shown().getX(), 0.5f);
    }

    @Test
    public void fullScreenCoversTheCanvasAndFadesTheControls() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        OverlayCanvas canvas = service.getOverlayCanvas();
        tap(R.id.positioningFullScreenBtn);
        // The change is animated, so the test idles a full second; after that the shape fills the
        // canvas and both control panels are hidden.
        idleFor(1000);
        assertEquals(0f, shown().getX(), 0.5f);
        assertEquals(0f, shown().getY(), 0.5f);
        assertEquals(canvas.getWidth(), shown().getWidth(), 0.5f);
        assertEquals(canvas.getHeight(), shown().getHeight(), 0.5f);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.positioningContainer).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.leftControlsView).getVisibility());
        // While full screen the shape stays put
        drag(30, 40);
        assertEquals(0f, shown().getX(), 0.5f);
    }

    @Test
    public void outlineButtonIsSaved() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        // One tap turns the outline off, both in the stored settings and on the canvas, starting
        // from the on state seen at opening.
        tap(R.id.drawOutlineBtn);
        assertFalse(settings().drawPositioningScreenOutline());
        assertFalse(service.getOverlayCanvas().drawOutline());
    }

    private int slide(int id, float fraction) {
        // Moves the bar with this id to the given fraction of its range; the tests compare the
        // value returned with the shape's matching property.
        return slide((SeekBar) screen.findViewById(id), fraction);
    }

    @Test
    public void barsChangeSizeGradientRotationAndOpacity() {
        open(shapeWith(OverlayRect.FillStyle.SIDE_TO_SIDE));
        // A side-to-side fill shows the right panel that holds the gradient bar; a solid fill
        // hides it, as the next test checks.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rightControlsView).getVisibility());
        int rotation = slide(R.id.rotationSeekBar, 0.5f);
        assertTrue(rotation > 0);
        assertEquals(rotation, shown().getRotation());
        int opacity = slide(R.id.opacitySeekBar, 0.25f);
        assertEquals(opacity, shown().getOpacity());
        // Opacity tops out at 80 unless full opacity is allowed in settings, in which case it is
        // 100.
        assertEquals(80, ((SeekBar) screen.findViewById(R.id.opacitySeekBar)).getMax());

        int width = slide(R.id.widthSeekBar, 0.5f);
        assertTrue(width != 100);
        assertEquals(width, shown().getWidth(), 0.5f);
        // Width changes around the centre: whatever width is set, x + width / 2 stays at 150.
        assertEquals(150f, shown().getX() + shown().getWidth() / 2, 0.5f);
        assertEquals(slide(R.id.heightSeekBar, 0.25f), shown().getHeight(), 0.5f);
        int gradient = slide(R.id.gradientSeekBar, 0.75f);
        assertTrue(gradient != 20);
        assertEquals(gradient, shown().getGradientFullColorAreaSize());
    }

    @Test
    public void gradientBarOnlyForGradientFillsAndFullOpacityFromSettings() {
        // Settings are written before open, so the screen reads them at start-up.
        settings().persistAllowFullOpacity(true, true);
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rightControlsView).getVisibility());
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.opacitySeekBar)).getMax());
    }

    @Test
    public void tapTogglesControlsAndSystemBarsWhichHideAgainAfterFourSeconds() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        View top = screen.findViewById(R.id.topControlsView);
        View decor = screen.getWindow().getDecorView();
        // After three idle seconds the system bars are hidden and the top controls have slid up by
        // their own height.
        idleFor(3000);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(-top.getHeight(), top.getTranslationY(), 0.5f);

        // A down and up with no move counts as a tap; it brings the bars and controls back within
        // half a second, and four seconds later they hide again.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        idleFor(500);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(0f, top.getTranslationY(), 0.5f);

        idleFor(4000);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(-top.getHeight(), top.getTranslationY(), 0.5f);
    }

    @Test
    public void backReturnsTheChangedShapeAndLeavingEndsTempModeAndStopsTheService() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        drag(30, 40);
        // Back ends with RESULT_OK and the moved shape; the result intent is parcelled, as the
        // caller would receive it.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        OverlayShape result = ((PositioningScreenActivity.OutputArguments) parcelled(shadowOf(screen).getResultIntent())
                .getSerializableExtra(PositioningScreenActivity.ARG_OUTPUT_ARGUMENTS)).shape;
        assertEquals(130f, result.getX(), 0.01f);
        assertEquals(SHAPE_ID, (long) result.getId());

        // Finishing the lifecycle ends temp mode and stops the service, because overlays are not
        // marked active in settings here.
        controller.pause().stop().destroy();
        assertFalse(service.isTempMode());
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void leavingKeepsTheServiceWhenOverlaysAreActive() {
        // With overlays active, destroying the screen must leave the service running.
        settings().persistIsActive(true, true);
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void recreationKeepsTheEditedShape() {
        open(shapeWith(OverlayRect.FillStyle.SOLID));
        // The moved position must survive the saved state, not revert to the intent's shape at
        // (100, 200).
        drag(30, 40);
        recreate();
        assertEquals(130f, shown().getX(), 0.01f);
        assertEquals(240f, shown().getY(), 0.01f);
    }

    @Test
    public void withoutAShapeGesturesFullScreenAndRecreationChangeNothing() {
        // With no shape every action changes nothing, and back reports RESULT_CANCELED because
        // there is no shape to return.
        open(null);
        drag(30, 40);
        twoFingers(150, 150, 250, 250);
        tap(R.id.positioningFullScreenBtn);
        recreate();
        assertTrue(shapes(service.getOverlayCanvas(), service).isEmpty());
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /** Recreates the screen from its saved state, written to a Parcel and read back as Android does. */
    private void recreate() {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Anything in the saved state that cannot be written to a Parcel fails here.
        Bundle restored = parcelled(saved);
        controller.pause().stop();
        // The old instance is only paused and stopped; the new one starts from the same intent and
        // the restored state, and the fields are swapped to it.
        controller = Robolectric.buildActivity(PositioningScreenActivity.class, screen.getIntent()).setup(restored);
        screen = controller.get();
        idleFor(100);
    }
}
