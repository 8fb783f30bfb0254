/*
 * Turns a stream of mspt samples into a stage from 0 to 3, using hysteresis and a three-sample
 * confirmation, and maps a stage to a capped distance.
 */
package com.lanlaza;

public final class DistancePolicy {
    private int stage, candidate, samples;

    public int sample(double mspt) {
        int next = stage;
        // Rising thresholds sit above falling ones: stage 1 is entered above 65 but left only
        // below 55. Non-finite or non-positive samples hold the stage.
        double[] high = {65, 85, 110}, low = {55, 70, 95};
        if (Double.isFinite(mspt) && mspt > 0) {
            if (stage < 3 && mspt > high[stage]) next = stage + 1;
            else if (stage > 0 && mspt < low[stage - 1]) next = stage - 1;
        }
        if (next == stage) {
            candidate = stage;
            samples = 0;
        } else if (candidate != next) {
            candidate = next;
            samples = 1;
        } else if (++samples >= 3) {
            stage = next;
            samples = 0;
        }
        return stage;
    }

    public static int distance(int baseline, int stage) {
        int cap = switch (stage) {
            case 3 -> 2;
            case 2 -> 4;
            case 1 -> 6;
            default -> 32;
        };
        // The result lies between 2 and the stage cap. For example, baseline 10 at stage 2 gives
        // 4, and baseline 1 gives 2.
        return Math.max(2, Math.min(baseline, cap));
    }
}
