package app.ar.classify;

/**
 * Loosely coupled INS/GPS filter of the vehicle: a 15-state error-state EKF (position, velocity,
 * attitude, accelerometer and gyroscope bias) in a local north-east-down frame. Roll and pitch are
 * aligned on gravity, yaw on the GPS bearing through the install angle. It is updated by GPS
 * position and velocity, by zero velocity when still, and otherwise by the vehicle's zero side and
 * vertical velocity. Errors are estimate minus truth; biases are added to the raw samples.
 */
public final class RollPitchYawKalmanFilter {

    /** [pN, pE, pD, vN, vE, vD, qx, qy, qz, qw]. */
    double[] navState = new double[10];
    boolean initialized;
    long lastTime;
    /** Speed along the vehicle's forward axis (m/s). */
    double forwardSpeed;
    /** Turn rate about the down axis (rad/s, clockwise positive). */
    double turnRate;

    private static final double GPS_TIMEOUT_MS = 3000.0;
    private static final double CONVERGED_YAW_SD = Math.toRadians(5.0);

    private final double[] accBias = new double[3];
    private final double[] gyroBias = new double[3];
    private final double[] accel = new double[3];
    private final double[] gyro = new double[3];
    private final double[] vel = new double[3];
    private final double[] delta = new double[15];
    private long lastGpsTime;

    private final Matrix covariance = new Matrix(15, 15);
    private final Matrix transition = new Matrix(15, 15);
    private final Matrix noiseGain = new Matrix(15, 12);
    private final Matrix noiseUpper = new Matrix(6, 6);
    private final Matrix noiseLower = new Matrix(6, 6);
    private final Matrix bodyToNav = new Matrix(3, 3);
    private final Matrix vehicleToBody = new Matrix(3, 3);
    private final Matrix angles = new Matrix(3, 3);

    private final InstallAngleCalibrator calibrator = new InstallAngleCalibrator();

    public RollPitchYawKalmanFilter() {
        for (int i = 0; i < 3; i++) {
            noiseUpper.set(i, i, 0.5 * 0.5);
            noiseUpper.set(i + 3, i + 3, 0.01 * 0.01);
            noiseLower.set(i, i, 1e-6);
            noiseLower.set(i + 3, i + 3, 1e-8);
        }
        reset();
    }

    /** Clears the navigation state; the install angle and its samples are kept. */
    public void reset() {
        java.util.Arrays.fill(navState, 0.0);
        covariance.fill(0.0);
        initialized = false;
        lastTime = 0L;
        lastGpsTime = 0L;
        forwardSpeed = 0.0;
        turnRate = 0.0;
    }

    /**
     * One step. posNED is [north, east, -altitude] and accSpeedBearing [accuracy m, speed m/s,
     * bearing deg] of a GPS fix, both null without a fix; velocity is 0 when the vehicle is still.
     */
    public void update(long time, double dt, double[] accelIn, double[] gyroIn, double[] posNED,
                       double[] accSpeedBearing, double velocity) {
        if (!initialized) {
            if (posNED != null && accSpeedBearing != null && accSpeedBearing[1] >= 3.0) {
                align(time, accelIn, posNED, accSpeedBearing);
            }
            return;
        }
        lastTime = time;
        for (int i = 0; i < 3; i++) {
            accel[i] = accelIn[i] + accBias[i];
            gyro[i] = gyroIn[i] + gyroBias[i];
        }
        double[] gravity = GravityModel.computeGravity(Config.headingState.latitude, -navState[2]);
        FilterMath.propagateState(navState, accel, gyro, gravity, dt);
        FilterMath.propagateCovariance(transition, noiseGain, navState, accel, dt);
        FilterMath.updateCovariance(covariance, transition, noiseGain, noiseUpper, noiseLower);

        if (posNED != null && accSpeedBearing != null) {
            updateGps(time, posNED, accSpeedBearing);
        }
        if (velocity == 0.0) {
            updateZeroVelocity();
        } else {
            updateVehicleConstraint();
        }
        loadFrames();
        double[] vv = vehicleVelocity();
        forwardSpeed = vv[0];
        turnRate = 0.0;
        for (int j = 0; j < 3; j++) {
            turnRate += bodyToNav.get(2, j) * gyro[j];
        }
        for (int i = 0; i < 3; i++) {
            Config.calibration.accBias[i] = -accBias[i];
            Config.calibration.gyroBias[i] = -gyroBias[i];
        }
    }

