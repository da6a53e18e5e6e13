/*
 * Checks that EdgeBundleRouter cuts a seven-node tree, laid out in one row by the ROW layouter,
 * into several pieces. Every piece must satisfy the owner's isRouteValid, and together the pieces
 * must hold at least seven nodes. The input graph keeps its seven nodes.
 */
package app.cache.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSize;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class EdgeBundleRouterTest {

  /**
   * Maps an element to the prefix plus its index, so node 3 with prefix "n" gives "n3". Any
   * element that is not a Node2 is cast to Edge.
   */
  private static DefaultReader ids(final String prefix) {
    return new DefaultReader() {
      @Override
      public Object read(Object element) {
        return prefix + ((element instanceof Node2) ? ((Node2) element).index() : ((Edge) element).index());
      }
    };
  }

  /** Sets the nodes in one row, 30 wide and 40 apart, in graph order. */
  private static final Layouter ROW = new Layouter() {
    @Override
    public void layout(Graph graph) {
      // Node k gets x = 40k. Seven nodes therefore reach from x 0 to 240 + 30 = 270.
      int i = 0;
      for (NodeIterator nodes = graph.nodeIterator(); nodes.ok(); nodes.advance()) {
        graph.setSize(nodes.node(), 30, 30);
        graph.setLocation(nodes.node(), 40 * i++, 0);
      }
    }
  };

  @Test
  void aTreeTooWideForOnePieceIsCutIntoValidPieces() {
    // One root, two children and two leaves under each child make 1 + 2 + 4 = 7 nodes joined by 6
    // edges.
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 root = g.createNode();
    for (int i = 0; i < 2; i++) {
      Node2 child = g.createNode();
      g.createEdge(root, child);
      for (int j = 0; j < 2; j++) {
        g.createEdge(child, g.createNode());
      }
    }
    g.addDataProvider(QualifiedName.NODE_KEY, ids("n"));
    g.addDataProvider(QualifiedName.EDGE_KEY, ids("e"));
    ROW.layout(g);
    // a piece holds at most three nodes of the row (110 wide)
    QualifiedName owner = new QualifiedName(g, ROW, new NodeSize(120, 100), 1, false, SelectionMode.ALL_NODES, true);

    // The router returns a raw ArrayList whose elements are cast to Graph below.
    ArrayList routes = new EdgeBundleRouter(owner).routeAll(g);

    // The row is 270 wide, far beyond the piece width of 120, so a single piece cannot hold the
    // whole tree.
    assertTrue(routes.size() > 1);
    int nodes = 0;
    for (Object route : routes) {
      assertTrue(owner.isRouteValid((Graph) route));
      nodes += ((Graph) route).getCount();
    }
    // The node counts of all pieces are summed. The sum must reach the seven input nodes, and a
    // larger sum is also accepted.
    assertTrue(nodes >= 7);
    // Routing leaves the input graph's node count unchanged.
    assertEquals(7, g.getCount());
  }
}
