/*
 * Listens to the first accelerometer that SensorManager reports and caches the latest x/y/z
 * readings together with each axis's change since the previous reading. From these it derives a
 * coarse portrait/landscape orientation with a sign and matching rotation values. Callers use
 * enable() to register for events and disable() to stop, and the getters then return whatever
 * onSensorChanged last computed. Every sensor and accuracy event is also forwarded, in
 * registration order, to listeners added through addEventsListener.
 */
package com.evvania.screenoverlays.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the accelerometer and computes the orientation of the device.
 * The class also provides interface to obtain a callbacks of the received
 * accelerometer events (same as the SensorManager callbacks).
 */
public class AccelerometerHandler implements SensorEventListener {
    protected SensorManager sensorManager;
    protected Sensor accelerometer;
    /**
     * Set only after registerListener succeeds; disable() checks it to decide whether there is
     * anything to unregister.
     */
    protected boolean isAccelerometerAvailable = false;
    protected DeviceOrientation deviceOrientation = DeviceOrientation.PORTRAIT;
    protected float xAcceleration = 0;
    protected float yAcceleration = 0;
    protected float zAcceleration = 0;
    /**
     * The first event's delta equals its reading, because the cached values start at zero.
     */
    protected float xAccelerationDelta = 0;
    protected float yAccelerationDelta = 0;
    protected float zAccelerationDelta = 0;
    /**
     * Either +1 or -1, taken from the sign of the dominant axis; it picks between 0/180 degrees in
     * portrait and 90/-90 in landscape.
     */
    protected int orientationSign = 1;
    protected int screenRotationDegrees = 0;
    protected List<SensorEventListener> listeners = new ArrayList<>();

    // constructor
    public AccelerometerHandler(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            // If no accelerometer is listed, accelerometer stays null and enable() does nothing.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors != null && sensors.size() > 0) {
                accelerometer = sensors.get(0);
            }
        }
    }

    public void disable() {
        if (isAccelerometerAvailable) {
            isAccelerometerAvailable = false;
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    public void enable() {
        if (sensorManager != null && accelerometer != null) {
            // registerListener can return false, which leaves the handler marked unavailable.
            if (sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
                isAccelerometerAvailable = true;
            }
        }
    }

    public boolean isAccelerometerAvailable() { return isAccelerometerAvailable; }
    public float getXAcceleration() { return xAcceleration; }
    public float getYAcceleration() { return yAcceleration; }
    public float getZAcceleration() { return zAcceleration; }
    public float getXAccelerationDelta() { return xAccelerationDelta; }
    public float getYAccelerationDelta() { return yAccelerationDelta; }
    public float getZAccelerationDelta() { return zAccelerationDelta; }
    public DeviceOrientation getDeviceOrientation() { return deviceOrientation; }
    public int getOrientationSign() { return orientationSign; }
    public int getScreenRotationDegrees() { return screenRotationDegrees; }

    /**
     * Example mappings: portrait with sign +1 gives ROTATION_0, portrait -1 gives ROTATION_180,
     * landscape +1 gives ROTATION_90 and landscape -1 gives ROTATION_270.
     */
    public int getDisplayRotation() {
        int result = Surface.ROTATION_0;
        if (deviceOrientation == DeviceOrientation.PORTRAIT) {
            result = orientationSign > 0 ? Surface.ROTATION_0 : Surface.ROTATION_180;
        } else {
            result = orientationSign > 0 ? Surface.ROTATION_90 : Surface.ROTATION_270;
        }
        return result;
    }

    // check if the device is steady
    public boolean isSteady(float maxDelta) {
        // With maxDelta 0.5, deltas (0.2, -0.4, 0.1) count as steady, but a single axis at 0.6
        // does not.
        return Math.abs(xAccelerationDelta) <= maxDelta &&
               Math.abs(yAccelerationDelta) <= maxDelta &&
               Math.abs(zAccelerationDelta) <= maxDelta;
    }

    // add sensor events listener
    public synchronized void addEventsListener(SensorEventListener listener) {
        // Duplicates are ignored, so each listener receives each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // remove sensor events listener
    public synchronized void removeEventsListener(SensorEventListener listener) {
        listeners.remove(listener);
    }

    // notify sensor events listeners on accuracy changed events
    protected synchronized void notifyOnAccuracyChangedEvent(Sensor sensor, int accuracy) {
        // Holding the lock keeps add and remove calls from other threads out while the list is
        // iterated.
        for (SensorEventListener currListener: listeners) {
            currListener.onAccuracyChanged(sensor, accuracy);
        }
    }

    // notify sensor events listeners on sensor events
    protected synchronized void notifyOnSensorChanged(SensorEvent event) {
        for (SensorEventListener currListener: listeners) {
            currListener.onSensorChanged(event);
        }
    }

    // IMPLEMENT SensorEventListener
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // notify sensor event listeners
        notifyOnAccuracyChangedEvent(sensor, accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // calculate acceleration deltas
        xAccelerationDelta = event.values[0] - xAcceleration;
        // Deltas must be taken before the cached values below are overwritten.
        yAccelerationDelta = event.values[1] - yAcceleration;
        zAccelerationDelta = event.values[2] - zAcceleration;

        // cache the current sensor values
        xAcceleration = event.values[0];
        yAcceleration = event.values[1];
        zAcceleration = event.values[2];

        //
        // compute device orientation
        //
        if (Math.abs(zAcceleration) < 7) {
            // Orientation is recomputed only when the z reading's magnitude is below 7, and
            // otherwise keeps its last values. The larger of |x| and |y| wins, and a tie counts as
            // portrait: x=6, y=2, z=5 gives LANDSCAPE, sign +1 and 90 degrees.
            if (Math.abs(xAcceleration) > Math.abs(yAcceleration)) {
                deviceOrientation = DeviceOrientation.LANDSCAPE;
                orientationSign = (xAcceleration >= 0) ? 1 : -1;
            } else {
                deviceOrientation = DeviceOrientation.PORTRAIT;
                orientationSign = (yAcceleration >= 0) ? 1 : -1;
            }

            // compute the screen rotation on z axis
            switch (deviceOrientation) {
                case PORTRAIT:
                    screenRotationDegrees = orientationSign > 0 ? 0 : 180;
                    break;
                case LANDSCAPE:
                    // Landscape uses -90 rather than 270 for the negative side, unlike
                    // getDisplayRotation.
                    screenRotationDegrees = orientationSign > 0 ? 90 : -90;
                    break;
            }
        }

        // notify sensor event listeners
        notifyOnSensorChanged(event);
    }

    // device orientation
    public enum DeviceOrientation {
        PORTRAIT,
        LANDSCAPE
    }
}
