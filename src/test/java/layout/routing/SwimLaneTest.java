/*
 * Sets up two root groups, left and right, with a and b inside left, d inside right, and core at
 * the top level, linked a to b to d and core to d. A spaced layout with spacing 5 and an Anchor as
 * its next layout lays it out, and the test checks that each lane spans its nodes horizontally,
 * that left ends before right begins, that core lies outside both lanes and that the lanes share
 * one height covering a down to d.
 */
package layout.routing;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Root group nodes become swim lanes beside the core graph that the layered layout lays out.
 */
class SwimLaneTest {

    @Test
    void rootGroupsSpanTheirNodesSideBySideBesideTheCore() {
        final LayeredGraphImpl graph = new LayeredGraphImpl();
        final Node2 left = graph.createNode();
        final Node2 right = graph.createNode();
        // Placing right at x 500 draws it right of left, the lane order the assertions expect to
        // be kept.
        graph.setLocation(right, 500, 0);
        final Node2 a = graph.createNode();
        final Node2 b = graph.createNode();
        final Node2 d = graph.createNode();
        final Node2 core = graph.createNode();
        for (Node2 n : new Node2[] {a, b, d, core}) {
            graph.setSize(n, 40, 30);
        }
        graph.createEdge(a, b);
        graph.createEdge(b, d);
        graph.createEdge(core, d);
        // Each node is its own id, so the parent reader can return the group nodes directly.
        graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object n) {
                return n;
            }
        });
        // Nodes with a null parent, such as core, stay at the top level.
        graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object n) {
                return n == a || n == b ? left : n == d ? right : null;
            }
        });
        // Only left and right are groups; all other nodes are plain.
        graph.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
            @Override
            public boolean readBoolean(Object n) {
                return n == left || n == right;
            }
        });
        final SpacedTreeLayout lanes = new SpacedTreeLayout();
        lanes.setSpacing(5);
        lanes.setNext(new Anchor());

        lanes.layout(graph);

        // each lane spans its nodes, and the lanes stand apart in their order
        for (Node2 n : new Node2[] {a, b}) {
            // The 40 is the width every lane member was given above.
            assertTrue(graph.getX(left) <= graph.getX(n)
                    && graph.getX(n) + 40 <= graph.getX(left) + graph.getWidth(left), "a node outside its lane");
        }
        assertTrue(graph.getX(right) <= graph.getX(d) && graph.getX(d) + 40 <= graph.getX(right) + graph.getWidth(right));
        assertTrue(graph.getX(left) + graph.getWidth(left) <= graph.getX(right));
        for (Node2 lane : new Node2[] {left, right}) {
            // Core must lie wholly left of or wholly right of each lane.
            assertTrue(graph.getX(core) + 40 <= graph.getX(lane) || graph.getX(core) >= graph.getX(lane) + graph.getWidth(lane),
                    "a top-level node inside a lane");
        }
        // the lanes are as high as the drawing
        assertEquals(graph.getHeight(left), graph.getHeight(right));
        // The lane reaches from above a, the first node of the chain, down past the bottom of d,
        // 30 below its y.
        assertTrue(graph.getY(left) <= graph.getY(a) && graph.getY(d) + 30 <= graph.getY(left) + graph.getHeight(left));
    }
}
