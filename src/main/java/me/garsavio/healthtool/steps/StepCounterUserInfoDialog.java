/*
 * Presents a bottom-anchored dialog where the user picks gender, height and weight, and saves them
 * through StepCounterManager. onCreateView sizes the window and binds the annotated views, then
 * fills two Gallery pickers and sets the gender radios from stored data. Each picker position maps
 * to a value as an offset from MIN_HEIGHT or MIN_WEIGHT. Switching gender resets both pickers to
 * that gender's defaults. Pressing OK turns the selected positions back into values, stores all
 * three, sends a local "STEP_COUNTER_STEPS_CHANGED" broadcast and dismisses the dialog.
 */
package me.garsavio.healthtool.steps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import me.garsavio.G7Annotation.Annotation.ClickResponder;
import me.garsavio.G7Annotation.Annotation.ViewBinding;
import me.garsavio.G7Annotation.Utils.ClickUtils;
import me.garsavio.G7Annotation.Utils.ViewBinder;
import me.garsavio.healthtool.R;
import me.garsavio.healthtool.steps.manager.StepCounterManager;

public class StepCounterUserInfoDialog extends DialogFragment {

	/**
	 * Inclusive bounds of the height picker, with position 0 showing MIN_HEIGHT, so 100 to 220
	 * gives 121 items.
	 */
	public static int MIN_HEIGHT = 100;
	public static int MAX_HEIGHT = 220;
	
	/**
	 * Inclusive bounds of the weight picker, so 30 to 200 gives 171 items at positions 0 to 170.
	 */
	public static int MIN_WEIGHT = 30;
	public static int MAX_WEIGHT = 200;
	
	/**
	 * Defaults become picker positions by subtracting the minimum, so they must lie inside the
	 * ranges above: male 170 is position 70 and female 160 is position 60.
	 */
	public static int DEFAULT_MALE_HEIGHT = 170;
	public static int DEFAULT_FEMALE_HEIGHT = 160;
	
	/**
	 * Male 70 is weight position 40 and female 50 is weight position 20.
	 */
	public static int DEFAULT_MALE_WEIGHT = 70;
	public static int DEFAULT_FEMALE_WEIGHT = 50;
	
	@ViewBinding(idStr="dialog_stepcounter_userinfo_radio_group_gender")
	protected RadioGroup mGenderGroup;
	
	@ViewBinding(idStr="dialog_stepcounter_userinfo_radio_button_male")
	protected RadioButton mMaleButton;
	
	@ViewBinding(idStr="dialog_stepcounter_userinfo_radio_button_female")
	protected RadioButton mFemaleButton;
	
	@ViewBinding(idStr="dialog_stepcounter_userinfo_gallary_height")
	protected Gallery mHeightGallery;
	
	@ViewBinding(idStr="dialog_stepcounter_userinfo_gallary_weight")
	protected Gallery mWeightGallery;
	
	/**
	 * A GenderType code: Male or Female. A stored UniSex is treated as unset.
	 */
	protected int mGender = GenderType.Male;
	
