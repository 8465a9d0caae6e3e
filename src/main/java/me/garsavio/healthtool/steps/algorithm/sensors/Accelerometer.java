/*
 * The common contract for an accelerometer source, which forwards samples and recording-state
 * changes to one listener and also receives screen-off callbacks.
 */
package me.garsavio.healthtool.steps.algorithm.sensors;

public interface Accelerometer extends ScreenOffNotifier.ScreenOffListener {

	public interface OnChangedListener {
		void onAccelerometerChanged(long timestamps, float x, float y, float z, float magnitude);
		void onRecordStatusChanged(boolean recordData);
	}
	
	void setOnChangedListener(OnChangedListener listener);
	void start();
	void stop();
}
