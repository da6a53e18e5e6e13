package app.view.input;

/**
 * The role a stripe figure is made for: the selection outline, the resize preview, the drop
 * target of a dragged stripe or the dragged stripe itself ({@link PolicyFactory#create}).
 */
public enum Context2 {
  /**
   * Each role asks PolicyFactory#create for its own figure.
   */
  SELECTION,
  RESIZE,
  DROP_TARGET,
  DRAG_SOURCE
}
