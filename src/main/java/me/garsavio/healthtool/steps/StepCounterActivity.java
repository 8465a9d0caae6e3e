/*
 * Hosts the step counter screen, whose layout is set by the ContentView annotation. After creation
 * it passes mDate (the IntentArgs "date" value, otherwise today as a year-month-day string) to the
 * StepCounterFragment declared in that layout. Analytics sessions start in onStart and end in
 * onStop.
 */
package me.garsavio.healthtool.steps;

import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;

import me.garsavio.G7Annotation.Annotation.ContentView;
import me.garsavio.G7Annotation.Annotation.IntentArgs;
import me.garsavio.G7Annotation.Navigator.NV;
import me.garsavio.healthtool.BaseActivity;
import me.garsavio.healthtool.MainActivity;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.algorithm.utils.CalendarUtils;

@ContentView(idStr = "activity_step_counter")
public class StepCounterActivity extends BaseActivity {
    @IntentArgs(key = "date")
    protected String mDate = CalendarUtils.getCalendarStrYMD(Calendar.getInstance());

    @Override
    protected void onContinueCreate(Bundle savedInstance) {
        super.onContinueCreate(savedInstance);

        // The fragment comes from the layout by id; setDate moves its pager to the page for this
        // date.
        StepCounterFragment fragment =
                (StepCounterFragment)getSupportFragmentManager().findFragmentById(R.id.step_counter_fragment);
        fragment.setDate(mDate);
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if (intent != null) {
            final String action = intent.getAction();
            // Only when the screen was opened through this push action does back first open
            // MainActivity; super still finishes this activity afterwards.
            if ("me.garsavio.GarsavioDoctor.Module.HealthTools.StepCounter.STEP_COUNTER_LOCAL_PUSH_ACTION".equals(action)) {
                NV.o(this, MainActivity.class);
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A RuntimeException here, such as a missing string resource, is swallowed so the screen
        // still starts.
        try {
            FlurryAgent.onStartSession(this, getString(com.garsavio.cardioface.R.string.flurry_key));
        } catch (RuntimeException e) {
        }
    }
}
