/*
 * Checks that a CTRL drag under the viewport mode moves the view point against the pointer by the
 * drag distance divided by the zoom, and that a bounds constraint equal to the current viewport
 * keeps the view point where it was.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Point;
import app.view.BoundsConstraint;
import app.view.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

class MoveViewportInputModeTest {

    static void send(JComponent c, int id, int x, int y, int modifiers) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 0, false, MouseEvent.BUTTON1));
    }

    @Test
    void aControlDragMovesTheViewAgainstThePointer() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        // At zoom 2, one view pixel is half a world unit, so pixel distances halve when turned
        // into world movement.
        canvas.setZoom(2);
        final MoveViewportInputMode mode = new MoveViewportInputMode();
        canvas.setCurrentInputMode(mode);
        final Point before = canvas.getViewPoint();

        final JComponent c = canvas.getCanvasComponent();
        final int ctrl = InputEvent.CTRL_DOWN_MASK;
        final int b1 = InputEvent.BUTTON1_DOWN_MASK | ctrl;
        // The pointer starts at the middle of the 200 by 100 canvas, with CTRL already held before
        // the press.
        send(c, MouseEvent.MOUSE_MOVED, 100, 50, ctrl);
        send(c, MouseEvent.MOUSE_PRESSED, 100, 50, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 90, 45, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 80, 40, b1);
        // From (100, 50) to (80, 40), the pointer has moved by -20 and -10 view pixels.
        send(c, MouseEvent.MOUSE_RELEASED, 80, 40, ctrl);
        // 20 by 10 view pixels at zoom 2 are 10 by 5 world units
        assertEquals(new Point(before.x + 10, before.y + 5), canvas.getViewPoint());
    }

    @Test
    void aControlDragStaysInsideTheAreaOfTheConstrainer() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        canvas.setZoom(2);
        final BoundsConstraint constrainer = new BoundsConstraint();
        // The allowed area is exactly the viewport as it is now, so no shift of the view fits
        // inside it.
        constrainer.setBounds(canvas.getViewport());
        canvas.setConstrainer(constrainer);
        canvas.setCurrentInputMode(new MoveViewportInputMode());
        final Point before = canvas.getViewPoint();

        final JComponent c = canvas.getCanvasComponent();
        final int ctrl = InputEvent.CTRL_DOWN_MASK;
        final int b1 = InputEvent.BUTTON1_DOWN_MASK | ctrl;
        send(c, MouseEvent.MOUSE_MOVED, 100, 50, ctrl);
        send(c, MouseEvent.MOUSE_PRESSED, 100, 50, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 90, 45, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 80, 40, b1);
        send(c, MouseEvent.MOUSE_RELEASED, 80, 40, ctrl);
        // The same drag that moved the view by (10, 5) in the test above leaves it unchanged here.
        assertEquals(before, canvas.getViewPoint());
    }
}
