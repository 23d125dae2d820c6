package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorHubTest {
    @Test
    public void sensorsGiveActivityDataUntilTheLastListenerLeaves() {
        // Weights that make class 2 (vehicle, type 3) win as the mean acceleration grows.
        SvmClassifier.weights[1][0] = -1;
        SvmClassifier.weights[2][0] = -1;
        try {
            AppContext.init(RuntimeEnvironment.getApplication());
            SensorManager sensorManager = (SensorManager) AppContext.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadowOf(sensorManager).addSensor(accelerometer);
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
            List<ArData2> data = new ArrayList<>();
            PdrListener listener = data::add;
            SensorHub hub = SensorHub.getInstance(RuntimeEnvironment.getApplication());
            hub.addListener(listener);
            for (int i = 0; i < 192; i++) {
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{0.3f, 0.2f, 9.8f + (float) Math.sin(i)}).setTimestamp(i).build(), accelerometer);
            }
            // A window of 128 samples, then one every 64.
            assertEquals(2, data.size());
            assertEquals(3, data.get(0).getType());
            assertEquals(2, data.get(0).getRawActivity());
            assertTrue(data.get(0).getConfidence() > 0.9);

            hub.removeListener(listener);
            assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        } finally {
            SvmClassifier.weights[1][0] = 0;
            SvmClassifier.weights[2][0] = 0;
        }
    }
}
