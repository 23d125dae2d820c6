/*
 * Tracks a moving object with an extended Kalman filter whose state holds planar position,
 * heading, speed and turn rate. initialize seeds the state and the P, Q and R matrices from a
 * first fix, but only once speed reaches 5. After that, predictAndUpdate moves the state forward
 * by the time elapsed since the previous call, using constant speed and turn rate, and propagates
 * P through the Jacobian. It then applies whichever of position, heading, speed and turn rate pass
 * its gates. All matrices are preallocated fields reused as scratch on every call, and an
 * implausible result triggers reset, which clears initialized.
 */
package app.ar.classify;

import android.util.Log;

import java.util.Arrays;

/**
 * Five-state turn-rate model. State holds x, y, heading in radians from east, speed, and a turn
 * rate fed from the turnRate argument.
 */
public final class KalmanSubFilter {
    /**
     * Millisecond timestamp of the previous call; 0 means no call yet, so dt keeps its current
     * value instead of being derived from a zero base.
     */
    private long lastTime;
    /**
     * Set true only when initialize gets past its speed check; reset clears it.
     */
    boolean initialized;
private boolean paused;

    /**
     * Column vector with rows 0 to 4: x, y, heading in radians, speed, turn rate.
     */
    Matrix state;
    Matrix covariance;
/**
 * Linearized motion model F, rebuilt on every prediction.
 */
private Matrix jacobian;
    private Matrix processNoise;
/**
 * Measurement map H; each diagonal entry is switched between 1 and 0 per call, so a zero entry
 * drops that quantity from the update.
 */
private Matrix measurementMap;
    private Matrix auxVec;
    /**
     * Per-row residual; rows that are not measured stay zero.
     */
    private Matrix innovation;
    private Matrix measurementNoise;
private Matrix innovationCov;
    private Matrix innovationInv;
    private Matrix gainMatrix;
private Matrix identity;
/**
 * Also used as scratch for KH and (I - KH) during the covariance update, after it is no longer
 * needed as F transposed.
 */
private Matrix jacobianT;
    private Matrix tmpA;
private Matrix tmpB;
    private Matrix projectedCov;
    private Matrix tmpC;
private Matrix tmpD;
    private Matrix tmpE;
private Matrix stateDelta;
    private PositionHistory speedHistory;
/**
 * Last accepted raw fix, stored as x, y, altitude, accuracy, estimatedSpeed, heading.
 */
private double[] lastMeasurements;
/**
 * Reused output of the line projection so no point is allocated per call.
 */
private GeoPoint pointOut = new GeoPoint();

    /**
     * Step length in seconds; 0.1 after reset and until two timestamps exist.
     */
    private double dt;

    public KalmanSubFilter() {
        state = new Matrix(5, 1);
        jacobian = new Matrix(5, 5);
        measurementMap = new Matrix(5);
        auxVec = new Matrix(1);
        innovation = new Matrix(1);
        covariance = new Matrix(5, 5);
        processNoise = new Matrix(5, 5);
        measurementNoise = new Matrix(5, 5);
        innovationCov = new Matrix(5);
        innovationInv = new Matrix(5);
        gainMatrix = new Matrix(5);
        identity = Matrix.create();
        jacobianT = new Matrix(5);
        tmpA = new Matrix(5);
        tmpB = new Matrix(5);
        projectedCov = new Matrix(5);
        tmpC = new Matrix(5);
        tmpD = new Matrix(5);
        tmpE = new Matrix(5);
        stateDelta = new Matrix(1);
        speedHistory = new PositionHistory();
        lastMeasurements = new double[6];

        // reset sets every starting value, including dt and the identity matrix.
        reset();
    }

    public final void reset() {
        Logger.setZero(state);
        Logger.setDiagonal(jacobian, 1.0);
        Logger.setZero(measurementMap);
        Logger.setZero(auxVec);
        Logger.setZero(innovation);
        Logger.setZero(covariance);
        Logger.setZero(processNoise);
        Logger.setZero(measurementNoise);
        Logger.setZero(innovationCov);
        Logger.setZero(innovationInv);
        Logger.setZero(gainMatrix);
        Logger.setDiagonal(identity, 1.0);
        Logger.setZero(jacobianT);
        Logger.setZero(tmpA);
        Logger.setZero(tmpB);
        Logger.setZero(projectedCov);
        Logger.setZero(tmpC);
        Logger.setZero(tmpD);
        Logger.setZero(tmpE);
        Logger.setZero(stateDelta);
        speedHistory.clear();
        Arrays.fill(lastMeasurements, 0.0);
        lastTime = 0;
        dt = 0.1;
        initialized = false;
        paused = false;
        Logger.log("SubFilter", "reset()");
    }