    /** Roll, pitch and yaw are settled: each deviation below 5°. */
    public boolean isConverged() {
        return initialized && Math.sqrt(covariance.get(8, 8)) < CONVERGED_YAW_SD
                && Math.sqrt(covariance.get(6, 6)) < CONVERGED_YAW_SD && Math.sqrt(covariance.get(7, 7)) < CONVERGED_YAW_SD;
    }

    /** 1 while GPS aids the filter, 2 when dead reckoning without GPS. */
    public int getState() {
        return lastTime - lastGpsTime <= GPS_TIMEOUT_MS ? 1 : 2;
    }

    private void align(long time, double[] f, double[] posNED, double[] accSpeedBearing) {
        double roll = Math.atan2(-f[1], -f[2]);
        double pitch = Math.atan2(f[0], Math.sqrt(f[1] * f[1] + f[2] * f[2]));
        // Heading of the vehicle's forward axis with yaw 0; the yaw then turns it onto the bearing.
        double[] a = {roll, pitch, 0.0};
        RotationConverter.setRotationFromAngles(angles, a);
        installRotation();
        double forwardN = 0.0;
        double forwardE = 0.0;
        for (int j = 0; j < 3; j++) {
            // body-to-nav is the transpose of angles; the forward axis in the body is column 0 of vehicleToBody
            double bodyJ = vehicleToBody.get(j, 0);
            forwardN += angles.get(j, 0) * bodyJ;
            forwardE += angles.get(j, 1) * bodyJ;
        }
        a[2] = Math.toRadians(accSpeedBearing[2]) - Math.atan2(forwardE, forwardN);
        RotationConverter.setRotationFromAngles(angles, a);
        Logger.transpose(bodyToNav, angles);
        double[] q = new double[4];
        RotationConverter.matrixToQuaternion(q, bodyToNav);
        double speed = accSpeedBearing[1];
        double bearing = Math.toRadians(accSpeedBearing[2]);
        System.arraycopy(posNED, 0, navState, 0, 3);
        navState[3] = speed * Math.cos(bearing);
        navState[4] = speed * Math.sin(bearing);
        navState[5] = 0.0;
        System.arraycopy(q, 0, navState, 6, 4);
        for (int i = 0; i < 3; i++) {
            accBias[i] = -Config.calibration.accBias[i];
            gyroBias[i] = -Config.calibration.gyroBias[i];
        }
        covariance.fill(0.0);
        double acc = Math.max(accSpeedBearing[0], 1.0);
        double[] diag = {acc * acc, acc * acc, 4 * acc * acc, 1, 1, 1,
                1e-3, 1e-3, Math.pow(Math.toRadians(10.0), 2), 0.01, 0.01, 0.01, 1e-5, 1e-5, 1e-5};
        for (int i = 0; i < 15; i++) {
            covariance.set(i, i, diag[i]);
        }
        initialized = true;
        lastTime = time;
        lastGpsTime = time;
    }

    private void updateGps(long time, double[] posNED, double[] accSpeedBearing) {
        double acc = Math.max(accSpeedBearing[0], 1.0);
        double bearing = Math.toRadians(accSpeedBearing[2]);
        Matrix h = FilterMath.measJacobian;
        h.fill(0.0);
        Matrix r = new Matrix(6, 6);
        double[] residual = new double[6];
        for (int i = 0; i < 6; i++) {
            h.set(i, i, 1.0);
        }
        for (int i = 0; i < 3; i++) {
            residual[i] = posNED[i] - navState[i];
            r.set(i, i, (i == 2 ? 4 : 1) * acc * acc);
            r.set(i + 3, i + 3, i == 2 ? 1.0 : 0.25);
        }
        residual[3] = accSpeedBearing[1] * Math.cos(bearing) - navState[3];
        residual[4] = accSpeedBearing[1] * Math.sin(bearing) - navState[4];
        residual[5] = -navState[5];
        correct(h, r, residual);
        lastGpsTime = time;

        // Install angle samples: velocity in the device frame against the GPS speed.
        if (accSpeedBearing[1] > 3.0 && !calibrator.running.get()) {
            loadFrames();
            double[] sample = calibrator.samples[calibrator.count];
            for (int j = 0; j < 3; j++) {
                sample[j] = bodyToNav.get(0, j) * navState[3] + bodyToNav.get(1, j) * navState[4] + bodyToNav.get(2, j) * navState[5];
            }
            sample[3] = accSpeedBearing[1];
            if (++calibrator.count >= calibrator.sampleCount) {
                calibrator.lastAngle = InstallAngleCalibrator.installAngle != null ? InstallAngleCalibrator.installAngle.clone() : new double[3];
                calibrator.running.set(true);
                calibrator.count = 0;
                HandlerThreadManager.post("th_loc_task_t_consume", calibrator.new AngleSearchTask(calibrator.sampleCount));
            }
        }
    }

