package app.binding;

/**
 * Records the undoable changes of a graph: single edits, and edits that compare the states of
 * items before and after a piece of work.
 */
interface ProgressReporter {
  /**
   * Takes the states of the items now; the returned edit, once stopped, records an undo unit for
   * each item whose state changed since.
   */
  <T> Lifecycle createUndoUnit(String undoName, String redoName, Iterable<T> items, Converter<T> converter);

  /**
   * Adds the edit to the undo history.
   */
  void recordChange(Keyed edit);

  /**
   * Starts an edit that groups everything recorded until it is stopped.
   */
  Lifecycle beginEdit(String undoName, String redoName);
}