    /**
     * The speed argument equal to Double.MAX_VALUE means speed is absent, and estimatedSpeed is
     * used instead.
     */
    public final void initialize(long time, double turnRate, double speed, double x, double y, double estimatedSpeed, double heading) {
        // dt and lastTime are updated even when the early return below fires, so a later call
        // measures time from this one.
        dt = (lastTime == 0 ? dt : (time - lastTime) / 1000.0);
        lastTime = time;

        // Converts compass degrees to radians from east. Heading 90 gives 360 degrees, which is 2π
        // and wraps to 0 (east); heading 0 gives 450 degrees, which wraps to π/2 (north).
        double angle = 450.0 - heading;
        angle = Math.toRadians(angle);
        if (angle > Math.PI) {
            angle -= 2 * Math.PI;
        }

        double vel = speed != Double.MAX_VALUE ? speed : estimatedSpeed;
        // Below 5 nothing is seeded and initialized stays false.
        if (vel < 5.0) {
            return;
        }

        state.set(0, 0, x);
        state.set(1, 0, y);
        state.set(2, 0, angle);
        state.set(3, 0, vel);
        state.set(4, 0, turnRate);

        // Initialize covariance matrix with uncertainties
        covariance.set(0, 0, 100.0);   // position uncertainty
        covariance.set(1, 1, 100.0);
        covariance.set(2, 2, 1.0);     // heading uncertainty
        covariance.set(3, 3, 25.0);    // speed uncertainty
        covariance.set(4, 4, 1.0);     // yaw rate uncertainty

        // Process noise setup - Q matrix
        double tq1 = 4.4 * dt * dt;
        double tq2 = 4.4 * dt * dt;
        double tq3 = 0.01 * dt;
        double tq4 = 8.8 * dt;
        double tq5 = 1 * dt;

        processNoise.set(0, 0, tq1 * tq1);
        processNoise.set(1, 1, tq2 * tq2);
        processNoise.set(2, 2, tq3 * tq3);
        processNoise.set(3, 3, tq4 * tq4);
        processNoise.set(4, 4, tq5 * tq5);

        // Measurement noise setup
        measurementNoise.set(0, 0, 10_000.0);   // x limited to 100 meters
        measurementNoise.set(1, 1, 10_000.0);   // y limited to 100 meters
        measurementNoise.set(2, 2, 2.5 * 2.5);  // compass noise 
        measurementNoise.set(3, 3, 100.0);      // speed limited to 10 m/s 
        measurementNoise.set(4, 4, 1e-4);       // yaw rate in rad/sec

        // Starts the speed history that later feeds the mean-speed reset check.
        speedHistory.add(time, x, y, estimatedSpeed);
        initialized = true;

        Logger.log(Log.DEBUG, "SubFilter", "kf initialized", null);
        if (Logger.isDebugEnabled()) {
            Logger.log(Log.DEBUG, "SubFilter", "init(X):" + ArrayUtils.toNestedString(state.data, 4), null);
            Logger.log(Log.DEBUG, "SubFilter", "init(P):" + ArrayUtils.toNestedString(covariance.data, 4), null);
            Logger.log(Log.DEBUG, "SubFilter", "init(Q):" + ArrayUtils.toNestedString(processNoise.data, 4), null);
            Logger.log(Log.DEBUG, "SubFilter", "init(R):" + ArrayUtils.toNestedString(measurementNoise.data, 4), null);
        }
    }

    // Utility function to wrap angle between -pi and pi
    private static double wrapAngle(double angle) {
        // Java's % keeps the sign of the dividend, so both corrections can be needed: 7 becomes
        // 0.717, and 4 becomes -2.283.
        double wrapped = angle % (2 * Math.PI);
        if (wrapped > Math.PI) {
            wrapped -= 2 * Math.PI;
        }
        if (wrapped < -Math.PI) {
            wrapped += 2 * Math.PI;
        }
        return wrapped;
    }

