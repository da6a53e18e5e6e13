/*
 * Enumerates five element kinds, key, graph, node, port and edge, numbered 0 to 4 in that order.
 */
package A.A.A.properties;

import app.properties.DefaultValue;

enum ElementKind
{
    KEY(0), 
    GRAPH(1), 
    NODE(2), 
    PORT(3), 
    EDGE(4);
    
    private final int value;
    
    private ElementKind(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * Scans in declaration order for the kind whose number equals n, and throws
     * IllegalArgumentException when the loop ends without a match.
     */
    public static final ElementKind fromValue(final int n) {
        final ElementKind[] values = values();
        final int i = DefaultValue.AttributeType.getMode();
        for (int length = values.length, j = 0; j < length; ++j) {
            final ElementKind kind;
            if (n == (kind = values[j]).value) {
                return kind;
            }
            if (i != 0) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + n);
    }
}
