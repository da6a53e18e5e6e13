/*
 * Runs EdgeBundling on small graphs. An edge whose ends both map to a shared inner node is curved
 * toward that node, and a graph with a self-loop still runs through. A graph without
 * EDGE_BUNDLING_KEY data raises IllegalStateException. After each successful run the node count
 * equals the input count, so the control nodes the layout adds are gone.
 */
package app.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.Factory;
import app.graph2.Node2;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import app.layout.PointList;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class EdgeBundlingTest {

    /**
     * Each test node is 10 by 10 and centered on the given point.
     */
    private static Node2 node(LayeredGraphImpl g, double x, double y) {
        Node2 n = g.createNode();
        g.setSize(n, 10, 10);
        g.setCenter(n, x, y);
        return n;
    }

    @Test
    void bundlesAnEdgeThroughTheInnerNodesControlPointAndRemovesTheControlNodes() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        // c sits 100 above the two end nodes, midway between them in x.
        Node2 c = node(g, 0, 0);
        Node2 a = node(g, -100, 100);
        Node2 b = node(g, 100, 100);
        Edge e = g.createEdge(a, b);
        // Both ends map to c. The map is supplied under PathFinder.WEIGHT_KEY as a readable.
        Map<Object, Object> inner = new HashMap<>();
        inner.put(a, c);
        inner.put(b, c);
        // The constant provider returns the same Keys instance for every element.
        g.addDataProvider(EdgeBundling.EDGE_BUNDLING_KEY, Accessors.constant(new Keys()));
        g.addDataProvider(PathFinder.WEIGHT_KEY, Factory.wrapMapAsReadable(inner));

        new EdgeBundling().layout(g);

        // Three nodes and one edge are what the test built, so no control node and no extra edge
        // remains.
        assertEquals(3, g.nodeCount());
        assertEquals(1, g.edgeCount());
        PointList route = g.getPointList(e);
        assertTrue(route.getCount() > 0);
        // The loop finds the smallest y among the route's points. A value below 90 means the route
        // rises at least 10 above the end centers toward c.
        double lowest = Double.MAX_VALUE;
        for (int i = 0; i < route.getCount(); i++) {
            lowest = Math.min(lowest, route.getPoint(i).y);
        }
        // The curve is drawn from the end nodes (y 100) towards the inner node (y 0).
        assertTrue(lowest < 90, "lowest bend " + lowest);
    }

    @Test
    void bundlesAGraphThatHoldsASelfLoop() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = node(g, 0, 0);
        Node2 b = node(g, 100, 0);
        g.createEdge(a, b);
        g.createEdge(a, a);
        g.addDataProvider(EdgeBundling.EDGE_BUNDLING_KEY, Accessors.constant(new Keys()));
        // An empty map gives no node an inner node.
        g.addDataProvider(PathFinder.WEIGHT_KEY, Factory.wrapMapAsReadable(new HashMap<>()));

        new EdgeBundling().layout(g);

        // the layout runs through and removes its control nodes again
        assertEquals(2, g.nodeCount());
    }

    @Test
    void refusesAGraphWithoutBundlingSettings() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        node(g, 0, 0);
        // With no EDGE_BUNDLING_KEY provider registered, layout throws instead of running.
        assertThrows(IllegalStateException.class, () -> new EdgeBundling().layout(g));
    }
}
