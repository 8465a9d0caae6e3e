/*
 * Contract for a step counter fed by accelerometer callbacks that keeps a resettable running total
 * and notifies a listener per step.
 */
package me.garsavio.healthtool.steps.algorithm.pedometer;

import me.garsavio.healthtool.steps.algorithm.sensors.Accelerometer;

public interface StepCounter extends Accelerometer.OnChangedListener {

    int getStepCount();

    void reset();

    boolean useWalkingMode();

    void setUseWalkingMode(boolean mode);

    void setStepCount(int stepCount);

    void setStepListener(StepListener stepListener);

    interface StepListener {
        /**
         * GarsavioPedometer passes null for lastPeak when it releases several held-back steps
         * together.
         */
        void onStep(PeakInfo lastPeak, int totalStep);
    }
}
