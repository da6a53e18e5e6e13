/*
 * Ties a LabelNode to the CellFlag that owns it; both are fixed at construction. The Node2 anchor
 * starts null and can be set only from inside this package.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.LabelNode;
import app.binding.Node2;

public final class NodeLink {
  private final LabelNode node;
  private final CellFlag owner;
  private Node2 anchor;

  public NodeLink(@Nonnull CellFlag owner, @Nonnull LabelNode node) {
    this.owner = owner;
    this.node = node;
  }

  @Nonnull
  public final CellFlag getOwner() {
    return this.owner;
  }

  @Nonnull
  public final LabelNode getNode() {
    return this.node;
  }

  @Nullable
  public final Node2 getAnchor() {
    return this.anchor;
  }

  final void setAnchor(@Nullable Node2 value) {
    this.anchor = value;
  }
}
