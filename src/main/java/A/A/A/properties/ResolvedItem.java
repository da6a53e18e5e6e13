package A.A.A.properties;

/**
 * How an object is written: inline (NONE), once in the document's shared data and referenced
 * from everywhere else (INTERNAL), or as a reference to a resource outside the document (EXTERNAL).
 */
public enum ResolvedItem
{
    /**
     * The object is written in full at each place it occurs.
     */
    NONE,
    INTERNAL,
    EXTERNAL
}
