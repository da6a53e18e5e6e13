package app.view.input;

/**
 * Tells whether the grouping gestures are allowed in an input mode context: while it is enabled,
 * group nodes without their own position provider get the shared group spacing.
 */
public interface GroupingSupport
{
  /**
   * While this is false, group nodes get no shared group spacing from this context.
   */
  boolean isEnabled();
}
