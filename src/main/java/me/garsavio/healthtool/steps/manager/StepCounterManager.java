/*
 * Keeps today's step count in memory on top of a persisted StepCounterData, and derives calories,
 * ranking percentages, goal streaks and notification text from it. addRecordStep is the write
 * path: each call bumps today's count and updates the data object. It writes the data to the file
 * at most once every ten seconds and then broadcasts a change. Profile values, the running flag
 * and once-per-day message flags live in the preferences named STEP_COUNTER_PREF_NAME. The
 * instance from sharedInstance has already loaded the file and restored today's count into
 * mCurrentStep, which the other methods read.
 */
package me.garsavio.healthtool.steps.manager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.garsavio.G7Annotation.Service.SV;
import me.garsavio.G7Annotation.Utils.PreferenceUtils;
import me.garsavio.healthtool.steps.GenderType;
import me.garsavio.healthtool.steps.algorithm.utils.CalendarUtils;
import me.garsavio.healthtool.steps.localpush.StepCounterLocalPushService;
import com.garsavio.cardioface.camera.utilities.FileUtility;

public class StepCounterManager {

    private static StepCounterManager sInstance = null;

    public final static String STEP_COUNTER_PREF_NAME = "StepCounterManager";
    public final static String STEP_COUNTER_FILE = "StepCounterManager";
    public final static int STEP_COUNTER_GOAL_STEP = 5000;
    public final static int MIDDLE_STEP = 2500;
    public static final int TEN_SECONDS_IN_MILLIS = 10000;

    /**
     * Milliseconds in 24 hours, used for the instant arithmetic in isSameDay and hasNewBadge.
     */
    protected static final long ONE_DAY = 24 * 60 * 60 * 1000;

    protected StepCounterData mStepCounterData = null;

    /**
     * Today's count as kept in memory. It can be ahead of the saved file by up to ten seconds of
     * steps.
     */
    protected int mCurrentStep = 0;

    /**
     * Date string of the day that mCurrentStep belongs to. addRecordStep compares it with the
     * clock to detect a day change.
     */
    protected String mCurrentDate;
    protected int mLastRecordStep = 0;

    /**
     * Time the data file was last written. A value of 0 makes the first step after loading or
     * clearing save at once.
     */
    protected long mLastRecordTime = 0;

