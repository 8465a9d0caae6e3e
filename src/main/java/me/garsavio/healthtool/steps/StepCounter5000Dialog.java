/*
 * Full-height dialog that shows the current day of a five-day 5000-step streak. The day is passed
 * to the constructor, kept in the fragment arguments and read back in onCreate. onCreateView then
 * inflates the layout, binds the annotated fields and calls initViews, which picks the hint text
 * and whether mX5View shows from that day.
 */
package me.garsavio.healthtool.steps;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import me.garsavio.G7Annotation.Annotation.ClickResponder;
import me.garsavio.G7Annotation.Annotation.ViewBinding;
import me.garsavio.G7Annotation.Utils.ClickUtils;
import me.garsavio.G7Annotation.Utils.ViewBinder;
import me.garsavio.healthtool.R;

public class StepCounter5000Dialog extends DialogFragment {
    @ViewBinding(id = R.id.step_counter_5000_text_view_steps_hint)
    protected TextView mHintText;
    @ViewBinding(id = R.id.step_counter_5000_text_view_day)
    protected TextView mDayText;
    @ViewBinding(id = R.id.stepcounter_tv_x5)
    private TextView mX5View;
    @ViewBinding(id = R.id.step_counter_record_linear_layout_content)
    protected View mContentLayout;

    /**
     * Defaults to 1. The constructor with a day sets it and keeps it in the arguments, which
     * survive the dialog being rebuilt, for example on rotation, and onCreate reads it back.
     */
    protected int mDayOf5000 = 1;

    /**
     * Used when the framework rebuilds the dialog; the day is then restored from the arguments.
     */
    public StepCounter5000Dialog() {
    }

    public StepCounter5000Dialog(int day) {
        mDayOf5000 = day;
        Bundle args = new Bundle();
        args.putInt("day", day);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument constructor sets no arguments, so a fresh instance must be built with a
        // day for this read to work.
        mDayOf5000 = getArguments().getInt("day", mDayOf5000);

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
        View view = inflater.inflate(R.layout.dialog_step_counter_5000_steps, container);
        // Binding must come before initViews, which writes to the bound text views.
        ViewBinder.bindView(view, this);
        ClickUtils.p(view, this);
        initViews();
        return view;
    }

    protected void initViews() {
        // Only day 5, the last of the streak, shows mX5View and the completion hint; day 3, for
        // example, hides it and shows the encouragement hint.
        if (mDayOf5000 == 5) {
            mHintText.setText("连续坚持5天5000步");
            mX5View.setVisibility(View.VISIBLE);
        } else {
            mHintText.setText("连续坚持5天就有惊喜");
            mX5View.setVisibility(View.GONE);
        }
        // Puts the day number into the label, e.g. day 3 gives 第3天.
        mDayText.setText(String.format("第%d天", mDayOf5000));
    }

    @ClickResponder(idStr = {"step_counter_5000_image_view_close"})
    public void close(View view) {
        dismiss();
    }
}
