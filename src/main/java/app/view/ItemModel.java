package app.view;

import app.util.ChangeListener;
import app.util.QueryIterable;

import javax.annotation.Nonnull;

/**
 * Specifies the interface for a collection of items.
 * @param <T> the item type
 */
public interface ItemModel<T> extends QueryIterable<T> {
  
  /**
   * Gets whether the list contains the item.
   * @param item the item
   * @return if the item was found in the list
   */
  boolean contains(T item);
  
  /**
   * Sets the selection state of the item.
   * @param item the item
   * @param selected if the item is selected
   */
  void setSelected(T item, boolean selected);
  
  /**
   * Gets the number of items in the model.
   * @return the number of items
   */
  int getCount();
  
  /**
   * Adds a listener for notifications about changes in the collection of items.
   * @param listener A listener that is notified about changes in the collection
   */
  void addListener(@Nonnull ChangeListener<LockableItem<T>> listener);
  
  /**
   * Removes a listener.
   * @param listener the listener
   */
  void removeListener(@Nonnull ChangeListener<LockableItem<T>> listener);
  
  /**
   * Removes all items from the model.
   */
  void clear();
}
