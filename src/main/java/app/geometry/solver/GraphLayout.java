/*
 * Computes a layered arrangement of a graph and then tells, for one node, which vertical band it
 * may use between neighbouring layers. layout must run first. It hides group nodes, flagged nodes
 * and self-loops, then runs a tree layout and a constrained incremental layerer through a
 * LayerList and a LayoutView. It then records each layer's vertical extents and each node's layer
 * in shared fields. placeNode and indexOf read that state, and computeBounds supplies the band
 * edge on a side with no counted neighbouring layer.
 */
package app.geometry.solver;

import app.layout.CollisionIndex;
import app.layout.NodeBounds;
import app.layout.Graph;
import app.layout.ColumnInfo;
import app.graph2.Edge;
import app.graph2.SlotNode;
import app.graph2.Reader;
import app.graph2.ElementSet;
import app.graph2.NodeIterator;
import app.graph2.Extent;
import app.graph2.ListNode;
import app.graph2.Rect;
import app.graph2.EdgeMap;
import app.graph2.NodeList2;
import app.graph2.Factory;
import app.graph2.EdgeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeGroup;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.Guard;
import app.graph2.Rectangle2;
import layout.routing.LayoutFlags;
import layout.routing.ConstraintIncrementalLayerer;
import layout.routing.HierarchyLayout;
import layout.routing.EdgeSection;
import layout.routing.EdgeLayout;
import layout.routing.LayoutNode;
import layout.routing.TreeLayout;
import layout.routing.NodeInfo2;
import layout.routing.NodeParent;
import layout.routing.Branch;
import layout.routing.Lookup;
import layout.routing.LayoutConstants;
import layout.routing.LayoutKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

class GraphLayout {
  /**
   * Extra margin that computeBounds adds on every side, on top of the gap and the node's own size.
   */
  private static final double PADDING = 100;
  /**
   * Layer index per node. layout sets it to -1 for every node and then overwrites it for nodes
   * found in a layer; placeNode treats a negative value as unplaced.
   */
  private NodeMap nodeIndex;
  /**
   * minX[i] holds the smallest top Y of the counted nodes in layer i, minY[i] their largest bottom
   * Y, and levelWidth[i] the mean of their centre Y values; all are indexed by layer.
   */
  private double[] minX, minY, levelWidth;
  /**
   * True when a layer holds at least one node not flagged by the items provider; placeNode uses
   * only such layers as neighbours.
   */
  private boolean[] hasChildren;
  /**
   * Per layer, the larger of the tallest node height and the vertical span of the counted nodes.
   */
  private double[] levelSpan;
  /**
   * Vertical clearance kept between a placed node and the counted nodes of neighbouring layers;
   * computeBounds also adds it to its margin.
   */
  private double gap;

  GraphLayout(double gap) {
    this.gap = gap;
  }

