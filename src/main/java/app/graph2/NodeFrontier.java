package app.graph2;

import javax.annotation.Nullable;

/**
 * A max-priority frontier of nodes with small int priorities.
 */
interface NodeFrontier {

  /** The node of highest priority, or null when empty; it stays queued. */
  @Nullable
  Node2 peekMax();

  /** Queues n with the given priority, ahead of the nodes queued with it before. */
  void setBucket(Node2 n, int priority);

  /** Queues n with the given priority, behind the nodes queued with it before. */
  void add(Node2 n, int priority);

  boolean isEmpty();

  /**
   * Removes every queued node with its priority.
   */
  void clear();
}
