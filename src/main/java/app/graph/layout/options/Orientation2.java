/*
 * Gives each orientation an int code, HORIZONTAL 1 and VERTICAL 2. fromValue looks through the
 * constants for the given code and throws IllegalArgumentException when the search ends without a
 * match.
 */
package app.graph.layout.options;

public enum Orientation2
{
    HORIZONTAL(1),
    
    VERTICAL(2);
    
    // Class implementation ----------------------------------------------------************************************************
    
    private Orientation2(int v) {
        value = v;
    }
    
    public int getValue() {
        return value;
    }

    public static final Orientation2 fromValue(int v) {
        boolean lenient = AbstractLayouter.isLenient();
        for (Orientation2 e: values()) {
            try {
                if (v == e.value)
                    return e;
            }
            catch (IllegalArgumentException error) {
                throw unwrap(error);
            }
            // When the lenient flag is off only HORIZONTAL is checked, so a VERTICAL value ends
            // in the exception.
            if (!lenient)
                break;
        }
        // The exception is also thrown for codes that no constant has, such as 0 or 3.
        throw new IllegalArgumentException("Enum has no value " + v);
    }
    
    private static IllegalArgumentException unwrap(IllegalArgumentException e) {
        return e;
    }
    
    // Fields -------------------------------------------------------------------------------------------------------------------
    
    private final int value;
}
