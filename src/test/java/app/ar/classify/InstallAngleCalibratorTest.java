/*
 * Checks that the installation-angle search recovers a known mounting. A vehicle-to-device
 * rotation is built from the angles 0.1, 0.15 and 1.0. Each sample is filled with that rotation's
 * first column times a speed, plus the speed itself. One AngleSearchTask then runs, and every
 * residual of the fitted static installAngle must be within 0.05.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's mounting angle fitted from velocity samples. */
@RunWith(RobolectricTestRunner.class)
public class InstallAngleCalibratorTest {

    @Test
    public void installAngleFitMapsDeviceVelocityOntoTheCarsAxis() {
        InstallAngleCalibrator calibrator = new InstallAngleCalibrator();
        Matrix vehicleToDevice = new Matrix(3, 3);
        RotationConverter.setRotationFromAngles(vehicleToDevice, new double[]{0.1, 0.15, 1.0});
        for (int i = 0; i < calibrator.sampleCount; i++) {
            // Speeds cycle from 5 to 14, so the samples differ in magnitude.
            double speed = 5 + i % 10;
            for (int j = 0; j < 3; j++) {
                calibrator.samples[i][j] = vehicleToDevice.get(j, 0) * speed;
            }
            calibrator.samples[i][3] = speed;
        }
        calibrator.lastAngle = new double[3];
        calibrator.new AngleSearchTask(calibrator.sampleCount).run();

        double[] residuals = new double[calibrator.sampleCount];
        InstallAngleCalibrator.computeResiduals(residuals, InstallAngleCalibrator.installAngle, calibrator.samples);
        for (double r : residuals) {
            assertEquals(0.0, r, 0.05);
        }
    }
}
