/*
 * Tests LassoSelectionMode on a 200 by 100 canvas by dispatching mouse events with CTRL held. A
 * free drag draws a closed lasso that is reported to start-segment listeners on release. On a
 * zoomed canvas the finish cursor appears only within the lasso radius of the start point, counted
 * in view pixels. send dispatches its coordinates as view pixels with no conversion.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Path;
import app.geometry.Point;
import app.view.Canvas;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

class LassoSelectionModeTest {

    static void send(JComponent c, int id, int x, int y, int modifiers) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 0, false, MouseEvent.BUTTON1));
    }

    @Test
    void aFreeDragDrawsTheLassoThatEndsAtTheRelease() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final LassoSelectionMode mode = new LassoSelectionMode();
        final List<Path> ended = new ArrayList<>();
        // the mode tells the end of a lasso to its start-segment listeners first, then resets the path
        mode.addStartSegmentListener((sender, args) -> ended.add(args.getBounds().clone()));
        canvas.setCurrentInputMode(mode);

        final JComponent c = canvas.getCanvasComponent();
        // the lasso is drawn with CTRL held
        final int ctrl = InputEvent.CTRL_DOWN_MASK;
        final int b1 = ctrl | InputEvent.BUTTON1_DOWN_MASK;
        // the points keep off the canvas' auto-drag band (15 px from each border), whose timer
        // would scroll the view between the steps of a slow run
        send(c, MouseEvent.MOUSE_MOVED, 20, 20, 0);
        send(c, MouseEvent.MOUSE_PRESSED, 20, 20, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 90, 20, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 90, 80, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 20, 80, b1);
        // The release still carries CTRL but no longer the button mask.
        send(c, MouseEvent.MOUSE_RELEASED, 20, 80, ctrl);
        // One release ends one lasso, so exactly one path is recorded.
        assertEquals(1, ended.size());
        final Path lasso = ended.get(0);
        // The lasso runs through view (20, 20), (90, 20), (90, 80) and (20, 80), so view (30, 70)
        // lies inside and (150, 50) outside; both are converted because the path is tested in
        // world coordinates.
        assertTrue(lasso.containsPoint(canvas.toWorldCoordinates(new Point(30, 70))));
        assertFalse(lasso.containsPoint(canvas.toWorldCoordinates(new Point(150, 50))));
    }

    @Test
    void onAZoomedCanvasTheFinishCursorShowsOnlyWithinTheLassoRadiusInViewPixels() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        canvas.setZoom(2);
        canvas.setViewPoint(new Point(0, 0));
        final LassoSelectionMode mode = new LassoSelectionMode();
        // The radius of 10 counts view pixels even at zoom 2, as the two drags below show.
        mode.setLassoRadius(10);
        final Cursor finish = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        mode.setFinishCursor(finish);
        canvas.setCurrentInputMode(mode);

        final JComponent c = canvas.getCanvasComponent();
        final int ctrl = InputEvent.CTRL_DOWN_MASK;
        final int b1 = ctrl | InputEvent.BUTTON1_DOWN_MASK;
        send(c, MouseEvent.MOUSE_MOVED, 20, 20, 0);
        send(c, MouseEvent.MOUSE_PRESSED, 20, 20, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 90, 20, b1);
        send(c, MouseEvent.MOUSE_DRAGGED, 90, 80, b1);
        // 14 view pixels from the anchor: outside the drawn finish region of radius 10
        send(c, MouseEvent.MOUSE_DRAGGED, 34, 20, b1);
        // At 14 view pixels from the anchor the cursor is not the finish cursor.
        assertNotEquals(finish, mode.getCursorHandler().getCursor());
        // Worked: 26 − 20 = 6 view pixels, inside the radius of 10, so the finish cursor shows; in
        // world units the two drags are 3 and 7 away, both under 10, so a radius in world units
        // would have shown the finish cursor already at the drag to 34.
        send(c, MouseEvent.MOUSE_DRAGGED, 26, 20, b1);
        assertEquals(finish, mode.getCursorHandler().getCursor());
    }
}
