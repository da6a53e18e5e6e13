/*
 * Checks EdgeGroupBuilder on one group node whose seven leaves are its children by the grouping
 * data. initialize gathers the leaves into one layout. After that layout's root is moved, finish
 * puts them back as a disk, with one leaf in the middle and six on a ring, and fits the group node
 * around them.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class EdgeGroupBuilderTest {

    @Test
    void laysOutTheLeavesOfAGroupNodeAsADiskInsideIt() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        // The group node gets no size here; its box is only read after finish.
        Node2 group = g.createNode();
        Node2[] leaves = new Node2[7];
        for (int i = 0; i < leaves.length; i++) {
            leaves[i] = g.createNode();
            g.setSize(leaves[i], 6, 8);
            // Start centers are scattered over x 0 to 240 and y 0, 15 or 30, so the disk shape has
            // to come from the stage.
            g.setCenter(leaves[i], 40 * i, 15 * (i % 3));
        }
        g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object n) {
                return n;
            }
        });
        g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
            @Override
            public Object read(Object n) {
                // Every node other than group has group as its parent; group itself has none.
                return n == group ? null : group;
            }
        });
        g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
            @Override
            public boolean readBoolean(Object n) {
                return n == group;
            }
        });
        EdgeGroupBuilder stage = new EdgeGroupBuilder(new Attribute(), null);

        stage.initialize(g);
        assertEquals(1, stage.layouts.size());
        BaseLayout disk = (BaseLayout) stage.layouts.get(0);
        g.setCenter(disk.root, 200, 100);
        stage.finish();

        assertEquals(8, g.nodeCount());
        // reversed: the last leaf in the middle, the other six on the first ring, one extent away
        Point middle = g.getCenter(leaves[6]);
        for (int i = 0; i < 6; i++) {
            // 10 matches the diagonal of a 6 by 8 leaf, sqrt(36 + 64).
            assertEquals(10, Point.distance(g.getCenter(leaves[i]), middle), 1e-6);
        }
        // the group node is fitted around its leaves
        for (Node2 leaf : leaves) {
            // Only the horizontal span is checked.
            assertTrue(g.getX(leaf) >= g.getX(group) - 1e-6
                && g.getX(leaf) + g.getWidth(leaf) <= g.getX(group) + g.getWidth(group) + 1e-6);
        }
    }
}
