/*
 * Base activity that wires a custom action bar and optional double-back-to-exit behaviour.
 * onContinueCreate installs the custom view layout first, then wraps it in a GarsavioActionBar
 * showing a back button. getCYSupportActionBar lazily builds and caches that wrapper, discarding
 * it when its content view is absent. onBackPressed checks for the @DoubleBack annotation on the
 * concrete class and, if present, only exits on a second press within two seconds.
 */
package me.garsavio.healthtool;

import android.os.Bundle;
import android.widget.Toast;

import me.garsavio.G7Annotation.Activities.G7SupportActivity;

public class BaseActivity extends G7SupportActivity {
	
	private GarsavioActionBar mActionBar = null;
	private long mLastBackTime = 0;
	
	public GarsavioActionBar getCYSupportActionBar() {
		// The wrapper reads the support action bar's custom view, so it is only usable after
		// setCustomView has run.
		if (mActionBar == null) {
			mActionBar = new GarsavioActionBar(this);
		}
		
		if (!mActionBar.isViewInited()) {
			// Clearing the cache when binding failed means null is returned and the next call
			// tries again.
			mActionBar = null;
		}
		return mActionBar;
	}

	
	@Override
	protected void onContinueCreate(Bundle savedInstanceState) {
		super.onContinueCreate(savedInstanceState);
		
		// Must come before getCYSupportActionBar, because the wrapper looks up its content inside
		// this custom view.
		getSupportActionBar().setCustomView(R.layout.view_action_bar);
		GarsavioActionBar actionBar = getCYSupportActionBar();
		if (actionBar != null) {
			actionBar.showBackBtn(true);
		}
	}
	
	protected boolean isHomePage() {
	    return false;
	}


	/**
	 * Override to change the back button behavior.
	 * 
	 * To turn on the double back function on certain page:
	 * Please annotate that activity with : @DoubleBack 
	 * 
	 */
	@Override
	public void onBackPressed() {
		if (backToExitApp()) {
			long now = System.currentTimeMillis();
			// mLastBackTime starts at 0, so the first press always shows the toast; e.g. presses
			// at 10000 ms and 11500 ms differ by 1500, which is not over 2000, so the second press
			// exits.
			if (now - mLastBackTime > 2000) {
				Toast.makeText(this, "再按一次返回键退出健康助手", Toast.LENGTH_SHORT).show();
				mLastBackTime = now;
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getCYSupportActionBar().setTitle(title);
	}
	
	
	protected boolean backToExitApp() {
		// Works at runtime only because DoubleBack has RUNTIME retention; a subclass annotated
		// with it turns double-back on.
		return getClass().getAnnotation(DoubleBack.class) != null;
	}
	

}