    public final void predictAndUpdate(long time, double turnRate, double speed, double x, double y, double altitude, double accuracy, double estimatedSpeed, double heading, int measurementType) {
        // Only type 1 inputs feed the speed history and, further down, the stored fix.
        if (measurementType == 1) {
            speedHistory.add(time, x, y, estimatedSpeed);
        }

        dt = (lastTime == 0 ? dt : (time - lastTime) / 1000.0);
        lastTime = time;

        // Captured before prediction overwrites row 2, because the Jacobian is evaluated at the
        // heading from the start of the step.
        final double priorHeading = state.get(2, 0);
        // State prediction
        if (Math.abs(state.get(4, 0)) < 1e-7) {
            // Straight line motion when turn rate is zero
            state.set(0, 0, state.get(0, 0) + state.get(3, 0) * dt * Math.cos(state.get(2, 0)));
            state.set(1, 0, state.get(1, 0) + state.get(3, 0) * dt * Math.sin(state.get(2, 0)));
            state.set(2, 0, wrapAngle(state.get(2, 0) + state.get(4, 0) * dt));
            state.set(3, 0, state.get(3, 0));  // speed constant
            // Pinning the turn rate to 1e-7 keeps the divisions by row 4 in the Jacobian and in
            // the next prediction finite.
            state.set(4, 0, 1e-7);          // small non-zero
        } else {
            // CTRV model with non-zero turn rate
            state.set(0, 0, state.get(0, 0) + (state.get(3, 0) / state.get(4, 0)) * (Math.sin(state.get(4, 0) * dt + state.get(2, 0)) - Math.sin(state.get(2, 0))));
            state.set(1, 0, state.get(1, 0) + (state.get(3, 0) / state.get(4, 0)) * (-Math.cos(state.get(4, 0) * dt + state.get(2, 0)) + Math.cos(state.get(2, 0))));
            state.set(2, 0, wrapAngle(state.get(2, 0) + state.get(4, 0) * dt));
            state.set(3, 0, state.get(3, 0));
            state.set(4, 0, state.get(4, 0));
        }

        // Calculate Jacobian F
        double j0210 = state.get(3, 0) / state.get(4, 0) *
                (Math.cos(state.get(4, 0) * dt + priorHeading) - Math.cos(priorHeading));
        double j0310 = 1 / state.get(4, 0) *
                (Math.sin(state.get(4, 0) * dt + priorHeading) - Math.sin(priorHeading));
        double j0410 = dt * state.get(3, 0) / state.get(4, 0) *
                Math.cos(state.get(4, 0) * dt + priorHeading) -
                state.get(3, 0) / (state.get(4, 0) * state.get(4, 0)) *
                        (Math.sin(state.get(4, 0) * dt + priorHeading) - Math.sin(priorHeading));

        double j1210 = state.get(3, 0) / state.get(4, 0) *
                (Math.sin(state.get(4, 0) * dt + priorHeading) - Math.sin(priorHeading));
        double j1310 = 1 / state.get(4, 0) *
                (-Math.cos(state.get(4, 0) * dt + priorHeading) + Math.cos(priorHeading));
        double j1410 = dt * state.get(3, 0) / state.get(4, 0) *
                Math.sin(state.get(4, 0) * dt + priorHeading) -
                state.get(3, 0) / (state.get(4, 0) * state.get(4, 0)) *
                        (-Math.cos(state.get(4, 0) * dt + priorHeading) + Math.cos(priorHeading));

        double newJ23 = dt;

        // Restores the diagonal ones; the seven off-diagonal entries below are written on every
        // call.
        Logger.setDiagonal(jacobian, 1.0);
        jacobian.set(0, 2, j0210);
        jacobian.set(0, 3, j0310);
        jacobian.set(0, 4, j0410);

        jacobian.set(1, 2, j1210);
        jacobian.set(1, 3, j1310);
        jacobian.set(1, 4, j1410);

        jacobian.set(2, 4, newJ23);

        // Update covariance: P = F * P * F^T + Q
        Logger.transpose(jacobianT, jacobian);
        Logger.multiply(tmpA, covariance, jacobianT);
        Logger.multiply(covariance, jacobian, tmpA);
        Logger.add(covariance, covariance, processNoise);

        // Process raw inputs - while stationary, keep the last stored fix if the new one is within 10 units of it
        if (measurementType == 1 && speed == 0.0
            && Math.abs(x) > 1e-5 && Math.abs(y) > 1e-5
            && Math.abs(lastMeasurements[0]) > 1e-5 && Math.abs(lastMeasurements[1]) > 1e-5) {
            
            // Example: stored (100, 200) and new (103, 204) are 5 apart, which is under 10, so the
            // whole stored fix replaces the inputs.
            double[] movement = new double[]{x - lastMeasurements[0], y - lastMeasurements[1]};
            if (Logger.norm(movement) < 10) {
                x = lastMeasurements[0];
                y = lastMeasurements[1];
                altitude = lastMeasurements[2];
                accuracy = lastMeasurements[3];
                estimatedSpeed = lastMeasurements[4];
                heading = lastMeasurements[5];
            }
        }

        // Captured before the fallback below, so an estimated speed never enables the speed row;
        // the fallback value only feeds the heading gate.
        boolean validSpeed = speed != Double.MAX_VALUE;
        speed = speed != Double.MAX_VALUE ? speed : (estimatedSpeed > 5.0 ? estimatedSpeed : 0.0);
        boolean validPosition = (x != 0 || y != 0);

        if (measurementType == 3) {
            // A second point 10 units along the compass heading, with sin on x and cos on y, so
            // the line runs through the fix in the direction of travel.
            double pathX = x + 10 * Math.sin(Math.toRadians(heading));
            double pathY = y + 10 * Math.cos(Math.toRadians(heading));

            // The predicted position and the two line points go in, and the result written into
            // pointOut becomes the position measurement.
            DistanceUtil.projectOnLine(pointOut,
                    state.get(0, 0),
                    state.get(1, 0),
                    x, y, pathX, pathY);
            x = pointOut.latitude;
            y = pointOut.longitude;
            validPosition = true;
        }

        // Validate GPS movement consistency
        if (validPosition) {
            double movement = Math.sqrt((x - state.get(0, 0)) * (x - state.get(0, 0)) +
                    (y - state.get(1, 0)) * (y - state.get(1, 0)));

            // A jump of more than 100 from the prediction drops the position for any type other
            // than 1. Setting heading to 0 also disables the heading row through the heading != 0
            // test below.
            if (measurementType != 1 && movement > 100) {
                heading = 0;
                validPosition = false;
            }
        }

        // Validate heading difference
        double headingDiff = Math.toRadians(450.0 - heading) - state.get(2, 0);
        headingDiff = headingDiff % (2 * Math.PI);
        if (headingDiff > Math.PI) {
            headingDiff -= 2 * Math.PI;
        }

        if (headingDiff < -Math.PI) {
            headingDiff += 2 * Math.PI;
        }

        if (validPosition && measurementType == 3) {
            // reject a projected position whose heading is more than 45 degrees off the state
            if (Math.abs(headingDiff) > Math.PI / 4) {
                heading = 0;
                validPosition = false;
            }
        }

        // Update measurement matrix H
        Logger.setZero(measurementMap);

        // Update measurement vector z
        Logger.setZero(innovation);

        // Update measurement noise matrix R
        measurementNoise.set(0, 0, 10_000.0);   // x limited to 100 meters
        measurementNoise.set(1, 1, 10_000.0);   // y limited to 100 meters
        measurementNoise.set(2, 2, 2.5 * 2.5);  // compass noise 
        measurementNoise.set(3, 3, 100.0);      // speed limited to 10 m/s 
        measurementNoise.set(4, 4, 1e-4);       // yaw rate in rad/sec

        // R keeps nonzero diagonal terms even when H rows are zero, so innovationCov stays
        // invertible.
        if (!validPosition) {
            measurementMap.set(0, 0, 0.0);
            measurementMap.set(1, 1, 0.0);
            innovation.set(0, 0, 0.0);
            innovation.set(1, 0, 0.0);

            measurementNoise.set(0, 0, 10_000.0);   // x limited to 100 meters
            measurementNoise.set(1, 1, 10_000.0);   // y limited to 100 meters
        } else {
            measurementMap.set(0, 0, 1.0);
            measurementMap.set(1, 1, 1.0);
            // innovation holds the residual z - Hx, not z itself.
            innovation.set(0, 0, x - state.get(0, 0));
            innovation.set(1, 0, y - state.get(1, 0));

            // An accepted fix gets far tighter noise than the 10,000 used otherwise, so the
            // position pulls the state strongly.
            measurementNoise.set(0, 0, 3.0);
            measurementNoise.set(1, 1, 3.0);
        }

        if (!validSpeed) {
            measurementMap.set(3, 3, 0.0);
            innovation.set(3, 0, 0.0);
        } else {
            measurementMap.set(3, 3, 1.0);
            innovation.set(3, 0, speed - state.get(3, 0));
        }

        // Turn rate is measured on every call, with R = 1e-4, so row 4 follows the turnRate
        // argument closely.
        measurementMap.set(4, 4, 1.0);
        innovation.set(4, 0, turnRate - state.get(4, 0));

        // Cleared so the reset test below sees a heading residual only when the heading row is
        // actually used.
        headingDiff = 0;
        // The heading row is used only with an accepted position, a nonzero heading, and speed
        // above 10, or any positive speed for a type 3 input.
        if (validPosition && heading != 0 && (speed > 10 || (speed > 0 && measurementType == 3))) {
            measurementMap.set(2, 2, 1.0);
            headingDiff = Math.toRadians(450.0 - heading) - state.get(2, 0);
            headingDiff = headingDiff % (2 * Math.PI);
            if (headingDiff > Math.PI) {
                headingDiff -= 2 * Math.PI;
            }

            if (headingDiff < -Math.PI) {
                headingDiff += 2 * Math.PI;
            }
            
            innovation.set(2, 0, headingDiff);
        } else {
            measurementMap.set(2, 2, 0.0);
            innovation.set(2, 0, 0.0);
        }

        // Kalman gain
        Logger.multiply(tmpE, measurementMap, covariance);
        Logger.transpose(tmpC, measurementMap);
        Logger.multiply(projectedCov, tmpE, tmpC);
        Logger.add(innovationCov, projectedCov, measurementNoise);
        Logger.transpose(tmpC, measurementMap);
        Logger.multiply(tmpD, covariance, tmpC);
        Logger.invert(innovationInv, innovationCov);
        Logger.multiply(gainMatrix, tmpD, innovationInv);

        // state update
        Logger.multiply(stateDelta, gainMatrix, innovation);
        Logger.add(state, state, stateDelta);

        // Covariance update: P = (I - KH)P(I - KH)^T + KRK^T
        Logger.multiply(jacobianT, gainMatrix, measurementMap);     // jacobianT as KH
        Logger.scaleInto(tmpA, jacobianT, -1.0);                        // tmpA as -KH
        Logger.add(jacobianT, identity, tmpA);                      // jacobianT as (I - KH)
        Logger.multiply(tmpA, jacobianT, covariance);               // tmpA as (I - KH)*P
        Logger.transpose(tmpB, jacobianT);                          // tmpB as (I - KH)^T
        Logger.multiply(jacobianT, tmpA, tmpB);                     // jacobianT as (I - KH)*P*(I - KH)^T
        Logger.multiply(tmpC, gainMatrix, measurementNoise);        // tmpC as K*R
        Logger.transpose(tmpE, gainMatrix);                         // tmpE as K^T
        Logger.multiply(tmpA, tmpC, tmpE);                          // tmpA as K*R*K^T
        Logger.add(covariance, jacobianT, tmpA);    // P = (I - KH)P(I - KH)^T + KRK^T    
        
        double meanSpeed = speedHistory.getSpeed();
        double currentSpeed = state.get(3, 0);

        boolean resetFilter = false;
        // Reset triggers are a used heading residual over 90 degrees, a speed below -1 or at least
        // 36, or, when mean speed exceeds 10, a speed beyond max(mean + 5, 1.3·mean): 17 for a
        // mean of 12, 26 for a mean of 20.
        if (Math.abs(headingDiff) > Math.PI / 2) {
            resetFilter = true;
        } else if (currentSpeed < -1 || currentSpeed >= 36) { 
            resetFilter = true;
        } else if (meanSpeed > 10) {
            double maxThreshold = Math.max(meanSpeed + 5, meanSpeed * 1.3);
            if (Math.abs(currentSpeed) > maxThreshold) {
                resetFilter = true;
            }
        }

        if (resetFilter) {
            // Reset clears the state, the history and lastMeasurements, and sets initialized to
            // false.
            reset();
        }

        // Store good measurements for potential future use
        if (measurementType == 1
                && Math.abs(x) > 1e-5
                && Math.abs(y) > 1e-5) {
            lastMeasurements[0] = x;
            lastMeasurements[1] = y;
            lastMeasurements[2] = altitude;
            lastMeasurements[3] = accuracy;
            lastMeasurements[4] = estimatedSpeed;
            lastMeasurements[5] = heading;
        }
    }

    public final double getHeading() {
        double compassHeading = Math.toDegrees(state.get(2, 0));
        // State angle π/2 gives (450 − 90) % 360 = 0 (north); angle 0 gives 90; angle −π/2 gives
        // 540 % 360 = 180.
        return (450 - compassHeading) % 360;
    }
}
