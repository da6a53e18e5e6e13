package app.view;

/**
 * When the focus indicator of the focused item is shown.
 */
public enum FocusPolicy
{
  /** Whenever an item is focused. */
  ALWAYS,
  /** Only while the canvas has the keyboard focus. */
  ONLY_WHEN_FOCUSED
}
