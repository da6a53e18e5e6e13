package app.binding;

import javax.annotation.Nonnull;

import app.util.Marker;

/**
 * Service contract for a component that records undoable edits.
 */
@Deprecated
@Marker
public interface UndoManager {
  /**
   * Opens a new compound edit which groups multiple undoable actions.
   * @return handle for the opened edit.
   */
  @Nonnull
  Lifecycle beginEdit(final String title, final String source);

  /**
   * Opens a new compound edit that records the state of the given items, using {@code converter} to capture and
   * restore that state.
   *
   * @param state the items whose state is recorded
   * @param converter that turns the state reference into memento and vice versa
   * @return handle for the opened edit.
   */
  @Nonnull
  <T> Lifecycle beginEdit(final String title, final String source, Iterable<T> state, Converter<T> converter);

  /**
   * Registers an undoable edit.
   */
  void addEdit(Keyed edit);
}
