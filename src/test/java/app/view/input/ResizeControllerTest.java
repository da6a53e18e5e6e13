/*
 * Checks that a ResizeController for the south-east handle shows the south-east resize cursor; its
 * drag handler is a stub built from an empty method map.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Cursor;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ResizeControllerTest {

    @Test
    void aCornerHandleShowsItsOwnResizeCursor() {
        final ResizeController controller = new ResizeController(Alignment.SOUTH_EAST,
            EdgeEndHandleTest.item(DragHandler.class, Map.of(), null));
        assertEquals(Cursor.SE_RESIZE_CURSOR, controller.getCursor().getType());
    }
}
