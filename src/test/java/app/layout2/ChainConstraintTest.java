package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class ChainConstraintTest {

    private static double cross(LayeredGraphImpl g, Node2 a, Node2 b, Node2 c) {
        Point p = g.getCenter(a);
        Point q = g.getCenter(b);
        Point r = g.getCenter(c);
        return (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x);
    }

    @Test
    void straightChainStandsInARowAtItsProxy() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 left = g.createNode();
        Node2 right = g.createNode();
        Node2[] chain = new Node2[3];
        NodeList2 list = new NodeList2();
        for (int i = 0; i < chain.length; i++) {
            chain[i] = g.createNode();
            g.setSize(chain[i], 10, 10);
            g.setCenter(chain[i], 7 * i, 13 * (i % 2));
            list.add(chain[i]);
        }
        g.setCenter(left, -100, 0);
        g.setCenter(right, 100, 0);
        g.createEdge(left, chain[0]);
        g.createEdge(chain[0], chain[1]);
        g.createEdge(chain[1], chain[2]);
        g.createEdge(chain[2], right);
        NodeGroup output = new NodeGroup(g);
        SpringConstraint constraint = new SpringConstraint(list, g, 20, false);

        constraint.layout(output);
        assertEquals(3, g.nodeCount());
        g.setCenter(constraint.root, 0, 50);
        constraint.prepare(output);
        constraint.finish(output);

        assertEquals(5, g.nodeCount());
        // the chain is laid out in a row and turned as a whole
        assertEquals(0, cross(g, chain[0], chain[1], chain[2]), 1e-6);
        assertEquals(20 + 10 * Math.sqrt(2) / 2 * 2, Point.distance(g.getCenter(chain[0]), g.getCenter(chain[1])), 1e-6);
    }
}