  /**
   * Must run before placeNode or indexOf, because it creates nodeIndex and sizes the per-layer
   * arrays. Everything hidden along the way is restored by unhideAll at the end.
   */
  public void layout(Graph g, CollisionIndex collisions) {
    nodeIndex = Factory.createSourceReadable();
    final Rectangle2 bounds = g.getBoundingBox();
    NodeMap layoutInfo;
    NodeIterator nit;
    EdgeMap edgeInfo;
    String _tag = FieldNames.tag();
    layoutInfo = Factory.createSourceReadable();
    edgeInfo = Factory.createSourceProperty();
    // Both layout passes read per-node state through this view, and NodeEntry casts that state to
    // NodeWriter. Each node therefore needs an EdgeNode in layoutInfo before the passes run.
    LayoutView layoutView = new LayoutView(layoutInfo, edgeInfo);
    nit = g.nodes();
    while (nit.hasNext()) {
      Node2 n1 = nit.current2();
      // -1 marks a node that no layer has claimed yet.
      nodeIndex.setInt(n1, -1);
      layoutInfo.put(n1, new EdgeNode(null, null, null));
      nit.advance();
      if (_tag != null) break;
    }
    // The tree layout fills this list first, then the layerer, and its layers are read after both.
    EdgeSection initials = new LayerList(layoutView);
    // Nodes for which this provider reads true are the initial-layout nodes. They are kept out of
    // the tree layout and left out of the per-layer extents.
    Reader skipWeights = g.getDataProvider(FieldNames.ITEMS_KEY);
    NodeGroup ignoredEdges = new NodeGroup(g);
    NodeList2 initialLayout = new NodeList2();
    nit = g.nodes();
    while (nit.hasNext()) {
      Node2 n = nit.current2();
      check:
      {
        // A group node is hidden from both layout passes and is not considered for the
        // initial-layout list.
        if (collisions.isGroupNode(n)) {
          ignoredEdges.hide(n);
          if (_tag == null) break check;
        }
        if (skipWeights.readBoolean(n)) {
          initialLayout.add(n);
          ignoredEdges.hide(n);
        }
      }
      nit.advance();
      if (_tag != null) break;
    }
    EdgeIterator edgeItr = g.edges();
    while (edgeItr.hasNext()) {
      Edge e = edgeItr.currentEdge();
      // Self-loops are hidden so the tree layout sees no edge from a node to itself.
      if (e.isSelfLoop()) {
        ignoredEdges.hide(e);
      }
      edgeItr.advance();
      if (_tag != null) break;
    }
    TreeLayout treeLayout = new TreeLayout();
    treeLayout.setOffset(30);
    treeLayout.visit(g, initials, layoutView);
    // The initial-layout nodes come back, with their edges into the graph, only after the tree
    // layout has run, so the sketch layers hold the other nodes alone.
    ignoredEdges.removeNodesCascading(initialLayout, true);
    // When this provider exists, only edges it marks true take part in layering. Without it, every
    // edge except self-loops is kept.
    Reader skipEdges = g.getDataProvider(FieldNames.EDGES_KEY);
    edgeItr = g.edges();
    stage:
    {
      while (edgeItr.hasNext()) {
        Edge e = edgeItr.currentEdge();
        if (_tag != null) break stage;
        if (e.isSelfLoop() || skipEdges != null && !skipEdges.readBoolean(e)) {
          ignoredEdges.hide(e);
        }
        edgeItr.advance();
        if (_tag != null) break;
      }
      // The items provider also serves as the layer-constraint source for the layerer, and it is
      // removed from the graph right after layering.
      g.addDataProvider(LayoutConstants.LAYER_CONSTRAINTS_KEY, skipWeights);
    }
    ConstraintIncrementalLayerer l =
        new ConstraintIncrementalLayerer(new HierarchyLayout(null));
    l.visit(g, initials, layoutView);
    g.removeDataProvider(LayoutConstants.LAYER_CONSTRAINTS_KEY);
    // Layer count is read after layering, so the arrays match the layers that the layerer
    // produced.
    minX = new double[initials.getLayerIndex()];
    minY = new double[initials.getLayerIndex()];
    levelSpan = new double[initials.getLayerIndex()];
    levelWidth = new double[initials.getLayerIndex()];
    hasChildren = new boolean[initials.getLayerIndex()];
    layers:
    {
      // Walks each layer in order and collects its extents from the nodes the layerer placed in
      // it.
      for (int i = 0; i < initials.getLayerIndex(); i++) {
        Branch node = initials.getNode(i);
        // A layer's top starts at the bottom of the graph bounds and its bottom at their top, so
        // the first counted node sets both.
        minX[i] = bounds.getMaxY();
        minY[i] = bounds.getMinY();
        int extraNodes = 0;
        if (_tag != null) break layers;
        nit = node.getPlacement().iterator4();
        while (nit.hasNext()) {
          Node2 n2 = nit.current2();
          // Every node, counted or not, raises the layer's span to at least its own height and
          // gets its layer index.
          levelSpan[i] = Math.max(levelSpan[i], g.getHeight(n2));
          nodeIndex.setInt(n2, i);
          boolean skipNode = skipWeights.readBoolean(n2);
          if (_tag != null) break;
          // Only nodes the items provider does not flag feed the extents and the centre average.
          if (!skipNode) {
            extraNodes++;
            // Sums the centre Y values; the division below turns the sum into a mean.
            levelWidth[i] += g.getCenterY(n2);
            minX[i] = Math.min(minX[i], g.getY(n2));
            minY[i] = Math.max(minY[i], g.getY(n2) + g.getHeight(n2));
            levelSpan[i] = Math.max(levelSpan[i], minY[i] - minX[i]);
          }
          nit.advance();
          if (_tag != null) break;
        }
        // A layer with only flagged nodes keeps hasChildren false, so placeNode skips it. For
        // example, counted centres 40 and 60 give levelWidth 50.
        if (extraNodes > 0) {
          hasChildren[i] = true;
          levelWidth[i] /= extraNodes;
        }
        if (_tag != null) break;
      }
      // Restores every node and edge hidden above, including group nodes and self-loops.
      ignoredEdges.unhideAll();
    }
    if (SlotNode.isDisabled()) {
      FieldNames.setToken("pioehb");
    }
  }

