package com.garsavio.cardioface.sensor.reader;

import com.garsavio.cardioface.sensor.SensorCallback;

/**
 * Base sensor reader: pushes data to a specific parser.
 */
public abstract class BaseSensorReader {

	/**
	 * HeartReader calls this callback without a null check, from pushData, on whatever thread
	 * delivers the frames.
	 */
	protected SensorCallback callback;

	public BaseSensorReader( SensorCallback callback ) {
		this.callback = callback;
	}

	/**
	 * Inserts data to the internal parser
	 * 
	 * @param data
	 *            Data which will be pushed
	 * @param width
	 *            Preview width
	 * @param height
	 *            Preview height
	 */
	public abstract void pushData( byte[] data, int width, int height );

	/**
	 * Clears all data
	 */
	public abstract void clearData();

}
