package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class ChildLayouterTest {

    @Test
    void placesTheGroupOnARingAroundItsProxyAndRestoresTheBoundaryEdge() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 outside = g.createNode();
        g.setSize(outside, 10, 10);
        NodeList2 group = new NodeList2();
        for (int i = 0; i < 4; i++) {
            Node2 n = g.createNode();
            g.setSize(n, 10, 10);
            g.setCenter(n, 7 * i, 3 * i);
            group.add(n);
        }
        Edge boundary = g.createEdge(outside, group.first());
        ChildLayouter layout = new ChildLayouter(group, g, new Attribute());
        NodeGroup hidden = new NodeGroup(g);

        layout.layout(hidden);
        // While the rest of the graph is laid out, the group stands as one proxy node.
        assertEquals(2, g.nodeCount());
        assertSame(layout.root, boundary.target());
        g.setCenter(layout.root, 100, 100);
        layout.finish(hidden);

        assertEquals(5, g.nodeCount());
        assertSame(group.first(), boundary.target());
        double radius = Point.distance(g.getCenter(group.first()), new Point(100, 100));
        for (Object n : group) {
            assertEquals(radius, Point.distance(g.getCenter((Node2) n), new Point(100, 100)), 1e-6);
            // The ring keeps the default edge length between the nodes.
            for (Object m : group) {
                assertTrue(n == m || Point.distance(g.getCenter((Node2) n), g.getCenter((Node2) m)) >= 40);
            }
        }
    }
}
