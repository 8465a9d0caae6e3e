/*
 * Java side of a native heart-rate library, loaded under the name "jni_xinjing" when this class is
 * first initialized. The native methods take frame size and format plus lens facing, raw video
 * frames, a preview frequency, and running and finger-mode switches. The five callback methods
 * each pass their arguments unchanged to the one listener set through setUpdateListener, and drop
 * them when no listener is set. The initialized flag is only stored and returned, and init does
 * nothing.
 */
package com.garsavio.cardioface;

import com.garsavio.cardioface.alg.XinJingCallback;

/**
 * JNI interface
 */
public class XinjingLib implements XinJingCallback {

    /**
     * Changed only through setInitialized; nothing in this class reads it apart from
     * isInitialized.
     */
    private boolean mInitialized;

    /**
     * Single receiver for every forwarded callback; setting a new one replaces the old, and null
     * turns forwarding off.
     */
    private XinJingCallback mUpdateListener;

    public void init() {

    }

    public void setInitialized(boolean isInitialized) {
        mInitialized = isInitialized;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setUpdateListener(XinJingCallback listener) {
        mUpdateListener = listener;
    }

    static {
        // Runs once at class initialization, before any native method can be bound; if the library
        // can't be found, the load throws UnsatisfiedLinkError and the class can't be used.
        System.loadLibrary("jni_xinjing");
    }

    /**
     * Native methods, bound to the loaded library by the JNI naming rules.
     */
    public native void handlerInitialize(int width, int height, int imageDepth, int channel, int lensFacing);
    public native boolean handleVideoFrame(byte[] frame);
    public native void handlerUpdatePreviewFreq(float freq);
    public native int setIsRunning(int isRunning);
    public native int setIsFingerMode(int isFingerMode);

    /**
     * The callbacks below share one rule: forward to the listener if one is set, or else do
     * nothing.
     */
    public void callbackUpdateHeartrate(int curBPM) {
        if (mUpdateListener != null) {
            mUpdateListener.callbackUpdateHeartrate(curBPM);
        }
    }

    public void callbackUpdateFinalHeartrate(int finalBPM) {
        if (mUpdateListener != null) {
            mUpdateListener.callbackUpdateFinalHeartrate(finalBPM);
        }
    }

    public void callbackRunningStatusChanged(boolean running, boolean _lastDetectionSucceed) {
        if (mUpdateListener != null) {
            mUpdateListener.callbackRunningStatusChanged(running, _lastDetectionSucceed);
        }
    }

    public void callbackUpdateFFTCurve(float[] fftCurveData, int psdNum) {
        if (mUpdateListener != null) {
            mUpdateListener.callbackUpdateFFTCurve(fftCurveData, psdNum);
        }
    }

    public void callbackUpdateRealTimeCurve(float[] realTimeCurveData, int count) {
        if (mUpdateListener != null) {
            mUpdateListener.callbackUpdateRealTimeCurve(realTimeCurveData, count);
        }
    }
}
