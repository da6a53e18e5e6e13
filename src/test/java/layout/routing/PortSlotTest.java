package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.LayeredGraphImpl;
import app.layout.NodeBounds;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The port slots on the sides of a node: where a slot puts an edge end, and the positions it hands
 * out one after another; a fixed port candidate puts the end it is chosen for at its offset.
 */
class PortSlotTest {

    private static NodeBounds node(double width, double height) {
        return node(0, width, height);
    }

    private static NodeBounds node(double x, double width, double height) {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 node = graph.createNode();
        graph.setSize(node, width, height);
        graph.setLocation(node, x, 0);
        return graph.getNodeBounds(node);
    }

    @Test
    void slotsRunAlongTheirSideFromEitherEnd() {
        NodeBounds bounds = node(100, 40);
        // side 0 is the top side; an end slot counts from its left corner, a start slot from its right
        Point fromLeft = new EdgeSlot(bounds, 0, false).pointAt(10);
        Point fromRight = new EdgeSlot(bounds, 0, true).pointAt(10);
        assertEquals(10, fromLeft.x, 1e-9);
        assertEquals(0, fromLeft.y, 1e-9);
        assertEquals(90, fromRight.x, 1e-9);
        assertEquals(0, fromRight.y, 1e-9);
        // side 1 is the right side, walked downwards by an end slot
        Point right = new EdgeSlot(bounds, 1, false).pointAt(10);
        assertEquals(100, right.x, 1e-9);
        assertEquals(10, right.y, 1e-9);
    }

    @Test
    void positionsFollowOffsetAndSpacing() {
        EdgeSlot slot = new EdgeSlot(node(100, 40), 2, false);
        slot.setOffset(5);
        slot.setSpacing(10);
        assertEquals(5, slot.next(), 1e-9);
        assertEquals(15, slot.next(), 1e-9);
        // changing the spacing starts over at the offset
        slot.setSpacing(20);
        assertEquals(5, slot.next(), 1e-9);
        assertEquals(25, slot.next(), 1e-9);
    }

    @Test
    void gridSlotPutsTheEndsOnGridLines() {
        // the top side runs from x = 3 to x = 43; with a grid of 10 the ends go to x = 10 and 20
        Bounds slot = new Bounds(node(3, 40, 20), 0, 10, false);
        slot.setOffset(0);
        slot.setSpacing(4);
        assertEquals(10, slot.pointAt(slot.next()).x, 1e-9);
        assertEquals(20, slot.pointAt(slot.next()).x, 1e-9);
    }

    @Test
    void aFixedCandidateSetsTheOffsetOfTheEndItIsChosenFor() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Edge edge = graph.createEdge(graph.createNode(), graph.createNode());
        SpreadContext spread = new SpreadContext((byte) 0, 0, null, null);
        spread.createPort(graph, edge, Attribute.of(7, 3, Compass.SOUTH, 0), true);
        assertEquals(7, graph.getSourceOffset(edge).x, 1e-9);
        assertEquals(0, graph.getTargetOffset(edge).x, 1e-9);
        spread.createPort(graph, edge, Attribute.of(-4, 2, Compass.NORTH, 0), false);
        assertEquals(-4, graph.getTargetOffset(edge).x, 1e-9);
        assertEquals(7, graph.getSourceOffset(edge).x, 1e-9);
    }
}
