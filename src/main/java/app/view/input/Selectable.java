package app.view.input;

/**
 * An input mode that has items selected while it works.
 */
public interface Selectable {

  /**
   * This is true while the mode has items selected.
   */
  boolean isSelected();
}
