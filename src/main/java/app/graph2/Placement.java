/*
 * Two placements tied to int codes, BEFORE 1 and AFTER 0; fromValue maps a code back and throws
 * IllegalArgumentException for any other int.
 */
package app.graph2;

public enum Placement {

    BEFORE(1), AFTER(0);

    private final int value;

    private Placement(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final Placement fromValue(final int v) {
        for (Placement p : values()) {
            if (v == p.value) {
                return p;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + v);
    }
}
