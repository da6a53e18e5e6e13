package app.view.input;

import javax.annotation.Nonnull;

import app.binding.GraphNode;

/**
 * Provides a simple Predicate for input filtering.
 */
public interface InputFilter2
{
  /**
   * Returns a value indicating whether the object passes the filter.
   * @param context the controller to check against.
   * @param target the object to check.
   * @return true if target matches the filter; otherwise, false.
   */
  boolean accepts(
    @Nonnull ToolContext context,
    @Nonnull GraphNode target);
}