  /**
   * Returns the layer recorded by layout, or -1 for a node that no layer holds.
   */
  public int indexOf(Node2 n) {
    return nodeIndex.getInt(n);
  }

  /**
   * Returns null for a node without a layer. Otherwise it finds the nearest counted layer above
   * and below. The start is the upper layer's bottom plus gap and the end is the lower layer's top
   * minus gap; computeBounds fills in a side with no such layer. If that space is taller than the
   * node it is returned. If not, the band between the two layers' mean centres is used when it is
   * taller than the node, and failing that a band of the node's height centred between them.
   */
  Rect placeNode(Node2 n, Graph graph, Set<Object> skipNodes) {
    String _tag = FieldNames.tag();
    int level = nodeIndex.getInt(n);
    if (level < 0) {
      return null;
    }
    Rectangle2 thisNodeBounds = computeBounds(graph, n, skipNodes);
    double level0Start = thisNodeBounds.getMinY();
    double level0Bottom = thisNodeBounds.getMinY();
    // Scans upward to the nearest layer with counted nodes; level0Bottom becomes that layer's mean
    // centre.
    for (int i = level - 1; i >= 0; --i) {
      if (hasChildren[i]) {
        level0Start = minY[i] + gap;
        level0Bottom = levelWidth[i];
        if (_tag == null) break;
      }
      if (_tag != null) break;
    }
    double level0End = thisNodeBounds.getMaxY();
    double level0Top = thisNodeBounds.getMaxY();
    boolean fitsEasily;
    search:
    {
      // Scans downward to the nearest counted layer; level0Top becomes its mean centre.
      for (int i = level + 1; i < hasChildren.length; ++i) {
        boolean hasMore = hasChildren[i];
        if (_tag != null) {
          fitsEasily = hasMore;
          break search;
        }
        if (hasMore) {
          level0End = minX[i] - gap;
          level0Top = levelWidth[i];
          if (_tag == null) break;
        }
        if (_tag != null) break;
      }
      // a NaN space also counts as fitting
      fitsEasily = !(level0End - level0Start <= graph.getHeight(n));
    }
    double spaceTop = level0End - level0Start;
    double spaceBottom = level0Top - level0Bottom;
    if (!fitsEasily) {
      // On a side with no counted layer, level0Bottom or level0Top is the computeBounds edge, so
      // the box bounds the band on that side.
      if (spaceBottom > graph.getHeight(n)) {
        return new Rect(thisNodeBounds.getX(), level0Bottom,
            thisNodeBounds.getWidth(), spaceBottom);
      } else {
        // Centres the node on the midpoint of the two centres. With centres 100 and 150 and height
        // 60, padding is (100 - 150 + 60) / 2 = 5, so the band starts at 95 and its middle is 125.
        double padding = (level0Bottom - level0Top + graph.getHeight(n)) * 0.5;
        return new Rect(thisNodeBounds.getX(), level0Bottom - padding,
            thisNodeBounds.getWidth(), graph.getHeight(n));
      }
    } else {
      return new Rect(thisNodeBounds.getX(), level0Start,
          thisNodeBounds.getWidth(), spaceTop);
    }
  }

