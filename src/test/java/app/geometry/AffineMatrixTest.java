/*
 * Checks AffineMatrix against hand-computed points: where the concatenation order puts a
 * translation relative to an earlier scale, and that a rotation about a pivot is undone by invert.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AffineMatrixTest {

    /**
     * Both coordinates are compared within 1e-9, because rotating by Math.PI / 2 leaves rounding
     * residue.
     */
    private static void assertPoint(final double x, final double y, final Point p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
    }

    @Test
    void theOrderDecidesWhetherATranslationIsScaled() {
        final AffineMatrix prepend = new AffineMatrix();
        prepend.scale(2, 2);
        // With PREPEND the origin is first moved to (1, 0) and then scaled to (2, 0).
        prepend.translate(new Point(1, 0), ConcatOrder.PREPEND);
        assertPoint(2, 0, prepend.transform(new Point(0, 0)));

        final AffineMatrix append = new AffineMatrix();
        append.scale(2, 2);
        // With APPEND the scale leaves the origin at (0, 0) and the translation then moves it to
        // (1, 0).
        append.translate(new Point(1, 0), ConcatOrder.APPEND);
        assertPoint(1, 0, append.transform(new Point(0, 0)));
    }

    @Test
    void rotationAboutAPointAndInversionRoundTrip() {
        final AffineMatrix m = new AffineMatrix();
        m.rotate(Math.PI / 2, new Point(1, 1));
        final Point turned = m.transform(new Point(2, 1));
        // The offset (1, 0) from the pivot (1, 1) turns into (0, 1), so the result is (1, 2).
        assertPoint(1, 2, turned);

        m.invert();
        assertPoint(2, 1, m.transform(turned));
    }
}
