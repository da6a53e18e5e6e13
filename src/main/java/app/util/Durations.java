package app.util;

import java.time.Duration;

/**
 * Comparisons of durations; the order comparisons are those of {@link MathUtil}.
 */
@Marker
public final class Durations {

    private Durations() {
    }

    public static boolean differs(final Duration a, final Duration b) {
        return !a.equals(b);
    }

    public static boolean isLonger(final Duration a, final Duration b) {
        // Strictly longer: equal durations give false.
        return MathUtil.isLessThan(b, a);
    }
}
