/*
 * Groups handles by item and lets one wrapped handle drive every registered handle that shares its
 * container. wrapBinding ties a handle to this registry and a container. addBindings records these
 * wrappers in an observable collection, in a map keyed by item and in a list kept in registration
 * order, and removeBindings undoes all three. A wrapper's attach, updateBounds, attachBounds or
 * transformBounds call goes back to the registry, which walks the list and passes the call on to
 * the inner handle of each matching entry.
 */
package app.view.input;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import app.binding.DefaultValueMap;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ChangeObservable;
import app.util.ObservableCollection;
import app.util.ObservableLinkedList;

class HandlerRegistry<T> {
  /**
   * Every handle added by addBindings, in add order, exposed through getBindings so observers see
   * each add and remove.
   */
  private final ChangeObservable<Handle> bindings;
  /**
   * Finds the bundle for an item so removeBindings takes out exactly the handles added with it.
   */
  private final DefaultValueMap<T, EntryBundle<T>> entriesByItem;
  /**
   * The fan-out methods iterate this list, so a handle callback must not add or remove bindings
   * while one runs, or the ArrayList iterator throws ConcurrentModificationException.
   */
  private final ArrayList<EntryBundle<T>> entries;

  public HandlerRegistry() {
    this.bindings = new ObservableCollection<Handle>(new ObservableLinkedList<Handle>());
    this.entriesByItem = new DefaultValueMap<T, EntryBundle<T>>((Class) EntryBundle.class);
    this.entries = new ArrayList<HandlerRegistry.EntryBundle<T>>();
  }

  public final ChangeObservable<Handle> getBindings() {
    return this.bindings;
  }

  public final void addBindings(T item, Handle[] handles) {
    // A null or empty array registers nothing at all for the item.
    if (handles != null && handles.length > 0) {
      for (Handle handle : handles) {
        this.bindings.add(handle);
      }
      HandlerRegistry.HandlerEntry[] entries = new HandlerRegistry.HandlerEntry[handles.length];

      for(int idx = 0; idx < handles.length; ++idx) {
        // Each handle must be a HandlerEntry, as returned by wrapBinding; any other Handle makes
        // this cast throw ClassCastException after the loop above has already added every handle
        // to bindings.
        entries[idx] = (HandlerRegistry.HandlerEntry)handles[idx];
      }

      HandlerRegistry.EntryBundle bundle = new HandlerRegistry.EntryBundle(entries);
      this.entriesByItem.put2(item, bundle);
      this.entries.add(bundle);
    }
  }

  /**
   * Removes the item's handles from bindings, then drops its bundle from both the map and the
   * list, so later fan-outs no longer reach them.
   */
  public final void removeBindings(T item) {
    HandlerRegistry.EntryBundle entry = (HandlerRegistry.EntryBundle)this.entriesByItem.get(item);
    if (entry != null) {
      HandlerRegistry.HandlerEntry[] handles = entry.handles;
      int length = handles.length;

      for(int i = 0; i < length; ++i) {
        HandlerRegistry.HandlerEntry handle = handles[i];
        this.bindings.remove(handle);
      }

      this.entriesByItem.remove(item);
      this.entries.remove(entry);
    }
  }

  /**
   * The returned handle forwards attach, updateBounds, attachBounds and transformBounds to the registry, which applies
   * them to every entry whose container matches.
   */
  public final Handle wrapBinding(@Nonnull Alignment container, Handle handle) {
    return new HandlerRegistry.HandlerEntry<T>(container, this, handle);
  }

  /**
   * Reached from HandlerEntry.attach. Every matching entry across all bundles records its inner
   * handle's layout point and then attaches that inner handle, whatever item it was registered
   * for.
   */
  void installForContainer(@Nonnull Alignment container, ToolContext context) {
    Iterator iterator = this.entries.iterator();

    while(iterator.hasNext()) {
      HandlerRegistry.EntryBundle<T> bundle = (HandlerRegistry.EntryBundle)iterator.next();
      HandlerRegistry.HandlerEntry[] handles = bundle.handles;
      int length = handles.length;

      for(int i = 0; i < length; ++i) {
        HandlerRegistry.HandlerEntry<T> entry = handles[i];
        // An entry matches when its container combined through and with the given container equals
        // the given container; the drag, release and move walks use the same test.
        if (entry.container.and(container).equals(container)) {
          entry.captureLocation(context);
        }
      }
    }

  }

  void dragForContainer(ToolContext context, @Nonnull Alignment container, @Nonnull Point originalLocation, @Nonnull Point newLocation) {
    Iterator iterator = this.entries.iterator();

    while(iterator.hasNext()) {
      HandlerRegistry.EntryBundle<T> bundle = (HandlerRegistry.EntryBundle)iterator.next();
      HandlerRegistry.HandlerEntry[] handles = bundle.handles;
      int length = handles.length;

      for(int i = 0; i < length; ++i) {
        HandlerRegistry.HandlerEntry<T> entry = handles[i];
        if (entry.container.and(container).equals(container)) {
          // The pointer offset from the new location back to the original is computed once and the
          // same delta is handed to every matching entry.
          entry.dragBy(context, Point.subtract(originalLocation, newLocation));
        }
      }
    }

  }

