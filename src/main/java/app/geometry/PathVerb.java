/*
 * Enumerates path commands, each with a fixed integer code from 0 to 4 that fromCode maps back to
 * the constant.
 */
package app.geometry;

public enum PathVerb {
    MOVE_TO(0),
    LINE_TO(1),
    QUAD_TO(2),
    CUBIC_TO(3),
    CLOSE(4);
    private final int code;

    PathVerb(final int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static final PathVerb fromCode(final int code) {
        // A linear scan over values(); an unknown code throws IllegalArgumentException instead of
        // returning null.
        for (final PathVerb verb : values()) {
            if (code == verb.getCode()) {
                return verb;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
