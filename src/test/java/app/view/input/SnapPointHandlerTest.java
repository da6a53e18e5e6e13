/*
 * Checks that SnapPointHandler with a grid spacing of 10 moves a point in place onto the grid and
 * reports success, for both the nearest policy and the greater policy.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.GeoPoint;

import org.junit.jupiter.api.Test;

/** The grid constraint moves a location onto the grid points, per axis as each policy asks. */
class SnapPointHandlerTest {

    @Test
    void aLocationMovesToTheNearestOrTheNextGreaterGridPoint() {
        final SnapPointHandler<Object> grid = new SnapPointHandler<>(10);
        final GeoPoint nearest = new GeoPoint(27, 43);
        // Under TO_NEAREST, 27 rounds up to 30 and 43 rounds down to 40.
        assertTrue(grid.isSatisfied(null, null, nearest, SnappingPolicy.TO_NEAREST, SnappingPolicy.TO_NEAREST));
        assertEquals(30, nearest.getX(), 1e-9);
        assertEquals(40, nearest.getY(), 1e-9);
        final GeoPoint greater = new GeoPoint(21, -13);
        // TO_GREATER rounds toward positive infinity, not away from zero: 21 becomes 30 and -13
        // becomes -10.
        assertTrue(grid.isSatisfied(null, null, greater, SnappingPolicy.TO_GREATER, SnappingPolicy.TO_GREATER));
        assertEquals(30, greater.getX(), 1e-9);
        assertEquals(-10, greater.getY(), 1e-9);
    }
}
