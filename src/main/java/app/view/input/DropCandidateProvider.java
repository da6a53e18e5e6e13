package app.view.input;

import app.binding.Node2;
import app.geometry.Point;

import javax.annotation.Nonnull;

/**
 * Finds the stripes of a table node that a dragged stripe can be dropped on at a location, each
 * with the part of the stripe that was hit; looked up from the table node.
 */
public interface DropCandidateProvider
{
  /**
   * Never null; no candidate at the location gives an empty iterable.
   */
  @Nonnull
  Iterable<NodeLink> findCandidates(@Nonnull ToolContext context, @Nonnull Point location, @Nonnull Node2 tableNode);
}