  /**
   * Builds a box around the nodes in skipNodes, or around all nodes when skipNodes is null, and
   * grows it on each side by gap, PADDING and the node's own size. Example: nodes spanning x 0 to
   * 200 with gap 10 and node width 40 give x = 0 - 10 - 40 - 100 = -150 and width 200 + 2 * 150 =
   * 500. With no matching node it returns a node-sized box at the origin.
   */
  private Rectangle2 computeBounds(Graph graph, Node2 node, Set<Object> skipNodes) {
    NodeSize size = graph.getSize(node);
    double xMin = Double.MAX_VALUE, yMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
    String _tag = FieldNames.tag();
    boolean isAnyBounds = false;
    for (NodeIterator nit = graph.nodes(); nit.hasNext(); nit.advance()) {
      if (skipNodes == null || skipNodes.contains(nit.current2())) {
        NodeBounds bounds = graph.getNodeBounds(nit.current2());
        xMin = Math.min(xMin, bounds.getX());
        yMin = Math.min(yMin, bounds.getY());
        xMax = Math.max(xMax, bounds.getX() + bounds.getWidth());
        yMax = Math.max(yMax, bounds.getY() + bounds.getHeight());
        isAnyBounds = true;
      }
      if (_tag != null) break;
    }
    if (isAnyBounds) {
      return new Rectangle2(xMin - gap - size.getWidth() - PADDING,
          yMin - gap - size.getHeight() - PADDING,
          xMax - xMin + 2 * (gap + PADDING + size.getWidth()),
          yMax - yMin + 2 * (gap + PADDING + size.getHeight()));
    } else {
      return new Rectangle2(0, 0, size.getWidth(), size.getHeight());
    }
  }

  /**
   * Write side of the per-node state. NodeEntry uses it to record which layer holds a node and the
   * node's position in that layer.
   */
  private static interface NodeWriter extends NodeInfo2 {
    void setLayout(Branch r);

    void setDepth(int i);

    void setNode(Node2 n);

    void setLocation(LayoutNode l);

    ListNode addEdge(Edge attr);

    void unlink(ListNode al);
  }

  /**
   * Lookup over the two maps created in layout. Because of the casts, layoutInfo must hold
   * NodeInfo2 values for each node queried and edgeInfo must hold EdgeLayout values.
   */
  private static final class LayoutView implements Lookup {
    NodeMap nodes;
    EdgeMap edgesMap;

    public LayoutView(NodeMap layoutInfo, EdgeMap edgeInfo) {
      this.nodes = layoutInfo;
      this.edgesMap = edgeInfo;
    }

    @Override public final EdgeLayout lookupAttr(Edge e) {
      return (EdgeLayout) edgesMap.get(e);
    }

    @Override public final NodeInfo2 stateOf(Node2 n) {
      return (NodeInfo2) nodes.get(n);
    }
  }

  /**
   * Ordered list of layer entries, each caching its own index. Inserts or removals that shift
   * later entries set dirty, and the indices are recomputed only on the next getWeight.
   */
  private static final class LayerList implements EdgeSection {
    final List<Object> children = new ArrayList<>();
    final Lookup owner;
    boolean dirty;

    LayerList(Lookup owner) {
      this.owner = owner;
    }

    /**
     * Returns a new empty list that shares the same lookup; no layers are copied.
     */
    @Override public final EdgeSection copyLayer() {
      return new LayerList(owner);
    }

    @Override public final Branch getNode(int idx) {
      return (Branch) children.get(idx);
    }

    /**
     * Inserting before the end shifts later entries, so their cached indices go stale and dirty is
     * set. Appending at idx == size keeps them valid, and an idx past the end throws.
     */
    @Override public final Branch addNode(@Nonnull LayoutKey type, int idx) {
      NodeEntry ne;
      if (children.size() > idx) {
        ne = new NodeEntry(this, (byte) type.code(), idx);
        children.add(idx, ne);
        dirty = true;
        return ne;
      } else if (children.size() == idx) {
        ne = new NodeEntry(this, (byte) type.code(), idx);
        children.add(ne);
        return ne;
      } else {
        throw new IndexOutOfBoundsException();
      }
    }

    /**
     * Removing the last entry leaves every other index correct, so only earlier removals mark the
     * list dirty. The removed entry gets -1, so NodeEntry.getValue rejects a second removal.
     */
    @Override public final void removeNode(int idx) {
      if (idx < (children.size() - 1)) {
        dirty = true;
      }
      NodeEntry entry = (NodeEntry) children.remove(idx);
      entry.index = -1;
    }

    @Override public final int getLayerIndex() {
      return children.size();
    }