	/**
	 * Three spaces put in front of each gender label; the icon ImageSpan covers only the first
	 * character, leaving two spaces between the icon and the text.
	 */
	private static final String EMPTY_SEP = "   ";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.cyDialogTheme_Fix);
        // Back dismisses the dialog without saving anything, since values are only stored in
        // onSubmitCondition.
        this.setCancelable(true);
	}
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		
		Window window = getDialog().getWindow();  
        WindowManager.LayoutParams params= window.getAttributes();  
        // Fixes the window height to the margin440 dimension and anchors it at the bottom centre
        // before the content is inflated.
        params.height = this.getActivity().getResources().getDimensionPixelSize(R.dimen.margin440);
        window.setAttributes(params);
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); 
		
		View view = inflater.inflate(R.layout.dialog_step_counter_user_info, container);
		// Fills the @ViewBinding fields, which initAdapter and initRadioButton need, so binding
		// must come first.
		ViewBinder.bindView(view, this);
		ClickUtils.p(view, this);
		
		// initRadioButton sets the checked state before it attaches its listener, so the picker
		// positions set here are not overwritten by the gender defaults.
		this.initAdapter();
		this.initRadioButton();
		
		return view;
	}
	
	protected void initAdapter(){
		
		{
			// Each gallery gets its own adapter and a listener tied to that adapter, so a
			// selection only highlights cells in its own list.
			ValueAdapter adapter = new ValueAdapter(getActivity(), MIN_HEIGHT, MAX_HEIGHT);
			mHeightGallery.setOnItemSelectedListener(new ValueListenr(adapter));
			mHeightGallery.setAdapter(adapter);
		}
		
		{
			ValueAdapter adapter = new ValueAdapter(getActivity(), MIN_WEIGHT, MAX_WEIGHT);
			mWeightGallery.setOnItemSelectedListener(new ValueListenr(adapter));
			mWeightGallery.setAdapter(adapter);
		}
		
		StepCounterManager manager = StepCounterManager.sharedInstance();
		
		if(manager.isDataSet(getActivity())){
			
			int height = manager.getHeight(getActivity());
			// Stored values become positions by offset, e.g. a stored height of 175 selects
			// position 75.
			this.mHeightGallery.setSelection(height - MIN_HEIGHT);

			int weight = manager.getWeight(getActivity());
			this.mWeightGallery.setSelection(weight - MIN_WEIGHT);
		}else{
			// With no stored data the male defaults are used whatever the gender: height position
			// 70 and weight position 40.
			this.mHeightGallery.setSelection(DEFAULT_MALE_HEIGHT - MIN_HEIGHT);
			this.mWeightGallery.setSelection(DEFAULT_MALE_WEIGHT - MIN_WEIGHT);
		}
		
	}
	
	/**
	 * Passes each new selection position to its adapter so the centred cell is redrawn with the
	 * selected layout.
	 */
	private class ValueListenr implements AdapterView.OnItemSelectedListener{
		
		ValueAdapter mAdapter;
		ValueListenr(ValueAdapter adapter){
			this.mAdapter = adapter;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			mAdapter.notifyDataSetChanged(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	
	/**
	 * Lists the consecutive integers from mFrom to mTo inclusive; both item and id are the
	 * position, and the shown value is mFrom plus the position.
	 */
	private static class ValueAdapter extends BaseAdapter{
		
		private Context mContext;
		/**
		 * Position drawn with the selected layout; it stays 0 until the first selection callback
		 * arrives.
		 */
		private int mCurPosition = 0;
		private LayoutInflater mInflater = null;
		int mTo = 0;
		int mFrom = 0;
		
         public ValueAdapter(Context context, int fromValue, int toValue) {  
             mContext = context;
             mTo = toValue;
             mFrom = fromValue;
         }  
  

         public int getCount() {  
             // Inclusive count, e.g. 220 - 100 + 1 = 121 heights.
             return mTo - mFrom + 1;  
         }  
  

         @Override  
         public Object getItem(int position) {  
             return position;  
         }  
  

         @Override  
         public long getItemId(int position) {  
             return position;  
         }  
         
        /**
         * Records the highlighted position and redraws all cells, so the old centre cell goes back
         * to the unselected layout.
         */
        public void notifyDataSetChanged(int position){
        	mCurPosition = position;
        	super.notifyDataSetChanged();
        }
        
        private LayoutInflater getLayoutInflater(){
        	
        	// The inflater is fetched from the context on first use and then reused.
        	if(mInflater == null){
        		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	}	
        	
        	return mInflater;
        }
  

         @Override  
         public View getView(final int position, View convertView, ViewGroup parent) {  
        	View ret = convertView;
        	
        	// A recycled view is reused only if its root id matches the layout this position
        	// needs. Otherwise a new one is inflated, because the unselected root is the TextView
        	// itself, while the selected layout holds its TextView as a child.
        	if(position != mCurPosition){
        		if(ret == null || ret.getId() != R.id.cell_age_gallery_unselected){
        			ret = getLayoutInflater().inflate(R.layout.cell_age_gallery_unselected, parent, false);
        		}		
        		TextView tv = (TextView)ret;
             	// E.g. position 70 in the height adapter shows "170".
             	tv.setText("" + (mFrom + position)); 
        	}else{
        		if(ret == null || ret.getId() != R.id.cell_age_gallery_selected){
        			ret = getLayoutInflater().inflate(R.layout.cell_age_gallery_selected, parent, false);
        		}		
        		TextView tv = (TextView)ret.findViewById(R.id.agegallery_textview_selected);
             	tv.setText("" + (mFrom + position)); 
        	}
                
             return ret;  
         }   
	}
	
	/**
	 * 初始化RadioButton
	 */
	private void initRadioButton(){
		
        Spannable span1 = new SpannableString(EMPTY_SEP + getString(R.string.male));
        ImageSpan imSpan1 = new ImageSpan(getActivity(), R.drawable.icon_boy,
                ImageSpan.ALIGN_BOTTOM);
        // The icon replaces index 0 only, the first of the EMPTY_SEP spaces.
        span1.setSpan(imSpan1, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.mMaleButton.setText(span1);

        Spannable span2 = new SpannableString(EMPTY_SEP + getString(R.string.female));
        ImageSpan imSpan2 = new ImageSpan(getActivity(), R.drawable.icon_girl,
                ImageSpan.ALIGN_BOTTOM);
        span2.setSpan(imSpan2, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.mFemaleButton.setText(span2);
        
        StepCounterManager manager = StepCounterManager.sharedInstance();
        // Stored gender decides the initial radio state; UniSex means no gender chosen yet and
        // falls back to Male.
        this.mGender = manager.getGender(getActivity());
        // UniSex means no gender chosen yet; fall back to male
        if(this.mGender == GenderType.UniSex){
        	this.mGender = GenderType.Male;
        }

        // Any stored value other than Male or Female (after the UniSex fallback) leaves both
        // buttons unchecked.
        this.mMaleButton.setChecked(this.mGender == GenderType.Male);
        this.mFemaleButton.setChecked(this.mGender == GenderType.Female);
        
        // Attached after setChecked, so only later user changes trigger it.
        this.mGenderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            	
            	int height, weight;
            	// Reads the male button rather than checkedId, so any state without male checked
            	// gets the female defaults (positions 60 and 20).
            	if ( StepCounterUserInfoDialog.this.mMaleButton.isChecked()) {
            		height = StepCounterUserInfoDialog.DEFAULT_MALE_HEIGHT;
            		weight = StepCounterUserInfoDialog.DEFAULT_MALE_WEIGHT;
                } else {
                	height = StepCounterUserInfoDialog.DEFAULT_FEMALE_HEIGHT;
                	weight = StepCounterUserInfoDialog.DEFAULT_FEMALE_WEIGHT;
                }
            	StepCounterUserInfoDialog.this.mHeightGallery.setSelection(height - StepCounterUserInfoDialog.MIN_HEIGHT);
    			StepCounterUserInfoDialog.this.mWeightGallery.setSelection(weight - StepCounterUserInfoDialog.MIN_WEIGHT);
            }
        });
        
	}	
		
	@ClickResponder(idStr="dialog_stepcounter_userinfo_button_ok")
	protected void onSubmitCondition(View btn){
		
		StepCounterManager manager = StepCounterManager.sharedInstance();
		
		// Any state with male unchecked is saved as Female.
		int gender = mMaleButton.isChecked() ? GenderType.Male : GenderType.Female;
		// Positions turn back into values by adding the minimum, e.g. height position 75 saves 175
		// and weight position 40 saves 70.
		int height = this.mHeightGallery.getSelectedItemPosition() + StepCounterUserInfoDialog.MIN_HEIGHT;
		int weight = this.mWeightGallery.getSelectedItemPosition() + StepCounterUserInfoDialog.MIN_WEIGHT;
		
		manager.setGender(gender, getActivity());
		manager.setHeight(height, getActivity());
		manager.setWeight(weight, getActivity());
		
		Intent intent = new Intent();
  	    // A local broadcast reaches only receivers inside this app that are registered for this
  	    // action string.
  	    intent.setAction("STEP_COUNTER_STEPS_CHANGED");
  	    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
  	    
  	    // Closes the dialog only after all three values are stored and the broadcast is sent.
  	    this.dismiss();
	}
	
}
