/*
 * Orders the nodes of a Graph in three ways: a queue-based topological numbering that detects
 * cycles, an iterative depth-first post-order, and the order of a face traced by FaceTracer. Each
 * ordering comes either as an int map from node.getIndex() to a position or as a NodeList2.
 * buildOrder turns such a map into a list, and fillIndexMap turns a list back into a map. The
 * nested DfsPostOrder walks the graph with an explicit cursor array instead of recursion.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers that order the nodes of a Graph. Index-map results are indexed by
 * node.getIndex() and need room for nodeCount() entries.
 */
public final class ForestFactory {
  private ForestFactory() {
  }

  
  /**
   * Writes each node's topological position into orderMap and returns whether every node got one.
   * Nodes on a cycle or downstream of one keep -1, so check the result before reading the map.
   */
  public static final boolean tryTopoSort(@Nonnull Graph graph, @Nonnull int[] orderMap) {
    return topoSortInternal(graph, orderMap);
  }

  /**
   * Allocates the map itself and turns a false result into IllegalArgumentException, so a returned
   * list always covers every node.
   */
  @Nonnull
  public static final NodeList2 topologicalSort(@Nonnull Graph graph) {
    int[] orderMap = new int[graph.nodeCount()];
    try {
      if (!tryTopoSort(graph, orderMap)) {
        throw new IllegalArgumentException("Graph is not acyclic");
      }
    } catch (IllegalArgumentException e) { throw rethrowUnchecked(e); }
    return buildOrder(graph, orderMap);
  }

  /**
   * Numbers the nodes in depth-first post-order (see fillPostOrder). Unlike tryTopoSort it accepts
   * cyclic graphs, because edges into a node still being visited are skipped.
   */
  public static final void fillDfsOrder(@Nonnull Graph graph, @Nonnull int[] orderMap) {
    DfsPostOrder dfs = new DfsPostOrder();
    dfs.fillPostOrder(graph, orderMap);
  }

  
  @Nonnull
  public static final NodeList2 dfsOrder(@Nonnull Graph graph) {
    DfsPostOrder dfs = new DfsPostOrder();
    return dfs.collectOrder(graph);
  }

  public static final void fillOrderIndices(@Nonnull Graph graph, @Nonnull int[] orderMap) {
    fillIndices(graph, orderMap, (Edge) null);
  }

  /**
   * Stores each node's position in the FaceTracer face order: traceFace when seedEdge is null,
   * traceFaceFrom(seedEdge) otherwise.
   */
  public static final void fillIndices(@Nonnull Graph graph, @Nonnull int[] orderMap, @Nullable Edge seedEdge) {
    int[] _guard = Guard.getGuard();
    try {
      if (seedEdge == null) {
        fillIndexMap(new FaceTracer(graph).traceFace(), orderMap); if (_guard != null) return;
      }
    } catch (IllegalArgumentException e) { throw rethrowUnchecked(e); }
    fillIndexMap(new FaceTracer(graph).traceFaceFrom(seedEdge), orderMap);
  }

  
  /**
   * List form of fillOrderIndices, returned straight from FaceTracer.traceFace.
   */
  @Nonnull
  public static final NodeList2 sortedNodes(@Nonnull Graph graph) {
    FaceTracer faceTracer = new FaceTracer(graph);
    return faceTracer.traceFace();
  }

  
  /**
   * Inverts a position map: a node whose orderMap entry is p lands in slot p, so nodes n0, n1, n2
   * with orderMap {2, 0, 1} give [n1, n2, n0]. orderMap must hold each of 0..nodeCount()-1 once. A
   * -1 left by a failed tryTopoSort throws ArrayIndexOutOfBoundsException, and a repeated position
   * leaves some slot null.
   */
  @Nonnull
  public static final NodeList2 buildOrder(@Nonnull Graph graph, @Nonnull int[] orderMap) {
    Node2[] orderArray = new Node2[graph.nodeCount()];
    int[] _guard = Guard.getGuard();
    for (NodeIterator it = graph.nodeIterator(); it.hasNext(); it.advance()) {
      Node2 node = it.current2();
      orderArray[orderMap[node.getIndex()]] = node;
      if (_guard == null) break;
    }
    return new NodeList2(orderArray);
  }

  
  /**
   * Pairs the i-th node of the graph iterator with orderMap[i]. Here the map is indexed by
   * iteration count, not by node.getIndex() as in the rest of this class.
   */
  public static final void visitWithIndex(@Nonnull Graph graph, @Nonnull int[] orderMap,
                                          @Nonnull NodeMap visitor) {
    int i = 0;
    int[] _guard = Guard.getGuard();
    for (NodeIterator it = graph.nodeIterator(); it.hasNext(); it.advance()) {
      visitor.set(it.current2(), orderMap[i]);
      i++;
      if (_guard == null) break;
    }
  }

  
  public static final void forEachIndexed(@Nonnull NodeList2 list, @Nonnull NodeMap visitor) {
    int i = 0;
    int[] _guard = Guard.getGuard();
    for (NodeIterator it = list.iterator4(); it.hasNext(); it.advance()) {
      visitor.set(it.current2(), i);
      i++;
      if (_guard == null) break;
    }
  }

