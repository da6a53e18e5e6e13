package app.graph.style.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.OrientedRect2;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * The label layout transform maps the local box (origin at the upper left) onto the oriented
 * layout, and turns an upside-down layout around only when asked to.
 */
class HelperTest {

    private static Point2D map(AffineTransform t, double x, double y) {
        return t.transform(new Point2D.Double(x, y), null);
    }

    @Test
    void uprightLayoutMapsTheLocalBox() {
        // Anchor (lower left) at (10, 50), 30 wide, 20 high, up vector (0, -1).
        OrientedRect2 layout = new OrientedRect2(10, 50, 30, 20, 0, -1);
        AffineTransform t = Helper.createTransform(null, layout, true);
        // With the up vector (0, -1), the local origin is 20 above the anchor at (10, 30), and
        // (30, 20) maps onto (40, 50).
        assertEquals(new Point2D.Double(10, 30), map(t, 0, 0));
        assertEquals(new Point2D.Double(40, 50), map(t, 30, 20));
    }

    @Test
    void upsideDownLayoutIsTurnedOnlyWithAutoFlip() {
        OrientedRect2 layout = new OrientedRect2(10, 50, 30, 20, 0, 1);
        // Here the up vector (0, 1) points down. Without auto-flip the origin maps below the
        // anchor to (10, 70).
        assertEquals(new Point2D.Double(10, 70), map(Helper.createTransform(null, layout, false), 0, 0));
        AffineTransform flipped = Helper.createTransform(null, layout, true);
        // Auto-flip turns the box around: the origin maps to (-20, 50), and the far corner to the
        // anchor-side point (10, 70).
        assertEquals(new Point2D.Double(-20, 50), map(flipped, 0, 0));
        assertEquals(new Point2D.Double(10, 70), map(flipped, 30, 20));
    }
}
