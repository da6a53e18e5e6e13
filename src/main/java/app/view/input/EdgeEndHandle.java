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
  private Constraint mode = Constraint.DEFAULT;
  private Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  private boolean includeSelf = true;
  private boolean matchSubtree = true;
  private boolean matchParent = true;
  private double weight;
  private PreviewMode kind = PreviewMode.DUMMY;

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
    return location != null ? location : Point.vectorOf(ControlFlags.getPortLocation(getPort()));
  }

  @Override
  public void attach(@Nonnull ToolContext context) {
    activeGraph = graph != null ? graph : ControlFlags.findGraph(context);
    location = Point.vectorOf(ControlFlags.getPortLocation(getPort()));
  }

  @Override
  public void updateBounds(@Nonnull ToolContext context, @Nonnull Point firstPoint, @Nonnull Point eventPoint) {
    if (location != null && kind != PreviewMode.NONE)
      PointUtils.setLocation(location, eventPoint);
  }

  /**
   * Cancels the drag: the edge keeps its ports.
   */
  @Override
  public void attachBounds(@Nonnull ToolContext context, @Nonnull Point eventPoint) {
    location = null;
    activeGraph = null;
  }

  /**
   * Finishes the drag: over a node with ports, the edge end moves to the port closest to the point.
   */
  @Override
  public void transformBounds(@Nonnull ToolContext context, @Nonnull Point center, @Nonnull Point offset) {
    Graph g = activeGraph;
    location = null;
    activeGraph = null;
    if (g == null)
      return;
    Endpoint2 target = findPort(g, center);
    if (target == null || target == getPort())
      return;
    if (sourceEnd)
      g.reconnectEdge(edge, target, edge.getTail());
    else
      g.reconnectEdge(edge, edge.getHead(), target);
  }

  // The port nearest to the point among the ports of the topmost node that holds the point and may
  // take the end (an enclosing node when the topmost has none and matchParent is set); over no
  // node, the nearest port within the snap distance (weight). The node at the other end takes it
  // only with includeSelf; another port of the end's own node only with matchSubtree.
  @Nullable
  private Endpoint2 findPort(@Nonnull Graph graph, @Nonnull Point point) {
    Endpoint2 other = sourceEnd ? edge.getTail() : edge.getHead();
    Endpoint2 best = null;
    boolean overNode = false;
    java.util.List<Node2> nodes = new java.util.ArrayList<Node2>();
    for (Node2 node : graph.getNodes())
      nodes.add(node);
    for (int i = nodes.size() - 1; i >= 0 && best == null; i--) {
      Node2 node = nodes.get(i);
      if (!Geometry.toRect(node.getPointView()).containsPoint(point))
        continue;
      if (overNode && !matchParent)
        break;
      overNode = true;
      best = nearestPort(node, point, Double.POSITIVE_INFINITY, other);
    }
    if (best == null && !overNode) {
      double bestDistance = weight;
      for (Node2 node : nodes) {
        Endpoint2 port = nearestPort(node, point, bestDistance, other);
        if (port != null) {
          bestDistance = ControlFlags.getPortLocation(port).distance(point);
          best = port;
        }
      }
    }
    return best;
  }

  @Nullable
  private Endpoint2 nearestPort(@Nonnull Node2 node, @Nonnull Point point, double maxDistance, @Nullable Endpoint2 other) {
    if (!includeSelf && other != null && other.getOwner() == node)
      return null;
    if (!matchSubtree && getPort().getOwner() == node)
      return null;
    Endpoint2 best = null;
    double bestDistance = maxDistance;
    for (Endpoint2 port : node.getBindings()) {
      double distance = ControlFlags.getPortLocation(port).distance(point);
      if (distance <= bestDistance) {
        bestDistance = distance;
        best = port;
      }
    }
    return best;
  }

  /** Whether the node at the edge's other end may take this end (a self-loop). */
  public final void setIncludeSelf(boolean value) {
    this.includeSelf = value;
  }

  /** Whether another port of the node the end is at now may take it. */
  public final void setMatchSubtree(boolean value) {
    this.matchSubtree = value;
  }

  /** Whether an enclosing node under the pointer may take the end when the topmost has no port. */
  public final void setMatchParent(boolean value) {
    this.matchParent = value;
  }

  /** The snap distance: over no node, a port this near the pointer takes the end. */
  public final void setWeight(double value) {
    this.weight = value;
  }

  /** Whether the handle follows the pointer while dragged (DUMMY) or stays at the port (NONE). */
  public final void setKind(@Nonnull PreviewMode value) {
    this.kind = value;
  }

  @Override
  @Nonnull
  public final Cursor getCursor() {
    return cursor;
  }

  public final void setCursor(@Nonnull Cursor value) {
    this.cursor = value;
  }

  @Override
  public void handleHit(@Nonnull HitEvent hit) {}

  @Override
  @Nonnull
  public final Constraint getCursorItem() {
    return mode;
  }

  public final void setMode(@Nonnull Constraint mode) {
    this.mode = mode;
  }
}