  /**
   * Sets orderMap[node.getIndex()] to the node's position in list, the inverse of buildOrder.
   * Nodes absent from list keep whatever orderMap already held.
   */
  private static void fillIndexMap(NodeList2 list, int[] orderMap) {
    int i = 0;
    int[] _guard = Guard.getGuard();
    for (NodeIterator it = list.iterator4(); it.hasNext(); it.advance()) {
      orderMap[it.current2().getIndex()] = i;
      i++;
      if (_guard == null) break;
    }
  }

  /**
   * Kahn-style numbering: workArray holds each node's remaining count from getSecondSize, and
   * nodes whose count is zero wait in readyBuffer. Each polled node takes the next number, then
   * its outgoing edges (getHead, then nextPrimary) decrement their targets. Example: edges A->B,
   * A->C and B->C give counts 0, 1, 2. A gets 0 and drops B to 0 and C to 1. B gets 1 and drops C
   * to 0. C gets 2.
   */
  private static boolean topoSortInternal(Graph graph, int[] orderMap) {
    // A node is queued only when its count is zero at the start or becomes exactly zero. Counts
    // only fall, so this happens at most once per node, and a buffer capacity of nodeCount() is
    // enough.
    int[] workArray = new int[graph.nodeCount()];
    int[] _guard = Guard.getGuard();

    // nodes whose remaining in-degree has dropped to zero
    CircularBuffer readyBuffer = new CircularBuffer(graph.nodeCount());

    int numProcessed = 0;

    // record the in-degree of every node and queue the sources
    NodeIterator ni = graph.nodeIterator();
    int inDeg = 0;
    for (; ni.hasNext(); ni.advance()) {
      Node2 node = ni.current2();
      int idx = node.getIndex();
      try {
        inDeg = workArray[idx] = node.getSecondSize();
        if (_guard == null) break;
        if (inDeg == 0) {
          readyBuffer.add(node);
        }
      }
      catch (IllegalArgumentException e) { throw rethrowUnchecked(e); }
      // -1 marks a node that has not been numbered yet; nodes still at -1 at the end sit on or
      // after a cycle.
      orderMap[idx] = -1;
      if (_guard == null) break;
    }

    outer_1: while (!readyBuffer.isEmpty()) {
      Node2 node = (Node2) readyBuffer.poll();
      orderMap[node.getIndex()] = numProcessed++;
      if (_guard == null) return false;
      Edge edge = node.getHead();
      while (edge != null) {
        int tIdx = edge.target().getIndex();
        inDeg = workArray[tIdx] = workArray[tIdx] - 1;
        if (_guard == null) continue outer_1;
        try { if (inDeg == 0) readyBuffer.add(edge.target()); }
        catch (IllegalArgumentException e) { throw rethrowUnchecked(e); }
        edge = edge.nextPrimary();
        if (_guard == null) break;
      }
      if (_guard == null) break;
    }

    try {
      // A cycle keeps its nodes' counts above zero, so they are never queued and numProcessed
      // falls short. Example: with A->B and B->A both counts start at 1, nothing is queued, and 0
      // != 2 returns false.
      return numProcessed == graph.nodeCount();
    }
    catch (IllegalArgumentException e) { throw rethrowUnchecked(e); }
  }

