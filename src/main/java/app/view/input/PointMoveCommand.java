/*
 * Brush that renders a LabelNode relative to a Node2 by having a ViewportLimiter route a painter
 * into view-space bounds, held in a RenderGroup that carries the view transform. createNode builds
 * the group; updateNode reuses a group with exactly one child and swaps that child only when
 * routing returns a different painter. Bounds come from createDefaultBounds and are converted to
 * view coordinates on every call.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.LabelNode;
import app.binding.Node2;
import app.binding.TreeUtil;
import app.geometry.Bounds;
import app.geometry.Point;
import app.view.Brush;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ViewportLimiter;

class PointMoveCommand implements Brush
{

  private final LabelNode item;

  public final LabelNode getItem()
  {
    return item;
  }

  private final Node2 handle;

  public final Node2 getHandle()
  {
    return handle;
  }

  private final ViewportLimiter hitTester;

  public final ViewportLimiter getHitTester()
  {
    return hitTester;
  }

  public PointMoveCommand(
    LabelNode item,
    Node2 handle,
    ViewportLimiter hitTester)
  {
    this.item = item;
    this.handle = handle;
    this.hitTester = hitTester;
  }

  @Override
  public final Painter createNode(RenderContext context)
  {
    // Without a limiter nothing is rendered.
    if (hitTester == null)
      return null;
    RenderGroup parent = new RenderGroup();
    parent.setTransform(context.getViewTransform());
    Bounds bounds = PointMoveCommand.this.computeBounds(context);
    Painter node = hitTester.route(context, bounds, item);
    parent.getChildren().add(node);
    return parent;
  }

  @Override
  public final Painter updateNode(RenderContext context, Painter oldTree)
  {
    RenderGroup parent = ((oldTree instanceof RenderGroup) ?
       ((RenderGroup)(oldTree)) : null);
    // Anything but a one-child RenderGroup is discarded and rebuilt; with no limiter the rebuild
    // returns null.
    if ((hitTester == null) || (parent == null) || (parent.getChildren().size() != 1))
      return createNode(context);
    parent.setTransform(context.getViewTransform());
    Bounds bounds = PointMoveCommand.this.computeBounds(context);
    Painter currentNode = parent.getChildren().get(0);
    Painter newNode = hitTester.routeFrom(context, currentNode, bounds, item);
    // Compared by identity, so a painter updated in place leaves the child list untouched.
    if (currentNode != newNode) {
      parent.getChildren().remove(currentNode);
      parent.getChildren().add(newNode);
    }
    return parent;
  }

  @Nonnull
  private Bounds computeBounds(RenderContext context)
  {
    Bounds bounds = createDefaultBounds();
    // The two corners come from getPoint and getNegated and are mapped separately; a negative
    // extent is clamped to zero. Example: lo (10, 20) and hi (40, 15) give width 30 and height 0.
    Point lo = context.toViewPoint(bounds.getPoint());
    Point hi = context.toViewPoint(bounds.getNegated());
    double width = Math.max(0, hi.x - lo.x);
    double height = Math.max(0, hi.y - lo.y);
    return new Bounds(lo.x, lo.y, width, height);
  }

  @Nonnull
  protected Bounds createDefaultBounds()
  {
    return TreeUtil.getOffsetBounds(item, handle);
  }

}
