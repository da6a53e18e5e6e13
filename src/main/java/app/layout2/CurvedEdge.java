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

/**
 * Lays out the nodes of one bucket that sit between fromNode and toNode, using the edge between
 * those two nodes (vertex) as its guide line.
 */
class CurvedEdge extends NodePairLayout {
  private final NodeGroup painter;
  private final EdgeMap listener;
  private Edge vertex;
  private double spacing;
  private double offsetX;
  private double offsetY;

  private static final class VertexUpdater extends SpacedLayout {
    private final CurvedEdge owner;

    public VertexUpdater(CurvedEdge owner) {
      this.owner = owner;
    }

    @Override
    void update(BaseLayout layout, Graph graph, Graph other) {
      // The edge is looked up again on every update, so vertex always refers to the edge in the
      // graph passed to this update.
      owner.vertex = graph.findEdge(owner.fromNode, owner.toNode);
    }
  }

  CurvedEdge(Node2 source, Node2 target, NodeList2 involved,
             Graph graph, Attribute props, EdgeMap placements) {
    super(source, target, involved, graph, props);
    listener = placements;
    spacing = props.getSpacing();
    painter = new NodeGroup(graph);
  }

  @Override
  public void addNodes(NodeGroup group) {
    // Computed before super.addNodes runs and before node is removed from the group.
    double extra = GeometryUtil.computeSpacing(context, graph, nodes, false);
    super.addNodes(group);
    group.removeNodeAndEdges(node);
    if (listener != null) {
      // Stores node height plus the larger of the minimum size and extra on each side. For
      // example, height 30, minimum 10 and extra 4 store 30 + 2*10 = 50.
      listener.set(vertex, graph.getHeight(node) + 2 * Math.max(
          GeometryUtil.getMinimumSize(context), extra));
    }
  }

  @Override
  AbstractGraphCopier createHelper() {
    VertexUpdater helper = new VertexUpdater(this);
    helper.setSpacing(spacing);
    helper.setHelper(AbstractGraphCopier.copyOf(this));
    return helper;
  }

  @Override
  public void release() {
    painter.flushPending();
    graph.removeEdge(vertex);
  }

  @Override
  public void collectNodes() {
    int[] flags = Guard.getGuard();
    for (NodeIterator it = nodes.nodeIterator(); it.hasMore(); ) {
      Node2 n = it.node();
      EdgeIterator ei = n.headCursor();
      painter.removeEdgesFrom(ei);
      it.advance(); if (flags == null) break;
    }
  }

  @Override
  public void repositionNodes(NodeGroup group) {
    group.restoreNode(node, true);
    Point target = computeMidpoint(graph, vertex);
    // Re-applies the offset recorded in finalizeNodes, so the node keeps the same displacement
    // from the edge midpoint after the edge ends move.
    graph.setCenter(node, target.getX() + offsetX, target.getY() + offsetY);
  }

  @Override
  public void finishLayout(NodeGroup group) {
    super.finishLayout(group);
    int[] flags = Guard.getGuard();
    outer:
    for (NodeIterator it = nodes.nodeIterator(); it.hasMore(); ) {
      for (EdgeIterator ei = it.node().headCursor(); ei.hasMore(); ) {
        GraphUtils.markEdge(graph, ei.currentEdge(), true);
        ei.advance(); if (flags != null) {
          if (flags != null) continue;
          it.advance();
        }
        break outer;
      }
      it.advance(); if (flags != null) continue outer;
      break;
    }
    if (pairsEnabled) {
      // Both passes write the padding point of their edges. For an edge in both lists, the primary
      // value is the one that stays.
      placeEdges(secondaryPairs);
      placeEdges(primaryPairs);
    }
  }

  private void placeEdges(List<Object> list) {
    int[] flags = Guard.getGuard();
    for (EdgeGroup p : (List<EdgeGroup>) (List) list) {
      // Groups whose owner equals kind keep their current padding.
      if (kind.equals(p.getOwner())) continue;
      Point avg = GeometryUtil.averagePosition(p.iterateNodes(), graph);
      Point center = graph.getCenter(p.getRefNode());
      Vector2D vec = new Vector2D(center, avg);
      // Pushes the average point a third further away from the reference node. For example, center
      // (0,0) and average (30,0) give (39.9,0).
      vec.scale(0.33);
      avg = Vector2D.translate(avg, vec);
      EdgeIterator ei = p.getEdges();
      while (true) {
        if (ei.hasMore()) {
          Edge e = ei.currentEdge();
          graph.getPadding(e).set(avg.getX(), avg.getY());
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
  public void prepareNodes(NodeGroup group) {
    // The node is moved onto the midpoint only when both end nodes report ports.
    if (graph.getPorts(vertex.getSourceNode()) &&
        graph.getPorts(vertex.getTargetNode())) {
      group.restoreNode(node, true);
      graph.setCenter(node, computeMidpoint(graph, vertex));
    }
  }

  @Override
  public void finalizeNodes(NodeGroup group) {
    if (graph.getPorts(vertex.getSourceNode()) &&
        graph.getPorts(vertex.getTargetNode())) {
      Point current = graph.getCenter(node);
      Point target = computeMidpoint(graph, vertex);
      // Offset is the current center minus the midpoint. For example, center (60,40) and midpoint
      // (50,40) give (10,0).
      offsetX = current.getX() - target.getX();
      offsetY = current.getY() - target.getY();
      group.removeNodeAndEdges(node);
    }
  }

  @Override
  protected void positionNode(NodeGroup group, Point anchor) {
    Vector2D v = GeometryUtil.fromPoints(graph.getSourcePoint(vertex),
                                              graph.getTargetPoint(vertex));
    // The node is turned across the edge: the angle is measured from the x axis to the edge's
    // perpendicular.
    v = Vector2D.perpendicular(v);
    double angle = Vector2D.angleBetween(new Vector2D(1d, 0d), v);
    NodeStyle td = new NodeStyle();
    td.setAngle(angle);
    td.setPivot(anchor);
    td.attach(this);
  }

  /**
   * Point halfway along the straight segment. For example, (0,0) to (6,8) gives span 10, half 5,
   * result (3,4). If both ends coincide, span is 0 and the coordinates are NaN.
   */
  private static Point computeMidpoint(Graph graph, Edge edge) {
    Point src = graph.getSourcePoint(edge);
    Point tgt = graph.getTargetPoint(edge);
    double x1 = src.getX();
    double x2 = tgt.getX();
    double y1 = src.getY();
    double y2 = tgt.getY();
    double span = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    double half = span / 2;
    return new Point(x1 + half * (x2 - x1) / span, y1 + half * (y2 - y1) / span);
  }
}
