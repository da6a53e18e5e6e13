/*
 * Puts a handle mode, a click mode and a keyboard mode under one FeatureFlags parent on a
 * CanvasLike control and checks that each still does its job. A drag that starts on the handle
 * moves only the handle, a press and release elsewhere becomes a click, and a command run on the
 * control reaches the keyboard mode's binding.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.GeoPoint;
import app.geometry.Point;
import app.view.CanvasLike;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

/** The graph control with the editing modes side by side under one parent mode. */
class EditingModesTest {

    /**
     * The world point goes through the control's toViewCoordinates, and the cast truncates it to
     * whole pixels, so the test's points should map to integer view positions.
     */
    static void send(CanvasLike canvas, int id, Point world, int modifiers) {
        final JComponent c = canvas.getCanvasComponent();
        final Point view = canvas.toViewCoordinates(world);
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, (int) view.x, (int) view.y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void handleDragClickAndCommandWorkSideBySideOnTheGraphControl() {
        final CanvasLike control = new CanvasLike();
        control.setSize(300, 200);
        final FeatureFlags editing = new FeatureFlags();
        final HandleInputMode handles = new HandleInputMode();
        final GeoPoint corner = new GeoPoint(100, 60);
        // The handle sits at the world point (100, 60) and moves the GeoPoint corner itself as it
        // is dragged.
        handles.createHandle(corner, Cursor.getDefaultCursor(), Constraint.RESIZE);
        final ClickInputMode clicks = new ClickInputMode();
        final List<Point> clicked = new ArrayList<>();
        clicks.addClickedListener((sender, event) -> clicked.add(event.getLocation()));
        final KeyboardInputMode keys = new KeyboardInputMode();
        final List<Object> deleted = new ArrayList<>();
        keys.bindCommand(ContextUtil.DELETE, (command, source, parameter) -> deleted.add(parameter));
        editing.addInputMode(handles);
        editing.addInputMode(clicks);
        editing.addInputMode(keys);
        control.setCurrentInputMode(editing);

        final int b1 = InputEvent.BUTTON1_DOWN_MASK;
        // A move to the handle comes before the press, as a real pointer would arrive there.
        send(control, MouseEvent.MOUSE_MOVED, new Point(100, 60), 0);
        send(control, MouseEvent.MOUSE_PRESSED, new Point(100, 60), b1);
        send(control, MouseEvent.MOUSE_DRAGGED, new Point(110, 70), b1);
        send(control, MouseEvent.MOUSE_DRAGGED, new Point(120, 80), b1);
        send(control, MouseEvent.MOUSE_RELEASED, new Point(120, 80), 0);
        // After two drag steps the corner ends at the release point (120, 80), not 10 short, so
        // every drag step is applied.
        assertEquals(new Point(120, 80), new Point(corner.getX(), corner.getY()));
        // The handle claims the whole gesture, so its press and release never reach the click
        // mode.
        assertTrue(clicked.isEmpty());

        send(control, MouseEvent.MOUSE_MOVED, new Point(200, 150), 0);
        send(control, MouseEvent.MOUSE_PRESSED, new Point(200, 150), b1);
        send(control, MouseEvent.MOUSE_RELEASED, new Point(200, 150), 0);
        // A press and release at (200, 150), away from the handle, is reported as one click.
        assertEquals(1, clicked.size());

        // Executing DELETE with "selection" as parameter and the control as source reaches the
        // keyboard mode's binding, which records the parameter.
        ContextUtil.DELETE.execute("selection", control);
        assertEquals(List.of("selection"), deleted);
    }
}
