/*
 * Runs a foreground service that keeps user-defined overlay shapes drawn over other apps through a
 * single OverlayCanvas view. Overlays, their layers and their shapes are read from the database on
 * a background thread into the canvas. Overlays outside their daily activation window are filtered
 * out, and a reload is scheduled for the next time the visible set changes. Broadcast receivers
 * handle the notification visibility toggle, a screen-on burst that shuts the service down, and
 * user-present checks for overdue reloads, while accelerometer events counter-rotate and re-add
 * the canvas. Shared state is guarded by the service instance's monitor, and temp mode skips
 * database loads while bound clients use the canvas obtained through LocalBinder.
 */
package com.evvania.screenoverlays.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Surface;
import android.widget.RemoteViews;

import com.evvania.screenoverlays.MainActivity;
import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.SettingsManager;
import com.evvania.screenoverlays.components.overlaycanvas.OverlayCanvas;
import com.evvania.screenoverlays.db.DBHelper;
import com.evvania.screenoverlays.db.model.DBConsts;
import com.evvania.screenoverlays.db.model.DBModelUtils;
import com.evvania.screenoverlays.db.model.EllipsesDBEntry;
import com.evvania.screenoverlays.db.model.IShapesDBEntry;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.OverlaysDBEntry;
import com.evvania.screenoverlays.db.model.RectanglesDBEntry;
import com.evvania.screenoverlays.db.services.LayersDBService;
import com.evvania.screenoverlays.db.services.OverlaysDBService;
import com.evvania.screenoverlays.db.services.ShapesDBService;
import com.evvania.screenoverlays.model.OverlayEllipse;
import com.evvania.screenoverlays.model.OverlayRect;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.util.AccelerometerHandler;
import com.evvania.screenoverlays.util.CalendarUtils;
import com.evvania.screenoverlays.util.GraphicUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

public class OverlayService extends Service {

    // Communication with Activities
    public static final String START_MODE_EXTRA_NAME = "StartMode";
    /**
     * Start modes read by onStartCommand. Boot is also the value used when the extra is absent,
     * and the positioning mode starts the service without loading overlays.
     */
    public static final int START_MODE_BOOT_VALUE = 0;
    public static final int START_MODE_APP_ACTIVATION_VALUE = 1;
    public static final int START_MODE_POSITIONING_VALUE = 2;

    // Emergency shutdown: screen turned on repeatedly within a short interval
    private static final long SECURITY_UNLOCK_MAX_MILLIS_DELTA = 5000;
    /**
     * Together with the 5000 ms window above, five screen-on events, each no more than 5000 ms
     * after the previous one, trigger the shutdown in screenOnHandler.
     */
    private static final int SECURITY_UNLOCK_SCREEN_ON_COUNT = 5;

    // Service state.
    private static boolean isRunning = false;
    /**
     * startForeground and the toggle receiver both use this ID, so each notify replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1;
    /**
     * The notification's toggle image broadcasts this action and the toggle receiver is registered
     * for it, so the two must stay equal.
     */
    private static final String SERVICE_NOTIFICATION_INTENT_FILTER_ACTION = "com.evvania.screenoverlays.services.OverlayService.VISIBILITY_TOGGLE";
    // Shared manager that adds/removes the overlay canvas view to/from the window manager.
    private static OverlayServiceWindowManager overlayServiceWindowManager = new OverlayServiceWindowManager();

    private SettingsManager settingsManager;

    private final IBinder binder = new LocalBinder();
    /**
     * Set only by onStartCommand for boot and activation starts. It gates reloadVisibleOverlays
     * and the reload at the end of temp mode.
     */
    private boolean isActive = false;
    /**
     * While true, database loads do nothing and the canvas is left to the temp-mode caller.
     */
    private boolean isTempMode = false;
    /**
     * Counts consecutive screen-on events inside the window. It is reset to 1 after a longer gap
     * and to 0 after a shutdown.
     */
    private int securityUnlockScreenOnCount;
    private Calendar lastScreenOnTime;
    /**
     * Wall-clock time of the pending scheduled reload, or null when none is pending.
     * userPresentHandler compares the current time against it.
     */
    private Calendar nextScheduledOverlaysReload;

