/*
 * Checks edge styles on the one fixed edge built by edge(). For the line renderer, it checks the
 * segment count, a sampled point and the area test, and how setLength widens that test. It also
 * checks the arrow style's straight hit test, the default arrows of two styles, and the style a
 * new edge starts with. Each renderer or tester comes from the style's getStyleProvider() for that
 * edge and style.
 */
package app.graph.style.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import A.A.A.properties.BeanIntrospector;
import app.binding.Connector;
import app.binding.GraphNode;
import app.binding.Link;
import app.binding.NodeList;
import app.binding.Segment;
import app.diagram.ports.location.OverlayBuilder;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.Sample;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The default edge style: its renderer lays the edge out from the source port through the bends
 * to the target port, samples points on it, and tests which areas the edge crosses.
 */
class EdgeStyleTest {

    /**
     * The area tests get a null viewport, so they must work without any view.
     */
    private static final Viewport NO_VIEW = null;

    /** An edge between the centres of two stand-alone nodes with one bend at (0, 100). */
    private static Connector edge() {
        // Both ports use the origin offset, so the edge ends at the node centres (0, 0) and (100,
        // 100). Its path is (0, 0) → (0, 100) → (100, 100).
        OverlayBuilder centre = new OverlayBuilder();
        app.binding.Path source = new app.binding.Path();
        source.setGraphModel(new Accumulator(-10, -10, 20, 20));
        app.binding.Path target = new app.binding.Path();
        target.setGraphModel(new Accumulator(90, 90, 20, 20));
        Connector edge = new Connector(new Segment(source, centre.at(Point.ORIGIN)), new Segment(target, centre.at(Point.ORIGIN)));
        List<GraphNode> bends = new ArrayList<GraphNode>();
        bends.add(new Link(edge, new Point(0, 100)));
        edge.setNodeLookup(new NodeList(bends));
        return edge;
    }

    @Test
    void edgeRunsThroughItsBends() {
        EndpointStyle style = new EndpointStyle();
        LineRenderer renderer = (LineRenderer) style.getStyleProvider().createHandler(edge(), style);
        // One bend splits the edge into two segments.
        assertEquals(2, renderer.getCount());
        // createShapeFor(1, 0.5) samples halfway along the second segment, from (0, 100) to (100,
        // 100), which gives (50, 100). Its end (1, 0) matches that segment's unit direction.
        Sample middle = renderer.createShapeFor(1, 0.5);
        assertEquals(new Point(50, 100), middle.getStart());
        assertEquals(new Point(1, 0), middle.getEnd());
        // The first segment runs down from the source centre, the second right to the target.
        assertTrue(renderer.accepts(NO_VIEW, new Bounds(-5, 40, 10, 10)));
        assertFalse(renderer.accepts(NO_VIEW, new Bounds(40, 40, 10, 10)));
    }

    @Test
    void theStyleLengthWidensTheTestedArea() {
        EndpointStyle style = new EndpointStyle();
        // This box lies 20 right of the first segment (x 20 to 24 against x 0). It misses the bare
        // line and counts as crossed only after setLength(15).
        Bounds near = new Bounds(20, 40, 4, 4);
        assertFalse(((LineRenderer) style.getStyleProvider().createHandler(edge(), style)).accepts(NO_VIEW, near));
        style.setLength(15);
        assertTrue(((LineRenderer) style.getStyleProvider().createHandler(edge(), style)).accepts(NO_VIEW, near));
    }

    @Test
    void theArrowStyleRunsStraightFromTheSourceToTheTarget() {
        ArrowEdgeStyle style = new ArrowEdgeStyle();
        HitTester2 arrow = style.getStyleProvider().handleResize(edge(), style);
        // The arrow style runs straight from (0, 0) to (100, 100), so (50, 50) on that diagonal is
        // hit. (-5, -5) lies on the extended line before the source and is not hit.
        assertTrue(arrow.accepts(ToolContext.DEFAULT_CONTEXT, new Point(50, 50)));
        assertFalse(arrow.accepts(ToolContext.DEFAULT_CONTEXT, new Point(-5, -5)));
    }

    @Test
    void aNewLineStyleHasTheArrowsItsPropertiesDeclareAsDefault() {
        // Its arrow properties declare "None" as default, so a saved style leaves such ends out.
        LineStyle2 style = new LineStyle2();
        assertSame(Arrow.getNone(), style.getStartStyle());
        assertSame(Arrow.getNone(), style.getEndStyle());
    }

    @Test
    void aNewShapeOptionsStyleHasTheArrowsItsPropertiesDeclareAsDefault() {
        ShapeOptions style = new ShapeOptions();
        BeanIntrospector properties = new BeanIntrospector();
        // BeanIntrospector reads each property's declared default, and the new style must hold
        // those same instances.
        assertSame(properties.findProperty(style, "StartStyle").getValue(), style.getStartStyle());
        assertSame(properties.findProperty(style, "EndStyle").getValue(), style.getEndStyle());
    }

    @Test
    void aNewEdgeHasTheVoidStyleAndIsNeitherHitNorFramed() {
        Connector edge = edge();
        // The settings of an edge built without a style supply the provider. Its hit test and its
        // area test both reject, even far from the edge.
        StyleProvider none = edge.getSettings().getStyleProvider();
        assertFalse(none.handleResize(edge, edge.getSettings()).accepts(ToolContext.DEFAULT_CONTEXT, new Point(500, -300)));
        assertFalse(none.handleMove(edge, edge.getSettings()).accepts(ToolContext.DEFAULT_CONTEXT, new Bounds(400, 400, 10, 10)));
    }
}
