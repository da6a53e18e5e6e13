/*
 * Maps each mode to a fixed integer code. fromValue finds the matching constant by scanning
 * values() and throws IllegalArgumentException for an unmatched code, such as 3.
 */
package app.layout2;

public enum CircularMode
{
    NONE(0),
    CIRCULAR(5),
    CIRCULAR_NESTED(9);
    
    private final int value;
    
    private CircularMode(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    public static final CircularMode fromValue(final int value) {
        for (final CircularMode element : values()) {
            if (value == element.value) {
                return element;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
