/*
 * Checks that when one segment of a route has zero length, the orthogonal router gives it the
 * orientation opposite to the segment that follows it. The route and its bends are built by
 * EdgeEndHandleTest.item from a map of method names to return values.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.binding.Component2;
import app.binding.GraphNode;
import app.geometry.Point;
import app.util.ListEnumerable;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class OrthogonalRouterTest {

    static GraphNode bend(double x, double y) {
        return EdgeEndHandleTest.item(GraphNode.class, Map.of("getLocation", new Point(x, y)), null);
    }

    @Test
    void aZeroLengthSegmentTurnsAgainstItsNextNeighbour() {
        // segment 0 has no length, segment 1 runs vertically and segment 2 horizontally
        final Component2 route = EdgeEndHandleTest.item(Component2.class, Map.of(
            "getHead", EdgeEndHandleTest.port(0, 0), "getTail", EdgeEndHandleTest.port(50, 50),
            "getChildren", ListEnumerable.from(List.of(bend(0, 0), bend(0, 50)))), null);
        // The head (0,0) and the first bend (0,0) coincide, so segment 0 is empty; the next
        // segment, from (0,0) to (0,50), is vertical, so the answer is HORIZONTAL.
        assertEquals(LineOrientation.HORIZONTAL, OrthogonalRouter.INSTANCE.lookup(null, route, 0));
    }
}
