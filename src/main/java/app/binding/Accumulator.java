package app.binding;

/**
 * Collects items and tells which of them it keeps out; a filter such as {@link AccumulatorFilter} rejects
 * those before its own predicate runs.
 */
interface Accumulator {
  /**
   * Whether the item is kept out.
   */
  boolean excludes(EditableItem item);
}
