/*
 * Drives the heart-rate pipeline with synthetic camera frames from Frames. One test feeds
 * CardioGraphActivity through its camera shadow, one hosts a LightSensor in a bare container, and
 * one calls HeartReader and HeartRateDataAggregator directly. setUp lists a back and a front
 * camera before each test, because the activities open a camera while they are being set up.
 */
package com.garsavio.cardioface.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garsavio.cardioface.sensor.HeartRateDataAggregator;
import com.garsavio.cardioface.sensor.LightSensor;
import com.garsavio.cardioface.sensor.SensorCallback;
import com.garsavio.cardioface.sensor.reader.HeartReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import me.garsavio.healthtool.R;

@RunWith(RobolectricTestRunner.class)
public class CameraSensorTest {

    @Before
    public void setUp() {
        Frames.phone();
    }

    /** HeartReader times its peaks by the clock: frames come ten a second in real time. */
    @Test
    public void theGraphScreenAveragesThePulseAndPauseClearsIt() throws Exception {
        // setup() runs create, start and resume, so the activity has already opened its camera
        // when the field is read below.
        ActivityController<CardioGraphActivity> controller = Robolectric.buildActivity(CardioGraphActivity.class).setup();
        CardioGraphActivity activity = controller.get();
        // The private camera field is read by reflection only to reach its shadow, which is how
        // preview frames are injected.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        TextView rate = (TextView) activity.findViewById(R.id.bmp_info);
        long start = System.currentTimeMillis();
        // The loop stops as soon as the label carries the live-rate prefix, or after 30 s of wall
        // time. Each frame's t is the elapsed wall time in seconds, so the sine phase matches the
        // clock that HeartReader uses for peaks.
        while (!rate.getText().toString().startsWith("当前的心跳: ") && System.currentTimeMillis() - start < 30000) {
            shadowOf(camera).invokePreviewCallback(Frames.frame((System.currentTimeMillis() - start) / 1000.0, 72));
            Thread.sleep(100);
        }
        // If the 30 s ran out before the prefix appeared, this parse throws and the test errors
        // instead of passing.
        int bpm = Integer.parseInt(rate.getText().toString().substring("当前的心跳: ".length()));
        // With a tolerance of 4, any reading from 68 to 76 passes for the 72 bpm input.
        assertTrue("bpm " + bpm, Math.abs(bpm - 72) <= 4);

        // Pausing must do two things at once: reset the aggregator's average to 0 and release the
        // camera.
        controller.pause();
        HeartRateDataAggregator aggregator = ReflectionHelpers.getField(activity, "mAggregator");
        assertEquals(0, aggregator.getAverageBPM());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void theLightSensorFeedsItsCallbackAndStopReleasesTheCamera() throws Exception {
        // An AtomicInteger is used because the anonymous callback can only capture a final
        // reference, and the counter must still be updatable through it.
        final AtomicInteger updates = new AtomicInteger();
        SensorCallback callback = new SensorCallback() {
            public void onSensorError(String error) {}
            public void onSensorHideMessage() {}
            public void onSensorMessage(int messageResId) {}
            public void onSensorTick() {}
            public void onSensorUpdate(int averageBPM, int totalFrames, int totalPeaks, float accuracy) {
                updates.incrementAndGet();
            }
        };
        // The activity is only created, not resumed. It serves as the Context and host for the
        // sensor.
        CardioGraphActivity host = Robolectric.buildActivity(CardioGraphActivity.class).create().get();
        FrameLayout container = new FrameLayout(host);
        LightSensor sensor = new LightSensor(host, callback, container);
        assertTrue(sensor.start());
        // The wait lasts at most 100 × 20 ms = 2 s. The sensor's view appears only once the main
        // looper runs, so each pass idles the looper before checking again.
        for (int i = 0; i < 100 && container.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(sensor.isRunning());
        SurfaceView surface = (SurfaceView) container.getChildAt(0);
        // Robolectric's fake surface holder never fires surfaceCreated on its own. The test calls
        // every registered callback itself so the sensor can start its preview.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(sensor, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Forty frames cover t = 0 to 3.9 s and are handed over back to back, with no clock
        // pacing. Only the fact that onSensorUpdate fired is checked, not its values.
        for (int i = 0; i < 40; i++) {
            shadowOf(camera).invokePreviewCallback(Frames.frame(i / 10.0, 72));
        }
        assertTrue(updates.get() > 0);

        assertTrue(sensor.stop());
        // The test polls for up to 2 s because isRunning may still be true right after stop()
        // returns.
        for (int i = 0; i < 100 && sensor.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    /** The reader asks for the finger on dark frames; the aggregator keeps the best accuracy and 0 clears it. */
    @Test
    public void readerAndAggregatorRules() {
        final StringBuilder events = new StringBuilder();
        HeartReader reader = new HeartReader(new SensorCallback() {
            public void onSensorError(String error) {}
            public void onSensorHideMessage() { events.append("hide "); }
            public void onSensorMessage(int messageResId) { events.append(messageResId == R.string.message_finger ? "finger " : "? "); }
            public void onSensorTick() {}
            public void onSensorUpdate(int averageBPM, int totalFrames, int totalPeaks, float accuracy) {}
        });
        // A zeroed NV21 buffer has luma 0, which makes it a dark frame. Two dark frames in a row
        // must produce only one finger message, and the pulsing frame that follows must produce a
        // hide.
        reader.pushData(new byte[Frames.WIDTH * Frames.HEIGHT * 3 / 2], Frames.WIDTH, Frames.HEIGHT);
        reader.pushData(new byte[Frames.WIDTH * Frames.HEIGHT * 3 / 2], Frames.WIDTH, Frames.HEIGHT);
        reader.pushData(Frames.frame(0, 72), Frames.WIDTH, Frames.HEIGHT);
        assertEquals("finger hide ", events.toString());

        HeartRateDataAggregator aggregator = new HeartRateDataAggregator();
        // The check runs before each add, so the average must stay 0 until ten values have
        // arrived.
        for (int i = 0; i < 10; i++) {
            assertEquals(0, aggregator.getAverageBPM());
            aggregator.addValue(70 + i % 5, 1f);
        }
        // The ten values are 70, 71, 72, 73, 74, repeated twice. They sum to 720, and 720 / 10 =
        // 72.
        assertEquals(72, aggregator.getAverageBPM());
        // A reading with lower accuracy (0.5) leaves the average at 72. A value of 0 then clears
        // it back to 0.
        aggregator.addValue(90, 0.5f);
        assertEquals(72, aggregator.getAverageBPM());
        aggregator.addValue(0, 1f);
        assertEquals(0, aggregator.getAverageBPM());
    }
}
