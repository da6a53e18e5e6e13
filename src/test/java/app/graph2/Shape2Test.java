package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Shape2Test {

  @Test
  void turnedBoxCornersAndTests() {
    // Unturned: the anchor is the lower left corner, the box spans upwards (smaller y).
    Shape2 box = new Shape2(0, 10, 20, 10);
    Rect bounds = box.getBoundingBox();
    assertEquals(0, bounds.getX(), 1e-9);
    assertEquals(0, bounds.getY(), 1e-9);
    assertEquals(20, bounds.getMaxX(), 1e-9);
    assertTrue(Shape2.contains(box, new Point(19, 1), 0));
    assertFalse(Shape2.contains(box, new Point(21, 1), 0));
    // The tolerance of 1.5 widens the box to x = 21.5.
    assertTrue(Shape2.contains(box, new Point(21, 1), 1.5));

    // Turned a quarter: up vector (1, 0), so the box spans to the right and downwards.
    Shape2 turned = new Shape2(0, 0, 20, 10, 1, 0);
    Point[] c = turned.getCorners();
    // c[2] lies opposite the anchor: 10 along the up vector (x), 20 across it (y).
    assertEquals(10, c[2].x, 1e-9);
    assertEquals(20, c[2].y, 1e-9);
    // That box spans x 15 to 25 and y -5 to 5, and it shares the corner area near (15..20, 0..5).
    assertTrue(Shape2.overlaps(box, new Shape2(15, 5, 10, 10), 0));
    // It starts at x = 25, past the right side at 20.
    assertFalse(Shape2.overlaps(box, new Shape2(25, 5, 10, 10), 0));
    assertTrue(Shape2.intersectsSegment(box, new Point(-5, 5), new Point(25, 5), 0));
    // y = 15 is below the box, which ends at y = 10.
    assertFalse(Shape2.intersectsSegment(box, new Point(-5, 15), new Point(25, 15), 0));
  }
}
