package app.binding;

import app.geometry.OrientedRect;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;

import javax.annotation.Nonnull;

/**
 * A label of the model graph: its text, layout parameter, style, owner and preferred size.
 * Labels are created by a {@link Graph} and owned by an {@link ItemCollectionProvider}.
 */
public interface Binding extends EditableItem
{
  /**
   * The text of the label.
   */
  @Nonnull
  String getName();

  /**
   * The layout parameter that places the label relative to its owner.
   */
  @Nonnull
  Appearance getLayoutParameter();

  /**
   * The style that renders the label.
   */
  @Nonnull
  NodeView getStyle();

  /**
   * The owner of the label (a node, edge or port).
   */
  ItemCollectionProvider getOwner();

  /**
   * The preferred size of the label.
   */
  @Nonnull
  SizeD getPreferredSize();

  /**
   * The oriented rectangle the layout parameter's model computes for this label.
   */
  default OrientedRect getExtent()
  {
    // Nothing is cached, so the result always follows the label's current layout parameter.
    Appearance parameter = getLayoutParameter();
    // The model gets both the label and the parameter, so one model can place many labels, each
    // with its own parameter.
    return parameter.getModel().computeBounds(this, parameter);
  }
}
