package app.view;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.geometry.Bounds;
import app.geometry.Point;
import app.view.input.OverviewInputMode;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class Graph2Test
{
  @Test
  void theOverviewShowsTheControlsGraphAndFitsItsContent() throws Throwable
  {
    onEventThread(() -> {
      CanvasLike control = new CanvasLike();
      control.setSize(400, 300);
      // The overview takes its graph from the control it watches.
      Graph2 overview = new Graph2(control);
      overview.setSize(200, 100);
      overview.doLayout();
      OverviewInputMode mode = overview.getActiveMode();
      assertNotNull(mode);
      assertSame(control, mode.getClientCanvas());
      assertSame(control.getGraph(), overview.getGraph());
      assertNotNull(overview.getModel());

      // the content of the control, fitted into the overview less its insets of 5
      control.setContentBounds(new Bounds(0, 0, 1000, 400));
      // The height limits: 190 / 1000 = 0.19 is less than 90 / 400 = 0.225, so the zoom is 0.19.
      assertEquals(Math.min(190.0 / 1000, 90.0 / 400), overview.getZoom(), 1e-9);
    });
  }

  @Test
  void draggingTheViewportInTheOverviewPansTheControl() throws Throwable
  {
    onEventThread(() -> {
      CanvasLike control = new CanvasLike();
      control.setSize(400, 300);
      control.doLayout();
      Graph2 overview = new Graph2(control);
      overview.setSize(200, 100);
      overview.doLayout();
      // the overview follows the control's view as it zooms and scrolls
      control.setContentBounds(new Bounds(0, 0, 1000, 400));
      control.setZoom(2);
      control.setCenter(new Point(300, 200));

      // a drag from the center of the viewport drawn in the overview moves the control's center by
      // the same distance in the world
      Point from = overview.toViewCoordinates(control.getCenter());
      Point to = overview.toViewCoordinates(new Point(350, 220));
      JComponent c = overview.getCanvasComponent();
      // the move mode of the overview starts with CTRL held
      int ctrl = InputEvent.CTRL_DOWN_MASK;
      // A move comes first so the mode has a hover location before the press.
      send(c, MouseEvent.MOUSE_MOVED, from, ctrl);
      send(c, MouseEvent.MOUSE_PRESSED, from, ctrl | InputEvent.BUTTON1_DOWN_MASK);
      send(c, MouseEvent.MOUSE_DRAGGED, to, ctrl | InputEvent.BUTTON1_DOWN_MASK);
      send(c, MouseEvent.MOUSE_RELEASED, to, ctrl);
      Point center = control.getCenter();
      // Event coordinates are rounded to whole overview pixels, each 1 / zoom world units, hence
      // the tolerance.
      assertEquals(350, center.x, 1.0 / overview.getZoom());
      assertEquals(220, center.y, 1.0 / overview.getZoom());
    });
  }

  @Test
  void anOverviewThatLetGoOfItsControlIsNoLongerCalledByIt() throws Throwable
  {
    onEventThread(() -> {
      CanvasLike control = new CanvasLike();
      control.setSize(800, 600);
      Graph2 overview = new Graph2(control);
      overview.setSize(200, 150);
      overview.doLayout();
      // Taking the input mode away must detach the overview from the control.
      overview.setInputMode(null);
      // the listeners are removed by chains made again with the same owner and key
      assertDoesNotThrow(() -> control.setZoom(3));
    });
  }

  /**
   * Runs body on the event thread. The canvases' Swing timers act there: the overview's refresh
   * timer refits the overview, and the auto-drag band's timer scrolls the view every 100 ms of a
   * drag; driven from the test thread, a slow run let a tick interleave (a refit with stale
   * content, a scroll mid-gesture).
   */
  static void onEventThread(Executable body) throws Throwable
  {
    // Keeps a failure inside the event thread so the original error is rethrown here, not wrapped
    // by invokeAndWait.
    Throwable[] failure = new Throwable[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        body.execute();
      } catch (Throwable t) {
        failure[0] = t;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  static void send(JComponent c, int id, Point view, int modifiers)
  {
    // View coordinates are rounded to whole pixels; every event carries click count 1 and BUTTON1.
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, (int) Math.round(view.x), (int) Math.round(view.y), 1, false, MouseEvent.BUTTON1));
  }
}
