/*
 * Shows a full-screen test screen and fills the overlay service's canvas with shapes read from the
 * database, either from every visible overlay or from the visible layers of one overlay. Once
 * overlay drawing is permitted, the activity starts and binds OverlayService, puts it in temp mode
 * on connection and starts a background thread that clears the canvas and adds each layer's shape
 * in z-order. The overlayService field is shared between the UI thread and those loader threads,
 * so every access goes through the activity's own monitor. Temp mode begins on connect or resume
 * and ends on pause, and the service is stopped on destroy unless the activity is only being
 * recreated or the settings mark it active.
 */
package com.evvania.screenoverlays;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.evvania.screenoverlays.db.DBHelper;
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
import com.evvania.screenoverlays.permissions.SystemAlertWindowActivityPermissionChecker;
import com.evvania.screenoverlays.services.OverlayService;
import com.evvania.screenoverlays.util.GraphicUtils;

import java.io.Serializable;
import java.util.List;

public class TestScreenActivity extends AppCompatActivity {

    /**
     * Intent extra key under which callers pass an InputArguments object choosing what to load.
     */
    public static final String ARG_INPUT_ARGUMENTS = "inputArguments";
    /**
     * Bundle key for the InstanceState saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_BUNDLE_INSTANCE = "InstanceState";
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE = 100;
    private SettingsManager settingsManager;
    private InputArguments inputArguments;
    private SystemAlertWindowActivityPermissionChecker systemAlertWindowPermissionChecker;

    /**
     * Null until onServiceConnected runs and again after unbinding; isOverlayServiceBound tests
     * exactly this, always under the activity's lock.
     */
    private OverlayService overlayService;

    /**
     * Runs on its own thread: clears the canvas, then for each visible overlay in z-order adds the
     * shapes of that overlay's visible layers, so later overlays are added after earlier ones.
     */
    private Runnable loadVisibleOverlaysFromDBRunnable = new Runnable() {
        @Override public void run() {
            boolean ready = false;
            // Clearing happens under the lock so the service cannot be unbound between the bound
            // check and the clear.
            synchronized (TestScreenActivity.this) {
                if (isOverlayServiceBound()) {
                    overlayService.getOverlayCanvas().clear();
                    ready = true;
                }
            }

            // The database work runs outside the lock; if the service was not bound, nothing is
            // loaded and no database is opened.
            if (ready) {
                DBHelper dbHelper = new DBHelper(TestScreenActivity.this);
                try {
                    OverlaysDBService overlaysDBService = new OverlaysDBService(dbHelper.getDB());
                    LayersDBService layersDBService = new LayersDBService(dbHelper.getDB());
                    List<OverlaysDBEntry> dbOverlays = overlaysDBService.getZOrderedVisibleOverlays();
                    for (OverlaysDBEntry dbOverlay : dbOverlays) {
                        List<LayersDBEntry> dbLayers = layersDBService.getZOrderedVisibleLayersByOverlayId(dbOverlay.getId());
                        loadShapesFromDBLayers(dbHelper, dbLayers);
                    }
                } finally {
                    // Closes the database even when a query or shape conversion throws.
                    dbHelper.getDB().close();
                }
            }
        }
    };

    /**
     * Same flow as the runnable above, but limited to the visible layers of the overlay whose id
     * is in inputArguments.
     */
    private Runnable loadVisibleLayersInOverlayFromDBRunnable = new Runnable() {
        @Override public void run() {
            boolean ready = false;
            synchronized (TestScreenActivity.this) {
                if (isOverlayServiceBound()) {
                    overlayService.getOverlayCanvas().clear();
                    ready = true;
                }
            }

            if (ready) {
                DBHelper dbHelper = new DBHelper(TestScreenActivity.this);
                try {
                    LayersDBService layersDBService = new LayersDBService(dbHelper.getDB());
                    List<LayersDBEntry> dbLayers = layersDBService.getZOrderedVisibleLayersByOverlayId(inputArguments.getOverlayId());
                    loadShapesFromDBLayers(dbHelper, dbLayers);
                } finally {
                    dbHelper.getDB().close();
                }
            }
        }
    };

