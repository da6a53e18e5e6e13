/*
 * Tests three layout steps on a LayeredGraphImpl. Dimensions turns an edge's bend points into a
 * curve. LabelAlignmentStage computes a group's bounds from its child, a minimum size and a
 * partition grid. EdgeRouter2 splits an edge that crosses group borders and gives the target
 * offset back when the pieces are joined.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rectangle2;

import org.junit.jupiter.api.Test;

class CurveAndGroupTest {

  @Test
  void curveFittingKeepsTheEndsAndStaysNearTheBends() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    Edge e = g.createEdge(a, b);
    // The bends alternate between y = 80 and y = -80 between two ends on y = 0.
    Point[] bends = {new Point(50, 80), new Point(150, -80), new Point(250, 80)};
    g.setBendPoints(e, new PointPath(bends));
    new Dimensions().layout(g);
    PointPath route = g.getRoute(e);
    assertEquals(new Point(0, 0), route.first());
    assertEquals(new Point(300, 0), route.last());
    // More points than the two ends plus the three bends means the route holds sampled curve
    // points rather than the raw bends.
    assertTrue(route.size() > bends.length + 2, "curve points: " + route.size());
    for (Point p : route.toArray()) {
      // The bound 120 leaves 40 of room beyond the bends' 80 for the curve to swing past them.
      assertTrue(Math.abs(p.getY()) <= 120, p.toString());
    }
  }

  @Test
  void groupBoundsCoverTheChildrenTheInsetsAndTheMinimumSize() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 child = g.createNode();
    // The child box is taken to span 100..110 in both x and y, which the expected plain result
    // confirms.
    g.setLocation(child, 100, 100);
    g.setSize(child, 10, 10);
    LabelAlignmentStage calculator = new LabelAlignmentStage(null);
    Rectangle2 plain = calculator.placeLabel(g, group, new NodeList2(child));
    assertEquals(100, plain.getX());
    assertEquals(10, plain.getWidth());
    calculator.setMinimumSize(new NodeSize(50, 20));
    // Width grows from 10 to 50, a growth of 40, so 20 goes to each side: 100 - 20 = 80.
    Rectangle2 grown = calculator.placeLabel(g, group, new NodeList2(child));
    // The growth is split by the alignment, half to each side by default.
    assertEquals(80, grown.getX());
    assertEquals(50, grown.getWidth());
    // Height grows from 10 to 20, so 5 goes to each side: 100 - 5 = 95.
    assertEquals(95, grown.getY());
    assertEquals(20, grown.getHeight());
    // The group also covers the partition grid of its content.
    Analysis grid = new Analysis();
    // In the expected rectangle, the column's weight 60 and the row's original width 90 appear as
    // x and y. The computed width 100 and height 40 give its size.
    Port column = grid.addColumn();
    column.setWeight(60);
    column.setComputedWidth(100);
    ColumnInfo row = grid.addRow();
    row.setOriginalWidth(90);
    row.setComputedHeight(40);
    // The grid is returned only for the group node; every other node reads null.
    g.addDataProvider(Analysis.nodeGridKey, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == group ? grid : null;
      }
    });
    // The grid rectangle 60..160 by 90..130 already contains the child box and exceeds the 50 by
    // 20 minimum, so the result equals it.
    assertEquals(new Rectangle2(60, 90, 100, 40), calculator.placeLabel(g, group, new NodeList2(child)));
  }

  @Test
  void anEdgeSplitAtGroupBordersGetsItsTargetOffsetBackWhenMerged() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // g1 and g2 are two groups. a lies in g1 and b in g2, so e leaves one group and enters the
    // other.
    Node2 g1 = g.createNode();
    Node2 g2 = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.setTargetOffset(e, new Point(3, 4));
    // Each node is its own id, so the parent provider can return the group nodes themselves as
    // parent ids.
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == a ? g1 : node == b ? g2 : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return node == g1 || node == g2;
      }
    });
    // Every edge reads the same source group value "p".
    g.addDataProvider(Keys.SOURCE_GROUP_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        return "p";
      }
    });
    EdgeRouter2 router = new EdgeRouter2(g, new CollisionIndex(g));
    // The router is driven in the order processEdges, rerouteEdges, commitSegments and
    // uninstallHooks.
    router.processEdges();
    assertTrue(router.rerouteEdges());
    // While split, b's first incoming edge is a piece of e and must already carry e's offset (3,
    // 4).
    assertEquals(new Point(3, 4), g.getTargetOffset(b.firstInEdge()));
    router.commitSegments();
    router.uninstallHooks();
    // After commit and uninstalling the hooks, e itself ends at b again with its original offset.
    assertEquals(b, e.getTarget());
    assertEquals(new Point(3, 4), g.getTargetOffset(e));
  }
}
