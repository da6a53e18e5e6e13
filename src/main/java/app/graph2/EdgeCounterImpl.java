package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A min-priority queue of the nodes of a graph with int keys (for example, a node's count of
 * remaining edges).
 */
public class EdgeCounterImpl implements EdgeCounter {

  private final IndexedPriorityQueue2 queue;

  public EdgeCounterImpl(@Nonnull Graph graph) {
    // Built over graph, so it is meant for that graph's nodes.
    queue = new IndexedPriorityQueue2(graph);
  }

  @Override
  public void insert(@Nonnull Node2 node, int key) {
    queue.insert(node, key);
  }

  @Override
  public boolean contains(@Nonnull Node2 node) {
    return queue.contains(node);
  }

  /** The key of a queued node. */
  @Override
  public int indexOf(@Nonnull Node2 node) {
    // The queue's key is cast back to int; keys go in as ints, so their value is kept.
    return (int) queue.getKey(node);
  }

  @Override
  public void decreaseKey(@Nonnull Node2 node, int key) {
    // Nothing here checks that the new key is lower than the old one.
    queue.updateKey(node, key);
  }

  /**
   * Not part of EdgeCounter, so only callers holding this class can use it.
   */
  public void remove(@Nonnull Node2 node) {
    queue.remove(node);
  }

  /** Takes the node with the smallest key out; the queue must not be empty. */
  @Nonnull
  @Override
  public Node2 removeFirst() {
    return queue.poll();
  }

  @Override
  @Nullable
  public Node2 peek() {
    return queue.peek();
  }

  @Override
  public void removeAll() {
    // removeAll and clear do the same thing: both empty the queue.
    queue.clear();
  }

  @Override
  public void clear() {
    queue.clear();
  }

  /** The smallest key; the queue must not be empty. */
  public int peekKey() {
    // Cast back to int, as in indexOf.
    return (int) queue.peekKey();
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }

  /** Same as {@link #isEmpty()}. */
  @Override
  public boolean isEmpty2() {
    return queue.isEmpty();
  }
}
