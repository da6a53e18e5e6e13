/*
 * Three start modes with fixed integer codes; fromValue maps a code back by scanning the constants
 * and throws IllegalArgumentException when none matches.
 */
package app.layout2;

public enum StartMode {
    RANDOM(0), ZERO(1), AS_IS(2);
    private final int value;

    StartMode(int value) {
        this.value = value;
    }


    public int getValue() {
        return value;
    }

    /**
     * For example, fromValue(2) returns AS_IS, and fromValue(5) throws.
     */
    public static final StartMode fromValue(int v) {
        for (StartMode mode : values()) {
            try {
                if (v == mode.value) return mode;
            } catch (IllegalArgumentException ex) { throw unwrap(ex); }
        }
        throw new IllegalArgumentException("Enum has no value " + v);
    }  // end of fromValue()

    /**
     * Returns the same exception it is given, unchanged.
     */
    private static IllegalArgumentException unwrap(IllegalArgumentException ex) {
        return ex;
    }
}