    private OverlayCanvas overlayCanvas;
    /**
     * Rotation last applied to the canvas. It starts at ROTATION_0, so the first differing sensor
     * reading triggers a rotation.
     */
    private int lastDisplayRotation;
    private AccelerometerHandler accelerometerHandler;

    // Toggles overlays visibility from the notification and updates the notification view.
    private BroadcastReceiver serviceNotificationVisibilityChangeHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs under the service monitor, so a toggle cannot interleave with a database load,
            // a rotation rebuild or a temp-mode change.
            synchronized (OverlayService.this) {
                if (overlayCanvas != null) {
                    NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Re-posting under the foreground ID replaces the notification, so its icon
                    // and text follow the visibility returned by toggleOverlayCanvas.
                    notificationMgr.notify(SERVICE_NOTIFICATION_ID,
                            createNotification(toggleOverlayCanvas()));
                }
            }
        }
    };

    // Handle scheduled reloading of overlays.
    private Handler scheduledOverlaysReloadHandler = new Handler();

    // Counts screen on events occurring within 5 seconds of each other; after 5 of them
    // the overlays are deactivated and the service is stopped.
    private BroadcastReceiver screenOnHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                synchronized (OverlayService.this) {
                    // isRunning is static and is true only between onCreate and onDestroy.
                    if (isRunning()) {
                        Calendar now = Calendar.getInstance();
                        // The first event after start has no previous time and takes the increment
                        // branch. Example: events at 0, 2, 4, 6 and 8 s give counts 1 to 5, and
                        // the fifth shuts down; a gap of 6 s restarts the count at 1.
                        if (lastScreenOnTime != null &&
                                (now.getTimeInMillis() - lastScreenOnTime.getTimeInMillis()) > SECURITY_UNLOCK_MAX_MILLIS_DELTA) {
                            securityUnlockScreenOnCount = 1;
                        } else {
                            securityUnlockScreenOnCount++;
                        }
                        lastScreenOnTime = now;

                        if (securityUnlockScreenOnCount >= SECURITY_UNLOCK_SCREEN_ON_COUNT) {
                            securityUnlockScreenOnCount = 0;

                            // hide shapes, deactivate overlays and stop the service
                            if (overlayCanvas != null) {
                                // Shapes are hidden and both persisted flags cleared before
                                // stopping. The finally block makes stopSelf run even if
                                // persisting throws.
                                try {
                                    overlayCanvas.setDisplayShapes(false);
                                    settingsManager.persistIsActive(false, true);
                                    settingsManager.persistActivateOnBoot(false, true);
                                } finally {
                                    stopSelf();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure in this handler also stops the service before the exception
                // propagates.
                stopSelf();
                throw ex;
            }
        }
    };

    // On user present, reload overlays if the scheduled time has passed, otherwise reschedule.
    private BroadcastReceiver userPresentHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (OverlayService.this) {
                // Temp mode or an absent schedule leaves the schedule untouched.
                if (isRunning() && !isTempMode() && nextScheduledOverlaysReload != null) {
                    // check time
                    Calendar nowDateTime = Calendar.getInstance();
                    // Handler delays count uptime, which does not advance while the device sleeps,
                    // so this wall-clock check catches a reload that came due during sleep.
                    if (nowDateTime.getTimeInMillis() >= nextScheduledOverlaysReload.getTimeInMillis()) {
                        // time to reload
                        nextScheduledOverlaysReload = null;
                        // Removes the posted runnable so the same reload does not run a second
                        // time later.
                        scheduledOverlaysReloadHandler.removeCallbacks(scheduledOverlaysReloadRunnable);
                        loadVisibleOverlaysFromDBAsync();
                    } else {
                        // reschedule
                        long nextReloadDeltaMillis = nextScheduledOverlaysReload.getTimeInMillis() - nowDateTime.getTimeInMillis();
                        // Reposts with the remaining wall-clock delay, replacing the older post.
                        // For example, 10 minutes left gives a post of 600000 ms.
                        scheduledOverlaysReloadHandler.removeCallbacks(scheduledOverlaysReloadRunnable);
                        scheduledOverlaysReloadHandler.postDelayed(scheduledOverlaysReloadRunnable, nextReloadDeltaMillis);
                    }
                }
            }
        }
    };

    // Runnable for scheduled reloading of overlays from DB.
    private Runnable scheduledOverlaysReloadRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (OverlayService.this) {
                // Runs on the thread that created the Handler, while the load itself is started on
                // a new thread.
                if (isRunning() && !isTempMode()) {
                    // Cleared first so userPresentHandler does not act on a time that has already
                    // been handled.
                    nextScheduledOverlaysReload = null;
                    loadVisibleOverlaysFromDBAsync();
                }
            }
        }
    };


    // Runnable for loading visible overlays from DB.
    private Runnable loadVisibleOverlaysFromDBRunnable = new Runnable() {
        @Override
        public void run() {
            // Holds the service monitor for the whole load, so synchronized methods and receivers
            // wait until the canvas has been rebuilt.
            synchronized (OverlayService.this) {
                if (!isTempMode) {
                    // The canvas is emptied first, and shapes are then added in the order they are
                    // read below.
                    overlayCanvas.clear();
                    DBHelper dbHelper = new DBHelper(OverlayService.this);
                    try {
                        OverlaysDBService overlaysDBService = new OverlaysDBService(dbHelper.getDB());
                        LayersDBService layersDBService = new LayersDBService(dbHelper.getDB());
                        ShapesDBService shapesDBService = new ShapesDBService(dbHelper.getDB());

                        // Read once per load and passed to every shape conversion.
                        final Point SCREEN_SIZE = GraphicUtils.getScreenSize(OverlayService.this);

                        // load overlays & layers
                        List<OverlaysDBEntry> dbOverlays = overlaysDBService.getZOrderedVisibleOverlays();
                        // The filter removes overlays outside their time window from dbOverlays in
                        // place. Its next switch time, or null, reschedules or cancels the next
                        // reload before any shape is added.
                        updateNextScheduledOverlaysReload(filterDBOverlaysByActivationTime(dbOverlays));
                        for (OverlaysDBEntry dbOverlay : dbOverlays) {
                            // The layers of each overlay are added in the order
                            // getZOrderedVisibleLayersByOverlayId returns them.
                            List<LayersDBEntry> dbLayers = layersDBService.getZOrderedVisibleLayersByOverlayId(dbOverlay.getId());
                            for (LayersDBEntry dbLayer : dbLayers) {

                                // load shapes
                                OverlayShape shape = null;
                                // Each layer yields one shape lookup. A null result, or any type
                                // other than rectangle or ellipse, adds nothing to the canvas.
                                IShapesDBEntry dbShape = shapesDBService.getShapeByLayerId(dbLayer.getId());
                                if (dbShape != null) {
                                    if (dbShape instanceof RectanglesDBEntry) {
                                        shape = OverlayRect.dbRectangleToOverlayRect(
                                                SCREEN_SIZE, dbLayer, (RectanglesDBEntry) dbShape);
                                    } else if (dbShape instanceof EllipsesDBEntry) {
                                        shape = OverlayEllipse.dbEllipseToOverlayEllipse(
                                                SCREEN_SIZE, dbLayer, (EllipsesDBEntry) dbShape);
                                    }
                                }

                                // add shape
                                if (shape != null) {
                                    overlayCanvas.addShape(shape);
                                }
                            }
                        }
                    } finally {
                        // Closes the database even if a conversion throws.
                        dbHelper.getDB().close();
                    }
                }
            }
        }
    };

    private SensorEventListener accelerometerSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int newRotation = GraphicUtils.getNaturalDisplayRotation(OverlayService.this);
            // Only a change in rotation rebuilds the canvas, so repeated events at the same
            // rotation cost one rotation query each.
            if (overlayCanvas != null && lastDisplayRotation != newRotation) {

                lastDisplayRotation = newRotation;

                // canvas is rotated opposite to the display rotation
                switch (lastDisplayRotation) {
                    case Surface.ROTATION_0:
                        overlayCanvas.setCanvasRotation(OverlayCanvas.CanvasRotation.ROTATION_0);
                        break;
                    case Surface.ROTATION_90:
                        overlayCanvas.setCanvasRotation(OverlayCanvas.CanvasRotation.ROTATION_270);
                        break;
                    case Surface.ROTATION_180:
                        overlayCanvas.setCanvasRotation(OverlayCanvas.CanvasRotation.ROTATION_180);
                        break;
                    case Surface.ROTATION_270:
                        overlayCanvas.setCanvasRotation(OverlayCanvas.CanvasRotation.ROTATION_90);
                        break;
                }
                // Rebuilds the view only if it is currently added. A hidden canvas still has the
                // new rotation set on it.
                removeAndAddOverlayCanvas();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };


    /* ********************************************************************************************
    *  Standard service code
    ******************************************************************************************** */

    @Override
    public void onCreate() {
        super.onCreate();

        settingsManager = new SettingsManager(this);

        // One canvas per service instance, with slow refresh outside temp mode.
        overlayCanvas = new OverlayCanvas(this);
        overlayCanvas.setRefreshSpeed(OverlayCanvas.CanvasRefreshSpeed.SLOW);
        lastDisplayRotation = Surface.ROTATION_0;
        // The view is added at creation, before onStartCommand loads any overlay.
        overlayServiceWindowManager.addOverlayCanvasView(this, overlayCanvas, false);

        accelerometerHandler = new AccelerometerHandler(this);
        accelerometerHandler.addEventsListener(accelerometerSensorEventListener);
        accelerometerHandler.enable();

        // Each receiver registered here is unregistered in onDestroy with the same object.
        // isRunning is set only after this setup, so receivers that check it ignore events until
        // creation completes.
        registerReceiver(serviceNotificationVisibilityChangeHandler, new IntentFilter(SERVICE_NOTIFICATION_INTENT_FILTER_ACTION));
        registerReceiver(screenOnHandler, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(userPresentHandler, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // Mark service running
        isRunning = true;
    }

    /**
     * isRunning is cleared first so that receivers firing before unregistration ignore the event.
     * The remaining steps then undo onCreate.
     */
    @Override
    public void onDestroy() {
        // Mark service stopped
        isRunning = false;

        // Disable rotation handling
        accelerometerHandler.removeEventsListener(accelerometerSensorEventListener);
        accelerometerHandler.disable();

        // Unregister handlers
        unregisterReceiver(serviceNotificationVisibilityChangeHandler);
        unregisterReceiver(screenOnHandler);
        unregisterReceiver(userPresentHandler);

        // Remove overlay view from window manager
        synchronized (this) {
            // Removal runs under the monitor so it cannot overlap a toggle or a rotation rebuild.
            overlayServiceWindowManager.removeOverlayCanvasView(this, overlayCanvas);
        }
        super.onDestroy();
    }

    // Rebuilds the overlay canvas view (e.g. after a display rotation change).
    private synchronized void removeAndAddOverlayCanvas() {
        // Does nothing unless the view is currently added to the window manager.
        if (overlayServiceWindowManager.isOverlayCanvasAddedToWindowManager()) {
            boolean canDrawOverlays = true;
            // Before Android M the overlay permission is granted at install, so canDrawOverlays is
            // only queried on M and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDrawOverlays = Settings.canDrawOverlays(this);
            }
            if (canDrawOverlays) {
                overlayServiceWindowManager.removeOverlayCanvasView(this, overlayCanvas);
                overlayServiceWindowManager.addOverlayCanvasView(this, overlayCanvas, true);
            } else {
                // Without the permission the view is not re-added, and the service stops.
                stopSelf();
            }
        }
    }

    // Toggles overlay visibility; returns whether the overlay canvas is visible afterwards.
    private synchronized boolean toggleOverlayCanvas() {
        // Defaults to visible. Only the add branch without permission and the remove branch set it
        // to false.
        boolean isVisible = true;

        // While an add or remove is still pending, nothing changes and the reported visibility is
        // the current added state.
        if (overlayServiceWindowManager.isProcessingAddRemoveRequest()) {
            // a request is in progress, keep the current state
            isVisible = overlayServiceWindowManager.isOverlayCanvasAddedToWindowManager();
        } else if (!overlayServiceWindowManager.isOverlayCanvasAddedToWindowManager()) {
            // add overlay
            boolean canDrawOverlays = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDrawOverlays = Settings.canDrawOverlays(this);
            }
            if (canDrawOverlays) {
                overlayServiceWindowManager.addOverlayCanvasView(this, overlayCanvas, true);
            } else {
                isVisible = false;
            }
        } else {
            // remove overlay
            overlayServiceWindowManager.removeOverlayCanvasView(this, overlayCanvas);
            isVisible = false;
        }

        return isVisible;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Turn on foreground state
        startForeground(SERVICE_NOTIFICATION_ID, createNotification(true));

        // Check start mode
        int startMode = intent.getIntExtra(START_MODE_EXTRA_NAME, START_MODE_BOOT_VALUE);
        // startForeground runs first with a notification showing the overlays as visible. A
        // missing extra falls back to boot mode.
        switch (startMode) {
            case START_MODE_BOOT_VALUE:
                // started on boot: persist the active state if not already set
                if (!settingsManager.isActive()) {
                    // The stored active flag is written at boot only when it is false.
                    settingsManager.persistIsActive(true);
                }

                // reload overlays
                isActive = true;
                loadVisibleOverlaysFromDBAsync();
                break;
            case START_MODE_APP_ACTIVATION_VALUE:
                isActive = true;
                loadVisibleOverlaysFromDBAsync();
                break;
            // The positioning mode lands here too, so the service comes to the foreground without
            // setting isActive or loading overlays. The START_REDELIVER_INTENT return makes the
            // system restart the service with the last intent if the process is killed.
            default:
                break;
        }

        // Return mode
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * The text, toggle image and small icon all follow isOverlayCanvasVisible. Tapping the
     * notification body opens MainActivity, and tapping the toggle image broadcasts the
     * visibility-toggle action.
     */
    private Notification createNotification(boolean isOverlayCanvasVisible) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.overlayservice_notification);
        remoteViews.setTextViewText(R.id.titleLab, getString(R.string.app_name));
        remoteViews.setTextViewText(R.id.textLab, getString(isOverlayCanvasVisible ?
                R.string.overlayservice_state_active :
                R.string.overlayservice_state_not_active));
        remoteViews.setImageViewResource(R.id.visibilityToggleImg, isOverlayCanvasVisible
                ? R.drawable.ic_visibility_black_36dp
                : R.drawable.ic_visibility_off_black_36dp);
        // The broadcast reaches serviceNotificationVisibilityChangeHandler, which onCreate
        // registered for the same action.
        remoteViews.setOnClickPendingIntent(R.id.visibilityToggleImg,
                PendingIntent.getBroadcast(this, 0,
                        new Intent(SERVICE_NOTIFICATION_INTENT_FILTER_ACTION), 0));

        return new Notification.Builder(this)
                .setSmallIcon(isOverlayCanvasVisible ? R.drawable.app_system_icon : R.drawable.app_system_icon_off)
                .setContentIntent(pendingIntent)
                .setContent(remoteViews)
                .setOngoing(true)
                .build();
    }

    private static Calendar filterDBOverlaysByActivationTime(List<OverlaysDBEntry> inOutDBOverlays) {
        // Removes from the list the overlays that are outside their activation time range and
        // returns the closest future time at which the set of visible overlays changes
        // (null if there is none).
        //
        // Overlays that are always active, have equal activation and deactivation times or
        // have unparsable times are kept and don't affect the result.
        //
        // If activation < deactivation, the overlay is visible in [activation, deactivation).
        // If activation > deactivation, the range wraps around midnight and the overlay is
        // hidden in [deactivation, activation).

        Calendar result = null;
        if (inOutDBOverlays != null) {
            int OVERLAYS_COUNT = inOutDBOverlays.size();
            if (OVERLAYS_COUNT > 0) {
                final Calendar NOW_TIME = CalendarUtils.nowTime();
                final long NOW_TIME_MILLIS = NOW_TIME.getTimeInMillis();

                // Iterates backwards so that removing index i does not shift the entries still to
                // be visited.
                for (int i = OVERLAYS_COUNT - 1; i >= 0; i--) {
                    OverlaysDBEntry currOverlay = inOutDBOverlays.get(i);
                    boolean mustRemoveCurrOverlay = false;

                    if (currOverlay.getAlwaysActive() != DBConsts.DB_TRUE_VALUE) {
                        try {
                            Calendar activationTime = DBModelUtils.dbTimeToCalendar(currOverlay.getActivationTime());
                            Calendar deactivationTime = DBModelUtils.dbTimeToCalendar(currOverlay.getDeactivationTime());

                            // Example for the wrapping case: activation 22:00, deactivation 06:00,
                            // now 23:00. Now is outside [06:00, 22:00), so the overlay is kept,
                            // and because now is past both times the next switch is 06:00 plus one
                            // day.
                            if (activationTime != null && deactivationTime != null && activationTime.getTimeInMillis() != deactivationTime.getTimeInMillis()) {
                                if (activationTime.getTimeInMillis() < deactivationTime.getTimeInMillis()) {
                                    // visible only inside [activation, deactivation)
                                    if ((NOW_TIME_MILLIS >= activationTime.getTimeInMillis()) &&
                                            (NOW_TIME_MILLIS < deactivationTime.getTimeInMillis())) {
                                        mustRemoveCurrOverlay = false;
                                    } else {
                                        mustRemoveCurrOverlay = true;
                                    }

                                    // determine the next switch time
                                    if (NOW_TIME_MILLIS < activationTime.getTimeInMillis()) {
                                        // before activation: next switch is activation
                                        if (result == null || activationTime.getTimeInMillis() < result.getTimeInMillis()) {
                                            // result keeps the earliest candidate across all
                                            // overlays. For example, switches at 08:00 and 07:30
                                            // leave 07:30.
                                            result = activationTime;
                                        }
                                    } else if (NOW_TIME_MILLIS < deactivationTime.getTimeInMillis()) {
                                        // inside the range: next switch is deactivation
                                        if (result == null || deactivationTime.getTimeInMillis() < result.getTimeInMillis()) {
                                            result = deactivationTime;
                                        }
                                    } else {
                                        // after deactivation: next switch is activation on the next day
                                        if (result == null || (activationTime.getTimeInMillis() + CalendarUtils.TIME_MILLIS_IN_A_DAY) < result.getTimeInMillis()) {
                                            // A new Calendar is created so the overlay's own
                                            // activationTime object is not moved by a day.
                                            result = Calendar.getInstance();
                                            result.setTimeInMillis(activationTime.getTimeInMillis() + CalendarUtils.TIME_MILLIS_IN_A_DAY);
                                        }
                                    }
                                } else {
                                    // hidden only inside [deactivation, activation)
                                    if ((NOW_TIME_MILLIS < activationTime.getTimeInMillis()) &&
                                            (NOW_TIME_MILLIS >= deactivationTime.getTimeInMillis())) {
                                        mustRemoveCurrOverlay = true;
                                    } else {
                                        mustRemoveCurrOverlay = false;
                                    }

                                    // determine the next switch time
                                    if (NOW_TIME_MILLIS < deactivationTime.getTimeInMillis()) {
                                        // before deactivation: next switch is deactivation
                                        if (result == null || deactivationTime.getTimeInMillis() < result.getTimeInMillis()) {
                                            result = deactivationTime;
                                        }
                                    } else if (NOW_TIME_MILLIS < activationTime.getTimeInMillis()) {
                                        // inside the hidden range: next switch is activation
                                        if (result == null || activationTime.getTimeInMillis() < result.getTimeInMillis()) {
                                            result = activationTime;
                                        }
                                    } else {
                                        // after activation: next switch is deactivation on the next day
                                        if (result == null || (deactivationTime.getTimeInMillis() + CalendarUtils.TIME_MILLIS_IN_A_DAY) < result.getTimeInMillis()) {
                                            result = Calendar.getInstance();
                                            result.setTimeInMillis(deactivationTime.getTimeInMillis() + CalendarUtils.TIME_MILLIS_IN_A_DAY);
                                        }
                                    }
                                }
                            }
                        } catch (ParseException e) {
                            // unparsable times: keep the overlay
                        }
                    }

                    if (mustRemoveCurrOverlay) {
                        inOutDBOverlays.remove(i);
                    }
                }
            }
        }

        // Null when the list is null or empty, or when no overlay has a usable time range.
        return result;
    }

    // Schedules the next reload of overlays, or cancels it if nextReloadTime is null.
    private synchronized void updateNextScheduledOverlaysReload(Calendar nextReloadTime) {
        // Example: nextReloadTime 30 min after nowTime, with the clock at 20 s past the minute,
        // gives 1,800,000 - 20,000 = 1,780,000 ms, and nextScheduledOverlaysReload becomes now
        // plus that delay.
        if (nextReloadTime != null) {
            // the delay is reduced by the seconds of the current time
            Calendar nextReloadDateTime = Calendar.getInstance();
            long nextReloadDeltaMillis = nextReloadTime.getTimeInMillis() - CalendarUtils.nowTime().getTimeInMillis() -
                    nextReloadDateTime.get(Calendar.SECOND) * 1000;
            nextReloadDateTime.setTimeInMillis(nextReloadDateTime.getTimeInMillis() + nextReloadDeltaMillis);

            // Stored so userPresentHandler can check it against wall-clock time after the device
            // wakes.
            nextScheduledOverlaysReload = nextReloadDateTime;
            // At most one reload is pending at a time, because any earlier post is removed before
            // the new one is posted.
            scheduledOverlaysReloadHandler.removeCallbacks(scheduledOverlaysReloadRunnable);
            scheduledOverlaysReloadHandler.postDelayed(scheduledOverlaysReloadRunnable, nextReloadDeltaMillis);
        } else {
            // cancel any scheduled operation
            nextScheduledOverlaysReload = null;
            scheduledOverlaysReloadHandler.removeCallbacks(scheduledOverlaysReloadRunnable);
        }
    }

    /**
     * Each call starts a new thread. The runnable locks the service monitor, so overlapping loads
     * run one after another, each clearing the canvas first.
     */
    private void loadVisibleOverlaysFromDBAsync() {
        new Thread(loadVisibleOverlaysFromDBRunnable).start();
    }

    /* ********************************************************************************************
    *  Public methods - interface for communicating with service
    ******************************************************************************************** */

    public synchronized boolean reloadVisibleOverlays() {
        // Returns false when onStartCommand never activated the service or temp mode is on. True
        // only means a load was started.
        boolean isReloaded = false;
        if (isActive && !isTempMode) {
            loadVisibleOverlaysFromDBAsync();
            isReloaded = true;
        }
        return isReloaded;
    }

    public synchronized boolean isTempMode() {
        return isTempMode;
    }

    public synchronized void beginTempMode() {
        // The flag is set under the monitor, so a load already holding the lock finishes first and
        // later loads skip.
        isTempMode = true;
        overlayCanvas.clear();
        overlayCanvas.setRefreshSpeed(OverlayCanvas.CanvasRefreshSpeed.FAST);
    }

    public synchronized void endTempMode() {
        // Temp-mode shapes are cleared and outline and refresh speed reset before the flag is
        // cleared. Database shapes are reloaded only if the service is active.
        overlayCanvas.clear();
        overlayCanvas.setDrawOutline(false);
        overlayCanvas.setRefreshSpeed(OverlayCanvas.CanvasRefreshSpeed.SLOW);
        isTempMode = false;
        if (isActive) {
            loadVisibleOverlaysFromDBAsync();
        }
    }

    /**
     * Static, so callers can check it without binding. onCreate sets it and onDestroy clears it.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder instance.
        return binder;
    }

    /**
     * Returns the field itself, the same canvas object the service shows, so callers in temp mode
     * draw directly on it.
     */
    public OverlayCanvas getOverlayCanvas() {
        return overlayCanvas;
    }

    /**
     * Hands clients in the same process a direct reference to the running service instance.
     */
    public class LocalBinder extends Binder {
        public OverlayService getService() {
            // Return this instance to allow clients to call public methods
            return OverlayService.this;
        }
    }
}
