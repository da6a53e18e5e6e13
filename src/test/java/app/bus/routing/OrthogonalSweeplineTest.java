/*
 * Checks OrthogonalSweepline in bidirectional mode. The vertical and horizontal patches it
 * computes must stay out of the node boxes, and the horizontal pass must leave the graph geometry
 * as before. Node records must be available afterwards, and an empty graph must yield one patch
 * per direction. Nodes here are placed by their top-left corner with setLocation.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Cursor2;
import app.graph2.Guard;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;

import org.junit.jupiter.api.Test;

class OrthogonalSweeplineTest {

  private static Node2 node(LayeredGraphImpl g, double x, double y, double w, double h) {
    Node2 n = g.createNode();
    g.setSize(n, w, h);
    g.setLocation(n, x, y);
    return n;
  }

  /** Whether the patch runs through the inside of the node. */
  private static boolean crosses(LayeredGraphImpl g, Bar patch, Node2 n) {
    // The patch's two ends are sorted into a box; the 1e-6 tolerance lets patches that touch a
    // node border pass.
    double minX = Math.min(patch.start.x, patch.end.x), maxX = Math.max(patch.start.x, patch.end.x);
    double minY = Math.min(patch.start.y, patch.end.y), maxY = Math.max(patch.start.y, patch.end.y);
    return maxX > g.getX(n) + 1e-6 && minX < g.getX(n) + g.getWidth(n) - 1e-6
        && maxY > g.getY(n) + 1e-6 && minY < g.getY(n) + g.getHeight(n) - 1e-6;
  }

  @Test
  void theSightPatchesCoverTheFreeSpaceAroundTheNodesInBothDirections() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // a covers x 0 to 40 and y 0 to 30; b covers x 100 to 140 and y 60 to 90.
    Node2 a = node(g, 0, 0, 40, 30);
    Node2 b = node(g, 100, 60, 40, 30);
    OrthogonalSweepline sweep = new OrthogonalSweepline(g);
    sweep.setMode(OrthogonalSweepline.MODE_BIDIRECTIONAL);
    sweep.setPadding(20);

    sweep.compute();

    for (Guard patches : new Guard[] {sweep.getVerticalPatches(), sweep.getHorizontalPatches()}) {
      assertFalse(patches.isEmpty());
      // Every patch in both lists is checked against both nodes.
      for (Cursor2 c = patches.cursor(); c.hasMore(); c.advance()) {
        Bar patch = (Bar) c.current();
        assertFalse(crosses(g, patch, a), patch.toString());
        assertFalse(crosses(g, patch, b), patch.toString());
      }
    }
    // the horizontal pass transposes the graph and puts it back
    assertEquals(100, g.getX(b), 1e-9);
    assertEquals(60, g.getY(b), 1e-9);
    assertEquals(40, g.getWidth(b), 1e-9);
    assertTrue(sweep.getNodeRecords().read(a) instanceof NodeRecord);
  }

  @Test
  void aGraphWithoutNodesGetsOnePatchOverTheWholeBox() {
    OrthogonalSweepline sweep = new OrthogonalSweepline(new LayeredGraphImpl());
    sweep.setMode(OrthogonalSweepline.MODE_BIDIRECTIONAL);

    sweep.compute();

    // With no nodes, each direction gets a single patch.
    assertEquals(1, sweep.getVerticalPatches().size());
    assertEquals(1, sweep.getHorizontalPatches().size());
  }
}
