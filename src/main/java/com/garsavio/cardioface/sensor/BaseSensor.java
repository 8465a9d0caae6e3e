package com.garsavio.cardioface.sensor;

import android.content.Context;

/**
 * Heart beat sensor interface
 */
public abstract class BaseSensor {
	/**
	 * Subclasses use ctx and callback directly. The callback may be null: LightSensor's false-run
	 * handler checks for that before calling it.
	 */
	protected Context ctx;
	protected SensorCallback callback;
	private int osVersion; 

	/**
	 * Create new instance
	 * @param context Application context
	 * @param callback Callback interface
	 */
	public BaseSensor( Context context, SensorCallback callback ) {
		ctx = context;
		this.callback = callback;
	}

	/**
	 * Detects whether heartbeat sensor is running
	 * @return TRUE if sensor is running; FALSE otherwise
	 */
	public abstract boolean isRunning();

	/**
	 * Method to start heartbeat sensor
	 * @return FALSE if heartbeat sensor is started already
	 */
	public abstract boolean start();

	/**
	 * Method to stop heartbeat sensor
	 * @return FALSE if heartbeat sensor is stopped already
	 */
	public abstract boolean stop();
}
