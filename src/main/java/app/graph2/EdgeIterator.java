package app.graph2;

import javax.annotation.Nullable;

/**
 * <code>EdgeIterator</code> provides methods for iterating over a series of
 * {@link Edge}s connected to a given {@link Node2}.
 *
 * <p>
 * The basic sequence of use is shown in the following example:
 * <blockquote>
 *
 * <pre>
 * Node2 node = ...;
 * for (EdgeIterator iter = node.headCursor(); iter.hasMore(); iter.advance()) {
 * 	Edge edge = iter.currentEdge();
 * 	Node2 other = edge.opposite(node); // other is incident upon node
 * 	...
 * }
 * </pre>
 *
 * </blockquote>
 * </p>
 */
public interface EdgeIterator extends Cursor2 {

    /**
     * Returns the current <code>Edge</code> or <code>null</code> if the
     * iteration is not sitting on an edge.
     *
     * @return the current <code>Edge</code> or <code>null</code> if the
     * iteration is not sitting on an edge.
     */
    @Nullable
    default Edge currentEdge() { return edge(); }

    /** Same as {@link #currentEdge()}; an implementation overrides one of the two. */
    @Nullable
    default Edge edge() { return currentEdge(); }

    void rewind();

    void removeCurrent();

    /** Iterator style: removes the edge that next() returned last, where the cursor supports it. */
    default void remove() { throw new UnsupportedOperationException(); }
}
