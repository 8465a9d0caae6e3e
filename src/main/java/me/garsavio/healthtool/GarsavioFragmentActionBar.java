/*
 * Action bar wrapper for fragments, built from the host activity's bar. setRightNaviView adds a
 * step after the superclass's activity binding: it also binds the fragment's own annotated fields
 * and click handlers. The new right-side layout's views are therefore picked up by the fragment as
 * well.
 */
package me.garsavio.healthtool;

import android.support.v7.app.ActionBarActivity;
import android.view.View;

import me.garsavio.G7Annotation.Fragment.G7Fragment;
import me.garsavio.G7Annotation.Utils.ClickUtils;
import me.garsavio.G7Annotation.Utils.ViewBinder;

/**
 * 用于Fragment的ActionBar
 *
 */
public class GarsavioFragmentActionBar extends GarsavioActionBar {
	
	private G7Fragment mFragment = null;

	public GarsavioFragmentActionBar(G7Fragment fragment) {
		// The host activity must be an ActionBarActivity, or this cast fails.
		super((ActionBarActivity)fragment.getActivity());
		this.mFragment = fragment;
	}
	
	public GarsavioFragmentActionBar(G7Fragment fragment, View actionBar) {
		super(fragment.getActivity(), actionBar);
		this.mFragment = fragment;	
	}
	
	
	@Override
	public void setRightNaviView(int layoutId) {
		super.setRightNaviView(layoutId);
		// Needs the fragment to have created its view, since bindings and ClickUtils.p work on
		// mFragment.getView().
		ViewBinder.bindView(mFragment.getView(), mFragment);
		ClickUtils.p(mFragment.getView(), mFragment);
	}
	
	
	
}
