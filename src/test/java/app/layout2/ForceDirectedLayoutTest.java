/*
 * Checks ForceDirectedLayout both as a one-shot layout and as a stepped run. In a stepped run,
 * prepareLayout returns a ProgressListener: onProgress advances the run, step writes the current
 * positions to the graph, and onComplete ends it. execute(true) writes a copy's positions back to
 * its original. Node inertia set before or after prepareLayout holds a node in place.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import app.layout.NodeCopier;
import org.junit.jupiter.api.Test;

class ForceDirectedLayoutTest {

    /**
     * Builds a chain of count 20 by 20 nodes. For six nodes the start centers are (0,0), (37,13),
     * (24,26), (11,39), (48,12) and (35,25), all packed within 50 by 40.
     */
    private static Node2[] path(LayeredGraphImpl g, int count) {
        Node2[] nodes = new Node2[count];
        for (int i = 0; i < count; i++) {
            nodes[i] = g.createNode();
            g.setSize(nodes[i], 20, 20);
            g.setCenter(nodes[i], (i * 37) % 50, (i * 13) % 40);
            if (i > 0) {
                g.createEdge(nodes[i - 1], nodes[i]);
            }
        }
        return nodes;
    }

    @Test
    void laysOutAPathWithEdgesNearTheirPreferredLength() throws Exception {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] nodes = path(g, 6);
        ForceDirectedLayout layout = new ForceDirectedLayout();
        layout.setPreferredEdgeLength(60);

        layout.layout(g);

        for (int i = 1; i < nodes.length; i++) {
            double d = g.getCenter(nodes[i - 1]).distanceTo(g.getCenter(nodes[i]));
            assertTrue(d > 40 && d < 90, "edge " + i + " has length " + d);
        }
        // Five edges of 60 would span 300 if laid straight; more than 150 between the ends means
        // the path is not folded up.
        double ends = g.getCenter(nodes[0]).distanceTo(g.getCenter(nodes[5]));
        assertTrue(ends > 150, "the path stays folded: " + ends);
    }

    @Test
    void aSteppedRunMovesAndHoldsTheNodesAsSetAndHandsThePositionsOnOnStep() throws Exception {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] nodes = path(g, 4);
        ForceDirectedLayout layout = new ForceDirectedLayout();
        layout.setNodeInertia(nodes[0], 1);
        ForceDirectedLayout.ProgressListener run = layout.prepareLayout(g);
        // Inertia set after prepareLayout still applies: nodes[3], moved to (500, 500), stays at y
        // 500.
        layout.setNodeInertia(nodes[3], 1);
        layout.setNodePosition(nodes[3], 500, 500);

        run.onProgress(200);
        assertTrue(layout.isReady());
        // nodes[0] started at (0, 0) with inertia 1 and keeps x 0.
        assertEquals(0, layout.getNodeX(nodes[0]), 1e-9);
        assertEquals(500, layout.getNodeY(nodes[3]), 1e-9);
        assertTrue(layout.getNodeX(nodes[1]) > 40, "the free nodes stay: " + layout.getNodePosition(nodes[1]));
        layout.step();
        // After step, the graph's center matches the layout's x.
        assertEquals(layout.getNodeX(nodes[3]), g.getCenterX(nodes[3]), 1e-9);
        run.onComplete();
        assertTrue(!layout.isReady());
    }

    @Test
    void nodesPushedBackAndForthOnALineSettle() throws Exception {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 previous = null;
        for (int i = 0; i < 5; i++) {
            Node2 n = g.createNode();
            g.setSize(n, 20, 20);
            // Centers (i, 2i) put all five nodes on the one line y = 2x, one unit apart in x.
            g.setCenter(n, i, 2 * i);
            if (previous != null) {
                g.createEdge(previous, n);
            }
            previous = n;
        }
        ForceDirectedLayout layout = new ForceDirectedLayout();

        layout.prepareLayout(g).onProgress(2000);

        assertTrue(layout.isStable(), "still moving, energy " + layout.getEnergy());
    }

    @Test
    void executeCommitsTheRunningLayoutOfACopyToItsOriginal() throws Exception {
        LayeredGraphImpl original = new LayeredGraphImpl();
        Node2[] nodes = path(original, 5);
        NodeCopier copy = new NodeCopier(NodeCopier.sourceOf(original), original);
        ForceDirectedLayout layout = new ForceDirectedLayout();
        layout.prepareLayout(copy).onProgress(100);

        layout.execute(true);

        for (Node2 n : nodes) {
            // getCopy maps each original node to its copy in the graph the layout ran on.
            Node2 c = (Node2) copy.getCopy(n);
            assertEquals(layout.getNodeX(c), original.getCenterX(n), 1e-6);
            assertEquals(layout.getNodeY(c), original.getCenterY(n), 1e-6);
        }
    }
}
