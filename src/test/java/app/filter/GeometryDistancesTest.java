package app.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;

import org.junit.jupiter.api.Test;

class GeometryDistancesTest {

  @Test
  void measuresAnUprightLabelByItsWholeBox() {
    // anchored at its bottom-left corner: x 100..130, y 40..50
    Shape2 label = new Shape2(100, 50, 30, 10, 0, -1);

    // The rect starts at x 150, 20 past the label's right edge at 130. Their y ranges overlap, so
    // only the x gap counts.
    assertEquals(20, GeometryDistances.distanceToRect(new Rect(150, 40, 5, 5), label), 1e-9);
    // (115, 30) is inside x 100..130 and 10 short of y 40.
    assertEquals(10, GeometryDistances.distanceToPoint(label, new Point(115, 30)), 1e-9);
  }

  @Test
  void measuresALabelTurnedToTheLeftByItsTurnedBox() {
    // up vector (-1, 0): from its anchor the box runs 10 to the left and 40 up, x 90..100, y 60..100
    Shape2 label = new Shape2(100, 100, 40, 10, -1, 0);

    // x 150 is 50 past the turned box's edge at 100, while y 70 is inside 60..100.
    assertEquals(50, GeometryDistances.distanceToRect(new Rect(150, 70, 5, 5), label), 1e-9);
    // (95, 50) is inside x 90..100 and 10 short of y 60.
    assertEquals(10, GeometryDistances.distanceToPoint(label, new Point(95, 50)), 1e-9);
  }
}
