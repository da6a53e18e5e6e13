/*
 * Assigns each graph node a layer number, then reverses edges that run from a higher layer to a
 * lower one. score stores LeafNode states in a node map and wraps that map, with an edge map, in a
 * Resolver. It then hands an empty NodeList to the EdgeVisitor, which builds NodeSlot layers
 * through addNode. Each slot's layer index is written into the caller's values map, reversed edges
 * are recorded in solids, and the layer count is returned. Slots recompute their own index lazily
 * through the owning NodeList's dirty flag, and node states learn their slot and position when
 * added.
 */
package layout.routing;

import app.layout.ColumnInfo;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Extent;
import app.graph2.Factory;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.util.Errors;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds one EdgeVisitor that decides the layers; score delegates layer construction to it and does
 * the numbering and edge reversal itself.
 */
class LayeringRunner implements Layerer {

  /**
   * Replaced through setRoot; both the constructor and setRoot refuse null.
   */
  private EdgeVisitor visitor;

  public LayeringRunner(EdgeVisitor start) {
    if (start==null)
      throw Errors.nullArgument();

    visitor = start;
  }

  /* ------------------------------------------------------------ */

  @Override
  public int score(Graph g, NodeMap values, ElementSet solids)
  {
    /* ---- Initialize graph data ---- */

    NodeMap backing = Factory.createSourceReadable();
    boolean accel = LayoutFlags.isSet();

    EdgeMap edges = Factory.createSourceProperty();

    // Resolver is the Lookup through which NodeSlot.addNode reaches a node's LeafNode, so backing
    // must be filled before the visitor runs.
    Resolver attrs = new Resolver(backing, edges);

    for (NodeIterator it = g.nodeIterator(); it.hasNext(); it.advance())
    {
      // Each state starts with no parent table, no metrics and the default layer info.
      LeafNode n = new LeafNode(null, null, null);
      backing.set(it.current2(), n);

      if (accel)
        break;
    }

    /* ---- Begin traversal ---- */

    EdgeSection levels = new NodeList(attrs);

    // populate layer structure
    visitor.visit(g, levels, attrs);

    // A layer's number is its position in levels, so nodes in the first slot get 0.
    for (int i=0, n=levels.getLayerIndex(); i<n; i++)
    {
      Branch level = levels.getNode(i);

      if (accel)
        break;

      NodeList2 ordinals = level.getPlacement();

      for (NodeIterator jt = ordinals.iterator4(); jt.hasNext();)
      {
        Node2 nod = jt.current2();
        try {
          // values receives the layer index; an IllegalArgumentException from the map is rethrown
          // unchanged through wrapArgError.
          values.set(nod, i);
        } catch (IllegalArgumentException iae) {
          throw wrapArgError(iae);
        }

        jt.advance();

        if (accel)
          break;
      }

      if (accel)
        break;
    }

    /* ---- cycle removal ----- */

    if (!accel)
      solids.clear();

    // Edges are compared using the layer numbers just written, and readInt errors are rethrown
    // unchanged.
    for (EdgeIterator eit = g.edges(); eit.hasMore();)
    {
      Edge edge = eit.currentEdge();
      try {
        int sourceLevel = values.readInt(edge.source());
        if (accel)
          return sourceLevel;

        // An edge whose source lies in a higher layer than its target is reversed in the graph
        // and kept in solids. For example, an edge from layer 3 to layer 1 goes, while edges
        // inside one layer stay.
        if (sourceLevel > values.readInt(edge.target()))
        {
          g.reverseEdge(edge);
          solids.add(edge);
        }
      } catch (IllegalArgumentException e) {
        throw wrapArgError(e);
      }

      eit.advance();

      if (accel)
        break;
    }

    // The result is the number of layers, e.g. 3 when the visitor created slots 0, 1 and 2.
    return levels.getLayerIndex();
  }

  /* ------------------------------------------------------------ */

