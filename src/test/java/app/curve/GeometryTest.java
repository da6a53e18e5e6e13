package app.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.layout.FilterMode;
import app.layout.LayeredGraphImpl;
import app.layout.Output;
import org.junit.jupiter.api.Test;

class GeometryTest {

    @Test
    void keepsTheLeastRingOfANodeAndReportsWhereEachNodeWent() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 root = g.createNode();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        Node2 c = g.createNode();
        for (Node2 n : new Node2[] {root, a, b, c}) {
            g.setSize(n, 10, 10);
        }
        g.createEdge(root, a);
        g.createEdge(root, b);
        g.createEdge(b, c);
        NodeMap depths = Factory.createSourceReadable();
        depths.set(a, (Object) Integer.valueOf(3));
        g.addDataProvider(Geometry.NODE_DEPTH_KEY, depths);
        NodeMap routes = Factory.createSourceReadable();
        Geometry.Route[] route = new Geometry.Route[4];
        Node2[] nodes = {root, a, b, c};
        for (int i = 0; i < 4; i++) {
            route[i] = new Geometry.Route();
            routes.set(nodes[i], route[i]);
        }
        g.addDataProvider(Geometry.NODE_POSITION_KEY, routes);
        Geometry layout = new Geometry();
        layout.setWidth(20);
        layout.setHeight(30);

        layout.apply(g);

        int[] rings = {0, 3, 1, 2};
        for (int i = 0; i < 4; i++) {
            assertEquals(rings[i], route[i].getRing());
            assertEquals(route[i].getRadius(), Point.distance(g.getCenter(root), g.getCenter(nodes[i])), 1e-6);
        }
        // a stays on the third ring though it is the root's neighbour, beyond c on the second
        assertTrue(route[1].getRadius() > route[3].getRadius() && route[3].getRadius() > route[2].getRadius());
    }

    @Test
    void theLayoutDataBindsWhatWasSetUnderTheLayoutsKeys() {
        GraphStyle style = new GraphStyle();
        style.setDefaultNodeDepth(2);
        Output output = new Output();

        style.configure(output, null, null);

        assertEquals(2, output.getReader(Geometry.NODE_DEPTH_KEY).read(new Object()));
        // lists and maps never touched stay unbound
        assertNull(output.getReader(FilterMode.affectedNodesKey));
        assertNull(output.getReader(Geometry.NODE_POSITION_KEY));
    }
}
