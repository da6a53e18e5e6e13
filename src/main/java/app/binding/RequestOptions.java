package app.binding;

import app.util.ItemEvent;

import javax.annotation.Nonnull;

/**
 * Event arguments for a changed property of an item: the item and the property's old value.
 */
public class RequestOptions<T, V> extends ItemEvent<T> {
  /**
   * May be null; only the old value is carried, not the new one.
   */
  private final V oldValue;

  public RequestOptions(@Nonnull T item, V oldValue) {
    super(item);
    this.oldValue = oldValue;
  }

  public final V getOldValue() {
    return oldValue;
  }
}
