/*
 * Turns an n-node directed cycle into a Diagram with reverse edges, makes the face of the first
 * edge's reverse the outer face, and runs LabelAssigner through a LayoutContext. The tests then
 * read the assigner's length, the node count, the edge labels and the orientations on the inner
 * faces.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.EnumSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class LabelAssignerTest {

  private Graph g;
  private Diagram d;
  private LayoutContext ctx;
  private LabelAssigner assigner;

  /** Orthogonalizes a cycle of n nodes, the outer face outside. */
  private void orthogonalize(int n, boolean inverted) {
    // Each call rebuilds all four fields, so a test sees only the graph of its own call; reverse
    // edges are made before refresh, and the outer face is chosen only after refresh.
    g = new Graph();
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    Edge first = null;
    for (int i = 0; i < n; i++) {
      Edge e = g.createEdge(v[i], v[(i + 1) % n]);
      // Only the first edge, v[0]→v[1], is kept; the later edges leave it unchanged.
      first = first == null ? e : first;
    }
    d = new Diagram(g);
    d.createReverseEdges();
    d.refresh();
    d.setOuterFace(d.getFace(d.getReverse(first)));
    // An anonymous DefaultReader that overrides nothing is registered under MARKED_FACES before
    // the context is built.
    g.addDataProvider(LayoutKeys.MARKED_FACES, new DefaultReader() {
    });
    ctx = new LayoutContext(d);
    assigner = new LabelAssigner();
    assigner.setContext(ctx);
    assigner.setInverted(inverted);
    assigner.assignLabels();
  }

  /**
   * Gathers the orientation of each edge on each face except the outer one; the EnumSet drops
   * repeats, so a size of 4 means every side of the face is used.
   */
  private Set<NodeOrientation> innerSides() {
    Set<NodeOrientation> sides = EnumSet.noneOf(NodeOrientation.class);
    for (SegmentIterator faces = ctx.faces(); faces.ok(); faces.next()) {
      if (faces.current() != d.getOuterFace()) {
        for (EdgeIterator it = faces.current().edges(); it.ok(); it.next()) {
          sides.add(ctx.orientationOf(it.edge()));
        }
      }
    }
    return sides;
  }

  @Test
  void aFourCycleBecomesARectangleWithoutBends() {
    orthogonalize(4, false);

    assertEquals(0, assigner.getLength());
    assertEquals(4, innerSides().size());
  }

  @Test
  void inInvertedModeATrianglesOneBendBecomesACornerNode() {
    orthogonalize(3, true);

    assertEquals(1, assigner.getLength());
    // The triangle starts with three nodes, so a count of 4 means the assigner added exactly one
    // node.
    assertEquals(4, g.nodeCount());
    for (Edge e : g.getEdgeArray()) {
      assertNull(ctx.labelOf(e));
    }
    assertEquals(4, innerSides().size());
  }
}
