package app.view.input;

import java.awt.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;
import app.geometry.AnchorLocation;
import app.geometry.GeoPoint;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointUtils;

/**
 * Drags the source (head) or target (tail) end of an edge. While dragged, the handle follows the
 * pointer; when the drag finishes over a node, the edge is reconnected to that node's port closest
 * to the pointer. A canceled drag leaves the edge as it was.
 */
public class EdgeEndHandle implements Handle {

  @Nullable
  private final Graph graph;
  @Nonnull
  private final Component2 edge;
  private final boolean sourceEnd;

  @Nullable
  private Graph activeGraph;
  @Nullable
  private GeoPoint location;
  private final Constraint mode = Constraint.DEFAULT;
  private final Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

  /**
   * @param graph the graph of the edge; when null it is found from the context of the drag
   * @param edge the edge whose end is dragged
   * @param sourceEnd true for the source end, false for the target end
   */
  public EdgeEndHandle(@Nullable Graph graph, @Nonnull Component2 edge, boolean sourceEnd) {
    this.graph = graph;
    this.edge = edge;
    this.sourceEnd = sourceEnd;
  }

  @Nonnull
  private Endpoint2 getPort() {
    return sourceEnd ? edge.getHead() : edge.getTail();
  }

  /**
   * The pointer location while dragged, else the location of the edge end's port.
   */
  @Override
  public final AnchorLocation getLayout() {
    // Outside a drag the location is recomputed from the port on each call.
    return location != null ? location : Point.vectorOf(ControlFlags.getPortLocation(getPort()));
  }

  @Override
  public void attach(@Nonnull ToolContext context) {
    // A graph given to the constructor wins; otherwise it is looked up per drag. A null result
    // makes the finish do nothing.
    activeGraph = graph != null ? graph : ControlFlags.findGraph(context);
    // location becomes non-null only here, which marks the handle as dragged.
    location = Point.vectorOf(ControlFlags.getPortLocation(getPort()));
  }

  @Override
  public void updateBounds(@Nonnull ToolContext context, @Nonnull Point firstPoint, @Nonnull Point eventPoint) {
    // Moves are ignored unless attach started a drag. The first point is not used: the handle sits
    // on the pointer.
    if (location != null)
      PointUtils.setLocation(location, eventPoint);
  }

  /**
   * Cancels the drag: the edge keeps its ports.
   */
  @Override
  public void attachBounds(@Nonnull ToolContext context, @Nonnull Point eventPoint) {
    // With both fields cleared, getLayout returns the port location again.
    location = null;
    activeGraph = null;
  }

  /**
   * Finishes the drag: over a node with ports, the edge end moves to the port closest to the point.
   */
  @Override
  public void transformBounds(@Nonnull ToolContext context, @Nonnull Point center, @Nonnull Point offset) {
    Graph g = activeGraph;
    // State is cleared before the reconnect, so a reconnect that throws still ends the drag.
    location = null;
    activeGraph = null;
    if (g == null)
      return;
    // Only offset serves as the drop point for the port search.
    Endpoint2 target = findPort(g, offset);
    // No node at the point, a node without ports, or the edge's current port leaves the edge
    // unchanged.
    if (target == null || target == getPort())
      return;
    // The other end keeps its port.
    if (sourceEnd)
      g.reconnectEdge(edge, target, edge.getTail());
    else
      g.reconnectEdge(edge, edge.getHead(), target);
  }

  // The port nearest to the point among the ports of the topmost node that holds the point.
  @Nullable
  private static Endpoint2 findPort(@Nonnull Graph graph, @Nonnull Point point) {
    Node2 hit = null;
    for (Node2 node : graph.getNodes()) {
      // containsPoint decides the hit; nodes later in getNodes replace earlier ones.
      if (Geometry.toRect(node.getPointView()).containsPoint(point))
        hit = node;
    }
    if (hit == null)
      return null;
    Endpoint2 best = null;
    double bestDistance = Double.POSITIVE_INFINITY;
    for (Endpoint2 port : hit.getBindings()) {
      double distance = ControlFlags.getPortLocation(port).distance(point);
      // Strictly less: of equally near ports, the first one found stays.
      if (distance < bestDistance) {
        bestDistance = distance;
        best = port;
      }
    }
    return best;
  }

  // The options CompositeQuery hands on: no caller shows what they do, so they change nothing.

  public final void setIncludeSelf(boolean value) {
  }

  public final void setMatchSubtree(boolean value) {
  }

  public final void setMatchParent(boolean value) {
  }

  public final void setWeight(double value) {
  }

  public final void setKind(@Nonnull PreviewMode value) {
  }

  @Override
  @Nonnull
  public final Cursor getCursor() {
    return cursor;
  }

  @Override
  public void handleHit(@Nonnull HitEvent hit) {}

  @Override
  @Nonnull
  public final Constraint getCursorItem() {
    return mode;
  }
}