    /**
     * Renumbers every entry by its position and clears dirty.
     */
    final void reindex() {
      String _tag = FieldNames.tag();
      if (dirty) {
        for (int i = 0; i < children.size(); i++) {
          final NodeEntry n = (NodeEntry) children.get(i);
          n.index = i;
          if (_tag != null) return;
        }
        dirty = false;
      }
    }

    /**
     * One layer. edges holds its nodes in order, attrs the edges added to it, kind the LayoutKey
     * code, and index the cached position in the owning list.
     */
    static final class NodeEntry implements Branch {
      int index;
      NodeList2 edges;
      byte kind;
      ElementSet attrs;
      private final LayerList list;

      public NodeEntry(LayerList owner, byte type, int idx) {
        this.list = owner;
        this.edges = new NodeList2();
        this.attrs = new ElementSet();
        index = idx;
        kind = type;
      }

      /**
       * The node's state records this layer and its position, which equals the list size before
       * the add.
       */
      @Override public final void addNode(Node2 n1) {
        NodeWriter n2 = (NodeWriter) list.owner.stateOf(n1);
        n2.setLayout(this);
        n2.setDepth(edges.size());
        edges.add(n1);
      }

      /**
       * Returns the layer's position, renumbering the list first if earlier changes shifted it.
       */
      @Override public final int getWeight() {
        if (list.dirty) {
          list.reindex();
        }
        return index;
      }

      @Override public final ColumnInfo getDepth() {
        return null;
      }

      @Override @Nonnull public final LayoutKey getOwnerEdge() {
        return LayoutKey.fromCode(kind);
      }

      /**
       * Reorders the layer in place. Each list cell is overwritten with the node at the same
       * position of order, and that node's depth is updated. order must have exactly as many
       * elements as the layer.
       */
      @Override public final void addBlock(Guard order) {
        String _tag = FieldNames.tag();
        if (order.size() != edges.size()) {
          throw new IllegalArgumentException();
        } else {
          int i = 0;
          ListNode e = order.head();
          ListNode c = edges.head();
          for (; e != null; e = e.next(), c = c.next(), i++) {
            Node2 n1 = (Node2) e.value();
            c.setValue(n1);
            ((NodeWriter) list.owner.stateOf(n1)).setDepth(i);
            if (_tag != null) break;
          }
        }
      }

      /**
       * Unlinks n1 and renumbers the depths of the remaining nodes from 0 in list order.
       */
      @Override public final void removeNode(Node2 n1) {
        int i = 0;
        String _tag = FieldNames.tag();
        ListNode n2 = edges.head();
        for (; n2 != null; n2 = n2.next()) {
          Node2 n3 = (Node2) n2.value();
          if (n3 == n1) {
            edges.unlink(n2);
          }
          if (n3 != n1 || _tag != null) {
            ((NodeWriter) list.owner.stateOf(n3)).setDepth(i++);
          }
          if (_tag != null) break;
        }
      }

      @Override public final void setSettings(ColumnInfo labelIterator) {
      }

      @Override public final NodeList2 getPlacement() {
        return edges;
      }

      @Override public final Guard getTargetEdge() {
        return attrs;
      }

      /**
       * Removes this layer from its list. An entry already removed has index -1 and throws.
       */
      @Override public final void getValue() {
        if (index < 0) {
          throw new IllegalStateException();
        } else {
          list.removeNode(getWeight());
        }
      }

      @Override public final void addEdge(Edge e) {
        attrs.add(e);
      }
    }
  }

  /**
   * Per-node state used by the layout passes: the owning layer and depth written through
   * NodeWriter, plus node and row references. Operations it does not support throw
   * UnsupportedOperationException.
   */
  private abstract static class BaseNode implements NodeWriter {
    Branch owner;
    int depth;
    final NodeParent parent;
    LayoutNode layoutNode;
    Node2 node;

    BaseNode(NodeParent parent, LayoutNode layoutNode) {
      this.parent = parent;
      this.layoutNode = layoutNode;
    }

    @Override @Nonnull public abstract LayoutFlags getPlacement();

    @Override public Object getPayload() {
      return LayoutConstants.LayerInfo.DEFAULT;
    }

    @Override public final LayoutNode getRowInfo() {
      return layoutNode;
    }

