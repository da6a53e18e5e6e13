package app.view;

import app.binding.EditableItem;
import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.Transform;
import app.view.input.HitTester2;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the descriptors that draw a decoration (selection, focus or highlight indicator) for
 * one item: the canvas object's data is handed to {@link #reset}, and the painter and bounds of
 * the delegate are prepared for each viewport, in world or in view coordinates as the coordinate
 * mode says.
 */
public abstract class AbstractVisualizer implements BrushFactory, Brush, Geometry2, Handler
{
  /**
   * Takes the item of the canvas object that is painted or measured next.
   */
  protected abstract void reset(Object item);

  /**
   * The item set by {@link #reset}, or null when the data was not an item of this visualizer.
   */
  @Nullable
  protected abstract EditableItem getContext();

  /**
   * The brush that paints the decoration after {@link #prepare}.
   */
  @Nonnull
  protected abstract Brush getDelegate();

  /**
   * The bounds of the decoration after {@link #prepare}.
   */
  @Nonnull
  protected abstract Geometry2 getMeasurer();

  @Nonnull
  protected abstract CoordinateMode getCoordinateMode();

  /**
   * Brings the geometry of the decoration in line with the item for the given viewport.
   */
  protected abstract void prepare(Viewport viewport);

  /**
   * Whether the decoration is drawn in world coordinates: always in world mode, and in mixed
   * mode from zoom 1 on (below it the decoration keeps its size on screen).
   */
  protected final boolean isWorldCoordinates(@Nonnull Viewport viewport)
  {
    CoordinateMode mode = getCoordinateMode();
    return mode == CoordinateMode.WORLD_COORDINATES || (mode == CoordinateMode.MIXED && viewport.getZoom() >= 1.0);
  }

  /**
   * The view coordinates of a world point, through the viewport's canvas.
   */
  @Nonnull
  protected final Point toViewCoordinates(@Nonnull Viewport viewport, @Nonnull Point world)
  {
    Canvas canvas = viewport.getCanvas();
    // Without a canvas the point comes back unchanged, as if world and view coordinates coincided.
    return canvas != null ? canvas.toViewCoordinates(world) : world;
  }

  /**
   * The view coordinates of a world rectangle, through the viewport's canvas.
   */
  @Nonnull
  protected final Bounds toViewCoordinates(@Nonnull Viewport viewport, @Nonnull PointView world)
  {
    Point p1 = toViewCoordinates(viewport, new Point(world.getX(), world.getY()));
    // Only two opposite corners are mapped. That covers the rectangle only while the transform has
    // no rotation or shear.
    Point p2 = toViewCoordinates(viewport, new Point(world.getX() + world.getWidth(), world.getY() + world.getHeight()));
    return new Bounds(p1, p2);
  }

  //region descriptor

  /**
   * Decorations follow their item, so they are prepared anew on each paint.
   */
  @Override
  public boolean accepts(@Nonnull Viewport port, @Nonnull CanvasObject box)
  {
    return true;
  }

  @Override
  @Nonnull
  public Brush wrapBrush(@Nullable Object obj)
  {
    // One instance serves every object. reset swaps its item, so what is returned is valid only
    // until the next wrapBrush, createGradient or createPattern call.
    reset(obj);
    return this;
  }

  @Override
  @Nonnull
  public Geometry2 createGradient(@Nullable Object obj)
  {
    reset(obj);
    return this;
  }

  @Override
  @Nonnull
  public Handler createPattern(@Nullable Object obj)
  {
    reset(obj);
    return this;
  }

  /**
   * Decorations are not hit.
   */
  @Override
  @Nonnull
  public HitTester2 createTexture(@Nullable Object obj)
  {
    // No reset here, so asking for a hit tester leaves the current item as it is.
    return HitTester2.NEVER;
  }

  //endregion

  //region painting and bounds

  @Override
  @Nullable
  public Painter createNode(@Nonnull RenderContext context)
  {
    // Without an item there is nothing to draw. Null tells the caller there is no painter.
    if (getContext() == null) return null;
    // prepare must run before the delegate paints, since the delegate draws the geometry prepare
    // sets.
    prepare(context);
    return wrap(context, getDelegate().createNode(context), null);
  }

  @Override
  @Nullable
  public Painter updateNode(@Nonnull RenderContext context, @Nullable Painter node)
  {
    if (getContext() == null) return null;
    prepare(context);
    // A group is reused only in view mode. In world mode, even a group left from an earlier
    // view-mode paint goes to the delegate as the old painter.
    RenderGroup group = node instanceof RenderGroup && !isWorldCoordinates(context) ? (RenderGroup) node : null;
    // Unwraps the single child that wrap puts in. A group with another number of children goes to
    // the delegate whole.
    Painter old = group != null && group.getChildren().size() == 1 ? group.getChildren().get(0) : node;
    return wrap(context, getDelegate().updateNode(context, old), group);
  }

  /**
   * A painter in view coordinates goes into a group that maps view to world coordinates.
   */
  @Nullable
  private Painter wrap(@Nonnull RenderContext context, @Nullable Painter painter, @Nullable RenderGroup group)
  {
    // A null painter stays null, and a world-mode painter needs no group.
    if (painter == null || isWorldCoordinates(context)) return painter;
    RenderGroup result = group != null ? group : new RenderGroup();
    // Clearing first leaves exactly one child, which updateNode relies on when it unwraps.
    result.getChildren().clear();
    result.getChildren().add(painter);
    // Set again on every update, so the group follows the current view transform after zoom or
    // scroll.
    result.setTransform(context.getViewTransform());
    return result;
  }

  @Override
  @Nonnull
  public Bounds resolve(@Nonnull Viewport viewport)
  {
    return getGeometry(viewport);
  }

  /**
   * The world bounds of the decoration; empty without an item.
   */
  @Nonnull
  public Bounds getGeometry(@Nonnull Viewport viewport)
  {
    if (getContext() == null) return Bounds.EMPTY;
    prepare(viewport);
    Bounds bounds = getMeasurer().resolve(viewport);
    Canvas canvas = viewport.getCanvas();
    // Without a canvas, or with empty bounds, the value passes through. Only view-mode bounds are
    // mapped back to world.
    if (isWorldCoordinates(viewport) || canvas == null || bounds.isEmpty()) return bounds;
    // The code treats the canvas view transform as world-to-view, so its inverse brings the
    // view-space bounds back.
    AffineTransform toWorld = Transform.invert(canvas.getViewTransform());
    Point p1 = Transform.transform(toWorld, bounds.getPoint());
    // The far corner is (minX + width, minY + height): (10, 20) with size 30 x 40 gives (40, 60).
    Point p2 = Transform.transform(toWorld, new Point(bounds.minX + bounds.width, bounds.minY + bounds.height));
    return new Bounds(p1, p2);
  }

  @Override
  public boolean accepts(@Nonnull Viewport viewport, @Nonnull Bounds region)
  {
    return accept(viewport, region);
  }

  /**
   * Whether the decoration is visible in the given world area.
   */
  public boolean accept(@Nonnull Viewport viewport, @Nonnull Bounds bounds)
  {
    Bounds own = getGeometry(viewport);
    // Empty bounds never count as visible, whatever the region.
    return !own.isEmpty() && bounds.intersects(own);
  }

  //endregion
}
