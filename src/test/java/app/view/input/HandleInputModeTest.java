/*
 * Tests HandleInputMode by driving it with synthetic mouse events on a 200 by 100 canvas. A handle
 * created for a GeoPoint follows a drag from press to release and fires one started and one
 * finished event, while a press away from it moves nothing; handles made by a LayoutBinding resize
 * a box by one corner and stop at the binding's minimum size. send turns world points into view
 * pixels before dispatching, and dragBoxHandle runs the same hover, press, two drags and release
 * for the box tests.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.geometry.Accumulator;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.SizeD;
import app.view.Canvas;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

class HandleInputModeTest {

    static void send(Canvas canvas, int id, Point world, int modifiers) {
        final JComponent c = canvas.getCanvasComponent();
        // Mouse events carry view pixels, so the world point is converted first; the casts to int
        // then drop any fraction.
        final Point view = canvas.toViewCoordinates(world);
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, (int) view.x, (int) view.y, 0, false, MouseEvent.BUTTON1));
    }

    @Test
    void draggingAHandleMovesItsPointAndAPressAwayFromItDragsNothing() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final HandleInputMode mode = new HandleInputMode();
        final GeoPoint point = new GeoPoint(50, 40);
        mode.createHandle(point, Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR), Constraint.MOVE);
        final List<String> events = new ArrayList<>();
        mode.addDragStartedListener((sender, args) -> events.add("started"));
        mode.addDragFinishedListener((sender, args) -> events.add("finished"));
        canvas.setCurrentInputMode(mode);

        final int b1 = InputEvent.BUTTON1_DOWN_MASK;
        send(canvas, MouseEvent.MOUSE_MOVED, new Point(50, 40), 0);
        send(canvas, MouseEvent.MOUSE_PRESSED, new Point(50, 40), b1);
        send(canvas, MouseEvent.MOUSE_DRAGGED, new Point(60, 45), b1);
        send(canvas, MouseEvent.MOUSE_DRAGGED, new Point(70, 50), b1);
        send(canvas, MouseEvent.MOUSE_RELEASED, new Point(70, 50), 0);
        // The point ends at the release location (70, 50), so the handle followed the pointer
        // through both drag steps.
        assertEquals(new Point(70, 50), new Point(point.getX(), point.getY()));
        // One drag gives exactly one started and one finished event, in that order, and the mode
        // is inactive again after the release.
        assertEquals(List.of("started", "finished"), events);
        assertFalse(mode.isActive());

        // a press away from every handle drags nothing
        // (off the canvas' auto-drag band, 15 px from each border, whose timer scrolls the view)
        send(canvas, MouseEvent.MOUSE_MOVED, new Point(140, 60), 0);
        send(canvas, MouseEvent.MOUSE_PRESSED, new Point(140, 60), b1);
        send(canvas, MouseEvent.MOUSE_DRAGGED, new Point(150, 65), b1);
        send(canvas, MouseEvent.MOUSE_RELEASED, new Point(150, 65), 0);
        // The point still sits where the first drag left it.
        assertEquals(new Point(70, 50), new Point(point.getX(), point.getY()));
    }

    @Test
    void draggingTheTopLeftHandleOfABoxMovesOnlyThatCorner() {
        final Accumulator box = new Accumulator(50, 30, 60, 40);
        dragBoxHandle(new LayoutBinding(box), Alignment.NORTH_WEST, new Point(50, 30), new Point(55, 32), new Point(60, 35));
        // Worked: the box spans x 50 to 110 and y 30 to 70; moving the north-west corner to (60,
        // 35) gives x 60, y 35, width 110 − 60 = 50 and height 70 − 35 = 35, while the south-east
        // corner stays put.
        assertEquals(List.of(60.0, 35.0, 50.0, 35.0), List.of(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
    }

    @Test
    void aBoxHandleStopsAtTheMinimumSizeOfItsProvider() {
        final Accumulator box = new Accumulator(50, 30, 60, 40);
        final LayoutBinding provider = new LayoutBinding(box);
        // The SizeD of 40 by 30 given to setMoveCursor acts as the smallest size the box may
        // shrink to, as the expected result below shows.
        provider.setMoveCursor(new SizeD(40, 30));
        dragBoxHandle(provider, Alignment.SOUTH_EAST, new Point(110, 70), new Point(90, 55), new Point(70, 40));
        // Worked: dragging the south-east corner from (110, 70) to (70, 40) would leave a 20 by 10
        // box, but it stops at 40 by 30 with the north-west corner still at (50, 30).
        assertEquals(List.of(50.0, 30.0, 40.0, 30.0), List.of(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
    }

    /** Presses the provider's handle at the given corner of its box and drags it through via to end. */
    private static void dragBoxHandle(LayoutBinding provider, Alignment corner, Point start, Point via, Point end) {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final HandleInputMode mode = new HandleInputMode();
        // createState with the corner yields the handle for that corner of the binding's box, and
        // it is the only handle the mode holds.
        mode.addHandle(provider.createState(null, corner));
        canvas.setCurrentInputMode(mode);

        final int b1 = InputEvent.BUTTON1_DOWN_MASK;
        send(canvas, MouseEvent.MOUSE_MOVED, start, 0);
        send(canvas, MouseEvent.MOUSE_PRESSED, start, b1);
        send(canvas, MouseEvent.MOUSE_DRAGGED, via, b1);
        send(canvas, MouseEvent.MOUSE_DRAGGED, end, b1);
        send(canvas, MouseEvent.MOUSE_RELEASED, end, 0);
    }
}
