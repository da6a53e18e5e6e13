/*
 * Checks that CircularSubLayouter puts each child of a node at the angle requested for its edge,
 * measured from the edge back to the node's own parent. Requested angles are stored per edge index
 * in a double array, boxed into an Object array and wrapped with Factory.edgeArrays before
 * configure. After layout, the angles are measured from the node centers with atan2.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Factory;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class CircularSubLayouterTest {

    /**
     * Angle in degrees turning from the direction at-to-back to the direction at-to-to; each atan2
     * lies in (-180, 180], so the difference lies in (-360, 360), and adding 720 before % 360
     * gives a value in [0, 360). Example: back at 180 and to at 90 give -90, then 630 % 360 = 270.
     */
    private static double angleAt(LayeredGraphImpl g, Node2 at, Node2 back, Node2 to) {
        double a = Math.toDegrees(Math.atan2(g.getCenterY(to) - g.getCenterY(at), g.getCenterX(to) - g.getCenterX(at))
                - Math.atan2(g.getCenterY(back) - g.getCenterY(at), g.getCenterX(back) - g.getCenterX(at)));
        return (a + 720) % 360;
    }

    @Test
    void placesEachChildAtTheAngleRequestedForItsEdge() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 root = g.createNode();
        Node2 inner = g.createNode();
        Node2 first = g.createNode();
        Node2 second = g.createNode();
        Node2 third = g.createNode();
        Edge[] edges = {g.createEdge(root, inner), g.createEdge(inner, first), g.createEdge(inner, second), g.createEdge(inner, third)};
        for (Node2 n : g.getNodeArray()) {
            g.setSize(n, 20, 20);
        }
        // Indexed by edge index, so each request lands on its own edge wherever the graph numbers
        // it.
        double[] requested = new double[g.getEdgeArray().length];
        // The root-to-inner edge also gets a request, although the assertions only measure the
        // three children of inner.
        requested[edges[0].index()] = 180;
        requested[edges[1].index()] = 90;
        requested[edges[2].index()] = 180;
        requested[edges[3].index()] = 270;
        Object[] set = new Object[requested.length];
        for (int i = 0; i < set.length; i++) {
            set[i] = requested[i];
        }
        // The requested angles are passed along with an all-zero int array and an all-false
        // boolean array of the same length.
        EdgeMap sizes = Factory.edgeArrays(requested, new int[set.length], new boolean[set.length], set);
        CircularSubLayouter layouter = new CircularSubLayouter();
        layouter.configure(sizes, null);
        layouter.setSweepAngle(5);

        layouter.layout(g);

        // Each child angle is accepted within 5 degrees of its request.
        assertEquals(90, angleAt(g, inner, root, first), 5);
        assertEquals(180, angleAt(g, inner, root, second), 5);
        assertEquals(270, angleAt(g, inner, root, third), 5);
        // the children keep clear of each other
        assertEquals(true, g.getCenter(first).distanceTo(g.getCenter(second)) > 20);
    }
}
