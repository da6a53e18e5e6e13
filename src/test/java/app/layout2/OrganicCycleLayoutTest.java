/*
 * Checks that OrganicCycleLayout places the nodes of a found ring on a circle centred at the
 * origin with radius getRadius(), keeps the other nodes inside that circle, and leaves no two node
 * bounds intersecting. One helper builds a directed cycle with a tail hanging off its first node.
 * A second helper asserts the ring and overlap rules and returns how many nodes the layout lists
 * on the ring, and each test then bounds that count.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Rect;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class OrganicCycleLayoutTest {

    /** A cycle of the given size whose first node has a tail of the given length. */
    private static Node2[] cycleWithTail(LayeredGraphImpl g, int cycle, int tail) {
        Node2[] v = new Node2[cycle + tail];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSize(v[i], 30, 30);
        }
        for (int i = 0; i < cycle; i++) {
            // The modulo closes the ring: with a cycle of 10 the last edge runs from node 9 back
            // to node 0.
            g.createEdge(v[i], v[(i + 1) % cycle]);
        }
        for (int i = cycle; i < v.length; i++) {
            // The first tail edge starts at node 0 and each later one at the previous tail node,
            // so the tail is a path leaving the cycle; a cycle of 10 with a tail of 3 gives the
            // edges 0->10, 10->11 and 11->12.
            g.createEdge(v[i == cycle ? 0 : i - 1], v[i]);
        }
        return v;
    }

    /**
     * Asserts that every node in the layout's node list lies at the radius from the origin, within
     * 1e-6, and that no pair of the given nodes has intersecting bounds; returns the size of that
     * node list.
     */
    private static int assertRingOnCircleAndNoOverlaps(LayeredGraphImpl g, Node2[] v, OrganicCycleLayout layout) {
        double r = layout.getRadius();
        int onRing = 0;
        for (NodeIterator it = layout.getNodeList().iterator4(); it.hasMore(); it.advance()) {
            assertEquals(r, Math.hypot(g.getCenterX(it.current2()), g.getCenterY(it.current2())), 1e-6);
            onRing++;
        }
        for (int i = 0; i < v.length; i++) {
            // j starts after i, so each unordered pair is checked once.
            for (int j = i + 1; j < v.length; j++) {
                assertFalse(Rect.intersects(g.getBounds(v[i]), g.getBounds(v[j])), i + " and " + j + " overlap");
            }
        }
        return onRing;
    }

    @Test
    void placesTheRingOnACircleAndTheOtherNodesInsideWithoutOverlaps() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] v = cycleWithTail(g, 10, 3);
        OrganicCycleLayout layout = new OrganicCycleLayout();
        layout.layout(g);
        int onRing = assertRingOnCircleAndNoOverlaps(g, v, layout);
        // At least as many nodes as the cycle has must be on the ring, but fewer than all 13, so
        // some tail node sits inside the circle.
        assertTrue(onRing >= 10 && onRing < v.length, "ring of " + onRing);
        for (Node2 n : v) {
            assertTrue(Math.hypot(g.getCenterX(n), g.getCenterY(n)) <= layout.getRadius() + 1e-6);
        }
    }

    @Test
    void withAFixedRadiusPlacesTheRingOnThatCircle() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] v = cycleWithTail(g, 10, 3);
        OrganicCycleLayout layout = new OrganicCycleLayout();
        // With the adaptive radius off, the layout keeps the fixed radius of 200 that is asserted
        // next.
        layout.setAdaptiveRadius(false);
        layout.layout(g);
        assertEquals(200, layout.getRadius());
        int onRing = assertRingOnCircleAndNoOverlaps(g, v, layout);
        // The fixed circle may hold fewer nodes than the cycle has: at least 8 of the 13 must be
        // on it.
        assertTrue(onRing >= 8 && onRing < v.length, "ring of " + onRing);
    }

    @Test
    void putsAGraphOfAtMostEightNodesWhollyOnTheCircle() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] v = cycleWithTail(g, 5, 2);
        OrganicCycleLayout layout = new OrganicCycleLayout();
        layout.layout(g);
        // With 7 nodes, which is at most eight, the ring count must equal the node count, so the
        // tail lies on the circle as well.
        assertEquals(v.length, assertRingOnCircleAndNoOverlaps(g, v, layout));
    }
}
