/*
 * Constraint with a minimum, a maximum and an offset that tests an item and delta under start and
 * end snapping policies.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Interactive;
import app.geometry.Point;

public interface MoveConstraint<T> {
  double getMinimum();

  double getMaximum();

  @Nonnull
  Point getOffset();

  boolean isSatisfied(@Nonnull ToolContext context, T item, @Nonnull Interactive delta, @Nonnull SnappingPolicy snappingStart, @Nonnull SnappingPolicy snappingEnd);
}
