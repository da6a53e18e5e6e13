/*
 * Four edge kinds, each tagged with an integer code equal to its declaration position, 0 to 3.
 * fromValue walks values() in declaration order and returns the first constant whose code matches.
 * With no match it throws IllegalArgumentException naming the code, and the catch clause passes
 * any such exception on unchanged through passThrough.
 */
package app.curve;

public enum EdgeKind
{
    DIRECTED(0), 
    CENTRALITY(1), 
    WEIGHTED_CENTRALITY(2), 
    CUSTOM(3);
    
    private final int value;
    
    private EdgeKind(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    public static final EdgeKind fromValue(final int n) {
        final EdgeKind[] kinds = values();
        final String[] tokens = Helpers.tokens();
        int i = 0;
        while (i < kinds.length) {
            final EdgeKind kind = kinds[i];
            try {
                if (n == kind.value) {
                    return kind;
                }
            } catch (IllegalArgumentException e) {
                throw passThrough(e);
            }
            i++;
            if (tokens == null) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + n);
    }
    
    private static IllegalArgumentException passThrough(final IllegalArgumentException e) {
        return e;
    }
}
