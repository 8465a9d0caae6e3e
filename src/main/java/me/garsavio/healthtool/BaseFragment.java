/*
 * Base fragment that lazily creates and caches a GarsavioFragmentActionBar. By default the bar
 * wraps the hosting activity's support action bar custom view. Subclasses returning false from
 * useDefaultActionBar get a bar built from the activity's R.id.action_bar view instead. A wrapper
 * whose content view could not be found is dropped, so the getter returns null and retries on the
 * next call.
 */
package me.garsavio.healthtool;

import android.app.Activity;

import me.garsavio.G7Annotation.Fragment.G7Fragment;

public class BaseFragment extends G7Fragment {
	
	private GarsavioFragmentActionBar mGarsavioActionBar = null; 

	public GarsavioFragmentActionBar getGarsavioActionBar() {
		if (mGarsavioActionBar == null) {
			if (useDefaultActionBar()) {
				mGarsavioActionBar = new GarsavioFragmentActionBar(this);
			} else {
				mGarsavioActionBar = new GarsavioFragmentActionBar(this, getActivity().findViewById(R.id.action_bar));
			}
			
			if (!mGarsavioActionBar.isViewInited()) {
				mGarsavioActionBar = null;
			}
		}
		return mGarsavioActionBar;
	}
	
	protected BaseActivity getCYDoctorActivity() {
		Activity activity = getActivity();
		if (activity instanceof BaseActivity) {
			return (BaseActivity)activity;
		}
		// Thrown for any host that is not a BaseActivity, including a null activity when the
		// fragment is detached.
		throw new IllegalAccessError("Parent activity class mush be BaseActivity");
	}
	
	protected boolean useDefaultActionBar() {
		return true;
	}
	
}
