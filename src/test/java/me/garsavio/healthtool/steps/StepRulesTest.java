/*
 * Checks the step manager's rules on stored history: push messages, streak and record lookups, the
 * share of people beaten, calories, and how recorded steps are saved and rolled over to a new day.
 * It also feeds the pedometer and low-pass filter synthetic sine signals and checks their counts,
 * peaks and rate. History is written with StepScreenTest.store, which clears the manager
 * singleton, so manager() reloads the file on its first call after each store.
 */
package me.garsavio.healthtool.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garsavio.cardioface.camera.utilities.FileUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import me.garsavio.healthtool.steps.algorithm.pedometer.GarsavioPedometer;
import me.garsavio.healthtool.steps.algorithm.pedometer.LowpassFilter;
import me.garsavio.healthtool.steps.algorithm.pedometer.PeakInfo;
import me.garsavio.healthtool.steps.algorithm.pedometer.StepCounter;
import me.garsavio.healthtool.steps.manager.StepCounterData;
import me.garsavio.healthtool.steps.manager.StepCounterManager;

/** The rules the step screens, the service and the push rest on. */
@RunWith(RobolectricTestRunner.class)
public class StepRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Reuses the screen test's reset, which points the broadcast manager at this test's
        // application and stores an empty history.
        new StepScreenTest().reset();
    }

    private static StepCounterManager manager() {
        return StepCounterManager.sharedInstance();
    }

    @Test
    public void streaksRecordsAndTheirPushMessages() {
        StepScreenTest.store(6000, 4000, 5000);
        // Today's 5000 follows a best of 6000, so it is no new record, and the message names the
        // 5000 mark.
        assertEquals("太棒了，今天步行超过了5000步", manager().getPushMessage(app));

        StepScreenTest.store(5000, 4999);
        // 4999 falls one short of 5000, so the message reports today's count instead.
        assertTrue(manager().getPushMessage(app).endsWith("走了4999步，点击查看热量消耗"));

        StepScreenTest.store(5000, 4000, 5000, 5000, 5000);
        assertNull(manager().getPreviousRecordDate(false, app));
        // Only the last three days reach 5000, so the streak is 3.
        assertEquals("连续第3天步行超过5000步了，持续5天有惊喜哦", manager().getPushMessage(app));
        assertEquals(3, manager().getDayOf5000(true, app));
        // The second call with true returns 0, so passing true uses up the streak once it has been
        // read.
        assertEquals(0, manager().getDayOf5000(true, app));

        StepScreenTest.store(4000, 5000);
        // 5000 over the previous best of 4000 is the 25.0% rise the message names.
        assertEquals("今天创造了5000步的新纪录，提高25.0%", manager().getPushMessage(app));
        assertEquals(StepScreenTest.day(-1), manager().getPreviousRecordDate(true, app));
        // As with the streak, passing true hands out the record date once, and null after that.
        assertNull(manager().getPreviousRecordDate(true, app));

        // On empty data there is no previous best, and the date index is 0.
        assertNull(new StepCounterData().getPreviousMaxStepsInfo(StepScreenTest.day(0)));
        assertEquals(0, new StepCounterData().getDateIndex(StepScreenTest.day(0)));
    }

    @Test
    public void shareBeatenAndCalories() {
        // Each one-day history is compared with its expected share within 0.01. For example, 2500
        // steps gives 50%.
        int[] steps = {10, 2000, 2500, 3000, 100000};
        float[] beaten = {0f, 4.08f, 50f, 61.06f, 99.9f};
        for (int i = 0; i < steps.length; i++) {
            StepScreenTest.store(steps[i]);
            assertEquals(beaten[i], manager().getDefeat(StepScreenTest.day(0)), 0.01f);
        }
        StepScreenTest.store(10000);
        manager().setGender(GenderType.Male, app);
        manager().setHeight(170, app);
        manager().setWeight(70, app);
        assertEquals(396, manager().getCalories(StepScreenTest.day(0), app));
        assertEquals(3.41f, manager().getCalorieRiceAmount(StepScreenTest.day(0), app), 0.01f);
        manager().setGender(GenderType.Female, app);
        // The same steps and body give 336 for female against 396 for male.
        assertEquals(336, manager().getCalories(StepScreenTest.day(0), app));
    }

    /** The first step is written at once, later ones within ten seconds stay in memory; a new day starts its own count. */
    @Test
    public void recordingStepsWritesAtMostEveryTenSecondsAndRollsOverAtMidnight() {
        StepScreenTest.store(100, 40);
        manager().addRecordStep(app);
        manager().addRecordStep(app);
        assertEquals(42, manager().getStep(StepScreenTest.day(0)));
        String saved = FileUtility.getStringFromFile(FileUtility.getDataFile(StepCounterManager.STEP_COUNTER_FILE));
        // The file holds 41, not 42, so only the first of the two calls was written.
        assertTrue(saved.contains("\"step\":41"));

        // Pointing the current date at yesterday makes the next recorded step a day change.
        ReflectionHelpers.setField(manager(), "mCurrentDate", StepScreenTest.day(-1));
        manager().addRecordStep(app);
        assertEquals(42, manager().getStep(StepScreenTest.day(-1)));
        // The 42 held in memory ends up under yesterday, replacing its stored 100, and today goes
        // on from 42 to 43.
        assertEquals(43, manager().getStep(StepScreenTest.day(0)));
    }

    /**
     * Sends 50 samples a second, 20 ms apart from the start time, of a z-axis sine with amplitude
     * 0.2, and returns the total count so far. t restarts at 0 on each call, so each call's first
     * crest comes a quarter period after its start.
     */
    private static int feed(GarsavioPedometer pedometer, long from, double seconds, double stepsPerSecond) {
        for (int i = 0; i < seconds * 50; i++) {
            double t = i / 50.0;
            pedometer.onAccelerometerChanged(from + i * 20, 0, 0, 0, (float) (0.2 * Math.sin(2 * Math.PI * stepsPerSecond * t)));
        }
        return pedometer.getStepCount();
    }

    /** Walking mode counts nothing until four peaks come less than two seconds apart, then all four. */
    @Test
    public void thePedometerCountsOnlySustainedWalking() {
        GarsavioPedometer pedometer = new GarsavioPedometer();
        pedometer.setUseWalkingMode(true);
        final int[] credited = {0};
        pedometer.setStepListener(new StepCounter.StepListener() {
            public void onStep(PeakInfo lastPeak, int totalStep) {
                credited[0] = totalStep;
            }
        });
        // At one step a second, peaks fall at 0.25 s and 1.25 s, only two of them.
        assertEquals(0, feed(pedometer, 0, 1.6, 1));
        // A zero rate gives sin(0), a flat signal with no peaks, for three seconds.
        assertEquals(0, feed(pedometer, 1600, 3, 0));
        // The peaks at 4.85, 5.85 and 6.85 s are only three, and they come more than two seconds
        // after the one at 1.25 s, so still nothing counts.
        assertEquals(0, feed(pedometer, 4600, 2.4, 1));
        int walked = feed(pedometer, 7000, 10, 2);
        // Ten seconds at two a second is twenty swings. The range allows for a step or two either
        // way.
        assertTrue("steps " + walked, walked >= 18 && walked <= 22);
        assertEquals(walked, credited[0]);
        assertTrue(pedometer.didDetectNewStep());
        // The flag reads true once and is cleared by reading it.
        assertTrue(!pedometer.didDetectNewStep());
    }

    /** Each step's peak is the crest of the swing, at 120 ms into each half second; walking mode stays as set. */
    @Test
    public void thePedometerKeepsItsModeAndTheCrestOfEachStep() {
        GarsavioPedometer pedometer = new GarsavioPedometer();
        final PeakInfo[] last = {null};
        pedometer.setStepListener(new StepCounter.StepListener() {
            public void onStep(PeakInfo lastPeak, int totalStep) {
                last[0] = lastPeak;
            }
        });
        int walked = feed(pedometer, 0, 10, 2);
        assertTrue("steps " + walked, walked >= 18 && walked <= 20);
        assertTrue(!pedometer.useWalkingMode());
        // At two a second the true crest is 125 ms into each half second. The nearest sample on
        // the 20 ms grid is at 120 ms, and the magnitude is the sine at that sample,
        // 0.2·sin(2π·0.24).
        assertEquals(120, last[0].time % 500);
        assertEquals(0.2 * Math.sin(2 * Math.PI * 0.24), last[0].magnitude, 0.0001);

        // Without a listener, both modes still count the walk.
        for (boolean walkingMode : new boolean[] {false, true}) {
            GarsavioPedometer unheard = new GarsavioPedometer();
            unheard.setUseWalkingMode(walkingMode);
            assertTrue(feed(unheard, 0, 10, 2) >= 18);
        }
    }

    /** The filter measures the sampling rate from its first 31 samples. */
    @Test
    public void theLowpassFilterEstimatesTheSampleRate() {
        LowpassFilter filter = new LowpassFilter();
        for (int i = 0; i < 40; i++) {
            // Samples 50 ms apart come 20 a second, which is the estimate expected after the first
            // 31.
            filter.filter(i * 50, 0, 0, 9.8f);
        }
        assertEquals(20, filter.getFrameRateEstimate());
    }
}
