/*
 * Wraps the Android accelerometer for step counting. Calling start registers a sensor listener at
 * game rate, holds a partial wake lock and listens for screen-off, which re-registers the
 * listener. Each sample is passed to the OnChangedListener with a millisecond timestamp measured
 * from the first sample ever seen. While recording is on, up to DATA_POINT_NUM samples are
 * buffered. When the buffer fills or recording is switched off, the buffer is written to a binary
 * data file. init must run, through create, before any other method, because it builds the sensor
 * manager, wake lock, listener and notifier.
 */
package me.garsavio.healthtool.steps.algorithm.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;

import me.garsavio.G7Annotation.Utils.PreferenceUtils;
import com.garsavio.cardioface.camera.utilities.FileUtility;

public class ActivityMonitorAndroidAccelerometer implements Accelerometer, ScreenOffNotifier.ScreenOffListener {
	private Context mContext;
	/**
	 * Buffer capacity in samples; the array below holds four floats per sample, which is 20000
	 * floats.
	 */
	private static final int DATA_POINT_NUM = 5000;	
	/**
	 * Static, so every instance shares one time origin. Zero means no sample has been seen yet.
	 */
	private static long _startOfTime = 0;
	
	/******* Hardware Objects *******/
	
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private PowerManager.WakeLock accelerometerWakeLock = null;
	/**
	 * Volatile so that the sensor callback reads changes made by setRecordData without taking the
	 * lock.
	 */
	private volatile boolean recordData = false;
	private ScreenOffNotifier screenOffNotifier;
	private AccelerationListener accelerationListener;
	
	/**
	 * Sample n occupies indices 4n to 4n+3, holding x, y, z and the time in seconds.
	 */
	private float[] accelerometerValues = new float[DATA_POINT_NUM * 4];  // x, y, z, time
	/**
	 * Count of buffered samples. It is reset to 0 only by saveAccelerometerValues.
	 */
	private int valueNum = 0;
	
	/**
	 * Builds the instance and runs init, which must happen before start or stop; both use the wake
	 * lock and notifier that init creates.
	 */
	public static ActivityMonitorAndroidAccelerometer create(Context context){
		ActivityMonitorAndroidAccelerometer accelerometer = new ActivityMonitorAndroidAccelerometer();
		accelerometer.init (context);
		return accelerometer;
	}
	
	// Accelerometer listener
	
	private class AccelerationListener implements SensorEventListener {
		private OnChangedListener listener = null;
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			if(listener == null)
				return;
			
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				float[] values;
				long timestamps;
				values = event.values;
				// Convert timestamps from nanoseconds to milliseconds
				timestamps = event.timestamp / 1000000;
				// The first sample fixes the origin, so that sample reports time 0. Because the
				// field is static, the origin is kept across stop and start.
				if(_startOfTime == 0) _startOfTime = timestamps;
				
				PowerManager pm = (PowerManager)mContext.getSystemService (Context.POWER_SERVICE);
				// A sample arriving while the screen is off stores a preference flag recording
				// that sensor data was delivered in the background.
				if( !pm.isScreenOn() ){
					PreferenceUtils.setTo(mContext, "StepCounterManager", "KEY_STEP_COUNTER_BACKGROUND_SUPPORT_NEW", "yes");
				}
				
				
				timestamps -= _startOfTime;
				
				// The magnitude argument is always -1 here; it is not computed.
				listener.onAccelerometerChanged(timestamps, values[0], values[1], values[2], -1);
				if (recordData) {
					// Once 5000 samples are stored, the next sample is dropped and turns recording
					// off, which saves the buffer and empties it.
					if(valueNum < DATA_POINT_NUM){
						int valueIndex = valueNum * 4;
						accelerometerValues[valueIndex++] = values[0];
						accelerometerValues[valueIndex++] = values[1];
						accelerometerValues[valueIndex++] = values[2];
						// The relative milliseconds become seconds, for example 2500 ms is stored
						// as 2.5.
						accelerometerValues[valueIndex++] = timestamps / 1000.0f;
						++ valueNum;
					}else{
						setRecordData(false);
					}				
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Nothing to do here
		}
		
