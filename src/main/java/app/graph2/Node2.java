/*
 * Node2 is a graph node that keeps its incident edges in two doubly linked lists threaded through
 * the edges themselves. The primary list uses head, tail and size and is chained by nextPrimary
 * and prevPrimary; the secondary list uses secondHead, secondTail and secondSize and is chained by
 * nextSecondary and prevSecondary. The package-private append, prepend, insert, unlink, clear and
 * sort methods edit these lists in place and keep the counters in step, so only code in
 * app.graph2, such as Graph, can reshape them. Lookups like findEntry search whichever of the two
 * end nodes' lists is shorter. The cursor and iterator classes read the same fields and links as
 * they move, so list edits made while one is open change what it sees next.
 */
package app.graph2;

import java.util.Comparator;

import app.util.Cursor2;
import app.util.QueryIterable;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Node2 extends SlotNode {

  /**
   * Owning graph, or null for a detached node; getIndex, toString and removeEdge all go through
   * it.
   */
  Graph graph;
  /**
   * First edge of the secondary list, or null when that list is empty; firstEdge and the merged
   * cursors fall back to it when the primary list is empty.
   */
  Edge secondHead;
  /**
   * First edge of the primary list; firstEdge, removeEdge and the merged cursors prefer it over
   * secondHead.
   */
  Edge head;
  /**
   * Last primary edge; appendPrimary links after it, and MergedCursor.prev jumps back to it when
   * stepping off the front of the secondary list.
   */
  Edge tail;
  /**
   * Last secondary edge; appendSecondary links after it and MergedCursor.toLast starts here.
   */
  Edge secondTail;
  /**
   * Length of the primary list, raised by each append, prepend and insert, lowered by
   * unlinkPrimary and zeroed by clear; sortPrimary sizes its scratch array from it, so it must
   * match the real list length.
   */
  int size;
  /**
   * Length of the secondary list, kept by the secondary counterparts of the methods that keep
   * size; sortSecondary sizes its scratch array from it.
   */
  int secondSize;
  /**
   * Position of this node in its graph; it can be stale while the graph's indices are dirty, so
   * read it through getIndex, which renumbers first.
   */
  int index;

  /**
   * Hands this node to g.addNode; this constructor sets no field itself, unlike the
   * package-private one that calls attach.
   */
  protected Node2(@Nonnull Graph g) {
    g.addNode(this);
  }

  @Nonnull
  public Node2 newNode(@Nonnull Graph g) {
    // Does not use this node at all and only delegates to g.createNode, so any instance can serve
    // as the factory for any graph.
    return g.createNode();
  }

  public final int getTotalSize() {
    // Both list lengths added together; for example, 3 primary and 2 secondary edges give 5.
    // MergedCursor.size reports this total.
    return size + secondSize;
  }

  public final int getSecondSize() {
    return secondSize;
  }

  public final int getSize() {
    return size;
  }

  public final int getIndex() {
    // Indices are recomputed lazily: when the graph marks them dirty, the whole graph is
    // renumbered before this node's index is read, so a single call can cost a pass over every
    // node.
    if (graph.indicesDirty) {
      graph.reindexNodes();
    }
    return index;
  }

  /** Same as {@link #getIndex()}. */
  public final int index() {
    return getIndex();
  }

  /** The number of edges at this node, both directions. */
  public final int degree() {
    return size + secondSize;
  }

  /** Same as {@link #degree()}. */
  public final int edgeCount() {
    return degree();
  }

  /** Removes the first edge at this node (outgoing ones first) from its graph and returns it. */
  @Nonnull
  public final Edge removeEdge() {
    // A primary edge is taken first; a secondary edge is chosen only when the primary list is
    // empty.
    Edge e = head != null ? head : secondHead;
    if (e == null) {
      // With both lists empty, the message is built with toString, which can itself renumber the
      // graph through getIndex.
      throw new java.util.NoSuchElementException("no edge at " + this);
    }
    graph.removeEdge(e);
    return e;
  }

  /** The number of child nodes: the nodes of the basic graph hold none. */
  public final int nodeCount() {
    return 0;
  }

  /** Removes a child node: the nodes of the basic graph hold none. */
  @Nonnull
  public final Node2 removeNode() {
    throw new java.util.NoSuchElementException("no child node at " + this);
  }

  /** The number of incoming edges. */
  public final int inDegree() {
    return secondSize;
  }

  /** The number of outgoing edges. */
  public final int outDegree() {
    return size;
  }

  /** The first outgoing edge, or null. */
  @Nullable
  public final Edge firstOutEdge() {
    return head;
  }

  @Nullable
  public final Edge lastOutEdge() {
    return tail;
  }

  /** The first incoming edge, or null. */
  @Nullable
  public final Edge firstInEdge() {
    return secondHead;
  }

  /** The first outgoing edge, else the first incoming one, or null. */
  @Nullable
  public final Edge firstEdge() {
    return head != null ? head : secondHead;
  }

  @Nullable
  public final Edge lastInEdge() {
    return secondTail;
  }

  /** A cursor over the outgoing edges. */
  @Nonnull
  public final EdgeIterator outEdges() {
    // The primary-list cursor starts at head and moves along nextPrimary links.
    return backwardCursor();
  }

  /** A cursor over the incoming edges. */
  @Nonnull
  public final EdgeIterator inEdges() {
    // The secondary-list cursor starts at secondHead and moves along nextSecondary links.
    return forwardCursor();
  }

  /** A cursor over all edges at this node: the outgoing ones, then the incoming ones. */
  @Nonnull
  public final EdgeIterator edges() {
    // The merged cursor is placed by toFirst, so with no primary edges it begins on secondHead.
    return headCursor();
  }

  /** Same as {@link #edges()}, but placed on start (an edge at this node) when it is not null. */
  @Nonnull
  public final EdgeIterator edges(@Nullable Edge start) {
    MergedCursor cursor = new MergedCursor(this);
    // Repositions the cursor that the MergedCursor constructor placed at the first edge. start
    // must be an edge at this node, since membership is not checked.
    if (start != null) {
      cursor.current = start;
      // The list is inferred from the edge's ends: an edge whose secondNode is this node is
      // treated as a primary-list edge, and any other edge as a secondary one.
      cursor.onSecondary = start.secondNode != this;
    }
    return cursor;
  }

  /** Same as {@link #edges()}. */
  @Nonnull
  public final EdgeIterator incidentEdges() {
    return edges();
  }

  /** Same as {@link #edges(Edge)}. */
  @Nonnull
  public final EdgeIterator incidentEdges(@Nullable Edge start) {
    return edges(start);
  }

  /** The outgoing edges, from start on (all when start is null). */
  @Nonnull
  public final EdgeIterator outEdges(@Nullable Edge start) {
    // A non-null start is used as is, so later moves follow its nextPrimary links wherever they
    // lead; it should already sit on this node's primary list.
    return backwardCursorFrom(start);
  }

  /** The incoming edges, from start on (all when start is null). */
  @Nonnull
  public final EdgeIterator inEdges(@Nullable Edge start) {
    // A non-null start is used as is and followed along nextSecondary links; it should already sit
    // on this node's secondary list.
    return forwardCursorFrom(start);
  }

  /** A cursor over the far ends of all edges at this node. */
  @Nonnull
  public final NodeIterator neighbors() {
    // Maps each edge of the merged walk to edge.opposite(this), so neighbours from both lists come
    // out in one sequence.
    return mergedCursorView();
  }

  /** A cursor over the targets of the outgoing edges. */
  @Nonnull
  public final NodeIterator successors() {
    // On the primary list the far end is edge.node, which the primary node cursor returns.
    return primaryCursorView();
  }

  /** A cursor over the sources of the incoming edges. */
  @Nonnull
  public final NodeIterator predecessors() {
    // On the secondary list the far end is edge.secondNode, which the secondary node cursor
    // returns.
    return secondaryCursorView();
  }

  /** Same as {@link #findEntry(Node2)}: an edge between this node and w, outgoing first. */
  @Nullable
  public final Edge edgeTo(@Nonnull Node2 w) {
    // May end up searching the other node's list, because the find methods switch to the shorter
    // side.
    return findEntry(w);
  }

  @Nullable
  public final Graph graph() {
    return graph;
  }

  @Nullable
  public final Graph getGraph() {
    return graph;
  }

  @Nullable
  public final Edge getHead() {
    return head;
  }

  @Nullable
  public final Edge getSecondHead() {
    return secondHead;
  }

  @Nullable
  public final Edge getTail() {
    return tail;
  }

  @Nullable
  public final Edge getSecondTail() {
    return secondTail;
  }

  @Nonnull
  public final EdgeIterator headCursor() {
    return new MergedCursor(this);
  }

  @Nonnull
  public final EdgeIterator forwardCursor() {
    return forwardCursorFrom(null);
  }

/**
 * Creates a cursor over the secondary <I>Edge</I> list.
 * @param handle edge to start the cursor from, or null to start at the
 * first secondary edge.
 * @return created cursor.
 */
  @Nonnull
  public final EdgeIterator forwardCursorFrom(@Nullable Edge handle) {
    // A null handle starts at secondHead; a non-null handle is trusted to be on this node's
    // secondary list.
    if (handle == null) {
      return new SecondaryCursor(this);
    }
    return new SecondaryCursor(this, handle);
  }

/**
 * Creates a cursor over the primary <I>Edge</I> list.
 * @return created cursor.
 */
  @Nonnull
  public final EdgeIterator backwardCursor() {
    return backwardCursorFrom(null);
  }

/**
 * Creates a cursor over the primary <I>Edge</I> list.
 * @param edge edge to start the cursor from, or null to start at the
 * first primary edge.
 * @return created cursor.
 */
  @Nonnull
  public final EdgeIterator backwardCursorFrom(@Nullable Edge edge) {
    // A null edge starts at head; a non-null edge is trusted to be on this node's primary list.
    if (edge == null) {
      return new PrimaryCursor(this);
    }
    return new PrimaryCursor(this, edge);
  }

/**
 * Get {@link NodeIterator} over the opposite <I>Node</I>s of all
 * edges of this node, the primary <I>Edge</I> list first, then the
 * secondary one.
 * @return the NodeIterator instance for this node.
 */
  @Nonnull
  public final NodeIterator mergedCursorView() {
    return new MergedNodeCursor(this);
  }

/**
 * Get {@link NodeIterator} over the second <I>Node</I>s of the
 * secondary <I>Edge</I> list.
 * @return the NodeIterator instance for this node.
 */
  @Nonnull
  public final NodeIterator secondaryCursorView() {
    return new SecondaryNodeCursor(this);
  }

/**
 * Get {@link NodeIterator} over the <I>Node</I>s of the primary
 * <I>Edge</I> list.
 * @return the NodeIterator instance for this node.
 */
  @Nonnull
  public final NodeIterator primaryCursorView() {
    return new PrimaryNodeCursor(this);
  }

/**
 * Seeks through primary <I>Edge</I> list to find edge with <I>opposite
 * </I>node. If the secondary list of <I>opposite</I> is shorter than
 * the primary list of this returns result of call of
 * opposite.findSecondaryEntry(this).<br>
 * Returns null if no such <I>Edge</I> found.
 * @param opposite other <I>Node</I> of the edge to be found.
 * @return found edge or null.
 */
  @Nullable
  public final Edge findPrimaryEntry(@Nonnull Node2 opposite) {
    // Searches the shorter of two lists. For example, if this node has size 5 and opposite has
    // secondSize 2, the search runs over opposite's 2 secondary edges. The reverse call cannot
    // bounce back, because its own test reads 5 < 2, which is false.
    int[] guard = Guard.getGuard();
    if (opposite.secondSize < size){
      return opposite.findSecondaryEntry(this);
    }
    // Primary-list edges have this node at secondNode and the far end at node. The first match in
    // list order is returned, so with parallel edges the earliest linked one wins.
    for (Edge e = head; e != null; e = e.nextPrimary) {
      if (e.node == opposite){
        return e;
      }
      if (guard == null){
        break;
      }
    }
    return null;
  }

/**
 * Seeks through secondary <I>Edge</I> list to find edge with <I>opposite
 * </I>node. If the primary list of <I>opposite</I> is shorter than the
 * secondary list of this returns result of call of
 * opposite.findPrimaryEntry(this).<br> Returns null if no such
 * <I>Edge</I> found.
 *
 * @param opposite The opposite element (node).
 * @return Result edge.
 */
  @Nullable
  public final Edge findSecondaryEntry(@Nonnull Node2 opposite) {
    // Mirror of findPrimaryEntry. If opposite has fewer primary edges than this node has secondary
    // ones, it searches opposite's primary list instead, and that call's own test then fails, so
    // there is no further switch.
    int[] guard = Guard.getGuard();
    if (opposite.size < secondSize){
      return opposite.findPrimaryEntry(this);
    }
    // Secondary-list edges keep the far end at secondNode, which is why that field is compared
    // here.
    for (Edge e = secondHead; e != null; e = e.nextSecondary) {
      if (e.secondNode == opposite){
        return e;
      }
      if (guard == null){
        break;
      }
    }
    return null;
  }

/**
 * Looks for an edge with <I>opposite</I> node using
 * {@link #findPrimaryEntry(Node2) findPrimaryEntry} first and
 * {@link #findSecondaryEntry(Node2) findSecondaryEntry} if nothing
 * was found.<br>
 * Returns null if no such <I>Edge</I> found.<br>
 * @param opposite other <I>Node</I> of the edge to be found.
 * @return found edge or null.
 */
  @Nullable
  public final Edge findEntry(@Nonnull Node2 opposite) {
    // Primary edges win: when edges run both ways between the two nodes, the one on this node's
    // primary list is returned. Each find call may itself switch to opposite's list.
    Edge e = findPrimaryEntry(opposite);
    if (e == null){
      e = findSecondaryEntry(opposite);
    }
    return e;
  }

/**
 * Sorts secondary <I>Edge</I> list of this <I>Node</I>.
 */
  public final void sortSecondary(@Nullable Comparator<Object> comparator) {
    int[] guard = Guard.getGuard();
    // Lists of 0 or 1 edge need no work. A two-edge list with a comparator is passed no array,
    // because sortSecondaryArray only swaps the pair in that case. Longer lists, or a null
    // comparator, get a scratch array sized to secondSize.
    if (secondSize > 1) {
      if (secondSize > 2 || comparator == null) {
        sortSecondaryArray(comparator, new Edge[secondSize]);
        if (guard != null) {
          return;
        }
      }
      sortSecondaryArray(comparator, null);
    }
  }

/**
 * Sorts primary <I>Edge</I> list of this <I>Node</I>.
 */
  public final void sortPrimary(@Nullable Comparator<Object> comparator) {
    int[] guard = Guard.getGuard();
    // Same choice as sortSecondary, on the primary list. For example, size 2 with a comparator
    // goes to the in-place swap, while size 3 allocates a three-slot array for
    // Sorting.sortArrayRange.
    if (size > 1){
      if (size > 2 || comparator == null){
        sortPrimaryArray(comparator, new Edge[size]);
        if (guard != null) {
          return;
        }
      }
      sortPrimaryArray(comparator, null);
    }
  }

  @Override
  @Nonnull
  public String toString () {
    // getIndex can renumber the whole graph, so printing a node is not free when indices are
    // dirty.
    return getGraph() != null ? "node index:" + getIndex() : "node without a graph";
  }

  Node2(Graph g, int index) {
    // Unlike the public constructor, this one sets graph and index directly through attach and
    // does not call addNode.
    attach(g, index);
  }

  final void attach(Graph g, int index) {
    // Only the two fields change; edges already linked at this node stay in its lists.
    this.index = index;
    graph = g;
  }

  final void setGraph(Graph n) {
    graph = n;
  }

  final Node2 secondNodeOf(Edge e) {
    return e.secondNode;
  }

  final Node2 nodeOf(Edge e) {
    return e.node;
  }

  final void appendPrimary(Edge edge) {
    // The edge's previous primary links are overwritten, so it must not still sit on another
    // primary list, or that list would keep pointing at it.
    edge.prevPrimary = tail;
    int[] guard = Guard.getGuard();
    edge.nextPrimary = null;
    if (tail != null) {
      tail.nextPrimary = edge;
      if (guard == null) {
        head = edge;
      }
    } else {
      // On an empty list the edge becomes both head and tail.
      head = edge;
    }
    tail = edge;
    size++;
  }

  final void prependPrimary(Edge edge) {
    // The edge's previous primary links are overwritten, and its prevPrimary is cleared because it
    // becomes the new head.
    edge.nextPrimary = head;
    int[] guard = Guard.getGuard();
    edge.prevPrimary = null;
    if (head != null){
      head.prevPrimary = edge;
      if (guard == null) {
        tail = edge;
      }
    } else {
      // On an empty list the edge becomes both head and tail.
      tail = edge;
    }
    head = edge;
    size++;
  }

  final void insertPrimary(Edge edge, Edge place, int placement) {
    Edge f;
    int[] guard = Guard.getGuard();
    // Any placement other than Placement.AFTER's value means insert before place. A null place
    // appends in both modes, and a place at the matching end is handed to appendPrimary or
    // prependPrimary so that head or tail gets updated.
    if (placement == Placement.AFTER.getValue()) {
      if (place == null){
        appendPrimary(edge);
        if (guard != null) {
          return;
        }
      }
      if (place == tail) {
        appendPrimary(edge);
        if (guard != null) {
          return;
        }
      }
      link:
      {
        if (tail == null) {
          edge.prevPrimary = null;
          edge.nextPrimary = null;
          tail = edge;
          head = edge;
          if (guard != null) {
            break link;
          }
        }
        // Splice after place: f is place's old successor and is non-null because place is not the
        // tail. The result is place, edge, f, and size then counts the new edge.
        f = place.nextPrimary;
        place.nextPrimary = edge;
        edge.nextPrimary = f;
        f.prevPrimary = edge;
        edge.prevPrimary = place;
      }
      size++;
      if (guard != null) {
        return;
      }
    }

    if (place == null) {
      appendPrimary(edge);
      if (guard != null) {
        return;
      }
    }
    // Inserting before the head is a prepend, which also moves head.
    if (place == head) {
      prependPrimary(edge);
      if (guard != null) {
        return;
      }
    }
    if (tail == null) {
      edge.prevPrimary = null;
      edge.nextPrimary = null;
      tail = edge;
      head = edge;
      if (guard != null) {
        size++;
        return;
      }
    }
    // Splice before place: f is place's old predecessor and is non-null because place is not the
    // head. The result is f, edge, place.
    f = place.prevPrimary;
    place.prevPrimary = edge;
    edge.prevPrimary = f;
    f.nextPrimary = edge;
    edge.nextPrimary = place;
    size++;
  }

  final void appendSecondary(Edge edge) {
    edge.prevSecondary = secondTail;
    int[] guard = Guard.getGuard();
    edge.nextSecondary = null;
    if (secondTail != null){
      secondTail.nextSecondary = edge;
      if (guard == null) {
        secondHead = edge;
      }
    } else {
      secondHead = edge;
    }
    secondTail = edge;
    secondSize++;
  }

  final void prependSecondary(Edge edge) {
    edge.nextSecondary = secondHead;
    int[] guard = Guard.getGuard();
    edge.prevSecondary = null;
    if (secondHead != null){
      secondHead.prevSecondary = edge;
      if (guard == null) {
        secondTail = edge;
      }
    } else {
      secondTail = edge;
    }
    secondHead = edge;
    secondSize++;
  }

  final void insertSecondary(Edge edge, Edge place, int placement) {
    Edge f;
    int[] guard = Guard.getGuard();
    // Same algorithm as insertPrimary, applied to the secondary list with secondHead, secondTail
    // and secondSize.
    if (placement == Placement.AFTER.getValue()) {
      if (place == null){
        appendSecondary(edge);
        if (guard != null) {
          return;
        }
      }
      if (place == secondTail) {
        appendSecondary(edge);
        if (guard != null) {
          return;
        }
      }
      link:
      {
        if (secondTail == null) {
          edge.prevSecondary = null;
          edge.nextSecondary = null;
          secondTail = edge;
          secondHead = edge;
          if (guard != null) {
            break link;
          }
        }
        // Splice after place on the secondary list; f is non-null because place is not secondTail.
        f = place.nextSecondary;
        place.nextSecondary = edge;
        edge.nextSecondary = f;
        f.prevSecondary = edge;
        edge.prevSecondary = place;
      }
      secondSize++;
      if (guard != null) {
        return;
      }
    }

    if (place == null) {
      appendSecondary(edge);
      if (guard != null) {
        return;
      }
    }
    if (place == secondHead) {
      prependSecondary(edge);
      if (guard != null) {
        return;
      }
    }
    if (secondTail == null) {
      edge.prevSecondary = null;
      edge.nextSecondary = null;
      secondTail = edge;
      secondHead = edge;
      if (guard != null) {
        secondSize++;
        return;
      }
    }
    // Splice before place on the secondary list; f is non-null because place is not secondHead.
    f = place.prevSecondary;
    place.prevSecondary = edge;
    edge.prevSecondary = f;
    f.nextSecondary = edge;
    edge.nextSecondary = place;
    secondSize++;
  }

  /**
   * edge must be on this primary list. For example, with A, B, C, unlinking B sets A.nextPrimary
   * to C and C.prevPrimary to A, and size goes from 3 to 2. B's own links are left untouched, so a
   * cursor resting on B can still step on to A or C.
   */
  final void unlinkPrimary(Edge edge) {
    int[] guard = Guard.getGuard();
    if (edge != head) {
      edge.prevPrimary.nextPrimary = edge.nextPrimary;
      if (guard == null){
        head = edge.nextPrimary;
      }
    } else {
      // Unlinking the head makes its successor the new head, or null when it was the only edge.
      head = edge.nextPrimary;
    }
    if (edge != tail) {
      edge.nextPrimary.prevPrimary = edge.prevPrimary;
      if (guard == null){
        tail = edge.prevPrimary;
      }
    } else {
      // Unlinking the tail makes its predecessor the new tail, or null when it was the only edge.
      tail = edge.prevPrimary;
    }
    size--;
  }

  /**
   * Secondary counterpart of unlinkPrimary; the edge keeps its own nextSecondary and prevSecondary
   * links.
   */
  final void unlinkSecondary(Edge edge) {
    int[] guard = Guard.getGuard();
    if (edge != secondHead) {
      edge.prevSecondary.nextSecondary = edge.nextSecondary;
      if (guard == null){
        secondHead = edge.nextSecondary;
      }
    } else {
      secondHead = edge.nextSecondary;
    }
    if (edge != secondTail) {
      edge.nextSecondary.prevSecondary = edge.prevSecondary;
      if (guard == null){
        secondTail = edge.prevSecondary;
      }
    } else {
      secondTail = edge.prevSecondary;
    }
    secondSize--;
  }

  final void clear() {
    // Only this node's fields are reset. The edges keep their links and stay in the other end
    // node's lists.
    head = tail = secondHead = secondTail = null;
    size = secondSize = 0;
  }

  /**
   * array may be null only when size is 2 and a comparator is given; otherwise it must hold at
   * least size slots.
   */
  final void sortPrimaryArray(Comparator<Object> comparator, Edge[] array) {
    int[] guard = Guard.getGuard();
    if (size < 2) {
      return;
    }
    if (size == 2 && comparator != null) {
      // In-place swap of two edges A, B when A sorts after B: tail becomes A, head becomes
      // A.nextPrimary (B), and then B.nextPrimary = A, A.prevPrimary = B, and both outer links are
      // nulled. The list now reads B, A.
      if (comparator.compare(head, tail) > 0) {
        tail = head;
        head = tail.nextPrimary;
        tail.prevPrimary = head;
        head.nextPrimary = tail;
        head.prevPrimary = null;
        tail.nextPrimary = null;
      }
      return;
    }
    // The length is captured before relinking, because head and tail are rewritten below.
    int size2 = size;
    int index = 0;
    Edge g2 = head;
    while (true) {
      if (g2 == null) {
        // Sorting starts only once g2 has run off the end, so all size2 edges are in the array
        // when the range [0, size2) is sorted.
        Sorting.sortArrayRange(array, 0, size2, comparator);
        break;
      }
      array[index] = g2;
      index++;
      g2 = g2.nextPrimary;
      if (guard == null) {
        break;
      }
    }
    // Relinks in array order. For example, if A, B, C sort to C, A, B, then head becomes C, C is
    // linked to A and A to B, and B becomes the tail with no nextPrimary.
    Edge g = array[0];
    head = g;
    g.prevPrimary = null;
    index = 1;
    while (index < size2) {
      g2 = array[index];
      g2.prevPrimary = g;
      g.nextPrimary = g2;
      index++;
      g = g2;
      if (guard == null) {
        return;
      }
    }
    tail = g2;
    g2.nextPrimary = null;
  }

  final void sortSecondaryArray(Comparator<Object> comparator,
                               Edge[] array) {
    int[] guard = Guard.getGuard();
    if (secondSize < 2) {
      return;
    }
    // Same two-edge swap as sortPrimaryArray, applied through the secondary links.
    if (secondSize == 2 && comparator != null) {
      if (comparator.compare(secondHead, secondTail) > 0) {
        secondTail = secondHead;
        secondHead = secondTail.nextSecondary;
        secondTail.prevSecondary = secondHead;
        secondHead.nextSecondary = secondTail;
        secondHead.prevSecondary = null;
        secondTail.nextSecondary = null;
      }
      return;
    }
    int size2 = secondSize;
    int index = 0;
    Edge g2 = secondHead;
    while (true) {
      if (g2 == null) {
        // The secondary edges are copied in list order, then the range [0, size2) is sorted.
        Sorting.sortArrayRange(array, 0, size2, comparator);
        break;
      }
      array[index] = g2;
      index++;
      g2 = g2.nextSecondary;
      if (guard == null) {
        break;
      }
    }
    // Rebuilds the secondary chain from the sorted array; the first entry becomes secondHead and
    // the last becomes secondTail.
    Edge g = array[0];
    secondHead = g;
    g.prevSecondary = null;
    index = 1;
    while (index < size2) {
      g2 = array[index];
      g2.prevSecondary = g;
      g.nextSecondary = g2;
      index++;
      g = g2;
      if (guard == null) {
        return;
      }
    }
    secondTail = g2;
    g2.nextSecondary = null;
  }

  @Nonnull
  public QueryIterable<Edge> primaryEntries() {
    // Each call returns a new iterable, and each iterator2 on it starts a fresh pass over the live
    // primary list.
    return new PrimaryEntries(this);
  }

  @Nonnull
  public QueryIterable<Edge> secondaryEntries() {
    return new SecondaryEntries(this);
  }

  @Nonnull
  public QueryIterable<Edge> mergedEntries() {
    // The merged entries run secondary first, then primary, which is the reverse of MergedCursor's
    // order.
    return new MergedEntries(this);
  }

  @Nonnull
  public QueryIterable<Node2> primaryNodes() {
    return new PrimaryNodes(this);
  }

  @Nonnull
  public QueryIterable<Node2> secondaryNodes() {
    return new SecondaryNodes(this);
  }

  @Nonnull
  public QueryIterable<Node2> mergedNodes() {
    // Maps the merged entries through opposite(this), secondary neighbours first.
    return new MergedNodes(this);
  }


  static final class SecondaryEntries implements QueryIterable<Edge> {
    /**
     * The node whose secondary list each new iterator walks.
     */
    private final Node2 owner;

    public SecondaryEntries(Node2 owner_) {
      this.owner = owner_;
    }

    @Override
    public final Cursor2<Edge> iterator2() {
      return new SecondaryEntriesIterator(owner);
    }

    /**
     * Serves both the Cursor2 style (moveNext, then current) and the Iterator style (hasNext, then
     * next) over the same position. Calling moveNext between hasNext and next moves past the entry
     * that hasNext reported.
     */
    static final class SecondaryEntriesIterator implements Cursor2<Edge>,java.util.Iterator<Edge> {
      private final Node2 owner;
      private Edge current;
      private boolean started;
      private boolean hasNextCalled;
      private boolean hasNextResult;

      public SecondaryEntriesIterator(Node2 owner_) {
        this.owner = owner_;
      }

      @Override
      public final void dispose() {
        this.current = null;
      }
      @Override
      public final boolean moveNext() {
        int[] guard = Guard.getGuard();
        try {
          if (started) {
            Edge next = null;
            if (current != null) {
              next = current.getNextSecondary();
            }
            current = next;
            if (guard != null) {
              return current != null;
            }
          }
          started = true;
          current = owner.secondHead;
          return current != null;
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
      }
      @Override
      public final void reset() {
        // The next moveNext starts again at the owner's current secondHead, so list edits made
        // since are seen.
        this.started = false;
        this.current = null;
      }
      @Override
      public final Edge current() {
        return this.current;
      }
      public final Object currentObject() {
        return this.current;
      }

      /**
       * Shares the single cached moveNext result with hasNext. That result is consumed here, so
       * the next hasNext advances again.
       */
      public Edge next() {
        try {
          if (!this.hasNextCalled){
            this.hasNextCalled = true;
            this.hasNextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        try {
          if (this.hasNextResult) {
            this.hasNextCalled = false;
            return current();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        // Thrown when the cached step found no further edge.
        throw new java.util.NoSuchElementException();
      }
      /**
       * Repeated calls without next do not advance, because the first result is cached in
       * hasNextResult.
       */
      public boolean hasNext() {
        try {
          if (!this.hasNextCalled){
            this.hasNextCalled = true;
            this.hasNextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        return this.hasNextResult;
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
      /**
       * Returns the exception unchanged, so every catch-and-rethrow in this class passes the
       * original exception through.
       */
      private static java.util.NoSuchElementException wrap(java.util.NoSuchElementException e) {
        return e;
      }
    }
  }  static final class PrimaryEntries implements QueryIterable<Edge> {
    /**
     * The node whose primary list each new iterator walks.
     */
    private final Node2 owner;

    public PrimaryEntries(Node2 owner_) {
      this.owner = owner_;
    }

    @Override
    public final Cursor2<Edge> iterator2() {
      return new PrimaryEntriesIterator(owner);
    }

    static final class PrimaryEntriesIterator implements Cursor2<Edge>,java.util.Iterator<Edge> {
      private final Node2 owner;
      private Edge current;
      private boolean started;
      private boolean peekCalled;
      private boolean peekResult;

      public PrimaryEntriesIterator(Node2 owner_) {
        this.owner = owner_;
      }

      @Override
      public final void dispose() {
        this.current = null;
      }
      @Override
      public final boolean moveNext() {
        // Same scheme as SecondaryEntriesIterator: the first step lands on owner.head, and later
        // steps follow getNextPrimary until null.
        int[] guard = Guard.getGuard();
        try {
          if (started) {
            Edge next = null;
            if (current != null) {
              next = current.getNextPrimary();
            }
            current = next;
            if (guard != null) {
              return current != null;
            }
          }
          started = true;
          current = owner.head;
          return current != null;
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
      }
      @Override
      public final void reset() {
        this.started = false;
        this.current = null;
      }
      @Override
      public final Edge current() {
        return this.current;
      }
      public final Object currentObject() {
        return this.current;
      }

      /**
       * peekCalled and peekResult hold one moveNext result for hasNext and next, as in the
       * secondary iterator.
       */
      public Edge next() {
        try {
          if (!this.peekCalled){
            this.peekCalled = true;
            this.peekResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        try {
          if (this.peekResult) {
            this.peekCalled = false;
            return current();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        throw new java.util.NoSuchElementException();
      }
      public boolean hasNext() {
        try {
          if (!this.peekCalled){
            this.peekCalled = true;
            this.peekResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        return this.peekResult;
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
      private static java.util.NoSuchElementException wrap(java.util.NoSuchElementException e) {
        return e;
      }
    }
  }  static final class MergedEntries implements QueryIterable<Edge> {
    /**
     * The node whose two lists the merged iterator reads, secondary list first.
     */
    private final Node2 owner;

    public MergedEntries(Node2 owner_) {
      this.owner = owner_;
    }

    @Override
    public final Cursor2<Edge> iterator2() {
      return new MergedEntriesIterator(owner);
    }

    // Walks the secondary entries first, then the primary ones.
    static final class MergedEntriesIterator implements Cursor2<Edge>,java.util.Iterator<Edge> {
      private final Node2 owner;
      /**
       * True until the secondary pass is exhausted; once it turns false, running out of the
       * primary delegate ends the walk.
       */
      private boolean atStart = true;
      /**
       * The list iterator in use. It is null before the first moveNext and after dispose or reset.
       */
      private Cursor2<Edge> delegate;
      private boolean nextCalled;
      private boolean nextResult;

      public MergedEntriesIterator(Node2 owner_) {
        this.owner = owner_;
      }

      @Override
      public final void dispose() {
        {
          try {
            // Drops only the delegate. A later moveNext while atStart is false returns false at
            // once, while one before the switch starts the secondary pass over.
            if (delegate != null){
              delegate.dispose();
              delegate = null;
            }
            return;
          } catch(java.util.NoSuchElementException nse) {
            throw wrap(nse);
          }
        }
      }
      @Override
      public final boolean moveNext() {
        int[] guard = Guard.getGuard();
        try {
          // With one secondary edge S and primary edges P1, P2, successive calls return true (S),
          // then true (P1, after switching lists), true (P2), false, and false again.
          if (delegate == null) {
            if (!atStart) {
              return false;
            }
            delegate = new SecondaryEntries.SecondaryEntriesIterator(owner);
            if (guard == null) {
              return false;
            }
          }
          if (delegate.moveNext()) {
            return true;
          }
          // The secondary delegate is exhausted, so atStart is cleared and a primary iterator
          // takes over. Its first moveNext decides whether anything remains.
          if (atStart) {
            atStart = false;
            delegate = new PrimaryEntries.PrimaryEntriesIterator(owner);
            return delegate.moveNext();
          }
          return false;
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
      }
      @Override
      public final void reset() {
        {
          try {
            // After reset, the next moveNext builds a new secondary iterator because atStart is
            // true again.
            if (delegate != null) {
              delegate.dispose();
              delegate = null;
            }
          }   catch(java.util.NoSuchElementException nse) {
            throw wrap(nse);
          }
        }

        this.atStart = true;
      }
      @Override
      public final Edge current() {
        // Needs a delegate, so it is valid only after moveNext has returned true.
        return delegate.current();
      }
      public final Object currentObject() {
        return delegate.current();
      }

      public Edge next() {
        try {
          if (!this.nextCalled){
            this.nextCalled = true;
            this.nextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        try {
          if (this.nextResult) {
            this.nextCalled = false;
            return current();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        throw new java.util.NoSuchElementException();
      }
      public boolean hasNext() {
        try {
          if (!this.nextCalled){
            this.nextCalled = true;
            this.nextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        return this.nextResult;
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
      private static java.util.NoSuchElementException wrap(java.util.NoSuchElementException e) {
        return e;
      }
    }
  }

  // Walks the primary edge list first, then the secondary one.
  static class MergedCursor implements EdgeIterator {
    /**
     * Tells which list current lies on, so advance and prev know whether to follow primary or
     * secondary links.
     */
    boolean onSecondary;
    /**
     * Package-private so that edges(start) can place the cursor and the node-cursor subclass can
     * read the edge.
     */
    Edge current;
    private final Node2 owner;

    MergedCursor(Node2 owner_) {
      this.owner = owner_;
      // The cursor is positioned on construction, so ok() is already meaningful without a toFirst
      // call.
      this.toFirst();
    }

    @Override
    public final void advance() {
      int[] guard = Guard.getGuard();
      // Precondition: ok() must be true. For example, with primary A and secondary X, Y, advancing
      // from A finds nextPrimary null, moves to X and sets onSecondary. Further advances go to Y
      // and then to null.
      if (!onSecondary) {
        current = current.nextPrimary;
        if (current != null) {
          return;
        }
        current = owner.secondHead;
        onSecondary = true;
        if (guard != null) {
          return;
        }
      }

      current = current.nextSecondary;
    }
    @Override
    public final void prev() {
      int[] guard = Guard.getGuard();
      // Mirror of advance: stepping back from X finds prevSecondary null, so the cursor jumps to
      // owner.tail (A) and switches to the primary list.
      if (onSecondary) {
        current = current.prevSecondary;
        if (current != null) {
          return;
        }
        current = owner.tail;
        onSecondary = false;
        if (guard != null) {
          return;
        }
      }

      current = current.prevPrimary;
    }
    @Override
    public final void toFirst() {
      int[] guard = Guard.getGuard();
      // With both lists empty, current ends up null and ok() reports false.
      current = owner.head;
      if (current == null) {
        current = owner.secondHead;
        onSecondary = true;
        if (guard != null) {
          return;
        }
      }
      onSecondary = false;
    }

    @Override
    public final void toLast() {
      int[] guard = Guard.getGuard();
      // Starts at the end of the secondary list, or at the primary tail when there are no
      // secondary edges.
      current = owner.secondTail;
      if (current == null) {
        current = owner.tail;
        onSecondary = false;
        if (guard != null) {
          return;
        }
      }
      onSecondary = true;
    }

    @Override
    public final boolean ok() {
      return current != null;
    }

    @Override
    public final void rewind() {
      // Wraps forward: when next() leaves the cursor without an edge, it restarts at toFirst.
      this.next();
      if (!this.ok()) {
        this.toFirst();
      }
    }

    @Override
    public final void removeCurrent() {
      // Wraps backward: when prev() runs off the front, the cursor moves to toLast.
      this.prev();
      if (!this.ok()) {
        this.toLast();
      }
    }

    @Override
    public Object current() {
      return current;
    }

    @Override
    public final Edge currentEdge() {
      return current;
    }

    @Override
    public final int size() {
      // Total edge count at the owner, not the number of edges left to visit.
      return owner.getTotalSize();
    }
  }

  static final class PrimaryNodes implements QueryIterable<Node2> {

    /**
     * The node whose primary edges are mapped to their node ends.
     */
    private final Node2 owner;

    public PrimaryNodes(Node2 owner_) {
      this.owner = owner_;
    }

    @Override
    public final Cursor2<Node2> iterator2() {
      // Each call wraps a new primary-edge iterator, so passes are independent.
      return new PrimaryNodesIterator(new PrimaryEntries.PrimaryEntriesIterator(owner));
    }

    /**
     * Moves are delegated to the edge iterator, and each edge is mapped to edge.node, the far end
     * on the primary list.
     */
    static final class PrimaryNodesIterator implements Cursor2<Node2> ,java.util.Iterator<Node2> {
      private final PrimaryEntries.PrimaryEntriesIterator delegate;
      private boolean nextCalled;
      private boolean nextResult;

      public PrimaryNodesIterator(PrimaryEntries.PrimaryEntriesIterator delegate_) {
        this.delegate = delegate_;
      }

      @Override
      public final void dispose() {
        delegate.dispose();
      }
      @Override
      public final boolean moveNext() {
        return delegate.moveNext();
      }
      @Override
      public final void reset() {
        delegate.reset();
      }
      @Override
      public final Node2 current() {
        // Valid only after moveNext returned true; otherwise the delegate's current edge is null.
        return delegate.current().node;
      }
      public final Object currentObject() {
        return delegate.current().node;
      }

      /**
       * Keeps its own hasNext and next cache, separate from the delegate's, because it drives the
       * delegate only through moveNext.
       */
      public Node2 next() {
        try {
          if (!this.nextCalled){
            this.nextCalled = true;
            this.nextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        try {
          if (this.nextResult) {
            this.nextCalled = false;
            return current();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        throw new java.util.NoSuchElementException();
      }
      public boolean hasNext() {
        try {
          if (!this.nextCalled){
            this.nextCalled = true;
            this.nextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        return this.nextResult;
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
      private static java.util.NoSuchElementException wrap(java.util.NoSuchElementException e) {
        return e;
      }
    }
  }  static final class MergedNodes implements QueryIterable<Node2> {

    /**
     * Needed because opposite(owner) is what picks the far end of each merged edge.
     */
    private final Node2 owner;

    public MergedNodes(Node2 owner_) {
      this.owner = owner_;
    }

    @Override
    public final Cursor2<Node2> iterator2() {
      return new MergedNodesIterator(new MergedEntries.MergedEntriesIterator(owner), owner);
    }

    static final class MergedNodesIterator implements Cursor2<Node2> ,java.util.Iterator<Node2> {
      private final MergedEntries.MergedEntriesIterator delegate;
      private final Node2 owner;
      private boolean nextCalled;
      private boolean nextResult;

      public MergedNodesIterator(MergedEntries.MergedEntriesIterator delegate_, Node2 owner_) {
        this.delegate = delegate_;
        this.owner = owner_;
      }

      @Override
      public final void dispose() {
        delegate.dispose();
      }
      @Override
      public final boolean moveNext() {
        return delegate.moveNext();
      }
      @Override
      public final void reset() {
        delegate.reset();
      }
      @Override
      public final Node2 current() {
        // The merged walk mixes both lists, where the far end sits in different fields, so
        // opposite(owner) is used instead of a fixed field.
        return delegate.current().opposite(owner);
      }
      public final Object currentObject() {
        return delegate.current().opposite(owner);
      }

      public Node2 next() {
        try {
          if (!this.nextCalled){
            this.nextCalled = true;
            this.nextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        try {
          if (this.nextResult) {
            this.nextCalled = false;
            return current();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        throw new java.util.NoSuchElementException();
      }
      public boolean hasNext() {
        try {
          if (!this.nextCalled){
            this.nextCalled = true;
            this.nextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        return this.nextResult;
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
      private static java.util.NoSuchElementException wrap(java.util.NoSuchElementException e) {
        return e;
      }
    }
  }  static final class SecondaryNodes implements QueryIterable<Node2> {
    /**
     * The node whose secondary edges are mapped to their secondNode ends.
     */
    private final Node2 owner;
    public SecondaryNodes(Node2 owner_) {
      this.owner = owner_;
    }

    @Override
    public final Cursor2<Node2> iterator2() {
      return new SecondaryNodesIterator(new SecondaryEntries.SecondaryEntriesIterator(owner));
    }

    static final class SecondaryNodesIterator implements Cursor2<Node2> ,java.util.Iterator<Node2> {
      private final SecondaryEntries.SecondaryEntriesIterator delegate;
      private boolean nextCalled;
      private boolean nextResult;

      public SecondaryNodesIterator(SecondaryEntries.SecondaryEntriesIterator delegate_) {
        this.delegate = delegate_;
      }

      @Override
      public final void dispose() {
        delegate.dispose();
      }

      @Override
      public final boolean moveNext() {
        return delegate.moveNext();
      }

      @Override
      public final void reset() {
        delegate.reset();
      }

      @Override
      public final Node2 current() {
        // On the secondary list the far end is secondNode. Valid only after moveNext returned
        // true.
        return delegate.current().secondNode;
      }

      public final Object currentObject() {
        return delegate.current().secondNode;
      }

      public Node2 next() {
        try {
          if (!this.nextCalled){
            this.nextCalled = true;
            this.nextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        try {
          if (this.nextResult) {
            this.nextCalled = false;
            return current();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        throw new java.util.NoSuchElementException();
      }
      public boolean hasNext() {
        try {
          if (!this.nextCalled){
            this.nextCalled = true;
            this.nextResult = moveNext();
          }
        } catch(java.util.NoSuchElementException nse) {
          throw wrap(nse);
        }
        return this.nextResult;
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
      private static java.util.NoSuchElementException wrap(java.util.NoSuchElementException e) {
        return e;
      }
    }
  }

  /**
   * Moves like PrimaryCursor, but current() and current2() yield the far node (edge.node);
   * currentEdge still yields the edge.
   */
  static class PrimaryNodeCursor extends PrimaryCursor
      implements NodeIterator {
    private final Node2 owner5;
    /**
     * Needs ok(); on a cursor past the end, current is null and this throws.
     */
    @Override
    public final Node2 current2() {
      return current.node;
    }

    @Override
    public Object current() {
      return current.node;
    }


    PrimaryNodeCursor(Node2 p) {
      super(p);
      owner5 = p;
    }
  }
  /**
   * Moves like SecondaryCursor, but yields edge.secondNode, the far end on the secondary list.
   */
  static class SecondaryNodeCursor extends SecondaryCursor
      implements NodeIterator {
    private final Node2 owner4;
    @Override
    public final Node2 current2() {
      return current.secondNode;
    }

    @Override
    public Object current() {
      return current.secondNode;
    }


    SecondaryNodeCursor(Node2 p) {
      super(p);
      owner4 = p;
    }
  }

  /**
   * Moves like MergedCursor across both lists; owner3 lets opposite pick the far end whichever
   * list the edge came from.
   */
  static class MergedNodeCursor extends MergedCursor
      implements NodeIterator {
    private final Node2 owner3;
    @Override
    public final Node2 current2() {
      // Valid only while ok() is true.
      return current.opposite(owner3);
    }

    @Override
    public Object current() {
      return current.opposite(owner3);
    }


    MergedNodeCursor(Node2 p) {
      super(p);
      owner3 = p;
    }
  }

  /**
   * Walks one secondary list by following links from current. toFirst and toLast reread the
   * owner's ends, so they see list edits made since construction.
   */
  static class SecondaryCursor implements EdgeIterator {
    /**
     * Package-private so that the node-cursor subclass can map it to a node.
     */
    Edge current;

    SecondaryCursor(Node2 p) {
      owner = p;
      current = owner.secondHead;
    }

    /**
     * e is taken as is; it should be on p's secondary list for the moves to stay there.
     */
    SecondaryCursor(Node2 p, Edge e) {
      owner = p;
      current = e;
    }

    @Override
    public final boolean ok() {
      return current != null;
    }

    @Override
    public final void advance() {
      // Precondition: ok() is true. Stepping from secondTail gives null, and ok() then reports
      // false.
      current = current.nextSecondary;
    }

    @Override
    public final void prev() {
      current = current.prevSecondary;
    }

    @Override public final void rewind() {
      // Wraps forward to secondHead when next() runs off the end.
      next();
      if (current == null) {
        toFirst();
      }
    }

    @Override public final void removeCurrent() {
      // Wraps backward to secondTail when prev() runs off the front.
      prev();
      if (current == null) {
        toLast();
      }
    }

    @Override
    public final void toFirst() {
      current = owner.secondHead;
    }

    @Override
    public final void toLast() {
      current = owner.secondTail;
    }

    @Override
    public final int size() {
      // Full secondary count, not the number left to visit.
      return owner.secondSize;
    }

    @Override
    public Object current() {
      return current;
    }

    @Override
    public final Edge currentEdge() {
      return current;
    }


    /**
     * Set by both constructors; read by toFirst, toLast and size.
     */
    private final Node2 owner;

  }


  /**
   * Primary-list counterpart of SecondaryCursor, using head, tail and size with nextPrimary and
   * prevPrimary links.
   */
  static class PrimaryCursor implements EdgeIterator {
    Edge current;

    PrimaryCursor(Node2 p) {
      owner = p;
      current = owner.head;
    }

    PrimaryCursor(Node2 p, Edge e) {
      owner = p;
      current = e;
    }

    @Override
    public final boolean ok() {
      return current != null;
    }

    @Override
    public final void advance() {
      // Precondition: ok() is true. Stepping from the tail gives null.
      current = current.nextPrimary;
    }

    @Override
    public final void prev() {
      current = current.prevPrimary;
    }

    @Override public final void rewind() {
      // Wraps forward to head when next() runs off the end.
      next();
      if (current == null) {
        toFirst();
      }
    }

    @Override public final void removeCurrent() {
      // Wraps backward to tail when prev() runs off the front.
      prev();
      if (current == null) {
        toLast();
      }
    }

    @Override
    public final void toFirst() {
      current = owner.head;
    }

    @Override
    public final void toLast() {
      current = owner.tail;
    }

    @Override
    public final int size() {
      // Full primary count, not the number left to visit.
      return owner.size;
    }

    @Override
    public Object current() {
      return current;
    }

    @Override
    public final Edge currentEdge() {
      return current;
    }

    /**
     * Set by both constructors; read by toFirst, toLast and size.
     */
    private final Node2 owner;

  }

}
