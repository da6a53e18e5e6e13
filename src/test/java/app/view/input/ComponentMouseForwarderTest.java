package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.view.Canvas;
import app.view.KindHolder;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

class ComponentMouseForwarderTest {

    @Test
    void eachPointerEventOfTheCanvasIsForwardedOnce() {
        final Canvas canvas = new Canvas();
        canvas.setSize(200, 100);
        final List<Integer> forwarded = new ArrayList<>();
        // The override records what reaches the mode instead of passing it on.
        canvas.setCurrentInputMode(new ComponentMouseForwarder() {
            @Override
            protected void processMouseEvent(final KindHolder e) {
                forwarded.add(e.getSourceEvent().getID());
            }
        });
        final JComponent c = canvas.getCanvasComponent();
        // One move event must arrive exactly once; a second entry would mean the mode hears each
        // event twice.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 50, 50, 0, false, MouseEvent.NOBUTTON));
        assertEquals(List.of(MouseEvent.MOUSE_MOVED), forwarded);
    }
}
