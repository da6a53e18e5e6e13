/*
 * Supplies snap points wrapping the bindings of one endpoint source, checked against the edge
 * graph found in the tool context.
 */
package app.view.input;

import app.binding.ControlFlags;
import app.binding.EdgeDirection;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import java.util.ArrayList;
import java.util.List;

class LeafItemCollector extends AreaSection {
  private final Endpoint graph;

  public LeafItemCollector(Endpoint graph) {
    this.graph = graph;
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected Iterable<SnapPoint> items(final ToolContext canvasContext) {
    List<SnapPoint> items = new ArrayList<>();
    final Graph canvasGraph = ControlFlags.findGraph(canvasContext);
    // Without a graph in the context edges can't be counted, so the result is an empty list rather
    // than every binding.
    if (canvasGraph != null ) {
      // only endpoints without any attached edges are collected
      for (Endpoint2 node : graph.getBindings()) {
        if (canvasGraph.getEdgesAt(node, EdgeDirection.ALL).size() == 0) {
          items.add(new ModelListItem(node));
        }
      }
    }
    return items;
  }

}
