package app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.geometry.Bounds;
import app.view.input.OverviewInputMode;
import org.junit.jupiter.api.Test;

class Graph2Test
{
  @Test
  void theOverviewShowsTheControlsGraphAndFitsItsContent() throws Throwable
  {
    CanvasLike control = new CanvasLike();
    control.setSize(400, 300);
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
    assertEquals(Math.min(190.0 / 1000, 90.0 / 400), overview.getZoom(), 1e-9);
  }
}