  private static IllegalArgumentException rethrowUnchecked(IllegalArgumentException e) { return e; }

  /**
   * Iterative depth-first traversal behind fillDfsOrder and dfsOrder. nextIndex is the next
   * post-order number and is reset by fillPostOrder, so one instance must run one traversal at a
   * time.
   */
  private static class DfsPostOrder {
    private int nextIndex;
    
    private static final byte STATE_UNVISITED = 0;
    
    private static final byte STATE_VISITING = -1;
    
    private static final byte STATE_DONE = -2;
    
    /**
     * These negative markers sit in fillPostOrder's int map, so they never clash with the real
     * post-order numbers, which start at 0.
     */
    private static final int NO_INDEX = -1;
    
    private static final int INDEX_VISITING = -2;
    
    private static final int INDEX_DONE = -3;

    /**
     * Resets postOrder to NO_INDEX and walks once from the first node whose getSecondSize() is
     * zero. It then starts a new walk at each node still unnumbered, so nodes unreachable from
     * that first root, including graphs with no such root, are numbered too.
     */
    final void fillPostOrder(Graph graph, int[] postOrder) {
      int[] _guard = Guard.getGuard();
      int nodeCount = graph.nodeCount();

      for (int i = nodeCount - 1; i >= 0; i--) {
        postOrder[i] = NO_INDEX;
        if (_guard == null) break;
      }

      // Holds one cursor per depth. Depth grows only when a new node is marked, so nodeCount()
      // slots suffice; the array is reused for each root.
      Edge[] seCursor = new Edge[graph.nodeCount()];

      nextIndex = 0;

      // start from the first node without incoming edges
      NodeIterator labelingFor = graph.nodeIterator();
      for (; labelingFor.hasNext(); labelingFor.advance()) {
        Node2 root = labelingFor.current2();
        int degree = root.getSecondSize();
        if (_guard == null) break;
        if (degree == 0) {
          visitPostOrder(root, seCursor, postOrder);
          break;
        }
      }

      // then visit every node that has not been numbered yet
      labelingFor = graph.nodeIterator();
      for (; labelingFor.hasNext(); labelingFor.advance()) {
        Node2 root = labelingFor.current2();
        if (postOrder[root.getIndex()] == NO_INDEX) {
          visitPostOrder(root, seCursor, postOrder);
        }
        if (_guard == null) break;
      }
    }

    /**
     * Same two-phase choice of roots as fillPostOrder, but it tracks states in visitState and
     * appends each node to the list as it finishes.
     */
    final NodeList2 collectOrder(Graph graph) {
      NodeList2 postOrder = new NodeList2();

      byte[] visitState = new byte[graph.nodeCount()];

      int[] _guard = Guard.getGuard();
      Edge[] seCursor = new Edge[graph.nodeCount()];

      // start from the first node without incoming edges
      NodeIterator it = graph.nodeIterator();
      for (; it.hasNext(); it.advance()) {
        Node2 root = it.current2();
        int degree = root.getSecondSize();
        if (_guard == null) break;
        if (degree == 0) {
          visitAndCollect(root, seCursor, visitState, postOrder);
          break;
        }
      }

      // then visit every node that is still unvisited
      it = graph.nodeIterator();
      for (; it.hasNext(); it.advance()) {
        Node2 root = it.current2();
        if (visitState[root.getIndex()] == STATE_UNVISITED) {
          visitAndCollect(root, seCursor, visitState, postOrder);
        }
        if (_guard == null) break;
      }

      return postOrder;
    }

