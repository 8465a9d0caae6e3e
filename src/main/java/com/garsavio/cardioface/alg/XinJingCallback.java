/*
 * Receiver of heart-rate results: current and final readings, running state, and FFT and real-time
 * curve arrays with their lengths.
 */
package com.garsavio.cardioface.alg;

public interface XinJingCallback {
    void callbackUpdateHeartrate(int currentBpm);
    void callbackUpdateFinalHeartrate(int lastBpm);
    void callbackRunningStatusChanged(boolean isRunning, boolean lastDetectionSucceed);
    void callbackUpdateFFTCurve(float[] fftCurveData, int freqareaLen);
    void callbackUpdateRealTimeCurve(float[] realTimeCurveData, int steadyLen);
}
