/*
 * Checks CompactLayouter on a root with three children, plus an outside node linked to the root.
 * layout leaves only the outside node and the layout's root in the graph. finish brings back the
 * four group nodes, at least 20 apart, with the boundary edge ending at root.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class CompactLayouterTest {

    @Test
    void laysOutATreeGroupWithoutOverlapsAndRestoresItsBoundaryEdge() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 outside = g.createNode();
        g.setSize(outside, 10, 10);
        NodeList2 group = new NodeList2();
        Node2 root = g.createNode();
        g.setSize(root, 10, 10);
        group.add(root);
        for (int i = 0; i < 3; i++) {
            Node2 child = g.createNode();
            g.setSize(child, 10, 10);
            g.createEdge(root, child);
            group.add(child);
        }
        Edge boundary = g.createEdge(outside, root);
        // The 20 given here is the least center distance that the final loop asserts.
        CompactLayouter layout = new CompactLayouter(group, g, 20, 30, true);
        NodeGroup hidden = new NodeGroup(g);

        layout.layout(hidden);
        assertEquals(2, g.nodeCount());
        g.setCenter(layout.root, 100, 100);
        layout.finish(hidden);

        assertEquals(5, g.nodeCount());
        // After finish the edge from outside ends at root.
        assertSame(root, boundary.target());
        for (Object n : group) {
            for (Object m : group) {
                // n == m skips each node's distance to itself.
                assertTrue(n == m || Point.distance(g.getCenter((Node2) n), g.getCenter((Node2) m)) >= 20);
            }
        }
    }
}
