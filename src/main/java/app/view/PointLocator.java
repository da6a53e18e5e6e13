package app.view;

import app.binding.EditableItem;
import app.geometry.Point;

import javax.annotation.Nonnull;

/**
 * Finds the graph items shown at a world location; the group graph's move gesture asks it for
 * the nodes a moved node may be dropped into.
 */
public interface PointLocator
{
  /**
   * The items hit at the given world location, topmost first.
   */
  @Nonnull
  Iterable<EditableItem> locate(@Nonnull Point location);
}
