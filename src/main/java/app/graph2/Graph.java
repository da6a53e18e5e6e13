package app.graph2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The basic directed graph: nodes and edges in insertion order, node and edge maps, data readers
 * registered under keys, and hiding (taking elements out and putting them back). Each node keeps
 * its outgoing edges in its primary list and its incoming edges in its secondary list.
 */
public class Graph {

  /**
   * Both arrays start at 16 slots and double when full, so the 17th node grows nodes to 32. Slots
   * past the size stay null.
   */
  private Node2[] nodes = new Node2[16];
  private int nodeSize;
  private Edge[] edges = new Edge[16];
  private int edgeSize;
  /** Set when a removal has left node indices stale; {@link Node2#getIndex()} reindexes. */
  boolean indicesDirty;
  /** Set when a removal has left edge indices stale; {@link Edge#getIndex()} reindexes. */
  boolean edgeIndicesDirty;
  private final Map<Object, Reader> readers = new LinkedHashMap<Object, Reader>();
  private final List<GraphListener> listeners = new ArrayList<GraphListener>();
  private Edge sentinel;

  /** Receives the structural changes of a graph. */
  public interface GraphListener {
    /**
     * type is one of the {@code NODE_*} and {@code EDGE_*} constants of {@link Graph}; element is
     * the node or edge concerned.
     */
    void changed(@Nonnull Graph graph, int type, @Nonnull Object element);
  }

  public static final int NODE_CREATED = 0;
  public static final int EDGE_CREATED = 1;
  public static final int NODE_REMOVED = 2;
  public static final int EDGE_REMOVED = 3;
  public static final int NODE_REINSERTED = 4;
  public static final int EDGE_REINSERTED = 5;
  public static final int EDGE_CHANGED = 6;

  public Graph() {
  }

  /** Creates a copy of the whole of other: its nodes and the edges between them. */
  public Graph(@Nonnull Graph other) {
    this(other, other.nodes());
  }

  /**
   * Creates a copy of the nodes that cursor yields and of the edges of other whose both ends are
   * among them.
   */
  public Graph(@Nonnull Graph other, @Nonnull Cursor2 cursor) {
    // The identity map matches nodes by object, not equals. A node yielded twice gets two copies,
    // and only the later copy receives edges.
    Map<Node2, Node2> copies = new IdentityHashMap<Node2, Node2>();
    // Each element the cursor yields must be a Node2, or the cast throws.
    for (cursor.toFirst(); cursor.ok(); cursor.next()) {
      Node2 v = (Node2) cursor.current();
      copies.put(v, createNode());
    }
    // Edges are copied in other's edge order. secondNode is the source and node the target, so
    // direction is kept.
    for (int i = 0; i < other.edgeSize; i++) {
      Edge e = other.edges[i];
      Node2 v = copies.get(e.secondNode);
      Node2 w = copies.get(e.node);
      if (v != null && w != null) {
        createEdge(v, w);
      }
    }
  }

  // ---- nodes

  /** Creates a new node and appends it to this graph. */
  @Nonnull
  public Node2 createNode() {
    Node2 v = new Node2(this, nodeSize);
    storeNode(v);
    fire(NODE_CREATED, v);
    return v;
  }

  /** Same as {@link #createNode()}. */
  @Nonnull
  public Node2 newNode() {
    return createNode();
  }

  /** Same as {@link #createNode()}. */
  @Nonnull
  public Node2 addNode() {
    return createNode();
  }

  /** Appends a node made by a subclass of {@link Node2} to this graph. */
  void addNode(@Nonnull Node2 v) {
    v.attach(this, nodeSize);
    storeNode(v);
    fire(NODE_CREATED, v);
  }

  private void storeNode(Node2 v) {
    if (nodeSize == nodes.length) {
      Node2[] grown = new Node2[nodeSize * 2];
      System.arraycopy(nodes, 0, grown, 0, nodeSize);
      nodes = grown;
    }
    v.index = nodeSize;
    nodes[nodeSize++] = v;
  }

