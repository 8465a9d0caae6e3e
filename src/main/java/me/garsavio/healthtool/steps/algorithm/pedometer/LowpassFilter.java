/*
 * Turns raw accelerometer axes into a detrended magnitude signal. filter smooths each axis with a
 * first-order low-pass whose coefficient follows an estimated sample rate. It then divides the
 * length of the smoothed vector by standard gravity and subtracts a baseline taken from the nested
 * AvergageFilter. The rate starts at 50 and is re-estimated once from the first 30 sample
 * intervals.
 */
package me.garsavio.healthtool.steps.algorithm.pedometer;

import android.hardware.SensorManager;

public class LowpassFilter {

    /**
     * Two running means, over the last 50 and the last 500 values, each kept as a ring plus a
     * running sum so that adding a value costs constant time.
     */
    public static class AvergageFilter {
        private double[] _buffer0 = new double[50];
        private double[] _buffer1 = new double[500];

        private int _bufferIdx1;
        private double _accumulator1;
        private int _size1;

        private int _bufferIdx;
        private double _accumulator;
        private int _size;

        public void reset() {
            _bufferIdx = 0;
            _size = 0;
            _accumulator = 0;

            _bufferIdx1 = 0;
            _size1 = 0;
            _accumulator1 = 0;
        }

        public void addData(double value) {
            // The index moves before the write, so once the ring is full the slot about to be
            // written holds the oldest value, which is taken out of the sum first.
            _bufferIdx++;
            if (_bufferIdx >= _buffer0.length)
                _bufferIdx = 0;

            if (_size >= _buffer0.length) {
                _accumulator -= _buffer0[_bufferIdx];
            } else {
                ++_size;
            }

            _accumulator += value;
            _buffer0[_bufferIdx] = value;

            _bufferIdx1++;
            if (_bufferIdx1 >= _buffer1.length) {
                _bufferIdx1 = 0;
            }

            if (_size1 >= _buffer1.length) {
                _accumulator1 -= _buffer1[_bufferIdx1];
            } else {
                ++_size1;
            }

            _accumulator1 += value;
            _buffer1[_bufferIdx1] = value;
        }

        /**
         * Returns the larger of the two means, never below 0, and 0 before any data. For example,
         * a short mean of 1.03 and a long mean of 1.00 give 1.03.
         */
        public double getAverage() {
            if (_size == 0) return 0;
            double avg0 = _accumulator / _size;
            double avg1 = _accumulator1 / _size1;
            double aver = Math.max(Math.max(avg0, avg1), 0);

            return aver;
        }
    }

    private int _frameRateEstimate;
    private AvergageFilter _averageFilter;

    private float dt;
    private float RC;
    private float _filterConstant;
    private float _filterConstant1Minus;

    private long _last30FrameTime;
    private int _frameIndex;
    private float _currentX;
    private float _currentY;
    private float _currentZ;
    private double _norm;

    public LowpassFilter() {
        _frameRateEstimate = 50;
        _last30FrameTime = 0;
        _frameIndex = 0;
        _averageFilter = new AvergageFilter();

        _currentX = 0.f;
        _currentY = 0.f;
        _currentZ = 0.f;

        calculateFilterParameters();
    }

    /**
     * Sets alpha to dt / (dt + RC). At 50 samples per second, dt is 0.02 and alpha is 0.02 / 0.22,
     * about 0.091, so each new sample contributes about 9%.
     */
    private void calculateFilterParameters() {
        dt = 1.0f / _frameRateEstimate;
        RC = 0.2f;
        _filterConstant = dt / (dt + RC);
        _filterConstant1Minus = 1.f - _filterConstant;
    }

    public void filter(long time, float x, float y, float z) {
        updateAverageAndFs(time);

        // The axes start at 0, so the first outputs ramp up from zero toward the real reading.
        _currentX = _filterConstant * x + _filterConstant1Minus * _currentX;
        _currentY = _filterConstant * y + _filterConstant1Minus * _currentY;
        _currentZ = _filterConstant * z + _filterConstant1Minus * _currentZ;

        final double G = SensorManager.GRAVITY_EARTH;
        _norm = Math.sqrt(_currentX * _currentX + _currentY * _currentY + _currentZ * _currentZ) / G;
        _averageFilter.addData(_norm);
        _norm -= _averageFilter.getAverage();
    }

    /**
     * _frameIndex counts from 0 to 30, then is parked at 60 after the single estimate, so no
     * branch changes it again.
     */
    private void updateAverageAndFs(long time) {
        if (_frameIndex == 0) {
            _last30FrameTime = time;
            _frameIndex++;
        } else if (_frameIndex == 30) {
            // 30 intervals since the first frame over the elapsed milliseconds, e.g. 600 ms gives
            // 30 * 1000 / 600 = 50. Zero elapsed time throws ArithmeticException.
            _frameRateEstimate = (int) (30 * 1000 / (time - _last30FrameTime));
            calculateFilterParameters();
            _last30FrameTime = time;
            _frameIndex = 60;
        } else if (_frameIndex != 60) {
            _frameIndex++;
        }
    }

    public float getCurrentX() {
        return _currentX;
    }

    public float getCurrentY() {
        return _currentY;
    }

    public float getCurrentZ() {
        return _currentZ;
    }

    public double getNorm() {
        return _norm;
    }

    public int getFrameRateEstimate() {
        return _frameRateEstimate;
    }
}
