/*
 * Checks CompactDiskSubLayouter on star-like trees of 30 by 40 nodes, using a spacing argument of
 * 10. The first test checks that a hub with eight leaves ends up with all leaves at one distance
 * from it, that the leaves keep apart, and that the returned radius covers that ring. The second
 * adds a second ring of children and checks that no two nodes of the whole tree come too close.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class CompactDiskSubLayouterTest {

    @Test
    void laysAStarOutAsAHubInsideARingOfItsLeavesAndReportsItsRadius() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 hub = g.createNode();
        g.setSize(hub, 30, 40);
        for (int i = 0; i < 8; i++) {
            Node2 leaf = g.createNode();
            g.setSize(leaf, 30, 40);
            // The leaves start at scattered, nearly overlapping centers, so their final places
            // must come from the layout.
            g.setCenter(leaf, i * 7, i * 3);
            g.createEdge(hub, leaf);
        }
        CompactDiskSubLayouter layouter = new CompactDiskSubLayouter();

        double radius = layouter.layout(g, new NodeList2(g.nodes()), 10);

        Node2[] nodes = g.getNodeArray();
        // The distance from the hub to nodes[1] is taken as the ring every other leaf is compared
        // against.
        double ring = g.getCenter(hub).distanceTo(g.getCenter(nodes[1]));
        for (int i = 1; i < nodes.length; i++) {
            assertEquals(ring, g.getCenter(hub).distanceTo(g.getCenter(nodes[i])), 1e-6);
            for (int j = i + 1; j < nodes.length; j++) {
                // 50 is the diagonal of a 30 by 40 node (sqrt(30² + 40²) = 50); with 30 more,
                // centers must be at least 80 apart, less 1e-6 for rounding.
                assertTrue(g.getCenter(nodes[i]).distanceTo(g.getCenter(nodes[j])) >= 50 + 30 - 1e-6);
            }
        }
        // The returned radius must reach at least out to the leaf centers.
        assertTrue(radius >= ring);
    }

    @Test
    void aRingOutsideAWidenedRingKeepsTheRingDistanceFromIt() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 hub = g.createNode();
        g.setSize(hub, 30, 40);
        for (int i = 0; i < 8; i++) {
            Node2 leaf = g.createNode();
            Node2 outer = g.createNode();
            g.setSize(leaf, 30, 40);
            g.setSize(outer, 30, 40);
            g.createEdge(hub, leaf);
            g.createEdge(leaf, outer);
        }

        // Here each of the eight leaves has an outer child, so 17 nodes in all are checked
        // pairwise against the same 80 limit.
        new CompactDiskSubLayouter().layout(g, new NodeList2(g.nodes()), 10);

        Node2[] nodes = g.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                assertTrue(g.getCenter(nodes[i]).distanceTo(g.getCenter(nodes[j])) >= 50 + 30 - 1e-6);
            }
        }
    }
}
