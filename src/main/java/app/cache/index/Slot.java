package app.cache.index;

import app.graph2.Node2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-node information stored by {@link GraphIndex}.
 */
public interface Slot  {

  /**
   * May be null.
   */
  @Nullable Node2 getSourceNode();

  int getCount();

 /**
  * Never null by its annotation.
  */
 @Nonnull NodeRole getTargetNode();

  /**
   * Get the associated value.
   *
   * @return the value, or null
   */
  @Nullable Object getValue();

  /**
   * May be null.
   */
  @Nullable Node2 getAlternateNode();

  /**
   * What the node is: a normal node, a group, or one of the nodes that stand in for a node or an
   * edge of another piece.
   */
  @Nonnull NodeType getType();

  /**
   * The node the entry stands for. May be null.
   */
  @Nullable Node2 getNode();

  /**
   * The entry of the other end: the same node, seen from the piece across the cut.
   */
  @Nonnull Slot opposite();
}
