/*
 * Counts steps from a stream of filtered acceleration magnitudes. Each sample enters a nine-sample
 * min/max window. When the window's centre sample is its maximum or minimum, it becomes an UP or
 * DOWN peak, stored in a 20-slot ring of reused PeakInfo objects. Close peaks of the same type are
 * merged, and each new UP peak starts a scan that turns peak pairs into step candidates. With
 * walking mode on, candidates pass through a filter that holds isolated ones back until four
 * arrive close together; each counted step raises the total and notifies the optional listener.
 */
package me.garsavio.healthtool.steps.algorithm.pedometer;

import android.util.Log;

import java.util.Locale;

import me.garsavio.healthtool.steps.algorithm.pedometer.LocalMinMaxQueue.LocalMinMaxItem;
import me.garsavio.healthtool.steps.algorithm.pedometer.PeakInfo.PeakType;

public class GarsavioPedometer implements StepCounter {
    private static final String TAG = "CYStep";

    /**
     * Ring of reused peak slots. _lastPeakPos is the newest filled slot and _lastCountedPos is the
     * last slot the step scan consumed; reset sets both to -1.
     */
    private PeakInfo[] _peaks;
    private int _lastPeakPos;
    private int _lastCountedPos;
    private long minPeakIntervalSameStep;
    /**
     * _useWalkingMode is the option chosen by the caller, while _walkingMode is the current state
     * of the filter that the option enables.
     */
    private boolean _useWalkingMode;
    private WalkingMode _walkingMode;
    /**
     * Time of the last step candidate handled, and the number of candidates held back while not in
     * the WALKING state.
     */
    private long _lastPeakUpTime;
    private int _pendingPeakNum;
    private int _totalStep;

    private StepListener listener = null;

    /**
     * 9-sample window. The sample judged as a peak has four older and four newer samples, so
     * detection lags the newest sample by four.
     */
    private LocalMinMaxQueue _minMaxQueue = new LocalMinMaxQueue(9);

    /**
     * The largest gap between two UP peaks that still counts as one peak, and the gap that ends or
     * restarts a walking run; both are compared with differences of the sample times.
     */
    public static final int TIME_INTERVAL_TWO_STEPS = 220;
    public static final int TIME_INTERVAL_TWO_SECONDS = 2000;

    public static final int kPeakBufferSize = 20;

    public GarsavioPedometer() {
        _peaks = new PeakInfo[kPeakBufferSize];
        for (int i = 0; i < _peaks.length; i++) {
            _peaks[i] = new PeakInfo();
        }

        reset();
    }

    @Override
    public int getStepCount() {
        return _totalStep;
    }

    /**
     * Rewinds the counters so the next peak lands in slot 0 and scanning starts over. The stored
     * peaks, the sample window and the walking-mode option are left as they are.
     */
    @Override
    public void reset() {
        _lastPeakPos = -1;
        _lastCountedPos = -1;
        minPeakIntervalSameStep = 200;
        _walkingMode = WalkingMode.NON_WALKING;
        _lastPeakUpTime = 0;
        _pendingPeakNum = 0;
        _totalStep = 0;
    }

    @Override
    public boolean useWalkingMode() {
        return _useWalkingMode;
    }

    @Override
    public void setUseWalkingMode(boolean mode) {
        _useWalkingMode = mode;
    }

    @Override
    public void setStepCount(int stepCount) {
        _totalStep = stepCount;
    }

    @Override
    public void setStepListener(StepListener stepListener) {
        listener = stepListener;
    }

    @Override
    public void onAccelerometerChanged(long time, float x, float y, float z, float norm) {
        _minMaxQueue.addNorm(norm, time);

        PeakType peakType = _minMaxQueue.centerPeakType();
        if (peakType != PeakType.NONE) {
            LocalMinMaxItem item = _minMaxQueue.centerItem();
            // Applies to both peak types: any centre value under 0.03 is dropped before it reaches
            // the peak ring.
            if (item.value < 0.03) {
                return;
            }
            addPeak(item.value, item.time, peakType);
        }
    }

    @Override
    public void onRecordStatusChanged(boolean status) {
    }