    /**
     * Hides the system bars again on each first touch, since the system may reveal them after a
     * user gesture.
     */
    private View.OnTouchListener backgroundViewTouchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
            final int ACTION = MotionEventCompat.getActionMasked(event);
            switch(ACTION) {
                case MotionEvent.ACTION_DOWN:
                    hideSystemUI();
                    break;
            }
            // Returning false leaves the touch unconsumed so other handling of the event still
            // happens.
            return false;
        }
    };

    private ServiceConnection overlayServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (TestScreenActivity.this) {
                OverlayService.LocalBinder binder = (OverlayService.LocalBinder) service;
                overlayService = binder.getService();
                // A rebinding can find the service already in temp mode, so it is begun only once.
                if (!overlayService.isTempMode()) {
                    overlayService.beginTempMode();
                }
            }

            // Called outside the lock because loadOverlays only starts a thread whose runnable
            // takes the lock itself.
            loadOverlays();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, or the window feature cannot be
        // applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);
        hideSystemUI();
        setContentView(R.layout.activity_test_screen);

        View backgroundView = findViewById(R.id.backgroundView);
        backgroundView.setBackgroundColor(settingsManager.testScreenBackgroundColor());
        backgroundView.setOnTouchListener(backgroundViewTouchListener);

        // A saved InstanceState takes precedence over the launching intent; if neither supplies
        // arguments, inputArguments stays null and loadOverlays does nothing.
        if (savedInstanceState != null) {
            inputArguments = (InstanceState) savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);
        } else {
            Intent inputIntent = getIntent();
            if (inputIntent != null) {
                inputArguments = (InputArguments) inputIntent.getSerializableExtra(ARG_INPUT_ARGUMENTS);
            }
        }

        // The checker is set to finish this activity when it sends the user to the system
        // settings.
        systemAlertWindowPermissionChecker = new SystemAlertWindowActivityPermissionChecker(this, backgroundView, SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE);
        systemAlertWindowPermissionChecker.setFinishCurrentActivityUponSettingsRedirect(true);
        boolean permission = true;
        // Before Android M, overlay drawing needs no runtime grant, so permission stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.canDrawOverlays(this);
        }

        // Without permission the service is neither started nor bound; onResume rechecks through
        // the checker.
        if (permission) {
            startOverlayService();
            bindOverlayService();
        }
    }

    /**
     * Picks the flag set by API level, since the immersive-style hide flags used here need KitKat
     * or newer.
     */
    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUIAPI19AndHigher();
        } else {
            hideSystemUIAPI18AndLower();
        }
    }

    @SuppressWarnings("deprecation")
    private void hideSystemUIAPI18AndLower() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemUIAPI19AndHigher() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets a 32-bit RGBA window format so the background colour is drawn at full precision.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the permission checker can react to returning from the settings
        // screen.
        if (systemAlertWindowPermissionChecker != null) {
            systemAlertWindowPermissionChecker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        synchronized (this) {
            // Resuming after onPause finds temp mode ended, so it is begun again and shapes
            // reloaded; on the first resume the service is usually not bound yet and
            // onServiceConnected does this instead.
            if (systemAlertWindowPermissionChecker.checkPermission()
                    && isOverlayServiceBound()
                    && !overlayService.isTempMode()) {
                overlayService.beginTempMode();
                loadOverlays();
            }
        }
    }

    @Override protected void onPause() {
        // Leaves temp mode whenever the activity stops being in front.
        synchronized (this) {
            if (isOverlayServiceBound()) {
                overlayService.endTempMode();
            }
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Unbinding happens on every destroy, including configuration changes, because the
        // recreated activity binds anew.
        unbindOverlayService();
        // Stopping is skipped on configuration changes so the recreated activity reuses the
        // running service.
        if (!isChangingConfigurations()) {
            stopOverlayService();
        }
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the arguments from the launching intent, not the current field; when the intent
        // carries none, nothing is saved.
        Intent inputIntent = getIntent();
        if (inputIntent != null) {
            InputArguments inputArguments = (InputArguments) inputIntent.getSerializableExtra(ARG_INPUT_ARGUMENTS);
            if (inputArguments != null) {
                InstanceState instanceState = new InstanceState(inputArguments);
                outState.putSerializable(STATE_BUNDLE_INSTANCE, instanceState);
            }
        }
    }

    /**
     * Each layer maps to at most one shape; layers without a shape, or whose shape is neither
     * rectangle nor ellipse, are skipped.
     */
    private void loadShapesFromDBLayers(DBHelper dbHelper, List<LayersDBEntry> dbLayers) {
        ShapesDBService shapesDBService = new ShapesDBService(dbHelper.getDB());
        // Read once per call and passed to every conversion, so stored shape data is mapped onto
        // this screen's size.
        Point SCREEN_SIZE = GraphicUtils.getScreenSize(this);

        for (LayersDBEntry dbLayer : dbLayers) {
            IShapesDBEntry dbShape = shapesDBService.getShapeByLayerId(dbLayer.getId());
            if (dbShape != null) {
                OverlayShape shape = null;
                if (dbShape instanceof RectanglesDBEntry) {
                    shape = OverlayRect.dbRectangleToOverlayRect(SCREEN_SIZE, dbLayer, (RectanglesDBEntry) dbShape);
                } else if (dbShape instanceof EllipsesDBEntry) {
                    shape = OverlayEllipse.dbEllipseToOverlayEllipse(SCREEN_SIZE, dbLayer, (EllipsesDBEntry) dbShape);
                }

                // Bound state is rechecked for every shape, so if the service is unbound midway
                // the remaining shapes are dropped.
                synchronized (this) {
                    if ((shape != null) && isOverlayServiceBound()) {
                        overlayService.getOverlayCanvas().addShape(shape);
                    }
                }
            }
        }
    }

    /**
     * Each call starts a fresh thread; the runnable clears the canvas first, so a later load
     * replaces the earlier one's shapes.
     */
    private void loadVisibleOverlaysFromDBAsync() {
        new Thread(loadVisibleOverlaysFromDBRunnable).start();
    }

    private void loadVisibleLayersInOverlayFromDBAsync() {
        new Thread(loadVisibleLayersInOverlayFromDBRunnable).start();
    }

    /**
     * Chooses the loader by test mode.
     */
    private void loadOverlays() {
        if (inputArguments != null) {
            switch(inputArguments.getTestMode()) {
                case ALL_VISIBLE_OVERLAYS:
                    loadVisibleOverlaysFromDBAsync();
                    break;
                case ALL_VISIBLE_LAYERS_IN_OVERLAY:
                    loadVisibleLayersInOverlayFromDBAsync();
                    break;
            }
        }
    }

    private synchronized void startOverlayService() {
        if (!OverlayService.isRunning()) {
            Intent intent = new Intent(this, OverlayService.class);
            // Starts the service in positioning mode, and only if it is not already running.
            intent.putExtra(OverlayService.START_MODE_EXTRA_NAME, OverlayService.START_MODE_POSITIONING_VALUE);
            startService(intent);
        }
    }

    private synchronized void stopOverlayService() {
        // The service keeps running after this activity closes when the settings report it as
        // active.
        if (OverlayService.isRunning() && !settingsManager.isActive()) {
            Intent intent = new Intent(this, OverlayService.class);
            stopService(intent);
        }
    }

    private synchronized void bindOverlayService() {
        Intent intent = new Intent(this, OverlayService.class);
        bindService(intent, overlayServiceConnection, BIND_AUTO_CREATE);
    }

    private synchronized void unbindOverlayService() {
        // Nulling the field after unbinding makes loader threads stop adding shapes at their next
        // bound check.
        if (OverlayService.isRunning() && isOverlayServiceBound()) {
            unbindService(overlayServiceConnection);
            overlayService = null;
        }
    }

    /**
     * Synchronized on the same monitor as the synchronized blocks, so callers already holding it
     * may call it.
     */
    private synchronized boolean isOverlayServiceBound() {
        return overlayService != null;
    }

    /**
     * Selects the test mode: the no-argument constructor loads all visible overlays, the one
     * taking an id loads only that overlay's visible layers.
     */
    public static class InputArguments implements Serializable {
        private static final long serialVersionUID = 1L;

        public enum TestMode {
            ALL_VISIBLE_OVERLAYS,
            ALL_VISIBLE_LAYERS_IN_OVERLAY
        };

        protected TestMode testMode;
        protected long overlayId;

        public InputArguments() {
            testMode = TestMode.ALL_VISIBLE_OVERLAYS;
        }

        public InputArguments(long overlayId) {
            testMode = TestMode.ALL_VISIBLE_LAYERS_IN_OVERLAY;
            this.overlayId = overlayId;
        }

        public TestMode getTestMode() {
            return testMode;
        }

        public long getOverlayId() {
            return overlayId;
        }

        /**
         * Reads the format written by writeObject in the same order; without the layers mode no id
         * is read and overlayId stays 0.
         */
        private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
            testMode = TestMode.valueOf(s.readUTF());
            switch(testMode) {
                case ALL_VISIBLE_LAYERS_IN_OVERLAY:
                    overlayId = s.readLong();
                    break;
            }
        }

        /**
         * Writes the mode name as UTF, then the id only in layers mode; InputArguments(42) writes
         * "ALL_VISIBLE_LAYERS_IN_OVERLAY" followed by the long 42, while the default mode writes
         * only its name.
         */
        private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
            s.writeUTF(testMode.name());
            switch(testMode) {
                case ALL_VISIBLE_LAYERS_IN_OVERLAY:
                    s.writeLong(overlayId);
                    break;
            }
        }
    }

    /**
     * Saved-state copy of the arguments, stored under STATE_BUNDLE_INSTANCE and read back in
     * onCreate as InputArguments.
     */
    private static class InstanceState extends InputArguments implements Serializable {
        private static final long serialVersionUID = 1L;
        public InstanceState() { }
        /**
         * Copies both fields directly, so overlayId is carried over whatever the mode.
         */
        public InstanceState(InputArguments inputArguments) {
            this.testMode = inputArguments.testMode;
            this.overlayId = inputArguments.overlayId;
        }

        private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
            super.readObject(s);
        }

        private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
            super.writeObject(s);
        }
    }
}
