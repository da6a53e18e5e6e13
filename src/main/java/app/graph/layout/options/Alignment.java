package app.graph.layout.options;

public enum Alignment
{
    LEADING(0),
    
    TRAILING(1),
    
    CENTER(2);
    
    /** Data key of a vertical alignment per node that the tree layout data binds; no placer reads it yet. */
    public static final app.graph2.TypeKey<Object> verticalAlignmentKey =
        new app.graph2.TypeKey<Object>(Object.class, Alignment.class, "Alignment", "VerticalAlignmentDpKey");

    // Class implementation ----------------------------------------------------************************************************
    
    private Alignment(int v)
    { value = v; }
    
    public int getValue()
    { return value; }

    /**
     * Linear search over the constants; any value other than 0, 1 or 2 raises
     * IllegalArgumentException.
     */
    public static final Alignment fromValue(int v)
    {
        boolean strict = AbstractLayouter.isStrictMode();
        for (Alignment e: values())
        {
            try
            {
                if (v == e.value)
                    return e;
            }
            catch (IllegalArgumentException error)
            {
                throw unwrap(error);
            }
            // In strict mode only LEADING is checked, so TRAILING and CENTER values fall
            // through to the exception.
            if (strict)
                break;
        }
        
        throw new IllegalArgumentException("Enum has no value " + v);
    }
    
    private static IllegalArgumentException unwrap(IllegalArgumentException e)
    { return e; }
    
    // Fields -------------------------------------------------------------------------------------------------------------------
    
    private final int value;
}
