/*
 * Tree element tied to one Edge, with a reversed flag, a child list held as given and an auxiliary
 * edge. Only the parent link can change, through the package-private setParent.
 */
package app.graph2;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class TreeNode {
  private final Edge edge;
  private final boolean reversed;
  private final List<TreeNode> children;
  private final Edge auxEdge;
  private TreeNode parent;

  TreeNode(Edge edge, boolean reversed, List<TreeNode> children, Edge auxEdge) {
    this.edge = edge;
    this.reversed = reversed;
    this.children = children;
    this.auxEdge = auxEdge;
  }

  @Nonnull
  public final Edge getEdge() {
    return this.edge;
  }

  public final boolean isReversed() {
    return this.reversed;
  }

  @Nullable
  public final TreeNode getParent() {
    return this.parent;
  }

  final void setParent(TreeNode parent) {
    this.parent = parent;
  }

  /**
   * Returns the list given to the constructor, so changes made through it show in this node.
   */
  @Nonnull
  public final List<TreeNode> getChildren() {
    return this.children;
  }

  final Edge getAuxEdge() {
    return this.auxEdge;
  }
}
