/*
 * Three-state setting whose constants carry the fixed integer codes 0 to 2, which fromValue maps
 * back to constants.
 */
package A.A.A.properties;

import app.util.Attributes;

/**
 *  Indicates whether something is done automatically, never or always.
 */
@Attributes(nullable = false,required = true, deprecated = false)
public enum Mode
{
    @Attributes(nullable = false, required = true)
    AUTO(0),
    @Attributes(nullable = false, required = true)
    NEVER(1),
    @Attributes(nullable = false, required = true)
    ALWAYS(2);

    private final int value;

    Mode(int value) {
        this.value=value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the constants; a code with no constant, such as 3, throws
     * IllegalArgumentException.
     */
    public static final Mode fromValue(int value)
    {
        Mode[] values=Mode.values();


        for (Mode v : values) {
            if (value == v.value)
                return v;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
