package app.binding;

import java.util.function.Predicate;

/**
 * <p>This class provides a predicate that rejects all items that
 * the given accumulator excludes, and otherwise applies the given
 * predicate, if any.
 * </p>
 *
 */
class AccumulatorFilter implements Predicate<EditableItem> {
  // The predicate to apply to all items that aren't excluded
  final Predicate predicate;
  // The accumulator of the items
  final Accumulator accumulator;

  /**
   * Create an accumulator filter.
   * @param acc the accumulator
   * @param pred the predicate
   */
  AccumulatorFilter(Accumulator acc, Predicate pred) {
    // The accumulator is not checked here, but test dereferences it, so it must not be null. The
    // predicate may be null.
    this.accumulator = acc;
    predicate = pred;
  }

  @Override
  public boolean test(EditableItem item) {
    // Exclusion is checked first, so the predicate never sees an excluded item; a null predicate
    // accepts every remaining item.
    return !accumulator.excludes(item) &&
        (predicate == null || predicate.test(item));
  }
}
