package app.binding;

import java.util.Objects;

/**
 * Value reference to the master edge of a folded edge state within its owner (the manager or the
 * graph that holds the state). Two references are equal when owner and edge are.
 */
final class ItemRef {
  private final Object owner;
  private final Component2 edge;

  ItemRef(Object owner, Component2 edge) {
    this.owner = owner;
    this.edge = edge;
  }

  final Object getOwner() {
    return owner;
  }

  final Component2 getEdge() {
    return edge;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ItemRef)) return false;
    ItemRef that = (ItemRef) other;
    // The owner is compared by identity and the edge by equals.
    return owner == that.owner && Objects.equals(edge, that.edge);
  }

  @Override
  public int hashCode() {
    // Identity hash of the owner matches the == test in equals, keeping equal references at equal
    // hashes.
    return System.identityHashCode(owner) * 31 + Objects.hashCode(edge);
  }
}
