/*
 * Robolectric tests for the overlay service: how it is started from the main activity and from a
 * boot broadcast, what it draws and in which order, its foreground notification, the toggle
 * broadcast, the stop after rapid screen-ons, its response to rotation, and its start modes. Most
 * tests seed overlays and layers first, then start the service through running(), which grants the
 * permission and idles briefly so the window add and the first load can run. Notification text is
 * read by inflating the notification's RemoteViews, and the posted notification is looked up under
 * id 1.
 */
package com.evvania.screenoverlays;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvania.screenoverlays.components.overlaycanvas.OverlayCanvas;
import com.evvania.screenoverlays.model.OverlayEllipse;
import com.evvania.screenoverlays.model.OverlayRect;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.services.OverlayService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OverlayServiceTest extends AppTest {

    /**
     * Broadcast action that, per the tests below, removes the overlay window when it is attached
     * and adds it back when it is not.
     */
    private static final String TOGGLE = "com.evvania.screenoverlays.services.OverlayService.VISIBILITY_TOGGLE";

    /**
     * The permission is granted before the start; the 100 ms idle lets the window add and the
     * shape load queued during startup run.
     */
    private OverlayService running(int mode) {
        grantOverlayPermission(true);
        OverlayService service = startOverlayService(mode);
        idleFor(100);
        return service;
    }

    private String text(Notification notification, int viewId) {
        // contentView is a RemoteViews; apply inflates it so its TextViews can be read.
        View view = notification.contentView.apply(app, null);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id under which the service updates its notification after a toggle.
        return shadowOf(manager).getNotification(1);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // idle() runs the registered receivers before the test checks their effects.
        idle();
    }

    @Test
    public void mainActivityStartsTheServiceWhenActiveAndPermitted() {
        grantOverlayPermission(true);
        settings().persistIsActive(true, true);
        startMain();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the assertion rather than match a real mode.
        assertEquals(OverlayService.START_MODE_APP_ACTIVATION_VALUE, started.getIntExtra(OverlayService.START_MODE_EXTRA_NAME, -1));
    }

    @Test
    public void mainActivityWithoutPermissionExplainsThenShowsTheDenial() {
        grantOverlayPermission(false);
        settings().persistIsActive(true, true);
        startMain();
        assertNull(shadowOf(app).getNextStartedService());
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:com.evvania.screenoverlays", request.getDataString());
        // A cancelled result counts as a denial and shows the denial message in a snackbar.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(app.getString(R.string.system_alert_window_permission_denied_msg),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void drawsVisibleLayersOfVisibleOverlaysInAForegroundOverlayWindow() {
        long day = insertOverlay("Day", true, 0);
        long rect = insertLayer(day, 0, true, false, 0xff00ff00);
        long ellipse = insertLayer(day, 1, true, true, 0xff0000ff);
        // A hidden layer of a visible overlay, and below it a visible layer of a hidden overlay;
        // neither may be drawn.
        insertLayer(day, 2, false, false, 0xffff0000);
        long hidden = insertOverlay("Hidden", false, 1);
        insertLayer(hidden, 0);
        OverlayService service = running(OverlayService.START_MODE_APP_ACTIVATION_VALUE);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.app_system_icon, notification.getSmallIcon().getResId());
        assertEquals("Screen Overlays", text(notification, R.id.titleLab));
        assertEquals("active", text(notification, R.id.textLab));

        OverlayCanvas canvas = service.getOverlayCanvas();
        assertTrue(canvas.isAttachedToWindow());
        // The canvas is added as a TYPE_SYSTEM_OVERLAY window, so it is drawn over other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, ((WindowManager.LayoutParams) canvas.getLayoutParams()).type);

        // The shapes iterate from highest z order to lowest, so the ellipse at z 1 comes before
        // the rectangle at z 0.
        List<OverlayShape> shapes = new ArrayList<>(awaitShapes(service, 2).values());
        assertEquals(2, shapes.size());
        assertEquals(ellipse, (long) shapes.get(0).getId());
        assertTrue(shapes.get(0) instanceof OverlayEllipse);
        assertEquals(rect, (long) shapes.get(1).getId());
        assertTrue(shapes.get(1) instanceof OverlayRect);
        assertEquals(0xff00ff00, shapes.get(1).getColor());
    }

    @Test
    public void clientsReloadAndTempModeClearsUntilItEnds() {
        long day = insertOverlay("Day", true, 0);
        insertLayer(day, 0);
        OverlayService service = running(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        awaitShapes(service, 1);

        insertLayer(day, 1);
        // A reload returns true and picks up the layer inserted after startup.
        assertTrue(service.reloadVisibleOverlays());
        assertEquals(2, awaitShapes(service, 2).size());

        // Temp mode empties the canvas and makes reloads return false until endTempMode, which
        // brings back both shapes.
        service.beginTempMode();
        assertTrue(service.isTempMode());
        assertEquals(0, shapes(service.getOverlayCanvas(), service).size());
        assertFalse(service.reloadVisibleOverlays());
        service.endTempMode();
        assertEquals(2, awaitShapes(service, 2).size());
    }

    @Test
    public void notificationToggleRemovesAndAddsTheWindowWhichRedrawsSlowlyAgain() {
        OverlayService service = running(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        // The host's part: the window's surface comes and goes with the window
        OverlayCanvas canvas = service.getOverlayCanvas();
        // The test creates and destroys the surface itself around each toggle.
        canvas.surfaceCreated(canvas.getHolder());
        broadcast(TOGGLE);
        canvas.surfaceDestroyed(canvas.getHolder());
        idleFor(100);
        assertFalse(service.getOverlayCanvas().isAttachedToWindow());
        // Turning the window off also updates the notification: "not active" text and the off
        // icon.
        assertEquals("not active", text(posted(), R.id.textLab));
        assertEquals(R.drawable.app_system_icon_off, posted().getSmallIcon().getResId());

        broadcast(TOGGLE);
        idleFor(100);
        assertTrue(service.getOverlayCanvas().isAttachedToWindow());
        assertEquals("active", text(posted(), R.id.textLab));
        canvas.surfaceCreated(canvas.getHolder());
        // After the window is added back and its surface recreated, the canvas refreshes at SLOW
        // speed.
        assertEquals(OverlayCanvas.CanvasRefreshSpeed.SLOW, canvas.getRefreshSpeed());
        canvas.surfaceDestroyed(canvas.getHolder());
    }

    @Test
    public void toggleWhileAnAddIsPendingKeepsTheState() {
        grantOverlayPermission(true);
        // There is no idle after the start, so the window add is still queued when the first
        // toggle arrives.
        OverlayService service = startOverlayService(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        // The window add from onCreate is still waiting for its turn: the toggle queues nothing
        broadcast(TOGGLE);
        idleFor(100);
        // The first toggle changes nothing, so the window ends attached; only the second toggle
        // removes it.
        assertTrue(service.getOverlayCanvas().isAttachedToWindow());
        broadcast(TOGGLE);
        idleFor(100);
        assertFalse(service.getOverlayCanvas().isAttachedToWindow());
    }

    @Test
    public void fiveScreenOnsInQuickSuccessionStopEverything() {
        settings().persistIsActive(true, true);
        settings().persistActivateOnBoot(true, true);
        OverlayService service = running(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        // Four screen-ons in a row are below the limit, so the service keeps running.
        for (int i = 0; i < 4; i++) {
            broadcast(Intent.ACTION_SCREEN_ON);
        }
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The fifth one stops the service, stops the canvas showing shapes, and clears both the
        // active and the activate-on-boot settings.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.getOverlayCanvas().displayShapes());
        assertFalse(settings().isActive());
        assertFalse(settings().activateOnBoot());
    }

    @Test
    public void aGapLongerThanFiveSecondsStartsTheCountAgain() throws InterruptedException {
        settings().persistIsActive(true, true);
        OverlayService service = running(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        for (int i = 0; i < 4; i++) {
            broadcast(Intent.ACTION_SCREEN_ON);
        }
        // A real wait of 5.1 s, just over the five-second gap, so the next four screen-ons start a
        // new count.
        Thread.sleep(5100);
        for (int i = 0; i < 4; i++) {
            broadcast(Intent.ACTION_SCREEN_ON);
        }
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(settings().isActive());
        // Only the fifth screen-on after the gap stops the service.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void displayRotationTurnsTheCanvasTheOtherWayAndReaddsItUntilTheServiceStops() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is registered so the service has a sensor whose events make it check
        // the display rotation.
        shadowOf(sensors).addSensor(accelerometer);
        OverlayService service = running(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        assertTrue(service.getOverlayCanvas().isAttachedToWindow());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        // The canvas turns the opposite way to the display: display 90 gives canvas 270, and
        // display 270 gives canvas 90.
        assertEquals(OverlayCanvas.CanvasRotation.ROTATION_270, service.getOverlayCanvas().getCanvasRotation());
        idleFor(100);
        // After a rotation the window is added again, so after idling it is still attached.
        assertTrue(service.getOverlayCanvas().isAttachedToWindow());

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        assertEquals(OverlayCanvas.CanvasRotation.ROTATION_90, service.getOverlayCanvas().getCanvasRotation());

        serviceController.destroy();
        // Destroying the service unregisters all its sensor listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void bootStartsTheServiceWhenActivateOnBootIsOnAndPermitted() {
        grantOverlayPermission(true);
        settings().persistActivateOnBoot(true, true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // A boot start carries the boot start mode rather than the app activation mode.
        assertEquals(OverlayService.START_MODE_BOOT_VALUE, started.getIntExtra(OverlayService.START_MODE_EXTRA_NAME, -1));
    }

    @Test
    public void bootStartsNothingWhenAConditionFails() {
        grantOverlayPermission(true);
        // Each of the three calls lacks one condition: activate-on-boot off, then permission
        // refused, then the service already running.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());

        settings().persistActivateOnBoot(true, true);
        grantOverlayPermission(false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());

        grantOverlayPermission(true);
        running(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startModes() {
        long day = insertOverlay("Day", true, 0);
        insertLayer(day, 0);
        // A boot start turns the active setting on and loads the visible overlays.
        OverlayService service = running(OverlayService.START_MODE_BOOT_VALUE);
        assertTrue(settings().isActive());
        assertEquals(1, awaitShapes(service, 1).size());
        serviceController.destroy();
        // The first service is destroyed and its pending work runs before the second is started.
        idleFor(1000);

        settings().persistIsActive(false, true);
        // A positioning start leaves the active setting off, refuses reloads and draws no stored
        // shapes.
        service = running(OverlayService.START_MODE_POSITIONING_VALUE);
        assertFalse(settings().isActive());
        assertFalse(service.reloadVisibleOverlays());
        assertEquals(0, shapes(service.getOverlayCanvas(), service).size());
    }
}
