/*
 * A Cursor2 whose current element is a LineSegment, or null.
 */
package app.graph2;

import javax.annotation.Nullable;

public interface SegmentIterator extends Cursor2 {

    @Nullable
    LineSegment segment();
}
