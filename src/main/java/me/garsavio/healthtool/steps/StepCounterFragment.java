/*
 * Shows step statistics one day per page in a ViewPager, each page a StepCounterStaticFragment for
 * the record date at that index, with previous and next arrows, a date label, a start/pause button
 * and a settings button. Dates and page indexes both come from the shared StepCounterManager:
 * setDate maps a date to a page, and each page change maps the page back to a date to refresh the
 * label and arrows. onResume reloads the page count from the manager. onActivityCreated opens the
 * streak and record dialogs when the manager reports them.
 */
package me.garsavio.healthtool.steps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import me.garsavio.G7Annotation.Annotation.BroadcastResponder;
import me.garsavio.G7Annotation.Annotation.ClickResponder;
import me.garsavio.G7Annotation.Annotation.ContentView;
import me.garsavio.G7Annotation.Annotation.ViewBinding;
import me.garsavio.healthtool.BaseFragment;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.algorithm.utils.CalendarUtils;
import me.garsavio.healthtool.steps.manager.StepCounterManager;

@ContentView(idStr = "fragment_step_counter")
public class StepCounterFragment extends BaseFragment implements ViewPager.OnPageChangeListener{

    public static final String KEY_STEP_COUNTER_BACKGROUND_SUPPORT = "KEY_STEP_COUNTER_BACKGROUND_SUPPORT_NEW";

    @ViewBinding(idStr = "step_counter_linear_layout_content")
    protected View mContentLayout;
    @ViewBinding(idStr = "step_counter_viewpager")
    protected ViewPager mViewPager;
    @ViewBinding(idStr = "step_counter_image_view_previous_date")
    protected View mPreviousDate;
    @ViewBinding(idStr = "step_counter_image_view_next_date")
    protected View mNextDate;
    @ViewBinding(idStr = "stepcounter_tv_date")
    protected TextView mDateView;
    @ViewBinding(idStr = "stepcounter_btn_setting")
    private Button mSettingBtn;
    @ViewBinding(idStr = "stepcounter_btn_start")
    private Button mStartBtn;

    /**
     * Looked up once from the action bar in onActivityCreated.
     */
    protected TextView mNaviButton;

