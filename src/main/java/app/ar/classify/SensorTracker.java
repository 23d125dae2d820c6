/*
 * Samples four motion sensors for the native side. SensorHandler receives events as a
 * SensorRegistry.Listener and keeps only the latest event per type. Every 40 ms, message 4001
 * snapshots those events on the handler's looper, converts their timestamps to wall-clock
 * milliseconds, derives azimuth, pitch and roll from the rotation vector and passes all sixteen
 * values to wbn.a. The loop is started from outside by posting 4001. stop unregisters the sensors,
 * empties the queue and posts 4002 to clear the cached events.
 */
package app.ar.classify;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.tencent.tencentmap.lbssdk.service.wbn;

public class SensorTracker {
    private static final String TAG = SensorTracker.class.getSimpleName();
    /**
     * Assigned from outside when tracking starts. stop sets it to null, so a second stop skips the
     * queue clean-up.
     */
    public SensorHandler sensorHandler;

    public final void stop() {
        try {
            SensorRegistry.unregister(Sensor.TYPE_ROTATION_VECTOR, sensorHandler);
            SensorRegistry.unregister(Sensor.TYPE_GYROSCOPE, sensorHandler);
            SensorRegistry.unregister(Sensor.TYPE_MAGNETIC_FIELD, sensorHandler);
            SensorRegistry.unregister(Sensor.TYPE_ACCELEROMETER, sensorHandler);
        } catch (Throwable e) {
            Logger.error(TAG, "Orientation_Direction", e);
        }

        if (sensorHandler != null) {
            sensorHandler.removeCallbacksAndMessages(null);
            sensorHandler.sendEmptyMessage(4002);
            sensorHandler = null;
        }
    }

    public static final class SensorHandler extends Handler implements SensorRegistry.Listener {

        /**
         * Written on the sensor callback path and read on the handler's looper; volatile makes
         * each new event visible to the next tick.
         */
        private volatile SensorEvent rotationEvent;
        private volatile SensorEvent gyroEvent;
        private volatile SensorEvent magneticEvent;
        private volatile SensorEvent accelEvent;
        // Offset in nanoseconds between sensor timestamps (elapsed realtime) and wall-clock time
        private long timeOffset = SystemClock.elapsedRealtimeNanos() - System.currentTimeMillis() * 1000 * 1000;

        public SensorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 4001:
                    // Removing before rescheduling keeps only one pending tick, even if 4001 was
                    // posted more than once.
                    this.removeMessages(4001);
                    this.sendEmptyMessageDelayed(4001, 40L);
                    // Each field is read once into a local, so one tick works from a single
                    // snapshot even if new events arrive meanwhile.
                    SensorEvent rotationEvent = this.rotationEvent;
                    SensorEvent accelEvent = this.accelEvent;
                    SensorEvent gyroEvent = this.gyroEvent;
                    SensorEvent magneticEvent = this.magneticEvent;

                    // A sensor with no event yet reports 9999 for its values and timestamp, and
                    // orientation stays at 9999 when there is no rotation event.
                    float defaultVal = 9999.0f;

                    float accelX = accelEvent == null ? defaultVal : accelEvent.values[0];
                    float accelY = accelEvent == null ? defaultVal : accelEvent.values[1];
                    float accelZ = accelEvent == null ? defaultVal : accelEvent.values[2];

                    float gyroX = gyroEvent == null ? defaultVal : gyroEvent.values[0];
                    float gyroY = gyroEvent == null ? defaultVal : gyroEvent.values[1];
                    float gyroZ = gyroEvent == null ? defaultVal : gyroEvent.values[2];

                    float magX = magneticEvent == null ? defaultVal : magneticEvent.values[0];
                    float magY = magneticEvent == null ? defaultVal : magneticEvent.values[1];
                    float magZ = magneticEvent == null ? defaultVal : magneticEvent.values[2];

                    long accelTime = accelEvent == null ? 9999 : timestampMs(accelEvent);
                    long gyroTime = gyroEvent == null ? 9999 : timestampMs(gyroEvent);
                    long magTime = magneticEvent == null ? 9999 : timestampMs(magneticEvent);
                    long rotTime = rotationEvent == null ? 9999 : timestampMs(rotationEvent);
                    // Both SensorManager calls accept a 16-element (4x4) matrix; getOrientation
                    // fills azimuth, pitch and roll in radians.
                    float[] rm = new float[16];
                    float[] orientation = new float[]{9999, 9999, 9999};
                    if (rotationEvent != null) {
                        SensorManager.getRotationMatrixFromVector(rm, rotationEvent.values);
                        SensorManager.getOrientation(rm, orientation);
                    }
                    wbn.a(accelTime, accelX, accelY, accelZ, gyroTime, gyroX, gyroY, gyroZ,
                            magTime, magX, magY, magZ, rotTime, orientation[0], orientation[1], orientation[2]);
                    break;

                case 4002:
                    // Runs after stop has emptied the queue, so no tick is pending and the cached
                    // events are dropped.
                    this.rotationEvent = null;
                    this.accelEvent = null;
                    this.gyroEvent = null;
                    this.magneticEvent = null;
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Other sensor types are ignored. Between ticks, a newer event of the same type
            // overwrites the older one.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    accelEvent = event;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticEvent = event;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    gyroEvent = event;
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    rotationEvent = event;
                    break;
            }
        }

        /**
         * Example: if the handler was built when elapsed realtime was 5e9 ns and wall time was
         * 1,000,000 ms, timeOffset is 5e9 − 1e12 = −995e9 ns. An event stamped 6e9 ns then gives
         * (6e9 + 995e9) / 1e6 = 1,001,000 ms, one second after construction. The long divisions
         * truncate toward zero.
         */
        private long timestampMs(SensorEvent event) {
            return (event.timestamp - timeOffset) / 1000 / 1000;
        }
    }
}
