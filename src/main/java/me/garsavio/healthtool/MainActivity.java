/*
 * Home screen with two entries. One opens the step counter and the other opens camera-based heart
 * rate measurement, both through NV.o. The title's back button is turned off because this is the
 * first page. Analytics sessions are opened in onStart and closed in onStop, so each visible
 * period counts as one session.
 */
package me.garsavio.healthtool;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.garsavio.cardioface.camera.CardioActivity;
import com.flurry.android.FlurryAgent;

import me.garsavio.G7Annotation.Annotation.ContentView;
import me.garsavio.G7Annotation.Navigator.NV;
import me.garsavio.healthtool.steps.StepCounterActivity;

@ContentView(id = R.layout.activity_main)
public class MainActivity extends BaseActivity {
	
	private View cardioView;
	private View stepcounterView;


	@Override
	protected void onContinueCreate(Bundle savedInstanceState) {
		super.onContinueCreate(savedInstanceState);
		cardioView = findViewById(R.id.cardio);
		stepcounterView = findViewById(R.id.stepcounter);
		
		stepcounterView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NV.o(MainActivity.this, StepCounterActivity.class);
			}
		});
		
		cardioView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NV.o(MainActivity.this, CardioActivity.class);
			}
		});
		// Runs after super.onContinueCreate, which had just enabled the back button for every
		// BaseActivity.
		getCYSupportActionBar().showBackBtn(false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// A RuntimeException from starting the analytics session is swallowed so the screen still
		// opens; onStop still calls onEndSession.
		try {
			FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		} catch (RuntimeException e) {
		}
	}
	
}
