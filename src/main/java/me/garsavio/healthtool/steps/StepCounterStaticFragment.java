/*
 * One pager page showing a single day's statistics from StepCounterManager for the date given
 * through setDate. updateViews runs on resume and on the steps-changed and running-state
 * broadcasts. While counting runs it shows the step ring with the max and defeat texts; otherwise
 * it shows a tappable paused state. In both cases it then shows the calorie line: computed
 * calories and a rice amount, or a placeholder when user data is not set.
 */
package me.garsavio.healthtool.steps;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garsavio.cardioface.camera.views.ArcView;

import java.util.Locale;

import me.garsavio.G7Annotation.Annotation.BroadcastResponder;
import me.garsavio.G7Annotation.Annotation.ClickResponder;
import me.garsavio.G7Annotation.Annotation.ContentView;
import me.garsavio.G7Annotation.Annotation.ViewBinding;
import me.garsavio.healthtool.BaseFragment;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.manager.StepCounterManager;
import me.garsavio.healthtool.utils.SpannableUtility;

@ContentView(idStr = "fragment_step_counter_statistic")
public class StepCounterStaticFragment extends BaseFragment {
    @ViewBinding(idStr = "step_counter_relative_layout_steps")
    protected View mStepsOutterLayout;
    @ViewBinding(idStr = "stepcounter_linear_layout_steps")
    protected View mStepsLayout;
    @ViewBinding(idStr = "stepcounter_tv_rice")
    private TextView mRiceView;

    /**
     * Every manager query on this page uses this date, so it must be set before the page resumes.
     */
    protected String mDate;

    @ViewBinding(idStr = "step_counter_arcview_step")
    protected ArcView mStepArcView;
    @ViewBinding(idStr = "step_counter_text_view_steps")
    protected TextView mStepsText;
    @ViewBinding(idStr = "step_counter_text_view_calories")
    protected TextView mCaloriesText;
    @ViewBinding(idStr = "step_counter_text_view_calories_hint")
    protected TextView mCaloriesHintText;
    @ViewBinding(idStr = "step_counter_text_view_max")
    protected TextView mMaxStepsText;
    @ViewBinding(idStr = "stepcounter_text_view_defeat")
    protected TextView mDefeatText;
    @ViewBinding(idStr = "stepcounter_image_view_triangle")
    protected View mTriangleView;

    @Override
    public void onResume() {
        super.onResume();
        updateViews(true, getActivity());
    }

    public void setDate(String date) {
        mDate = date;
    }

    @BroadcastResponder(action = "STEP_COUNTER_STEPS_CHANGED")
    public void stepCounterChanged(Context context, Intent intent) {
        // Step updates redraw without the arc animation; a running-state change animates.
        updateViews(false, context);
    }

    @BroadcastResponder(action = "STEP_COUNTER_RUNNING_STATE_CHANGED")
    public void runningStateChanged(Context context, Intent intent) {
        updateViews(true, context);
    }

    protected void showRunningViews(boolean animated) {
        mStepsLayout.setVisibility(View.VISIBLE);
        mStepArcView.setVisibility(View.VISIBLE);
        mTriangleView.setVisibility(View.INVISIBLE);

        StepCounterManager manager = StepCounterManager.sharedInstance();
        int step = manager.getStep(mDate);
        String hint = String.format(Locale.getDefault(), getString(R.string.stepcounter_steps), step);
        mStepsText.setText(SpannableUtility.getFontSizeSpannable(hint, getActivity()));

        int degree = 0;
        // The arc starts at −90 and spans step × 360 / goal degrees: half the goal gives 180 − 90
        // = 90, and exactly the goal gives 270. Above the goal it stops at 269. Any count below
        // goal/360 also rounds to −90 and is then moved to −89.
        if (step > StepCounterManager.STEP_COUNTER_GOAL_STEP) {
            degree = 269;
        } else {
            degree = step * 360 / StepCounterManager.STEP_COUNTER_GOAL_STEP - 90;
        }

        //0步时避免起止角度相同
        if (degree == -90)
            degree = -89;

        mStepArcView.setDegreeFrom(-90);
        mStepArcView.setDegreeTo(degree);
        // Animated redraws go through showArcAnimation; otherwise invalidate redraws the view with
        // the new end angle.
        if (animated) {
            showArcAnimation(degree);
        } else {
            mStepArcView.invalidate();
        }

        // Shows the max step count only once it has reached the goal; below that, the fixed
        // 5000-step target text.
        if (manager.getMaxStep() >= StepCounterManager.STEP_COUNTER_GOAL_STEP) {
            hint = String.format(Locale.getDefault(), getString(R.string.stepcounter_max_steps), manager.getMaxStep());
        } else {
            hint = "目标5000步";
        }

        mMaxStepsText.setText(hint);

        hint = String.format(Locale.getDefault(), getString(R.string.stepcounter_defeat), manager.getDefeat(mDate));
        mDefeatText.setText(SpannableUtility.getFontSizeSpannable(hint, getActivity()));
    }

    protected void showPausedViews() {
        // INVISIBLE rather than GONE keeps the ring's and texts' space in the layout while
        // mTriangleView shows.
        mStepArcView.setVisibility(View.INVISIBLE);
        mStepsLayout.setVisibility(View.INVISIBLE);
        mTriangleView.setVisibility(View.VISIBLE);
    }

    protected void showDataSetView() {
        StepCounterManager manager = StepCounterManager.sharedInstance();
        int calories = manager.getCalories(mDate, getActivity());
        String hint = getString(R.string.stepcounter_calories, "" + calories);
        mCaloriesText.setText(SpannableUtility.getFontSizeSpannable(hint, getActivity()));
        float rice = manager.getCalorieRiceAmount(mDate, getActivity());
        hint = getString(R.string.stepcounter_hint_calories, rice);
        mRiceView.setText(hint);

        // The rice line is hidden below 0.1; e.g. 0.05 hides it.
        mRiceView.setVisibility(rice < 0.1 ? View.GONE : View.VISIBLE);
    }

    private void showDataUnsetView() {
        // Shows ? for calories and a rice amount of 0, made visible, when user data is not set.
        String hint = getString(R.string.stepcounter_calories, "?");
        mCaloriesText.setText(SpannableUtility.getFontSizeSpannable(hint, getActivity()));
        hint = getString(R.string.stepcounter_hint_calories, (float) 0);
        mRiceView.setText(hint);
        mRiceView.setVisibility(View.VISIBLE);
    }

    protected void updateViews(boolean animated, Context context) {
        StepCounterManager manager = StepCounterManager.sharedInstance();
        if (manager.isRunning(context)) {
            showRunningViews(animated);
            // The step area is clickable only while paused, so a tap there toggles counting only
            // from the paused state.
            mStepsOutterLayout.setClickable(false);
        } else {
            showPausedViews();
            mStepsOutterLayout.setClickable(true);
        }
        if (manager.isDataSet(getActivity())) {
            showDataSetView();
        } else {
            showDataUnsetView();
        }
    }

    @ClickResponder(idStr = {"step_counter_relative_layout_steps"})
    public void toggleDetection(View view) {
        StepCounterManager.sharedInstance().toggleRunning(getActivity());
    }

    protected void showArcAnimation(int degree) {
        // Starts the ArcView's own animation over the angles set just before.
        mStepArcView.startAnim();
    }
}
