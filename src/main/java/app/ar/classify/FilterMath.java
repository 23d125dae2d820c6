/*
 * Holds the prediction and measurement algebra for a Kalman-style filter. Its state has six motion
 * entries followed by a four-element quaternion stored as x, y, z, w. propagateState advances the
 * state vector. propagateCovariance fills the 15-column transition and noise-gain matrices, which
 * updateCovariance then applies to the covariance. transformCovariance and kalmanGain form the
 * measurement-side products. Every method works through static scratch matrices shared by the
 * whole class, so a result left in one of them is overwritten by the next call that uses it.
 */
package app.ar.classify;

public final class FilterMath
{
    /**
     * Holds the ten-element next state while it is built, so the caller's array is overwritten
     * only after every entry is computed. Entries 6 to 9 are read and all of this array is copied
     * back, so the state passed in must have exactly ten entries.
     */
    private static double[] tmpState = new double[10];
    /**
     * Input matrix for propagateState: its three position rows are scaled by dt²/2 and its three
     * velocity rows by dt, applied to the net acceleration.
     */
    private static Matrix processNoise = new Matrix(6, 3);
    public static double[] quatTmp = new double[4];
    public static Matrix rotMatrix = new Matrix(3, 3);
    public static Matrix covariance = new Matrix(15, 15);
    private static Matrix covScratch = new Matrix(15, 15);
    public static Matrix covTemp = new Matrix(15, 15);
    public static double[] accelTmp = new double[3];
    public static Matrix tmpRot = new Matrix(3, 3);
    public static Matrix transitionMatrix = new Matrix(6, 6);
    public static Matrix jacobian = new Matrix(15, 12);
    /**
     * Block-diagonal 12×12 noise covariance that updateCovariance assembles from its two noise
     * blocks.
     */
    private static Matrix noiseCov = new Matrix(12, 12);
    private static Matrix tmpJacobian2 = new Matrix(12, 15);
    private static Matrix quatTransition = new Matrix(4, 4);
    private static Matrix tmpJacobian = new Matrix(12, 15);
    public static Matrix skewMatrix = new Matrix(3, 3);
    public static Matrix measJacobian = new Matrix(6, 15);

    /**
     * Advances position and velocity (entries 0 to 5) by a constant-acceleration step and the
     * quaternion (entries 6 to 9) by the gyro rate over dt.
     */
    public static void propagateState(double[] currentState, final double[] accel, final double[] gyro, final double[] gravity, final double dt)
    {
        System.arraycopy(currentState, 6, FilterMath.quatTmp, 0, FilterMath.quatTmp.length);
        RotationConverter.quaternionToMatrix(FilterMath.rotMatrix, FilterMath.quatTmp);
        // rotate the acceleration into the navigation frame and remove the reference vector
        for (int i = 0; i < FilterMath.accelTmp.length; ++i)
        {
            FilterMath.accelTmp[i] = Logger.dot(FilterMath.rotMatrix.data[i], accel);
            FilterMath.accelTmp[i] -= gravity[i];
        }
        Logger.setDiagonal(FilterMath.transitionMatrix, 1.0);
        Logger.setZero(FilterMath.processNoise);
        // Example: dt = 0.2 puts 0.2 in each velocity-to-position entry of the transition, 0.02 =
        // 0.2²/2 in the position rows of the input matrix and 0.2 in its velocity rows. Position
        // therefore gains v·dt + a·dt²/2 and velocity gains a·dt.
        final double halfDtSquared = dt * dt / 2.0;
        for (int j = 0; j < 3; ++j)
        {
            FilterMath.transitionMatrix.set(j, j + 3, dt);
            FilterMath.processNoise.set(j, j, halfDtSquared);
            FilterMath.processNoise.set(j + 3, j, dt);
        }
        // Each of entries 0 to 5 is one transition row times the current state plus one input row
        // times the net acceleration. The results go into tmpState, so currentState stays intact
        // while every row reads it.
        for (int k = 0; k < 6; ++k)
        {
            FilterMath.tmpState[k] = 0.0;
            for (int l = 0; l < 6; ++l)
            {
                FilterMath.tmpState[k] += FilterMath.transitionMatrix.data[k][l] * currentState[l];
            }
            FilterMath.tmpState[k] += Logger.dot(FilterMath.processNoise.data[k], FilterMath.accelTmp);
        }
        // The old quaternion is carried over first, so a zero rotation angle leaves the attitude
        // unchanged.
        System.arraycopy(FilterMath.quatTmp, 0, FilterMath.tmpState, 6, FilterMath.quatTmp.length);
        final double rotX = gyro[0] * dt;
        final double rotY = gyro[1] * dt;
        final double rotZ = gyro[2] * dt;
        final double angle;
        // This branch also keeps the 1/angle factor below from dividing by zero.
        if ((angle = Logger.norm(gyro) * dt) != 0.0)
        {
            // quaternion update for the rotation over dt
            Logger.setZero(FilterMath.quatTransition);
            FilterMath.quatTransition.set(0, 1, rotZ);
            FilterMath.quatTransition.set(0, 2, -rotY);
            FilterMath.quatTransition.set(0, 3, rotX);
            FilterMath.quatTransition.set(1, 2, rotX);
            FilterMath.quatTransition.set(1, 3, rotY);
            FilterMath.quatTransition.set(2, 3, rotZ);
            // The entries left of the diagonal in row i were filled, negated, by earlier
            // iterations, so each row is complete when it is scaled by sin(angle/2)/angle. The
            // diagonal is written afterwards, so it stays cos(angle/2) and is not scaled.
            for (int i = 0; i < 4; ++i)
            {
                for (int j = i + 1; j < 4; ++j)
                {
                    FilterMath.quatTransition.set(j, i, -FilterMath.quatTransition.get(i, j));
                }
                Logger.scaleRow(FilterMath.quatTransition.data[i], FilterMath.quatTransition.data[i], 1.0 / angle * Math.sin(angle / 2.0));
                FilterMath.quatTransition.set(i, i, Math.cos(angle / 2.0));
            }
            // Example: gyro (0, 0, 1) with dt 0.2 gives angle 0.2. The diagonal becomes cos 0.1 ≈
            // 0.995 and each rotZ entry 0.2·sin(0.1)/0.2 ≈ 0.0998. Each new quaternion element is
            // one row of this matrix applied to the old quaternion.
            for (int i = 0; i < 4; ++i)
            {
                FilterMath.tmpState[i + 6] = Logger.dot(FilterMath.quatTransition.data[i], FilterMath.quatTmp);
            }
        }
        System.arraycopy(FilterMath.tmpState, 0, currentState, 0, currentState.length);
    }

