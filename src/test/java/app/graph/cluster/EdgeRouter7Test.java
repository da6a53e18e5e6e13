package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.EnumSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class EdgeRouter7Test {

  /** Orthogonalizes a cycle of n nodes, the outer face outside; returns the inner face's sides. */
  private static Set<NodeOrientation> innerSides(int n, int bends) {
    Graph g = new Graph();
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    Edge first = null;
    for (int i = 0; i < n; i++) {
      Edge e = g.createEdge(v[i], v[(i + 1) % n]);
      first = first == null ? e : first;
    }
    Diagram d = new Diagram(g);
    d.createReverseEdges();
    d.refresh();
    d.setOuterFace(d.getFace(d.getReverse(first)));
    LayoutContext ctx = new LayoutContext(d);
    EdgeRouter7 router = new EdgeRouter7();
    router.setContext(ctx);
    router.route();

    assertEquals(bends, router.getCost());
    Set<NodeOrientation> sides = EnumSet.noneOf(NodeOrientation.class);
    for (SegmentIterator faces = ctx.faces(); faces.ok(); faces.next()) {
      if (faces.current() != d.getOuterFace()) {
        for (EdgeIterator it = faces.current().edges(); it.ok(); it.next()) {
          for (char c : ctx.getShape(it.edge()).toCharArray()) {
            sides.add(NodeOrientation.fromChar(c));
          }
        }
      }
    }
    return sides;
  }

  @Test
  void aFourCycleBecomesARectangleAndATriangleTakesOneBend() {
    assertEquals(4, innerSides(4, 0).size());
    assertEquals(4, innerSides(3, 1).size());
  }
}
