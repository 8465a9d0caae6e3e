/*
 * Keeps a per-date step history and the highest single-day count, and reads and writes them as
 * JSON under the JSONDict keys. Dates are matched as exact strings. setStep appends an unseen date
 * to the end, so the list keeps insertion order, and the neighbour and earlier-best lookups rely
 * on dates having been added in ascending order. Most accessors create the list on demand, so an
 * object parsed without a steps array still works.
 */
package me.garsavio.healthtool.steps.manager;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;

import me.garsavio.G7Annotation.Annotation.JSONDict;
import me.garsavio.G7Annotation.Json.JSONableObject;
import me.garsavio.healthtool.steps.algorithm.utils.CalendarUtils;

public class StepCounterData extends JSONableObject {

    @JSONDict(key = "steps")
    protected ArrayList<StepCounterDateStep> mSteps;

    @JSONDict(key = "max_step")
    protected int mMaxStep = -1;

    /**
     * Pairs one date string with its step count. The no-argument constructor leaves both fields to
     * be filled from JSON.
     */
    public static class StepCounterDateStep extends JSONableObject {

        @JSONDict(key = "date")
        protected String mDate;

        @JSONDict(key = "step")
        protected int mStep;

        public String getDate() {
            return mDate;
        }

        public int getStep() {
            return mStep;
        }

        public void setStep(int step) {
            this.mStep = step;
        }

        public StepCounterDateStep() {
            super();
        }

        public StepCounterDateStep(String date, int step) {
            super();
            mDate = date;
            mStep = step;
        }

        @Override
        public String toString() {
            return toJSONObject().toString();
        }

    }

    public int getMaxStep() {
        return mMaxStep;
    }

    /**
     * Returns 0 both for an empty date and for a date with no entry, so a missing day reads the
     * same as a day with no steps.
     */
    public int getStep(String date) {
        int step = 0;
        if (!TextUtils.isEmpty(date)) {
            if (mSteps == null) {
                mSteps = new ArrayList<StepCounterDateStep>();
            }
            for (StepCounterDateStep singleStep : mSteps) {
                if (date.equals(singleStep.getDate())) {
                    step = singleStep.getStep();
                    break;
                }
            }
        }
        return step;
    }

    public void setStep(String date, int step) {
        // The maximum is updated before the list is touched and is never lowered. Overwriting a
        // day with a smaller count keeps the old maximum.
        if (step > mMaxStep) {
            mMaxStep = step;
        }
        if (mSteps == null) {
            mSteps = new ArrayList<StepCounterDateStep>();
        }
        boolean exist = false;
        // The loop does not stop at the first match, so every entry with this date gets the new
        // count. An unseen date is appended at the end, never inserted in date order.
        for (StepCounterDateStep singleStep : mSteps) {
            if (date.equals(singleStep.getDate())) {
                exist = true;
                singleStep.setStep(step);
            }
        }
        if (!exist) {
            StepCounterDateStep dateStep = new StepCounterDateStep(date, step);
            mSteps.add(dateStep);
        }
    }

    public String getPreviousDay(String date) {
        String parsedDate = "";
        if (mSteps == null) {
            mSteps = new ArrayList<StepCounterDateStep>();
        }
        // Starts at the last index and stops above 0, so the first entry has no previous day. An
        // unknown date or the first date yields an empty string.
        for (int i = mSteps.size() - 1; i > 0; --i) {
            if (date.equals(mSteps.get(i).getDate())) {
                parsedDate = mSteps.get(i - 1).getDate();
                break;
            }
        }
        return parsedDate;
    }

    public String getNextDay(String date) {
        String parsedDate = "";
        if (mSteps == null) {
            mSteps = new ArrayList<StepCounterDateStep>();
        }
        // Stops before the last index, so the last entry, like an unknown date, yields an empty
        // string.
        for (int i = 0; i < mSteps.size() - 1; ++i) {
            if (date.equals(mSteps.get(i).getDate())) {
                parsedDate = mSteps.get(i + 1).getDate();
                break;
            }
        }
        return parsedDate;
    }

    /**
     * Returns the date and count of the highest entry strictly before today, or null when there is
     * none or today cannot be parsed. The scan breaks at the first entry on or after today, so it
     * relies on ascending order. Entries whose date cannot be parsed are skipped, and because of
     * >= a tie goes to the later date.
     */
    public Pair<String, Integer> getPreviousMaxStepsInfo(String today) {
        Pair<String, Integer> result = null;
        Calendar theDay = CalendarUtils.getCalendarFromYMD(today);
        if (mSteps == null) {
            mSteps = new ArrayList<StepCounterDateStep>();
        }
        if (theDay != null) {
            for (StepCounterDateStep step : mSteps) {
                Calendar tempDay = CalendarUtils.getCalendarFromYMD(step.getDate());
                if (tempDay != null) {
                    if (theDay.after(tempDay)) {
                        if (result == null || step.getStep() >= result.second) {
                            result = new Pair<String, Integer>(step.getDate(), step.getStep());
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Not a pure getter: if the last entry is not today, a zero-count entry for today is appended,
     * so the returned size always includes today. Example: entries for two earlier days give 3.
     */
    public int getRecordStepCount() {
        if (mSteps == null) {
            mSteps = new ArrayList<StepCounterDateStep>();
        }
        String today = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());
        if (mSteps.size() == 0 || !today.equals(mSteps.get(mSteps.size() - 1).getDate())) {
            mSteps.add(new StepCounterDateStep(today, 0));
        }
        return mSteps.size();
    }

    /**
     * No bounds or null check. Valid indexes run from 0 to getRecordStepCount() minus 1.
     */
    public String getStepRecordDate(int index) {
        return mSteps.get(index).getDate();
    }

    /**
     * Returns 0 when the date is absent, which cannot be told apart from a match on the first
     * entry.
     */
    public int getDateIndex(String date) {
        int index = 0;
        if (mSteps == null) {
            mSteps = new ArrayList<StepCounterDateStep>();
        }
        for (int i = 0; i < mSteps.size(); i++) {
            StepCounterDateStep stepDate = mSteps.get(i);
            if (stepDate.getDate().equals(date)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public String toString() {
        return this.toJSONObject().toString();
    }

}
