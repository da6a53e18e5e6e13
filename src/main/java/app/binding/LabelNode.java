package app.binding;

import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.PointView;
import app.graph.style.node.TableOptions;
import app.util.QueryIterable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Label node within a hierarchy of labels; the default methods delegate to {@link TreeUtil}.
 */
public interface LabelNode extends ItemCollectionProvider {

  /**
   * Gets the layout insets of the label.
   */
  @Nonnull
  Insets getLayout();

  @Nonnull
  PointView getInsets();

  /**
   * Gets the style of the label.
   * @return
   *   The style of the label.
   */
  @Nonnull
  TableOptions getStyle();

  /**
   * Gets the width of the label.
   */
  double getWidth();

  /**
   * Gets the height of the label.
   */
  double getHeight();

  /**
   * Null when the label has no parent.
   */
  @Nullable
  GraphContext getLookup();

  default boolean isFlipped()
  {
    return TreeUtil.isRoot(this);
  }

  default int getDepth()
  {
    return TreeUtil.indexInParent(this);
  }

  default double getAngle() {
    return TreeUtil.getMaxExtent(this);
  }

  default QueryIterable<LabelNode> getAncestors()
  {
    return TreeUtil.getChildren(this);
  }

  default LabelNode getRoot()
  {
    return TreeUtil.getParent(this);
  }

  default LabelNode getParentLabel(){
    return TreeUtil.getRoot(this);
  }
  
  default QueryIterable<LabelNode> getDescendants()
  {
    return TreeUtil.getLeaves(this);
  }

  default QueryIterable<LabelNode> getSiblings()
  {
    return TreeUtil.getAllDescendants(this);
  }

  default Bounds resolve(Node2 context) {
    return TreeUtil.getOffsetBounds(this, context);
  }

  default Insets getLayoutModel()
  {
    return TreeUtil.getRequiredSpace(this);
  }

  default double getRotation() {
    return TreeUtil.getTotalSize(this);
  }
}
