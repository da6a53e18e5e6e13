/*
 * Tests KeyedComposite, which holds handles under keys and passes attach and drag calls on to each
 * of them. Items built by EdgeEndHandleTest.item record every call into a shared list, and a
 * GeoPoint added through addBounds shows how a plain point moves with the drag.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class KeyedCompositeTest {

    @Test
    void aDragReachesEveryHandleOfTheComposite() {
        final List<Object[]> calls = new ArrayList<>();
        final KeyedComposite<String> composite = new KeyedComposite<>();
        composite.addDelegating("a", EdgeEndHandleTest.item(FigureHandle.class, Map.of("getLayout", new Point(0, 0)), calls));
        composite.addDelegating("b", EdgeEndHandleTest.item(FigureHandle.class, Map.of("getLayout", new Point(0, 0)), calls));

        composite.attach(null);
        // Attaching with two delegating handles records two calls, one per handle; the drag then
        // adds one more per handle, making four.
        assertEquals(2, calls.size());
        composite.transformBounds(null, new Point(0, 0), new Point(5, 5));
        assertEquals(4, calls.size());
    }

    @Test
    void aDragMovesEachHandleByTheDragOffset() {
        final List<Object[]> calls = new ArrayList<>();
        final KeyedComposite<String> composite = new KeyedComposite<>();
        final GeoPoint bend = new GeoPoint(10, 10);
        composite.addBounds("bend", bend);
        composite.addDelegating("node", EdgeEndHandleTest.item(FigureHandle.class, Map.of("getLayout", new Point(10, 10)), calls));

        composite.attach(null);
        composite.updateBounds(null, new Point(100, 100), new Point(110, 100));
        // The drag from (100, 100) to (110, 100) is an offset of (10, 0), so the bend at (10, 10)
        // and the node handle whose layout is (10, 10) both end at (20, 10); calls.get(1)[2] is
        // the third argument of the node handle's second recorded call.
        assertEquals(new Point(20, 10), PointUtils.toPoint(bend));
        assertEquals(new Point(20, 10), calls.get(1)[2]);
    }
}
