/*
 * Checks EdgeLayoutBuilder on three nodes that are each linked from a and to b, where a's out
 * edges share the source group value "x". initialize hides the three nodes. The later stage calls
 * and finish put them back in a vertical row halfway between a and b, and the grouped edges meet
 * at one shared bend.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class EdgeLayoutBuilderTest {

    @Test
    void putsTheNodesBetweenTwoEndNodesInARowAcrossTheMiddleOfTheirLine() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        g.setCenter(b, 400, 0);
        Node2[] between = new Node2[3];
        EdgeMap groups = Factory.createSourceProperty();
        for (int i = 0; i < between.length; i++) {
            between[i] = g.createNode();
            g.setSize(between[i], 10, 10);
            g.setCenter(between[i], 100 + 50 * i, 20 * i);
            // Only the edges from a carry the source group value; the edges into b carry none.
            groups.set(g.createEdge(a, between[i]), "x");
            g.createEdge(between[i], b);
        }
        g.addDataProvider(Keys.SOURCE_GROUP_KEY, groups);
        EdgeLayoutBuilder stage = new EdgeLayoutBuilder(new Attribute(), null);

        stage.initialize(g);
        // While the rest is laid out, the end nodes stand joined by one guide edge.
        assertEquals(1, stage.layouts.size());
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.edgeCount());
        // applyAll, finalizeAll and resetAll run before finish, and finish brings back the hidden
        // nodes and edges.
        stage.applyAll();
        stage.finalizeAll();
        stage.resetAll();
        stage.finish();

        assertEquals(5, g.nodeCount());
        assertEquals(6, g.edgeCount());
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Node2 n : between) {
            // 200 is half of b's x of 400, the middle of the line from a.
            assertEquals(200, g.getCenterX(n), 1e-6);
            minY = Math.min(minY, g.getCenterY(n));
            maxY = Math.max(maxY, g.getCenterY(n));
        }
        // A sum of 0 for minY and maxY centers the row on the line y = 0 through a and b.
        assertEquals(0, minY + maxY, 1e-6);
        assertTrue(maxY - minY >= 2 * 20);
        // The edges of one source group value bend at one shared point; their ends stay at the node.
        for (Node2 n : between) {
            Edge e = n.firstInEdge();
            assertEquals(1, g.getBendPointList(e).size());
            assertEquals(g.getBendPointList(a.firstOutEdge()).toArray()[0], g.getBendPointList(e).toArray()[0]);
            assertEquals(0, Point.distance(g.getSourcePoint(e), g.getCenter(a)), 1e-6);
        }
    }
}
