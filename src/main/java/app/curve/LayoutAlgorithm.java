/*
 * Four layout algorithms whose integer codes, unlike EdgeKind's, do not follow declaration order:
 * HIERARCHICAL is declared second but has code 1, and DENDROGRAM has code 7. A code therefore has
 * to be looked up through fromValue, not through values()[n]. fromValue compares codes constant by
 * constant and throws IllegalArgumentException for a code such as 0 or 5 that no constant carries.
 */
package app.curve;

public enum LayoutAlgorithm
{
    BFS(4), 
    HIERARCHICAL(1), 
    DENDROGRAM(7), 
    USER_DEFINED(6);
    
    private final int value;
    
    private LayoutAlgorithm(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    public static final LayoutAlgorithm fromValue(final int n) {
        final LayoutAlgorithm[] algorithms = values();
        final int length = algorithms.length;
        final String[] tokens = Helpers.tokens();
        int i = 0;
        while (i < length) {
            final LayoutAlgorithm layoutAlgorithm = algorithms[i];
            try {
                if (n == layoutAlgorithm.value) {
                    return layoutAlgorithm;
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
