/*
 * Checks that CircularPlacer moves the children of a node into that node's box, inset on each
 * side, when the node is marked as a group and passed by Bounds2.FILTER_KEY. A node with no parent
 * keeps its place. The grouping comes from three data providers: node ids, parent ids and the
 * group flag.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class CircularPlacerTest {

    /**
     * Creates a node of size w by h centered at (x, y).
     */
    private static Node2 node(LayeredGraphImpl g, double x, double y, double w, double h) {
        Node2 n = g.createNode();
        g.setSize(n, w, h);
        g.setCenter(n, x, y);
        return n;
    }

    @Test
    void fitsTheChildrenOfAMarkedGroupIntoItsBoxLessTheInsets() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 group = node(g, 0, 0, 100, 60);
        // a and b start far outside the group's box, so the asserts below pass only if the placer
        // moves them.
        Node2 a = node(g, 500, 500, 10, 10);
        Node2 b = node(g, 900, 700, 10, 10);
        Node2 outside = node(g, -300, 0, 10, 10);
        // Each node is its own id, so the parent provider can return the group node itself.
        g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object n) {
                return n;
            }
        });
        g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object n) {
                return n == a || n == b ? group : null;
            }
        });
        g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
            @Override
            public boolean readBoolean(Object n) {
                return n == group;
            }
        });
        g.addDataProvider(Bounds2.FILTER_KEY, new DefaultReader() {
            @Override
            public boolean readBoolean(Object n) {
                return n == group;
            }
        });

        new CircularPlacer().layout(g);

        // the group's box (-50, -30, 100, 60) less the default insets of 5
        for (Node2 n : new Node2[] {a, b}) {
            // For a 10-wide child this leaves its left edge between -45 and 35.
            assertTrue(g.getX(n) >= -45 - 1e-9 && g.getX(n) + g.getWidth(n) <= 45 + 1e-9, "x " + g.getX(n));
            assertTrue(g.getY(n) >= -25 - 1e-9 && g.getY(n) + g.getHeight(n) <= 25 + 1e-9, "y " + g.getY(n));
        }
        assertEquals(-300, g.getCenterX(outside), 1e-9);
        // The placer adds no node and leaves none behind.
        assertEquals(4, g.nodeCount());
    }
}
