/*
 * Wraps a custom action bar view and exposes title, back button and navigation button controls.
 * Construction finds the action_bar_content child and lets ViewBinder fill the annotated fields by
 * id name. isViewInited reports whether that content view was found, and callers drop the wrapper
 * when it was not. setRightNaviView inflates a layout into the bar, replacing the one it added
 * before. It then re-runs binding so newly added views reach their annotated fields.
 */
package me.garsavio.healthtool;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import me.garsavio.G7Annotation.Annotation.ViewBinding;
import me.garsavio.G7Annotation.Utils.ClickUtils;
import me.garsavio.G7Annotation.Utils.ViewBinder;

/**
 * Summary:
 * Action bar class for the app.
 * 
 */
public class GarsavioActionBar {
	
	private Activity mActivity = null;
	/**
	 * The action_bar_content child, not the outer bar view; stays null if not found, and most
	 * other methods then do nothing.
	 */
	private View mActionBar = null;
	
	@ViewBinding(idStr = "action_bar_textview_title")
	private TextView mTitle = null;
	
	@ViewBinding(idStr = "action_bar_button_navi")
	private Button mNaviBtn = null;
	
	@ViewBinding(idStr = "action_bar_button_img_navi")
	private ImageButton mNaviImgBtn = null;
	
	@ViewBinding(idStr = "action_bar_button_img_navi2")
	private ImageButton mNaviImgBtn2 = null;

	/**
	 * Remembers the last view added by setRightNaviView so the next call can remove it before
	 * adding a new one.
	 */
	private View mPrevNaviView = null;

	
	public GarsavioActionBar(Activity activity, View actionBar) {
		this.mActivity = activity;
		initViews(actionBar);
	}
	
	public GarsavioActionBar(ActionBarActivity activity) {
		// Uses the support action bar's custom view, so setCustomView must have been called on the
		// activity first.
		this(activity, activity.getSupportActionBar().getCustomView());
	}
	
	
	public void initViews(View actionBar) {
		if (actionBar != null) {
			mActionBar = actionBar.findViewById(R.id.action_bar_content);
			if (mActionBar != null) {
				// Binding happens only when the content view exists, so the @ViewBinding fields
				// stay null otherwise.
				ViewBinder.bindView(mActionBar, this);
			}
		}
	}
	
	public boolean isViewInited() {
		return mActionBar != null;
	}
	
