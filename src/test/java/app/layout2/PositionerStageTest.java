/*
 * Checks that PositionerStage calls the layouter set with setNext and then separates the two 40 by
 * 20 nodes that this layouter leaves overlapping at (0, 0) and (10, 5).
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertFalse;

import app.graph2.Node2;
import app.graph2.Rect;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class PositionerStageTest {

    @Test
    void removesTheOverlapsThatTheChainedLayouterLeaves() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        g.setSize(a, 40, 20);
        g.setSize(b, 40, 20);
        PositionerStage stage = new PositionerStage();
        // The chained layouter sets both locations, so the overlap exists only after the stage has
        // delegated to it.
        stage.setNext(graph -> {
            graph.setLocation(a, 0, 0);
            graph.setLocation(b, 10, 5);
        });

        stage.layout(g);

        assertFalse(Rect.intersects(g.getBounds(a), g.getBounds(b)), g.getBounds(a) + " " + g.getBounds(b));
    }
}
