/*
 * Tests that a ComponentMouseForwarder installed as a canvas's input mode receives the canvas
 * component's mouse events, and that through its overridable hooks it passes a press to a child of
 * the template host in that child's own coordinates. Each test sizes a canvas, installs an
 * anonymous subclass, dispatches synthetic MouseEvents straight to the canvas component and checks
 * what the subclass or the target recorded.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.binding.EditableItem;
import app.geometry.Point;
import app.view.Canvas;
import app.view.KindHolder;
import app.view.TemplateComponentHost;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.junit.jupiter.api.Test;

class ComponentMouseForwarderTest {

    @Test
    void eachPointerEventOfTheCanvasIsForwardedOnce() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final List<Integer> forwarded = new ArrayList<>();
        // The override replaces the forwarding with a recorder of event IDs, so the list shows how
        // many times the mode saw each event.
        canvas.setCurrentInputMode(new ComponentMouseForwarder() {
            @Override
            protected void processMouseEvent(final KindHolder e) {
                forwarded.add(e.getSourceEvent().getID());
            }
        });
        final JComponent c = canvas.getCanvasComponent();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 50, 50, 0, false, MouseEvent.NOBUTTON));
        // One MOUSE_MOVED dispatched must yield exactly one entry; a second entry would mean the
        // event reached the mode twice.
        assertEquals(List.of(MouseEvent.MOUSE_MOVED), forwarded);
    }

    @Test
    void aZoomedCanvasForwardsThePressAtTheHoveredComponentsOwnCoordinates() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        // Zoom 2 with the view point at the origin maps a world point (x, y) to view pixels (2x,
        // 2y).
        canvas.setZoom(2);
        canvas.setViewPoint(new Point(0, 0));
        // the host places its components in view coordinates
        final JPanel target = new JPanel();
        canvas.lookup(TemplateComponentHost.class).add(target);
        target.setBounds(40, 20, 60, 40);
        final List<java.awt.Point> pressed = new ArrayList<>();
        target.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                pressed.add(e.getPoint());
            }
        });
        // the unlicensed model graph holds no item, so the hooks name the hovered component
        canvas.setCurrentInputMode(new ComponentMouseForwarder() {
            @Override
            protected EditableItem findHandle(final Point location) {
                return null;
            }

            @Override
            protected boolean isDraggable(final EditableItem item) {
                return true;
            }

            @Override
            protected JComponent getComponentFor(final EditableItem item) {
                return target;
            }
        });
        final JComponent c = canvas.getCanvasComponent();
        // The hover at view (100, 60) comes before the press, as a real pointer would, so the
        // press lands on a hovered component.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, 100, 60, 0, false, MouseEvent.NOBUTTON));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 100, 60, 1, false, MouseEvent.BUTTON1));
        // Worked: the press at view (100, 60) lies (60, 40) view pixels from the target's origin
        // at (40, 20), and dividing that by the zoom of 2 gives the expected (30, 20).
        assertEquals(List.of(new java.awt.Point(30, 20)), pressed);
    }
}
