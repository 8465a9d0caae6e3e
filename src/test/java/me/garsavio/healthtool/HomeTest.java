/*
 * Opens the home activity and checks its action bar title, then checks that its two entries start
 * CardioActivity and StepCounterActivity.
 */
package me.garsavio.healthtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.garsavio.cardioface.camera.CardioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.garsavio.healthtool.steps.StepCounterActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startsOnTheHomeScreenWhoseEntriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView title = main.getCYSupportActionBar().getView().findViewById(R.id.action_bar_textview_title);
        assertEquals("健康助手", title.getText().toString());
        // The title is disabled and has no left compound drawable on the home screen.
        assertFalse(title.isEnabled());
        assertNull(title.getCompoundDrawables()[0]);

        main.findViewById(R.id.cardio).performClick();
        // getNextStartedActivity hands out started intents in order, so each click is checked
        // against its own start.
        assertEquals(CardioActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.stepcounter).performClick();
        assertEquals(StepCounterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
