/*
 * Rounds a double to a number of decimal places in floor, ceiling or half-up mode, each through
 * one BigDecimal setScale call.
 */
package app.bus.routing;

import java.math.BigDecimal;

/**
 * Rounds doubles to a number of decimal places using a {@link BigDecimal} rounding mode.
 */
final class DecimalRounding {

    private static final int[] POWERS_OF_TEN = new int[]{
        1,
        10,
        100,
        1000,
        10000,
        100000,
        1000000
    };

    private DecimalRounding() {
        // utility class
    }

    static double floor(double value, int places) {
        return scaleWithMode(value, places, BigDecimal.ROUND_FLOOR);
    }

    static double ceil(double value, int places) {
        return scaleWithMode(value, places, BigDecimal.ROUND_CEILING);
    }

    static double roundHalfUp(double value, int places) {
        return scaleWithMode(value, places, BigDecimal.ROUND_HALF_UP);
    }

    private static double scaleWithMode(double value, int places, int mode) {
        // Going through Double.toString keeps the short decimal form, so 2.675 stays 2.675 and
        // rounds half-up to 2.68. The exact binary value would round to 2.67.
        BigDecimal current = new BigDecimal(Double.toString(value));
        BigDecimal rounded = current.setScale(places, mode);
        return rounded.doubleValue();
    }
}
