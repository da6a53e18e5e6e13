/*
 * Checks that OverlapRemovalStage runs its wrapped core layout and then moves apart two
 * overlapping 40 by 20 nodes that are flagged through ENFORCE_OVERLAP_REMOVAL_KEY.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Rect;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class OverlapRemovalStageTest {

    private static Node2 node(LayeredGraphImpl g, double x, double y) {
        Node2 n = g.createNode();
        g.setSize(n, 40, 20);
        g.setLocation(n, x, y);
        return n;
    }

    @Test
    void movesTheFlaggedOverlappingNodesApartAfterTheCoreLayout() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = node(g, 0, 0);
        // At (10, 5), b overlaps a by 30 horizontally and 15 vertically.
        Node2 b = node(g, 10, 5);
        NodeMap enforce = Factory.createSourceReadable();
        enforce.setBool(a, true);
        enforce.setBool(b, true);
        g.addDataProvider(OverlapRemovalStage.ENFORCE_OVERLAP_REMOVAL_KEY, enforce);
        // A one-element array lets the lambda record that the core layout ran, because a captured
        // local must be effectively final.
        boolean[] coreRan = new boolean[1];
        // The core layout only sets the flag, so any separation of a and b comes from the stage
        // itself.
        OverlapRemovalStage stage = OverlapRemovalStage.create(graph -> coreRan[0] = true, 10, Long.MAX_VALUE,
                (byte) SubsetMode.SUBSET.getValue(), System.currentTimeMillis());

        stage.layout(g);

        assertTrue(coreRan[0]);
        assertFalse(Rect.intersects(g.getBounds(a), g.getBounds(b)), g.getBounds(a) + " " + g.getBounds(b));
    }
}
