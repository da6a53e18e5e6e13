/*
 * Checks how IntervalLayout assigns intervals to rows: overlapping ones get distinct rows, while
 * disjoint or point-like ones may share one. Positions are spread over the range passed to the
 * constructor, and the vertical orientation compares intervals along y.
 */
package app.bus.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import app.graph.layout.options.Orientation2;
import app.graph2.Point;

import org.junit.jupiter.api.Test;

class IntervalLayoutTest {

  @Test
  void overlappingIntervalsGetDifferentRowsAndDisjointOnesShareOne() {
    IntervalLayout layout = new IntervalLayout(0, 100);
    layout.add("a", new Point(0, 50), new Point(100, 50));
    // b is given right to left and covers x 50 to 150, overlapping a on 50 to 100; c, from 200,
    // overlaps neither.
    layout.add("b", new Point(150, 50), new Point(50, 50));
    layout.add("c", new Point(200, 50), new Point(300, 50));
    layout.layout();

    assertEquals(2, layout.getRowCount());
    assertNotEquals(layout.getRow("a"), layout.getRow("b"));
    assertEquals(0, layout.getRow("c"));
    // the rows spread over the range
    assertEquals(100.0 * layout.getRow("a"), layout.getPosition("a"), 1e-9);

    // vertical intervals are laid out along y
    IntervalLayout vertical = new IntervalLayout(0, 10, Orientation2.VERTICAL);
    vertical.add("a", new Point(5, 0), new Point(5, 100));
    vertical.add("b", new Point(5, 50), new Point(5, 150));
    vertical.layout();
    assertNotEquals(vertical.getRow("a"), vertical.getRow("b"));
  }

  @Test
  void pointLikeIntervalsShareOneRowInTheMiddleOfTheRange() {
    IntervalLayout layout = new IntervalLayout(0, 100);
    // Both intervals have zero extent along x, the axis the first test's intervals vary in, so
    // they share one row.
    layout.add("a", new Point(50, 0), new Point(50, 100));
    layout.add("b", new Point(80, 20), new Point(80, 60));
    layout.layout();

    assertEquals(1, layout.getRowCount());
    assertEquals(50.0, layout.getPosition("a"), 1e-9);
  }
}