    /**
     * Fills the 15×15 transition (jacobian) and the 15×12 noise gain (processNoise) in place. Both
     * parameters shadow the static fields of the same names.
     */
    public static void propagateCovariance(final Matrix jacobian, final Matrix processNoise, final double[] state, final double[] accel, final double dt)
    {
        System.arraycopy(state, 6, FilterMath.quatTmp, 0, FilterMath.quatTmp.length);
        final Matrix rotation = FilterMath.rotMatrix;
        RotationConverter.quaternionToMatrix(rotation, FilterMath.quatTmp);
        // The diagonal is set to 1/dt because the whole matrix is scaled by dt at the end: dt =
        // 0.2 gives 5, which becomes 1, while every other entry ends up multiplied by dt. With dt
        // = 0 the diagonal is 0 and every entry is scaled to zero.
        Logger.setDiagonal(jacobian, (dt != 0.0) ? (1.0 / dt) : 0.0);
        Logger.setZero(processNoise);
        for (int i = 0; i < 3; ++i)
        {
            jacobian.set(i, i + 3, 1.0);
            processNoise.set(i + 9, i + 6, 1.0);
            processNoise.set(i + 12, i + 9, 1.0);
            // Rows 0–2 take columns 3–5. Rows 3–5 take the rotation in columns 9–11. Rows 6–8 take
            // the negated rotation in columns 12–14. The noise gain maps its 12 inputs into rows
            // 3–14 in the same pattern.
            for (int j = 0; j < 3; ++j)
            {
                jacobian.set(i + 3, j + 9, rotation.get(i, j));
                jacobian.set(i + 6, j + 12, -rotation.get(i, j));
                processNoise.set(i + 3, j, rotation.get(i, j));
                processNoise.set(i + 6, j + 3, -rotation.get(i, j));
            }
        }
        // The rotation must be read here, because rotMatrix is reused for the skew matrix below.
        // accelTmp is also overwritten.
        final double[] rotatedAccel = FilterMath.accelTmp;
        for (int i = 0; i < rotatedAccel.length; ++i)
        {
            rotatedAccel[i] = Logger.dot(rotation.data[i], accel);
        }
        // skew-symmetric matrix of the rotated acceleration
        Logger.setZero(FilterMath.rotMatrix);
        FilterMath.rotMatrix.set(0, 1, -rotatedAccel[2]);
        FilterMath.rotMatrix.set(0, 2, rotatedAccel[1]);
        FilterMath.rotMatrix.set(1, 2, -rotatedAccel[0]);
        // Each row is completed by mirroring the upper triangle with opposite sign, then copied
        // into rows 3–5, columns 6–8, of the transition.
        for (int k = 0; k < 3; ++k)
        {
            for (int l = 0; l < k; ++l)
            {
                FilterMath.rotMatrix.set(k, l, -FilterMath.rotMatrix.get(l, k));
            }
            for (int col = 0; col < 3; ++col)
            {
                jacobian.set(k + 3, col + 6, FilterMath.rotMatrix.get(k, col));
            }
        }
        Logger.scaleInto(jacobian, jacobian, dt);
        Logger.scaleInto(processNoise, processNoise, dt);
    }

