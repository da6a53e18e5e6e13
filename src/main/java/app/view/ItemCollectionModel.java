/*
 * Mirrors an observable collection into the base ShapeNodeData through put, remove and update.
 * setItems removes the old items and moves the add and remove handlers to the new collection, then
 * puts all its items. While disabled, the three mutators return early, and setEnabled detaches or
 * reattaches the whole collection. keyOf falls back to scanning the collection when the base
 * lookup finds no key.
 */
package app.view;

import app.util.ChangeListener;
import app.util.ChangeObservable;
import app.util.ItemEvent;
import app.util.Symbol;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ItemCollectionModel<T> extends ShapeNodeData<T> {

  private final Class<T> itemType;
  private ChangeObservable<T> items;
  private boolean enabled = true;

  public final boolean getEnabled() {
    return enabled;
  }

  public final void setEnabled(boolean value) {
    if (enabled != value) {
      if (!value) {
        detachItems();
      }
      enabled = value;
      // Disabling detaches the items before put, remove and update start returning early, and
      // enabling attaches them again.
      if (enabled) {
        attachItems();
      }
    }
  }

  protected void detachItems() {
    if (items != null) {
      removeAll(items);
    }
  }

  protected void attachItems() {
    if (items != null) {
      putAll(items);
    }
  }

  public ItemCollectionModel(Class<T> type) {
    this(type, null);
  }

  /**
   * setItems runs from the constructor, so items from a non-null collection are put at once.
   */
  public ItemCollectionModel(Class<T> type, @Nullable ChangeObservable<T> items) {
    super(type);
    itemType = type;
    setItems(items);
  }

  /**
   * Each call builds a new listener chain bound to this owner and key; a key other than the two
   * symbols below throws IllegalArgumentException when an event arrives.
   */
  static <T> ChangeListener.ListenerChain<ItemEvent<T>> createItemHandler(ItemCollectionModel<T> owner, Symbol idx) {
    return new ChangeListener.ListenerChain<>(
      owner,
      idx,
      (ChangeListener<ItemEvent<T>>) (sender, e) -> {
        if (idx == itemRemovedKey) {
          owner.addFrom(sender, e);
          return;
        }
        if (idx == itemAddedKey) {
          owner.updateFrom(sender, e);
          return;
        }
        throw new IllegalArgumentException();
      }
    );
  }

  @Nullable
  public final ChangeObservable<T> getItems() {
    return items;
  }

  public final void setItems(@Nullable ChangeObservable<T> value) {
    // Old items are removed before its handlers are detached, and the new handlers are attached
    // before its items are put.
    if (items != value) {
      if (items != null) {
        removeAll(items);
        // Removal passes a newly built chain with the same owner and key rather than a stored
        // reference.
        items.removeItemAddedHandler(createItemHandler(this, (itemAddedKey)));
        items.removeItemRemovedHandler(createItemHandler(this, (itemRemovedKey)));
      }
      items = value;
      if (items != null) {
        items.addItemAddedHandler(createItemHandler(this, (itemAddedKey)));
        items.addItemRemovedHandler(createItemHandler(this, (itemRemovedKey)));
        putAll(items);
      }
    }
  }

  @Override
  public void put(@Nonnull T tag) {
    if (!enabled) {
      return;
    }
    super.put(tag);
  }

  @Override
  public void remove(@Nonnull T tag) {
    if (!enabled) {
      return;
    }
    super.remove(tag);
  }

  @Override
  public void update(@Nonnull T tag) {
    if (!enabled) {
      return;
    }
    super.update(tag);
  }

  @Override
  @Nullable
  public T keyOf(@Nonnull CanvasObject style) {
    T key = super.keyOf(style);
    if (key != null) {
      return key;
    }
    // Linear scan comparing each item's stored object by identity, so the cost grows with the
    // collection size.
    for (T tag : items) {
      if (this.get(tag) == style) {
        return tag;
      }
    }
    return null;
  }

  static final Symbol itemAddedKey = Symbol.intern("com.yworks.yfiles.view.ItemModelManager#ItemAddedHandler(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<T>");
  static final Symbol itemRemovedKey = Symbol.intern("com.yworks.yfiles.view.ItemModelManager#ItemRemovedHandler(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<T>");

}
