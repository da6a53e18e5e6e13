/*
 * Checks that NodeOrderComparator sorts edges by length. From a at (0, 0), the edges to nodes 50,
 * 500 and 2000 away must come out shortest first.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.CollisionIndex;
import app.layout.Layouter;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodeOrderComparatorTest {

  @Test
  void shortEdgesComeFirstByLengthClass() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 near = g.createNode();
    Node2 mid = g.createNode();
    Node2 far = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(near, 50, 0);
    g.setCenter(mid, 0, 500);
    g.setCenter(far, 2000, 0);
    Edge longest = g.createEdge(a, far);
    Edge shortest = g.createEdge(a, near);
    Edge middle = g.createEdge(a, mid);
    Settings settings = new Settings((Layouter) null);
    // The engine is installed before the SearchContext that the comparator uses is built.
    settings.setActiveContext(new Engine(g, settings.getEdgeLayoutDescriptor(), g.createEdgeMap(), false));
    NodeOrderComparator order = new NodeOrderComparator(g, new SearchContext(g, new CollisionIndex(g), settings));

    // The list starts in the reverse of the expected order.
    List<Object> edges = new ArrayList<>(Arrays.asList(longest, middle, shortest));
    edges.sort(order);

    assertEquals(Arrays.asList(shortest, middle, longest), edges);
  }
}
