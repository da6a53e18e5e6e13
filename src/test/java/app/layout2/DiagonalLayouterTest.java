/*
 * Checks DiagonalLayouter on a root with three children, all 40 by 20. layout leaves only its root
 * node in the graph. finish restores all four nodes with their original sizes, spaced as if each
 * were a turned square.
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

class DiagonalLayouterTest {

    @Test
    void laysOutATreeGroupSpacedForItsTurnedBoxesAndGivesBackTheirSizes() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        NodeList2 group = new NodeList2();
        Node2 root = g.createNode();
        g.setSize(root, 40, 20);
        group.add(root);
        for (int i = 0; i < 3; i++) {
            Node2 child = g.createNode();
            g.setSize(child, 40, 20);
            g.createEdge(root, child);
            group.add(child);
        }
        // The 10 passed here is the gap added to the square side in the distance check below.
        DiagonalLayouter layout = new DiagonalLayouter(group, g, 10, 30, true);
        NodeGroup hidden = new NodeGroup(g);

        layout.layout(hidden);
        assertEquals(1, g.nodeCount());
        g.setCenter(layout.root, 100, 100);
        layout.finish(hidden);

        assertEquals(4, g.nodeCount());
        for (Object n : group) {
            // The width and height read after finish are the ones set before layout.
            assertEquals(40, g.getWidth((Node2) n));
            assertEquals(20, g.getHeight((Node2) n));
            // Skipping n == m, each pair must be at least 40 * sqrt(2) + 10, about 66.57, apart.
            for (Object m : group) {
                // the squares of side 40 * sqrt(2) keep the node distance between them
                assertTrue(n == m || Point.distance(g.getCenter((Node2) n), g.getCenter((Node2) m)) >= 40 * Math.sqrt(2) + 10 - 1e-6);
            }
        }
    }
}
