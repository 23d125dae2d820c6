/*
 * Estimates three rotation angles (a, b, c, in radians) that turn each stored 3-component sample
 * so that its rotated x matches the sample's fourth value and its rotated y and z come out near
 * zero. An AngleSearchTask run reads the calibrator's samples and lastAngle. It scans the third
 * angle for a start point, refines it with Levenberg-Marquardt steps driven by computeResiduals
 * and computeJacobian, and gates the result on per-axis errors from computeAbsResiduals. An
 * accepted result is published to the static installAngle and installAngleError, which all
 * instances share. reset clears both of them along with the samples and lastAngle.
 */
package app.ar.classify;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class InstallAngleCalibrator {

    /**
     * Error recorded with the current installAngle. After reset it is Double.MAX_VALUE, so any
     * later comparison against it favours the new result.
     */
    public static volatile double installAngleError;
    /**
     * Holds a, b and c, or null until a run passes every check. Each update assigns a freshly
     * built array rather than writing into the old one.
     */
    public static volatile double[] installAngle;

    /**
     * Sets the number of sample rows, the upper bound on the size a task uses, and the numerator
     * of the acceptance threshold in run.
     */
    int sampleCount = 200;
    /**
     * sample speeds, four values per sample
     */
    double[][] samples = new double[sampleCount][4];
    int count;
    double accumulated;
    boolean ready;
    /**
     * Set at the start of a task's run and cleared in its finally block, so it drops back to false
     * after an early return or a thrown error too.
     */
    AtomicBoolean running = new AtomicBoolean(false);

    /**
     * These scratch 3x3 matrices belong to the calibrator and are overwritten by every iteration
     * of every run.
     */
    Matrix dampedMatrix = new Matrix(3, 3);
    Matrix normalMatrix = new Matrix(3, 3);
    Matrix identity = new Matrix(3, 3);
    Matrix inverse = new Matrix(3, 3);

    /**
     * Also sets the spacing of the restart points used when a step leaves the [0, 2π] box.
     */
    int maxIterations = 100;
    /**
     * Start point for the search. While it is null, run produces no result and leaves installAngle
     * untouched.
     */
    double[] lastAngle;

    public InstallAngleCalibrator() {
        reset();
    }

    /**
     * Because installAngle and installAngleError are static, a reset on any instance clears the
     * shared result for all of them.
     */
    public final void reset() {
        if (Logger.isLoggable()) {
            Logger.log(Log.DEBUG, "EvaInsAng", "reset()", null);
        }
        count = 0;
        accumulated = 0;
        ready = false;
        // Zeroing the samples matters because every residual function reads rows starting from
        // index 0.
        ArrayUtils.zeroAll(samples);
        installAngle = null;
        lastAngle = null;
        installAngleError = Double.MAX_VALUE;
        running.set(false);
    }

    // 每个样本三个分量残差的绝对值之和
    final static void computeResiduals(double[] residuals, double[] x, double[][] samples) {
        // a, b and c act as rotations about X, Y and Z. The rows below are those of
        // Rz(c)·Ry(b)·Rx(a) applied to (sampleX, sampleY, sampleZ).
        final double a = x[0];
        final double b = x[1];
        final double c = x[2];
        final double sinA = Math.sin(a);
        final double cosA = Math.cos(a);
        final double sinB = Math.sin(b);
        final double cosB = Math.cos(b);
        final double sinC = Math.sin(c);
        final double cosC = Math.cos(c);
        // The loop length comes from the residuals array, so the caller chooses how many leading
        // sample rows count by the buffer it passes in.
        for (int i = 0; i < residuals.length; i++) {
            double[] sampleArray = samples[i];
            double sampleX = sampleArray[0];
            double sampleY = sampleArray[1];
            double sampleZ = sampleArray[2];
            double sampleD = sampleArray[3];
            // The first rotated component is compared against the sample's fourth value; the other
            // two are compared against zero.
            double residual0 = (cosC * cosB * sampleX + (-sinC * cosA + cosC * sinB * sinA)
                    * sampleY + (sinC * sinA + cosC * sinB * cosA) * sampleZ) - sampleD;
            double residual1 = (sinC * cosB * sampleX + (cosC * cosA + sinC * sinB * sinA)
                    * sampleY + (-cosC * sinA + sinC * sinB * cosA) * sampleZ);
            double residual2 = (-sinB * sampleX + cosB * sinA * sampleY + cosB * cosA * sampleZ);
            // The per-sample error is an L1 sum. For example, component residuals of 0.3, -0.1 and
            // 0.2 give 0.6.
            residuals[i] = Math.abs(residual0) + Math.abs(residual1) + Math.abs(residual2);
        }
    }

    /**
     * Uses the same model as computeResiduals but keeps the three absolute components in separate
     * arrays, so run can check each axis on its own.
     */
    final static void computeAbsResiduals(double[] residuals0, double[] residuals1, double[] residuals2,
                                          double[] x, double[][] samples) {
        final double a = x[0];
        final double b = x[1];
        final double c = x[2];
        final double sinA = Math.sin(a);
        final double cosA = Math.cos(a);
        final double sinB = Math.sin(b);
        final double cosB = Math.cos(b);
        final double sinC = Math.sin(c);
        final double cosC = Math.cos(c);
        for (int i = 0; i < residuals0.length; i++) {
            double[] sampleArray = samples[i];
            double sampleX = sampleArray[0];
            double sampleY = sampleArray[1];
            double sampleZ = sampleArray[2];
            double sampleD = sampleArray[3];
            double residual0 = (cosC * cosB * sampleX + (-sinC * cosA + cosC * sinB * sinA)
                    * sampleY + (sinC * sinA + cosC * sinB * cosA) * sampleZ) - sampleD;
            double residual1 = (sinC * cosB * sampleX + (cosC * cosA + sinC * sinB * sinA)
                    * sampleY + (-cosC * sinA + sinC * sinB * cosA) * sampleZ);
            double residual2 = (-sinB * sampleX + cosB * sinA * sampleY + cosB * cosA * sampleZ);
            double absRes0 = Math.abs(residual0);
            double absRes1 = Math.abs(residual1);
            double absRes2 = Math.abs(residual2);
            residuals0[i] = absRes0;
            residuals1[i] = absRes1;
            residuals2[i] = absRes2;
        }
    }

    // 残差对三个角度的偏导数
    final static void computeJacobian(double[][] jacobian, double[] x, double[][] samples) {
        final double a = x[0];
        final double b = x[1];
        final double c = x[2];
        final double sinA = Math.sin(a);
        final double cosA = Math.cos(a);
        final double sinB = Math.sin(b);
        final double cosB = Math.cos(b);
        final double sinC = Math.sin(c);
        final double cosC = Math.cos(c);
        for (int i = 0; i < jacobian.length; i++) {
            double[] sampleArray = samples[i];
            double sampleX = sampleArray[0];
            double sampleY = sampleArray[1];
            double sampleZ = sampleArray[2];
            double sampleD = sampleArray[3];

            // v4 equals residual0, v2 equals residual1 and v5 equals residual2. Each v/|v| factor
            // is the sign of the derivative of that absolute value, and de0 is the derivative of
            // the L1 sum with respect to a.
            double v1 = sinB * sinC * cosA - cosC * sinA;
            double v2 = sampleY * (sinB * sinC * sinA + cosC * cosA) +
                    sampleZ * v1 + sampleX * cosB * sinC;
            double v3 = sinC * sinA + sinB * cosC * cosA;
            double v4 = sampleZ * v3 + sampleY *
                    (sinB * cosC * sinA - sinC * cosA) + sampleX * cosB * cosC - sampleD;
            double v5 = sampleY * cosB * sinA + sampleZ * cosB * cosA - sampleX * sinB;
            double de0 = (sampleZ * (-sinB * sinC * sinA - cosC * cosA) + sampleY * v1) * v2 / Math.abs(v2)
                    + (sampleY * v3 + sampleZ *
                    (sinC * cosA - sinB * cosC * sinA)) * v4 / Math.abs(v4)
                    + v5 * (sampleY * cosB * cosA - sampleZ * cosB * sinA) / Math.abs(v5);
            // For b, v7 is residual0 and v6 is residual1, while v8 is the negated residual2. The
            // chain rule through the absolute values proceeds as it does for a.
            double v6 = sampleY * (sinA * sinC * sinB + cosA * cosC)
                    + sampleZ * (cosA * sinC * sinB - sinA * cosC) + sampleX * sinC * cosB;
            double v7 = sampleY * (sinA * cosC * sinB - cosA * sinC)
                    + sampleZ * (cosA * cosC * sinB + sinA * sinC) + sampleX * cosC * cosB - sampleD;
            double v8 = sampleX * sinB - sampleY * sinA * cosB - sampleZ * cosA * cosB;
            double de1 = (-sampleX * sinC * sinB + sampleY * sinA * sinC * cosB + sampleZ * cosA * sinC * cosB)
                    * v6 / Math.abs(v6) + (-sampleX * cosC * sinB + sampleY * sinA * cosC * cosB +
                    sampleZ * cosA * cosC * cosB) * v7 / Math.abs(v7)
                    + v8 * (sampleY * sinA * sinB + sampleZ * cosA * sinB + sampleX * cosB) / Math.abs(v8);
            // The derivative with respect to c has only two terms, because the third rotated
            // component does not depend on c.
            double v9 = sampleZ * (sinA * sinC + cosA * sinB * cosC) + sampleY *
                    (sinA * sinB * cosC - cosA * sinC) + sampleX * cosB * cosC;
            double v10 = sampleY * (sinA * sinB * sinC + cosA * cosC)
                    + sampleZ * (cosA * sinB * sinC - sinA * cosC) + sampleX * cosB * sinC;
            double de2 = v9 * v10 / Math.abs(v10) + (v9 - sampleD) * (sampleY *
                    (-sinA * sinB * sinC - cosA * cosC) + sampleZ * (sinA * cosC -
                    cosA * sinB * sinC) - sampleX * cosB * sinC) / Math.abs(v9 - sampleD);

            jacobian[i][0] = de0;
            jacobian[i][1] = de1;
            jacobian[i][2] = de2;
        }
    }

    /**
     * This is a non-static inner class, so each run reads and writes the enclosing calibrator's
     * samples, matrices and lastAngle.
     */
    final class AngleSearchTask implements Runnable {
        private int sampleLimit;
        /**
         * A one-element array that carries the best RMS from the search to the publish step at the
         * end of run.
         */
        private double[] bestError = new double[1];

        public AngleSearchTask(int sampleLimit) {
            this.sampleLimit = sampleLimit;
        }

        @Override
        public final void run() {
            double[] x = null;
            try {
                running.set(true);
                // The size is capped at sampleCount. For example, a limit of 350 uses 200 rows,
                // while a limit of 120 uses the first 120.
                int sampleSize = sampleLimit >= sampleCount ?
                        sampleCount : sampleLimit;
                // 求解安装角度
                if (lastAngle != null) {
                    DoubleArrayPool bufferPool = DoubleArrayPool.getInstance();

                    double[] tempX = bufferPool.getBuffer(3);
                    System.arraycopy(lastAngle, 0, tempX, 0, 3);
                    double[] residual = bufferPool.getBuffer(sampleSize);
                    computeResiduals(residual, tempX, samples);
                    // This is the RMS of the per-sample L1 errors at lastAngle itself, which
                    // serves as the baseline for the scan below.
                    double minError = Math.sqrt(Logger.dot(residual, residual) / residual.length);
                    double[] startPoint = bufferPool.getBuffer(3);
                    System.arraycopy(lastAngle, 0, startPoint, 0, 3);
                    // 在(0, 2π)内枚举第三个角度的初始值
                    for (int j = 1; j < 100; j++) {
                        // a and b stay at lastAngle while c steps from 2π/100 to 2π·99/100. tempX
                        // keeps the lowest-error point, including lastAngle itself.
                        startPoint[2] = (2 * Math.PI * j) / 100;
                        computeResiduals(residual, startPoint, samples);
                        double error = Math.sqrt(Logger.dot(residual, residual) / residual.length);
                        if (error < minError) {
                            System.arraycopy(startPoint, 0, tempX, 0, 3);
                            minError = error;
                        }
                    }
                    bufferPool.returnBuffers(residual, startPoint);
                    double initialError = minError;
                    if (Logger.isLoggable()) {
                        Logger.log(Log.DEBUG, "EvaInsAng", "calculateInstallAngle - initialError:" +
                                initialError + ",init random angle:" + ArrayUtils.toString(tempX, 8, true), null);
                    }
                    // The run gives up when even the best start point has an RMS above 5. By this
                    // point residual and startPoint have already been returned to the pool, so
                    // only tempX remains to return.
                    if (initialError > 5) {
                        bufferPool.returnBuffer(tempX);
                        return;
                    }
                    final int residualCount = sampleSize;
                    double[] residuals = bufferPool.getBuffer(residualCount);
                    double[] residualsUpsilon = bufferPool.getBuffer(residualCount);
                    Matrix jacobian = MatrixPool.getInstance().getItem(residualCount, 3);
                    double[][] jacobianMatrix = jacobian.data;
                    double[] gradientVector = bufferPool.getBuffer(tempX.length);
                    double[] hStep = bufferPool.getBuffer(tempX.length);

                    computeResiduals(residuals, tempX, samples);
                    double sseKMinus1 = Math.sqrt(Logger.dot(residuals, residuals) / residuals.length);
                    // v is the damping factor. Starting at 100 makes the first steps short and
                    // gradient-like.
                    double v = 100;
                    double bestSse = sseKMinus1;

                    // bestX is allocated directly rather than taken from the pool. This lets it
                    // outlive the buffer return below and become installAngle.
                    double[] bestX = new double[tempX.length];
                    double[] xUpsilon = bufferPool.getBuffer(tempX.length);

                    System.arraycopy(tempX, 0, bestX, 0, tempX.length);

                    // Levenberg-Marquardt 迭代
                    LuDecomposition kf = LuDecomposition.obtain(3);
                    for (int i = 0; i < maxIterations; i++) {
                        // The Jacobian and residuals must be evaluated at the same tempX, because
                        // the gradient below combines them.
                        computeJacobian(jacobianMatrix, tempX, samples);
                        computeResiduals(residuals, tempX, samples);

                        // Both matrices are cleared each pass because only their diagonals are set
                        // below and Logger.add sums into dampedMatrix. Off-diagonal terms from the
                        // previous pass would otherwise accumulate.
                        Logger.setZero(dampedMatrix);
                        Logger.setZero(identity);

                        for (int j = 0; j < 3; j++) {
                            for (int k = 0; k < 3; k++) {
                                double value = 0;
                                for (int t = 0, len = jacobianMatrix.length; t < len; t++) {
                                    value += jacobianMatrix[t][j] * jacobianMatrix[t][k];
                                }
                                // normalMatrix ends up as JᵀJ, a symmetric 3x3 matrix built over
                                // the sampleSize rows.
                                normalMatrix.set(j, k, value);
                            }
                            // Damping is v times the diagonal of JᵀJ, and Logger.add then adds
                            // the full JᵀJ. v always stays between 10 and 100.
                            dampedMatrix.set(j, j, v * normalMatrix.get(j, j));
                            identity.set(j, j, 1);
                            // The gradient entry is cleared before it is summed, because the
                            // pooled buffer still holds last pass's values, which are also
                            // overwritten by the reuse below.
                            gradientVector[j] = 0;
                            for (int t = 0; t < residuals.length; t++) {
                                gradientVector[j] += jacobianMatrix[t][j] * residuals[t];
                            }
                        }

                        Logger.add(dampedMatrix, dampedMatrix,
                                normalMatrix);

                        // Solving against identity is what lets inverse act
                        // as the inverse of the damped matrix in the step below.
                        kf.decompose(dampedMatrix);
                        kf.solve(inverse, identity);

                        for (int i2 = 0; i2 < inverse.rows; i2++) {
                            // The step is h = -(damped matrix)⁻¹ · Jᵀr, computed row by row using
                            // the explicit inverse.
                            hStep[i2] = -Logger.dot(inverse.data[i2], gradientVector);
                        }

                        Logger.addVectors(xUpsilon, tempX, hStep);
                        computeResiduals(residualsUpsilon, xUpsilon, samples);
                        double sseKHat = Math.sqrt(Logger.dot(residualsUpsilon, residualsUpsilon)
                                / residualsUpsilon.length);

                        final int gradientVectorDim = 3;
                        // gᵀh is the linear part of the predicted change. gradientVector is reused
                        // twice after this line, so g is only valid up to here.
                        double deltaSse = Logger.dot(gradientVector, hStep);
                        for (int m = 0; m < gradientVectorDim; m++) {
                            gradientVector[m] = Logger.dot(normalMatrix.data[m], hStep);
                        }
                        // deltaLvm is the negated quadratic model change gᵀh + ½hᵀJᵀJh. It is used
                        // only to decide whether a step that leaves the box triggers a restart.
                        double deltaLvm = -(deltaSse + 0.5 * Logger.dot(gradientVector, hStep));
                        for (int m = 0; m < gradientVectorDim; m++) {
                            gradientVector[m] = Logger.dot(dampedMatrix.data[m], hStep);
                            // After this loop, gradientVector holds (damped matrix + v·I)·h, the
                            // denominator term for rho.
                            gradientVector[m] += v * hStep[m];
                        }
                        // The numerator is an absolute value, so a step that raises the error can
                        // still pass. bestSse and bestX keep the lowest point seen.
                        double rho = Math.abs(sseKMinus1 * sseKMinus1 - sseKHat * sseKHat) /
                                (2 * Logger.dot(gradientVector, hStep));

                        // A step is rejected if any angle falls outside [0, 2π], whatever its rho.
                        boolean out = xUpsilon[0] < 0 || xUpsilon[0] > 2 * Math.PI ||
                                xUpsilon[1] < 0 || xUpsilon[1] > 2 * Math.PI ||
                                xUpsilon[2] < 0 || xUpsilon[2] > 2 * Math.PI;
                        if (rho > 1e-4 && !out) {
                            // On an accepted step, damping shrinks fourfold down to a floor of 10,
                            // for example 100 → 25 → 10.
                            v = Math.max(v / 4, 10);
                            sseKMinus1 = sseKHat;
                            tempX[0] = xUpsilon[0];
                            tempX[1] = xUpsilon[1];
                            tempX[2] = xUpsilon[2];
                            // The current point may later drift to a worse error, but bestX keeps
                            // the lowest RMS seen so far.
                            if (sseKMinus1 < bestSse) {
                                bestSse = sseKMinus1;
                                System.arraycopy(tempX, 0, bestX, 0, bestX.length);
                            }
                        } else {
                            if (out) {
                                v = 100;
                                if (deltaLvm > 1) {
                                    // A restart moves to a grid point. For example, at i = 25 with
                                    // 100 iterations the point is (π/2, 3π/2, 1.25π).
                                    tempX[0] = (2 * Math.PI * i) / maxIterations;
                                    tempX[1] = (2 * Math.PI * (maxIterations - i)) / maxIterations;
                                    tempX[2] = (2 * Math.PI * (maxIterations + i)) / maxIterations / 2.0;
                                }
                            } else {
                                // Damping grows fivefold up to 100, for example 10 → 50 → 100.
                                v = Math.min(5 * v, 100);
                            }
                        }
                    }
                    LuDecomposition.recycle(kf);

                    if (Logger.isLoggable()) {
                        Logger.log("EvaInsAng", "mSampleSpeed:" + ArrayUtils.toNestedString(samples, 8));
                        Logger.log("EvaInsAng", "minError:" + bestSse);
                        Logger.log("EvaInsAng", "bestParams:" + ArrayUtils.toString(bestX, 8, true));
                    }

                    // bestX is not part of this return, so it stays valid for the checks and
                    // publication below.
                    bufferPool.returnBuffers(tempX, xUpsilon, gradientVector, hStep,
                            residuals, residualsUpsilon);
                    MatrixPool.getInstance().returnItem(jacobian);

                    double[] errorF = bufferPool.getBuffer(sampleSize);
                    double[] errorL = bufferPool.getBuffer(sampleSize);
                    double[] errorV = bufferPool.getBuffer(sampleSize);
                    computeAbsResiduals(errorF, errorL, errorV, bestX, samples);
                    // The RMS is taken per axis over the rows, each from its own absolute residual
                    // component at bestX.
                    double errorFMean = Math.sqrt(Logger.dot(errorF, errorF) / errorF.length);
                    double errorLMean = Math.sqrt(Logger.dot(errorL, errorL) / errorL.length);
                    double errorVMean = Math.sqrt(Logger.dot(errorV, errorV) / errorV.length);
                    bufferPool.returnBuffers(errorF, errorL, errorV);
                    // The threshold loosens as fewer rows are used. With 200 rows it is 1.0, and
                    // with 100 rows it is 2.0.
                    double errRate = 1d * sampleCount / sampleSize;

                    if (Logger.isLoggable()) {
                        Logger.log(Log.DEBUG, "EvaInsAng", "errorFLV:" + errorFMean + "," + errorLMean +
                                "," + errorVMean + ";thresholdErr:" + errRate, null);
                    }

                    // All three axes must pass. Otherwise x stays null and nothing is published.
                    if (errorFMean < errRate && errorLMean < errRate && errorVMean < errRate) {
                        bestError[0] = bestSse;
                        x = bestX;
                    }

                } else {
                    x = null;
                }

                if (x == null) {
                    return;
                }

                // The first accepted result is stored without comparison, together with its error.
                if (installAngle == null) {
                    installAngle = x;
                    installAngleError = bestError[0];
                    Logger.info("VDR", String.format(Locale.ENGLISH, "install angle first:%s,%.2f",
                            ArrayUtils.toString(installAngle, 6, true), installAngleError));
                } else {
                    DoubleArrayPool bufferPool = DoubleArrayPool.getInstance();

                    double[] residual = bufferPool.getBuffer(sampleSize);
                    computeResiduals(residual, installAngle, samples);
                    // This is the RMS of the stored angle measured on the current samples.
                    double error = Math.sqrt(Logger.dot(residual, residual) / residual.length);
                    bufferPool.returnBuffers(residual);
                    // 新解误差更小,或旧角度在当前样本上的误差明显变大时才更新
                    if (bestError[0] < installAngleError || (error > 1.414 * installAngleError)) {
                        installAngle = x;
                        installAngleError = bestError[0];
                        Logger.info("VDR", String.format(Locale.ENGLISH, "install angle update:%s,%.2f",
                                ArrayUtils.toString(installAngle, 6, true), installAngleError));
                    }
                }
            } catch (Throwable t) {
                // Any throwable clears the published angle but leaves installAngleError as it was.
                installAngle = null;
                if (Logger.isLoggable()) {
                    Logger.logError("EvaInsAng", "cal ins ang error.", t);
                }
            } finally {
                // This runs on every exit path, including the early returns inside try.
                running.set(false);
            }
        }
    }

}
