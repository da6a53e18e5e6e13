/*
 * Exercises the exact geometry returned by ExactPredicates.getInstance on points built from
 * doubles. It covers orientation and turn tests, conversion back to a Point, the point and slope
 * comparators, the side of a segment and the test for a point beyond a polygon. Coordinates
 * include negatives, large values and nearly collinear triples.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Point;
import org.junit.jupiter.api.Test;

class ExactPredicatesTest {

  private final GeometryFactory geometry = ExactPredicates.getInstance();

  private ExactPoint p(double x, double y) {
    return geometry.fromDoubles(x, y);
  }

  @Test
  void orientationDecidesTurnsAlsoForNegativeAndNearlyCollinearPoints() {
    // The turn (0,0), (1,0), (0,1) goes left and orientation reports it as 1; swapping the last
    // two points, as on the next line, gives the clockwise case.
    assertEquals(1, geometry.orientation(p(0, 0), p(1, 0), p(0, 1)));
    assertTrue(geometry.isClockwise(p(0, 0), p(0, 1), p(1, 0)));
    assertTrue(geometry.isCounterClockwise(p(-1.5, -1), p(2.25, -1), p(-0.5, 3)));
    assertTrue(geometry.isClockwise(p(-1.5, -1), p(-0.5, 3), p(2.25, -1)));
    // large, exactly collinear coordinates: the floating point filter can't decide, the exact test does
    assertTrue(geometry.isCollinear(p(1e9, 1e9 + 0.01), p(2e9, 2e9 + 0.02), p(3e9, 3e9 + 0.03)));
    // Worked example: the third point lies 0.01 above the line y = x through the first two, and
    // orientation still reports the left turn as 1.
    assertEquals(1, geometry.orientation(p(1e9, 1e9), p(2e9, 2e9), p(3e9, 3e9 + 0.01)));
    Point back = geometry.toRational(p(-2.5, 0.75));
    assertEquals(-2.5, back.x, 1e-12);
    assertEquals(0.75, back.y, 1e-12);
  }

  @Test
  void comparatorsOrderPointsAndSegments() {
    assertTrue(geometry.xComparator().compare(p(-1, 5), p(0.5, -5)) < 0);
    assertTrue(geometry.yComparator().compare(p(-1, 5), p(0.5, -5)) > 0);
    assertTrue(geometry.lexicographicComparator().compare(p(1, 2), p(1, 3)) < 0);
    ExactSegment flat = geometry.createSegment(p(0, 0), p(2, 1));
    ExactSegment steep = geometry.createSegment(p(0, 0), p(1, 2));
    ExactSegment vertical = geometry.createSegment(p(0, 0), p(0, 1));
    // Slopes: flat is 1/2 and steep is 2, and the vertical segment sorts after both.
    assertTrue(geometry.slopeComparator().compare(flat, steep) < 0);
    assertTrue(geometry.slopeComparator().compare(steep, vertical) < 0);
    // (1,0) lies right of the segment from (0,0) to (2,1): the cross product 2*0 - 1*1 is -1, and
    // sideOfSegment gives -1.
    assertEquals(-1, geometry.sideOfSegment(flat, p(1, 0)));
  }

  @Test
  void pointsBeyondAPolygonAreFound() {
    // The square spans -1 to 1 on both axes; inside and border points are not beyond it, outside
    // points are.
    ExactPoint[] square = {p(-1, -1), p(1, -1), p(1, 1), p(-1, 1)};
    assertFalse(geometry.isBeyond(square, p(0.5, -0.5)));
    assertFalse(geometry.isBeyond(square, p(1, 0)), "a point on the border");
    assertTrue(geometry.isBeyond(square, p(1.5, 0)));
    assertTrue(geometry.isBeyond(square, p(0, -2)));
  }
}
