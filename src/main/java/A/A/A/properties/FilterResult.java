package A.A.A.properties;

import app.properties.Binding;

/**
 * Values that stand for the absence of a value: {@link #NOT_SET} for a value that was never set,
 * which is not written, and {@link #NULL} for an explicit null. Any text reads as NOT_SET.
 */
@Binding(converter = IncludeAllFilter.class)
public enum FilterResult
{
    /**
     * Declared first, so its ordinal is 0 and NULL's is 1.
     */
    NOT_SET,
    NULL
}
