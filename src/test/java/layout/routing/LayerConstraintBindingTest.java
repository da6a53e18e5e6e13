/*
 * Checks that BindingGraphBuilder.build moves the layer constraints stored under a key onto the
 * node that binds that key, and makes constraints that name the key name the node instead. Release
 * puts both back. The store is the RelationFactory's context, and it is read before and after
 * release.
 */
package layout.routing;

import app.graph2.AttributeMap;
import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The layer constraints of a key that a node stands for go to that node's key while its layering
 * runs, the constraints that name the key name the node instead, and both come back afterwards.
 */
class LayerConstraintBindingTest {

    /**
     * Returns the object attached to the first constraint listed under key, so a non-empty list
     * has to be stored there.
     */
    private static Object attached(AttributeMap store, Object key) {
        return ((EdgeAnnotation) ((List) store.read(key)).get(0)).getAttachedObject();
    }

    @Test
    void boundKeysLendTheirConstraintsToTheirHostUntilReleased() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 host = graph.createNode();
        Node2 other = graph.createNode();
        RelationFactory factory = new RelationFactory(graph);
        factory.connectNodes("above", "inner");
        factory.linkNodes("inner", other);
        AttributeMap store = (AttributeMap) factory.createContext();
        // Host's binding holds the list of keys it stands for, here only "inner", and an empty
        // node list.
        Object[] binding = {new ArrayList<>(Arrays.asList("inner")), new NodeList2()};
        BindingGraphBuilder builder = new BindingGraphBuilder();

        // Only host gets a binding from the reader; every other node reads null.
        builder.build(graph, new DefaultReader() {
            @Override
            public Object read(Object node) {
                return node == host ? binding : null;
            }
        }, false);

        // While bound, nothing is stored under "inner": its one constraint against "above" sits
        // under host, and other's constraint names host.
        assertNull(store.read("inner"));
        assertEquals(1, ((List) store.read(host)).size());
        assertEquals("above", attached(store, host));
        assertEquals(host, attached(store, other));

        // After release, each constraint is back under its key and host holds none.
        builder.release();

        assertEquals("above", attached(store, "inner"));
        assertNull(store.read(host));
        assertEquals("inner", attached(store, other));
    }
}