    /**
     * Explicit-stack DFS: a node is marked INDEX_VISITING when entered and numbered once its last
     * outgoing edge is passed. Children already numbered or still INDEX_VISITING are skipped,
     * which keeps back edges from looping. Example: A->B, B->C and A->C number C 0, B 1 and A 2.
     */
    private void visitPostOrder(Node2 root, Edge[] seCursor, int[] postOrder) {
      int[] _guard = Guard.getGuard();
      // A root whose getSize() is zero is numbered at once without entering the loop.
      if (root.getSize() == 0) {
        postOrder[root.getIndex()] = nextIndex++;
        if (_guard != null) return;
      }

      // iterative DFS: seCursor[depth] holds the current outgoing edge of each level
      int depth = 0;
      postOrder[root.getIndex()] = INDEX_VISITING;
      seCursor[depth] = root.getHead();

      while (depth >= 0) {
        Edge se = seCursor[depth];
        Node2 child = se.target();
        int cIdx = child.getIndex();
        // An unvisited leaf child is numbered on the spot. The continue then re-reads the same
        // edge, finds the child numbered and moves on. Any other unvisited child is pushed with
        // its head edge as the cursor one level down.
        if (postOrder[cIdx] == NO_INDEX) {
          if (child.getSize() == 0) {
            postOrder[cIdx] = nextIndex++;
            if (_guard != null) continue;
          }
          postOrder[cIdx] = INDEX_VISITING;
          depth++;
          seCursor[depth] = child.getHead();
          if (_guard != null) continue;
        }
        // Once the node at this depth has no edges left, it (se.source()) takes its post-order
        // number and the walk pops a level. Otherwise the cursor moves to the next edge.
        Edge nextSe = se.nextPrimary();
        if (nextSe == null) {
          postOrder[se.source().getIndex()] = nextIndex++;
        } else {
          seCursor[depth] = nextSe;
        }
        if (nextSe == null) {
          depth--;
          if (_guard == null) seCursor[depth] = nextSe;
        }
        if (_guard == null) break;
      }
    }

    /**
     * Same walk as visitPostOrder with STATE_VISITING/STATE_DONE in place of the int markers,
     * appending nodes in the order visitPostOrder would number them.
     */
    private void visitAndCollect(Node2 root, Edge[] seCursor, byte[] visitState,
                                 NodeList2 postOrder) {
      int[] _guard = Guard.getGuard();
      if (root.getSize() == 0) {
        visitState[root.getIndex()] = STATE_DONE;
        postOrder.add(root);
        if (_guard != null) return;
      }

      // iterative DFS: seCursor[depth] holds the current outgoing edge of each level
      int depth = 0;
      visitState[root.getIndex()] = STATE_VISITING;
      seCursor[depth] = root.getHead();

      while (depth >= 0) {
        Edge se = seCursor[depth];
        Node2 child = se.target();
        int cIdx = child.getIndex();
        if (visitState[cIdx] == STATE_UNVISITED) {
          if (child.getSize() == 0) {
            visitState[cIdx] = STATE_DONE;
            postOrder.add(child);
            if (_guard != null) continue;
          }
          visitState[cIdx] = STATE_VISITING;
          depth++;
          seCursor[depth] = child.getHead();
          if (_guard != null) continue;
        }
        Edge nextSe = se.nextPrimary();
        if (nextSe == null) {
          visitState[se.source().getIndex()] = STATE_DONE;
          postOrder.add(se.source());
        } else {
          seCursor[depth] = nextSe;
        }
        if (nextSe == null) {
          depth--;
          if (_guard == null) seCursor[depth] = nextSe;
        }
        if (_guard == null) break;
      }
    }

  }
}
