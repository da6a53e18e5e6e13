package app.graph.style.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.view.Colour;
import app.view.Defaults;
import app.view.EmptyRenderer;

import org.junit.jupiter.api.Test;

/**
 * Arrowheads: the kinds build heads whose length follows the stroke, NONE builds a head that draws
 * nothing but still cuts the edge back by the line width, and a scale of zero is rejected.
 */
class ArrowHeadsTest {

    @Test
    void kindsBuildHeadsOfTheirLength() {
        // The fourth argument is the line width and the fifth the scale.
        Arrow none = AbstractArrowHead.create(ArrowType.NONE, Colour.preset08(), Defaults.BLACK, 2d, 1d);
        assertTrue(none instanceof NoArrowHead);
        assertEquals(0d, none.getLength());
        // NONE has no length, but its inset of 2 still cuts the edge back.
        assertEquals(2d, none.getInset());
        // NONE gives the shared empty renderer even for a null context.
        assertSame(EmptyRenderer.INSTANCE, none.createRenderer(null, true, new app.geometry.Point(0, 0), new app.geometry.Point(1, 0)));

        Arrow triangle = AbstractArrowHead.forKind(ArrowType.TRIANGLE);
        assertTrue(triangle.getLength() > 0);
    }

    @Test
    void aScaleOfZeroIsRejected() {
        assertThrows(IllegalArgumentException.class,
                () -> AbstractArrowHead.create(ArrowType.DEFAULT, Colour.preset08(), Defaults.BLACK, 1d, 0d));
    }
}
