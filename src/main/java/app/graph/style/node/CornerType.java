/*
 * Declares two corner kinds, ROUND and CUT, each carrying a fixed integer code; fromValue maps a
 * code back to a constant by scanning the declared constants.
 */
package app.graph.style.node;

import app.util.Attributes;

@Attributes(nullable = false, required = true, deprecated = false)
public enum CornerType
{

    @Attributes(required = true, nullable = false)
    ROUND(0),
    @Attributes(required = true, nullable = false)
    CUT(1);
    
    private final int value;

    CornerType(int index)
    {
        value = index;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Walks the constants in declaration order and returns the one whose code equals the argument.
     */
    public static final CornerType fromValue(int value)
    {
        CornerType[] types = values();
        String[] flags = StringTable.getStrings();
        CornerType[] candidates = types;
        int length = candidates.length;
        int index = 0;
        CornerType type;
        while (index < length)
        {
            type = candidates[index];
            if (value == type.value)
            {
                return type;
            }

            ++index;
            if (flags != null)
            {
                break;
            }
        }

        // Reached when the scan ends without a match, for example for code 2, which no constant
        // carries.
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
