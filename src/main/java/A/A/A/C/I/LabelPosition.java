/*
 * Pairs each label position with an int code; fromValue returns the constant with the given code
 * and throws IllegalArgumentException for any other. With the SegmentLengths flag cleared, only
 * the first constant is checked.
 */
package A.A.A.C.I;

public enum LabelPosition {
    OUTSIDE_NODE(0),
    AT_NODE(1);

    private final int value;

    private LabelPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final LabelPosition fromValue(int value) {
        LabelPosition[] constants;
        int count = (constants = values()).length;
        boolean needsInit = SegmentLengths.needsInitialization();

        for(int index = 0; index < count; ++index) {
            LabelPosition en = constants[index];
            if (value == en.value) {
                return en;
            }

            if (needsInit) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