    /**
     * Replaces cov with transition·cov·transitionᵀ + noiseGain·Q·noiseGainᵀ. Q is 12×12, with
     * noiseUpper in its top-left block and noiseLower starting at (6, 6).
     */
    public static void updateCovariance(final Matrix cov, final Matrix transition, final Matrix noiseGain, final Matrix noiseUpper, final Matrix noiseLower)
    {
        // covTemp first holds the transpose and is overwritten only after covScratch has consumed
        // it. The product is copied into cov before covScratch is reused for the noise term.
        Logger.transpose(FilterMath.covTemp, transition);
        Logger.multiply(FilterMath.covScratch, cov, FilterMath.covTemp);
        Logger.multiply(FilterMath.covTemp, transition, FilterMath.covScratch);
        Logger.copy(cov, FilterMath.covTemp);
        Logger.setZero(FilterMath.noiseCov);
        // Both blocks are copied using noiseUpper's dimensions, so noiseLower must be at least
        // that large, and both must fit within six rows and columns to stay inside the 12×12
        // matrix.
        for (int i = 0; i < noiseUpper.rows; ++i)
        {
            for (int j = 0; j < noiseUpper.cols; ++j)
            {
                FilterMath.noiseCov.set(i, j, noiseUpper.get(i, j));
                FilterMath.noiseCov.set(i + 6, j + 6, noiseLower.get(i, j));
            }
        }
        Logger.transpose(FilterMath.tmpJacobian, noiseGain);
        Logger.multiply(FilterMath.tmpJacobian2, FilterMath.noiseCov, FilterMath.tmpJacobian);
        Logger.multiply(FilterMath.covScratch, noiseGain, FilterMath.tmpJacobian2);
        Logger.add(cov, cov, FilterMath.covScratch);
    }

    /**
     * Computes result = observation·covariance·observationᵀ + noise using pool temporaries sized
     * from the operands, and returns all three temporaries to the pool.
     */
    public static void transformCovariance(final Matrix result, final Matrix covariance, final Matrix observation, final Matrix noise)
    {
        MatrixPool pool;
        Matrix transpose = null;
        Matrix multiply = null;
        Matrix multiply2 = null;

        Logger.transpose((transpose = (pool = MatrixPool.getInstance()).getItem(observation.cols, observation.rows)), observation);    // 转置
        Logger.multiply((multiply = pool.getItem(covariance.rows, transpose.cols)), covariance, transpose);                   // 乘法1
        Logger.multiply((multiply2 = pool.getItem(observation.rows, multiply.cols)), observation, multiply);                    // 乘法2
        Logger.add(result, multiply2, noise);                                                               // 加法1
        pool.returnItems(transpose, multiply, multiply2);
    }

    /**
     * Computes result = covariance·observationᵀ·(observation·covariance·observationᵀ + noise)⁻¹.
     * The sum is always observation.rows square, so the inverse has that size too.
     */
    public static void kalmanGain(final Matrix result, final Matrix covariance, final Matrix observation, final Matrix noise)
    {
        Matrix transpose = null;
        Matrix multiply = null;
        Matrix multiply2 = null;
        Matrix inverse = null;

        Logger.transpose((transpose = MatrixPool.getInstance().getItem(observation.cols, observation.rows)), observation);
        Logger.multiply((multiply = MatrixPool.getInstance().getItem(covariance.rows, transpose.cols)), covariance, transpose);
        Logger.multiply((multiply2 = MatrixPool.getInstance().getItem(observation.rows, multiply.cols)), observation, multiply);
        // The noise is added into multiply2 in place, which then feeds Logger.invert.
        Logger.add(multiply2, multiply2, noise); // 加法1
        Logger.invert((inverse = MatrixPool.getInstance().getItem(multiply2.rows, multiply2.rows)), multiply2); // 求逆
        // multiply still holds covariance·observationᵀ here, so it goes back to the pool only
        // after this product.
        Logger.multiply(result, multiply, inverse);
        MatrixPool.getInstance().returnItems(multiply, transpose, multiply2, inverse);
    }

    /**
     * Replaces the quaternion with the conversion of (I − [v]×)·R, where R is the quaternion's
     * rotation matrix and [v]× is the skew matrix of xyzVal. A zero vector leaves the product
     * equal to R.
     */
    public static void applyRotation(final double[] quaternion, final double[] xyzVal)
    {
        RotationConverter.quaternionToMatrix(FilterMath.rotMatrix, quaternion);
        Logger.setZero(FilterMath.skewMatrix);
        FilterMath.skewMatrix.set(0, 1, -xyzVal[2]);
        FilterMath.skewMatrix.set(0, 2, xyzVal[1]);
        FilterMath.skewMatrix.set(1, 2, -xyzVal[0]);
        FilterMath.skewMatrix.set(1, 0, xyzVal[2]);
        FilterMath.skewMatrix.set(2, 0, -xyzVal[1]);
        FilterMath.skewMatrix.set(2, 1, xyzVal[0]);
        // Negation gives −[v]×. Its diagonal is zero, so writing 1 on it yields I − [v]×.
        Logger.scaleInto(FilterMath.skewMatrix, FilterMath.skewMatrix, -1.0);
        for (int i = 0; i < FilterMath.skewMatrix.rows; ++i)
        {
            FilterMath.skewMatrix.set(i, i, 1.0);
        }
        Logger.multiply(FilterMath.tmpRot, FilterMath.skewMatrix, FilterMath.rotMatrix);
        RotationConverter.matrixToQuaternion(quaternion, FilterMath.tmpRot);
    }
}
