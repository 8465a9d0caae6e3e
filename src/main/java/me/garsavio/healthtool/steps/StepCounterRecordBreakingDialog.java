/*
 * Full-height dialog announcing a new step record. It shows today's step count and, when the
 * manager reports the user's data as set, today's calories. The previous record date is passed in,
 * stored in the arguments and read back in onCreate, but both texts are built from today's date.
 * onCreateView inflates the layout, binds the annotated fields and then fills them through
 * initViews.
 */
package me.garsavio.healthtool.steps;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;

import me.garsavio.G7Annotation.Annotation.ClickResponder;
import me.garsavio.G7Annotation.Annotation.ViewBinding;
import me.garsavio.G7Annotation.Utils.ClickUtils;
import me.garsavio.G7Annotation.Utils.ViewBinder;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.algorithm.utils.CalendarUtils;
import me.garsavio.healthtool.steps.manager.StepCounterManager;

public class StepCounterRecordBreakingDialog extends DialogFragment {
    @ViewBinding(idStr = "step_counter_record_text_view_steps")
    protected TextView mStepText;
    @ViewBinding(idStr = "step_counter_record_text_view_calories")
    protected TextView mCalorieText;
    @ViewBinding(idStr = "step_counter_record_linear_layout_content")
    protected View mContentLayout;

    private FragmentActivity mFragmentActivity;
    protected String mPreviousRecordDate = "";

    /**
     * The framework rebuilds the dialog through this one, for example on rotation.
     */
    public StepCounterRecordBreakingDialog() {
    }

    /**
     * Both arguments are stored exactly as given; the date is also kept in the arguments, which
     * survive the dialog being rebuilt.
     */
    public StepCounterRecordBreakingDialog(FragmentActivity activity, String previousRecordDate) {
        mFragmentActivity = activity;
        mPreviousRecordDate = previousRecordDate;
        Bundle args = new Bundle();
        args.putString("previous_record_date", previousRecordDate);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance has arguments only from the two-argument constructor; a rebuilt one
        // gets them restored by the framework.
        mPreviousRecordDate = getArguments().getString("previous_record_date");

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.cyDialogTheme_Fix);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Stretches the dialog window to the full screen height.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        View view = inflater.inflate(R.layout.dialog_step_counter_record_breaking, container);
        // Fields must be bound before initViews writes to them.
        ViewBinder.bindView(view, this);
        ClickUtils.p(view, this);
        initViews();
        return view;
    }

    protected void initViews() {
        StepCounterManager manager = StepCounterManager.sharedInstance();
        // Steps and calories both come from today's date, not from mPreviousRecordDate.
        String curDate = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());
        int step = manager.getStep(curDate);
        int calories = manager.getCalories(curDate, getActivity());
        // The step count fills the placeholder of the stepcounter_new_record string.
        String hint = getString(R.string.stepcounter_new_record, step);
        mStepText.setText(hint);
        // The calorie line shows only when the user's data is set; otherwise it is hidden, though
        // getCalories has already run above.
        if (StepCounterManager.sharedInstance().isDataSet(getActivity())) {
            hint = getString(R.string.stepcounter_consume_calories, calories);
            mCalorieText.setText(hint);
            mCalorieText.setVisibility(View.VISIBLE);
        } else {
            mCalorieText.setVisibility(View.GONE);
        }
    }

    @ClickResponder(idStr = {"step_counter_record_image_view_close"})
    public void close(View view) {
        dismiss();
    }
}
