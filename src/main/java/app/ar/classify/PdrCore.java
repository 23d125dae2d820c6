/*
 * Runs dead reckoning on a dedicated Handler that also receives the sensor events, so both step
 * counting and the message cases touch its fields on one looper thread without locks. Message 4005
 * anchors the position to a GPS fix, 4006 loads the route and navigation type, 4004 ticks once per
 * second, and 4002 ends the session. handler must be assigned before registerSensors, since it is
 * both the listener and the delivery handler.
 */
package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Walk/bike navigation DR. Steps come from accelerometer peaks and the heading from the rotation
 * vector. Once the last GPS fix is over 3 s old, each 1 s tick moves the position on by the steps
 * of that second (walking) or by the last GPS speed (cycling, naviType 2), snaps it to the route
 * and reports it; a new fix re-anchors the position.
 */
public final class PdrCore {
    private static final String TAG = "PdrCore";
    /**
     * Metres added per detected step when walking; three steps in one tick move the position 2.1
     * m.
     */
    private static final double STEP_LENGTH = 0.7;

    public boolean started;
    /** True when the accelerometer and the rotation vector sensor exist. */
    public boolean ready;
    public PdrHandler handler;
    public SensorManager sensorManager;
    public DeadReckoningManager.DrResultListener callback;
    /** True while DR positions stand in for GPS. */
    public volatile boolean active;
    public Location lastGpsLocation;

    PdrCore(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers the handler for both sensors on its own looper when they exist; false when there
     * is no SensorManager or a registration is refused.
     */
    public boolean registerSensors() {
        if (sensorManager == null) {
            return false;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        ready = accelerometer != null && rotation != null;
        // When either sensor is missing nothing is registered, yet the result is true; ready then
        // reports false.
        return !ready || sensorManager.registerListener(handler, accelerometer, SensorManager.SENSOR_DELAY_GAME, handler)
                && sensorManager.registerListener(handler, rotation, SensorManager.SENSOR_DELAY_GAME, handler);
    }

    public static final class PdrHandler extends Handler implements SensorEventListener {
        private final PdrCore core;
        private final ArrayList<RoadGeometry.RoadSegment> segments = new ArrayList<>();
        private final GeoPoint position = new GeoPoint();
        private final float[] rotationMatrix = new float[9];
        private final float[] orientation = new float[3];
        private double originLat;
        private double originLng;
        private int naviType;
        private double heading;
        private boolean peak;
        private long lastStepNs;
        private int steps;
        private double speed;
        private double distance;
        private long fixTime;
        private float accuracy;

        public PdrHandler(Looper looper, PdrCore core) {
            super(looper);
            this.core = core;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case 4004:
                        // Dropping any queued 4004 before re-posting keeps a single pending tick,
                        // so repeated 4004 sends do not multiply the one-second cycle.
                        removeMessages(4004);
                        sendEmptyMessageDelayed(4004, 1000L);
                        tick();
                        break;
                    case 4005:
                        Location fix = (Location) msg.obj;
                        position.latitude = fix.getLatitude();
                        position.longitude = fix.getLongitude();
                        speed = fix.getSpeed();
                        fixTime = fix.getTime();
                        accuracy = fix.getAccuracy();
                        // A new fix restarts the per-second step count and the distance since the
                        // fix, and hands output back to GPS.
                        steps = 0;
                        distance = 0;
                        core.active = false;
                        break;
                    case 4006:
                        ArrayList<GeoPoint> route = (ArrayList<GeoPoint>) msg.obj;
                        naviType = msg.arg1;
                        // A null or empty route still updates naviType but leaves the origin and
                        // segments as they were; segment coordinates are metres relative to the
                        // route's first point.
                        if (route != null && !route.isEmpty()) {
                            originLat = route.get(0).latitude;
                            originLng = route.get(0).longitude;
                            RoadGeometry.buildSegments(segments, route, originLat, originLng, 2.0);
                        }
                        break;
                    case 4002:
                        core.active = false;
                        // Ends DR output and passes the thread name to
                        // HandlerThreadManager.release.
                        HandlerThreadManager.release("tc_pdr_thread");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error(TAG, "handle message err", e);
            }
        }

        private void tick() {
            long now = System.currentTimeMillis();
            // No fix yet (fixTime 0), or a fix no more than 3 s old, skips the tick; a fix 3001 ms
            // old starts DR.
            if (fixTime == 0 || now - fixTime <= 3000L) {
                return;
            }
            core.active = true;
            // For cycling, the last fix's speed in m/s over a one-second tick gives metres; for
            // walking, steps times 0.7 m.
            double step = naviType == 2 ? speed : steps * STEP_LENGTH;
            steps = 0;
            distance += step;
            double rad = Math.toRadians(heading);
            // The step is split by heading into cosine and sine parts; at heading 90 all of it
            // goes to the sine part and none to the cosine part.
            CoordinateTransform.metersToLatLngInto(position, step * Math.cos(rad), step * Math.sin(rad), position.latitude, position.longitude);
            // position itself is never snapped, so the next tick continues from the unsnapped
            // track; only the reported point lies on the route.
            GeoPoint out = position;
            if (!segments.isEmpty()) {
                double[] local = new double[2];
                CoordinateTransform.projectToMeters(local, position.latitude, position.longitude, originLat, originLng);
                RoadGeometry.NearestPoint match = RoadGeometry.nearestMatch(segments, local[0], local[1], -1, 0, 0);
                GeoPoint onRoad = segments.get(match.segIndex).pointAt(match.pointIndex);
                out = new GeoPoint();
                CoordinateTransform.metersToLatLngInto(out, onRoad.latitude, onRoad.longitude, originLat, originLng);
            }
            DeadReckoningManager.DrResultListener listener = core.callback;
            if (listener != null) {
                // distance is the total since the last fix, while step is only this tick's move.
                DrResult result = new DrResult(out.latitude, out.longitude, now, heading, step, distance);
                result.accuracy = accuracy;
                listener.onResult(result);
            }
        }

        /**
         * A step is a rise of the acceleration magnitude above 11 m/s² after it fell below 10,
         * at least 250 ms after the previous step.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.getOrientation(rotationMatrix, orientation);
                double azimuth = Math.toDegrees(orientation[0]);
                // getOrientation gives the azimuth in radians from -π to π; adding 360 maps it to
                // 0-360, so -90 becomes 270.
                heading = azimuth < 0 ? azimuth + 360 : azimuth;
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                double magnitude = AppUtils.magnitudeFloats(event.values);
                // event.timestamp is in nanoseconds, so 250000000 is the 250 ms gap between steps.
                if (!peak && magnitude > 11.0 && event.timestamp - lastStepNs >= 250000000L) {
                    peak = true;
                    steps++;
                    lastStepNs = event.timestamp;
                } else if (peak && magnitude < 10.0) {
                    peak = false;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
