/*
 * Pairs each spacing mode with an int code; fromValue returns the constant with the given code and
 * throws IllegalArgumentException for any other. With the SegmentLengths flag cleared, only the
 * first constant is checked.
 */
package A.A.A.C.I;

public enum LabelSpacing {
    CENTER(0),
    DISTRIBUTED(1);

    private final int value;

    private LabelSpacing(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final LabelSpacing fromValue(int value) {
        LabelSpacing[] constants;
        int count = (constants = values()).length;
        boolean initialized = SegmentLengths.isInitialized();

        for(int index = 0; index < count; ++index) {
            LabelSpacing en = constants[index];
            if (value == en.value) {
                return en;
            }

            if (!initialized) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
