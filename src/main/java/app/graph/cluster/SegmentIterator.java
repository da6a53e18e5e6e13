package app.graph.cluster;

import app.graph2.Cursor2;

/**
 * A cursor over the faces ({@link PathCandidate}) of a {@link Diagram}.
 */
interface SegmentIterator extends Cursor2 {

    /**
     * current() must return this same face; element() forwards here.
     */
    PathCandidate currentSegment();

    /** Same as {@link #currentSegment()}. */
    @Override
    PathCandidate current();

    /** Same as {@link #currentSegment()}. */
    default PathCandidate element() {
        return currentSegment();
    }

    /** Same as {@link #advance()}. */
    default void move() {
        advance();
    }
}
