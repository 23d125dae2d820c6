/*
 * Tracks magnetic field strength and inclination from magnetometer and gravity readings, held in a
 * single shared instance. The two listeners copy each event's values into magneticValues and
 * gravityValues. The magnetic listener, at most once per 40 ms, passes handler and code 3000 to
 * Logger.sendDelayed, and UpdateHandler's case 3000 computes magnitude and inclination from the
 * latest arrays. Each result is blended into the running averages and widens the max/min range,
 * and valid reports whether the last computation succeeded.
 */
package app.ar.classify;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * 根据地磁与重力传感器数据统计磁场强度和磁倾角
 */
public class MagneticFieldMonitor {
    /**
     * False until a computation succeeds, and cleared again when the rotation matrix cannot be
     * formed or the throttled call throws.
     */
    boolean valid;
    boolean started;
    float[] magneticValues;
    float[] gravityValues;
    /**
     * The averages stay 0 until the first sample, which blend then takes as it is.
     */
    double avgMagnitude;
    double avgInclination;
    /**
     * Seeded at 60 and 40, so the range only grows: a reading of 55 changes neither bound, while
     * 65 raises the max.
     */
    double maxMagnitude;
    double minMagnitude;
    UpdateHandler handler;
    private static volatile MagneticFieldMonitor instance;
    long lastJudgeTime;

    SensorRegistry.Listener magListener = new SensorRegistry.Listener() {
        @Override
        public final void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(sensorEvent.values, 0, magneticValues, 0, sensorEvent.values.length);
                try {
                    if (System.currentTimeMillis() - lastJudgeTime > 39) {
                        Logger.sendDelayed(handler, 3000, 0L);
                        lastJudgeTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    Logger.error("MagConf", "judge mag conf error", e);
                    valid = false;
                }
            }
        }
    };

    SensorRegistry.Listener gravityListener = new SensorRegistry.Listener() {
        @Override
        public final void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
                System.arraycopy(sensorEvent.values, 0, gravityValues, 0, sensorEvent.values.length);
            }
        }
    };

    final class UpdateHandler extends Handler {
        private final MagneticFieldMonitor owner;

        UpdateHandler(Looper looper) {
            super(looper);
            this.owner = MagneticFieldMonitor.this;
        }

        @Override
        public final void handleMessage(@NonNull Message message) {
            switch (message.what) {
                case 3000:
                    MagneticFieldMonitor monitor = this.owner;
                    // The magnitude is the Euclidean norm; e.g. (30, 0, 40) gives 50.
                    double magnitude = Math.sqrt(monitor.magneticValues[0] * monitor.magneticValues[0] + monitor.magneticValues[1] * monitor.magneticValues[1] + monitor.magneticValues[2] * monitor.magneticValues[2]);
                    float[] inclinationMatrix = new float[16];
                    // -9999 marks a failed rotation matrix; that sample is dropped and valid is
                    // cleared without touching the statistics.
                    double inclination = !monitor.computeRotation(inclinationMatrix) ? -9999.0d : (double) SensorManager.getInclination(inclinationMatrix);
                    if (inclination == -9999.0d) {
                        this.owner.valid = false;
                        return;
                    }
                    this.owner.avgMagnitude = blend(magnitude, this.owner.avgMagnitude);
                    this.owner.avgInclination = blend(inclination, this.owner.avgInclination);
                    this.owner.maxMagnitude = Math.max(this.owner.maxMagnitude, magnitude);
                    this.owner.minMagnitude = Math.min(this.owner.minMagnitude, magnitude);
                    this.owner.valid = true;
                default:
            }
        }
    }

    private MagneticFieldMonitor() {
        this.magneticValues = new float[3];
        this.gravityValues = new float[3];
        this.maxMagnitude = 60.0d;
        this.minMagnitude = 40.0d;
        this.valid = false;
        this.started = false;
        this.lastJudgeTime = 0;
        this.handler = null;
    }

    /**
     * Double-checked locking on the volatile field yields one shared instance.
     */
    public static MagneticFieldMonitor getInstance() {
        if (instance == null) {
            synchronized (MagneticFieldMonitor.class) {
                if (instance == null) {
                    instance = new MagneticFieldMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Moves halfway toward the new value, e.g. previous 50 and value 60 give 55; a previous value
     * of exactly 0 counts as no history.
     */
    private static double blend(double value, double previous) {
        return previous == 0.0d ? value : (value * 0.5d) + (previous * 0.5d);
    }

    /**
     * Fills inclinationMatrix for SensorManager.getInclination. getRotationMatrix returns false
     * when the gravity vector is near zero, as with the initial zero array before any gravity
     * event, and any throwable also yields false.
     */
    private boolean computeRotation(float[] inclinationMatrix) {
        try {
            if (this.gravityValues == null || this.magneticValues == null) {
                return false;
            }
            float[] rotationMatrix = new float[16];
            return SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, this.gravityValues, this.magneticValues);
        } catch (Throwable e) {
            Logger.error("sensorevent 3", e.toString());
            return false;
        }
    }
}
