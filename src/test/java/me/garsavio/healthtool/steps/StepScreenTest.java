/*
 * Drives the step-counter activity against histories written straight into the manager's data
 * file. store writes the history and clears the manager singleton, so the next sharedInstance call
 * reads the file. idle runs the main looper two seconds ahead so delayed posts from the screen
 * finish before assertions. Tests click controls, then read the ViewPager's current page, found by
 * its pager tag, and dialogs found among the activity's fragments. The static helpers are shared
 * with the rules and service tests.
 */
package me.garsavio.healthtool.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garsavio.cardioface.camera.utilities.FileUtility;
import com.garsavio.cardioface.camera.views.ArcView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import me.garsavio.healthtool.MainActivity;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.algorithm.StepCounterService;
import me.garsavio.healthtool.steps.algorithm.utils.CalendarUtils;
import me.garsavio.healthtool.steps.localpush.StepCounterLocalPushService;
import me.garsavio.healthtool.steps.manager.StepCounterData;
import me.garsavio.healthtool.steps.manager.StepCounterManager;

@RunWith(RobolectricTestRunner.class)
public class StepScreenTest {

    /**
     * Formats the date offset days from today the way the manager keys its data. day(0) is today
     * and day(-1) is yesterday.
     */
    static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return CalendarUtils.getCalendarStrYMD(cal);
    }

    /** Stores the steps of the last days, today last, as the app's data file, and reloads them. */
    static void store(int... steps) {
        StepCounterData data = new StepCounterData();
        for (int i = 0; i < steps.length; i++) {
            // Index i gets offset i minus length plus one. store(3000, 6000, 2500) puts 3000 two
            // days ago, 6000 yesterday and 2500 today. With no arguments, an empty history is
            // written.
            data.setStep(day(i - steps.length + 1), steps[i]);
        }
        FileUtility.saveStringToFile(FileUtility.getDataFile(StepCounterManager.STEP_COUNTER_FILE), data.toString());
        // Without clearing the singleton, sharedInstance would keep the data it loaded earlier.
        ReflectionHelpers.setStaticField(StepCounterManager.class, "sInstance", null);
    }

    static void idle() {
        // Runs everything posted to the main looper up to two seconds ahead, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Counting is off until the user starts it. */
    static void startCounting() {
        // It flips the running state, so one call from the stored paused state turns counting on,
        // and a second call would turn it off again.
        StepCounterManager.sharedInstance().toggleRunning(RuntimeEnvironment.getApplication());
    }

    private StepCounterActivity open(Intent intent) {
        StepCounterActivity activity = Robolectric.buildActivity(StepCounterActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View page(StepCounterActivity activity) {
        StepCounterFragment fragment = (StepCounterFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.step_counter_fragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.step_counter_viewpager);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
        // current item's tag finds the page on screen.
        return fragment.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.step_counter_viewpager + ":" + pager.getCurrentItem()).getView();
    }

    /** Each test has its own application; the broadcast manager, one for the process, follows it. */
    @Before
    public void reset() {
        Context app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(LocalBroadcastManager.getInstance(app), "mAppContext", app);
        // An empty history is the baseline each test starts from.
        store();
    }

    @Test
    public void theArrowsMoveBetweenTheStoredDays() {
        store(3000, 6000, 2500);
        startCounting();
        StepCounterActivity activity = open(new Intent());
        View previous = activity.findViewById(R.id.step_counter_image_view_previous_date);
        View next = activity.findViewById(R.id.step_counter_image_view_next_date);
        // Today is shown by name, and with no later day the next arrow is gone.
        assertEquals("今天", text(activity.getWindow().getDecorView(), R.id.stepcounter_tv_date));
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.GONE, next.getVisibility());

        // Two steps back reach the oldest stored day, two days ago, where the previous arrow
        // disappears.
        previous.performClick();
        previous.performClick();
        idle();
        assertEquals(CalendarUtils.convertCalendarYMD2MD(day(-2)), text(activity.getWindow().getDecorView(), R.id.stepcounter_tv_date));
        assertEquals(View.GONE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("3000步", text(page(activity), R.id.step_counter_text_view_steps));

        // One step forward goes to yesterday.
        next.performClick();
        idle();
        assertEquals(CalendarUtils.convertCalendarYMD2MD(day(-1)), text(activity.getWindow().getDecorView(), R.id.stepcounter_tv_date));
    }

    @Test
    public void todaysPageShowsStepsArcBestAndShareBeaten() {
        store(3000, 6000, 2500);
        startCounting();
        StepCounterActivity activity = open(new Intent());
        View page = page(activity);
        assertEquals("2500步", text(page, R.id.step_counter_text_view_steps));
        ArcView arc = (ArcView) page.findViewById(R.id.step_counter_arcview_step);
        assertEquals(270, arc.getDegreeFrom());
        assertEquals(90, arc.getDegreeTo());
        // Yesterday's 6000 is the best, and the 50.0% matches the 2500-step case in the rules
        // test.
        assertEquals("最高纪录6000步", text(page, R.id.step_counter_text_view_max));
        assertEquals("打败了50.0%的人", text(page, R.id.stepcounter_text_view_defeat));
        // With no user info set, the calories show a question mark.
        assertEquals("消耗?千卡", text(page, R.id.step_counter_text_view_calories));
    }

    @Test
    public void startPauseButtonAndPausedPageToggleCounting() {
        // Counting is never started, so the screen opens paused.
        store(2500);
        // Clearing first means the next started service is the one the start click causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        StepCounterActivity activity = open(new Intent());
        TextView start = (TextView) activity.findViewById(R.id.stepcounter_btn_start);
        View page = page(activity);
        assertEquals("开始", start.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.stepcounter_image_view_triangle).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.step_counter_arcview_step).getVisibility());

        start.performClick();
        idle();
        assertEquals("暂停", start.getText().toString());
        assertTrue(StepCounterManager.sharedInstance().isRunning(activity));
        assertEquals(View.VISIBLE, page.findViewById(R.id.step_counter_arcview_step).getVisibility());
        assertEquals("2500步", text(page, R.id.step_counter_text_view_steps));
        assertEquals(StepCounterService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        start.performClick();
        idle();
        assertEquals("开始", start.getText().toString());
        // Tapping the steps area on the paused page resumes counting, as the button does.
        page.findViewById(R.id.step_counter_relative_layout_steps).performClick();
        idle();
        assertEquals("暂停", start.getText().toString());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.stepcounter_image_view_triangle).getVisibility());
    }

    @Test
    public void userInfoIsSavedAndTheCaloriesFollow() {
        store(2500);
        StepCounterActivity activity = open(new Intent());
        activity.findViewById(R.id.stepcounter_btn_setting).performClick();
        idle();
        // The dialog opens from the settings button. find fails the test if it is not shown.
        StepCounterUserInfoDialog dialog = find(activity, StepCounterUserInfoDialog.class);
        View view = dialog.getView();
        view.findViewById(R.id.dialog_stepcounter_userinfo_radio_button_female).performClick();
        // Only the gender is changed, so height and weight keep the dialog's values of 160 and 50.
        view.findViewById(R.id.dialog_stepcounter_userinfo_button_ok).performClick();
        idle();

        StepCounterManager manager = StepCounterManager.sharedInstance();
        assertEquals(GenderType.Female, manager.getGender(activity));
        assertEquals(160, manager.getHeight(activity));
        assertEquals(50, manager.getWeight(activity));
        View page = page(activity);
        // With the saved values, 2500 steps show 56 for calories and 0.5 for the rice line.
        assertEquals("消耗56千卡", text(page, R.id.step_counter_text_view_calories));
        assertEquals("相当于0.5碗米饭", text(page, R.id.stepcounter_tv_rice));
    }

    /** Both dialogs come back, with their day and steps, when the screen is rebuilt on rotation. */
    @Test
    public void fiveDaysOf5000StepsAndANewBestBringTheirDialogs() {
        // Four days of 5000 and today's 6000 make a five-day streak and a new best over 5000.
        store(5000, 5000, 5000, 5000, 6000);
        // The controller is kept so the same activity can be recreated, as on rotation.
        ActivityController<StepCounterActivity> controller = Robolectric.buildActivity(StepCounterActivity.class).setup();
        for (int shown = 0; shown < 2; shown++) {
            idle();
            StepCounterActivity activity = controller.get();
            StepCounter5000Dialog streak = find(activity, StepCounter5000Dialog.class);
            assertEquals("第5天", text(streak.getView(), R.id.step_counter_5000_text_view_day));
            assertEquals(View.VISIBLE, streak.getView().findViewById(R.id.stepcounter_tv_x5).getVisibility());
            StepCounterRecordBreakingDialog record = find(activity, StepCounterRecordBreakingDialog.class);
            assertEquals("今天走了6000步，创造了新纪录", text(record.getView(), R.id.step_counter_record_text_view_steps));
            // recreate rebuilds the activity from its saved state. The second pass checks both
            // dialogs on the new instance.
            controller.recreate();
        }
    }

    @Test
    public void backFromThePushOpensTheHomeScreen() {
        store(2500);
        // Opened with the push action, the activity is expected to start the home activity on back
        // and finish itself.
        StepCounterActivity activity = open(new Intent(StepCounterLocalPushService.ACTION_STEP_COUNTER_PUSH));
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static <T extends Fragment> T find(StepCounterActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // assertNotNull on null always fails, with the class name in the message, so a dialog that
        // is not shown stops the test here and the return is never reached.
        assertNotNull(type.getSimpleName() + " shown", null);
        return null;
    }
}
