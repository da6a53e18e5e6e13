/*
 * Maps four layout directions to fixed integer codes and back; the codes do not follow declaration
 * order.
 */
package app.graph.layout.options;

public enum Orientation {
    VERTICAL_TO_LEFT(1),
    VERTICAL_TO_RIGHT(3),
    HORIZONTAL_UPWARD(2),
    HORIZONTAL_DOWNWARD(0);

    /**
     * The code matched by fromValue, which differs from ordinal(): VERTICAL_TO_RIGHT has code 3
     * but ordinal 1.
     */
    private final int value;

    Orientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * When the layouter is strict, only the first constant is checked, so any other value
     * throws.
     */
    public static final Orientation fromValue(final int value) {
        boolean strict = AbstractLayouter.isStrictMode();
        // Outside strict mode every constant is compared, so fromValue(2) gives HORIZONTAL_UPWARD
        // and fromValue(4) throws; in strict mode only code 1 can succeed.
        for(Orientation orientation : Orientation.values()) {
            try {
                if(value == orientation.value) {
                    return orientation;
                }
            } catch(IllegalArgumentException e) {
                throw e;
            }
            if(strict) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
