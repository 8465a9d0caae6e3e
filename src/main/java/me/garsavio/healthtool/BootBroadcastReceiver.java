/*
 * Starts two named background services whenever it receives a broadcast. The static startServices
 * is also called at application start.
 */
package me.garsavio.healthtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import me.garsavio.G7Annotation.Service.SV;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Alarm", "receive notification" );
		startServices(context);
	}
	
	public static void startServices(Context context) {
		// Services are looked up by these string names in the SV registry filled by
		// HealthToolApp.registerURLs.
		SV.startService(context, "step_counter_local");
		SV.startService(context, "step_counter");
	}
	
}
