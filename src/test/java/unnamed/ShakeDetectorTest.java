package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    @Test
    public void reportsLightReadingsAtMostOncePerInterval() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ShakeDetector detector = new ShakeDetector(context);
        List<Float> seen = new ArrayList<>();
        detector.setListener(new ShakeDetector.Listener() {
            @Override public void onThresholdCrossed(boolean fromHighToLow, float value) { seen.add(value); }
        });
        detector.start();
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(detector.sensor).setValues(new float[] {120f}).build();
        detector.onSensorChanged(event);
        detector.onSensorChanged(event);
        assertEquals(1, seen.size());
    }
}
