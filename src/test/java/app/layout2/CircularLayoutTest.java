/*
 * Checks that CircularLayout puts every node on one circle around the point given to setBounds,
 * with the radius taken from the node farthest from that point. It also checks that crowded nodes
 * still get separate, evenly spaced places. Each test sets node centers, runs layout, and measures
 * the distances to the bounds point.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class CircularLayoutTest {

    @Test
    void placesEveryNodeOnACircleAroundTheOriginWithTheFarthestNodesDistance() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        // The distances from the origin are 30, 50, about 22.4 and about 41.2, so the farthest
        // node sets the radius to 50.
        double[][] centers = {{30, 0}, {0, 50}, {-20, -10}, {10, -40}};
        Node2[] nodes = new Node2[centers.length];
        for (int i = 0; i < centers.length; i++) {
            nodes[i] = g.createNode();
            g.setSize(nodes[i], 10, 10);
            g.setCenter(nodes[i], centers[i][0], centers[i][1]);
        }
        // The two edges do not change the radius asserted below.
        g.createEdge(nodes[0], nodes[1]);
        g.createEdge(nodes[1], nodes[2]);
        CircularLayout layout = new CircularLayout();
        layout.setBounds(new Point(0, 0));

        layout.layout(g);

        assertEquals(50, layout.getFinalRadius(), 1e-9);
        for (Node2 n : nodes) {
            assertEquals(50, Point.distance(g.getCenter(n), new Point(0, 0)), 1e-6);
        }
        // The cost model ends up with four entries for this four-node graph.
        assertEquals(4, layout.getCostModel().size());
    }

    @Test
    void placesTheNodesAroundABoundsPointAwayFromTheOrigin() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        // Each center lies at the same offset from (100, 100) as in the first test, so the
        // farthest node, (100, 150), again gives radius 50.
        double[][] centers = {{130, 100}, {100, 150}, {80, 90}, {110, 60}};
        Node2[] nodes = new Node2[centers.length];
        for (int i = 0; i < centers.length; i++) {
            nodes[i] = g.createNode();
            g.setSize(nodes[i], 10, 10);
            g.setCenter(nodes[i], centers[i][0], centers[i][1]);
        }
        CircularLayout layout = new CircularLayout();
        layout.setBounds(new Point(100, 100));

        layout.layout(g);

        for (Node2 n : nodes) {
            assertEquals(50, Point.distance(g.getCenter(n), new Point(100, 100)), 1e-6);
        }
    }

    @Test
    void nodesNearEachOtherStillGetTheirOwnEvenlySpacedPlaces() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        // Three nodes crowd near (100, 0) and one sits near the origin. The farthest node, (101,
        // 5), lies about 101.1 from the origin, but the radius is only checked for being shared by
        // all six nodes.
        double[][] centers = {{100, 0}, {101, 5}, {99, -5}, {-100, 0}, {0, 100}, {3, 2}};
        Node2[] nodes = new Node2[centers.length];
        for (int i = 0; i < centers.length; i++) {
            nodes[i] = g.createNode();
            g.setSize(nodes[i], 10, 10);
            g.setCenter(nodes[i], centers[i][0], centers[i][1]);
        }
        CircularLayout layout = new CircularLayout();
        layout.setBounds(new Point(0, 0));

        layout.layout(g);

        double r = layout.getFinalRadius();
        for (int i = 0; i < nodes.length; i++) {
            assertEquals(r, Point.distance(g.getCenter(nodes[i]), new Point(0, 0)), 1e-6);
            for (int j = 0; j < i; j++) {
                // six places 60 degrees apart on the circle lie one radius from their neighbours
                assertTrue(Point.distance(g.getCenter(nodes[i]), g.getCenter(nodes[j])) > r - 1e-6);
            }
        }
    }
}