  // package
  static final class NodeList
  implements EdgeSection {

    /**
     * Holds NodeSlot objects in layer order; a slot's position in this list is its layer index.
     */
    final List<Object> children = new ArrayList<Object>();

    final Lookup loc;
    /**
     * Set when an insert or removal shifts slots behind it, meaning stored NodeSlot.index values
     * may be stale until reindex runs.
     */
    boolean dirty;

    NodeList(Lookup l) { loc = l; }

    /* ---- EdgeSection implementation ---- */

    @Override
    public final EdgeSection copyLayer() {
      // Returns a new, empty NodeList bound to the same Lookup; no slots are carried over.
      return new NodeList(loc);
    }

    /* ---------------------------------------- */

    @Override
    public final Branch getNode(int c)
    { return (Branch) children.get(c); }

    /* ---------------------------------------- */

    @Override
    public final Branch addNode(@Nonnull LayoutKey type, int ofs)
    {
      // Inserting before the end shifts later slots up by one, so their stored index goes stale
      // and dirty is set. For example, with slots at 0, 1, 2, addNode(k, 1) puts the new slot at
      // 1; the old slot 1 moves to 2 but still reads 1 until reindex. A negative ofs passes this
      // test, and ArrayList.add then throws IndexOutOfBoundsException.
      if (children.size()>ofs) {
        NodeList.NodeSlot newNode = new NodeList.NodeSlot(this, (byte) type.code(), ofs);
        children.add(ofs, newNode);
        dirty = true;
        return newNode;
      } else if (children.size()==ofs) {
        // Appending at the end shifts nothing, so dirty keeps its current value.
        NodeList.NodeSlot newNode = new NodeList.NodeSlot(this, (byte) type.code(), ofs);
        children.add(newNode);
        return newNode;
      } else
        throw new IndexOutOfBoundsException();
    }

    /* ---------------------------------------- */

    @Override
    public final void removeNode(int localOffset)
    {
      try {
        // Removing any slot except the last shifts later slots down and marks the list dirty. The
        // removed slot's index becomes -1, which lets NodeSlot.getValue refuse a second removal.
        if (localOffset < (children.size()-1))
          dirty = true;
      } catch (IndexOutOfBoundsException iooe) {
        throw wrapIndexError(iooe);
      }

      ((NodeSlot) children.remove(localOffset)).index = -1;
    }

    /* ---- Other methods ---- */

    @Override
    public final int getLayerIndex() { return children.size(); }

    /* ---------------------------------------- */

    final void reindex() {
      boolean _stop = LayoutFlags.isSet();

      // Does nothing when no shift has happened since the last pass; otherwise each slot's index
      // is set to its list position and dirty is cleared.
      if (!dirty)
        return;

      for (int i=0, n=children.size(); i<n; i++)
      {
        NodeList.NodeSlot c = (NodeList.NodeSlot) children.get(i);

        try {
          c.index = i;
        } catch (IndexOutOfBoundsException iooe) {
          throw wrapIndexError(iooe);
        }

        if (_stop)
          return;
      }

      dirty = false;
    }

    /**
     * Returns the exception unchanged, so callers rethrow it as is.
     */
    private static IndexOutOfBoundsException wrapIndexError(IndexOutOfBoundsException iooe) {
      return iooe;
    }

    /* ============================================================ */

    // package
    static final class NodeSlot
    implements Branch {

      /**
       * Layer number of this slot; -1 after removal, and possibly stale while owner.dirty is set.
       */
      int index;
      /**
       * Nodes of this layer in order; each node's NodeContext position mirrors its place here when
       * added through addNode.
       */
      NodeList2 children;
      /**
       * LayoutKey code narrowed to a byte; getOwnerEdge turns it back through LayoutKey.fromCode.
       */
      byte type;
      /**
       * Edges attached to this layer through addEdge and returned by getTargetEdge.
       */
      ElementSet undirectedEdges;

      private final NodeList owner;

      public NodeSlot(NodeList p, byte t, int ofs)
      {
        owner = p;
        children = new NodeList2();
        undirectedEdges = new ElementSet();
        index = ofs;
        type = t;
      }

      @Override
      public final NodeList2 getPlacement() { return children; }

      /* ---- Branch implementation ---- */

      @Override
      public final int getWeight()
      {
        // Reindexes the owner first when it is dirty, so the returned index matches the slot's
        // current list position.
        try {
          if (owner.dirty)
            owner.reindex();
        } catch (IllegalStateException e) {
          throw wrapStateError(e);
        }

        return index;
      }

      /* ---------------------------------------- */

      @Override
      public final ColumnInfo getDepth() { return null; }

      /**
       * Settings are ignored, and getDepth always returns null.
       */
      @Override
      public final void setSettings(ColumnInfo unused) {}

      /* ---------------------------------------- */

      @Override
      public final void getValue() {
        try {
          // A slot that was already removed has index -1 and is rejected with
          // IllegalStateException.
          if (index < 0)
            throw new IllegalStateException();
        } catch (IllegalStateException e) {
          throw wrapStateError(e);
        }
        // getWeight refreshes the index before it is used as the removal offset.
        owner.removeNode(getWeight());
      }

      /* ---------------------------------------- */

      @Override
      @Nonnull
      public final LayoutKey getOwnerEdge() { return LayoutKey.fromCode(type); }

      /* ---------------------------------------- */

      @Override
      public final void addNode(Node2 node)
      {
        // The node must already have a NodeContext in the owner's Lookup; in score, that is the
        // LeafNode stored in backing.
        NodeContext nctx = (NodeContext) owner.loc.stateOf(node);
        nctx.setBranch(this);
        // Position is the list size before appending, so the first node gets 0 and the second 1.
        nctx.setPosition(children.size());
        children.add(node);
      }

      /* ---------------------------------------- */

      @Override
      public final void addBlock(Guard nodes)
      {
        boolean _stop = LayoutFlags.isActive();

        try {
          // The replacement must hold exactly as many nodes as the layer already has; otherwise
          // IllegalArgumentException is thrown.
          if (nodes.size()!=children.size())
            throw new IllegalArgumentException();
        } catch (IllegalStateException e) {
          throw wrapStateError(e);
        }

        int pos = 0;
        for (ListNode la = nodes.head(), lb = children.head(), ni; la!=null; la = ni, lb = lb.getPrev())
        {
          Node2 node = (Node2) la.getValue();
          ni = la.getPrev();

          lb.setValue(node);

          NodeContext nctx = (NodeContext) owner.loc.stateOf(node);
          nctx.setPosition(pos);
          pos++;

          if (!_stop)
            break;
        }
      }

      /* ---------------------------------------- */

      @Override
      public final void removeNode(Node2 node)
      {
        int pos = 0;
        boolean _stop = LayoutFlags.isActive();

        for (ListNode la = children.head(); la!=null; la = la.getPrev())
        {
          Node2 nodeB = (Node2) la.getValue();

          try {
            if (nodeB == node)
            {
              children.unlink(la);
              if (_stop)
                continue;
            }
          } catch (IllegalStateException e) {
            throw wrapStateError(e);
          }

          NodeContext c = (NodeContext) owner.loc.stateOf(nodeB);
          c.setPosition(pos);
          pos++;

          if (!_stop)
            break;
        }
      }

      /* ---------------------------------------- */

      @Override
      public final Guard getTargetEdge() { return undirectedEdges; }

      /* ---------------------------------------- */

      @Override
      public final void addEdge(Edge edge)
      { undirectedEdges.add(edge); }

      /* ---------------------------------------- */


      private static IllegalStateException wrapStateError(IllegalStateException e) { return e; }


    } // end class NodeList.NodeSlot

  } // end class NodeList