  /** Removes v and its edges from this graph; it can be put back with {@link #reinsertNode}. */
  public void removeNode(@Nonnull Node2 v) {
    if (v.graph != this) {
      throw new IllegalArgumentException("node not in this graph: " + v);
    }
    // Outgoing edges go first, then incoming. Each removed edge leaves v's lists, so the loops
    // end, and a self-loop leaves both lists in the first loop.
    while (v.getHead() != null) {
      removeEdge(v.getHead());
    }
    while (v.getSecondHead() != null) {
      removeEdge(v.getSecondHead());
    }
    // Listeners see every EDGE_REMOVED before NODE_REMOVED.
    unstoreNode(v);
    fire(NODE_REMOVED, v);
  }

  /** Removes v and its edges without telling the listeners. */
  public void removeNodeSilently(@Nonnull Node2 v) {
    if (v.graph != this) {
      throw new IllegalArgumentException("node not in this graph: " + v);
    }
    // unlinkEdge is called directly, so no EDGE_REMOVED is fired either.
    while (v.getHead() != null) {
      unlinkEdge(v.getHead());
    }
    while (v.getSecondHead() != null) {
      unlinkEdge(v.getSecondHead());
    }
    unstoreNode(v);
  }

  /** Same as {@link #removeNodeSilently(Node2)}: hidden elements are put back with unhide. */
  public void hideNode(@Nonnull Node2 v) {
    removeNodeSilently(v);
  }

  private void unstoreNode(Node2 v) {
    int i = indexOfNode(v);
    // Shifting keeps the node order but moves every later node down one slot, which makes their
    // stored indices stale.
    System.arraycopy(nodes, i + 1, nodes, i, nodeSize - i - 1);
    // Clearing the freed slot drops the array's reference to the node that moved out of it.
    nodes[--nodeSize] = null;
    v.setGraph(null);
    indicesDirty = true;
  }

  private int indexOfNode(Node2 v) {
    // The fast path applies only while indices are current and the slot still holds v. Otherwise a
    // linear scan runs.
    if (!indicesDirty && v.index < nodeSize && nodes[v.index] == v) {
      return v.index;
    }
    for (int i = 0; i < nodeSize; i++) {
      if (nodes[i] == v) {
        return i;
      }
    }
    throw new IllegalArgumentException("node not in this graph: " + v);
  }

  /** Puts a removed node back, without edges, at the end of the node sequence. */
  public void reinsertNode(@Nonnull Node2 v) {
    reinsertNodeSilently(v);
    fire(NODE_REINSERTED, v);
  }

  /** Puts a removed node back without telling the listeners. */
  public void reinsertNodeSilently(@Nonnull Node2 v) {
    // Only a removed node can come back. v gets the next free index, not the one it had.
    if (v.graph != null) {
      throw new IllegalArgumentException("node is in a graph: " + v);
    }
    v.clear();
    v.setGraph(this);
    storeNode(v);
  }

  /** Same as {@link #reinsertNodeSilently(Node2)}. */
  public void unhideNode(@Nonnull Node2 v) {
    reinsertNodeSilently(v);
  }

  /** Moves v to the end of the node sequence. */
  public void moveToLast(@Nonnull Node2 v) {
    int i = indexOfNode(v);
    // v's own index is left unchanged; the dirty flag makes getIndex() reindex later.
    System.arraycopy(nodes, i + 1, nodes, i, nodeSize - i - 1);
    nodes[nodeSize - 1] = v;
    indicesDirty = true;
  }

  /** Moves e to the end of the edge sequence. */
  public void moveToLast(@Nonnull Edge e) {
    int i = indexOfEdge(e);
    System.arraycopy(edges, i + 1, edges, i, edgeSize - i - 1);
    edges[edgeSize - 1] = e;
    edgeIndicesDirty = true;
  }

  /** Puts the node sequence into the order that comparator gives (stable: equal nodes keep theirs). */
  public void sortNodes(@Nonnull Comparator<Object> comparator) {
    // Arrays.sort on objects is stable. Only the first nodeSize slots are sorted, so null slots
    // never reach the comparator.
    Arrays.sort(nodes, 0, nodeSize, comparator);
    indicesDirty = true;
  }

  final void reindexNodes() {
    for (int i = 0; i < nodeSize; i++) {
      nodes[i].index = i;
    }
    indicesDirty = false;
  }

  final void reindexEdges() {
    for (int i = 0; i < edgeSize; i++) {
      edges[i].index = i;
    }
    edgeIndicesDirty = false;
  }

  public boolean containsNode(@Nullable Node2 v) {
    return v != null && v.graph == this;
  }

