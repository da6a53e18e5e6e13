/*
 * Two update modes, each tied to a fixed int code (INCREMENTAL 0, FROM_SCRATCH 1) that getValue
 * and fromValue convert to and from.
 */
package layout.routing;

public enum UpdateMode {


    INCREMENTAL(0),
    FROM_SCRATCH(1);
    private final int value;

    private UpdateMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans values() in declaration order for a matching code; any other code, such as 2, throws
     * IllegalArgumentException. When isCancelled() is true, only INCREMENTAL is checked.
     */
    public final static UpdateMode fromValue(int value) {
        UpdateMode[] modes;
        int count = (modes = values()).length;
        boolean cancelled = LayoutFlags.isCancelled();

        for (int index = 0; index < count; ++index) {
            UpdateMode val = modes[index];
            try {
                if (value == val.value) {
                    return val;
                }
            } catch (IllegalArgumentException e) {
                throw wrapException(e);
            }
            if (cancelled) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }

    private static IllegalArgumentException wrapException(IllegalArgumentException cause) {
        return cause;
    }
}
