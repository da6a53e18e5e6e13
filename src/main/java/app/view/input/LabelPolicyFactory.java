package app.view.input;

import javax.annotation.Nonnull;

import app.binding.LabelNode;
import app.binding.LabelVisual;
import app.binding.Node2;
import app.view.Brush;
import app.view.EmptyRenderer;

/**
 * The preview of a table stripe's label: a label of a stripe previews the stripe it belongs to;
 * the label of any other owner paints nothing.
 */
public class LabelPolicyFactory implements PolicyFactory
{
  @Nonnull
  private final LabelVisual label;

  /**
   * Only the label is kept. Its owner is read again on each create, so a label that changes owner
   * previews its new owner.
   */
  public LabelPolicyFactory(@Nonnull LabelVisual label)
  {
    this.label = label;
  }

  @Override
  @Nonnull
  public Brush create(@Nonnull ToolContext context, @Nonnull Node2 cell, @Nonnull Context2 source)
  {
    // A new LabelNodePolicyFactory is made on every call, so nothing is cached between previews.
    if (label.getOwner() instanceof LabelNode)
      return new LabelNodePolicyFactory((LabelNode) label.getOwner()).create(context, cell, source);
    return EmptyRenderer.INSTANCE;
  }
}
