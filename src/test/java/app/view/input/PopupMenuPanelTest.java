/*
 * Checks that a popup trigger on the canvas shows the menu at the pointer only when a popup
 * listener has added items to it. The Recording subclass keeps each display location in a list
 * instead of opening a window.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Point;
import app.view.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import org.junit.jupiter.api.Test;

class PopupMenuPanelTest {

    /** Records where the menu would be shown (a popup window needs a display). */
    static final class Recording extends PopupMenuPanel {
        final List<Point> shown = new ArrayList<>();

        @Override
        protected void displayMenu(JPopupMenu target, Point location) {
            shown.add(location);
        }
    }

    static void popupTrigger(JComponent c, int x, int y) {
        // The press is the popup trigger: it sets the popup flag with button 3 down and a click
        // count of 1. The release that follows clears the flag.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3));
    }

    @Test
    void thePopupTriggerOpensTheMenuThatTheListenersFill() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final Recording mode = new Recording();
        // Each open takes one value from this list: the first open adds a "Delete" item and the
        // second leaves the menu empty.
        final List<Boolean> fill = new ArrayList<>(List.of(true, false));
        mode.addPopupListener((sender, event) -> {
            if (fill.remove(0)) {
                ((JPopupMenu) event.getMenu()).add(new JMenuItem("Delete"));
            }
        });
        canvas.setCurrentInputMode(mode);

        final JComponent c = canvas.getCanvasComponent();
        popupTrigger(c, 30, 40);
        assertEquals(List.of(new Point(30, 40)), mode.shown);
        mode.restart();
        // a menu that no listener fills is not shown
        popupTrigger(c, 50, 60);
        // The second trigger added no location, because its menu stayed empty.
        assertEquals(1, mode.shown.size());
        // An empty list shows that the listener ran for both triggers.
        assertTrue(fill.isEmpty());
    }
}
