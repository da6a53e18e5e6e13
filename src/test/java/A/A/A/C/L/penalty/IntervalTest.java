/*
 * Checks how Interval orders its bounds, its intersect, gap, overlap and union operations, and its
 * conversion to a rectangle.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.graph2.Rect;

import org.junit.jupiter.api.Test;

class IntervalTest {

  @Test
  void boundsAreOrderedAndIntersectionOfDisjointIntervalsIsNull() {
    // Bounds given as (4, 0) are stored as min 0 and max 4.
    Interval a = new Interval(4, 0);
    assertEquals(0, a.getMin());
    assertEquals(4, a.getMax());
    Interval b = new Interval(6, 9);
    assertNull(Interval.intersect(a, b));
    // Between [0, 4] and [6, 9] the gap is 6 - 4 = 2; overlap returns that gap as [4, 6], where
    // intersect gives null.
    assertEquals(2, a.gapTo(b));
    assertEquals(new Interval(4, 6), Interval.overlap(a, b));
    assertEquals(new Interval(0, 9), Interval.union(a, b));
    // touching intervals meet in a point
    assertEquals(new Interval(4, 4), Interval.intersect(a, new Interval(4, 7)));
  }

  @Test
  void rectTakesXFromTheFirstAndYFromTheSecondInterval() {
    // x runs from 1 to 3, taken from the first interval, and y from 10 to 15, taken from the
    // second.
    Rect r = Interval.toRect(new Interval(1, 3), new Interval(10, 15));
    assertEquals(1, r.getX());
    assertEquals(10, r.getY());
    assertEquals(3, r.getMaxX());
    assertEquals(15, r.getMaxY());
  }
}
