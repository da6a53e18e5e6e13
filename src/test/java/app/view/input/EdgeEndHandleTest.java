package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;
import app.diagram.ports.location.PointLocationModel;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.util.ListEnumerable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The edge end handle reconnects a dragged end to the port nearest the drop point. The model graph
 * takes no elements without a licence key, so the graph and its items here answer by name.
 */
class EdgeEndHandleTest {

    /**
     * A dynamic proxy that answers each method by its name from the map, and returns null for a
     * name not in the map. When calls is given, the arguments of every unanswered call are
     * recorded, so a mutation shows up as an entry. An unanswered method with a primitive return
     * type throws, since null cannot be unboxed.
     */
    @SuppressWarnings("unchecked")
    static <T> T item(Class<T> type, Map<String, Object> answers, List<Object[]> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (calls != null && !answers.containsKey(method.getName()))
                calls.add(args);
            return answers.get(method.getName());
        });
    }

    /**
     * A port whose location parameter fixes it at (x, y).
     */
    static Endpoint2 port(double x, double y) {
        return item(Endpoint2.class, Map.of("getLocationParameter",
            PointLocationModel.INSTANCE.createParameter(new GeoPoint(x, y))), null);
    }

    @Test
    void theDraggedEndMovesToThePortNearestTheDropPoint() {
        final Endpoint2 source = port(15, 15);
        final Endpoint2 target = port(115, 15);
        final Endpoint2 near = port(110, 20);
        final Node2 a = item(Node2.class, Map.of("getPointView", new Bounds(0, 0, 30, 30),
            "getBindings", ListEnumerable.from(List.of(source))), null);
        final Node2 b = item(Node2.class, Map.of("getPointView", new Bounds(100, 0, 30, 30),
            "getBindings", ListEnumerable.from(Arrays.asList(target, near))), null);
        final Component2 edge = item(Component2.class, Map.of("getHead", source, "getTail", target), null);
        final List<Object[]> calls = new ArrayList<>();
        final Graph graph = item(Graph.class, Map.of("getNodes", ListEnumerable.from(List.of(a, b))), calls);

        // the source end is pressed at its port on a and dropped on b near its second port
        final EdgeEndHandle handle = new EdgeEndHandle(graph, edge, true);
        handle.attach(item(ToolContext.class, Map.of(), null));
        // Both calls get the same press and drop points. The drop at (108, 22) is about 2.8 from
        // near (110, 20) and about 9.9 from target (115, 15).
        handle.updateBounds(null, new Point(15, 15), new Point(108, 22));
        handle.transformBounds(null, new Point(15, 15), new Point(108, 22));

        // The reconnection is the only unanswered graph call. Its arguments are the edge, the new
        // source port and the unchanged target, in that order.
        assertEquals(1, calls.size());
        assertEquals(List.of(edge, near, target), Arrays.asList(calls.get(0)));
    }
}
