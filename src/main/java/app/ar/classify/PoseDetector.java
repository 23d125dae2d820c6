package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns accelerometer and gravity samples into a mode code reported through StateListener. Sensor
 * callbacks only post messages. Buffer updates and mode evaluation run in DetectHandler.
 */
public final class PoseDetector implements SensorRegistry.Listener {
    public List<StateListener> listeners;
    public HandlerThread thread;
    public DetectHandler handler;
    public SensorRegistry.Listener gravityListener;
    public SensorRegistry.Listener accListener;

    long lastTime;   // Timestamp of the last data update
    SensorEvent accEvent;   // Latest accelerometer event
    SensorEvent gravityEvent;  // Latest gravity sensor event
    private Context context;  // Context
    AccelBuffer accBuffer;  // Buffer for accelerometer data
    CosineBuffer cosBuffer;  // Buffer for cosine similarity data
    LowPassState axisFilter;  // Low-pass filter state for axis data

    public PoseDetector(Context context) {
        this.lastTime = 0L;
        this.listeners = new CopyOnWriteArrayList<StateListener>();
        this.accListener = this;
        // Gravity callback. It mirrors onSensorChanged of this class with the roles of the two
        // events swapped.
        this.gravityListener = new SensorRegistry.Listener() {
            @Override
            public final void onSensorChanged(SensorEvent event) {
                PoseDetector.this.gravityEvent = event;  // Update gravity sensor event

                // Throttle data processing to avoid excessive updates
                if (PoseDetector.this.accEvent != null && event.timestamp - PoseDetector.this.accEvent.timestamp < 50000000L && System.currentTimeMillis() - PoseDetector.this.lastTime > 30L) {
                    // Both callbacks share lastTime, so a pair is appended at most once per 30 ms,
                    // whichever sensor fires.
                    PoseDetector.this.appendData(PoseDetector.this.accEvent.values, PoseDetector.this.gravityEvent.values);  // Append data to buffers
                    PoseDetector.this.lastTime = System.currentTimeMillis();  // Update last processing time
                }
            }
        };
        this.context = context;  // Initialize context
        this.accBuffer = new AccelBuffer();  // Initialize accelerometer buffer
        this.cosBuffer = new CosineBuffer((byte) 0);  // Initialize cosine buffer
        this.axisFilter = new LowPassState();  // Initialize low-pass filter state
    }

