package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Node2;

/**
 * Provides an interface for snap processing of nodes.
 *
 */
public interface SnapHandler2
{
  /**
   * Returns a value indicating whether the subject can participate in an in-progress snap.
   * @param context the context.
   * @param subject the subject to check.
   * @return true if the subject can participate; otherwise, false.
   */
  boolean isSnapCandidate(
    @Nonnull ToolContext context,
    @Nonnull Node2 subject);

  /**
   * Returns a value indicating whether the subject can be well-snapped to.
   * @param context the context.
   * @param subject the subject to check.
   * @return true if the item can be snapped to; otherwise, false.
   */
  boolean isSnapTarget(
    @Nonnull ToolContext context,
    @Nonnull Node2 subject);

  /**
   * Returns a value indicating whether the participants should drive snapping checks.
   * @param context the context.
   * @param subject the subject to check.
   * @param target the optional snap target to check.
   * @return true if a snap should be driven; otherwise, false.
   */
  boolean shouldSnap(
    @Nonnull ToolContext context,
    @Nonnull Node2 subject,
    @Nullable Node2 target);

  /**
   * Performs snapping operations.
   * @param context the context.
   * @param subject the subject to check.
   * @param target the optional snap target to check.
   */
  void onSnap(
    @Nonnull ToolContext context,
    @Nonnull Node2 subject,
    @Nullable Node2 target);
}