  public boolean contains(@Nullable Node2 v) {
    return containsNode(v);
  }

  public int nodeCount() {
    return nodeSize;
  }

  public int getNodeCount() {
    return nodeSize;
  }

  public int N() {
    return nodeSize;
  }

  public boolean isEmpty() {
    return nodeSize == 0;
  }

  @Nullable
  public Node2 firstNode() {
    return nodeSize == 0 ? null : nodes[0];
  }

  @Nullable
  public Node2 lastNode() {
    return nodeSize == 0 ? null : nodes[nodeSize - 1];
  }

  /** The nodes in their order, in a new array. */
  @Nonnull
  public Node2[] getNodeArray() {
    Node2[] result = new Node2[nodeSize];
    System.arraycopy(nodes, 0, result, 0, nodeSize);
    return result;
  }

  @Nonnull
  public Node2[] nodeArray() {
    return getNodeArray();
  }

  /** A cursor over the nodes as they stand now; later changes do not affect it. */
  @Nonnull
  public NodeIterator nodes() {
    return new ArrayNodeCursor(getNodeArray());
  }

  @Nonnull
  public NodeIterator nodeIterator() {
    return nodes();
  }

  @Nonnull
  public NodeIterator nodeCursor() {
    return nodes();
  }

  // ---- edges

  /** Creates an edge from v to w, appended to v's outgoing and w's incoming list. */
  @Nonnull
  public Edge createEdge(@Nonnull Node2 v, @Nonnull Node2 w) {
    return createEdge(v, null, w, null, Placement.AFTER, Placement.AFTER);
  }

  /**
   * Creates an edge from v to w, placed before or after e1 in v's outgoing list and before or
   * after e2 in w's incoming list.
   */
  @Nonnull
  public Edge createEdge(@Nonnull Node2 v, @Nullable Edge e1, @Nonnull Node2 w, @Nullable Edge e2,
      @Nonnull Placement d1, @Nonnull Placement d2) {
    return new Edge(this, v, e1, w, e2, d1, d2);
  }

  /** Same as {@link #createEdge(Node2, Node2)}. */
  @Nonnull
  public Edge addEdge(@Nonnull Node2 v, @Nonnull Node2 w) {
    return createEdge(v, w);
  }

  /** Same as {@link #createEdge(Node2, Node2)}. */
  @Nonnull
  public Edge connect(@Nonnull Node2 v, @Nonnull Node2 w) {
    return createEdge(v, w);
  }

