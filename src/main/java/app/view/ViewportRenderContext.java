package app.view;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.Transform;

import java.awt.geom.AffineTransform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The render context of a {@link Viewport2}: painting a canvas into an image or a page with the
 * viewport's fixed transforms instead of the canvas's current view.
 */
final class ViewportRenderContext implements RenderContext
{
  @Nullable
  private final Canvas canvas;
  private final AffineTransform view;
  private final AffineTransform inverseView;
  private final AffineTransform full;
  private final AffineTransform inverseFull;
  private final AffineTransform projection;
  private final double scale;
  private final Bounds bounds;
  private final Viewport2 viewport;

  /**
   * @param view world to pixels, without the projection
   * @param full world to pixels, the projection included
   */
  ViewportRenderContext(@Nullable Canvas canvas, @Nonnull AffineTransform view, @Nonnull AffineTransform inverseView,
      @Nonnull AffineTransform full, @Nonnull AffineTransform inverseFull, @Nonnull AffineTransform projection, double scale,
      @Nonnull Bounds bounds, @Nonnull Viewport2 viewport)
  {
    this.canvas = canvas;
    this.view = view;
    this.inverseView = inverseView;
    this.full = full;
    this.inverseFull = inverseFull;
    this.projection = projection;
    this.scale = scale;
    this.bounds = bounds;
    this.viewport = viewport;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(@Nonnull Class<TLookup> type)
  {
    if (type.isInstance(viewport)) return (TLookup) viewport;
    return canvas != null ? canvas.lookup(type) : null;
  }

  @Override
  public double getZoom()
  {
    return scale;
  }

  @Override
  public double getScale()
  {
    return scale;
  }

  @Override
  @Nullable
  public Canvas getCanvas()
  {
    return canvas;
  }

  @Override
  @Nonnull
  public Bounds getViewBounds()
  {
    return bounds;
  }

  @Override
  @Nonnull
  public AffineTransform getModelTransform()
  {
    return new AffineTransform(inverseView);
  }

  @Override
  @Nonnull
  public AffineTransform getViewTransform()
  {
    return new AffineTransform(inverseFull);
  }

  @Override
  @Nonnull
  public AffineTransform getDeviceTransform()
  {
    return new AffineTransform(projection);
  }

  @Override
  @Nonnull
  public AffineTransform getPaintTransform()
  {
    return new AffineTransform(full);
  }

  @Override
  @Nonnull
  public Point toModelPoint(@Nonnull Point point)
  {
    return Transform.transform(inverseView, point);
  }

  @Override
  @Nonnull
  public Point toViewPoint(@Nonnull Point point)
  {
    return Transform.transform(view, point);
  }

  @Override
  @Nonnull
  public Point toDevicePoint(@Nonnull Point point)
  {
    return Transform.transform(full, point);
  }
}
