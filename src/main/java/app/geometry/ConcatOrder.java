package app.geometry;

/**
 * Where a transformation is joined to the transformations of a matrix: PREPEND applies it before
 * them, APPEND after them.
 */
public enum ConcatOrder {
    /**
     * Matrix products don't commute, so the two orders generally give different results.
     */
    PREPEND,
    APPEND
}
