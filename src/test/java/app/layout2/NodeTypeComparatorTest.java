/*
 * Checks that NodeTypeComparator orders nodes by how often their type occurs, more frequent first,
 * and hands ties to the comparator passed to wrap.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Factory;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class NodeTypeComparatorTest {

    @Test
    void ordersTheMoreFrequentTypeFirstAndPassesTiesToTheSecondary() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a1 = g.createNode();
        Node2 b1 = g.createNode();
        Node2 a2 = g.createNode();
        Node2 none = g.createNode();
        // Type "a" occurs twice and "b" once; the last node has no type.
        NodeTypeComparator c = new NodeTypeComparator(g,
                Factory.nodeObjects(new Object[] {"a", "b", "a", null}));
        c.wrap((x, y) -> Integer.compare(((Node2) x).index(), ((Node2) y).index()));

        assertTrue(c.compare(a1, b1) < 0);
        assertTrue(c.compare(b1, a2) > 0);
        assertTrue(c.compare(a2, none) < 0);
        // a1 and a2 share type "a", so the index order decides; signum lets the check accept any
        // negative result.
        assertEquals(-1, Integer.signum(c.compare(a1, a2)));
    }
}
