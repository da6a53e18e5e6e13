package app.graph.cluster;

import app.graph2.Cursor2;

/**
 * A cursor over the faces ({@link PathCandidate}) of a {@link Diagram}.
 */
interface SegmentIterator extends Cursor2 {

    PathCandidate currentSegment();

    /** Same as {@link #currentSegment()}. */
    @Override
    PathCandidate current();
}
