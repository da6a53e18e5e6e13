package app.view;

import app.geometry.Path;
import app.geometry.Point;

import javax.annotation.Nonnull;

/**
 * The settings of the bridges that {@link BridgeRenderer} draws into a path, per render context,
 * and the drawing of custom bridges.
 */
public interface Geometry
{
  /**
   * All bridge settings are read per render context, so they may differ between views.
   */
  @Nonnull
  BridgeShape getShape(@Nonnull RenderContext context);

  @Nonnull
  Direction getDirection(@Nonnull RenderContext context);

  double getBridgeSize(@Nonnull RenderContext context);

  double getBridgeHeight(@Nonnull RenderContext context);

  /**
   * Appends a custom bridge over the gap from start to end to the path.
   */
  void addBridgeSegment(@Nonnull RenderContext context, @Nonnull Path path, @Nonnull Point start, @Nonnull Point end, double size);
}
