/*
 * Checks that Sorter.sort reports through its callback each intersecting pair among two crossing
 * segments, a distant segment and a rectangle, and that each pair is reported once.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SorterTest {

  @Test
  void reportsEachCrossingPairOnce() {
    LineSegment h = new LineSegment(new Point(0, 5), new Point(10, 5));
    LineSegment v = new LineSegment(new Point(5, 0), new Point(5, 10));
    LineSegment far = new LineSegment(new Point(20, 0), new Point(30, 0));
    // Read as x, y, width and height, the box spans 8..12 by 4..8. It meets h, which runs along y
    // = 5 up to x = 10, but not v at x = 5.
    Rect box = new Rect(8, 4, 4, 4);
    final List<String> pairs = new ArrayList<String>();
    final List<Object> all = Arrays.asList(h, v, far, box);
    Sorter.sort(all, new Sorter.PairCallback() {
      @Override
      public void accept(Object a, Object b) {
        // Indices are put in ascending order, so a pair counts the same whichever of its two
        // objects arrives first.
        int i = all.indexOf(a);
        int j = all.indexOf(b);
        pairs.add(Math.min(i, j) + "-" + Math.max(i, j));
      }
    });
    // Sorting the collected strings makes the check independent of the order in which pairs are
    // reported.
    pairs.sort(null);
    assertEquals(Arrays.asList("0-1", "0-3"), pairs);
  }
}