  /**
   * Each matching entry is released at its own captured point, so entries keep separate positions.
   */
  void releaseForContainer(@Nonnull Alignment container, ToolContext context, @Nonnull Point location) {
    Iterator iterator = this.entries.iterator();

    while(iterator.hasNext()) {
      HandlerRegistry.EntryBundle<T> bundle = (HandlerRegistry.EntryBundle)iterator.next();
      HandlerRegistry.HandlerEntry[] handles = bundle.handles;
      int length = handles.length;

      for(int i = 0; i < length; ++i) {
        HandlerRegistry.HandlerEntry<T> entry = handles[i];
        if (entry.container.and(container).equals(container)) {
          entry.releaseAt(context);
        }
      }
    }

  }

  void moveForContainer(@Nonnull Alignment container, ToolContext context, @Nonnull Point originalLocation, @Nonnull Point newLocation) {
    Iterator iterator = this.entries.iterator();

    while(iterator.hasNext()) {
      HandlerRegistry.EntryBundle<T> bundle = (HandlerRegistry.EntryBundle)iterator.next();
      HandlerRegistry.HandlerEntry[] handles = bundle.handles;
      int length = handles.length;

      for(int i = 0; i < length; ++i) {
        HandlerRegistry.HandlerEntry<T> entry = handles[i];
        if (entry.container.and(container).equals(container)) {
          entry.moveBy(context, Point.subtract(originalLocation, newLocation));
        }
      }
    }

  }

  /**
   * Wrapper that sends the four bounds callbacks to the registry. The registry then calls the
   * inner handle rather than this wrapper, so the fan-out does not recurse.
   */
  private static class HandlerEntry<T> implements Handle {
    final Alignment container;
    private final HandlerRegistry<T> registry;
    private final Handle handle;
    /**
     * Starts at a default point and is set only by captureLocation, so attach should run before
     * drag, move or release.
     */
    private Point location = new Point();

    HandlerEntry(@Nonnull Alignment container, HandlerRegistry<T> registry, Handle handle) {
      this.container = container;
      this.registry = registry;
      this.handle = handle;
    }

    @Override
    public final AnchorLocation getLayout() {
      return this.handle.getLayout();
    }

    @Nonnull
    @Override
    public final Constraint getCursorItem() {
      return this.handle.getCursorItem();
    }

    @Override
    public final Cursor getCursor() {
      return this.handle.getCursor();
    }

    @Override
    public final void attach(ToolContext context) {
      this.registry.installForContainer(this.container, context);
    }

    /**
     * Reads the layout before attaching the inner handle, so the base point is the layout as it
     * stood before attach.
     */
    final void captureLocation(ToolContext context) {
      this.location = PointUtils.toPoint(this.handle.getLayout());
      this.handle.attach(context);
    }

    @Override
    public final void updateBounds(ToolContext context, @Nonnull Point originalLocation, @Nonnull Point newLocation) {
      this.registry.dragForContainer(context, this.container, originalLocation, newLocation);
    }

    final void dragBy(ToolContext context, @Nonnull Point delta) {
      // The handle is dragged from its captured location to the location combined with the delta
      // by Point.subtract; the captured location itself is not updated here.
      Point newloc = Point.subtract(this.location, delta);
      this.handle.updateBounds(context, this.location, newloc);
    }

    @Override
    public final void attachBounds(ToolContext context, @Nonnull Point location) {
      this.registry.releaseForContainer(this.container, context, location);
    }

    /**
     * Releases at the attach-time point regardless of any earlier drag calls.
     */
    final void releaseAt(ToolContext context) {
      this.handle.attachBounds(context, this.location);
    }

    @Override
    public final void transformBounds(ToolContext context, @Nonnull Point originalLocation, @Nonnull Point newLocation) {
      this.registry.moveForContainer(this.container, context, originalLocation, newLocation);
    }

    /**
     * Unlike dragBy, reports the old and shifted points through transformBounds.
     */
    final void moveBy(ToolContext context, @Nonnull Point delta) {
      Point oldLoc = this.location;
      Point newLoc = Point.subtract(this.location, delta);
      this.handle.transformBounds(context, oldLoc, newLoc);
    }

    @Override
    public final void handleHit(HitEvent evt) {
      this.handle.handleHit(evt);
    }
  }

  /**
   * Holds the entries registered together in one addBindings call; the fan-out loops and removal
   * use this same array.
   */
  private static class EntryBundle<T> {
    final HandlerRegistry.HandlerEntry<T>[] handles;

    public EntryBundle(HandlerRegistry.HandlerEntry<T>[] handles) {
      this.handles = handles;
    }
  }
}
