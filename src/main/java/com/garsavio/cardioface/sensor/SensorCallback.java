package com.garsavio.cardioface.sensor;

/**
 * Which describes set of callback functions from sensor
 */
public interface SensorCallback {

	/**
	 * Called when initialization when device cannot be initialized
	 * 
	 * @param error Error message
	 */
	public void onSensorError( String error );

	/**
	 * Called when messages should be hidden
	 */
	public void onSensorHideMessage();

	/**
	 * Called when message from sensor received
	 * 
	 * @param messageResId Message resource
	 */
	public void onSensorMessage( int messageResId );

	/**
	 * Called when heartbeat is detected
	 */
	public void onSensorTick();

	/**
	 * Called when update received from sensor
	 * @param averageBPM Average BPM
	 * @param totalFrames Total frames
	 * @param totalPeaks Total peaks
	 * @param accuracy Accuracy
	 */
	public void onSensorUpdate( int averageBPM, int totalFrames,
			int totalPeaks, float accuracy );

}
