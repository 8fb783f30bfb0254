/*
 * Checks that DistancePolicy.sample changes stage only after three matching samples in a row, with
 * separate rise and fall levels, and that distance() caps a view distance per stage.
 */
package com.lanlaza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DistancePolicyTest {
    /**
     * Feeds the samples in order and asserts the stage returned after each one, so a failure names
     * the sample.
     */
    private static void feed(DistancePolicy p, int expected, double... samples) {
        for (double s : samples) assertEquals(expected, p.sample(s), "after " + s);
    }

    @Test
    void stageMovesAfterThreeMatchingSamplesWithHysteresis() {
        DistancePolicy p = new DistancePolicy();
        // The 50 breaks the run of 70s, so only the third 70 in a row (the next call) moves the
        // stage to 1.
        feed(p, 0, 70, 70, 50, 70, 70);
        feed(p, 1, 70);
        // In stage 1, three 60s stay at 1, while 50, 50, 54 drop it to 0: the falling level lies
        // below the rising one.
        feed(p, 1, 80, 80, 80, 60, 60, 60, 90, 90, 50, 50);
        feed(p, 0, 54);
        // Infinities do not raise the stage, and NaN resets the run, so the stage rises only at
        // the third 1e9 after it.
        feed(p, 0, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 1e9, 1e9, Double.NaN, 1e9, 1e9);
        feed(p, 1, 1e9);
        // Zero and negatives do not lower the stage, and negative infinity breaks the run, so the
        // stage drops only at the third 1 in a row.
        feed(p, 1, 0, 0, 0, -1, -1, -1, Double.NEGATIVE_INFINITY, 1, 1);
        feed(p, 0, 1);
        feed(p, 0, 200, 200);
        // Each step needs three new samples after the last change: the third 200 gives 1, the
        // sixth gives 2, and the ninth gives 3, which then holds.
        feed(p, 1, 200, 200, 200);
        feed(p, 2, 200, 200, 200);
        feed(p, 3, 200, 200, 200, 200, 200, 200);
    }

    @Test
    void distanceCaps() {
        // Each case is {distance, stage, expected}: 40 at stage 0 is capped to 32, 10 shrinks to
        // 6, 4 and 2 at stages 1 to 3, and 1 is raised to 2.
        int[][] cases = {{40, 0, 32}, {12, 0, 12}, {10, 1, 6}, {10, 2, 4}, {10, 3, 2}, {3, 2, 3}, {1, 1, 2}, {1, 0, 2}};
        for (int[] c : cases) assertEquals(c[2], DistancePolicy.distance(c[0], c[1]), c[0] + "@" + c[1]);
    }
}
