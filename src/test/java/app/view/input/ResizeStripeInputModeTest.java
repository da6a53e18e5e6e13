package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.binding.GraphContext;
import app.binding.LabelBuilder;
import app.binding.Lookup;
import app.binding.Path;
import app.binding.ShapeNodeData;
import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.style.node.FlowDirection;
import app.util.QueryIterable;
import app.view.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

/** The stripe resize mode finds the border between two columns of a table node under the pointer. */
class ResizeStripeInputModeTest {

    static void send(Canvas canvas, int id, Point world, int modifiers) {
        final JComponent c = canvas.getCanvasComponent();
        final Point view = canvas.toViewCoordinates(world);
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, (int) view.x, (int) view.y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void aColumnBorderUnderThePointerArmsTheResize() {
        final ShapeNodeData table = new ShapeNodeData();
        // Two columns, 80 and 50 wide, and one row of 60. Together they fill the 130 by 60 node at
        // (100,100), so the column border lies at x = 180.
        final LabelBuilder first = table.addBuilder(null, 80, -1, null, null, null, -1);
        final LabelBuilder second = table.addBuilder(null, 50, -1, null, null, null, -1);
        table.addRow(null, 60, -1, null, null, null, -1);
        final Path node = new Path();
        node.setGraphModel(new Bounds(100, 100, 130, 60));
        final CellIterable cells = new CellIterable(table, FlowDirection.COLUMNS_FIRST);
        // The node's lookup answers the table and its cells and nothing else.
        node.setParent(new Lookup() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T lookup(Class<T> type) {
                return type == GraphContext.class ? (T) table : type == CellIterable.class ? (T) cells : null;
            }
        });
        // The parent mode hands out an observer that reports the node at every location. The
        // resize mode finds the table only through it.
        final FeatureFlags parent = new FeatureFlags() {
            @Override
            protected Object getService(Class type) {
                return type == NodeObserver.class ? (NodeObserver) (ctx, location) -> QueryIterable.of(node) : null;
            }
        };
        final ResizeStripeInputMode resize = new ResizeStripeInputMode();
        parent.addInputMode(resize);
        final Canvas canvas = new Canvas();
        canvas.setSize(400, 300);
        canvas.setCurrentInputMode(parent);

        // Over the border between the columns the mode asks for its column resize cursor; off the
        // border it clears it again.
        send(canvas, MouseEvent.MOUSE_MOVED, new Point(180, 130), 0);
        // (180,130) lies on the column border.
        assertEquals(resize.getStripeCursor(), resize.getCursorSink().getCursor());
        send(canvas, MouseEvent.MOUSE_MOVED, new Point(130, 130), 0);
        // (130,130) lies inside the first column, away from any border.
        assertNull(resize.getCursorSink().getCursor());

        // The drag resizes the stripes of a table node of the model graph only; without a licence
        // key the model graph holds no node, so the table keeps its widths.
        final int b1 = InputEvent.BUTTON1_DOWN_MASK;
        // Back onto the border so the press arms the resize.
        send(canvas, MouseEvent.MOUSE_MOVED, new Point(180, 130), 0);
        send(canvas, MouseEvent.MOUSE_PRESSED, new Point(180, 130), b1);
        send(canvas, MouseEvent.MOUSE_DRAGGED, new Point(200, 130), b1);
        send(canvas, MouseEvent.MOUSE_RELEASED, new Point(200, 130), 0);
        assertEquals(80, first.getWidth());
        assertEquals(50, second.getWidth());
    }
}
