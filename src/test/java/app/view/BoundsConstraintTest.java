/*
 * Checks BoundsConstraint.constrain. Without bounds it returns the same viewport object. With
 * bounds of 0 to 100 it moves a viewport inside, centres one that is wider than the bounds, or
 * shrinks it when the last argument is true.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.geometry.Bounds;

import org.junit.jupiter.api.Test;

class BoundsConstraintTest
{
  @Test
  void theViewportIsMovedInsideOrCenteredOrShrunkAndStaysWithoutLimit()
  {
    BoundsConstraint constraint = new BoundsConstraint();
    Bounds viewport = new Bounds(-50, -50, 10, 10);
    assertSame(viewport, constraint.constrain(new Canvas(), viewport, false));
    constraint.setBounds(new Bounds(0, 0, 100, 100));
    // The viewport at (95, -5) with size 10 moves to (90, 0), so its right and top edges stay
    // inside the bounds.
    Bounds moved = constraint.constrain(new Canvas(), new Bounds(95, -5, 10, 10), false);
    assertEquals(90, moved.minX, 1e-9);
    assertEquals(0, moved.minY, 1e-9);
    Bounds centered = constraint.constrain(new Canvas(), new Bounds(0, 0, 200, 50), false);
    // A viewport 200 wide over bounds 100 wide is centred at 50 - 100 = -50.
    assertEquals(-50, centered.minX, 1e-9);
    Bounds shrunk = constraint.constrain(new Canvas(), new Bounds(0, 0, 200, 50), true);
    // Shrinking keeps the 4:1 ratio: the width goes from 200 to 100 and the height from 50 to 25.
    assertEquals(100, shrunk.width, 1e-9);
    assertEquals(25, shrunk.height, 1e-9);
  }
}
