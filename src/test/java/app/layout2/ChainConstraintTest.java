/*
 * Checks SpringConstraint and SpacingConstraint, each called in the order layout, prepare, finish.
 * layout swaps the chain for a proxy root; the test moves that root, and prepare and finish put
 * the chain nodes back around it. A straight chain must end up collinear at a set spacing. A chain
 * closed into a loop through an outside node must keep its nodes apart and be centred on the
 * proxy.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        // Cross product of b - a and c - a, which is zero when the three centres are collinear.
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
            // Centres zigzag in y, so collinearity afterwards comes from the constraint.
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
        // After layout the three chain nodes are out, leaving left, right and the proxy root.
        assertEquals(3, g.nodeCount());
        g.setCenter(constraint.root, 0, 50);
        constraint.prepare(output);
        constraint.finish(output);

        assertEquals(5, g.nodeCount());
        // the chain is laid out in a row and turned as a whole
        assertEquals(0, cross(g, chain[0], chain[1], chain[2]), 1e-6);
        // Worked: 20 + 10 * sqrt(2) / 2 * 2 = 20 + 14.14 = 34.14, the 20 passed in plus the half
        // diagonal of each of the two 10x10 nodes.
        assertEquals(20 + 10 * Math.sqrt(2) / 2 * 2, Point.distance(g.getCenter(chain[0]), g.getCenter(chain[1])), 1e-6);
    }

    @Test
    void rectangularChainKeepsItsNodesApartAndCentredOnItsProxy() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 outside = g.createNode();
        g.setCenter(outside, 0, -200);
        NodeList2 list = new NodeList2();
        Node2 previous = outside;
        for (int i = 0; i < 4; i++) {
            Node2 n = g.createNode();
            g.setSize(n, 10, 10);
            // Centres only 3 apart on one line make the 10-wide nodes overlap at the start.
            g.setCenter(n, 3 * i, 0);
            list.add(n);
            g.createEdge(previous, n);
            previous = n;
        }
        // The edges run from outside through the four nodes and back to outside, closing a loop.
        g.createEdge(previous, outside);
        NodeGroup output = new NodeGroup(g);
        SpacingConstraint constraint = new SpacingConstraint(list, g, 10, false);

        constraint.layout(output);
        g.setCenter(constraint.root, 300, 100);
        constraint.prepare(output);
        constraint.finish(output);

        // The bounds collect each node's 10x10 box from its upper-left corner.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            Node2 a = (Node2) list.get(i);
            minX = Math.min(minX, g.getX(a));
            maxX = Math.max(maxX, g.getX(a) + 10);
            minY = Math.min(minY, g.getY(a));
            maxY = Math.max(maxY, g.getY(a) + 10);
            for (int j = i + 1; j < list.size(); j++) {
                Node2 b = (Node2) list.get(j);
                // Each pair must be at least 10 apart in x or in y, so no two 10x10 boxes overlap.
                assertTrue(Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= 10 || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= 10);
            }
        }
        // the proxy took the chain's own bounds, so the chain is centred where the proxy stood
        assertEquals(300, (minX + maxX) / 2, 1e-6);
        assertEquals(100, (minY + maxY) / 2, 1e-6);
    }
}
