/*
 * Fuses accelerometer, gyroscope and position-fix samples into a vehicle position, speed and
 * heading estimate. setSensorInfo stores samples by type. A type-4 fix becomes the current
 * measurement and feeds a distance-over-time check that decides whether the device is in a
 * vehicle, while each completed pair of type-1 and type-2 samples runs updateFusion. updateFusion
 * gates on that detector and calls updateFilter, which at most every 200 ms steps the heading
 * filter and then the sub-filter with a fix, a map-matched route point or no measurement.
 * getFilterState reports the fused result or the raw fix.
 */
package app.ar.classify;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public final class VehicleStateTracker implements VdrModule, ModuleRegistry.ModuleListener
{
    private double[] gpsAccSpeedBearing;
    private double[] gpsPosNED;
    /**
     * Map-matched route position. It is valid from an accepted match until the next filter step
     * consumes it.
     */
    private Measurement mapMeasure;
    /**
     * Local origin for the metre projections. A latitude near 0 means unset, so the next fix or
     * route position becomes the origin.
     */
    private GeoPoint position;
    private double[] gyroVec;
    private SensorInfo gyroSample;
    private double[] accelVec;
    private SensorInfo accelSample;
    private SensorInfo lastSample;
    private SensorInfo prevSample;
    private RoadGeometry.NearestPoint matchResult;
    private StateMonitor carDetector;
    private Measurement gpsMeasure;
    /**
     * Time of the last filter step in ms. 0 means none yet, which makes the next step use dt =
     * 0.2.
     */
    private long lastUpdateTime;
    /**
     * Road points built from the route. While empty, map matching is skipped and each in-vehicle
     * step tries to rebuild them.
     */
    private ArrayList<RoadGeometry.RoadSegment> mapCandidates;
    private RollPitchYawKalmanFilter headingFilter;
    private KalmanSubFilter filter;
    private MapMatcher mapMatcher;
    /**
     * Reused buffer returned by getFilterState, so each call overwrites what an earlier caller
     * received.
     */
    private double[] outputState;

    public VehicleStateTracker()
    {
        this.lastUpdateTime = 0L;
        this.gpsPosNED = new double[3];
        this.gpsAccSpeedBearing = new double[3];
        this.mapMeasure = new Measurement();
        this.gpsMeasure = new Measurement();
        this.position = new GeoPoint();
        this.accelVec = new double[3];
        this.gyroVec = new double[3];
        this.outputState = new double[8];
        this.mapCandidates = new ArrayList<>();
        this.headingFilter = new RollPitchYawKalmanFilter();
        this.carDetector = new StateMonitor();
        this.filter = new KalmanSubFilter();
        this.mapMatcher = new MapMatcher();
    }

    /**
     * Clears the filters and the in-vehicle detector before registering for events.
     */
    @Override
    public final void startUp()
    {
        this.reset();
        this.carDetector.reset();
        ModuleRegistry.register(this);
    }

    /**
     * Clears the filters, measurements, samples, origin and route state but not the in-vehicle
     * detector. updateFusion can therefore reset here on unstable motion without losing the
     * detection history.
     */
    @Override
    public final void reset()
    {
        this.headingFilter.reset();
        this.filter.reset();
        Logger.resetVdrState();
        Config.headingState.setState(0.0, 0.0, 0.0);
        this.position.set(0.0, 0.0, 0.0);
        this.gpsMeasure.reset();
        this.mapMeasure.reset();
        this.prevSample = null;
        this.lastSample = null;
        this.gyroSample = null;
        this.accelSample = null;
        this.lastUpdateTime = 0L;
        this.lastMatchTime = 0L;
        this.matchResult = null;
        this.mapCandidates.clear();
    }

    /**
     * Unregisters before clearing, then clears the detector just as startUp does.
     */
    @Override
    public final void shutdown()
    {
        ModuleRegistry.unregister(this);
        this.reset();
        this.carDetector.reset();
    }

    @Override
    public final void setSensorInfo(final SensorInfo sensor)
    {
        switch (sensor.type)
        {
            // Type 1 and type 2 samples are only stored; updateFusion does nothing until both are
            // present.
            case 1:
                this.accelSample = sensor;
                this.updateFusion();
                return;
            case 2:
                this.gyroSample = sensor;
                this.updateFusion();
                return;
            case 4:
            {
                this.lastSample = sensor;
                final float[] values = sensor.values;
                final double[] coords = sensor.position;
                // A fix without values or coordinates is kept as lastSample but changes nothing
                // else.
                if (values != null && coords != null)
                {
                    // The first fix after a reset becomes the local origin, and later fixes are
                    // projected relative to it.
                    if (Logger.near(this.position.latitude, 0.0))
                    {
                        this.position.setLatLng(coords[0], coords[1]);
                    }
                    CoordinateTransform.projectToMeters(CoordinateTransform.scratch, coords[0], coords[1], this.position.latitude, this.position.longitude);
                    this.gpsMeasure.update(sensor.timestamp, CoordinateTransform.scratch[0], CoordinateTransform.scratch[1], values[0], values[1], values[2], values[3]);
                    this.gpsMeasure.setPosition(coords[0], coords[1]);
                    this.gpsMeasure.valid = true;
                    // A heading of about 0 in values[0] keeps the previous heading instead of
                    // overwriting it.
                    Config.headingState.setState(coords[0], coords[1], Logger.near(values[0], 0.0) ? Config.headingState.heading : values[0]);
                    final StateMonitor carDetector = this.carDetector;
                    final long timestamp = sensor.timestamp;
                    final double latitude = coords[0];
                    final double longitude = coords[1];
                    final float accuracy = values[1];
                    final float speed = values[2];
                    // Detection runs only while not yet in a vehicle; nothing in this block ever
                    // clears inCar.
                    if (!carDetector.inCar)
                    {
                        final StateMonitor.SampleBuffer sampleBuffer = carDetector.history;
                        // keep the positions of the last 10 seconds and the distance travelled between them
                        while (!(speed < 1.0) && !(accuracy > 30.0F) && !Logger.near(latitude, 0.0, 1.0E-8) && !Logger.near(longitude, 0.0, 1.0E-8))
                        {
                            if (sampleBuffer.recent.size() != 0)
                            {
                                final StateMonitor.Sample last = sampleBuffer.recent.get(sampleBuffer.recent.size() - 1);
                                final long elapsed = timestamp - last.time;
                                if (elapsed > 10000L)
                                {
                                    sampleBuffer.clear();
                                    continue;
                                }
                                // Fixes less than 1 s after the last stored one are not added but
                                // still trigger pruning. For example, with a sample stored at 5000
                                // ms, a fix at 5600 ms is skipped and one at 6200 ms is added with
                                // its distance from the stored point.
                                if (elapsed >= 1000L)
                                {
                                    final double distance = Logger.distance(last.sampleX, last.sampleY, latitude, longitude);
                                    sampleBuffer.recent.add(new StateMonitor.Sample(timestamp, latitude, longitude, distance));
                                    sampleBuffer.total += distance;
                                }
                                // Pruning stops at the first sample within 10 s, so only the
                                // oldest leading samples are dropped. Each dropped sample's
                                // distance (sampleZ) is subtracted from the running total.
                                for (int i = 0; i < sampleBuffer.recent.size(); i++)
                                {
                                    final StateMonitor.Sample sample = sampleBuffer.recent.get(i);
                                    if (timestamp - sample.time <= 10000L)
                                    {
                                        break;
                                    }
                                    sampleBuffer.total -= sample.sampleZ;
                                    sampleBuffer.older.add(sample);
                                }
                                if (sampleBuffer.older.size() > 0)
                                {
                                    // Dropped samples are collected first and removed afterwards,
                                    // because removing them inside the index loop would shift the
                                    // remaining indices.
                                    sampleBuffer.recent.removeAll(sampleBuffer.older);
                                }
                                sampleBuffer.older.clear();
                                break;
                            }
                            sampleBuffer.recent.add(new StateMonitor.Sample(timestamp, latitude, longitude, 0.0));
                            break;
                        }
                        final StateMonitor.SampleBuffer history = carDetector.history;
                        // Re-evaluated even when the fix was not recorded. Example: fixes 1 s
                        // apart and 6 apart by Logger.distance give six samples after 5 s with
                        // total 0 + 5 × 6 = 30, which meets both thresholds.
                        final boolean inCar = history.recent.size() >= 6 && history.total >= 30.0;
                        if (Logger.isEnabled())
                        {
                            Logger.log(Log.DEBUG, "StateMonitor", String.format(Locale.ENGLISH, "isInCar:%d,%d,%.2f", inCar ? 1 : 0, history.recent.size(), history.total), null);
                        }
                        carDetector.inCar = inCar;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onEvent(final int eventType, final Object eventData)
    {
        switch (eventType)
        {
            case 1:
                // eventData must be an Integer here. Code 3 rebuilds the route segments, and code
                // 2 drops them along with the current match.
                switch ((int) eventData)
                {
                    case 1:
                        break;
                    case 3:
                        this.resetMapMatch();
                        final boolean debugEnabled = Logger.isEnabled();
                        ++frameCount;
                        break;
                    case 2:
                        this.mapCandidates.clear();
                        this.matchResult = null;
                }
        }
    }

    /**
     * Uses the later of the two sample times. Both samples are cleared at the end, so each pair
     * drives at most one update.
     */
    private void updateFusion()
    {
        if (this.accelSample == null || this.gyroSample == null)
        {
            return;
        }
        final long algResultTime = Math.max(this.accelSample.timestamp, this.gyroSample.timestamp);
        for (int i = 0; i < 3; ++i)
        {
            this.accelVec[i] = this.accelSample.values[i];
            this.gyroVec[i] = this.gyroSample.values[i];
        }
        this.carDetector.update(algResultTime, this.accelVec, this.gyroVec);
        Logger.setVehicleStill(this.carDetector.isStationary());
        // Outside FIXED mode, unstable motion resets all filter state, and the filter runs only
        // while the detector reports stable motion in a vehicle. In FIXED mode it runs on every
        // pair.
        if (Config.runMode != Config.RunMode.FIXED)
        {
            if (!this.carDetector.stable)
            {
                this.reset();
            }
            else if (this.carDetector.inCar)
            {
                // Segments are built lazily on an in-vehicle step that has none. resetMapMatch
                // leaves them empty when no route positions exist, so the build is retried each
                // step.
                if (this.mapCandidates.size() == 0)
                {
                    this.resetMapMatch();
                }
                this.updateFilter(algResultTime, this.accelVec, this.gyroVec);
            }
        }
        else
        {
            this.updateFilter(algResultTime, this.accelVec, this.gyroVec);
        }
        this.accelSample = null;
        this.gyroSample = null;
        // The status is published for every pair, including pairs that did not run the filter.
        Logger.setInsFilterMode(this.getStatusCode());
    }

    /**
     * Example: with the last step at 1000 ms, a pair at 1150 ms is ignored and one at 1250 ms runs
     * with dt = 0.25.
     */
    private void updateFilter(final long time, final double[] accel, final double[] gyro)
    {
        // run at most every 200 ms
        if (this.lastUpdateTime != 0L && time - this.lastUpdateTime < 200L)
        {
            return;
        }
        double dt;
        if (this.lastUpdateTime == 0L)
        {
            dt = 0.2;
        }
        else
        {
            dt = (time - this.lastUpdateTime) / 1000.0;
        }
        this.lastUpdateTime = time;
        // 0.0 marks stationary. Double.MAX_VALUE marks moving without a measured value and passes
        // every threshold below. It is replaced by |forwardSpeed| only when the heading filter has
        // converged and the last fix is under 100 s old.
        double velocity = this.carDetector.isStationary() ? 0.0 : Double.MAX_VALUE;
        if (Math.abs(0L - time) < 3000L)
        {
            velocity = 0.0;
        }
        // Map matching runs before the filters so that an accepted match is already marked valid
        // in mapMeasure for this step.
        this.updateMapMatch(time);
        if (this.gpsMeasure == null || !this.gpsMeasure.valid)
        {
            this.headingFilter.update(time, dt, accel, gyro, null, null, velocity);
        }
        else
        {
            // The fix is passed as north, east and down (hence the negated altitude), together
            // with accuracy, speed and bearing.
            this.gpsPosNED[0] = this.gpsMeasure.north;
            this.gpsPosNED[1] = this.gpsMeasure.east;
            this.gpsPosNED[2] = -this.gpsMeasure.altitude;
            this.gpsAccSpeedBearing[0] = this.gpsMeasure.accuracy;
            this.gpsAccSpeedBearing[1] = this.gpsMeasure.speed;
            this.gpsAccSpeedBearing[2] = this.gpsMeasure.bearing;
            this.headingFilter.update(time, dt, accel, gyro, this.gpsPosNED, this.gpsAccSpeedBearing, velocity);
        }
        if (velocity != 0.0)
        {
            if (this.headingFilter.isConverged())
            {
                if (time - this.gpsMeasure.time < 100000L)
                {
                    velocity = Math.abs(this.headingFilter.forwardSpeed);
                }
            }
        }
        // The sub-filter is initialized once the heading filter is initialized and a fix is valid.
        // That step calls initialize instead of predictAndUpdate.
        if (!this.filter.initialized)
        {
            if (this.headingFilter.initialized)
            {
                if (this.gpsMeasure.valid)
                {
                    if (Logger.isEnabled())
                    {
                        Logger.log(Log.DEBUG, "TxVdrCoreMobile", "subfilter init", null);
                    }
                    if (this.gpsMeasure != null && this.gpsMeasure.valid)
                    {
                        this.filter.initialize(time, -this.headingFilter.turnRate, velocity,
                                this.headingFilter.navState[1],
                                this.headingFilter.navState[0],
                                gpsMeasure.speed, gpsMeasure.bearing);
                    }
                }
            }
        }
        else if (this.gpsMeasure != null && this.gpsMeasure.valid)
        {
            // Measurement priority: a valid fix (mode 1), otherwise a map match (mode 3) when
            // velocity and mapMeasure.speed both exceed 3, otherwise prediction only (mode 0).
            this.filter.predictAndUpdate(time, -this.headingFilter.turnRate, velocity, this.headingFilter.navState[1], this.headingFilter.navState[0], this.gpsMeasure.altitude, this.gpsMeasure.accuracy, this.gpsMeasure.speed, this.gpsMeasure.bearing, 1);
        }
        else if (this.mapMeasure != null && this.mapMeasure.valid && velocity > 3.0 && this.mapMeasure.speed > 3.0)
        {
            this.filter.predictAndUpdate(time, -this.headingFilter.turnRate, velocity, this.mapMeasure.east, this.mapMeasure.north, 0.0, 10.0, 0.0, this.lastMatchHeading, 3);
        }
        else
        {
            this.filter.predictAndUpdate(time, -this.headingFilter.turnRate, velocity, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);
        }
        // Both measurements are consumed here, so each reaches the sub-filter in at most one step.
        // A step skipped by the 200 ms gate returns before this point and leaves them valid for
        // the next step.
        this.gpsMeasure.valid = false;
        this.mapMeasure.valid = false;
    }

    /**
     * The last accepted match, used to drop later matches that barely moved.
     */
    private MatchOutput lastMatch = null;
    /**
     * Bearing of the last accepted match, passed as the heading for map-based updates.
     */
    private double lastMatchHeading = 0.0;
    /**
     * Time of the last matching attempt. It is updated before any early return, so attempts stay
     * at least 3 s apart.
     */
    private long lastMatchTime = 0L;

    private void updateMapMatch(final long time)
    {
        if (time - this.lastMatchTime >= 3000L && !AppUtils.isEmptyCollection(mapCandidates))
        {
            this.lastMatchTime = time;
            double north;
            double east;
            double speed;
            double bearing;
            double accuracy;
            // Once initialized, the sub-filter's own estimate is used, with accuracy the square
            // root of its first two covariance diagonal entries summed; for example, 9 and 16 give
            // 5. Before that the last fix is used.
            if (this.filter.initialized)
            {
                north = this.filter.state.get(1, 0);
                east = this.filter.state.get(0, 0);
                speed = this.filter.state.get(3, 0);
                bearing = this.filter.getHeading();
                accuracy = Math.sqrt(this.filter.covariance.get(0, 0) + this.filter.covariance.get(1, 1));
            }
            else
            {
                north = this.gpsMeasure.north;
                east = this.gpsMeasure.east;
                speed = this.gpsMeasure.speed;
                bearing = this.gpsMeasure.bearing;
                accuracy = this.gpsMeasure.accuracy;
            }
            // Matching continues from the previous segment index, or from -1 when there is no
            // earlier match, with both limits set to 200.0.
            final int index = this.matchResult == null ? -1 : this.matchResult.segIndex;
            this.matchResult = RoadGeometry.nearestMatch(this.mapCandidates, north, east, index, 200.0, 200.0);
            // matched the last candidate: nothing further ahead to match against
            if (this.matchResult.segIndex == this.mapCandidates.size() - 1)
            {
                return;
            }
            this.mapMatcher.update(time, north, east, accuracy, speed, bearing);
            MatchOutput match = this.mapMatcher.predict(time);
            if (Logger.isEnabled())
            {
                Logger.log(Log.DEBUG, "TxVdrCoreMobile",
                        new StringBuilder("MapMatcher result ").append(time).append(":")
                        .append(match == null ? "null" : match.toString()).toString(), null);
            }
            // The first prediction is accepted as it is. Later ones within 1.0 of the last
            // accepted match are dropped, and a null prediction leaves the last accepted match in
            // place.
            if (lastMatch != null)
            {
                if (match != null)
                {
                    // ignore a match that has barely moved from the previous one
                    if (DistanceUtil.distance(lastMatch.x, lastMatch.y, match.x, match.y) < 1.0)
                    {
                        match = null;
                    }
                    else
                    {
                        lastMatch = match;
                    }
                }
            }
            else
            {
                lastMatch = match;
            }
            if (match != null)
            {
                lastMatchHeading = match.bearing;
                // The map measurement takes the match's coordinates, accuracy, speed and bearing,
                // plus a fixed 10.0.
                this.mapMeasure.update(time, match.x, match.y, match.accuracy, 10.0, match.speed, match.bearing);
                this.mapMeasure.valid = true;
            }
            if (match != null)
            {
                final boolean debugEnabled = Logger.isEnabled();
            }
        }
    }

    private int frameCount = 0;

    /**
     * Does nothing without route positions. Otherwise an unset origin takes the first route
     * position, and the null matchResult makes the next nearestMatch start from index -1.
     */
    private void resetMapMatch()
    {
        if (!AppUtils.isEmptyCollection(ModuleRegistry.positions))
        {
            if (Logger.near(this.position.latitude, 0.0))
            {
                this.position.set(ModuleRegistry.positions.get(0));
            }
            this.matchResult = null;
            // Cuts the route into road points every 10.0 m around the local origin and restarts the matcher and the
            // match reference on them.
            RoadGeometry.buildSegments(this.mapCandidates, ModuleRegistry.positions, this.position.latitude, this.position.longitude, 10.0);
            this.mapMatcher.reset(this.mapCandidates);
            this.lastMatch = null;
        }
    }

    /**
     * Layout: [time, lat, lng, altitude, accuracy, speed, bearing, status]. Returns null before any fix, and
     * also when the heading filter has converged but the main filter is not yet initialized.
     * Otherwise the raw fix values are the fallback.
     */
    @Override
    public final double[] getFilterState()
    {
        // A measurement time of 0 means no fix has arrived since the last reset.
        if (this.gpsMeasure.time == 0L)
        {
            return null;
        }
        if (this.headingFilter.initialized && this.headingFilter.isConverged())
        {
            if (!this.filter.initialized)
            {
                return null;
            }
            this.outputState[0] = this.headingFilter.lastTime;
            double[] navState = this.headingFilter.navState;
            Matrix cov = this.filter.covariance;
            // Accuracy is the square root of the first two covariance diagonal entries summed, as
            // in updateMapMatch. The position is the sub-filter's metre offset converted back to
            // latitude and longitude around the origin.
            final double covX = cov.get(0, 0);
            final double covY = cov.get(1, 1);
            CoordinateTransform.metersToLatLng(CoordinateTransform.scratch, this.filter.state.get(1, 0), this.filter.state.get(0, 0), this.position.latitude, this.position.longitude);
            if (Logger.isEnabled())
            {
                Logger.log(Log.DEBUG, "TxVdrCoreMobile", String.format(Locale.ENGLISH, "getFilterOutState(2):%.4f,%.4f,%.6f,%.6f,%.6f,%.6f", navState[0], navState[1], this.position.latitude, this.position.longitude, CoordinateTransform.scratch[0], CoordinateTransform.scratch[1]), null);
            }
            writeState(this.outputState, this.headingFilter.lastTime, CoordinateTransform.scratch[0], CoordinateTransform.scratch[1], this.gpsMeasure.altitude, Math.sqrt(covX + covY), this.filter.state.get(3, 0), this.filter.getHeading(), Logger.getInsFilterMode());
        }
        else
        {
            // Falls back to the last raw fix whenever the heading filter is uninitialized or has
            // not converged.
            writeState(this.outputState, this.gpsMeasure.time, this.gpsMeasure.latitude, this.gpsMeasure.longitude, this.gpsMeasure.altitude, this.gpsMeasure.accuracy, this.gpsMeasure.speed, this.gpsMeasure.bearing, Logger.getInsFilterMode());
        }
        return this.outputState;
    }

    /**
     * time and status are widened to double so they share the layout with the other values.
     */
    private static void writeState(final double[] state, final long time, final double latitude, final double longitude, final double altitude, final double accuracy, final double speed, final double bearing, final int status)
    {
        state[0] = time;
        state[1] = latitude;
        state[2] = longitude;
        state[3] = altitude;
        state[4] = accuracy;
        state[5] = speed;
        state[6] = bearing;
        state[7] = status;
    }

    /**
     * Returns -1 before any fix and 0 while the heading filter is uninitialized. Otherwise it
     * returns the heading filter's own state, whether or not it has converged.
     */
    private int getStatusCode()
    {
        if (this.gpsMeasure.time == 0L)
        {
            return -1;
        }
        if (!this.headingFilter.initialized || !this.headingFilter.isConverged())
        {
            if (this.headingFilter.initialized)
            {
                return this.headingFilter.getState();
            }
            return 0;
        }
        return this.headingFilter.getState();
    }
}
