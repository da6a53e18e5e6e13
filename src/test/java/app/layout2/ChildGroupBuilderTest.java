/*
 * Checks ChildGroupBuilder on a hub that has five single-edge leaves. initialize folds the hub and
 * those leaves into one layout whose root node stays in the graph. After that root is moved,
 * finish puts the leaves back on one ring around the hub, near the root's new place.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class ChildGroupBuilderTest {

    @Test
    void laysOutTheLeavesOfANodeAroundItAsOneGroup() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 hub = g.createNode();
        g.setSize(hub, 20, 20);
        Node2 other = g.createNode();
        g.createEdge(hub, other);
        // other also gets a leaf of its own, so the hub is not the only node that has one.
        g.createEdge(other, g.createNode());
        Node2[] leaves = new Node2[5];
        for (int i = 0; i < leaves.length; i++) {
            leaves[i] = g.createNode();
            g.setSize(leaves[i], 10, 10);
            g.setCenter(leaves[i], 3 * i, 30);
            g.createEdge(hub, leaves[i]);
        }
        ChildGroupBuilder stage = new ChildGroupBuilder(new Attribute(), null);

        stage.initialize(g);
        // The hub and its leaves stand as one proxy node beside the other nodes.
        assertEquals(1, stage.layouts.size());
        assertEquals(3, g.nodeCount());
        // finish places the group from this moved root, so the hub ends up within the ring radius
        // of (200, 0).
        g.setCenter(((BaseLayout) stage.layouts.get(0)).root, 200, 0);
        stage.finish();

        assertEquals(8, g.nodeCount());
        // The edge from hub to other is back, with hub as its source.
        assertTrue(hub.getGraph() == g && other.firstInEdge().source() == hub);
        double radius = Point.distance(g.getCenter(leaves[0]), g.getCenter(hub));
        assertTrue(radius >= 40);
        for (Node2 leaf : leaves) {
            assertEquals(radius, Point.distance(g.getCenter(leaf), g.getCenter(hub)), 1e-6);
        }
        assertTrue(Point.distance(g.getCenter(hub), new Point(200, 0)) < radius);
    }
}
