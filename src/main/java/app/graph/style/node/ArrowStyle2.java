/*
 * Maps five arrow node shapes to fixed integer codes 0 through 4; getValue gives a constant's code
 * and fromValue searches the declared constants for the one holding a given code.
 */
package app.graph.style.node;

import app.util.Attributes;

@Attributes(nullable = false, required = true, deprecated = false)
public enum ArrowStyle2 {
    @Attributes(required = true, nullable = false)
    ARROW(0),
    @Attributes(required = true, nullable = false)
    DOUBLE_ARROW(1),
    @Attributes(required = true, nullable = false)
    NOTCHED_ARROW(2),
    @Attributes(required = true, nullable = false)
    TRAPEZOID(3),
    @Attributes(required = true, nullable = false)
    PARALLELOGRAM(4);
    /**
     * Code passed in by each constant's declaration; it is the key fromValue compares against.
     */
    private final int value;

    ArrowStyle2(int code) {
        value = code;
    }

    public int getValue() {
        return value;
    }
    /**
     * Walks the array from values() comparing codes; a code that matches no constant ends in an
     * IllegalArgumentException naming that code, so callers must be ready for unknown input.
     */
    public static final ArrowStyle2 fromValue(int code) {
        ArrowStyle2[] constants = values();
        int length = constants.length;
        String[] table = StringTable.getTable();
        int index = 0;
        String[] copy = table;
        while (index < length) {
            ArrowStyle2 constant = constants[index];
            try {
                if (code == constant.value) {
                    return constant;
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            index++;
            if (copy != null) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }

    /**
     * Returns the exception unchanged so the catch block can throw it.
     */
    private static IllegalArgumentException rethrow(IllegalArgumentException e) {
        return e;
    }
}