    /**
     * Buffers are reset before the handler is dropped. Once handler is null, appendData discards
     * further samples.
     */
    public final void shutdown() {
        this.resetState();  // Reset all buffers and filters
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);  // Clear all handler messages
            this.handler = null;
        }

        SensorRegistry.unregister(Sensor.TYPE_ACCELEROMETER, this.accListener);  // Unregister accelerometer listener
        SensorRegistry.unregister(Sensor.TYPE_GRAVITY, this.gravityListener);  // Unregister gravity sensor listener

        if (this.thread != null) {
            HandlerThreadManager.release("pdr_detect_thread");
            this.thread = null;
        }

        Logger.log(Log.INFO, "TxPoseDetector", "TxPoseDetector shutdown", null);  // Log shutdown
    }

    /**
     * Hands the pair to the handler thread as a 6002 message. It does nothing while no handler is
     * set, so samples arriving before start or after shutdown are lost.
     */
    public final void appendData(float[] accData, float[] gravityData) {
        try {
            if (this.handler == null) {
                return;
            }

            Message message = this.handler.obtainMessage();
            message.what = 6002;
            message.getData().putFloatArray("accData", accData);
            message.getData().putFloatArray("gravityData", gravityData);
            this.handler.sendMessage(message);  // Send message to handler for processing
        } catch (Exception e) {
            Logger.log("TxPoseDetector", "TxPoseDetector appendData " + e.getMessage());
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        this.accEvent = event;  // Update accelerometer event

        if (this.gravityEvent != null && event.timestamp - this.gravityEvent.timestamp < 50000000L && System.currentTimeMillis() - this.lastTime > 30L) {
            this.appendData(this.accEvent.values, this.gravityEvent.values);
            this.lastTime = System.currentTimeMillis();
        }
    }

    public final void removeListener(StateListener listener) {
        this.listeners.remove(listener);
    }

    private void resetState() {
        this.accBuffer.reset();
        this.cosBuffer.reset();
        this.axisFilter.reset();

        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    public interface StateListener {
        void onModeChanged(int mode);
    }
    //
    // Nested classes
    //

    public final class DetectHandler extends Handler {
        /**
         * Starts at 8082, a value no evaluation assigns, so the first 6001 pass always notifies
         * listeners.
         */
        public int mode;  // Code of the current mode
        private PoseDetector owner;

        public DetectHandler(Looper looper) {
            super(looper);
            this.mode = 8082;  // Default mode code
            this.owner = PoseDetector.this;  // Reference to outer class
        }

        @Override
        public final void handleMessage(Message message) {
            // A failing message is logged and dropped. If 6001 throws before it reschedules
            // itself, periodic evaluation stops.
            try {
                boolean isMoving;

                switch (message.what) {
                    case 6001: {
                        this.removeCallbacksAndMessages(6001);  // Removes pending entries tagged with this token
                        // The 16, 25 and 50 sample windows all start reading at the next write
                        // slot, which holds the oldest sample once the ring has wrapped. Angles
                        // are in radians, so 0.6 is about 34 degrees.
                        AccelBuffer accBuffer = this.owner.accBuffer;
                        // Compute motion angles across different window lengths
                        double angle16 = accBuffer.computeAngle(accBuffer.samples, 16, accBuffer.index);
                        double angle25 = accBuffer.computeAngle(accBuffer.samples, 25, accBuffer.index);
                        double angle50 = accBuffer.computeAngle(accBuffer.samples, 50, accBuffer.index);

                        // Determine if the device is moving based on the computed angles
                        isMoving = (angle16 > 0.6) || (angle25 > 0.6) || (angle50 > 0.6);

                        // Share of buffered gravity cosines that are at least 0.965
                        double gravityCosine;
                        // Until 25 cosines are stored the share is -1.0, which keeps the stable
                        // mode unreachable.
                        if (!this.owner.cosBuffer.filled) {
                            gravityCosine = -1.0;
                        } else {
                            double count = 0.0;
                            for (double value : this.owner.cosBuffer.values) {
                                if (value < 0.965) ++count;
                            }
                            // Example: 5 of 25 values below 0.965 gives 1 - 5/25 = 0.8.
                            gravityCosine = 1.0 - (count / this.owner.cosBuffer.values.length);
                        }

                        // Determine if the device's position is stable based on the history
                        LowPassState axisFilter = this.owner.axisFilter;
                        int stableCount = 0;
                        for (int flag : axisFilter.history) {
                            stableCount += flag;
                        }
                        // Needs at least 8 of the last 10 flags set. The ring starts as zeros, so
                        // at least eight flagged samples are required.
                        boolean isStable = stableCount >= 8;

                        // Save the current mode value
                        int previousMode = this.mode;

                        // Update the mode based on motion and stability
                        if (isMoving) {
                            // Motion takes precedence over stability.
                            this.mode = 8080;  // Moving mode
                        } else if (gravityCosine >= 0.6 && isStable) {
                            this.mode = 8081;  // Stable mode
                        } else {
                            this.mode = 8083;  // Other mode
                        }

                        // Notify listeners if the mode has changed
                        if (previousMode != this.mode) {
                            // The list is copy-on-write, so a listener may unregister inside
                            // onModeChanged. Callbacks run on this handler's thread.
                            for (StateListener listener : this.owner.listeners) {
                                listener.onModeChanged(this.mode);
                            }
                        }

                        // Schedule the next update
                        AppUtils.sendWhatDelayed(this, 6001, 100L);
                        return;
                    }

                    case 6002: {
                        // Extract accelerometer and gravity data from the message
                        float[] accData = message.getData().getFloatArray("accData");
                        float[] gravityData = message.getData().getFloatArray("gravityData");

                        // Missing arrays drop the whole sample, and no ring advances.
                        if (accData == null || gravityData == null) {
                            return;  // Exit if data is missing
                        }

                        // Append data to the accelerometer buffer
                        AccelBuffer accBuffer = this.owner.accBuffer;
                        for (int axis = 0; axis < 3; ++axis) {
                            // Write, then advance, so index always points at the next slot to
                            // overwrite.
                            accBuffer.samples[axis][accBuffer.index] = accData[axis];
                        }

                        // Turns true when slot 63 is written, which is the 64th sample since
                        // reset.
                        if (!accBuffer.filled && accBuffer.index + 1 == AccelBuffer.frameCount) {
                            accBuffer.filled = true;  // Mark buffer as filled
                        }
                        accBuffer.index = (accBuffer.index + 1) % AccelBuffer.frameCount;  // Update index

                        // Compute gravity cosine similarity
                        CosineBuffer cosBuffer = this.owner.cosBuffer;
                        // Cosine of the angle between gravity and raw acceleration. It is 1.0 when
                        // they point the same way.
                        double dotProduct = gravityData[0] * accData[0] + gravityData[1] * accData[1] + gravityData[2] * accData[2];
                        double magnitudeProduct = AppUtils.magnitudeFloats(gravityData) * AppUtils.magnitudeFloats(accData);
                        // A zero-length vector leaves the cosine ring unchanged, including its
                        // index.
                        if (magnitudeProduct != 0.0) {
                            cosBuffer.values[cosBuffer.index] = dotProduct / magnitudeProduct;
                            if (!cosBuffer.filled && cosBuffer.index + 1 == cosBuffer.size) {
                                cosBuffer.filled = true;  // Mark buffer as filled
                            }
                            cosBuffer.index = (cosBuffer.index + 1) % cosBuffer.size;  // Update index
                        }

                        // Update the low-pass filter state
                        LowPassState axisFilter = this.owner.axisFilter;
                        double currentX = accData[0];
                        double currentY = accData[1];
                        double currentZ = accData[2];

                        // Initialize filtered values if they are at default state
                        if (axisFilter.filteredX == -999.0 || axisFilter.filteredY == -999.0 || axisFilter.filteredZ == -999.0) {
                            axisFilter.filteredX = currentX;
                            axisFilter.filteredY = currentY;
                            axisFilter.filteredZ = currentZ;
                            return;
                        }

                        // Apply low-pass filtering to the axis values
                        axisFilter.filteredX = LowPassState.smoothing * axisFilter.filteredX + (1.0 - LowPassState.smoothing) * currentX;
                        axisFilter.filteredY = LowPassState.smoothing * axisFilter.filteredY + (1.0 - LowPassState.smoothing) * currentY;
                        axisFilter.filteredZ = LowPassState.smoothing * axisFilter.filteredZ + (1.0 - LowPassState.smoothing) * currentZ;

                        // Determine if the filtered values are within acceptable ranges
                        isMoving = Math.abs(axisFilter.filteredX) < 3.0 && axisFilter.filteredY > -2.0 && axisFilter.filteredZ > -2.0;
                        // The flag is 1 when filtered X lies within ±3 and filtered Y and Z are
                        // both above -2.
                        axisFilter.history[axisFilter.index] = isMoving ? 1 : 0;  // Update history
                        axisFilter.index = (axisFilter.index + 1) % 10;  // Update index
                        break;
                    }
                    default:
                        break;
                }
            } catch (Throwable throwable) {
                Logger.log("DetectHandler", "", throwable);  // Log any errors
            }
        }
    }
}
