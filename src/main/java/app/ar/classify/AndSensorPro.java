/*
 * Reads the accelerometer and gyroscope at a fixed rate and publishes averaged three-axis readings
 * to observers. Sensor callbacks arrive through onSensorChanged and feed two SensorAverager
 * buffers. On accelerometer samples, at most once every 100 ms, the current averages are copied
 * into accInfo and gyroInfo and message 1001 is queued. handleMessage then passes each valid
 * SensorInfo to observers and recycles it. onStart must run before events can flow, because it
 * creates the SensorInfo objects and registers the listener. onStop unregisters the listener and
 * clears those objects.
 */
package app.ar.classify;

import android.content.Context;
import android.util.Log;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Locale;

public final class AndSensorPro extends BaseTask implements SensorEventListener {

    private Context context;
    private SensorManager sensorManager;
    /**
     * Written by every sample in onSensorChanged and read when a push fires; reset in onStart so
     * averages never carry over from an earlier run.
     */
    private volatile SensorAverager accBuffer;
    private volatile SensorAverager gyroBuffer;
    /**
     * Copies taken in onStart and set to null in onStop, so a 1001 message handled after stop
     * finds null and notifies nothing.
     */
    private volatile SensorInfo accInfo;
    private volatile SensorInfo gyroInfo;
    /**
     * Time of the last push in milliseconds; zero means the next accelerometer sample pushes at
     * once.
     */
    private volatile long lastPushTime;

	private int sampleDelay = 20000; // sampling period in microseconds (50 Hz)

    public AndSensorPro(Context context) {
        lastPushTime = 0L;
        this.context = context;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        accBuffer = new SensorAverager();
        gyroBuffer = new SensorAverager();
    }

    @Override
    public int onStart(Looper looper) {
        if (Logger.isLogEnabled()) {
            Logger.log(Log.DEBUG, "AndSensorPro", "startListenerSensors()", null);
        }

        if (Config.options.isLogEnabled()) {
            SensorLogger.log("LOG", "A_ACC:accX,accY,accZ");
            SensorLogger.log("LOG", "A_GYRO:gyroX,gyroY,gyroZ");
        }
        
        // With lastPushTime at zero, the first accelerometer sample after a restart always passes
        // the 100 ms check.
        lastPushTime = 0L;

        accBuffer.reset();
        gyroBuffer.reset();

        // Copies of the shared type 1 and type 2 instances are updated here, so the shared entries
        // in SensorInfo.instances are never written.
        accInfo = SensorInfo.instances.get(1).copy();
        gyroInfo = SensorInfo.instances.get(2).copy();
        // Both sensors are registered on this task's handler, so their callbacks run on its looper
        // rather than on the main thread.
        boolean accOk = registerSensor(Sensor.TYPE_ACCELEROMETER, sampleDelay, this, getHandler());
        boolean gyrOk = registerSensor(Sensor.TYPE_GYROSCOPE, sampleDelay, this, getHandler());
        Logger.logInfo("VDR", String.format(Locale.ENGLISH, "start sensor:%d&%d", accOk ? 1 : 0, gyrOk ? 1 : 0));

        // Returns 0 only when both sensors registered; if either is missing the result is 1, and
        // the other one stays registered.
        return accOk && gyrOk ? 0 : 1;
    }

    @Override
    public void onStop() {
        try {
            if (Logger.isLogEnabled()) {
                Logger.log(Log.DEBUG, "AndSensorPro", "stopListenerSensors()", null);
            }
            sensorManager.unregisterListener(this);
            gyroInfo = null;
            accInfo = null;
        } catch (Throwable t) {
            if (Logger.isLogEnabled()) {
                Logger.logError("AndSensorPro", "unregisterListener sensor error.", t);
            }
        }
    }

    @Override
    public String getName() {
        return "AndSensorPro";
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1001:
                // Accelerometer first, then gyroscope; either is skipped while null or not marked
                // valid.
                notifyIfValid(accInfo);
                notifyIfValid(gyroInfo);
                break;
        }
    }

    private void notifyIfValid(SensorInfo info) {
        if (info != null && info.valid) {
            setChanged();
            notifyObservers(info);
            // Recycled as soon as notifyObservers returns, so an observer that needs the data
            // later must take its own copy.
            info.recycle();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            long now = System.currentTimeMillis();
            String tag = null;
            int sensorType = 0;
            switch (event.sensor.getType()) {
		        case Sensor.TYPE_ACCELEROMETER: {
		            tag = "A_ACC";
		            sensorType = 1;
		            accBuffer.addSample(event.values, now);

		            // Throttle push rate to 10Hz for VDR
		            if (now - lastPushTime >= 100L) {
		            	lastPushTime = now;
		            	// The message carries no data; handleMessage reads accInfo and gyroInfo
		            	// when it runs, after the updates below.
		            	sendDelayed(1001, 0L);
		            	
		            	if (accInfo != null) {
		            		accInfo.update(1, accBuffer.getTimestamp(), accBuffer.getAverages(), null);
		            	}
		            	if (gyroInfo != null) {
		            		// The gyroscope is pushed only at the accelerometer's cadence, using
		            		// whatever gyroscope averages have built up since the last push.
		            		gyroInfo.update(2, gyroBuffer.getTimestamp(), gyroBuffer.getAverages(), null);
		            	}
		            }

		            break;
		        }
		
		        case Sensor.TYPE_GYROSCOPE:
		            tag = "A_GYRO";
		            sensorType = 2;
		            gyroBuffer.addSample(event.values, now);
		            break;
            }

            // Optionally log raw sensor values
            if (sensorType != 0 && Config.options.isLogEnabled() && Config.runMode != Config.RunMode.RECORD) {
                SensorLogger.log(tag, ArrayUtils.toString(event.values, 6, false));
            }
        } catch (Throwable t) {
            if (Logger.isLogEnabled()) {
                Logger.logError("AndSensorPro", "onSensorChanged error.", t);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Returns true only when a default sensor of this type exists and registerListener did not
     * throw; the boolean that registerListener returns is not checked.
     */
    private boolean registerSensor(int type, int delay, SensorEventListener listener, Handler handler) {
        try {
            Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.registerListener(listener, sensor, delay, handler);
                return true;
            } else {
                if (Logger.isLogEnabled()) {
                    Logger.log(Log.WARN, "AndSensorPro", new StringBuilder().append("has no sensor[").append(type).append("].").toString(), null);
                }
                if (Config.options.isLogEnabled()) {
                    SensorLogger.log("LOG", new StringBuilder().append("has no sensor[").append(type).append("].").toString());
                }
            }
        } catch (Throwable t) {
            if (Logger.isLogEnabled()) {
                Logger.logError("AndSensorPro", new StringBuilder().append("register sensor[").append(type).append("] error.").toString(), t);
            }
        }
        return false;
    }
}
