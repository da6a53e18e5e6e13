/*
 * Two orientations, each tied to a fixed integer code, with a lookup from a code back to its
 * constant.
 */
package app.graph.layout.options;

enum Orientation3 {
    HORIZONTAL(0), VERTICAL(1);

    private final int value;

    private Orientation3(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * In lenient mode the constants are scanned in declaration order, so fromValue(1) gives
     * VERTICAL, and a code no constant holds, such as 2, ends in an IllegalArgumentException
     * naming it. Outside lenient mode only HORIZONTAL is compared.
     */
    public final static Orientation3 fromValue(int value) {
        Orientation3[] constants = values();
        boolean lenient = AbstractLayouter.isLenient();
        int length = constants.length;
        boolean flag = lenient;
        int index = 0;
        while (index < length) {
            Orientation3 candidate = constants[index];
            try {
                if (value == candidate.value)
                    return candidate;
            } catch (IllegalArgumentException iae) {
                throw rethrow(iae);
            }

            index++;
            if (!flag) {
                break;
            }
        }
        throw new IllegalArgumentException(
                "Enum has no value " + value);
    }

    private static IllegalArgumentException rethrow(
            IllegalArgumentException iae) {
        return iae;
    }

}
