/*
 * Registers one accelerometer listener between start and stop. The manager field doubles as the
 * registered flag, so both calls can be repeated safely. Each reading's magnitude is divided by
 * standard gravity: a phone at rest reads about 1.0, and 25 m/s² gives about 2.55, which is enough
 * to fire.
 */
package com.weltania.android.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.event.BRValueListener;

/**
 * Watches the accelerometer between start and stop. A shake (more than 2.5 g, at most once a
 * second) posts listener.onValue(false) to the main thread.
 */
public class BRShake {

    private final BRValueListener<Boolean> listener;
    private SensorManager manager;
    private long lastShake;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            long now = SystemClock.uptimeMillis();
            // lastShake is updated only when a shake fires, so strong readings within 1000 ms of
            // the last fired one are dropped, not queued.
            if (force > 2.5 && now - lastShake > 1000) {
                lastShake = now;
                // Posting rather than calling directly means the listener always runs on the main
                // thread, whatever thread delivers sensor events.
                BRUtils.mainThread(() -> listener.onValue(false));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public BRShake(BRValueListener<Boolean> listener) {
        this.listener = listener;
    }

    public void start() {
        // Returning early keeps a single registration when start is called again.
        if (manager != null) {
            return;
        }
        manager = (SensorManager) WeltaNiaCore.getContext().getSystemService(Context.SENSOR_SERVICE);
        manager.registerListener(sensorListener, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (manager != null) {
            manager.unregisterListener(sensorListener);
            // Clearing the manager lets a later start register again.
            manager = null;
        }
    }
}