  /* ------------------------------------------------------------ */

  static final class Resolver
  implements Lookup {

    /**
     * Combines the node-state map and the edge-attribute map behind the Lookup interface used by
     * NodeSlot.
     */
    public Resolver(NodeMap table, EdgeMap attrs) {
      store = table;
      mapper = attrs;
    }

    NodeMap store;
    EdgeMap mapper;

    @Override
    public final EdgeLayout lookupAttr(Edge a) {
      // Casts whatever the edge map holds for the edge to EdgeLayout.
      return (EdgeLayout) mapper.read(a);
    }

    @Override
    public final NodeInfo2 stateOf(Node2 node) {
      // Casts the node's stored state; NodeSlot further casts it to NodeContext.
      return (NodeInfo2) store.read(node);
    }

  }

  /* ------------------------------------------------------------ */

  public EdgeVisitor getRoot() { return visitor; }

  /* ------------------------------------------------------------ */

  public void setRoot(EdgeVisitor dfs) {
    try {
      // A null visitor is rejected with IllegalArgumentException before visitor is replaced.
      if (dfs == null)
        throw new IllegalArgumentException("null");
    } catch (IllegalArgumentException e) {
      throw wrapArgError(e);
    }

    visitor = dfs;
  }


  /* ------------------------------------------------------------ */

