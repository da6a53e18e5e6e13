package app.curve;

/**
 * Flow guard of the curve classes' loops and branches: they take their normal course while
 * {@link #tokens()} answers an array, and another course when it answers null. Also the edge shape
 * of the radial tree layout {@link Geometry}.
 */
public final class Helpers {

    /** Straight edges without bends. */
    public static final byte POLYLINE = 0;

    /**
     * One shared empty array, never null, so the guarded code always takes its normal course.
     */
    private static final String[] TOKENS = new String[0];

    private Helpers() {
    }

    static String[] tokens() {
        return TOKENS;
    }
}
