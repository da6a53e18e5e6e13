/*
 * Keeps a ChildItemCollection and a SnapSlot for the same item type in step. The canvas and the
 * object group are forwarded to both, while each keeps its own BrushFactory. The sync and target
 * methods do nothing until a canvas has been set through addItem.
 */
package app.view.input;

import app.view.BrushFactory;
import app.view.CanvasObject;
import app.view.Canvas;
import app.view.CanvasObjectGroup;

final class TypedRegistry<T> {

  private final Class<T> type;
  private final ChildItemCollection<T> primary;
  private final SnapSlot<T> secondary;

  public TypedRegistry(Class<T> type) {
    this.type = type;
    this.secondary = new SnapSlot<T>(this.type);
    this.primary = new ChildItemCollection<>(this.type);
  }

  public final Canvas getPrimaryItem() {
    return primary.getItemFactory();
  }

  public final void addItem(Canvas item) {
    this.primary.setItemFactory(item);
    this.secondary.setResolver(item);
  }

  public final BrushFactory getListener() {
    return primary.getDistributor();
  }

  public final void setListener(BrushFactory listener) {
    primary.setDistributor(listener);
  }

  public final BrushFactory getSecondaryListener() {
    return secondary.getMode();
  }

  public final void addSecondaryListener(BrushFactory listener) {
    secondary.setMode(listener);
  }

  public final CanvasObjectGroup getHandler() {
    return primary.getItemModel();
  }

  public final void setHandler(CanvasObjectGroup handler) {
    primary.setItemModel(handler);
    this.secondary.setFactory(handler);
  }

  public final void removeAll(Iterable<T> item) {
    if (getPrimaryItem() != null) {
      // Syncs the primary collection with the given items, then calls getNext on the secondary's
      // current handle if it has one.
      this.primary.syncItems(item);
      if (this.secondary.getHandle() != null) {
        this.secondary.getHandle().getNext();
      }
    }
  }

  public final void replaceItems(Iterable<T> item, T activator) {
    if (getPrimaryItem() != null) {
      this.primary.syncItems(item);
      // setTarget on the secondary returns a canvas object or null, and getNext is called only
      // when one is returned.
      CanvasObject bounds = this.secondary.setTarget(activator);
      if (bounds != null) {
        bounds.getNext();
      }
    }
  }

  public final void removeItem(T item) {
    if (getPrimaryItem() != null) {
      // Unlike the two methods above, this one leaves the primary collection unsynced and only
      // retargets the secondary.
      CanvasObject bounds = this.secondary.setTarget(item);
      if (bounds != null) {
        bounds.getNext();
      }
    }
  }

  public final void clearAll() {
    this.primary.clear();
    this.secondary.clear();
  }

}