    private void updateZeroVelocity() {
        Matrix h = new Matrix(3, 15);
        Matrix r = new Matrix(3, 3);
        double[] residual = new double[3];
        for (int i = 0; i < 3; i++) {
            h.set(i, i + 3, 1.0);
            r.set(i, i, 0.01);
            residual[i] = -navState[i + 3];
        }
        correct(h, r, residual);
    }

    /** The vehicle does not move sideways or vertically: rows 1 and 2 of its velocity are 0. */
    private void updateVehicleConstraint() {
        loadFrames();
        double[] vv = vehicleVelocity();
        Matrix h = new Matrix(2, 15);
        Matrix r = new Matrix(2, 2);
        double[] residual = new double[2];
        for (int k = 0; k < 2; k++) {
            int row = k + 1;
            // d(vehicle velocity)/d(velocity) = Vᵀ·Rᵀ, d/d(attitude) = -Vᵀ·Rᵀ·[v×]
            double[] m = new double[3];
            for (int j = 0; j < 3; j++) {
                for (int b = 0; b < 3; b++) {
                    m[j] += vehicleToBody.get(b, row) * bodyToNav.get(j, b);
                }
                h.set(k, 3 + j, m[j]);
            }
            double vn = navState[3], ve = navState[4], vd = navState[5];
            // -(m × v)
            h.set(k, 6, -(m[1] * vd - m[2] * ve));
            h.set(k, 7, -(m[2] * vn - m[0] * vd));
            h.set(k, 8, -(m[0] * ve - m[1] * vn));
            r.set(k, k, 0.01);
            residual[k] = -vv[row];
        }
        correct(h, r, residual);
    }

    /** Kalman correction with the residual z − h(x); the attitude error turns the quaternion. */
    private void correct(Matrix h, Matrix r, double[] residual) {
        Matrix gain = new Matrix(15, h.rows);
        FilterMath.kalmanGain(gain, covariance, h, r);
        java.util.Arrays.fill(delta, 0.0);
        for (int i = 0; i < 15; i++) {
            for (int k = 0; k < residual.length; k++) {
                delta[i] += gain.get(i, k) * residual[k];
            }
        }
        // P = (I − K·H)·P
        Matrix kh = new Matrix(15, 15);
        Logger.multiply(kh, gain, h);
        Matrix next = new Matrix(15, 15);
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                double sum = covariance.get(i, j);
                for (int k = 0; k < 15; k++) {
                    sum -= kh.get(i, k) * covariance.get(k, j);
                }
                next.set(i, j, sum);
            }
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                covariance.set(i, j, 0.5 * (next.get(i, j) + next.get(j, i)));
            }
        }
        for (int i = 0; i < 6; i++) {
            navState[i] += delta[i];
        }
        double[] q = new double[4];
        System.arraycopy(navState, 6, q, 0, 4);
        FilterMath.applyRotation(q, new double[]{delta[6], delta[7], delta[8]});
        System.arraycopy(q, 0, navState, 6, 4);
        for (int i = 0; i < 3; i++) {
            accBias[i] += delta[9 + i];
            gyroBias[i] += delta[12 + i];
        }
    }

    /** bodyToNav from the quaternion, vehicleToBody from the install angle. */
    private void loadFrames() {
        double[] q = new double[4];
        System.arraycopy(navState, 6, q, 0, 4);
        RotationConverter.quaternionToMatrix(bodyToNav, q);
        installRotation();
    }

    /** The install angle maps the device frame onto the vehicle frame; none means aligned. */
    private void installRotation() {
        double[] install = InstallAngleCalibrator.installAngle;
        // setRotationFromAngles gives (Rz·Ry·Rx)ᵀ, the vehicle-to-device rotation
        RotationConverter.setRotationFromAngles(vehicleToBody, install != null ? install : new double[3]);
    }

    /** Velocity in the vehicle frame: Vᵀ·Rᵀ·v. */
    private double[] vehicleVelocity() {
        double[] body = new double[3];
        for (int b = 0; b < 3; b++) {
            body[b] = bodyToNav.get(0, b) * navState[3] + bodyToNav.get(1, b) * navState[4] + bodyToNav.get(2, b) * navState[5];
        }
        for (int k = 0; k < 3; k++) {
            vel[k] = 0.0;
            for (int b = 0; b < 3; b++) {
                vel[k] += vehicleToBody.get(b, k) * body[b];
            }
        }
        return vel;
    }
}
