/*
 * Drives a ClickInputMode on a Canvas by dispatching raw mouse events to the canvas component,
 * then checks which clicks the mode reports and to which listeners. Each test installs the mode
 * with setCurrentInputMode after its listeners are added, so every event it sends passes through
 * that mode.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.view.Canvas;
import app.view.MouseButton;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

class ClickInputModeTest {

    /**
     * Every event carries a click count of 1, so telling a double click from two single clicks is
     * left to the mode itself.
     */
    static void press(JComponent c, int id, int x, int y, int button, int modifiers) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
    }

    @Test
    void aLeftClickOnTheCanvasIsReportedAtItsWorldLocation() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final ClickInputMode mode = new ClickInputMode();
        // This mode reports single clicks as well as double clicks, so one press and release is
        // enough for the clicked listener to fire.
        mode.setClickMode(ClickMode.BOTH_SINGLE_CLICKS_AND_DOUBLE_CLICK);
        final List<ClickEvent> clicks = new ArrayList<>();
        mode.addClickedListener((sender, event) -> clicks.add(event));
        canvas.setCurrentInputMode(mode);

        final JComponent c = canvas.getCanvasComponent();
        press(c, MouseEvent.MOUSE_PRESSED, 20, 30, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
        press(c, MouseEvent.MOUSE_RELEASED, 20, 30, MouseEvent.BUTTON1, 0);
        assertEquals(1, clicks.size());
        assertTrue(MouseButton.LEFT.equals(clicks.get(0).getButton()));
        // The reported location is in world coordinates: the view point (20, 30) goes through the
        // canvas's own toWorldCoordinates, so the check holds whatever the canvas's zoom and
        // scroll are.
        assertEquals(canvas.toWorldCoordinates(new app.geometry.Point(20, 30)), clicks.get(0).getLocation());

        // a right click is not the mode's click button
        press(c, MouseEvent.MOUSE_PRESSED, 40, 30, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK);
        press(c, MouseEvent.MOUSE_RELEASED, 40, 30, MouseEvent.BUTTON3, 0);
        // The count stays at 1 because the BUTTON3 press and release are not turned into a click
        // event.
        assertEquals(1, clicks.size());
    }

    /**
     * Two press-release pairs at the same point, with the mode left in its constructed click mode,
     * give one released event, and it reaches both listeners with the last one added called first.
     */
    @Test
    void aDoubleClickReachesEveryReleasedListener() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final ClickInputMode mode = new ClickInputMode();
        final List<String> heard = new ArrayList<>();
        mode.addReleasedListener((sender, event) -> heard.add("first"));
        mode.addReleasedListener((sender, event) -> heard.add("second"));
        canvas.setCurrentInputMode(mode);

        final JComponent c = canvas.getCanvasComponent();
        for (int i = 0; i < 2; i++) {
            press(c, MouseEvent.MOUSE_PRESSED, 20, 30, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
            press(c, MouseEvent.MOUSE_RELEASED, 20, 30, MouseEvent.BUTTON1, 0);
        }
        // The expected order is the reverse of registration, so a listener cannot depend on
        // running before those added after it.
        assertEquals(List.of("second", "first"), heard);
    }

    @Test
    void twoClicksInDoubleClickOnlyModeAreReportedAsOneDoubleClick() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final ClickInputMode mode = new ClickInputMode();
        mode.setClickMode(ClickMode.DOUBLE_CLICK_ONLY);
        final List<ClickEvent> released = new ArrayList<>();
        mode.addReleasedListener((sender, event) -> released.add(event));
        canvas.setCurrentInputMode(mode);

        final JComponent c = canvas.getCanvasComponent();
        for (int i = 0; i < 2; i++) {
            press(c, MouseEvent.MOUSE_PRESSED, 20, 30, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
            press(c, MouseEvent.MOUSE_RELEASED, 20, 30, MouseEvent.BUTTON1, 0);
        }
        // In DOUBLE_CLICK_ONLY mode the first click on its own is not reported, so the two clicks
        // produce exactly one released event.
        assertEquals(1, released.size());
    }
}
