/*
 * Checks that ShuffleLayout moves overlapping nodes apart until every pair is at least the set
 * minimum distance apart, as measured by gap.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import app.layout.NodeBounds;
import org.junit.jupiter.api.Test;

class ShuffleLayoutTest {

    private static Node2 node(LayeredGraphImpl g, double x, double y) {
        Node2 n = g.createNode();
        g.setSize(n, 40, 20);
        g.setLocation(n, x, y);
        return n;
    }

    /**
     * Returns the larger of the horizontal and vertical gaps between the two boxes, which is
     * negative when they overlap; a at (0, 0) and b at (10, 5) give dx = -30 and dy = -15, so the
     * gap is -15.
     */
    private static double gap(LayeredGraphImpl g, Node2 a, Node2 b) {
        NodeBounds p = g.getNodeBounds(a);
        NodeBounds q = g.getNodeBounds(b);
        double dx = Math.max(q.getX() - (p.getX() + p.getWidth()), p.getX() - (q.getX() + q.getWidth()));
        double dy = Math.max(q.getY() - (p.getY() + p.getHeight()), p.getY() - (q.getY() + q.getHeight()));
        return Math.max(dx, dy);
    }

    @Test
    void movesOverlappingNodesApartByTheMinimumDistance() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = node(g, 0, 0);
        Node2 b = node(g, 10, 5);
        // c starts far from the others and must still keep the distance after a and b have moved.
        Node2 c = node(g, 200, 200);
        ShuffleLayout layout = new ShuffleLayout();
        layout.setMinNodeDistance(10);

        layout.layout(g);

        assertTrue(gap(g, a, b) >= 10 - 1e-6, "gap " + gap(g, a, b));
        assertTrue(gap(g, a, c) >= 10 - 1e-6);
        assertTrue(gap(g, b, c) >= 10 - 1e-6);
    }
}
