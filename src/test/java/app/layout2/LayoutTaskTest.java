/*
 * Checks LayoutTask on two components, {0, 1, 2} and {3, 4}. execute leaves one node per
 * component, its first, grown wider than the original 10. After those nodes are moved,
 * performLayout brings back all five nodes inside their component's moved box, within one unit.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class LayoutTaskTest {

    @Test
    void standsEachComponentAsItsFirstNodeAndMovesItWhereThatNodeIsPlaced() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] n = new Node2[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSize(n[i], 10, 10);
            // the balloon layout keeps a component's first node in place: here the origin
            g.setCenter(n[i], 0, 0);
        }
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[3], n[4]);
        LayoutTask task = new LayoutTask(g);

        task.execute();
        // One node a component stays, as large as its component's laid out box.
        assertEquals(2, g.nodeCount());
        assertTrue(g.getWidth(n[0]) > 10 && g.getWidth(n[3]) > 10);
        double[][] boxes = new double[2][];
        for (int c = 0; c < 2; c++) {
            // n[0] and n[3] head the two components, and their boxes are read after the move.
            Node2 root = n[3 * c];
            g.setCenter(root, 500 * c, 100);
            boxes[c] = new double[] {g.getX(root), g.getY(root), g.getWidth(root), g.getHeight(root)};
        }
        task.performLayout();

        assertEquals(5, g.nodeCount());
        // The first node is back to its own width of 10.
        assertEquals(10, g.getWidth(n[0]));
        for (int i = 0; i < n.length; i++) {
            // Nodes 0 to 2 belong to the first box, and nodes 3 and 4 to the second.
            double[] box = boxes[i < 3 ? 0 : 1];
            assertTrue(g.getX(n[i]) >= box[0] - 1 && g.getX(n[i]) + 10 <= box[0] + box[2] + 1, "node " + i);
            assertTrue(g.getY(n[i]) >= box[1] - 1 && g.getY(n[i]) + 10 <= box[1] + box[3] + 1, "node " + i);
        }
    }
}
