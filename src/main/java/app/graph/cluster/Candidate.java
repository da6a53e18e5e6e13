package app.graph.cluster;

import app.graph2.Cursor2;

/**
 * A collection of items read through a cursor, as {@link AbstractWrapperNode} wraps one: the
 * wrapper is such a collection itself, with its source's items mapped.
 */
interface Candidate {

    /** A cursor over the items, from the first. */
    Cursor2 iterator();

    /** The number of items. */
    int count();

    /** The item the collection stands for: its first one, null when it is empty. */
    Object resolve();

    /**
     * True when there are no items; resolve then gives null, so test this first where null is a
     * valid item.
     */
    boolean isEmpty();

    /** True while the collection can be read. */
    boolean isValid();
}
