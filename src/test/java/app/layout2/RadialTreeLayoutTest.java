/*
 * Checks RadialTreeLayout on a group made of a root, nine children and nine grandchildren, joined
 * to the rest of the graph by one edge from an outside node. The layout runs against a hidden
 * NodeGroup, the root is then centred at (100, 100), and finish places the group. Each depth must
 * sit on its own ring around the root, and the node distance must be kept between all group nodes.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class RadialTreeLayoutTest {

    @Test
    void laysOutATreeGroupOnRingsAroundItsBoundaryNode() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 outside = g.createNode();
        g.setSize(outside, 10, 10);
        NodeList2 group = new NodeList2();
        Node2 root = g.createNode();
        g.setSize(root, 10, 10);
        group.add(root);
        Node2[] ring = new Node2[9];
        Node2[] outer = new Node2[9];
        for (int i = 0; i < 9; i++) {
            ring[i] = g.createNode();
            g.setSize(ring[i], 10, 10);
            g.createEdge(root, ring[i]);
            group.add(ring[i]);
            outer[i] = g.createNode();
            g.setSize(outer[i], 10, 10);
            g.createEdge(ring[i], outer[i]);
            group.add(outer[i]);
        }
        g.createEdge(outside, root);
        // 20 is the node distance and 30 the ring distance, as the assertions below use them.
        RadialTreeLayout layout = new RadialTreeLayout(group, g, 20, 30, false);
        NodeGroup hidden = new NodeGroup(g);

        layout.layout(hidden);
        g.setCenter(layout.root, 100, 100);
        layout.finish(hidden);

        // Nineteen group nodes plus the outside node make 20, and the layout and finish must leave
        // that count unchanged.
        assertEquals(20, g.nodeCount());
        Point c = g.getCenter(root);
        double first = Point.distance(c, g.getCenter(ring[0]));
        double second = Point.distance(c, g.getCenter(outer[0]));
        for (int i = 0; i < 9; i++) {
            // each depth on its own ring, the rings at least the ring distance apart
            assertEquals(first, Point.distance(c, g.getCenter(ring[i])), 1e-6);
            assertEquals(second, Point.distance(c, g.getCenter(outer[i])), 1e-6);
        }
        // The first ring must be at least 30 from the root, and the second at least 30 beyond the
        // first.
        assertTrue(first >= 30 && second - first >= 30);
        for (Object n : group) {
            for (Object m : group) {
                // nine neighbours fill the first ring: their chords keep the node distance beyond their sizes
                assertTrue(n == m || Point.distance(g.getCenter((Node2) n), g.getCenter((Node2) m)) >= 20 + 10 * Math.sqrt(2) - 1e-6);
            }
        }
    }
}
