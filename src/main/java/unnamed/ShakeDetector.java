/*
 * Watches the default light sensor and reports its lux readings to a Listener at most once per
 * SHAKE_INTERVAL_MS. start and stop register and unregister with SensorManager, while setEnabled
 * mutes reporting without unregistering. Each reported reading goes to onValue, and also to
 * onThresholdCrossed when it is at or beyond one of the two thresholds.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    public static final int SHAKE_INTERVAL_MS = 150; // 上报间隔

    public final SensorManager sensorManager;
    public final Sensor sensor;

    public boolean enabled;
    public long lastShakeTime;

    public static final float DEFAULT_LOW_THRESHOLD  = 45f;
    public static final float DEFAULT_HIGH_THRESHOLD  = 100f;

    public float lowThreshold = DEFAULT_LOW_THRESHOLD;
    public float highThreshold = DEFAULT_HIGH_THRESHOLD;

    public Listener listener;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a light sensor; start and stop then do nothing.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT); // 光线传感器
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void start() {
        if (sensorManager != null && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void setHighThreshold(float highThreshold) {
        this.highThreshold = highThreshold;
    }

    public void setLowThreshold(float lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (sensorManager != null && sensor != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Checked before the timer, so muted events do not use up the interval.
        if (!enabled) return;

        long now = System.currentTimeMillis();

        // lastShakeTime starts at 0, so the first event always passes; the timestamp also advances
        // when no listener is set.
        if (now - lastShakeTime >= SHAKE_INTERVAL_MS) {
            lastShakeTime = now;

            if (listener != null) {
                float lux = event.values[0];
                // 回传值
                listener.onValue(lux);
                // Fires on every sampled reading past a threshold, not only on the change: with
                // the defaults, 30 lux reports true, 120 reports false, and 70 goes only to
                // onValue.
                if (lux <= lowThreshold) {
                    listener.onThresholdCrossed(true, lux);
                } else if (lux >= highThreshold) {
                    listener.onThresholdCrossed(false, lux);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 无需处理
    }

    public interface Listener {
        // 阈值触发回调
        void onThresholdCrossed(boolean fromHighToLow, float value);
        // 每次传感器值变化回调
        default void onValue(float value) {}
    }
}