    /**
     * Today as a year-month-day string until setDate replaces it.
     */
    protected String mDate = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());
    protected StepCounterStatisticTabPagerAdapter mAdapter;

    /**
     * Needs the views bound, since it writes mDateView and moves mViewPager; the label reads 今天
     * for today and otherwise the month-day form of the date.
     */
    public void setDate(String date) {
        mDate = date;

        if (CalendarUtils.isTodayYMD(mDate)) {
            mDateView.setText("今天");
        } else {
            mDateView.setText(CalendarUtils.convertCalendarYMD2MD(mDate));
        }
        mViewPager.setCurrentItem(StepCounterManager.sharedInstance().getDateIndex(mDate));
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);

        mAdapter = new StepCounterStatisticTabPagerAdapter(this.getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        // Opens on the last page, index count − 1; with 30 records, for example, that is page 29.
        mViewPager.setCurrentItem(mAdapter.getCount() - 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (CalendarUtils.isTodayYMD(mDate)) {
            mDateView.setText("今天");
        } else {
            mDateView.setText(CalendarUtils.convertCalendarYMD2MD(mDate));
        }

        if ( mNaviButton == null ) {
            mNaviButton = (TextView)(getGarsavioActionBar().getView().findViewById(R.id.action_bar_button_navi));
        }

        updateSettingBtn();

        StepCounterManager manager = StepCounterManager.sharedInstance();
        // A positive streak day opens the 5000-step dialog; zero or less opens nothing.
        int dayOf5000 = manager.getDayOf5000(true, getActivity());
        if (dayOf5000 > 0) {
            showDialog(new StepCounter5000Dialog(dayOf5000), "");
        }

        // A non-empty date means a new record to announce; both dialogs can open in turn.
        String previousRecordDate = manager.getPreviousRecordDate(true, getActivity());
        if (!TextUtils.isEmpty(previousRecordDate)) {
            showDialog(new StepCounterRecordBreakingDialog(getActivity(), previousRecordDate), "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getGarsavioActionBar().setTitle(R.string.stepcounter_title);
        // The adapter caches its count, so it is reset here from the manager and
        // notifyDataSetChanged makes the pager use it.
        mAdapter.setSize(StepCounterManager.sharedInstance().getRecordStepCount());
        mAdapter.notifyDataSetChanged();
        updateDateViews();
        StepCounterManager.sharedInstance().activityShown(getActivity());
    }

    @ClickResponder(idStr = {"step_counter_image_view_previous_date", "step_counter_image_view_next_date"})
    public void dateChanged(View view) {
        // Arrows move one page. The pager clamps indexes to 0..count−1, and onPageSelected also
        // calls updateDateViews when the page really changes; this call covers a clamped move that
        // selects no new page.
        if (view.getId() == R.id.step_counter_image_view_previous_date) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
        updateDateViews();
    }

    /**
     * Reads the date of the current page from the manager and shows each arrow only when the
     * manager returns a non-empty previous or next day.
     */
    protected void updateDateViews() {
        StepCounterManager manager = StepCounterManager.sharedInstance();
        String date = manager.getStepRecordDate(mViewPager.getCurrentItem());
        String preDate = manager.getPreviousDay(date);
        if (!TextUtils.isEmpty(preDate)) {
            mPreviousDate.setVisibility(View.VISIBLE);
        } else {
            mPreviousDate.setVisibility(View.GONE);
        }

        String nextDate = manager.getNextDay(date);
        if (!TextUtils.isEmpty(nextDate)) {
            mNextDate.setVisibility(View.VISIBLE);
        } else {
            mNextDate.setVisibility(View.GONE);
        }

        // getView is null before the view exists or after it is gone; the label is then left
        // alone, while the arrows above are still set.
        if (getView() != null) {
            if (CalendarUtils.isTodayYMD(date)) {
                mDateView.setText("今天");
            } else {
                mDateView.setText(CalendarUtils.convertCalendarYMD2MD(date));

            }
        }
    }

    @BroadcastResponder(action = "STEP_COUNTER_RUNNING_STATE_CHANGED")
    public void runningStateChanged(Context context, Intent intent) {
        updateSettingBtn();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateDateViews();
    }
    
    /**
     * mSize changes only through setSize, so the pager's count stays fixed between onResume calls.
     * Each page's fragment gets the manager's date for its index.
     */
    private static class StepCounterStatisticTabPagerAdapter extends FragmentPagerAdapter {

        protected int mSize = StepCounterManager.sharedInstance().getRecordStepCount();

        public StepCounterStatisticTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
            // so each page's date is set once, at creation.
            StepCounterStaticFragment fragment = new StepCounterStaticFragment();
            fragment.setDate(StepCounterManager.sharedInstance().getStepRecordDate(position));
            return fragment;
        }

        protected void setSize(int size) {
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }
    }

    @ClickResponder(idStr={"stepcounter_btn_setting"})
    public void setUserInfo(View view){
    	showDialog(new StepCounterUserInfoDialog(),"");
    }
    
    @ClickResponder(idStr={"stepcounter_btn_start"})
    public void startCounter(View view){
    	// Redraws the button right away from the toggled state; the running-state broadcast may
    	// redraw it again.
    	StepCounterManager.sharedInstance().toggleRunning(getActivity());
    	updateSettingBtn();
    }
    
    protected void updateSettingBtn(){
    	// 5 dp converted to pixels for the screen density, e.g. 10 px at density 2.0.
    	int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    	mStartBtn.setCompoundDrawablePadding(padding);
    	// Running shows 暂停 with the pause icon; stopped shows 开始 with the start icon.
    	if(StepCounterManager.sharedInstance().isRunning(getActivity())){
    		mStartBtn.setText("暂停");
    		mStartBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pause, 0, 0, 0);
    	}else{
    		mStartBtn.setText("开始");
    		mStartBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_start, 0, 0, 0);
    	}
    }

}
