/*
 * Checks the bounds, containment and centring of an oriented rectangle, the box an accumulator
 * places around a drawn point, and the anchor points of a rectangle by alignment.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.view.input.Alignment;

import org.junit.jupiter.api.Test;

class OrientedRectTest {

    @Test
    void anUpVectorTurnsTheRectangleAboutItsAnchor() {
        // anchor at the lower left corner, up vector pointing to +x: the box is turned by 90 degrees
        final OrientedRect2 rect = new OrientedRect2(0, 0, 10, 4, 1, 0);

        final Bounds bounds = rect.getBounds();
        assertEquals(0, bounds.minX, 1e-9);
        assertEquals(0, bounds.minY, 1e-9);
        assertEquals(4, bounds.width, 1e-9);
        assertEquals(10, bounds.height, 1e-9);
        // The turned box spans x 0 to 4 and y 0 to 10, so (2, 5) lies inside and (5, 2) does not.
        assertTrue(rect.containsPoint(new Point(2, 5), 0));
        assertFalse(rect.containsPoint(new Point(5, 2), 0));

        rect.centerOn(new Point(100, 100));
        assertEquals(new Point(100, 100), rect.getBounds().getFloored());
    }

    @Test
    void aBoxIsCentredOnTheDrawnPoint() {
        final Accumulator box = new Accumulator(0, 0, 10, 4);
        box.drawPoint(new Point(50, 50));
        // Centred on (50, 50), a 10 by 4 box starts at (50 - 5, 50 - 2) = (45, 48).
        assertEquals(new Bounds(45, 48, 10, 4), Geometry.toRect(box));
    }

    @Test
    void anchorsOfARectangleFollowTheAlignmentGrid() {
        final Bounds b = new Bounds(10, 20, 30, 40);
        assertEquals(new Point(10, 20), new Point(Geometry.anchorPoint(b, Alignment.NORTH_WEST)));
        // South-east is (10 + 30, 20 + 40) = (40, 60), and the centre is (10 + 15, 20 + 20) = (25,
        // 40).
        assertEquals(new Point(40, 60), new Point(Geometry.anchorPoint(b, Alignment.SOUTH_EAST)));
        assertEquals(new Point(25, 40), new Point(Geometry.anchorPoint(b, Alignment.CENTER)));
        assertEquals(b.getFloored(), Geometry.center(b));
    }
}
