/*
 * Checks that SegmentChain measures every drag update from the gesture's start point. Both updates
 * pass Point.ORIGIN as the start, and the handle ends at the second point (10, 4), so the first
 * move of 5 is not added on top.
 */
package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Point;
import app.view.input.ToolContext;
import org.junit.jupiter.api.Test;

/**
 * The drag handle that moves all segments of an edge together.
 */
class SegmentChainTest {

    @Test
    void everyUpdateOfOneGestureMovesTheHandleFromWhereTheGestureBegan() {
        SegmentChain chain = new SegmentChain(new Connector(null, null));
        ToolContext context = ToolContext.DEFAULT_CONTEXT;

        chain.attach(context);
        chain.updateBounds(context, Point.ORIGIN, new Point(5, 0));
        chain.updateBounds(context, Point.ORIGIN, new Point(10, 4));

        assertEquals(10, chain.getLayout().getX());
        assertEquals(4, chain.getLayout().getY());
    }
}
