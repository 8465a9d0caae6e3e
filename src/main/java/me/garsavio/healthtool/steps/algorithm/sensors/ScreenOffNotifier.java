/*
 * Relays the system screen-off broadcast to a single listener. start stores the listener and
 * registers for ACTION_SCREEN_OFF; onReceive calls the listener while one is set; stop unregisters
 * and clears it.
 */
package me.garsavio.healthtool.steps.algorithm.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ScreenOffNotifier extends BroadcastReceiver {

	private Context appContext;
	private ScreenOffListener listener;
	
	public interface ScreenOffListener {
		void onScreenOff ();
	}
	
	public ScreenOffNotifier (Context context) {
		appContext = context;
	}
	
	@Override
	public void onReceive (Context context, Intent intent) {
		Log.v("CYStep", "Screen is off");
		if (listener != null){
			listener.onScreenOff ();
		}
	}
	
	public void start (ScreenOffListener listener) {
		this.listener = listener;
		
		IntentFilter intentFilter = new IntentFilter (Intent.ACTION_SCREEN_OFF);
		appContext.registerReceiver (this, intentFilter);
	}
	
	public void stop () {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is ignored here, so stop can be called without a matching start.
			appContext.unregisterReceiver (this);
		} catch (IllegalArgumentException e) {
			
		}
		listener = null;
	}
	
	public void stopAndReleaseResources () {
		appContext.unregisterReceiver (this);
		listener = null;
		appContext = null;
	}
}
