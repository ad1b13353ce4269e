/*
 * Checks that TestScreenActivity shows overlays through a running OverlayService over the chosen
 * background colour. data() stores three overlays: Day with three layers, Night with its time
 * range set out of range, and Hidden, created not visible. Each test opens the screen with either
 * no overlay id, meaning all overlays, or Day's id. It then waits for the service's canvas to hold
 * the expected number of shapes, keyed by layer id. open() comes after data() and any settings
 * changes, so the service and activity start against that stored state.
 */
package com.evvania.screenoverlays;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.evvania.screenoverlays.db.services.OverlaysDBService;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.services.OverlayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestScreenTest extends AppTest {

    private OverlayService service;
    private ActivityController<TestScreenActivity> controller;
    /**
     * Row ids returned by the insert helpers. The layer ids are compared against the keys of the
     * shape maps.
     */
    private long day, night, dayLayer, dayEllipse, nightLayer;

    private void data() {
        day = insertOverlay("Day", true, 0);
        dayLayer = insertLayer(day, 0);
        dayEllipse = insertLayer(day, 1, true, true, 0xff0000ff);
        // Day's layer at position 2, inserted with both flags false, is never among the expected
        // shapes, so Day shows two layers.
        insertLayer(day, 2, false, false, 0xffff0000);
        night = insertOverlay("Night", true, 1);
        // Out of its time range: the test screen ignores times
        new OverlaysDBService(db()).updateOverlaySettings(night, false, "00:00", "00:01");
        nightLayer = insertLayer(night, 0);
        // Hidden is inserted with false and is expected on screen in neither mode.
        long hidden = insertOverlay("Hidden", false, 2);
        insertLayer(hidden, 0);
    }

    /** Opens the test screen from a menu's intent; the host creates the service it starts. */
    private TestScreenActivity open(TestScreenActivity.InputArguments input) {
        grantOverlayPermission(true);
        service = startOverlayService(OverlayService.START_MODE_POSITIONING_VALUE);
        Intent intent = parcelled(new Intent(app, TestScreenActivity.class).putExtra(TestScreenActivity.ARG_INPUT_ARGUMENTS, input));
        controller = Robolectric.buildActivity(TestScreenActivity.class, intent).setup();
        idleFor(100);
        return controller.get();
    }

    private Map<Long, OverlayShape> shown(int count) {
        // Waits until count shapes are shown for this activity. Callers then assert the exact
        // size, so extra shapes fail as well.
        return awaitShapes(service.getOverlayCanvas(), controller.get(), count);
    }

    @Test
    public void showsAllVisibleOverlaysOverTheChosenBackground() {
        settings().persistTestScreenBackgroundColor(0xff336699);
        data();
        TestScreenActivity screen = open(new TestScreenActivity.InputArguments());
        assertEquals(0xff336699, ((ColorDrawable) screen.findViewById(R.id.backgroundView).getBackground()).getColor());
        assertTrue(service.isTempMode());
        // Three shapes: Day's two shown layers plus Night's one despite its time range, and none
        // from Hidden.
        Map<Long, OverlayShape> shapes = shown(3);
        assertEquals(3, shapes.size());
        assertTrue(shapes.containsKey(dayLayer));
        assertTrue(shapes.containsKey(dayEllipse));
        assertTrue(shapes.containsKey(nightLayer));
    }

    @Test
    public void showsTheVisibleLayersOfOneOverlay() {
        data();
        open(new TestScreenActivity.InputArguments(day));
        Map<Long, OverlayShape> shapes = shown(2);
        assertEquals(2, shapes.size());
        assertTrue(shapes.containsKey(dayLayer));
        assertTrue(shapes.containsKey(dayEllipse));
    }

    @Test
    public void leavingEndsTempModeAndStopsTheServiceUnlessActive() {
        data();
        open(new TestScreenActivity.InputArguments());
        // Closing the screen must end temp mode and request a service stop while the app is not
        // active.
        controller.pause().stop().destroy();
        assertFalse(service.isTempMode());
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The host carries out the stop
        serviceController.destroy();
        idleFor(100);

        // Once the app is marked active, a second close must request no stop.
        settings().persistIsActive(true, true);
        open(new TestScreenActivity.InputArguments(day));
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
