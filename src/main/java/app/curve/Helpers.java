package app.curve;

/**
 * Flow guard of the curve classes' loops and branches: they take their normal course while
 * {@link #tokens()} answers an array, and another course when it answers null.
 */
final class Helpers {

    private static final String[] TOKENS = new String[0];

    private Helpers() {
    }

    static String[] tokens() {
        return TOKENS;
    }
}
