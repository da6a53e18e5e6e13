package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.geometry.Bounds;
import org.junit.jupiter.api.Test;

/**
 * The model graph runs behind the licence check: without a key it takes no elements.
 */
class ModelGraphTest {

    @Test
    void withoutAKeyTheGraphTakesNoNodes() {
        DefaultGraphContext graph = new DefaultGraphContext();

        Node2 node = graph.createNode(new Bounds(0, 0, 30, 30));

        assertEquals(0, graph.getNodes().size());
        assertFalse(graph.containsItem((EditableItem) node));
    }
}
