package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.view.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class MoveInputModeTest {

    /**
     * dispatchEvent delivers synchronously, so each step is handled before the next is sent.
     */
    static void send(JComponent c, int id, int x, int y, int modifiers) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 0, false, MouseEvent.BUTTON1));
    }

    @Test
    void everyDragStepMovesTheHandle() throws Exception {
        // On the event thread: the drag runs in the canvas' auto-drag band (y < 15), whose timer
        // scrolls the view on the event thread every 100 ms of a drag; from the test thread a slow
        // run let a tick move the view between the steps.
        SwingUtilities.invokeAndWait(this::dragThreeSteps);
    }

    private void dragThreeSteps() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final List<Point> moves = new ArrayList<>();
        final MoveInputMode mode = new MoveInputMode();
        // The handler records every point it is asked to move to, so each drag step and the
        // release show up in moves.
        mode.setSnapPolicy(HitTester2.ALWAYS);
        mode.setSnapHandler(new FigureHandle() {
            public AnchorLocation getLayout() { return null; }
            public void attach(ToolContext ctx) {}
            // Only the current event point is recorded, not the first point of the drag.
            public void updateBounds(ToolContext ctx, Point firstPoint, Point eventPoint) { moves.add(eventPoint); }
            public void attachBounds(ToolContext ctx, Point eventPoint) {}
            public void transformBounds(ToolContext ctx, Point center, Point offset) {}
        });
        canvas.setCurrentInputMode(mode);

        final JComponent c = canvas.getCanvasComponent();
        final int ctrl = InputEvent.CTRL_DOWN_MASK;
        final int b1 = InputEvent.BUTTON1_DOWN_MASK | ctrl;
        send(c, MouseEvent.MOUSE_MOVED, 10, 10, ctrl);
        send(c, MouseEvent.MOUSE_PRESSED, 10, 10, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 20, 10, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 30, 10, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 40, 10, b1);
        send(c, MouseEvent.MOUSE_RELEASED, 40, 10, ctrl);
        // each drag step moves the handle, and the release applies the last point once more
        final List<Point> expected = new ArrayList<>();
        for (int x : new int[] {20, 30, 40, 40}) {
            // The handler receives world points, so the view points are converted with the canvas'
            // current transform.
            expected.add(canvas.toWorldCoordinates(new Point(x, 10)));
        }
        assertEquals(expected, moves);
    }
}
