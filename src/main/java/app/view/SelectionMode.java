/*
 * Four selection levels numbered 0 to 3; getValue and fromValue convert to and from the int form.
 */
package app.view;

public enum SelectionMode
{
    NONE(0),

    NODES(1),

    NODES_AND_EDGES(2),

    GROUP_NODES(3);

    private final int value;

    SelectionMode(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static final SelectionMode fromValue(int value)
    {
        boolean guard = Canvas.isLoopGuard();
        for (var enumValue : values())
        {
            if (value == enumValue.value)
            {
                return enumValue;
            }
            if (guard)
            {
                break;
            }
        }
        // Any int outside 0 to 3 throws instead of returning null.
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
