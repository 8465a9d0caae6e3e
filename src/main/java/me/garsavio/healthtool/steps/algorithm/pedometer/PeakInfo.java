/*
 * Holds one detected extreme of the signal: its time, value and UP or DOWN type. It is a reusable
 * slot that the pedometer's peak ring overwrites through set.
 */
package me.garsavio.healthtool.steps.algorithm.pedometer;

public class PeakInfo {
    public long time;
    public float magnitude;
    boolean isCounted;
    public PeakType peakType;

    public PeakInfo() {
        isCounted = false;
    }

    public void set(long time, PeakType peakType, float magnitude) {
        this.time = time;
        this.peakType = peakType;
        this.magnitude = magnitude;
    }

    public enum PeakType {
        DOWN,
        UP,
        NONE,
    }

    public enum ThresholdState {
        BETWEEN,
        UNDER_LOW,
        OVER_HIGH,
    }
}
