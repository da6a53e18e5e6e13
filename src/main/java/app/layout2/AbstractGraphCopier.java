/*
 * Runs a layout step on a private copy of a node list. layoutGraph builds a LayeredGraphImpl with
 * one node per listed node and one edge per edge between listed nodes, and keeps two-way maps
 * between originals and copies. It then lets the subclass's prepare work on the copy and writes
 * sizes, centers and edge routes back onto the context graph. beforeCopy and afterCopy are hooks
 * around that run. The maps are rebuilt on every non-empty run, so copyOf and its siblings answer
 * null before the first run and describe the latest run afterwards.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Factory;
import app.graph2.Reader;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;

import java.util.Comparator;

abstract class AbstractGraphCopier {
  private NodeMap nodeCopies;
  private NodeMap nodeOriginals;
  private EdgeMap edgeCopies;
  private EdgeMap edgeOriginals;
  /**
   * Optional order for the copy's nodes; it is installed on the copy only when non-null.
   */
  private Comparator<Object> comparator;

  public Comparator<Object> getComparator() {
    return comparator;
  }

  public void setComparator(Comparator<Object> c) {
    comparator = c;
  }

  /**
   * Builds a chain of comparators that starts from a CacheItem over the context graph, each later
   * stage wrapping the one before it. A node type stage is added only when the context provides
   * nodeTypeKey data, and an ItemBuilder stage only when the layout has pending groups. The
   * outermost stage is returned.
   */
  static final Comparator<Object> createComparator(BaseLayout l) {
    Graph ctx = l.context;
    Box item = new CacheItem(ctx);
    Reader typeKey = ctx.getDataProvider(FilterMode.nodeTypeKey);
    if (typeKey != null) {
      NodeTypeComparator typeComparator = new NodeTypeComparator(ctx, typeKey);
      typeComparator.wrap(item);
      item = typeComparator;
    }
    if (!l.pending.isEmpty()) {
      ItemBuilder rs = new ItemBuilder(l);
      rs.wrap(item);
      item = rs;
    }
    return item;
  }

  public void layoutGraph(BaseLayout l) {
    // An empty list leaves the maps from the previous run in place and calls neither hook.
    if (l.graph.isEmpty())
      return;
    Graph ctx = l.context;
    // beforeCopy runs before buildCopy reads the node list and the context's data providers, so a
    // subclass can still change them.
    beforeCopy(l, ctx);
    // Fresh maps for each run; they must exist before buildCopy, which fills them.
    nodeCopies = Factory.createSourceReadable();
    nodeOriginals = Factory.createSourceReadable();
    edgeCopies = Factory.createSourceProperty();
    edgeOriginals = Factory.createSourceProperty();
    LayeredGraphImpl gg = buildCopy(l.graph, ctx);
    if (comparator != null)
      gg.setComparator(new MappedComparator(this, comparator));
    prepare(gg);
    copyGraph(gg, ctx);
    afterCopy(l, ctx, gg);
  }

  private void copyGraph(Graph gg, Graph ctx) {
    int[] flags = Guard.getGuard();
    NodeIterator iter = gg.nodeIterator();
    Graph edgeSource = gg;
    while (iter.hasMore()) {
      Node2 v = iter.current2();
      Node2 cv = originalOf(v);
      // Each copy's size and center are written onto the original it was made from.
      ctx.setSize(cv, gg.getSize(v));
      if (flags == null) {
        edgeSource = ctx;
        break;
      }
      ctx.setCenter(cv, gg.getCenter(v));
      iter.advance();
    }
    // Routes are written per edge of the copy, so original edges that were not copied keep their
    // routes.
    EdgeIterator iter2 = edgeSource.edgeIterator();
    while (iter2.hasMore()) {
      Edge e = iter2.currentEdge();
      ctx.setRoute(originalOfEdge(e), gg.getRoute(e));
      iter2.advance();
      if (flags == null)
        break;
    }
  }

  Node2 copyOf(Node2 v) {
    return nodeCopies == null ? null : (Node2) nodeCopies.read(v);
  }

  Node2 originalOf(Node2 v) {
    return nodeOriginals == null ? null : (Node2) nodeOriginals.read(v);
  }

  Edge copyOfEdge(Edge e) {
    return edgeCopies == null ? null : (Edge) edgeCopies.read(e);
  }

  Edge originalOfEdge(Edge e) {
    return edgeOriginals == null ? null : (Edge) edgeOriginals.read(e);
  }

  protected abstract void prepare(Graph g);

  void beforeCopy(BaseLayout l, Graph ctx) {}

  void afterCopy(BaseLayout l, Graph ctx, Graph cl) {}

  /**
   * Makes two passes over oldNodes. The first creates a copy per node with the same size and
   * location, records both map directions, and copies minimum size and inset values into new maps
   * on the copy when the context provides them. The second walks each node's edges from
   * backwardCursorFrom(null) and creates an edge between copies only when the edge's target also
   * has a copy. For the list {a, b} with edges a→b and a→c, only a→b is copied, since c has no
   * copy.
   */
  private LayeredGraphImpl buildCopy(NodeList2 oldNodes, Graph ctx) {
    LayeredGraphImpl graph = new LayeredGraphImpl();
    Node2 tmp2 = null;
    boolean flag;
    int[] flags = Guard.getGuard();
    Object tmp1 = null;
    Reader insets =
        ctx.getDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
    NodeMap cinsets = null;
    if (insets != null) {
      cinsets = Factory.createSourceReadable();
      graph.addDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY,
          cinsets);
    }
    Reader msizes =
        ctx.getDataProvider(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
    NodeMap cmsizes = null;
    if (msizes != null) {
      cmsizes = Factory.createSourceReadable();
      graph.addDataProvider(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY,
          cmsizes);
    }
    NodeIterator iter = oldNodes.iterator4();
    while (true) {
      if (iter.hasMore()) {
        Node2 v = iter.current2();
        tmp2 = v;
        NodeSize size = ctx.getSize(v);
        Node2 vv = graph.createNode();
        graph.setSize(vv, size);
        graph.setLocation(vv, ctx.getLocation(v));
        nodeCopies.set(v, vv);
        nodeOriginals.set(vv, v);
        tmp1 = msizes;
        if (flags == null) {
          flag = true;
          break;
        }
        if (tmp1 != null)
          cmsizes.set(vv, msizes.read(v));
        if (insets != null)
          cinsets.set(vv, insets.read(v));
        iter.advance();
        if (flags != null)
          continue;
      }
      iter = oldNodes.iterator4();
      flag = false;
      break;
    }
    // second pass: copy the edges whose target node has been copied
    nodeLoop:
    while (true) {
      // tmp1 holds the copy of the node in tmp2, read from nodeCopies at the end of the loop.
      if (flag) {
        Node2 vv = (Node2) tmp1;
        Node2 v = tmp2;
        while (true) {
          EdgeIterator eiter = v.backwardCursorFrom((Edge) null);
          while (true) {
            if (eiter.hasMore()) {
              Edge e = eiter.currentEdge();
              // v is reused as the copy of the edge's target; it is null when the target is not in
              // the list.
              v = (Node2) nodeCopies.read(e.target());
              if (flags == null)
                break;
              if (v != null) {
                Edge e2 = graph.createEdge(vv, v);
                edgeCopies.set(e, e2);
                edgeOriginals.set(e2, e);
              }
              eiter.advance();
              if (flags != null)
                continue;
            }
            iter.advance();
            if (flags == null)
              return graph;
            flag = false;
            continue nodeLoop;
          }
        }
      }
      if (!iter.hasMore())
        return graph;
      tmp2 = iter.current2();
      tmp1 = nodeCopies.read(tmp2);
      flag = true;
    }
  }

  /**
   * Lets a comparator written for original nodes order the copy's nodes by looking up each copy's
   * original first.
   */
  private static class MappedComparator implements Comparator<Object> {
    private final AbstractGraphCopier owner;
    private final Comparator<Object> wrapped;

    MappedComparator(AbstractGraphCopier vd, Comparator<Object> ccmp) {
      owner = vd;
      wrapped = ccmp;
    }

    @Override
    public int compare(Object v1, Object v2) {
      Node2 u = owner.originalOf((Node2)v1);
      Node2 v = owner.originalOf((Node2)v2);
      return wrapped.compare(u, v);
    }
  }

}
