package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A min-priority queue of nodes with int keys, as the layering and ordering stages use it.
 */
public interface EdgeCounter {

  void insert(@Nonnull Node2 node, int key);

  void decreaseKey(@Nonnull Node2 node, int key);

  /** The key of a queued node. */
  int indexOf(@Nonnull Node2 node);

  boolean contains(@Nonnull Node2 node);

  /** The node with the smallest key, or null when empty. */
  @Nullable
  Node2 peek();

  /** Takes the node with the smallest key out; the queue must not be empty. */
  @Nonnull
  Node2 removeFirst();

  /**
   * True when no node is queued; peek then returns null, and removeFirst must not be called.
   */
  boolean isEmpty2();

  /** Empties the queue. */
  void removeAll();

  /** Frees the queue; it is not used afterwards. */
  void clear();
}
