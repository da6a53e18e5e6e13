/*
 * Checks how selection clicks behave: under PortSide a plain click on empty ground clears the
 * selection and a CTRL click keeps it. Under DefaultSelectTool, selectItem replaces the selection,
 * and with CTRL held it toggles the item. The helpers take world positions and convert them to
 * view pixels before dispatching, so the tests aim at points of the graph whatever the zoom and
 * view point are.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.EditableItem;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Point;
import app.view.CanvasLike;
import app.view.ElementModel;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

/**
 * The graph viewer mode on the graph control. Without a licence key the graph takes no nodes, so
 * the nodes here stand outside the graph and are put into the selection by hand.
 */
class PortSideTest {

    static void send(CanvasLike canvas, int id, Point world, int modifiers) {
        final JComponent c = canvas.getCanvasComponent();
        final Point view = canvas.toViewCoordinates(world);
        // The view position is truncated to whole pixels, and every event uses button 1 and a
        // click count of 1.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, (int) view.x, (int) view.y, 1, false, MouseEvent.BUTTON1));
    }

    static void click(CanvasLike canvas, Point world, int modifiers) {
        send(canvas, MouseEvent.MOUSE_MOVED, world, modifiers);
        // Only the press carries BUTTON1_DOWN_MASK, because the button is up again at the release.
        send(canvas, MouseEvent.MOUSE_PRESSED, world, modifiers | InputEvent.BUTTON1_DOWN_MASK);
        send(canvas, MouseEvent.MOUSE_RELEASED, world, modifiers);
    }

    @Test
    void aClickOnEmptyGroundClearsTheSelectionAndACtrlClickKeepsIt() {
        final CanvasLike control = new CanvasLike();
        control.setSize(300, 200);
        control.setCurrentInputMode(new PortSide());
        final ElementModel selection = control.getElementModel();
        final Node2 node = control.getGraph().createNode(new Bounds(0, 0, 30, 30));
        selection.setSelected(node, true);

        // World point (150, 100) lies well clear of the node's 30 by 30 square at the origin, so
        // the click lands on empty ground.
        click(control, new Point(150, 100), InputEvent.CTRL_DOWN_MASK);
        assertTrue(selection.contains(node));

        // away from the first click, so that it does not count as a double click
        click(control, new Point(250, 150), 0);
        assertEquals(0, selection.getCount());
    }

    @Test
    void theNodeSelectToolReplacesTheSelectionAndTogglesWithCtrl() {
        final CanvasLike control = new CanvasLike();
        control.setSize(300, 200);
        final DefaultSelectTool tool = new DefaultSelectTool();
        control.setCurrentInputMode(tool);
        final ElementModel selection = control.getElementModel();
        final Node2 first = control.getGraph().createNode(new Bounds(0, 0, 30, 30));
        final Node2 second = control.getGraph().createNode(new Bounds(50, 0, 30, 30));
        selection.setSelected(first, true);

        // The move without modifiers makes the next selectItem replace the selection; the later
        // move with CTRL turns it into a toggle.
        send(control, MouseEvent.MOUSE_MOVED, new Point(10, 10), 0);
        tool.selectItem(tool.getContext(), (EditableItem) second);
        assertFalse(selection.contains(first));
        assertTrue(selection.contains(second));

        send(control, MouseEvent.MOUSE_MOVED, new Point(10, 10), InputEvent.CTRL_DOWN_MASK);
        tool.selectItem(tool.getContext(), (EditableItem) first);
        tool.selectItem(tool.getContext(), (EditableItem) second);
        // With CTRL, first, which was unselected, is toggled in and second, which was selected, is
        // toggled out.
        assertTrue(selection.contains(first));
        assertFalse(selection.contains(second));
    }
}
