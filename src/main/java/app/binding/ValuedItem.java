/*
 * Event argument pairing an item, passed on to ItemEvent, with an optional value. The value is set
 * once in the constructor through a private setter, and it may be null.
 */
package app.binding;

import app.util.ItemEvent;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ValuedItem<TItem,TValue> extends ItemEvent<TItem> {

  public ValuedItem(@Nonnull TItem item, @Nullable TValue value) {
    super(item);
    this.setValue(value);
  }

  private TValue itemValue;


  @Nullable
  public final TValue getItemValue() {
    return this.itemValue;
  }

  private final void setValue(@Nullable TValue value) {
    this.itemValue = value;
  }
}