    private void addPeak(float norm, long time, PeakType peakType) {
        Log.v(TAG, String.format(Locale.CHINA, "norm: %.3f, time: %s, PeakType: %s", norm, "" + time, peakType.toString()));

        PeakInfo lastPeakInfo = null;
        if (_lastPeakPos >= 0) {
            lastPeakInfo = _peaks[_lastPeakPos];
        }

        // Two same-type peaks less than minPeakIntervalSameStep apart count as one. The slot keeps
        // the higher UP or lower DOWN value with its time, and no step scan runs.
        if (lastPeakInfo != null) {
            if (peakType == PeakType.UP) {
                if (lastPeakInfo.peakType == PeakType.UP) {
                    if (time - lastPeakInfo.time < minPeakIntervalSameStep) {
                        if (norm > lastPeakInfo.magnitude) {
                            lastPeakInfo.set(time, peakType, norm);
                        }
                        return;
                    }
                }
            } else {
                if (lastPeakInfo.peakType == PeakType.DOWN) {
                    if (time - lastPeakInfo.time < minPeakIntervalSameStep) {
                        if (norm < lastPeakInfo.magnitude) {
                            lastPeakInfo.set(time, peakType, norm);
                        }
                        return;
                    }
                }
            }
        }

        // An UP peak within TIME_INTERVAL_TWO_STEPS of the latest stored UP peak overwrites that
        // slot and rewinds _lastPeakPos to it, so any DOWN peaks stored after it leave the ring
        // and no scan runs. The backward search stops at the first UP peak it meets.
        if (peakType == PeakType.UP) {
            if (_lastPeakPos >= 0) {
                for (int i = 0; i < kPeakBufferSize; i++) {
                    int loc = _lastPeakPos - i;
                    if (loc < 0) loc += kPeakBufferSize;
                    PeakInfo info = _peaks[loc];
                    if (info.peakType == PeakType.UP) {
                        if (time - info.time < TIME_INTERVAL_TWO_STEPS) {
                            _lastPeakPos = loc;
                            PeakInfo newPeak = _peaks[_lastPeakPos];
                            newPeak.time = time;
                            newPeak.magnitude = norm;
                            newPeak.peakType = peakType;
                            newPeak.isCounted = false;
                            return;
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // Advances the ring, wrapping 19 back to 0 and overwriting the oldest slot.
        _lastPeakPos++;
        if (_lastPeakPos >= kPeakBufferSize) _lastPeakPos -= kPeakBufferSize;

        PeakInfo newPeakInfo = _peaks[_lastPeakPos];
        newPeakInfo.set(time, peakType, norm);
        newPeakInfo.isCounted = false;

        if (peakType == PeakType.UP) {
            detectSteps();
        }
    }

    /**
     * Worked example, starting from reset with candidates at 5000, 5500, 6000 and 6500. The first
     * gap measured from 0 is at least 2000, so pending restarts at 1. The next three raise it to
     * 2, 3 and 4, which releases four steps at once and enters WALKING. In WALKING, a gap over
     * 2000 drops back to NON_WALKING with the new candidate pending and not counted.
     */
    private void onIregularStepFilter(PeakInfo peakInfo) {
        if (_walkingMode == WalkingMode.WALKING) {
            if (peakInfo.time - _lastPeakUpTime > TIME_INTERVAL_TWO_SECONDS) {
                _pendingPeakNum = 1;
                _walkingMode = WalkingMode.NON_WALKING;

                Log.v(TAG, "===> Walking --> Non-Walking");
            } else {
                Log.v(TAG, "===> NewStep found IN walking mode");

                _totalStep++;
                if (listener != null) {
                    listener.onStep(peakInfo, _totalStep);
                }
            }
        } else {
            if (peakInfo.time - _lastPeakUpTime < TIME_INTERVAL_TWO_SECONDS) {
                _pendingPeakNum++;

                Log.v(TAG, String.format(Locale.CHINA, "---> %d NewSteps, POSSIBLE", _pendingPeakNum));
                if (_pendingPeakNum >= 4) {
                    _walkingMode = WalkingMode.WALKING;
                    for (int i = 0; i < _pendingPeakNum; i++) {
                        _totalStep++;
                        if (listener != null) {
                            // Steps released together from the pending count pass a null peak to
                            // the listener.
                            listener.onStep(null, _totalStep);
                        }
                    }

                    _pendingPeakNum = 0;
                    Log.v(TAG, "---> Non-Walking ===> Walking");
                }
            } else {
                Log.v(TAG, String.format(Locale.CHINA, "---> %d NewSteps, RESET to 1", _pendingPeakNum));
                _pendingPeakNum = 1;
            }
        }

        // Updated on every path, so each gap is measured from the previous candidate, whether it
        // was counted or held back.
        _lastPeakUpTime = peakInfo.time;
    }

    /**
     * Set by each step candidate and cleared when read. didDetectNewStep therefore reports whether
     * any candidate, counted or held back, occurred since the previous call.
     */
    private boolean mDidDetectNewStep = false;
    public boolean didDetectNewStep() {
        boolean ret = mDidDetectNewStep;
        mDidDetectNewStep = false;
        return ret;
    }

    private void onGenerateNewStep(PeakInfo peakInfo) {
        mDidDetectNewStep = true;
        if (!_useWalkingMode) {
            Log.v(TAG, "NewStep found using no walking mode");

            _totalStep++;
            if (listener != null) {
                listener.onStep(peakInfo, _totalStep);
            }
            _lastPeakUpTime = peakInfo.time;
        } else {
            onIregularStepFilter(peakInfo);
        }
    }

    /**
     * Scans the slots after _lastCountedPos up to, but not including, the newest peak; positions
     * are unwrapped by adding 20 when the ring has wrapped. A slot whose type differs from the
     * slot before it yields a candidate and consumes both slots; two slots of equal type consume
     * one, yielding a candidate only if it is UP. With slots 0 to 3 holding DOWN, UP, DOWN, UP and
     * _lastCountedPos at -1, i=1 yields slot 1, i becomes 3 and the scan stops.
     */
    private void detectSteps() {
        int normalizedPeakPos = _lastPeakPos;
        if (_lastCountedPos > _lastPeakPos) {
            normalizedPeakPos += kPeakBufferSize;
        }

        int i = _lastCountedPos + 2;
        while (i < normalizedPeakPos) {
            int k = (i % kPeakBufferSize);
            int k1 = ((i - 1) % kPeakBufferSize);
            PeakInfo info = _peaks[k];
            PeakInfo info1 = _peaks[k1];

            if (info.peakType != info1.peakType) {
                onGenerateNewStep(info);
                i += 2;
                _lastCountedPos = ((_lastCountedPos + 2) % kPeakBufferSize);
            } else {
                if (info.peakType == PeakType.UP) {
                    onGenerateNewStep(info);
                }

                i++;
                _lastCountedPos = ((_lastCountedPos + 1) % kPeakBufferSize);
            }
        }
    }

    public enum WalkingMode {
        WALKING,
        NON_WALKING,
    }
}
