package app.view;

import app.geometry.Bounds;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the visible area of a {@link Canvas} inside a world rectangle. Without a rectangle every
 * viewport is kept as it is.
 */
public class BoundsConstraint
{
  @Nullable
  private Bounds bounds;

  /**
   * The world area the viewport must stay in, or null for no limit.
   */
  @Nullable
  public final Bounds getBounds()
  {
    return bounds;
  }

  public final void setBounds(@Nullable Bounds value)
  {
    bounds = value;
  }

  /**
   * Returns the viewport moved into the limit area. A viewport larger than the area is centered
   * on it when fitInside is false, and shrunk to the area (keeping its aspect ratio) when it is
   * true.
   */
  @Nonnull
  public Bounds constrain(@Nonnull Canvas canvas, @Nonnull Bounds viewport, boolean fitInside)
  {
    Bounds limit = bounds;
    // An empty limit counts as no limit.
    if (limit == null || limit.isEmpty())
    {
      return viewport;
    }
    double width = viewport.width;
    double height = viewport.height;
    if (fitInside && (width > limit.width || height > limit.height))
    {
      // Example: a 100 x 50 limit and a 200 x 200 viewport give scale 0.25, so 50 x 50.
      double scale = Math.min(limit.width / width, limit.height / height);
      width *= scale;
      height *= scale;
    }
    // The upper end leaves room for the width: a limit from 0 to 100 with width 30 allows x in [0,
    // 70].
    double x = clamp(viewport.minX, limit.minX, limit.minX + limit.width - width);
    double y = clamp(viewport.minY, limit.minY, limit.minY + limit.height - height);
    return new Bounds(x, y, width, height);
  }

  /**
   * Clamps to [min, max]; when the range is empty (the viewport is larger) the value centers the
   * viewport on the limit.
   */
  private static double clamp(double value, double min, double max)
  {
    if (max < min)
    {
      // Example: a limit from 0 to 100 with width 140 gives min 0 and max -40, so x is -20,
      // centering it.
      return (min + max) * 0.5;
    }
    return Math.max(min, Math.min(max, value));
  }
}
