/*
 * Checks ChainCollector. initialize replaces a five-node cycle by one proxy node and leaves the
 * tail node attached. After the proxy is moved, finish restores the cycle as a ring near the proxy
 * with every node at one radius, and the tail edge keeps its source. A cycle whose nodes carry
 * different node types is left as it is.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.layout.FilterMode;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class ChainCollectorTest {

    @Test
    void laysOutACycleAsOneRingAndLeavesTheTreePartAlone() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] cycle = new Node2[5];
        for (int i = 0; i < cycle.length; i++) {
            cycle[i] = g.createNode();
            g.setSize(cycle[i], 10, 10);
            // Centres zigzag in y so that the nodes do not start on one line.
            g.setCenter(cycle[i], 11 * i, 5 * (i % 2));
        }
        for (int i = 0; i < cycle.length; i++) {
            g.createEdge(cycle[i], cycle[(i + 1) % cycle.length]);
        }
        Node2 tail = g.createNode();
        Edge toTail = g.createEdge(cycle[0], tail);
        ChainCollector stage = new ChainCollector(new Attribute(), null);

        stage.initialize(g);
        // The cycle stands as one proxy node beside the tail node.
        assertEquals(1, stage.layouts.size());
        // The graph holds only the proxy and the tail; the five cycle nodes are out.
        assertEquals(2, g.nodeCount());
        BaseLayout ring = (BaseLayout) stage.layouts.get(0);
        // The proxy is moved to (-50, 20); finish must bring the ring there.
        g.setCenter(ring.root, -50, 20);
        stage.finish();

        assertEquals(6, g.nodeCount());
        // toTail still starts at cycle[0] after the cycle is restored.
        assertSame(cycle[0], toTail.source());
        double x = 0;
        double y = 0;
        for (Node2 n : cycle) {
            // Mean of the five centres, built by adding each centre divided by five.
            x += g.getCenterX(n) / cycle.length;
            y += g.getCenterY(n) / cycle.length;
        }
        // The ring lies where the proxy was put.
        assertTrue(Point.distance(x, y, -50, 20) < 30);
        double radius = Point.distance(g.getCenter(cycle[0]), new Point(x, y));
        for (Node2 n : cycle) {
            // Each node lies at the same distance from that mean, within 1e-6.
            assertEquals(radius, Point.distance(g.getCenter(n), new Point(x, y)), 1e-6);
        }
    }

    @Test
    void leavesACycleWhoseNodesHaveDifferentTypes() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] cycle = new Node2[4];
        NodeMap types = Factory.createSourceReadable();
        for (int i = 0; i < cycle.length; i++) {
            cycle[i] = g.createNode();
            // Node 2 has type b and the rest type a.
            types.set(cycle[i], i == 2 ? "b" : "a");
        }
        for (int i = 0; i < cycle.length; i++) {
            g.createEdge(cycle[i], cycle[(i + 1) % cycle.length]);
        }
        g.addDataProvider(FilterMode.nodeTypeKey, types);
        ChainCollector stage = new ChainCollector(new Attribute(), null);

        stage.initialize(g);

        // No layout entry and four nodes remain, so the mixed-type cycle is kept whole.
        assertEquals(0, stage.layouts.size());
        assertEquals(4, g.nodeCount());
    }
}