    @Override public final NodeParent getBounds() {
      return parent;
    }

    @Override public Edge getPortOfNode() {
      throw new UnsupportedOperationException();
    }

    public void setAttr(Edge e1) {
      throw new UnsupportedOperationException();
    }

    @Override public Node2 getTargetEdge() {
      throw new UnsupportedOperationException();
    }

    public void setNodeAttr(Node2 n) {
      throw new UnsupportedOperationException();
    }

    /**
     * Requires setLayout to have been called. The index is the owning layer's current position.
     */
    @Override public int getIndex() {
      return owner.getWeight();
    }

    @Override public Node2 getOwnerEdge() {
      return null;
    }

    @Override public int getDepth() {
      return depth;
    }

    @Override public void setLayout(Branch r) {
      this.owner = r;
    }

    @Override public void setDepth(int i) {
      this.depth = i;
    }

    @Override public EdgeSection getLayer() {
      return null;
    }

    @Override public Object getValue() {
      return null;
    }

    @Override public Node2 getSourceEdge() {
      return node;
    }

    @Override public void setNode(Node2 n) {
      node = n;
    }

    @Override public ListNode getLabelInfo() {
      return null;
    }

    @Override public ListNode addEdge(Edge attr) {
      throw new UnsupportedOperationException();
    }

    @Override public void unlink(ListNode al) {
      throw new UnsupportedOperationException();
    }

    @Override public int getWeight() {
      return 0;
    }

    @Override public Extent getSideInfo(int side) {
      return null;
    }

    @Override public Extent getSideInfoWith(int side, NodeBounds caches) {
      throw new UnsupportedOperationException();
    }

    @Override public void setLocation(LayoutNode layer) {
      this.layoutNode = layer;
    }
  }

  /**
   * State that layout stores for every node. It keeps an optional list of attached edges and
   * per-side extents built on demand.
   */
  private static class EdgeNode extends BaseNode implements NodeWriter {
    Guard attrList;
    Extent[] caches;
    final LayoutConstants.LayerInfo type;

    /**
     * A null type falls back to the default LayerInfo, the same value BaseNode reports.
     */
    EdgeNode(NodeParent parent, LayoutNode row, LayoutConstants.LayerInfo type) {
      super(parent, row);
      if (type == null) {
        type = LayoutConstants.LayerInfo.DEFAULT;
      }
      this.type = type;
    }

    @Override public Object getPayload() {
      return type;
    }

    @Nonnull @Override public LayoutFlags getPlacement() {
      return LayoutFlags.NORMAL;
    }

    @Override public ListNode getLabelInfo() {
      return attrList != null ? attrList.head() : null;
    }

    /**
     * The list is created on first use, so getLabelInfo returns null and getWeight returns 0 until
     * an edge is added.
     */
    @Override public ListNode addEdge(Edge attr) {
      if (attrList == null) {
        attrList = new Guard();
      }
      return attrList.addLast(attr);
    }

    @Override public void unlink(ListNode al) {
      attrList.unlink(al);
    }

    @Override public int getWeight() {
      return attrList != null ? attrList.size() : 0;
    }

    /**
     * Sides 0 to 3 are built from bounds on first request and then cached. Later calls return the
     * cached extent even when different bounds are passed.
     */
    @Override public Extent getSideInfoWith(int side, NodeBounds bounds) {
      String _t = FieldNames.tag();
      if (caches == null) {
        caches = new Extent[4];
      }
      if (caches[side] == null) {
        switch (side) {
          case 0:
            caches[side] = new Extent(0, bounds.getWidth(), 0);
            if (_t == null) break;
          case 1:
            caches[side] =
                new Extent(0, bounds.getHeight(), bounds.getWidth());
            if (_t == null) break;
          case 2:
            caches[side] =
                new Extent(0, bounds.getWidth(), bounds.getHeight());
            if (_t == null) break;
          case 3:
            caches[side] = new Extent(0, bounds.getHeight(), 0);
            break;
          default:
            break;
        }
      }
      return caches[side];
    }

    /**
     * Returns only what getSideInfoWith has cached, and null before that.
     */
    @Override public Extent getSideInfo(int side) {
      return caches == null ? null : caches[side];
    }
  }
}
