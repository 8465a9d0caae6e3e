/*
 * Runs the step-counting and local-push services, the alarm receiver and the app's own start
 * against shadowed sensors, alarms, notifications and processes. walk pushes accelerometer events
 * through the sensor manager to whatever listener the counting service registered, so counts reach
 * the manager and its file. setUp shifts the default time zone so the local time reads near noon,
 * and tearDown restores it because the zone is process-wide. Started services are read back from
 * the application shadow in order, so tests clear that queue before the start they check.
 */
package me.garsavio.healthtool.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.garsavio.cardioface.camera.utilities.FileUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import me.garsavio.G7Annotation.Service.SV;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.algorithm.StepCounterService;
import me.garsavio.healthtool.steps.localpush.AlarmReceiver;
import me.garsavio.healthtool.steps.localpush.StepCounterLocalPushService;
import me.garsavio.healthtool.steps.manager.StepCounterManager;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * An accelerometer is added to the shadow sensor manager in setUp, so the counting service has
     * a sensor to register on.
     */
    private Sensor accelerometer;
    private TimeZone zone;

    /** The phone's clock reads about noon, whenever the test runs. */
    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // The offset is 12 minus the UTC hour, in hours. At 20:00 UTC the zone is UTC-8 and local
        // time reads 12. Minutes are kept, so the local time falls between 12:00 and 12:59. This
        // keeps day(0) fixed for the whole test, puts 21:00 later today, and puts 6:00 and 0:00
        // tomorrow.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3600000, "noon"));
        // Same reset as the screen tests: the broadcast manager's context and an empty history.
        new StepScreenTest().reset();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Fifty samples a second of a walk, the phone's z axis swinging at the given steps a second. */
    private void walk(int seconds, double stepsPerSecond) {
        for (int i = 0; i < seconds * 50; i++) {
            double t = i / 50.0;
            // Gravity plus a swing of 3 m/s² at the given rate.
            float z = (float) (SensorManager.GRAVITY_EARTH + 3 * Math.sin(2 * Math.PI * stepsPerSecond * t));
            // Timestamps are in nanoseconds, starting at one second and 20 ms apart.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, 0, z}).setTimestamp(1000000000L + i * 20000000L).build());
        }
    }

    private String nextService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void theServiceCountsAWalkThenRestsAndRestartsInTheBackground() {
        StepScreenTest.startCounting();
        // Clears any start caused by turning counting on, so the next started service is the one
        // SV starts.
        shadowOf(app).clearStartedServices();
        final List<String> heard = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("STEP_COUNTER_STEPS_CHANGED"));

        SV.startService(app, "step_counter");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(StepCounterService.class.getName(), start.getComponent().getClassName());
        // The shadow only records start intents, so the service is created and started by hand.
        Robolectric.buildService(StepCounterService.class, start).create().startCommand(0, 1);
        assertEquals(1, shadowOf(sensors).getListeners().size());

        walk(60, 2);
        int steps = StepCounterManager.sharedInstance().getStep(StepScreenTest.day(0));
        // Sixty seconds at two a second is 120 swings, and the count must land between 100 and
        // 125.
        assertTrue("steps " + steps, steps >= 100 && steps <= 125);
        assertTrue(FileUtility.getStringFromFile(FileUtility.getDataFile(StepCounterManager.STEP_COUNTER_FILE))
                .contains("\"step\":"));
        idle(1);
        // One STEP_COUNTER_STEPS_CHANGED broadcast is expected per counted step, delivered once
        // the looper runs.
        assertEquals(steps, heard.size());

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        // Reporting the app's process as cached makes the app look as if it is in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        processes.add(process);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        idle(5);
        idle(5);
        // After ten seconds in the background, the listener is removed and no start is queued yet.
        // A further minute brings the restart.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertNull(shadowOf(app).peekNextStartedService());
        idle(60);
        assertEquals(StepCounterService.class.getName(), nextService());
    }

    /** The app's start, as Android runs it in a new process, then the two services it asks for. */
    private StepCounterService startTheApp() {
        shadowOf(app).clearStartedServices();
        // onCreate is called by hand, as a new process would. It starts the push service first.
        app.onCreate();
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(StepCounterLocalPushService.class.getName(), push.getComponent().getClassName());
        // Running the push service is what starts the counting service.
        Robolectric.buildService(StepCounterLocalPushService.class, push).create().startCommand(0, 1);
        Intent counting = shadowOf(app).getNextStartedService();
        assertEquals(StepCounterService.class.getName(), counting.getComponent().getClassName());
        return Robolectric.buildService(StepCounterService.class, counting).create().startCommand(0, 1).get();
    }

    @Test
    public void theAppsStartSetsTheAlarmsAndCountsOnceCountingIsOn() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // With counting still paused, the counting service stops itself and only one alarm is set.
        assertTrue(shadowOf(startTheApp()).isStoppedBySelf());
        assertEquals(1, alarms.getScheduledAlarms().size());

        StepScreenTest.startCounting();
        startTheApp();
        // Once counting is on, the same start leaves three alarms scheduled and the service
        // listening to the accelerometer.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(1, shadowOf(sensors).getListeners().size());
        walk(10, 2);
        assertTrue(StepCounterManager.sharedInstance().getStep(StepScreenTest.day(0)) > 0);
    }

    @Test
    public void pausedCountingStopsTheService() {
        // Counting was never started, so the service stops at once without registering a listener.
        StepCounterService service = Robolectric.buildService(StepCounterService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void localPushSetsItsThreeAlarmsOnceAndStops() {
        StepScreenTest.startCounting();
        StepCounterLocalPushService service = Robolectric.buildService(StepCounterLocalPushService.class)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Set<Integer> hours = new HashSet<Integer>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            hours.add(at.get(Calendar.HOUR_OF_DAY));
            // The noon clock from setUp keeps all three alarm hours in the future.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
        // Collecting the hours in a set checks the three distinct hours whatever order the alarms
        // come in.
        assertEquals(new HashSet<Integer>(Arrays.asList(21, 6, 0)), hours);

        Robolectric.buildService(StepCounterLocalPushService.class).create().startCommand(0, 2);
        // Repeating the start with id 2 adds no alarms.
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void thePushShowsTheMessageAndItsTapOpensThatDay() {
        StepScreenTest.store(2500);
        StepScreenTest.startCounting();
        // The receiver is called directly with the push action, as the alarm would deliver it.
        new AlarmReceiver().onReceive(app, new Intent(StepCounterLocalPushService.ACTION_STEP_COUNTER_PUSH));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        String message = StepCounterManager.sharedInstance().getPushMessage(app);
        assertTrue(message.endsWith("走了2500步，点击查看热量消耗"));
        assertEquals(message, shadowOf(notification).getContentText().toString());
        assertEquals("健康助手", shadowOf(notification).getContentTitle().toString());

        // getSavedIntent returns the intent behind the PendingIntent, so the tap's target and date
        // extra can be checked without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StepCounterActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(StepScreenTest.day(0), tap.getStringExtra("date"));
        // Opening the activity with that intent lands on today's page.
        StepCounterActivity activity = Robolectric.buildActivity(StepCounterActivity.class, tap).setup().get();
        assertEquals("今天", ((TextView) activity.findViewById(R.id.stepcounter_tv_date)).getText().toString());
    }

    @Test
    public void startStopAlarmsAndBootStartTheServices() {
        shadowOf(app).clearStartedServices();
        new AlarmReceiver().onReceive(app, new Intent(StepCounterLocalPushService.ACTION_STEP_COUNTER_START_SERVICE));
        assertEquals(StepCounterService.class.getName(), nextService());
        // The stop action also goes through a start of the counting service.
        new AlarmReceiver().onReceive(app, new Intent(StepCounterLocalPushService.ACTION_STEP_COUNTER_STOP_SERVICE));
        assertEquals(StepCounterService.class.getName(), nextService());

        // setPackage makes the broadcast explicit to this app so its receivers get it. idle(1)
        // runs the delivery.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(1);
        // Boot starts the push service first, then the counting service.
        assertEquals(StepCounterLocalPushService.class.getName(), nextService());
        assertEquals(StepCounterService.class.getName(), nextService());
    }
}
