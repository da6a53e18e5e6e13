package app.view.input;

/**
 * How a handle shows the item it drags while the drag lasts.
 */
public enum PreviewMode {
  /** Nothing follows the pointer: the item shows where it is until the drag finishes. */
  NONE,
  /** A stand-in follows the pointer; the item itself changes when the drag finishes. */
  DUMMY
}