  /** Called by the {@link Edge} constructor: links the new edge into its ends' lists. */
  final void linkEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
    Node2 v = e.secondNode;
    Node2 w = e.node;
    // Both ends are checked before any list is touched.
    if (v.graph != this || w.graph != this) {
      throw new IllegalArgumentException("end node not in this graph");
    }
    // secondNode is the source and takes e in its outgoing (primary) list; node is the target.
    v.insertPrimary(e, e1, d1);
    w.insertSecondary(e, e2, d2);
    storeEdge(e);
    fire(EDGE_CREATED, e);
  }

  private void storeEdge(Edge e) {
    if (edgeSize == edges.length) {
      Edge[] grown = new Edge[edgeSize * 2];
      System.arraycopy(edges, 0, grown, 0, edgeSize);
      edges = grown;
    }
    // Setting graph here is what makes a reinserted edge count as contained again.
    e.graph = this;
    e.index = edgeSize;
    edges[edgeSize++] = e;
  }

  /** Removes e from this graph; it can be put back with {@link #reinsertEdge}. */
  public void removeEdge(@Nonnull Edge e) {
    if (e.graph != this) {
      throw new IllegalArgumentException("edge not in this graph: " + e);
    }
    unlinkEdge(e);
    fire(EDGE_REMOVED, e);
  }

  /** Same as {@link #removeEdge(Edge)}. */
  public void deleteEdge(@Nonnull Edge e) {
    removeEdge(e);
  }

  /** Removes e without telling the listeners. */
  public void removeEdgeSilently(@Nonnull Edge e) {
    if (e.graph != this) {
      throw new IllegalArgumentException("edge not in this graph: " + e);
    }
    unlinkEdge(e);
  }

  /** Same as {@link #removeEdgeSilently(Edge)}: hidden elements are put back with unhide. */
  public void hideEdge(@Nonnull Edge e) {
    removeEdgeSilently(e);
  }

  private void unlinkEdge(Edge e) {
    e.secondNode.unlinkPrimary(e);
    e.node.unlinkSecondary(e);
    int i = indexOfEdge(e);
    System.arraycopy(edges, i + 1, edges, i, edgeSize - i - 1);
    edges[--edgeSize] = null;
    // A null graph marks e as removed, and reinsertEdgeSilently accepts only such edges.
    e.graph = null;
    edgeIndicesDirty = true;
  }

  private int indexOfEdge(Edge e) {
    if (!edgeIndicesDirty && e.index < edgeSize && edges[e.index] == e) {
      return e.index;
    }
    for (int i = 0; i < edgeSize; i++) {
      if (edges[i] == e) {
        return i;
      }
    }
    throw new IllegalArgumentException("edge not in this graph: " + e);
  }

  /**
   * Puts a removed edge back between its former ends, appended to their lists; both ends must be
   * in this graph.
   */
  public void reinsertEdge(@Nonnull Edge e) {
    reinsertEdgeSilently(e);
    fire(EDGE_REINSERTED, e);
  }

  /** Puts a removed edge back without telling the listeners. */
  public void reinsertEdgeSilently(@Nonnull Edge e) {
    if (e.graph != null) {
      throw new IllegalArgumentException("edge is in a graph: " + e);
    }
    // Both ends must be in this graph now, so a hidden node has to be put back before its edges.
    if (e.secondNode.graph != this || e.node.graph != this) {
      throw new IllegalArgumentException("end node not in this graph");
    }
    // The edge is appended at the ends of the lists, not at its former positions.
    e.secondNode.appendPrimary(e);
    e.node.appendSecondary(e);
    storeEdge(e);
  }

  /** Same as {@link #reinsertEdgeSilently(Edge)}. */
  public void unhideEdge(@Nonnull Edge e) {
    reinsertEdgeSilently(e);
  }

  /** Makes e run from v to w, appended to their lists. */
  public void changeEdge(@Nonnull Edge e, @Nonnull Node2 v, @Nonnull Node2 w) {
    changeEdge(e, v, null, w, null, Placement.AFTER, Placement.AFTER);
  }

  /**
   * Makes e run from v to w, placed before or after e1 in v's outgoing list and before or after
   * e2 in w's incoming list.
   */
  public void changeEdge(@Nonnull Edge e, @Nonnull Node2 v, @Nullable Edge e1, @Nonnull Node2 w,
      @Nullable Edge e2, @Nonnull Placement d1, @Nonnull Placement d2) {
    // e keeps its index and place in the edge sequence; only its end lists change.
    if (e.graph != this || v.graph != this || w.graph != this) {
      throw new IllegalArgumentException("edge or node not in this graph");
    }
    // Unlinking from the old ends before relinking keeps e from sitting twice in one node's list
    // when an end stays the same.
    e.secondNode.unlinkPrimary(e);
    e.node.unlinkSecondary(e);
    e.secondNode = v;
    e.node = w;
    v.insertPrimary(e, e1, d1.getValue());
    w.insertSecondary(e, e2, d2.getValue());
    fire(EDGE_CHANGED, e);
  }

  /**
   * Makes e run from e1's source to e2's target, placed before or after e1 in the source's
   * outgoing list and before or after e2 in the target's incoming list.
   */
  public void changeEdge(@Nonnull Edge e, @Nonnull Edge e1, @Nonnull Edge e2,
      @Nonnull Placement d1, @Nonnull Placement d2) {
    changeEdge(e, e1.source(), e1, e2.target(), e2, d1, d2);
  }

  /** Same as {@link #changeEdge(Edge, Edge, Edge, Placement, Placement)}. */
  public void reconnect(@Nonnull Edge e, @Nonnull Edge e1, @Nonnull Edge e2,
      @Nonnull Placement d1, @Nonnull Placement d2) {
    changeEdge(e, e1, e2, d1, d2);
  }

  /** Same as {@link #changeEdge(Edge, Node2, Node2)}. */
  public void reconnectEdge(@Nonnull Edge e, @Nonnull Node2 v, @Nonnull Node2 w) {
    changeEdge(e, v, w);
  }

  /** Same as {@link #changeEdge(Edge, Node2, Node2)}. */
  public void reconnect(@Nonnull Edge e, @Nonnull Node2 v, @Nonnull Node2 w) {
    changeEdge(e, v, w);
  }

  /** Turns e around: its source becomes its target. */
  public void reverseEdge(@Nonnull Edge e) {
    // The turned edge is appended to its new ends' lists, so its old places are lost.
    changeEdge(e, e.node, e.secondNode);
  }

  public boolean containsEdge(@Nullable Edge e) {
    return e != null && e.graph == this;
  }

  public boolean hasEdge(@Nullable Edge e) {
    return containsEdge(e);
  }

  public boolean contains(@Nullable Edge e) {
    return containsEdge(e);
  }

  /** True when an edge runs from v to w. */
  public boolean containsEdge(@Nonnull Node2 v, @Nonnull Node2 w) {
    // The check is directed: only v's outgoing list is searched, so an edge from w to v does not
    // count.
    return v.findPrimaryEntry(w) != null;
  }

  public int edgeCount() {
    return edgeSize;
  }

  public int getEdgeCount() {
    return edgeSize;
  }

  public int E() {
    return edgeSize;
  }

  @Nullable
  public Edge firstEdge() {
    return edgeSize == 0 ? null : edges[0];
  }

  @Nullable
  public Edge lastEdge() {
    return edgeSize == 0 ? null : edges[edgeSize - 1];
  }

  /** The edges in their order, in a new array. */
  @Nonnull
  public Edge[] getEdgeArray() {
    Edge[] result = new Edge[edgeSize];
    System.arraycopy(edges, 0, result, 0, edgeSize);
    return result;
  }

  @Nonnull
  public Edge[] edgeArray() {
    return getEdgeArray();
  }

  /** A cursor over the edges as they stand now; later changes do not affect it. */
  @Nonnull
  public EdgeIterator edges() {
    return new ArrayEdgeCursor(getEdgeArray());
  }

  @Nonnull
  public EdgeIterator edgeIterator() {
    return edges();
  }

  @Nonnull
  public EdgeIterator edgeCursor() {
    return edges();
  }

  /** An edge that belongs to no graph, for marking (for example, the root of a search tree). */
  @Nonnull
  public Edge sentinelEdge() {
    // The sentinel is built once per graph, inside a graph of its own, so it is never among this
    // graph's edges.
    if (sentinel == null) {
      Graph g = new Graph();
      Node2 v = g.createNode();
      sentinel = g.createEdge(v, v);
    }
    return sentinel;
  }

  /** Removes every node and edge. */
  public void clear() {
    // Edges go first, and from the end, so each removal shifts nothing. Listeners get one event
    // per element.
    while (edgeSize > 0) {
      removeEdge(edges[edgeSize - 1]);
    }
    while (nodeSize > 0) {
      removeNode(nodes[nodeSize - 1]);
    }
  }

  // ---- reuse of removed elements (the edge and node pools)

  /** Puts the removed edge e back into this graph, running from v to w. */
  public void initEdge(@Nonnull Edge e, @Nonnull Node2 v, @Nonnull Node2 w) {
    // reinsertEdge requires e to be out of every graph and v, w to be in this one. The ends are
    // set before that check runs.
    e.secondNode = v;
    e.node = w;
    reinsertEdge(e);
  }

  /** Drops the values that the maps registered as data on this graph hold for e. */
  public void resetEdge(@Nonnull Edge e) {
    dropData(e);
  }

  /** Removes e from this graph for reuse, when it is still in it. */
  public void freeEdge(@Nonnull Edge e) {
    if (e.graph == this) {
      removeEdge(e);
    }
  }

  /** Puts the removed node v back into this graph, without edges or registered data. */
  public void resetNode(@Nonnull Node2 v) {
    // NODE_REINSERTED is fired before the data is dropped, so listeners still see the old values.
    reinsertNode(v);
    dropData(v);
  }

  /** Removes v and its edges from this graph for reuse, when it is still in it. */
  public void freeNode(@Nonnull Node2 v) {
    if (v.graph == this) {
      removeNode(v);
    }
  }

  /**
   * Only registered readers that are HashDataMaps are cleared. Maps never passed to
   * addDataProvider keep their values.
   */
  private void dropData(Object element) {
    for (Reader reader : readers.values()) {
      if (reader instanceof HashDataMap) {
        ((HashDataMap) reader).values.remove(element);
      }
    }
  }

  // ---- maps

  /** A new map keyed by the nodes of this graph. */
  @Nonnull
  public NodeMap createNodeMap() {
    return new HashDataMap();
  }

  @Nonnull
  public NodeMap newNodeMap() {
    return createNodeMap();
  }

  /** A new map keyed by the edges of this graph. */
  @Nonnull
  public EdgeMap createEdgeMap() {
    return new HashDataMap();
  }

  @Nonnull
  public EdgeMap newEdgeMap() {
    return createEdgeMap();
  }

  /** Same as {@link #disposeNodeMap(NodeMap)}. */
  public void release(@Nullable NodeMap map) {
    disposeNodeMap(map);
  }

  /** Frees a map from {@link #createNodeMap()}: its content is dropped. */
  public void disposeNodeMap(@Nullable NodeMap map) {
    // The map stays usable afterwards; only its entries go.
    if (map instanceof HashDataMap) {
      ((HashDataMap) map).values.clear();
    }
  }

  public void releaseNodeMap(@Nullable NodeMap map) {
    disposeNodeMap(map);
  }

  /** Same as {@link #disposeEdgeMap(EdgeMap)}. */
  public void removeMap(@Nullable EdgeMap map) {
    disposeEdgeMap(map);
  }

  /** Frees a map from {@link #createEdgeMap()}: its content is dropped. */
  public void disposeEdgeMap(@Nullable EdgeMap map) {
    if (map instanceof HashDataMap) {
      ((HashDataMap) map).values.clear();
    }
  }

  public void releaseEdgeMap(@Nullable EdgeMap map) {
    disposeEdgeMap(map);
  }

  /** Same as {@link #createEdgeMap()}. */
  @Nonnull
  public EdgeMap getEdgeMap() {
    // A new map is made on every call.
    return createEdgeMap();
  }

  /** Hands a map from {@link #getEdgeMap()} back: same as {@link #disposeEdgeMap(EdgeMap)}. */
  public void setEdgeMap(@Nullable EdgeMap map) {
    disposeEdgeMap(map);
  }

  // ---- data readers

  /** Registers reader under key; a reader already there is replaced. */
  public void addDataProvider(@Nonnull Object key, @Nonnull Reader reader) {
    // LinkedHashMap keeps a replaced key at its first registration position.
    readers.put(key, reader);
  }

  public void addReader(@Nonnull Object key, @Nonnull Reader reader) {
    addDataProvider(key, reader);
  }

  public void setReader(@Nonnull Object key, @Nonnull Reader reader) {
    addDataProvider(key, reader);
  }

  /** Same as {@link #getDataProvider(Object)}. */
  @Nullable
  public Reader readerFor(@Nullable Object key) {
    return getDataProvider(key);
  }

  /** The reader registered under key, or null. */
  @Nullable
  public Reader getDataProvider(@Nullable Object key) {
    return readers.get(key);
  }

  @Nullable
  public Reader getReader(@Nullable Object key) {
    return getDataProvider(key);
  }

  @Nullable
  public Reader reader(@Nullable Object key) {
    return getDataProvider(key);
  }

  @Nullable
  public Reader getProperty(@Nullable Object key) {
    return getDataProvider(key);
  }

  public void removeDataProvider(@Nullable Object key) {
    readers.remove(key);
  }

  public void removeReader(@Nullable Object key) {
    removeDataProvider(key);
  }

  /** Same as {@link #getDataProvider(Object)}. */
  @Nullable
  public Reader getData(@Nullable Object key) {
    return getDataProvider(key);
  }

  /** Same as {@link #addDataProvider(Object, Reader)}. */
  public void put(@Nonnull Object key, @Nonnull Reader reader) {
    addDataProvider(key, reader);
  }

  /** Same as {@link #removeDataProvider(Object)}. */
  public void remove(@Nullable Object key) {
    removeDataProvider(key);
  }

  /** Same as {@link #removeNode(Node2)}. */
  public void remove(@Nonnull Node2 v) {
    removeNode(v);
  }

  /** The keys of the registered readers, in registration order. */
  @Nonnull
  public Object[] getDataProviderKeys() {
    return readers.keySet().toArray();
  }

  // ---- listeners

  public void addGraphListener(@Nonnull GraphListener listener) {
    listeners.add(listener);
  }

  public void removeGraphListener(@Nonnull GraphListener listener) {
    listeners.remove(listener);
  }

  private void fire(int type, Object element) {
    if (!listeners.isEmpty()) {
      // Dispatch runs over a copy, so a listener may add or remove listeners. That takes effect
      // from the next event.
      for (GraphListener l : listeners.toArray(new GraphListener[0])) {
        l.changed(this, type, element);
      }
    }
  }

  @Override
  @Nonnull
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("nodes: ").append(nodeSize).append(", edges: ").append(edgeSize);
    for (int i = 0; i < edgeSize; i++) {
      sb.append("\n").append(edges[i]);
    }
    return sb.toString();
  }

  /** A node and edge map held in a hash map keyed by identity. */
  static final class HashDataMap implements NodeMap, EdgeMap {
    /**
     * Keys are by identity, so nodes and edges match by object whatever equals says.
     */
    final Map<Object, Object> values = new IdentityHashMap<Object, Object>();

    @Override
    public void set(Object key, Object value) {
      values.put(key, value);
    }

    @Override
    public Object read(Object key) {
      return values.get(key);
    }

    @Override
    public void set(Object key, boolean value) {
      values.put(key, value);
    }

    @Override
    public boolean readBoolean(Object key) {
      Object v = values.get(key);
      // An absent key reads false, and a value that is not a Boolean throws ClassCastException.
      return v != null && (Boolean) v;
    }

    @Override
    public void set(Object key, double value) {
      values.put(key, value);
    }

    @Override
    public double readDouble(Object key) {
      Object v = values.get(key);
      // An absent key reads 0, and any Number is accepted, so ints and doubles mix.
      return v == null ? 0 : ((Number) v).doubleValue();
    }

    @Override
    public void set(Object key, int value) {
      values.put(key, value);
    }

    @Override
    public int readInt(Object key) {
      Object v = values.get(key);
      return v == null ? 0 : ((Number) v).intValue();
    }
  }

  /** A cursor over a fixed array of elements. */
  static class ArrayCursor implements Cursor2 {
    final Object[] items;
    int pos;

    ArrayCursor(Object[] items) {
      this.items = items;
    }

    @Override
    public final boolean ok() {
      // pos may go below 0 through prev(). Any out-of-range position is not ok, and current() then
      // gives null.
      return pos >= 0 && pos < items.length;
    }

    @Override
    public final void advance() {
      pos++;
    }

    @Override
    public final void prev() {
      pos--;
    }

    @Override
    public final void toFirst() {
      pos = 0;
    }

    @Override
    public final void toLast() {
      pos = items.length - 1;
    }

    @Override
    public final int size() {
      return items.length;
    }

    @Override
    public final Object current() {
      return ok() ? items[pos] : null;
    }

    /** Cyclic step forward: past the last element comes the first. */
    public final void rewind() {
      advance();
      // On an empty array toFirst() still leaves the cursor not ok.
      if (!ok()) {
        toFirst();
      }
    }

    /** Cyclic step back: before the first element comes the last. */
    public final void removeCurrent() {
      prev();
      // On an empty array toLast() sets pos to -1, which is still not ok.
      if (!ok()) {
        toLast();
      }
    }
  }

  static final class ArrayNodeCursor extends ArrayCursor implements NodeIterator {
    ArrayNodeCursor(Node2[] items) {
      super(items);
    }

    @Override
    public Node2 current2() {
      return (Node2) current();
    }
  }

  static final class ArrayEdgeCursor extends ArrayCursor implements EdgeIterator {
    ArrayEdgeCursor(Edge[] items) {
      super(items);
    }

    @Override
    public Edge currentEdge() {
      return (Edge) current();
    }
  }

  /** The nodes, for the for-each loop. */
  @Nonnull
  public Iterable<Node2> getNodes() {
    return new Iterable<Node2>() {
      @Override
      public Iterator<Node2> iterator() {
        // Each call gives a fresh snapshot. Its remove() is unsupported, as with any Arrays.asList
        // iterator.
        return java.util.Arrays.asList(getNodeArray()).iterator();
      }
    };
  }

  /** The edges, for the for-each loop. */
  @Nonnull
  public Iterable<Edge> getEdges() {
    return new Iterable<Edge>() {
      @Override
      public Iterator<Edge> iterator() {
        return java.util.Arrays.asList(getEdgeArray()).iterator();
      }
    };
  }
}
