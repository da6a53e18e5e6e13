package app.binding;

/**
 * Gives the {@link ValueMapper} that records and restores the state of an item for undo, or null
 * when the item has none.
 */
public interface Converter<T> {
  /**
   * A null result means the item has no mapper, and callers must check for it.
   */
  ValueMapper convert(T item);
}
