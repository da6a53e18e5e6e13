package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.GraphUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the copy of a node group as a star: the node with the most edges in the middle and the
 * other nodes, in the copy's order, on rings around it, each ring as full as the minimum distance
 * between the nodes allows. Nodes with the same group id (read from the original graph under
 * {@link #HUB_KEY}) stay next to each other.
 */
class Container2 extends AbstractGraphCopier {
  /** Key of the group id (an int) of each original node, set on the original graph around the copy. */
  static final Object HUB_KEY = "Container2.GROUP_ID_DPKEY";

  private double minimumDistance;
  private double spacing;
  private Reader groupIds;

  /** The least distance between the boxes of two nodes on a ring. */
  void setMinimumDistance(double minimumDistance) {
    this.minimumDistance = minimumDistance;
  }

  /** The least distance between the middle node and the first ring. */
  void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  @Override
  void beforeCopy(BaseLayout l, Graph ctx) {
    groupIds = ctx.getDataProvider(HUB_KEY);
  }

  @Override
  protected void prepare(Graph g) {
    // Without nodes there is no center to place.
    if (g.isEmpty())
      return;
    Node2 center = null;
    List<Node2> others = new ArrayList<>();
    for (NodeIterator it = g.nodeIterator(); it.hasMore(); it.advance()) {
      Node2 n = it.current2();
      // Strictly greater: on equal degrees the first node in the copy's order stays the center.
      if (center == null || n.degree() > center.degree())
        center = n;
    }
    double size = 0;
    for (NodeIterator it = g.nodeIterator(); it.hasMore(); it.advance()) {
      Node2 n = it.current2();
      if (n != center) {
        others.add(n);
        size = Math.max(size, GeometryUtil.distanceFromCenter(g, n));
      }
    }
    // List.sort is stable, so nodes with the same group id keep the copy's order.
    if (groupIds != null)
      others.sort((a, b) -> Integer.compare(groupIds.readInt(originalOf(a)), groupIds.readInt(originalOf(b))));
    g.setCenter(center, 0, 0);
    // Each node takes an arc of its diagonal plus the minimum distance; the rings lie that far apart.
    double step = size + minimumDistance;
    // The first ring clears half the center node, the larger gap and half the largest other node.
    double radius = GeometryUtil.distanceFromCenter(g, center) * 0.5 + Math.max(spacing, minimumDistance) + size * 0.5;
    int placed = 0;
    while (placed < others.size()) {
      // Example: radius 100, step 50 gives 12 nodes (2π·100/50 ≈ 12.6). At least 1, so a ring too
      // small for one node still advances the loop.
      int count = Math.max(1, Math.min(others.size() - placed, (int) (2 * Math.PI * radius / step)));
      for (int i = 0; i < count; i++) {
        double angle = 2 * Math.PI * i / count;
        g.setCenter(others.get(placed + i), radius * Math.cos(angle), radius * Math.sin(angle));
      }
      placed += count;
      radius += step;
    }
    GraphUtils.resetPaths(g, true);
  }
}
