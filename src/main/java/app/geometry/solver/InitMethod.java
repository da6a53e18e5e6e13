/*
 * Two initial placement strategies, each with an integer code. fromValue finds a constant by a
 * linear search over values(), e.g. 3 gives FROM_SKETCH.
 */
package app.geometry.solver;

public enum InitMethod {
    BARYCENTER(2),
    FROM_SKETCH(3);

    private final int value;

    InitMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static final InitMethod fromValue(int value) {
        InitMethod[] methods = values();
        String reason = FieldNames.abortReason();
        int count = methods.length;
        String reason1 = reason;
        int index = 0;

        while(index < count) {
            InitMethod t = methods[index];

            try {
                if (value != t.value) {
                    ++index;
                    if (reason1 == null) {
                        continue;
                    }
                    break;
                }

                return t;
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
        }

        // Reached when no constant carries the code, e.g. 0 or 1.
        throw new IllegalArgumentException("Enum has no value " + value);
    }

    private static IllegalArgumentException rethrow(IllegalArgumentException e) {
        return e;
    }
}
