/*
 * Lays out a group of nodes as one unit attached to a guide edge between two end nodes, then turns
 * that unit to stand perpendicular to the edge. createStep supplies a copier whose afterCopy
 * creates the guide edge and stores it in vertex, which later methods read; fixProxyEdges removes
 * it again. prepare centers root on the guide edge's midpoint, finalizeLayout records root's
 * offset from that midpoint and removes root, and reset puts root back at the new midpoint plus
 * that offset. finish resets edge paths and, when changed is set, bends group edges through a
 * point pushed out from each group's reference node.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Vector2D;
import app.layout.Graph;
import app.layout.GraphUtils;

import java.util.List;

class CurvedEdge extends NodePairLayout {
  /**
   * placeChildren hands this group edge cursors from the graph's nodes, and fixProxyEdges flushes
   * its pending work before the guide edge is removed.
   */
  private final NodeGroup painter;
  /**
   * May be null; when present, layout stores a value for the guide edge in it.
   */
  private final EdgeMap listener;
  private Edge vertex;
  /**
   * Taken from props.getSize() in the constructor and passed on to the copier in createStep.
   */
  private double spacing;
  /**
   * offsetX and offsetY start at 0, so a reset before finalizeLayout puts root exactly on the
   * midpoint.
   */
  private double offsetX;
  private double offsetY;

  private static final class VertexUpdater extends SpacedLayout {
    private final CurvedEdge owner;

    public VertexUpdater(CurvedEdge owner) {
      this.owner = owner;
    }

    @Override
    void afterCopy(BaseLayout layout, Graph graph, Graph other) {
      // The guide edge between the two end nodes is made after the copy; fixProxyEdges removes it.
      owner.vertex = graph.createEdge(owner.fromNode, owner.toNode);
    }
  }

  CurvedEdge(Node2 source, Node2 target, NodeList2 involved,
             Graph graph, Attribute props, EdgeMap placements) {
    super(source, target, involved, graph, props);
    listener = placements;
    spacing = props.getSize();
    painter = new NodeGroup(graph);
  }

  @Override
  public void layout(NodeGroup group) {
    // Computed before super.layout runs and before node is removed from the group.
    double extra = GeometryUtil.computeSpacing(context, layoutGraph, graph, false);
    super.layout(group);
    group.removeNodeAndEdges(root);
    if (listener != null) {
      // Example: root height 20, minimum size 5 and extra 8 give 20 + 2 * 8 = 36.
      listener.set(vertex, layoutGraph.getHeight(root) + 2 * Math.max(
          GeometryUtil.getMinimumSize(context), extra));
    }
  }

  @Override
  AbstractGraphCopier createStep() {
    VertexUpdater helper = new VertexUpdater(this);
    helper.setSpacing(spacing);
    helper.setComparator(AbstractGraphCopier.createComparator(this));
    return helper;
  }

  @Override
  public void fixProxyEdges() {
    painter.flushPending();
    layoutGraph.removeEdge(vertex);
  }

  @Override
  public void placeChildren() {
    int[] flags = Guard.getGuard();
    for (NodeIterator it = graph.nodeIterator(); it.hasMore(); ) {
      Node2 n = it.node();
      EdgeIterator ei = n.headCursor();
      painter.removeEdgesFrom(ei);
      it.advance(); if (flags == null) break;
    }
  }

  @Override
  public void reset(NodeGroup group) {
    group.unhide(root, true);
    Point target = computeMidpoint(layoutGraph, vertex);
    // Re-applies the offset recorded in finalizeLayout, so the node keeps the same displacement
    // from the edge midpoint after the edge ends move.
    layoutGraph.setCenter(root, target.getX() + offsetX, target.getY() + offsetY);
  }

  @Override
  public void finish(NodeGroup group) {
    super.finish(group);
    int[] flags = Guard.getGuard();
    outer:
    for (NodeIterator it = graph.nodeIterator(); it.hasMore(); ) {
      for (EdgeIterator ei = it.node().headCursor(); ei.hasMore(); ) {
        GraphUtils.resetPath(layoutGraph, ei.currentEdge(), true);
        ei.advance(); if (flags != null) {
          if (flags != null) continue;
          it.advance();
        }
        break outer;
      }
      it.advance(); if (flags != null) continue outer;
      break;
    }
    // Each edge keeps only the last point written, so for an edge in both lists the primaryPairs
    // pass, run second, decides.
    if (changed) {
      placeEdges(secondaryPairs);
      placeEdges(primaryPairs);
    }
  }

  private void placeEdges(List<Object> list) {
    int[] flags = Guard.getGuard();
    for (EdgeGroup p : (List<EdgeGroup>) (List) list) {
      // Groups whose owner is NOT_FOUND keep their current padding.
      if (NOT_FOUND.equals(p.getOwner())) continue;
      // The bend point is the average node position moved by 0.33 of the vector between the
      // reference node's center and that average; a distance of 3 between them gives a shift of
      // 0.99.
      Point avg = GeometryUtil.averagePosition(p.iterateNodes(), layoutGraph);
      Point center = layoutGraph.getCenter(p.getRefNode());
      Vector2D vec = new Vector2D(center, avg);
      vec.scale(0.33);
      avg = Vector2D.translate(avg, vec);
      EdgeIterator ei = p.getEdges();
      while (true) {
        if (ei.hasMore()) {
          Edge e = ei.currentEdge();
          // Clearing first leaves the computed point as the edge's only padding point.
          layoutGraph.getPadding(e).clear();
          layoutGraph.getPadding(e).addPoint(avg.getX(), avg.getY());
          ei.advance();
          if (flags == null) break;
          continue;
        }
        if (flags == null) return;
        break;
      }
    }
  }

  @Override
  public void prepare(NodeGroup group) {
    // The node is moved onto the midpoint only when both end nodes are in the graph.
    if (layoutGraph.contains(vertex.getSourceNode()) &&
        layoutGraph.contains(vertex.getTargetNode())) {
      group.unhide(root, true);
      layoutGraph.setCenter(root, computeMidpoint(layoutGraph, vertex));
    }
  }

  @Override
  public void finalizeLayout(NodeGroup group) {
    if (layoutGraph.contains(vertex.getSourceNode()) &&
        layoutGraph.contains(vertex.getTargetNode())) {
      Point current = layoutGraph.getCenter(root);
      Point target = computeMidpoint(layoutGraph, vertex);
      // Offset is current minus midpoint: root at (10,5) with midpoint (3,4) stores (7,1), and
      // reset later centers root at the new midpoint plus (7,1).
      offsetX = current.getX() - target.getX();
      offsetY = current.getY() - target.getY();
      group.removeNodeAndEdges(root);
    }
  }

  @Override
  protected void onLayoutComplete(NodeGroup group, Point anchor) {
    // The guide edge's source-to-target direction is turned perpendicular, and its angle to the x
    // axis becomes the rotation about anchor applied to this layout.
    Vector2D v = GeometryUtil.fromPoints(layoutGraph.getSourcePoint(vertex),
                                              layoutGraph.getTargetPoint(vertex));
    v = Vector2D.perpendicular(v);
    double angle = Vector2D.angleBetween(new Vector2D(1d, 0d), v);
    RotatedNode td = new RotatedNode();
    td.setAngle(angle);
    td.setPivot(anchor);
    td.layoutGraph(this);
  }

  /**
   * Point halfway along the straight segment. For example, (0,0) to (6,8) gives span 10, half 5,
   * result (3,4). If both ends coincide, span is 0 and the result is that shared point.
   */
  private static Point computeMidpoint(Graph graph, Edge edge) {
    Point src = graph.getSourcePoint(edge);
    Point tgt = graph.getTargetPoint(edge);
    double x1 = src.getX();
    double x2 = tgt.getX();
    double y1 = src.getY();
    double y2 = tgt.getY();
    double span = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    if (span == 0) {
      return new Point(x1, y1);
    }
    double half = span / 2;
    return new Point(x1 + half * (x2 - x1) / span, y1 + half * (y2 - y1) / span);
  }
}
