/*
 * Lays out a star-like node list around a hub. The first node with degree above one is taken out
 * of the list, and the others can be grouped by the value found on their edge to the hub. When
 * groups exist, placeChildren adds a temporary center node linked like the root, and
 * SubtreeLayoutHook includes it in the copy. finish then bends each grouped node's hub edge
 * through a point near its group's average position and removes the center node. The pending list
 * of ValueGroup entries is shared by all these stages.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.graph2.Vector2D;
import app.layout.Graph;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

class RadialTreeLayout2 extends BaseLayout {
  private Node2 centerNode;
  private final Node2 hubNode;
  private final Attribute context2;
  private static final double SNAP_DISTANCE = 10.0;
  private static final double SHRINK_FACTOR = 0.25;

  RadialTreeLayout2(NodeList2 nodes, Graph g, Attribute config) {
    super(nodes, g);
    context2 = config;
    hubNode = findHubNode();
    nodes.remove(hubNode);
    groupNodes();
    // changed reports whether any grouping survived.
    changed = !pending.isEmpty();
  }

  /**
   * Grouping is kept only if some value other than NOT_FOUND is shared by at least two nodes;
   * otherwise pending is cleared. With two or more groups, they are sorted by size, largest first,
   * and the node list is reordered so each group's nodes sit together in that order.
   */
  private void groupNodes() {
    int[] flgs = Guard.getGuard();
    if (!hasFilters())
      return;
    boolean found = false;
    HashMap<Object, ValueGroup> groups = new HashMap<Object, ValueGroup>();
    NodeIterator iter = graph.iterator4();
    while (true) {
      if (iter.hasMore()) {
        Node2 u = iter.current2();
        Edge e = hubNode.findEntry(u);
        if (flgs == null)
          break;
        // The edge's direction relative to the hub is passed along with it.
        Object value = findValue(e, e.source() == hubNode);
        if (!groups.containsKey(value)) {
          ValueGroup eu = new ValueGroup(value, u);
          groups.put(value, eu);
          pending.add(eu);
        } else {
          groups.get(value).add(u);
          if (value != NOT_FOUND)
            found = true;
        }
        iter.advance();
        if (flgs != null)
          continue;
      }
      if (!found) {
        pending.clear();
        if (flgs != null)
          return;
      }
      break;
    }
    if (pending.size() > 1) {
      Sorting.sortListWith(pending, new GroupWeightComparator());
      NodeMap nmap = Factory.createSourceReadable();
      for (int i = 0; i < pending.size(); i++) {
        ValueGroup eu = (ValueGroup)pending.get(i);
        if (flgs == null)
          return;
        NodeIterator iter2 = eu.getNodes();
        while (iter2.hasMore()) {
          // Each node gets its group's index in the sorted pending list as its rank.
          nmap.set(iter2.current2(), i);
          iter2.advance();
          if (flgs == null)
            break;
        }
        if (flgs == null)
          break;
      }
      Sorting.sortListWith(graph, new RankComparator(nmap));
    }
  }

  /**
   * Returns the first node in list order with more than one edge, or null when there is none.
   */
  private Node2 findHubNode() {
    int[] flgs = Guard.getGuard();
    NodeIterator iter = graph.iterator4();
    while (iter.hasMore()) {
      Node2 wgt = iter.current2();
      if (wgt.degree() > 1)
        return wgt;
      iter.advance();
      if (flgs == null)
        break;
    }
    return null;
  }

  @Override
  AbstractGraphCopier createStep() {
    SubtreeLayoutHook hook = new SubtreeLayoutHook(this);
    hook.setMinimumDistance(GeometryUtil.getMinimumSize(context2));
    hook.setComparator(AbstractGraphCopier.createComparator(this));
    return hook;
  }

  @Override
  public void placeChildren() {
    int[] flags = Guard.getGuard();
    super.placeChildren();
    // The center node is created only when groups exist and edges is set.
    if (!(pending.isEmpty() || edges == null))
      centerNode = createNode(graph.first());
    else
      return;
    EdgeIterator iter = edges.edges();
    do {
      if (!iter.hasMore())
        break;
      Edge e = iter.currentEdge();
      Node2 u = (Node2) tree.read(e);
      // Edges leaving root become edges into the center node, and all others become edges out of
      // it, joined to the node that tree gives for the edge.
      if (e.source() == root) {
        context.createEdge(u, centerNode);
        if (flags == null)
          context.createEdge(centerNode, u);
      } else {
        context.createEdge(centerNode, u);
      }
      iter.advance();
    } while (flags != null);
  }

  @Override
  public void finish(NodeGroup rects) {
    int[] flgs = Guard.getGuard();
    super.finish(rects);
    if (centerNode != null)
      ;
    else
      return;
    Point a = context.getCenter(centerNode);
    for (ValueGroup e : (List<ValueGroup>) (List) pending) {
      if (flgs == null)
        return;
      Object lab = e.getKey();
      if (lab == NOT_FOUND)
        continue;
      Point b = GeometryUtil.averagePosition(e.getNodes(), context);
      double sep = a.distanceTo(b);
      // Group points closer than SNAP_DISTANCE stay where they are. Farther ones are shifted along
      // the vector built from a and b by a quarter of the distance, so at 40 units the shift is
      // 10.
      if (sep > SNAP_DISTANCE) {
        Vector2D dir = new Vector2D(a, b);
        dir.normalize();
        dir.scale(sep * SHRINK_FACTOR);
        b = Vector2D.translate(b, dir);
      }
      NodeIterator iter2 = e.getNodes();
      while (iter2.hasMore()) {
        Node2 w = iter2.current2();
        Edge f = w.findEntry(hubNode);
        // The group point is added to the padding of the member's edge to the hub.
        context.getPadding((Object) f).addPoint(b.getX(), b.getY());
        iter2.advance();
        if (flgs != null)
          continue;
        break;
      }
    }
    // The center node serves only this layout pass and is removed from the context here.
    context.removeNode(centerNode);
  }

  private static final class RankComparator
      implements Comparator<Object> {
    private final NodeMap rankMap;

    public RankComparator(NodeMap rnks) {
      rankMap = rnks;
    }

    @Override
    public final int compare(Object a, Object b) {
      int rank1 = rankMap.readInt(a);
      int rank2 = rankMap.readInt(b);
      return Sorting.compareInts(rank1, rank2);
    }
  }

  /**
   * Orders ValueGroups by descending size, treating the NOT_FOUND group as empty so it sorts after
   * every group with a real key.
   */
  private static final class GroupWeightComparator
      implements Comparator<Object> {

    public GroupWeightComparator() {
    }

    @Override
    public final int compare(Object v1, Object v2) {
      ValueGroup pp1 = (ValueGroup)v1;
      ValueGroup pp2 = (ValueGroup)v2;
      int w1 = pp1.getKey() == NOT_FOUND ? 0 : pp1.size();
      int w2 = pp2.getKey() == NOT_FOUND ? 0 : pp2.size();
      return -Sorting.compareInts(w1, w2);
    }
  }

  /**
   * Hook for the copy step. beforeCopy puts the center node back into the node list so it is
   * copied and laid out with the rest, and registers HUB_KEY before the superclass hook runs;
   * afterCopy removes HUB_KEY again.
   */
  private static class SubtreeLayoutHook extends Container2 {
    private final RadialTreeLayout2 owner;

    @Override
    void afterCopy(BaseLayout l, Graph ctx, Graph cl) {
      super.afterCopy(l, ctx, cl);
      if (ctx.getDataProvider(Container2.HUB_KEY) != null)
        ctx.removeDataProvider(Container2.HUB_KEY);
    }

    @Override
    void beforeCopy(BaseLayout l, Graph ctx) {
      if (owner.centerNode != null)
        owner.graph.add(owner.centerNode);
      Reader rd = GeometryUtil.resolveNodeMapping(l);
      if (rd != null)
        ctx.addDataProvider(Container2.HUB_KEY, rd);
      super.beforeCopy(l, ctx);
    }

    SubtreeLayoutHook(RadialTreeLayout2 sg) {
      owner = sg;
    }
  }

}
