/*
 * Checks that SegmentBuilder.collectRows returns a four-node path as a single row, a
 * SpringConstraint whose graph holds all four nodes, and that it leaves the input graph's nodes
 * and edges unchanged.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import java.util.List;
import org.junit.jupiter.api.Test;

class SegmentBuilderTest {

    @Test
    void findsAPathAsOneChain() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] path = new Node2[4];
        for (int i = 0; i < path.length; i++) {
            path[i] = g.createNode();
            if (i > 0) {
                g.createEdge(path[i - 1], path[i]);
            }
        }

        List<Object> rows = new SegmentBuilder(new Attribute(), null).collectRows(g);

        assertEquals(1, rows.size());
        assertTrue(rows.get(0) instanceof SpringConstraint);
        // The cast to BaseLayout gives access to the row's graph field, which must hold the whole
        // path.
        assertEquals(4, ((BaseLayout) rows.get(0)).graph.size());
        assertEquals(4, g.nodeCount());
        assertEquals(3, g.edgeCount());
    }
}
