/*
 * Checks that FlowSolver, built on a GraphContext holding a four-node cycle with a pendant node
 * hanging off a and another hanging off c, joins the two pendants by a three-element path in which
 * exactly one edge has a twin. It also checks that a node on the cycle reaches its own pendant in
 * two elements.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class FlowSolverTest {

  @Test
  void aPathBetweenNodesInsideAndOutsideACycleCrossesOneEdgeOfIt() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Node2 d = g.createNode();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    // The context takes the graph and its traversal before any edge is added; the edges then enter
    // one at a time through addEdge.
    GraphContext run = new GraphContext(g, Traversal.traverse(g));
    // in the order the edges enter, x hangs off the cycle outside, y inside
    for (Edge e : new Edge[] {g.createEdge(a, b), g.createEdge(b, c), g.createEdge(c, d),
        g.createEdge(d, a), g.createEdge(a, x), g.createEdge(c, y)}) {
      run.addEdge(e);
    }
    FlowSolver solver = new FlowSolver(run);

    ElementSet path = solver.connect(x, y);

    assertEquals(3, path.size());
    int crossed = 0;
    for (EdgeIterator it = path.newIterator(); it.ok(); it.next()) {
      // An edge counts only when getTwin returns non-null for it; the assertion below expects
      // exactly one such edge on the path.
      crossed += solver.getTwin(it.edge()) != null ? 1 : 0;
    }
    assertEquals(1, crossed);
    // Subtracting 2 from the size means the path from a to its pendant x must hold exactly two
    // elements.
    assertEquals(0, solver.connect(a, x).size() - 2);
    // dispose is called only after every query on the solver has run.
    solver.dispose();
  }
}
