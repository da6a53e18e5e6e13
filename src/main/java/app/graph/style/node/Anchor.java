/*
 * Maps two anchor positions, LEADING and TRAILING, to the integer codes 0 and 1 and back again.
 */
package app.graph.style.node;

import app.util.Attributes;

/** Leading or trailing position, each with an integer value. */
@Attributes(deprecated = false, nullable = false, required = true)
public enum Anchor {

    @Attributes(nullable = false, required = true) LEADING(0),
    @Attributes(nullable = false, required = true) TRAILING(1);

    private final int value;

    private Anchor(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans the constants one by one; a code with no match, such as 2 or -1, throws
     * IllegalArgumentException.
     */
    public static final Anchor fromValue(int value) {
        for (Anchor e : Anchor.values()) {
            if (value == e.value) return e;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
