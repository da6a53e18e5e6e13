package app.view.input;

import javax.annotation.Nonnull;

import app.binding.LabelNode;
import app.binding.Node2;
import app.geometry.Bounds;
import app.view.Brush;
import app.view.Highlighter;
import app.view.Painter;
import app.view.RectangleStyle;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ViewportLimiter;
import app.view.VisualTemplates;

/**
 * The preview of a table stripe (row or column) while it is selected, resized, dragged or a drop
 * target: its bounds inside the table node, painted with the selection template, or the highlight
 * template for a drop target.
 */
public class LabelNodePolicyFactory implements PolicyFactory
{
  @Nonnull
  private final LabelNode stripe;

  public LabelNodePolicyFactory(@Nonnull LabelNode stripe)
  {
    this.stripe = stripe;
  }

  @Override
  @Nonnull
  public Brush create(@Nonnull ToolContext context, @Nonnull Node2 cell, @Nonnull Context2 source)
  {
    // Only a drop target gets the highlight template; selection, resize and drag previews share
    // the selection template.
    Object key = source == Context2.DROP_TARGET ? Highlighter.HIGHLIGHT_TEMPLATE_KEY : Highlighter.SELECTION_TEMPLATE_KEY;
    Object template = VisualTemplates.getVisualTemplates().get(key);
    // A template that is missing or is not a ViewportLimiter falls back to a plain RectangleStyle.
    return new StripeBrush(stripe, cell, template instanceof ViewportLimiter ? (ViewportLimiter) template : new RectangleStyle());
  }

  // Paints the template on the stripe's current bounds, read anew on every update.
  private static final class StripeBrush implements Brush
  {
    private final LabelNode stripe;
    private final Node2 tableNode;
    private final ViewportLimiter template;

    StripeBrush(LabelNode stripe, Node2 tableNode, ViewportLimiter template)
    {
      this.stripe = stripe;
      this.tableNode = tableNode;
      this.template = template;
    }

    @Override
    public Painter createNode(@Nonnull RenderContext rc)
    {
      RenderGroup group = new RenderGroup();
      // The model transform is set on every create and update, so the preview follows the view's
      // current transform.
      group.setTransform(rc.getModelTransform());
      group.getChildren().add(template.route(rc, bounds(), stripe));
      return group;
    }

    @Override
    public Painter updateNode(@Nonnull RenderContext rc, Painter node)
    {
      // Anything other than a group with exactly one child was not made by createNode, so it is
      // built anew.
      if (!(node instanceof RenderGroup) || ((RenderGroup) node).getChildren().size() != 1)
        return createNode(rc);
      RenderGroup group = (RenderGroup) node;
      group.setTransform(rc.getModelTransform());
      Painter old = group.getChildren().get(0);
      Painter updated = template.routeFrom(rc, old, bounds(), stripe);
      // The child is swapped only when the template returns a new painter; a painter it updated in
      // place stays where it is.
      if (updated != old) {
        group.getChildren().remove(old);
        group.getChildren().add(updated);
      }
      return group;
    }

    private Bounds bounds()
    {
      // The bounds are read from the table node on every call, so the preview shows where the
      // stripe is now.
      return stripe.resolve(tableNode);
    }
  }
}
