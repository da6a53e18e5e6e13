/*
 * Enumerates three access modes, each paired with a fixed integer so that a mode can be stored as
 * a number and mapped back through fromValue.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.util.Attributes;

@Attributes(nullable = false, required = true)
public enum AccessMode
{
    AUTO(0), 
    CONTENT(1), 
    HIDDEN(2);
    
    private final int value;
    
    private AccessMode(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    /**
     * Scans the constants in declaration order for one whose number equals n; when the loop ends
     * without a match it throws IllegalArgumentException naming n.
     */
    public static final AccessMode fromValue(final int n) {
        final AccessMode[] values = values();
        final int i = DefaultValue.AttributeType.getMode();
        for (int length = values.length, j = 0; j < length; ++j) {
            final AccessMode accessMode;
            if (n == (accessMode = values[j]).value) {
                return accessMode;
            }
            if (i != 0) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + n);
    }
}
