package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A directed edge of a {@link Graph}. An edge sits in the primary (outgoing) list of its source and
 * in the secondary (incoming) list of its target: in the primary list its far end is its node
 * field (the target), in the secondary list its secondNode field (the source).
 */
public class Edge {

  Graph graph;
  /** The target: the far end seen from the source's primary list. */
  Node2 node;
  /** The source: the far end seen from the target's secondary list. */
  Node2 secondNode;
  /**
   * These four links chain the edge into two doubly linked lists: the primary list at the source
   * and the secondary list at the target. Null ends a list.
   */
  Edge nextPrimary;
  Edge prevPrimary;
  Edge nextSecondary;
  Edge prevSecondary;
  /**
   * Valid only after reindexing, so read it through getIndex.
   */
  int index;

  /**
   * Creates an edge from v to w in g. It is placed before or after e1 in v's outgoing list and
   * before or after e2 in w's incoming list; a null reference edge appends.
   */
  protected Edge(@Nonnull Graph g, @Nonnull Node2 v, @Nullable Edge e1, @Nonnull Node2 w,
      @Nullable Edge e2, @Nonnull Placement d1, @Nonnull Placement d2) {
    // The ends are set first; linking the edge into g comes last.
    this.secondNode = v;
    this.node = w;
    g.linkEdge(this, e1, e2, d1.getValue(), d2.getValue());
  }

  /** Creates an edge from v to w in g, appended to both lists. */
  protected Edge(@Nonnull Graph g, @Nonnull Node2 v, @Nonnull Node2 w) {
    this(g, v, null, w, null, Placement.AFTER, Placement.AFTER);
  }

  @Nullable
  public final Graph getGraph() {
    return graph;
  }

  @Nullable
  public final Graph graph() {
    return graph;
  }

  /** The position of this edge in its graph's edge sequence. */
  public final int getIndex() {
    // The index is refreshed lazily: while the graph marks its edge indices dirty, this read
    // reindexes every edge. Don't keep an index across changes that mark them dirty.
    if (graph.edgeIndicesDirty) {
      graph.reindexEdges();
    }
    return index;
  }

  public final int index() {
    return getIndex();
  }

  @Nonnull
  public final Node2 source() {
    return secondNode;
  }

  @Nonnull
  public final Node2 target() {
    return node;
  }

  @Nonnull
  public final Node2 getSource() {
    return secondNode;
  }

  @Nonnull
  public final Node2 getTarget() {
    return node;
  }

  @Nonnull
  public final Node2 getSourceNode() {
    return secondNode;
  }

  @Nonnull
  public final Node2 getTargetNode() {
    return node;
  }

  @Nonnull
  public final Node2 sourceNode() {
    return secondNode;
  }

  @Nonnull
  public final Node2 targetNode() {
    return node;
  }

  /** Same as {@link #source()}. */
  @Nonnull
  public final Node2 getForwardNode() {
    // Despite the name, this returns the source.
    return secondNode;
  }

  /**
   * Returns the end of this edge that is not v. For a self-loop both ends are v; for a node that
   * is neither end the source is returned.
   */
  @Nonnull
  public final Node2 opposite(@Nonnull Node2 v) {
    // Example: for an edge from a to b, opposite(a) is b, opposite(b) is a, and opposite(c) for
    // any other node c is a.
    return v == secondNode ? node : secondNode;
  }

  /** Same as {@link #opposite(Node2)}. */
  @Nonnull
  public final Node2 otherEnd(@Nonnull Node2 v) {
    return opposite(v);
  }

  /** Same as {@link #opposite(Node2)}. */
  @Nonnull
  public final Node2 getOpposite(@Nonnull Node2 v) {
    return opposite(v);
  }

  public final boolean isSelfLoop() {
    return node == secondNode;
  }

  /** Same as {@link #isSelfLoop()}. */
  public final boolean isLoop() {
    return node == secondNode;
  }

  /** True for an edge that starts and ends at one node: it has no path of its own to route. */
  public final boolean isDummy() {
    // Same test as isSelfLoop and isLoop.
    return node == secondNode;
  }

  /** True when n is one of the two ends. */
  public final boolean isIncident(@Nullable Node2 n) {
    // Compares both ends by identity.
    return n == node || n == secondNode;
  }

  /** The next edge in the source's outgoing list. */
  @Nullable
  public final Edge nextPrimary() {
    return nextPrimary;
  }

  @Nullable
  public final Edge getNextPrimary() {
    return nextPrimary;
  }

  @Nullable
  public final Edge prevPrimary() {
    return prevPrimary;
  }

  @Nullable
  public final Edge getPrevPrimary() {
    return prevPrimary;
  }

  /** Same as {@link #nextPrimary()}. */
  @Nullable
  public final Edge nextOutEdge() {
    return nextPrimary;
  }

  /** Same as {@link #nextPrimary()}. */
  @Nullable
  public final Edge getNext() {
    return nextPrimary;
  }

  /** Same as {@link #nextPrimary()}. */
  @Nullable
  public final Edge getNextOut() {
    return nextPrimary;
  }

  /** Same as {@link #nextSecondary()}. */
  @Nullable
  public final Edge getNextIn() {
    // Follows the incoming list, unlike getNext and getNextOut.
    return nextSecondary;
  }

  @Nullable
  public final Edge prevOutEdge() {
    return prevPrimary;
  }

  /** Same as {@link #nextSecondary()}. */
  @Nullable
  public final Edge nextInEdge() {
    return nextSecondary;
  }

  @Nullable
  public final Edge prevInEdge() {
    return prevSecondary;
  }

  /** The next edge in the target's incoming list. */
  @Nullable
  public final Edge nextSecondary() {
    return nextSecondary;
  }

  @Nullable
  public final Edge getNextSecondary() {
    return nextSecondary;
  }

  /** Same as {@link #nextSecondary()}. */
  @Nullable
  public final Edge getNextForward() {
    // Despite the name, this follows the target's incoming list.
    return nextSecondary;
  }

  @Nullable
  public final Edge prevSecondary() {
    return prevSecondary;
  }

  @Nullable
  public final Edge getPrevSecondary() {
    return prevSecondary;
  }

  /** Creates an edge like this one, from v to w in g. */
  @Nonnull
  public Edge createCopy(@Nonnull Graph g, @Nonnull Node2 v, @Nonnull Node2 w) {
    // Nothing of this edge is used: g.createEdge makes the new edge from v and w alone.
    return g.createEdge(v, w);
  }

  @Override
  @Nonnull
  public String toString() {
    // Source first, then target.
    return "[" + secondNode + " -> " + node + "]";
  }

  /** Same as {@link #source()}. */
  @Nonnull
  public final Node2 getFirstNode() {
    // getFirstNode returns the source and getSecondNode the target, even though the field named
    // secondNode holds the source.
    return source();
  }

  /** Same as {@link #target()}. */
  @Nonnull
  public final Node2 getSecondNode() {
    return target();
  }
}
