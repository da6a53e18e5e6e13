/*
 * Checks that OrganicLayoutStage separates three overlapping 30 by 30 nodes while the node flagged
 * through fixedNodeKey keeps its center, and that the single edge is left in place.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.Rect;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class OrganicLayoutStageTest {

    private static Node2 node(LayeredGraphImpl g, double x, double y) {
        Node2 n = g.createNode();
        g.setSize(n, 30, 30);
        g.setCenter(n, x, y);
        return n;
    }

    /**
     * The comparisons are strict, so bounds that only touch along a side do not count as
     * overlapping.
     */
    private static boolean overlap(LayeredGraphImpl g, Node2 a, Node2 b) {
        Rect p = g.getBounds(a);
        Rect q = g.getBounds(b);
        return p.getMinX() < q.getMaxX() && q.getMinX() < p.getMaxX()
                && p.getMinY() < q.getMaxY() && q.getMinY() < p.getMaxY();
    }

    @Test
    void removesTheOverlapsOfNodesAndKeepsFixedNodesAndEdges() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = node(g, 0, 0);
        Node2 b = node(g, 10, 5);
        Node2 c = node(g, 5, 15);
        g.createEdge(a, b);
        g.addDataProvider(OrganicLayoutStage.fixedNodeKey, Factory.nodeBooleans(new boolean[] {true, false, false}));

        new OrganicLayoutStage().layout(g);

        assertFalse(overlap(g, a, b));
        assertFalse(overlap(g, a, c));
        assertFalse(overlap(g, b, c));
        // a is the node whose center must stay at the origin, where it was created.
        assertEquals(0, g.getCenterX(a), 1e-9);
        assertEquals(0, g.getCenterY(a), 1e-9);
        // The stage must neither add nor drop edges, so the one edge a-b is still the only one.
        assertEquals(1, g.edgeCount());
    }
}
