package layout.routing;

import app.graph2.Node2;
import app.layout.ContextConfig;
import app.layout.LabelStyle;
import app.layout.LayeredGraphImpl;
import app.layout.PathValue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The label box at an edge end: on the edge it reaches half its width to each side of its port;
 * beside the edge it reaches its width plus its margin to one side, the other side when below.
 */
class EndLabelTest {

    private static ContextConfig box(LabelStyle side, double margin) {
        PathValue descriptor = PathValue.of(side);
        descriptor.setMargin(margin);
        return new ContextConfig(new ContextConfig(12, 4).getShape(), descriptor);
    }

    @Test
    void aBoxOnTheEdgeIsSplitAndABoxBesideItKeepsItsMargin() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 node = graph.createNode();
        graph.setCenter(node, 100, 50);
        NodePlacement.Slot slot = new NodePlacement.Slot(node, true, 10);

        NodePlacement centered = new NodePlacement(box(LabelStyle.ON_EDGE, 3), false, slot, 0, null, graph);
        assertEquals(6, centered.getTopOffset());
        assertEquals(6, centered.getBottomOffset());
        assertEquals(0, LayoutOptions2.measure(centered.getBox()));

        NodePlacement beside = new NodePlacement(box(LabelStyle.LEADING, 3), false, slot, 0, null, graph);
        assertEquals(15, beside.getTopOffset());
        assertEquals(0, beside.getBottomOffset());
        beside.setShift(4);
        beside.applyPlacement();
        assertEquals(113, beside.getBox().getX(), 1e-9);
        assertEquals(52, beside.getBox().getY(), 1e-9);

        NodePlacement below = new NodePlacement(box(LabelStyle.LEADING, -2), true, slot, 0, null, graph);
        assertEquals(0, below.getTopOffset());
        assertEquals(12, below.getBottomOffset());
        below.applyPlacement();
        assertEquals(98, below.getBox().getX(), 1e-9);
    }
}
