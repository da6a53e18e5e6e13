/*
 * Checks that a CTRL drag under the marquee selection mode ends with exactly one after-end event,
 * and that its bounds run from the press point to the release point in world coordinates. Mouse
 * events go straight to the canvas component through send.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Bounds;
import app.view.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

class MarqueeSelectionModeTest {

    static void send(JComponent c, int id, int x, int y, int modifiers) {
        // Every event uses button 1, a click count of 0 and no popup trigger; only the id,
        // position and modifiers change.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 0, false, MouseEvent.BUTTON1));
    }

    @Test
    void aDragDrawsTheMarqueeFromThePressToTheRelease() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final MarqueeSelectionMode mode = new MarqueeSelectionMode();
        final List<Bounds> ended = new ArrayList<>();
        mode.addAfterEndListener((sender, args) -> ended.add(args.getContextScope()));
        canvas.setCurrentInputMode(mode);

        final JComponent c = canvas.getCanvasComponent();
        // The pointer first moves to the press location, as a real pointer would, before the
        // button goes down there.
        send(c, MouseEvent.MOUSE_MOVED, 10, 10, 0);
        // the marquee is drawn with CTRL held
        final int ctrl = InputEvent.CTRL_DOWN_MASK;
        send(c, MouseEvent.MOUSE_PRESSED, 10, 10, ctrl | InputEvent.BUTTON1_DOWN_MASK);
        send(c, MouseEvent.MOUSE_DRAGGED, 40, 30, ctrl | InputEvent.BUTTON1_DOWN_MASK);
        send(c, MouseEvent.MOUSE_DRAGGED, 60, 40, ctrl | InputEvent.BUTTON1_DOWN_MASK);
        // The release carries CTRL but not BUTTON1_DOWN_MASK, because the button is up at that
        // point.
        send(c, MouseEvent.MOUSE_RELEASED, 60, 40, ctrl);
        assertEquals(1, ended.size());
        // The middle drag point (40, 30) plays no part in the result: the expected bounds come
        // from the press corner (10, 10) and the release corner (60, 40) only.
        final Bounds world = new Bounds(canvas.toWorldCoordinates(new app.geometry.Point(10, 10)),
            canvas.toWorldCoordinates(new app.geometry.Point(60, 40)));
        assertEquals(world, ended.get(0));
    }
}
