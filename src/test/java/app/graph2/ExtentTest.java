package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExtentTest {

  @Test
  void bordersMergeAndMeasureTheirGap() {
    // The lower outline of a box over [0, 10] at y 5, and one over [5, 20] at y 8.
    Extent bottom = new Extent(0, 10, 5);
    // Only [5, 20] takes the new height 8; [0, 5) keeps 5, so min is 5 and max is 8.
    bottom.setHorizontal(5, 20, 8);
    assertEquals(5, bottom.min(), 1e-9);
    assertEquals(8, bottom.max(), 1e-9);
    assertEquals(8, bottom.valueAt(7), 1e-9);
    // An upper outline of a box below: a slope from 12 at x 0 down to 10 at x 20.
    Extent top = new Extent();
    top.addSegment(0, 20, 12, -0.1);
    // The gap is the smallest distance over the shared x range: at x 20 the top border is at 12 -
    // 2 = 10, and 10 - 8 = 2.
    assertEquals(2, bottom.gapTo(top), 1e-9);
    // Borders with no shared x range give Double.MAX_VALUE.
    assertEquals(Double.MAX_VALUE, bottom.gapTo(new Extent(30, 40, 0)), 0);
    // Moved right by 10 and down by 1 (larger values lie lower).
    bottom.setStart(10);
    bottom.setEnd(1);
    // x 12 was x 2 before the shift, so 5 + 1 = 6; x 17 was x 7, so 8 + 1 = 9.
    assertEquals(6, bottom.valueAt(12), 1e-9);
    assertEquals(9, bottom.valueAt(17), 1e-9);
    // Mirroring x puts the value at 17 at -17.
    Extent mirrored = bottom.copy(true, false);
    assertEquals(9, mirrored.valueAt(-17), 1e-9);
  }

  @Test
  void extendWidensTheBorderAndWithinMeasuresAnInterval() {
    Extent upper = new Extent(0, 10, 5);
    upper.put(10, 20, 8);
    // With true the larger value wins within 2 of the step at 10, so x 9 already reads 8, and the
    // ends reach out to -2 and 22.
    upper.extend(2, 3, true);
    assertEquals(5, upper.valueAt(-2), 1e-9);
    assertEquals(8, upper.valueAt(22), 1e-9);
    assertEquals(8, upper.valueAt(11), 1e-9);
    assertEquals(5, upper.maxWithin(-5, 7), 1e-9);
    assertEquals(8, upper.valueAt(9), 1e-9);
    assertEquals(8, upper.maxWithin(9, 30), 1e-9);
    assertEquals(5, upper.minWithin(0, 30), 1e-9);
    // An interval outside the border gives negative infinity for a maximum and positive infinity
    // for a minimum.
    assertEquals(Double.NEGATIVE_INFINITY, upper.maxWithin(30, 40), 0);
    assertEquals(Double.POSITIVE_INFINITY, upper.minWithin(-9, -8), 0);
    Extent lower = new Extent(0, 10, 5);
    lower.put(10, 20, 8);
    lower.extend(2, 3, false);
    // With false the smaller value wins near the step, so x 11 still reads 5.
    assertEquals(5, lower.valueAt(11), 1e-9);
    // a sloped border moves along its axis too: the rising line moved back by 2 lies above it
    Extent rising = new Extent();
    rising.addSegment(0, 10, 0, 1);
    rising.extend(2, 2, true);
    // The line moved back by 2 reads at x 5 what it read at x 7; past its end it keeps its last
    // value, 10.
    assertEquals(7, rising.valueAt(5), 1e-9);
    assertEquals(10, rising.valueAt(11), 1e-9);
    Extent empty = new Extent();
    empty.extend(2, 2, true);
    // Extending an empty border leaves it empty.
    assertEquals(true, empty.isEmpty());
  }
}
