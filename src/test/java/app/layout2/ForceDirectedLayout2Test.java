/*
 * Checks ForceDirectedLayout2 on paths of nodes that are about 20 wide. Edges must end up shorter
 * than the span between the path's ends, and no two node boxes may overlap. Scaling the edge
 * length must keep the preferred length over repeated runs, and two separate components must also
 * end up apart.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import app.layout.NodeBounds;
import org.junit.jupiter.api.Test;

class ForceDirectedLayout2Test {

    /**
     * Measures between the top-left corners of the two bounds; for nodes of the same size this
     * equals the distance between their centers.
     */
    private static double distance(LayeredGraphImpl g, Node2 a, Node2 b) {
        NodeBounds p = g.getNodeBounds(a);
        NodeBounds q = g.getNodeBounds(b);
        return Math.hypot(p.getX() - q.getX(), p.getY() - q.getY());
    }

    /**
     * Open-interval test on both axes: boxes that only touch along an edge do not count as
     * overlapping.
     */
    private static boolean overlap(LayeredGraphImpl g, Node2 a, Node2 b) {
        NodeBounds p = g.getNodeBounds(a);
        NodeBounds q = g.getNodeBounds(b);
        return p.getX() < q.getX() + q.getWidth() && q.getX() < p.getX() + p.getWidth()
                && p.getY() < q.getY() + q.getHeight() && q.getY() < p.getY() + p.getHeight();
    }

    @Test
    void placesNeighboursCloserThanThePathEndsWithoutOverlaps() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        // No centers are set before the layout runs.
        Node2[] path = new Node2[12];
        for (int i = 0; i < path.length; i++) {
            path[i] = g.createNode();
            g.setSize(path[i], 20, 20);
            if (i > 0) {
                g.createEdge(path[i - 1], path[i]);
            }
        }
        ForceDirectedLayout2 layout = new ForceDirectedLayout2();
        layout.setUseFixedSeed(true);

        layout.layout(g);

        double ends = distance(g, path[0], path[path.length - 1]);
        for (int i = 1; i < path.length; i++) {
            // Each of the 11 edges must be shorter than the distance between the path's two ends.
            assertTrue(distance(g, path[i - 1], path[i]) < ends, "edge " + i + " vs ends " + ends);
        }
        for (int i = 0; i < path.length; i++) {
            for (int j = i + 1; j < path.length; j++) {
                assertTrue(!overlap(g, path[i], path[j]), "overlap " + i + "/" + j);
            }
        }
    }

    @Test
    void keepsThePreferredEdgeLengthOverRepeatedRunsThatScaleIt() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] path = new Node2[6];
        for (int i = 0; i < path.length; i++) {
            path[i] = g.createNode();
            // nodes of 21 by 20 average 10.25, which the int length cannot take back exactly
            g.setSize(path[i], 21, 20);
            if (i > 0) {
                g.createEdge(path[i - 1], path[i]);
            }
        }
        ForceDirectedLayout2 layout = new ForceDirectedLayout2();
        layout.setUseFixedSeed(true);
        layout.setScaleEdgeLength(true);

        // The second run starts from the first run's result and preferred length, and the length
        // asserted after it must still be 40.
        layout.layout(g);
        layout.layout(g);

        assertEquals(40, layout.getPreferredEdgeLength());
    }

    @Test
    void laysOutTwoComponentsWithoutOverlaps() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] nodes = new Node2[8];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = g.createNode();
            g.setSize(nodes[i], 20, 20);
            // i % 4 > 0 links 0-1-2-3 and 4-5-6-7 but never 3 to 4, giving two components.
            if (i % 4 > 0) {
                g.createEdge(nodes[i - 1], nodes[i]);
            }
        }
        ForceDirectedLayout2 layout = new ForceDirectedLayout2();
        layout.setUseFixedSeed(true);

        layout.layout(g);

        for (int i = 0; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                assertTrue(!overlap(g, nodes[i], nodes[j]), "overlap " + i + "/" + j);
            }
        }
    }
}
