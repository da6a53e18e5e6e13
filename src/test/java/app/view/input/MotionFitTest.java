/*
 * Checks MotionFit: it fits a linear motion from samples taken at large timestamps, returns null
 * when there are too few samples or too short a time span, and keeps only its most recent samples.
 * In the tests the constructor's arguments act as the number of coordinates per sample and the
 * number of samples kept: (1, 3) drops the oldest of four samples.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MotionFitTest {

    @Test
    void fitsPositionAndVelocityOfALinearMotionAtLargeTimes() {
        final MotionFit fit = new MotionFit(2, 40);
        final double t0 = 123456.0;
        for (int i = 0; i < 10; i++) {
            final double t = t0 + i * 0.01;
            fit.add(new double[] {10 + 200 * (t - t0), 5 - 50 * (t - t0)}, t);
        }
        // Each result[0][i] holds the fitted value at time zero and result[1][i] the velocity per
        // time unit, as the assertions below show.
        final double[][] result = fit.fit(t0, t0 + 1, 0.05);
        assertEquals(200, result[1][0], 1e-6);
        assertEquals(-50, result[1][1], 1e-6);
        // The position at t0 is rebuilt as intercept plus velocity times t0, for example 10 =
        // result[0][0] + 200 · 123456, which tests accuracy at large times.
        assertEquals(10, result[0][0] + result[1][0] * t0, 1e-6);
        assertEquals(5, result[0][1] + result[1][1] * t0, 1e-6);
    }

    @Test
    void noFitWithoutEnoughSamplesOrTimeSpan() {
        final MotionFit fit = new MotionFit(2, 40);
        assertNull(fit.fitAll());
        assertNull(fit.latest());
        fit.add(new double[] {1, 1}, 1.0);
        assertNull(fit.fitAll());
        fit.add(new double[] {2, 2}, 1.02);
        // The two samples, at 1.0 and 1.02, span only 0.02, and the fit still gives null.
        assertNull(fit.fit(0, 2, 0.1));
        fit.add(new double[] {3, 3}, 5.0);
        // The new sample at 5.0 lies beyond the window end of 2, so the samples inside the window
        // are the same two as before and the fit is still null.
        assertNull(fit.fit(0, 2, 0.1));
    }

    @Test
    void keepsOnlyTheLatestSamples() {
        final MotionFit fit = new MotionFit(1, 3);
        fit.add(new double[] {100}, 0);
        for (int i = 1; i <= 3; i++) {
            fit.add(new double[] {i}, i);
        }
        // The sample 100 at time 0 was dropped, so the points left, (1,1), (2,2) and (3,3), give a
        // slope of exactly 1.
        assertEquals(1, fit.fitAll()[1][0], 1e-9);
        assertArrayEquals(new double[] {3, 3}, fit.latest(), 0);
        fit.clear();
        assertNull(fit.latest());
    }
}
