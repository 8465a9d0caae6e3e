/*
 * Displays a measured heart rate passed in the "rate" intent extra. A layout weight positions a
 * marker along a scale. Eight heart icons show how many are filled for the rate band, and a hint
 * text gives advice by range. A download button opens a fixed web page with ACTION_VIEW.
 */
package me.garsavio.healthtool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.garsavio.G7Annotation.Annotation.ContentView;

@ContentView(id = R.layout.activity_cadio_result)
public class CardioResultActivity extends BaseActivity {

	private int heartRate = 110 ;
	
	@Override
	protected void onContinueCreate(Bundle savedInstanceState) {
		super.onContinueCreate(savedInstanceState);
		getCYSupportActionBar().setTitle("心率测量结果");
		
		// A missing extra yields 0, replacing the field's initial 110 and falling into the slowest
		// band.
		heartRate = getIntent().getIntExtra("rate",0);
		
		View v = findViewById(R.id.view_proportion);
		// Rates above 160 match no branch and keep weight 0.
		float weight = 0;
		if(heartRate <= 50)
			weight = 999999;
		else if(heartRate <= 60){
			// Example: rate 55 gives (30 - 55 + 50) / (55 - 50) = 25 / 5 = 5, a large weight for
			// the marker view.
			weight = (float)(30 - heartRate + 50) / (heartRate - 50);
		}else if(heartRate <= 100){
			// Example: rate 80 gives (120 - 80 + 20) / (80 - 20) = 60 / 60 = 1.
			weight = (float)(120 - heartRate + 20) / (heartRate - 20);
		}else if(heartRate <= 160){
			// Example: rate 130 gives (180 - 130 - 20) / (130 + 20) = 30 / 150 = 0.2.
			weight = (float)(180 - heartRate - 20) / (heartRate + 20);
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		lp.weight = weight;
		v.setLayoutParams(lp);
		
		TextView tv = (TextView) findViewById(R.id.result_hint);
		
		if(heartRate <= 60) tv.setText("您的心率过慢，请咨询医生");
		else if(heartRate <= 100) tv.setText("您的心率正常，请继续保持健康");
		else tv.setText("您的可能刚运动完，请休息后再检测");
		
		int[] ids = {R.id.heart1,R.id.heart2,R.id.heart3,R.id.heart4,R.id.heart5,R.id.heart6,R.id.heart7,R.id.heart8};
		
		// Number of filled hearts out of eight; e.g. rate 85 falls in the 81 to 90 band and fills
		// the first 5 hearts, leaving 3 empty.
		int size ;
		if(heartRate < 50){
			size = 3;
		}else if(heartRate <= 60){
			size = 8;
		}else if(heartRate <= 70){
			size = 7;
		}else if(heartRate <= 80){
			size = 6;
		}else if(heartRate <= 90){
			size = 5;
		}else if(heartRate <= 100){
			size = 4;
		}else if(heartRate <= 110){
			size = 5;
		}else if(heartRate <= 120){
			size = 6;
		}else if(heartRate <= 160){
			size = 8;
		}else {
			size = 3;
		}
		
		for(int i=0;i<ids.length;i++){
			// Indices below size get the full icon, so the hearts fill from heart1 onward.
			if(i < size)
				((ImageView)findViewById(ids[i])).setImageResource(R.drawable.heart_full);
			else
				((ImageView)findViewById(ids[i])).setImageResource(R.drawable.heart_empty);
		}
		
		((TextView)findViewById(R.id.rate)).setText(heartRate + "");
		
		findViewById(R.id.download).setBackgroundResource(R.drawable.button_bkg_green);
		findViewById(R.id.download).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAppInMarket(CardioResultActivity.this, "me.garsavio.GarsavioDoctor");
			}
		});
	}

	public static void openAppInMarket(Context context, String packageName) {
		// The packageName argument does not affect the target; the intent always points at the
		// same web download page.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/download/app/latest/?from=partner"));
        context.startActivity(i);
    }

	
}
