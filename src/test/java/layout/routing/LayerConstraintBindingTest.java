package layout.routing;

import app.graph2.AttributeMap;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The layer constraints of a key that a node stands for go to that node's key while its layering
 * runs, the constraints that name the key name the node instead, and both come back afterwards.
 */
class LayerConstraintBindingTest {

    private static Object attached(AttributeMap store, Object key) {
        return ((EdgeAnnotation) ((List) store.read(key)).get(0)).getAttachedObject();
    }

    @Test
    void boundKeysLendTheirConstraintsToTheirHostUntilRestored() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        RelationFactory factory = new RelationFactory(graph);
        factory.connectNodes("above", "inner");
        factory.linkNodes("inner", "other");
        AttributeMap store = TabularGroupSorter.create(graph);
        HashMap<Object, Object> bound = new HashMap<>();
        bound.put("inner", "host");

        ArrayList changes = TabularGroupSorter.sortNodes(new ArrayList<>(Arrays.asList("inner", "other")), store, bound);

        assertNull(store.read("inner"));
        assertEquals(1, ((List) store.read("host")).size());
        assertEquals("above", attached(store, "host"));
        assertEquals("host", attached(store, "other"));

        TabularGroupSorter.restore(store, changes);

        assertEquals("above", attached(store, "inner"));
        assertNull(store.read("host"));
        assertEquals("inner", attached(store, "other"));
    }

    @Test
    void aGraphWithoutLayerConstraintsHasNothingToBind() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        assertNull(TabularGroupSorter.create(graph));
        assertNull(TabularGroupSorter.sortNodes(new ArrayList<>(), null, new HashMap<>()));
    }
}
