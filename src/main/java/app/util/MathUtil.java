package app.util;

import java.time.Duration;
import java.time.Instant;

/**
 * Arithmetic and comparisons on durations and points in time.
 */
@Marker
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * The time from earlier to later.
     */
    public static Duration between(final Instant later, final Instant earlier) {
        // The arguments are in the reverse order of Duration.between. When later is before
        // earlier, the result is negative.
        return Duration.between(earlier, later);
    }

    public static boolean isAtMost(final Duration a, final Duration b) {
        return a.compareTo(b) <= 0;
    }

    public static boolean isLessThan(final Duration a, final Duration b) {
        return a.compareTo(b) < 0;
    }

    /**
     * The duration in seconds, fractions included.
     */
    public static double toSeconds(final Duration d) {
        // Example: 1.5 s is 1500000000 ns, giving 1.5. toNanos throws ArithmeticException beyond
        // about 292 years.
        return d.toNanos() / 1e9;
    }
}