		public void setOnChangedListener(OnChangedListener listener) {
			this.listener = listener;
		}
	}
	
	private void register () {
		if (sensorManager != null) {
			sensorManager.registerListener (accelerationListener,
											accelerometer,
											SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	private void unregister () {
		if (sensorManager != null) {
			sensorManager.unregisterListener (accelerationListener);
		}
	}

	protected void init (Context context) {
		sensorManager = (SensorManager)context.getSystemService (Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		accelerationListener = new AccelerationListener ();
		
		PowerManager powerManager = (PowerManager)context.getSystemService (Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off, so samples keep
		// arriving.
		accelerometerWakeLock = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "WSL AndroidAccelerometer");
		
		screenOffNotifier = new ScreenOffNotifier (context);
		// The application context is kept for the power and preference lookups made inside the
		// sensor callback.
		mContext = context.getApplicationContext();
	}
	
	@Override
	public void onScreenOff () {
		
		Log.v("CYStep", "Screen Off in ActivityMonitorAndroidAccelerometer");
		// Unregistering and then registering again restarts sensor delivery at the same rate when
		// the screen turns off.
		unregister ();
		register ();
	}
	
	@Override
	public void setOnChangedListener (Accelerometer.OnChangedListener listener) {
		accelerationListener.setOnChangedListener (listener);
	}
	
	@Override
	public synchronized void start () {
		// The held wake lock serves as the running flag, so a repeated start returns without
		// registering twice.
		if (accelerometerWakeLock.isHeld()) {
			Log.v("CYStep", "ActivityMonitorAndroidAccelerometer start");
			return;
		}
		
		register ();
		accelerometerWakeLock.acquire ();
		screenOffNotifier.start (this);
	}
	
	@Override
	public synchronized void stop () {
		Log.v("CYStep", "ActivityMonitorAndroidAccelerometer stop");
		
		// Teardown happens only if start succeeded, so a stop without a prior start does nothing
		// beyond logging.
		if (accelerometerWakeLock.isHeld()) {
			screenOffNotifier.stop ();
			unregister ();
			accelerometerWakeLock.release ();
		}
	}
	
	public synchronized boolean isRecordData(){
		return recordData;
	}
	
	public synchronized void setRecordData(boolean recordData){
		// The method acts only on a real change. Switching recording off saves and clears the
		// buffer before the listener is told.
		if( recordData != this.recordData ){
			this.recordData = recordData;
			if( !recordData ){
				saveAccelerometerValues();
			}
			if( accelerationListener.listener != null ){
				accelerationListener.listener.onRecordStatusChanged(recordData);
			}
				
		}		
	}
	
	public static int getDateToday() {
		Date today = new Date();
		// Packs day of month, hour and minute into one number in local time; for example, the 7th
		// at 14:05 gives 71405.
		return today.getDate() * 10000 + today.getHours() * 100 + today.getMinutes();
	}
	
	public synchronized void saveAccelerometerValues(){
		if (valueNum > 0) {
			Log.e("XXXX", String.format(Locale.CHINA, "SAVE DATA....%d", valueNum));
			// The file name comes from day, hour and minute only, so a second save in the same
			// minute replaces the earlier file.
			File file = FileUtility.getDataFile("AC" + getDateToday());
			try (FileOutputStream fout = new FileOutputStream(file)) {

				DataOutputStream dataout = new DataOutputStream(fout);

				int floatNum = valueNum * 4;
				// Writes valueNum*4 floats in DataOutputStream's big-endian format, in the
				// buffer's x, y, z, time order.
				for (int i = 0; i < floatNum; ++i)
					dataout.writeFloat(accelerometerValues[i]);
			} catch (Exception e) {
				Log.e("XXXX", "Exception", e);
			}
			// The buffer is emptied even if opening or writing the file threw.
			valueNum = 0;			
		}

	}



}
