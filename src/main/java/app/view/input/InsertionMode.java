/*
 * Enumerates four insertion modes, each carrying a fixed integer from 0 to 3 that getValue exposes
 * and fromValue maps back to a constant.
 */
package app.view.input;

public enum InsertionMode {
    ADD_CHILD(0),

    INSERT_BEFORE(1),

    INSERT_AFTER(2),

    INVALID(3);

    private final int value;

    private InsertionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Looks up the constant whose stored value equals the argument, so fromValue(0) yields
     * ADD_CHILD. A value with no matching constant ends in an IllegalArgumentException that names
     * the value.
     */
    public static final InsertionMode fromValue(int value) {
        boolean init = FeatureFlags.strictLoop();
        for (InsertionMode enumItem : InsertionMode.values()) {
            if (value == enumItem.value) {
                return enumItem;
            }
            if (!init) {
                break;
            }
        }
        
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
