/*
 * Checks what the view state of several node styles reports for a node with bounds (0, 0, 100,
 * 50). Each test asks getViewState() for a helper bound to one node and one style: a clipper, a
 * brush, a handler, a hit tester or a geometry. It then checks containment, segment exit points,
 * outlines, painters or visibility against the shape the style chose.
 */
package app.graph.style.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.Node2;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Point;
import app.view.Canvas;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.ShapeRenderer;
import app.view.input.ToolContext;

import java.awt.geom.Ellipse2D;

import org.junit.jupiter.api.Test;

/**
 * The default node style: its renderer's clipper tells which points a node covers and where an
 * edge from the node's inside leaves it, for the box, the ellipse and the diamond's outline.
 */
class BoxStyleTest {

    /**
     * Each node is a Path whose geometry is an Accumulator box, and every test uses (0, 0, 100,
     * 50), whose centre is (50, 25).
     */
    private static Node2 node(double x, double y, double width, double height) {
        app.binding.Path node = new app.binding.Path();
        node.setGraphModel(new Accumulator(x, y, width, height));
        return node;
    }

    @Test
    void boxNodeClipsEdgesAtItsBorder() {
        BoxStyle style = new BoxStyle();
        Clipper clipper = style.getViewState().createClipper(node(0, 0, 100, 50), style);
        // (2, 2) lies just inside the box's top-left corner, so a plain box contains it.
        assertTrue(clipper.containsPoint(new Point(2, 2)));
        assertFalse(clipper.containsPoint(new Point(150, 25)));
        // The segment runs from the centre rightwards to x 200 and leaves the box on its right
        // side at (100, 25).
        Point exit = clipper.intersectSegment(new Point(50, 25), new Point(200, 25));
        assertEquals(100, exit.x, 1e-9);
        assertEquals(25, exit.y, 1e-9);
        // A segment that stays inside does not leave the node.
        assertNull(clipper.intersectSegment(new Point(10, 10), new Point(20, 20)));
    }

    @Test
    void ellipseNodeLeavesTheCornersOut() {
        BoxStyle style = new BoxStyle();
        style.setShape(BoxShape.ELLIPSE);
        Clipper clipper = style.getViewState().createClipper(node(0, 0, 100, 50), style);
        // For the ellipse, (2, 2) gives ((2-50)/50)² + ((2-25)/25)² = 0.9216 + 0.8464 = 1.768 > 1,
        // so it lies outside even though the box holds it.
        assertFalse(clipper.containsPoint(new Point(2, 2)));
        assertTrue(clipper.containsPoint(new Point(50, 25)));
        // Straight up from the centre, the segment meets the ellipse at its top point (50, 0).
        Point exit = clipper.intersectSegment(new Point(50, 25), new Point(50, -100));
        assertEquals(50, exit.x, 1e-6);
        assertEquals(0, exit.y, 1e-6);
    }

    @Test
    void diamondNodeClipsAtItsOutline() {
        BoxStyle style = new BoxStyle();
        style.setShape(BoxShape.DIAMOND);
        Clipper clipper = style.getViewState().createClipper(node(0, 0, 100, 50), style);
        // The bounding box of the diamond outline must equal the node's own box.
        assertEquals(new Bounds(0, 0, 100, 50), clipper.createOutline().getBounds());
        // (5, 5) gives |5-50|/50 + |5-25|/25 = 0.9 + 0.8 = 1.7 > 1, which lies outside the
        // diamond.
        assertFalse(clipper.containsPoint(new Point(5, 5)));
        assertTrue(clipper.containsPoint(new Point(50, 25)));
        // Along (50 + 100t, 25 + 50t) the outline condition 2t + 2t = 1 gives t = 0.25, which is
        // the point (75, 37.5).
        Point exit = clipper.intersectSegment(new Point(50, 25), new Point(150, 75));
        assertEquals(75, exit.x, 1e-6);
        assertEquals(37.5, exit.y, 1e-6);
    }

    @Test
    void arrowNodeIsHitWhereItIsPaintedForItsDirection() {
        ArrowStyle style = new ArrowStyle();
        style.setArrowHead(ArrowStyle2.NOTCHED_ARROW);
        style.setArrowSide(Direction.LEFT);
        // pointing left, the tip lies on the node's left side and the notch on its right
        Point tip = style.getViewState().createClipper(node(0, 0, 100, 50), style).intersectSegment(new Point(50, 25), new Point(-200, 25));
        assertEquals(0, tip.x, 1e-6);
        style.setArrowHead(ArrowStyle2.ARROW);
        style.setArrowSide(Direction.UP);
        // pointing up, the base spans the node's bottom
        assertTrue(style.getViewState().createClipper(node(0, 0, 100, 50), style).containsPoint(new Point(10, 45)));
    }

    @Test
    void aBoxNodeWhoseShapeChangesIsRepaintedWithTheNewShape() {
        BoxStyle style = new BoxStyle();
        Node2 node = node(0, 0, 100, 50);
        RenderContext context = new Canvas().createRenderContext();
        // The first painter is created while the shape is still the default box. updateNode then
        // receives it after the change and must return a ShapeRenderer holding an Ellipse2D.
        Painter rectangle = style.getViewState().createBrush(node, style).createNode(context);
        style.setShape(BoxShape.ELLIPSE);
        Painter ellipse = style.getViewState().createBrush(node, style).updateNode(context, rectangle);
        assertTrue(((ShapeRenderer) ellipse).getShape() instanceof Ellipse2D);
    }

    @Test
    void aGlassNodePartlyInsideTheViewIsPainted() {
        ShadowStyle style = new ShadowStyle();
        Handler visibility = style.getViewState().createHandler(node(0, 0, 100, 50), style);
        // The first box overlaps the node's lower-right quarter and is accepted, while the box at
        // (300, 300) is disjoint and is rejected.
        assertTrue(visibility.accepts(null, new Bounds(50, 25, 200, 200)));
        assertFalse(visibility.accepts(null, new Bounds(300, 300, 50, 50)));
    }

    @Test
    void aPathNodeWithoutAPathIsNeitherHitNorClipped() {
        // The cast picks the constructor that takes a geometry path, here with null.
        PathStyle style = new PathStyle((app.geometry.Path) null);
        Node2 node = node(0, 0, 100, 50);
        assertFalse(style.getViewState().createHitTester(node, style).accepts(ToolContext.DEFAULT_CONTEXT, new Point(50, 25)));
        Clipper clipper = style.getViewState().createClipper(node, style);
        assertFalse(clipper.containsPoint(new Point(50, 25)));
        assertNull(clipper.intersectSegment(new Point(50, 25), new Point(200, 25)));
        assertNull(clipper.createOutline());
        // The resolved geometry of a style without a path must be empty.
        assertTrue(style.getViewState().createGeometry(node, style).resolve(null).isEmpty());
    }
}
