/*
 * Two visibility modes numbered 0 and 1; getValue and fromValue convert to and from the int form.
 */
package app.view;

public enum VisibilityPolicy
{
    ALWAYS(0),

    ONLY_WHEN_FOCUSED(1);

    private final int value;

    VisibilityPolicy(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static final VisibilityPolicy fromValue(int value)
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
        // Any other int, such as 2, throws IllegalArgumentException naming the value.
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
