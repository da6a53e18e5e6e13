package app.graph2;

import javax.annotation.Nonnull;

/**
 * A min-priority queue of the nodes of a graph with int keys (for example, a node's count of
 * remaining edges).
 */
public class EdgeCounterImpl {

  private final IndexedPriorityQueue2 queue;

  public EdgeCounterImpl(@Nonnull Graph graph) {
    queue = new IndexedPriorityQueue2(graph);
  }

  public void insert(@Nonnull Node2 node, int key) {
    queue.insert(node, key);
  }

  public boolean contains(@Nonnull Node2 node) {
    return queue.contains(node);
  }

  /** The key of a queued node. */
  public int indexOf(@Nonnull Node2 node) {
    return (int) queue.getKey(node);
  }

  public void decreaseKey(@Nonnull Node2 node, int key) {
    queue.updateKey(node, key);
  }

  public void remove(@Nonnull Node2 node) {
    queue.remove(node);
  }

  /** Takes the node with the smallest key out; the queue must not be empty. */
  @Nonnull
  public Node2 removeFirst() {
    return queue.poll();
  }

  /** The smallest key; the queue must not be empty. */
  public int peekKey() {
    return (int) queue.peekKey();
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }

  /** Same as {@link #isEmpty()}. */
  public boolean isEmpty2() {
    return queue.isEmpty();
  }
}
