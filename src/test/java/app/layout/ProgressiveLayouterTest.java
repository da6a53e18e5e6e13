/*
 * Checks how ProgressiveLayouter moves edge ends onto node outlines under each LengthenPolicy.
 * Each test builds one horizontal edge between two 20x20 nodes. Its source end sits at x 10,
 * inside the source node spanning 0 to 20. Its target end sits at x 90, ten short of the target
 * node starting at x 100.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;

import org.junit.jupiter.api.Test;

class ProgressiveLayouterTest {

  /** Two 20x20 nodes at (0, 0) and (100, 0); the edge runs along y = 10. */
  private static Edge edge(LayeredGraphImpl g, double sourceX, double targetX) {
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 20, 20);
    g.setSize(b, 20, 20);
    g.setLocation(b, 100, 0);
    Edge e = g.createEdge(a, b);
    g.setSourcePoint(e, new Point(sourceX, 10));
    g.setTargetPoint(e, new Point(targetX, 10));
    return e;
  }

  private static void run(LayeredGraphImpl g, LengthenPolicy policy) {
    // A null core layouter is passed; the assertions depend only on the end points the stage
    // leaves.
    ProgressiveLayouter stage = new ProgressiveLayouter((Layouter) null);
    stage.setPolicy(policy);
    stage.layout(g);
  }

  @Test
  void lengthenMovesAnEndInsideItsNodeOutToTheOutline() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // The source end lies in its node (at its center), the target end short of its node.
    Edge e = edge(g, 10, 90);
    run(g, LengthenPolicy.LENGTHEN);
    // LENGTHEN pulls the inner source end from x 10 out to the outline at x 20 and leaves the
    // target end at 90 as it was.
    assertEquals(new Point(20, 10), g.getSourcePoint(e));
    assertEquals(new Point(90, 10), g.getTargetPoint(e));
  }

  @Test
  void shortenMovesOnlyAnEndOutsideItsNodeInToTheOutline() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = edge(g, 10, 90);
    run(g, LengthenPolicy.SHORTEN);
    // SHORTEN keeps the source at 10 and pushes the target from 90 onto the target node's left
    // side at x 100.
    assertEquals(new Point(10, 10), g.getSourcePoint(e));
    assertEquals(new Point(100, 10), g.getTargetPoint(e));
  }

  @Test
  void alwaysPutsBothEndsOnTheOutlinesAndNeverLeavesThem() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Edge e = edge(g, 10, 90);
    // NEVER leaves the source end inside its node; the same graph is then run again under ALWAYS.
    run(g, LengthenPolicy.NEVER);
    assertEquals(new Point(10, 10), g.getSourcePoint(e));
    run(g, LengthenPolicy.ALWAYS);
    // After ALWAYS both ends lie on the outlines that face each other: x 20 on the source, x 100
    // on the target.
    assertEquals(new Point(20, 10), g.getSourcePoint(e));
    assertEquals(new Point(100, 10), g.getTargetPoint(e));
  }
}