    public StepCounterManager() {
        super();
        mCurrentDate = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());
    }

    public static StepCounterManager sharedInstance() {
        if (null == sInstance) {
            sInstance = new StepCounterManager();
            // Loading here restores today's stored count before the instance is handed out.
            sInstance.getStepCounterData();
        }
        return sInstance;
    }

    public static void disableUsage(final Context context) {
        final String currentStepServiceStatus = "w14";
        final Boolean existDisableStatus = PreferenceUtils.getFrom(
                context, STEP_COUNTER_PREF_NAME, currentStepServiceStatus, false);
        if (!existDisableStatus) {
            PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME,
                    currentStepServiceStatus, false);
        }
    }

    /**
     * Loads lazily on first use. When parsing gives no object, an empty one is used and the
     * counters are left as they are. Otherwise today's stored count seeds both mCurrentStep and
     * mLastRecordStep.
     */
    protected StepCounterData getStepCounterData() {
        if (mStepCounterData == null) {
            File file = FileUtility.getDataFile(STEP_COUNTER_FILE);
            mStepCounterData = (StepCounterData) new StepCounterData()
                    .fromJSONString(FileUtility.getStringFromFile(file));
            if (mStepCounterData == null) {
                mStepCounterData = new StepCounterData();
            } else {
                mCurrentStep = mStepCounterData.getStep(CalendarUtils.getCalendarStrYMD(Calendar.getInstance()));
                mLastRecordStep = mCurrentStep;
            }
        }
        return mStepCounterData;
    }

    public boolean isRunning(Context context) {
        // Defaults to true, so counting is on until toggleRunning stores false.
        return PreferenceUtils.getFrom(context, STEP_COUNTER_PREF_NAME, "w14", true);
    }

    public void toggleRunning(Context context) {
        final String currentStepServiceStatus = "w14";
        // Uses the same default of true when flipping, so the first toggle stores false.
        boolean isStart = !PreferenceUtils.getFrom(context, STEP_COUNTER_PREF_NAME, currentStepServiceStatus, true);
        PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME, currentStepServiceStatus, isStart);

        Intent intent = new Intent();
        intent.setAction("STEP_COUNTER_RUNNING_STATE_CHANGED");
        // Listeners receive the new state in the step_status extra.
        intent.putExtra("step_status", isStart);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        SV.startService(context, "step_counter");
    }

    /**
     * UniSex is the unset default of "w11", so any stored gender counts as set.
     */
    public boolean isDataSet(Context context) {
        int gender = getGender(context);
        return gender != GenderType.UniSex;
    }

    public void setGender(int gender, Context context) {
        PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME, "w11", gender);
    }

    public int getGender(Context context) {
        return PreferenceUtils.getFrom(context, STEP_COUNTER_PREF_NAME, "w11", GenderType.UniSex);
    }

    public void setHeight(int height, Context context) {
        PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME, "w12", height);
    }

    /**
     * Height and weight default to 0 when unset, and either being 0 makes getCalories return 0.
     */
    public int getHeight(Context context) {
        return PreferenceUtils.getFrom(context, STEP_COUNTER_PREF_NAME, "w12", 0);
    }

    public void setWeight(int weight, Context context) {
        PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME, "w13", weight);
    }

    public int getWeight(Context context) {
        return PreferenceUtils.getFrom(context, STEP_COUNTER_PREF_NAME, "w13", 0);
    }

    public float getCalorieRiceAmount(String date, Context context) {
        int calories = getCalories(date, context);
        // Example: 339 kcal gives 339 / 116 = 2.92.
        return calories / 116.0f;
    }

    /**
     * Example: weight 60, height 170, 10000 steps gives 1.998 * 170 = 339.7, truncated to 339.
     * Female scales this by 0.85, giving 288.
     */
    public int getCalories(String date, Context context) {
        int step = getStep(date);
        double distance = 3.330416666666667e-06 * getWeight(context) * step;
        double kcalValue = getHeight(context) * distance;
        int gender = getGender(context);
        if (gender == GenderType.Female) {
            kcalValue *= 0.85;
        }
        return (int) kcalValue;
    }

    public int calculateCalories() {
        return 0;
    }

    /**
     * Returns a percentage from 0 to 99.9 that is continuous at MIDDLE_STEP, where both branches
     * give 50. Examples: 3000 steps gives (0.5 + 0.5 * (1 - 0.9995^500)) * 100, about 61.1. 2000
     * steps gives 0.5 * 0.995^500 * 100, about 4.1. Below 20 steps gives 0.
     */
    public float getDefeat(String date) {
        int step = getStep(date);
        float defeated = 0.0f;
        if (step > MIDDLE_STEP) {
            defeated = (0.5f + 0.5f * (1 - (float) Math.pow(0.9995, step - MIDDLE_STEP))) * 100;
            if (defeated > 99.9f) {
                defeated = 99.9f;
            }
        } else if (step < 20) {
            defeated = 0.0f;
        } else {
            defeated = 0.5f * (float) Math.pow(0.9950, MIDDLE_STEP - step) * 100;
        }
        return defeated;
    }

    public int getStep(String date) {
        return getStepCounterData().getStep(date);
    }

    public void addRecordStep(Context context) {
        String day = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());
        // On the first step of a new day, the previous day's in-memory count is stored under its
        // own date, and counting resumes from whatever is stored for the new date. Resetting
        // mLastRecordTime here delays the next save by ten seconds.
        if (!day.equals(mCurrentDate)) {
            getStepCounterData().setStep(mCurrentDate, mCurrentStep);
            mCurrentDate = day;
            mCurrentStep = getStepCounterData().getStep(mCurrentDate);
            mLastRecordTime = Calendar.getInstance().getTimeInMillis();
        }
        mCurrentStep++;
        // setStep also raises the stored maximum when today passes it.
        getStepCounterData().setStep(day, mCurrentStep);
        long timeDiff = Calendar.getInstance().getTimeInMillis() - mLastRecordTime;
        // Steps between saves live only in memory, so the file can lag by up to ten seconds of
        // counts.
        if (timeDiff > TEN_SECONDS_IN_MILLIS) {
            File file = FileUtility.getDataFile(STEP_COUNTER_FILE);
            FileUtility.saveStringToFile(file, getStepCounterData().toString());
            mLastRecordStep = mCurrentStep;
            mLastRecordTime = Calendar.getInstance().getTimeInMillis();
        }

        // Sent on every step, whether or not the file was written.
        Intent intent = new Intent();
        intent.setAction("STEP_COUNTER_STEPS_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public String getPreviousDay(String date) {
        return getStepCounterData().getPreviousDay(date);
    }

    public String getNextDay(String date) {
        return getStepCounterData().getNextDay(date);
    }

    public int getMaxStep() {
        // Never returns below 0: mCurrentStep starts at 0, which exceeds the initial stored
        // maximum of -1.
        int maxStep = getStepCounterData().getMaxStep();
        if (mCurrentStep > maxStep) {
            maxStep = mCurrentStep;
        }
        return maxStep;
    }

    /**
     * Divides the signed difference and truncates toward zero. It is therefore true whenever the
     * instants are less than 24 hours apart in either direction, whatever their calendar dates.
     * Example: 23:00 one day and 22:00 the next count as the same day.
     */
    protected boolean isSameDay(Calendar day1, Calendar day2) {
        return (day1.getTimeInMillis() - day2.getTimeInMillis()) / ONE_DAY == 0;
    }

    /**
     * Counts consecutive days ending today with at least STEP_COUNTER_GOAL_STEP steps, up to 5,
     * and only while today has reached the goal. Returns 0 when w15 already holds today's date, so
     * with updateData the streak is reported once per day.
     */
    public int getDayOf5000(final boolean updateData, Context context) {
        int dayOf5000 = 0;
        if (mCurrentStep >= STEP_COUNTER_GOAL_STEP) {
            String today = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());
            final String firstStatisticsFail = "w15";
            dayOf5000 = 0;
            String firstDateRecored = PreferenceUtils.getFrom(context, STEP_COUNTER_PREF_NAME, firstStatisticsFail, "");
            if (TextUtils.isEmpty(firstDateRecored) || !firstDateRecored.equals(today)) {
                final String lastStatisticsFail = "w17";
                final String fiveDaysLastCalendarStr = PreferenceUtils.getFrom(context, STEP_COUNTER_PREF_NAME, lastStatisticsFail, "");
                // Sets the lower bound of the window: four days before now, or the day after the
                // date stored under w17 when that is later.
                final Calendar fiveDaysAgo = Calendar.getInstance();
                fiveDaysAgo.add(Calendar.DATE, -4);
                Calendar fiveDaysLastCalendar = null;
                if (TextUtils.isEmpty(fiveDaysLastCalendarStr)) {
                    fiveDaysLastCalendar = fiveDaysAgo;
                } else {
                    final Calendar preFiveDaysAgoCalendar = CalendarUtils.getCalendarFromYMD(fiveDaysLastCalendarStr);
                    if (preFiveDaysAgoCalendar == null) {
                        fiveDaysLastCalendar = fiveDaysAgo;
                    } else {
                        preFiveDaysAgoCalendar.add(Calendar.DATE, 1);
                        if (preFiveDaysAgoCalendar.before(fiveDaysAgo)) {
                            fiveDaysLastCalendar = fiveDaysAgo;
                        } else {
                            fiveDaysLastCalendar = preFiveDaysAgoCalendar;
                        }
                    }
                }
                // Starts one day ahead so that the first decrement lands on today.
                Calendar dayCalendar = Calendar.getInstance();
                dayCalendar.add(Calendar.DATE, 1);
                for (int i = 0; i < 5; i++) {
                    dayCalendar.add(Calendar.DATE, -1);
                    String dayCalendarStr = CalendarUtils.getCalendarStrYMD(dayCalendar);
                    if (dayCalendar.before(fiveDaysLastCalendar)) {
                        return 0;
                    }
                    int step = getStep(dayCalendarStr);
                    // Example: today has 6000, the two days before have 5000 or more, and three
                    // days ago has 3000. The loop reaches the short day at i = 3 and returns 3.
                    if (step < STEP_COUNTER_GOAL_STEP) {
                        if (updateData) {
                            PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME, firstStatisticsFail, today);
                        }
                        return i;
                    }

                    // Reaching the window's first day ends the streak at i + 1. With the default
                    // bound this happens at i = 4 and returns 5.
                    if (isSameDay(dayCalendar, fiveDaysLastCalendar)) {
                        if (updateData) {
                            PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME, firstStatisticsFail, today);
                        }
                        dayOf5000 = i + 1;
                        return dayOf5000;
                    }
                }
            }
        }
        return dayOf5000;
    }

    /**
     * Returns the date of the best earlier day when today's in-memory count beats it, otherwise
     * null. It also returns null when today has no earlier neighbour in the list, or when w16
     * already holds today. With updateData, a hit stores today under w16 so the record is reported
     * once per day.
     */
    public String getPreviousRecordDate(final boolean updateData, Context context) {
        String today = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());
        final String yesterdayString = getPreviousDay(today);
        if (TextUtils.isEmpty(yesterdayString)) {
            return null;
        }
        final String recordMsgFlag = "w16";
        String recoredNewMaxStepDate = PreferenceUtils.getFrom(context, STEP_COUNTER_PREF_NAME, recordMsgFlag, "");
        if (!TextUtils.isEmpty(recoredNewMaxStepDate) && recoredNewMaxStepDate.equals(today)) {
            return null;
        }

        Pair<String, Integer> maxStepInfo = getStepCounterData()
                .getPreviousMaxStepsInfo(today);
        if (maxStepInfo != null && maxStepInfo.second < mCurrentStep) {
            if (updateData) {
                PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME, recordMsgFlag, today);
            }
            recoredNewMaxStepDate = maxStepInfo.first;
        } else {
            recoredNewMaxStepDate = null;
        }
        return recoredNewMaxStepDate;
    }

    public int getRecordStepCount() {
        return getStepCounterData().getRecordStepCount();
    }

    public String getStepRecordDate(int index) {
        return getStepCounterData().getStepRecordDate(index);
    }

    private String getRecordBreakingPushMessage(Context context) {
        String pushMessage = "";
        String oldRecordDate = getPreviousRecordDate(false,context);
        // An old best of 0 steps gives no percentage, so the other messages are used.
        if (!TextUtils.isEmpty(oldRecordDate) && getStep(oldRecordDate) > 0) {
            int oldRecord = getStep(oldRecordDate);

            // Example: an old record of 8000 and a maximum of 10000 give (10000 - 8000) * 100 /
            // 8000 = 25.0 percent. An empty string means no record was broken.
            pushMessage = String.format(
                    Locale.getDefault(),
                    "今天创造了%d步的新纪录，提高%.1f%%",
                    mCurrentStep,
                    (getMaxStep() - oldRecord) * 100f / oldRecord);
        }
        return pushMessage;
    }

    public String getPushMessage(Context context) {
        // The record message takes priority. Otherwise the streak picks the text, and 0 or any
        // unlisted value falls to the default daily summary.
        String pushMessage = getRecordBreakingPushMessage(context);
        if (TextUtils.isEmpty(pushMessage)) {
            int dayOf5000 = getDayOf5000(false,context);
            switch (dayOf5000) {
                default:
                    pushMessage = String.format(Locale.getDefault(), "%s走了%d步，点击查看热量消耗",
                            CalendarUtils.getCalendarStrMD(Calendar.getInstance()),
                            mCurrentStep);
                    break;
                case 1:
                    pushMessage = "太棒了，今天步行超过了5000步";
                    break;
                case 2:
                case 3:
                case 4:
                    pushMessage = String.format(Locale.getDefault(), "连续第%d天步行超过5000步了，持续5天有惊喜哦", dayOf5000);
                    break;
                case 5:
                    pushMessage = "达到连续5天步行5000步目标，点击查看奖励";
                    break;
            }
        }
        return pushMessage;
    }

    public void clearData() {
        File file = FileUtility.getDataFile(STEP_COUNTER_FILE);
        file.delete();
        // Dropping mStepCounterData makes the next access reload through getStepCounterData.
        mStepCounterData = null;
        mCurrentStep = 0;
        mCurrentDate = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());
        mLastRecordTime = 0;
        mLastRecordStep = 0;
    }

    /**
     * Returns false when the last visit stored under wsc18 is after today's cutoff for 21. It also
     * returns false when that visit falls in the 24 hours before the cutoff and the cutoff has not
     * yet been reached. Otherwise it returns true, so a missing value, read as 0, gives true.
     */
    public boolean hasNewBadge(Context context) {
        final String recordedTimeFlag = "wsc18";
        long timeInMillis = Long.parseLong(PreferenceUtils.getFrom(
                context, STEP_COUNTER_PREF_NAME, recordedTimeFlag, "0"));
        long todayOClockTimeMillis = StepCounterLocalPushService
                .getTodayOClockTimeMillis(21);
        if (timeInMillis > todayOClockTimeMillis) {
            return false;
        }
        if (timeInMillis > todayOClockTimeMillis - ONE_DAY
                && Calendar.getInstance().getTimeInMillis() < todayOClockTimeMillis) {
            return false;
        }
        return true;
    }

    /**
     * Records the visit time that hasNewBadge compares against, then broadcasts the visit.
     */
    public void activityShown(Context context) {
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        final String recordedTimeFlag = "wsc18";
        PreferenceUtils.setTo(context, STEP_COUNTER_PREF_NAME,
                recordedTimeFlag, timeInMillis);

        Intent intent1 = new Intent();
        intent1.setAction("STEP_COUNTER_STEPS_VISITED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

    }

    /**
     * True only after today's cutoff for 6 and while the running flag is on.
     */
    public boolean needStart(Context context) {
        return new Date().getTime() > StepCounterLocalPushService.getTodayOClockTimeMillis(6) && isRunning(context);
    }

    public int getDateIndex(String date) {
        return getStepCounterData().getDateIndex(date);
    }
}
