/*
 * Seven navigation directions, each tied to a fixed integer code from 0 to 6. getValue returns the
 * code, and fromValue looks a code up among the constants, throwing IllegalArgumentException when
 * no constant is matched.
 */
package app.view.input;

public enum NavDirection {
    NONE(0),
    LEFT(1),
    RIGHT(2),
    UP(3),
    DOWN(4),
    PARENT(5),
    CHILD(6);

    private final int value;

    private NavDirection(final int v) {
        this.value = v;
    }

    public int getValue() {
        return this.value;
    }

    public static final NavDirection fromValue(final int v) {
        boolean debugFlag = FeatureFlags.isDebugEnabled();
        for (final NavDirection item : NavDirection.values()) {
            if (v == item.value) {
                return item;
            }
            if (debugFlag) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + v);
    }
}