  static class LeafNode
  extends BaseNode
  implements NodeContext {

    /**
     * Layer info returned by getPayload; DEFAULT when the constructor got null.
     */
    final LayoutConstants.LayerInfo layer;
    Guard edgeList;
    /**
     * Four cached side extents, indexed 0 to 3, allocated on the first getSideInfoWith call.
     */
    Extent[] sides;

    LeafNode(NodeParent tbl, LayoutNode mx, LayoutConstants.LayerInfo ly) {
      super(tbl, mx);

      if (ly==null)
        ly = LayoutConstants.LayerInfo.DEFAULT;

      layer = ly;
    }

    @Override
    public Object getPayload() { return layer; }

    @Override
    @Nonnull
    public LayoutFlags getPlacement() {
      return LayoutFlags.NORMAL;
    }

    @Override
    public ListNode getLabelInfo() {
      // Returns null until the first addEdgeNode call creates the list.
      return edgeList!=null ? edgeList.head() : null;
    }

    @Override
    public ListNode addEdgeNode(Edge link) {
      if (edgeList==null)
        edgeList = new Guard();

      return edgeList.addLast(link);
    }

    @Override
    public void removeEdgeNode(ListNode info) {
      // Requires an earlier addEdgeNode; before that, edgeList is null and this throws
      // NullPointerException.
      edgeList.unlink(info);
    }

    @Override
    public int getWeight() {
      // Counts edges added and not yet removed; 0 before the first addEdgeNode.
      return edgeList!=null ? edgeList.size() : 0;
    }

    @Override
    public Extent getSideInfoWith(int idx, NodeBounds mx) {
      boolean _stop = LayoutFlags.isActive();


      if (sides == null)
        sides = new Extent[4];

      // Once built, an extent is returned from the cache and mx is not read again.
      if (sides[idx]!=null)
        return sides[idx];

      // one extent per side, created on first request
      switch (idx)
      {
      case 0:
          sides[idx] = new Extent(0.0, mx.getWidth(), 0.0);
          if (_stop)
            return sides[idx];

      case 1:
          sides[idx] = new Extent(0.0, mx.getHeight(), mx.getWidth());
          if (_stop)
            return sides[idx];

      case 2:
          sides[idx] = new Extent(0.0, mx.getWidth(), mx.getHeight());
          if (_stop)
            return sides[idx];

      case 3:
          sides[idx] = new Extent(0.0, mx.getHeight(), 0.0);
          if (_stop)
            return sides[idx];
      }

      return sides[idx];
    }

    @Override
    public Extent getSideInfo(int idx) {
      // Never builds an extent: returns null if nothing is cached for idx.
      return sides == null ? null : sides[idx];
    }

  }

  /* ------------------------------------------------------------ */

  interface NodeContext
  extends NodeInfo2 {

    /**
     * Setters NodeSlot uses to tell a node state which slot holds it and at which position.
     */
    public void setBranch(Branch off);
    public void setPosition(int pos);

    public void setSourceEdge(Node2 n);
    public void setMetrics(LayoutNode mx);
    public ListNode addEdgeNode(Edge link);
    public void removeEdgeNode(ListNode a);

  }

  /* ------------------------------------------------------------ */

  // Package
  static abstract class BaseNode
  implements NodeContext {

    final NodeParent table;
    LayoutNode scope;

    /**
     * Position within the slot's node list, set by NodeSlot and read back through getDepth.
     */
    int position;
    /**
     * Slot holding the node; getIndex reads its layer index through it.
     */
    Branch handle;
    Node2 lastEdge;

    BaseNode(NodeParent tbl, LayoutNode mx) {
      table = tbl;
      scope = mx;
    }

    @Override
    public Object getPayload() { return LayoutConstants.LayerInfo.DEFAULT; }

    @Override
    public final LayoutNode getRowInfo() { return scope; }

    @Override
    public final NodeParent getBounds() { return table; }

    /* ---------------------------------------- */

    @Override
    @Nonnull public abstract LayoutFlags getPlacement();

    /* ---------------------------------------- */

    @Override
    public Edge getPortOfNode() {
      // Port and target accessors are not supported by this state and always throw.
      throw new UnsupportedOperationException();
    }

    public void setPortOfNode(Edge start) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Node2 getTargetEdge() {
      throw new UnsupportedOperationException();
    }

    public void setTargetEdge(Node2 target) {
      throw new UnsupportedOperationException();
    }

    /* ---------------------------------------- */

    @Override
    public int getIndex() {
      // Requires setBranch to have been called first; returns the slot's current layer index,
      // reindexing the owner if needed.
      return handle.getWeight();
    }

    @Override
    public Node2 getOwnerEdge() { return null; }

    @Override
    public int getDepth() { return position; }

    @Override
    public void setBranch(Branch off) { handle = off; }

    @Override
    public void setPosition(int pos) { position = pos; }

    @Override
    public EdgeSection getLayer()
      { return null; }

    @Override
    public Object getValue()
      { return null; }

    @Override
    public Node2 getSourceEdge() { return lastEdge; }

    @Override
    public void setSourceEdge(Node2 predecessor) { lastEdge = predecessor; }


    @Override
    public ListNode getLabelInfo() { return null; }

    @Override
    public ListNode addEdgeNode(Edge edge) {
      // BaseNode keeps no edge list, so adding or removing edge nodes throws here; LeafNode
      // overrides both.
      throw new UnsupportedOperationException();
    }

    @Override
    public void removeEdgeNode(ListNode a) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getWeight() { return 0; }

    @Override
    public Extent getSideInfo(int idx) { return null; }

    @Override
    public Extent getSideInfoWith(int idx, NodeBounds mx) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setMetrics(LayoutNode mx) { scope = mx; }
  }

  /* ------------------------------------------------------------ */

  private static IllegalArgumentException wrapArgError(IllegalArgumentException iae) {
    // Returns the exception unchanged, so callers rethrow the original.
    return iae;
  }

}
