/*
 * Exercises Bounds as an x, y, width, height rectangle: intersection, union, clipping of segments,
 * containment and nearness, then the EMPTY instance, and an Insets round trip through its
 * rectangle form.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoundsTest {

    @Test
    void rectanglesIntersectUniteAndClipSegments() {
        final Bounds a = new Bounds(0, 0, 10, 10);
        final Bounds b = new Bounds(5, 5, 10, 10);

        assertTrue(a.intersects(b));
        assertFalse(a.intersects(new Bounds(20, 0, 1, 1)));
        // The union of 0..10 and 5..15 spans 0..15 on both axes.
        assertEquals(new Bounds(0, 0, 15, 15), Bounds.unionOf(a, b));
        // The segment starts inside at (5, 5) and leaves through the right edge x = 10, so the
        // exit point is (10, 5).
        assertEquals(new Point(10, 5), a.clipSegment(new Point(5, 5), new Point(15, 5)));
        assertNull(a.clipSegment(new Point(15, 5), new Point(5, 5)), "the segment must start inside");
        assertTrue(a.intersectsSegment(new Point(-5, 5), new Point(15, 5)));
        // The corner (10, 10) counts as inside, so the max edges are included.
        assertTrue(a.containsPoint(new Point(10, 10)));
        assertEquals(10, a.getLength(), "max x");
        assertEquals(new Point(10, 10), new Point(30, 30).clampTo(a));
        // (11, 5) lies exactly 1 outside the right edge, within the distance 1, while 11.5 lies
        // 1.5 away.
        assertTrue(a.isNear(new Point(11, 5), 1));
        assertFalse(a.isNear(new Point(11.5, 5), 1));
        assertTrue(a.contains(new Bounds(1, 1, 9, 9)));
        assertFalse(a.contains(b));
    }

    @Test
    void emptyBoundsNeitherIntersectNorContain() {
        assertTrue(Bounds.EMPTY.isEmpty());
        assertFalse(Bounds.EMPTY.intersects(new Bounds(-5, -5, 10, 10)));
        assertFalse(Bounds.EMPTY.intersectsSegment(new Point(-1, -1), new Point(1, 1)));
        // Clamping to EMPTY returns the point unchanged instead of pulling it toward any box.
        assertEquals(new Point(3, 4), new Point(3, 4).clampTo(Bounds.EMPTY));
    }

    @Test
    void insetsKeepTheirSidesThroughNodeSpacing() {
        Insets insets = new Insets(1, 2, 3, 4);
        // Insets must survive toRect and fromRect with all four sides in place.
        assertEquals(insets, Insets.fromRect(insets.toRect()));
    }
}