	public void show(boolean visible) {
		// Requires the content view to have been found; it is not null-checked here.
		mActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public View getView() {
		return mActionBar;
	}
	
    public void setTitle(int strId) {
    	setTitle(mActivity.getString(strId));
    }
    
    public void setTitle(CharSequence title) {
    	if (mTitle != null) {
    		// Setting a title also forces the title view visible, in case the layout starts it
    		// hidden.
    		mTitle.setVisibility(View.VISIBLE);
    		mTitle.setText(title);
    	}
    }
    
    public void showBackBtn(boolean visible) {
        if (!visible) {
            // Hiding removes the left drawable and disables the title so clicks do nothing.
            mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mTitle.setEnabled(false);
        } else {
            mTitle.setEnabled(true);
            // The back arrow is drawn as the title's left compound drawable, so the title text
            // itself acts as the back button.
            mTitle.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(R.drawable.button_bkg_back), null, null, null);
            
            mTitle.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mActivity.onBackPressed();
                }
            });
        }
    }
    
    
    
    /** navi button **/
    
    public void setNaviBtn(String naviTxt, OnClickListener onClickListener) {
    	setNaviBtn(naviTxt, View.VISIBLE, onClickListener);
    }
    
    public void setNaviBtn(String naviTxt, Integer visibility, OnClickListener onClickListener) {
        if (mNaviBtn != null) {
            mNaviBtn.setText(naviTxt);
            // A null visibility leaves the button's current visibility unchanged; the two-argument
            // overload passes VISIBLE.
            if (visibility != null) {
                mNaviBtn.setVisibility(visibility);
            }
            mNaviBtn.setOnClickListener(onClickListener);
        }
    }
    public void setNaviBtn(int id, String naviTxt, OnClickListener onClickListener) {
        if (mActionBar != null) {
            // Works on any view id inside the content view, cast to TextView, so a Button id also
            // fits.
            TextView naviBtn = (TextView)mActionBar.findViewById(id);
            if (naviBtn != null) {
                naviBtn.setText(naviTxt);
                naviBtn.setVisibility(View.VISIBLE);
                naviBtn.setOnClickListener(onClickListener);
            }
        }
    }
    
    public void setNaviBtnWithBackground(int backgroundId, String naviTxt, OnClickListener onClickListener) {
        if (mNaviBtn != null) {
            mNaviBtn.setText(naviTxt);
            mNaviBtn.setBackgroundResource(backgroundId);
            mNaviBtn.setOnClickListener(onClickListener);
        }
    }
    
    public void showNaviBtn(boolean show) {
        if (mNaviBtn != null) {
            mNaviBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    public void showNaviBtn(int id, boolean show) {
        if (mActionBar != null) {
            View naviBtn = mActionBar.findViewById(id);
            if (naviBtn != null) {
            	naviBtn.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    
    public void setImageNaviBtn(int id, int imgResId, OnClickListener onClickListener) {
    	ImageButton imageButton = null;
        if (mActionBar != null) {
            imageButton = (ImageButton)mActionBar.findViewById(id);
            if (imageButton != null) {
            	imageButton.setVisibility(View.VISIBLE);
            	imageButton.setImageResource(imgResId);
            	imageButton.setOnClickListener(onClickListener);
            }
        }
    }
    
    public void showImageNaviBtn(int id, boolean show) {
        if (mActionBar != null) {
            View imageButton = mActionBar.findViewById(id);
            if (imageButton != null) {
            	imageButton.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    public void setRightNaviView(int layoutId) {
    	if (layoutId != 0 && mActionBar != null) {
        	LayoutInflater inflater =
        			(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// Inflated without a parent, so layout params from the root of the layout file are not
    		// applied.
    		View view = inflater.inflate(layoutId, null);
    		if (view != null) {
	    		if (mPrevNaviView != null) {
	    			((ViewGroup)mPrevNaviView.getParent()).removeView(mPrevNaviView);
	    		}
    			
    			((ViewGroup)mActionBar).addView(view);
	    		mPrevNaviView = view;
    		}
    		// Rebinds both the bar and the activity so @ViewBinding fields pointing into the new
    		// layout are filled; ClickUtils.p is then run on the activity.
    		ViewBinder.bindView(mActionBar, this);
    		ViewBinder.bindView(mActivity, mActivity);
    		ClickUtils.p(mActivity, mActivity);
    	}
    }
    
    public void setRightNaviView(int layoutId, OnClickListener onClickListener) {
    	if (layoutId != 0 && mActionBar != null) {
        	LayoutInflater inflater =
        			(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View view = inflater.inflate(layoutId, null);
    		if (view != null) {
	    		if (mPrevNaviView != null) {
	    			((ViewGroup)mPrevNaviView.getParent()).removeView(mPrevNaviView);
	    		}
    			
    			((ViewGroup)mActionBar).addView(view);
	    		mPrevNaviView = view;
    		}
    		// The listener goes on the inflated root, so a click anywhere in the added layout
    		// triggers it.
    		view.setOnClickListener(onClickListener);
    	}
    }
    
    
    public void setNaviImgBtn(int imgResId, OnClickListener onClickListener) {
    	setNaviImgBtn(mNaviImgBtn, imgResId, onClickListener);
    }
    
    public void setNaviImgBtn2(int imgResId, OnClickListener onClickListener) {
    	setNaviImgBtn(mNaviImgBtn2, imgResId, onClickListener);
    }
    
    private void setNaviImgBtn(ImageButton imageButton, int imgResId, OnClickListener onClickListener) {
    	// No null check here: calling this when the matching button was not bound throws.
    	imageButton.setVisibility(View.VISIBLE);
    	imageButton.setImageResource(imgResId);
    	imageButton.setOnClickListener(onClickListener);
    }
    
    public void showNaviImgBtn(boolean show) {
        if (show) {
            mNaviImgBtn.setVisibility(View.VISIBLE);
        } else {
            mNaviImgBtn.setVisibility(View.GONE);
        }
    }

}
