/*
 * Checks CanvasLike. A node created through its graph yields no items, no canvas object and no
 * hit, as the test name puts it, without a licence. Setting a different graph creates a new
 * element model and notifies the graph listeners once for each actual change.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.DefaultGraphContext;
import app.binding.Graph;
import app.geometry.Bounds;
import app.geometry.Point;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CanvasLikeTest
{
  @Test
  void withoutALicenceTheShownGraphTakesNoNodeAndTheControlShowsNone()
  {
    CanvasLike control = new CanvasLike();
    Object node = control.getGraph().createNode(new Bounds(0, 0, 30, 30));
    assertTrue(control.getItems().isEmpty());
    assertNull(control.getCanvasObject(node));
    // The point (15, 15) lies inside the 30 by 30 node, yet locate finds nothing.
    assertTrue(!control.locate(new Point(15, 15)).iterator().hasNext());
  }

  @Test
  void anotherGraphGetsANewSelectionAndTheGraphListenersAreTold()
  {
    CanvasLike control = new CanvasLike();
    Object oldSelection = control.getElementModel();
    List<Graph> told = new ArrayList<>();
    control.addGraphListener((sender, event) -> told.add(event.getValue()));
    Graph other = new DefaultGraphContext();
    control.setGraph(other);
    // Setting the same graph a second time must not notify, so only one event is logged.
    control.setGraph(other);
    assertEquals(List.of(other), told);
    assertNotSame(oldSelection, control.getElementModel());
  }
}
