package app.view.input;

import app.util.Attributes;

import app.binding.Lookup;
import app.geometry.AnchorLocation;
import app.geometry.GeoPoint;
import app.geometry.Interactive;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ContentRectEventArgs;
import app.util.EventArgs;
import app.util.Symbol;
import app.view.AutoDragScroller;
import app.view.Canvas;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Input mode that handles external drag and drop operations of data with a given {@link DataFlavor}
 * onto the canvas.
 */
public class DropInputMode implements InputMode {
  private ToolContext context;

  private ConcurrencyController canvasControl;
  private ContextHolder helper;
  private int state;

  @Override
  public final int getPriority() {
    return this.state;
  }

  public final void setState(final int value) {
    if (this.state == value) {
      return;
    }
    this.state = value;
    // The value is stored even without a controller; only the change notification is skipped.
    if (this.getCanvasControl() == null) return;
    this.getCanvasControl().fireChange();
  }

  /**
   * isActive determines if the input mode is active.
   */
  private boolean active = true;

  public final boolean isActive() {
    return this.active;
  }

  public final void setActive(final boolean value) {
    if (this.active == value) {
      return;
    }
    this.active = value;
    if (this.getCanvasControl() == null) return;
    // The controller's shared mode mirrors the active flag.
    this.getCanvasControl().setSharedMode(this.active);
  }

  private boolean autoUpdate = true;


  @Attributes(nullable = false, required = true)
  public boolean isAutoUpdate() {
    return this.autoUpdate;
  }

  /**
   * The value is passed on to the concurrency controller's mutex.
   */
  @Attributes(nullable = false, required = true)
  public void setAutoUpdate(final boolean value) {
    if (this.autoUpdate == value) {
      return;
    }
    this.autoUpdate = value;
    if (this.canvasControl == null) return;
    this.canvasControl.setMutexEnabled(value);
  }

  /**
   * Tries to start this input mode.
   *
   * @return True if the start was successful. Otherwise false.
   */
  @Override
  public boolean tryBegin() {
    // The mode starts when no controller is installed or the controller is not locked.
    if (this.canvasControl == null || !this.canvasControl.isLocked()) {
      //start the mode
      this.onStart();
      return true;
    }
    return false;
  }

  /** Returns the context this input mode instance belongs to. */
  @Override
  public final ToolContext getContext() {
    return this.context;
  }

  @Nullable
  final Canvas getCanvasComponent() {
    return this.context != null ? this.context.getCanvas() : null;
  }


  static final Symbol concurrencyChangedEvent = Symbol.intern("com.yworks.yfiles.view.input.DropInputMode#" + "OnConcurrencyControllerActiveChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)" + "System" + '.' + "EventArgs");

  static ChangeListener.ListenerChain<EventArgs> createDragListener(DropInputMode owner, final Symbol key) {
    return new ChangeListener.ListenerChain<EventArgs>(
      owner, key, new ChangeListener<EventArgs>() {
      @Override
      public void onChanged(Object o, EventArgs arg) {
        // Each chain dispatches only for its own key. Any other key throws
        // IllegalArgumentException.
        if (key == concurrencyChangedEvent) {
          owner.onControllerActiveChanged(o, arg);
          return;
        }
        throw new java.lang.IllegalArgumentException();
      }
    });
  }

  @Nullable
  protected final ConcurrencyController getCanvasControl() {
    return this.canvasControl;
  }

  private void installCanvasControl(@Nullable ConcurrencyController newValue) {
    if (this.canvasControl == newValue) {
      return;
    }
    // The old controller's mutex is disabled before its listener is removed.
    if (this.canvasControl != null) {
      //stop first

      this.canvasControl.setMutexEnabled(false);
      this.canvasControl.removeActivationListener(createDragListener(this, concurrencyChangedEvent));
    }

    this.canvasControl = newValue;
    if (this.canvasControl != null) {
      // The listener is attached before the new controller is configured. Any activation change
      // raised by setSharedMode or setMutexEnabled therefore reaches this mode.
      this.canvasControl.addActivationListener(createDragListener(this, concurrencyChangedEvent));

      //start
      this.canvasControl.setSharedMode(this.isActive());
      this.canvasControl.setMutexEnabled(this.isAutoUpdate());
    }
  }


  private void onControllerActiveChanged(Object sender, EventArgs args) {
    // Activation calls onDragStarted. Deactivation calls onUninstall, which drops the viewport
    // listener, clears the data and unlocks.
    if (this.canvasControl.isActivated()) {
      this.onDragStarted();
    } else {
      this.onUninstall();
    }
  }

  @Nonnull
  protected ContextHolder getHelper() {
    if (this.helper != null) {
      return this.helper;
    }

    // Created lazily on first access and cached afterwards.
    return this.helper = new ContextHolder(ToolContext.create(this));
  }

  ToolContext createContext() {
    return ToolContext.createChild(this, this.context, Lookup.EMPTY);
  }

  /**
   * Called when this mode is started by {@link #tryBegin()}.
   */
  protected void onStart() {
  }

  /** Called whenever {@link #restart()} is called. */
  protected void onRefresh() {
  }


  private ChangeListener.ListenerChain<DropEventHolder<DropTargetDragEvent>> dragEnterListeners;
  private ChangeListener.ListenerChain<DropEventHolder<DropTargetDragEvent>> dragOverListeners;
  private ChangeListener.ListenerChain<DropEventHolder<DropTargetEvent>> dragExitListeners;
  private ChangeListener.ListenerChain<DropEventHolder<DropTargetDropEvent>> dropListeners;

  /**
   * Adds the given listener that is notified when an acceptable drag enters the component.
   *
   * @see DropEventHolder
   */
  public final void addDragEnterListener(@Nonnull ChangeListener<DropEventHolder<DropTargetDragEvent>> listener) {
    // Listener fields stay null until the first add, so each fire method checks for null first.
    this.dragEnterListeners = ArrayUtil.add(this.dragEnterListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Removes the given listener that is notified when an acceptable drag enters the component.
   *
   * @see DropEventHolder
   */
  public final void removeDragEnterListener(@Nonnull ChangeListener<DropEventHolder<DropTargetDragEvent>> listener) {
    this.dragEnterListeners = ArrayUtil.remove(this.dragEnterListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Adds the given listener that is notified when a drag moves over the component.
   *
   * @see DropEventHolder
   */
  public final void addDragOverListener(@Nonnull ChangeListener<DropEventHolder<DropTargetDragEvent>> listener) {
    this.dragOverListeners = ArrayUtil.add(this.dragOverListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Removes the given listener that is notified when a drag moves over the component.
   *
   * @see DropEventHolder
   */
  public final void removeDragOverListener(@Nonnull ChangeListener<DropEventHolder<DropTargetDragEvent>> listener) {
    this.dragOverListeners = ArrayUtil.remove(this.dragOverListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Adds the given listener that is notified when a drag leaves the component.
   *
   * @see DropEventHolder
   */
  public final void addDragExitListener(@Nonnull ChangeListener<DropEventHolder<DropTargetEvent>> listener) {
    this.dragExitListeners = ArrayUtil.add(this.dragExitListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Removes the given listener that is notified when a drag leaves the component.
   *
   * @see DropEventHolder
   */
  public final void removeDragExitListener(@Nonnull ChangeListener<DropEventHolder<DropTargetEvent>> listener) {
    this.dragExitListeners = ArrayUtil.remove(this.dragExitListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Adds the given listener that is notified when data has been dropped onto the component.
   *
   * @see DropEventHolder
   */
  public final void addDropListener(@Nonnull ChangeListener<DropEventHolder<DropTargetDropEvent>> listener) {
    this.dropListeners = ArrayUtil.add(this.dropListeners, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Removes the given listener that is notified when data has been dropped onto the component.
   *
   * @see DropEventHolder
   */
  public final void removeDropListener(@Nonnull ChangeListener<DropEventHolder<DropTargetDropEvent>> listener) {
    this.dropListeners = ArrayUtil.remove(this.dropListeners, ChangeListener.ListenerChain.of(listener));
  }


  private int allowedActions = DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE;

  public DropInputMode(@Nonnull DataFlavor flavor) {
    this.dataFlavor = flavor;
    this.dropTargetListener = new DropTargetDelegate(this);
  }

  public final int getAllowedActions() {
    return this.allowedActions;
  }

  public final void setAllowedActions(int value) {
    this.allowedActions = value;
  }

  @Nonnull private HitTester2 dropCursor = HitTester2.ALWAYS;





  /** Returns the {@link HitTester2} used to determine whether a drop operation is valid or not at the current drop location. */
  @Nonnull
  public final HitTester2 getDropCursor() {
    return this.dropCursor;
  }

  /** Sets the {@link HitTester2} used to determine whether a drop operation is valid or not at the current drop location. */
  public final void setDropCursor(@Nonnull HitTester2 dropCursor) {
    this.dropCursor = dropCursor;
  }

  private DropTargetEvent currentEvent;

  @Nullable
  public final DropTargetEvent getCurrentEvent() {
    return this.currentEvent;
  }


  /** Returns the current hot spot of this input mode. */
  @Nonnull
  public final AnchorLocation getHotSpot() {
    return this.hotSpot;
  }

  private final Interactive hotSpot = new GeoPoint(0, 0);
  private Point dropLocation = new Point();

  /**
   * Gets the location of the last accepted drop.
   *
   * @return the last drop location.
   */
  @Nonnull
  public final Point getDropLocation() {
    return this.dropLocation;
  }

  private Object dropData;

  @Nullable
  public Object getDropData() {
    return this.dropData;
  }

  private boolean dragging;

  public final boolean isDragging() {
    return this.dragging;
  }



  private void setDragging(boolean value) {
    this.dragging = value;
  }


  /** Restarts the mode. */
  @Override
  public void restart() {
    // Restarting does nothing unless a controller is installed with its mutex enabled.
    if (this.canvasControl == null) return;
    if (!this.canvasControl.isMutexEnabled()) return;
    this.canvasControl.setMutexEnabled(false);
    this.canvasControl.setMutexEnabled(true);
    this.onRefresh();
  }

  /**
   * Override to perform initialization of listeners to the context's canvas.
   */
  @Override
  public void attach(ToolContext ctx, ConcurrencyController control) {
    //set the environment
    this.context = ctx;
    this.installCanvasControl(control);

    // The scroller is created once and reused. detach stops it and discards it, so the next attach
    // builds a new one.
    if (this.dragRecognizer == null) {
      this.dragRecognizer = new AutoDragScroller(this.getCanvasComponent());
    }

    //only now: start listening to drag events
    this.getCanvasComponent().addDropTargetListener(this.dropTargetListener);
  }


  /** propertyChanged event handler for the {@link #viewportChangedEvent} event. */
  private void onViewportChanged(Object sender, ContentRectEventArgs args) {
    // When the view scrolls or zooms mid-drag, the same screen position maps to new world
    // coordinates. The last event is tracked again so the hot spot follows the view.
    if (this.currentEvent != null) {
      //force it to be tracked again, just to update it.
      this.trackEvent(this.currentEvent);
      //also set the correct hot spot
      this.setHotSpot(PointUtils.toPoint(this.getHotSpot()));
    }
  }


  /**
   * Override to perform cleanup of listeners to the context's canvas.
   */
  @Override
  public void detach(ToolContext ctx) {
    // remove the drop target listener
    this.getCanvasComponent().removeDropTargetListener(this.dropTargetListener);
    if (this.dragRecognizer != null) {
      this.dragRecognizer.stopTimer();
      this.dragRecognizer = null;
    }

    // remove canvasControl
    this.installCanvasControl(null);

    //sever connection to environment
    this.context = null;
  }

  /**
   * Called when the concurrency controller has been deactivated. Removes the viewport listener, clears the drop data
   * and releases the lock.
   */
  protected void onUninstall() {
    this.getCanvasComponent().removeViewportChangedListener(createViewportListener(this, viewportChangedEvent));

    this.dropData = null;

    if (this.canvasControl != null) {
      this.canvasControl.unlock();
    }
  }


  private AutoDragScroller dragRecognizer;

  /** Called when the concurrency controller has been activated. */
  protected void onDragStarted() {
  }

  /**
   * Handles a drag entering the component.
   */
  private void handleDragEnter(DropTargetDragEvent e) {
    // Without an activated controller the event is ignored entirely and never rejected.
    if (this.canvasControl == null || !this.canvasControl.isActivated()) {
      return;
    }
    this.trackEvent(e);
    //get the data
    this.dropData = this.getMappedData(e);
    boolean accepted = this.isAcceptable(e);
    // The controller is locked only on the first acceptable enter. A repeated enter while it is
    // already locked takes the same path as an unacceptable one.
    if (accepted && !this.canvasControl.isLocked()) {
      this.updateDragAction(e);

      this.canvasControl.lock();
      //add viewport listener
      this.getCanvasComponent().removeViewportChangedListener(createViewportListener(this, viewportChangedEvent));
      this.getCanvasComponent().addViewportChangedListener(createViewportListener(this, viewportChangedEvent));

      this.fireDragEnter(e);
      this.setDragging(true);
    } else if (this.isLastListener()) {
      e.rejectDrag();
    }
    // Data is kept only for acceptable drags, so getDropData stays null while an unsupported
    // flavor is dragged over the canvas.
    if (!accepted) {
      //reset data if not acceptable
      this.dropData = null;
    }
  }

  /**
   * Handles a drag moving over the component.
   */
  private void handleDragOver(DropTargetDragEvent e) {
    if (this.canvasControl == null || !this.canvasControl.isActivated()) {
      return;
    }
    if (this.canvasControl.isActivated() && this.canvasControl.isLocked()) {
      this.trackEvent(e);
      // Each drag position is fed to the scroller, which can scroll the canvas near its edges.
      this.dragRecognizer.handleMouseDrag(new Point(e.getLocation().getX(), e.getLocation().getY()));

      this.isAcceptable(e);
      this.updateDragAction(e);
      this.fireDragOver(e);
    } else if (this.isLastListener()) {
      e.rejectDrag();
    }
  }

  /**
   * Handles a drop onto the component.
   */
  private void handleDrop(DropTargetDropEvent e) {
    if (this.canvasControl == null || !this.canvasControl.isActivated()) {
      return;
    }

    this.getCanvasComponent().removeViewportChangedListener(createViewportListener(this, viewportChangedEvent));


    // Autoscroll is stopped and the lock released before any listener runs, so drop listeners
    // never see a locked controller.
    if (this.canvasControl.isLocked()) {
      this.trackEvent(e);
      this.dragRecognizer.stopTimer();
      //release lock
      this.canvasControl.unlock();
      this.setDragging(false);
      int operation = e.getDropAction();
      // The drop action is masked with the allowed actions. With the default COPY|MOVE (1|2 = 3),
      // a LINK drop (0x40000000) masks to 0 and is rejected.
      if ((operation & this.getAllowedActions()) != 0) {
        e.acceptDrop(operation);

        // The hot spot was just updated from this drop event by trackEvent, so the stored location
        // is the drop point in world coordinates.
        this.dropLocation = PointUtils.toPoint(this.hotSpot);
        // The data is read again from the drop event's own transferable. The result can still be
        // null if the transfer fails or the transfer map has no entry.
        this.dropData = this.getMappedData(e);
        // The transfer is marked complete before drop listeners run, so they see a finished drop.
        e.dropComplete(true);
        this.fireDrop(e);
      } else {
        e.rejectDrop();
        // Restarting toggles the mutex off and on, which resets the controller after a refused
        // drop.
        this.restart();
      }

    } else {
      this.canvasControl.unlock();
    }
    // Clearing the event stops a later viewport change from re-tracking a finished drop.
    this.currentEvent = null;
  }

  /**
   * Notifies that a system-specific drag operation has left this Component's bounds or the
   * system-specific drag operation has ended because the user cancelled the drag operation.
   */
  private void handleDragExit(DropTargetEvent e) {
    if (this.canvasControl == null || !this.canvasControl.isActivated()) {
      return;
    }
    //remove viewport listener
    this.getCanvasComponent().removeViewportChangedListener(createViewportListener(this, viewportChangedEvent));
    // The exit event is exposed through getCurrentEvent only while exit listeners run.
    this.currentEvent = e;
    if (this.canvasControl.isLocked()) {
      // reset mode
      this.dragRecognizer.stopTimer();
      this.canvasControl.unlock();
      this.setDragging(false);
      this.fireDragExit(e);
    }
    this.currentEvent = null;
  }

  private final DropTargetDelegate dropTargetListener;

  protected void fireDragEnter(@Nonnull DropTargetDragEvent e) {
    if (this.dragEnterListeners != null) {
      this.dragEnterListeners.onChanged(this, new DropEventHolder(e));
    }
  }

  protected void fireDragOver(@Nonnull DropTargetDragEvent e) {
    if (this.dragOverListeners != null) {
      this.dragOverListeners.onChanged(this, new DropEventHolder(e));
    }
  }

  protected void fireDrop(@Nonnull DropTargetDropEvent e) {
    if (this.dropListeners != null) {
      this.dropListeners.onChanged(this, new DropEventHolder(e));
    }
  }

  protected void fireDragExit(@Nonnull DropTargetEvent e) {
    if (this.dragExitListeners != null) {
      this.dragExitListeners.onChanged(this, new DropEventHolder(e));
    }
  }

  /**
   * Validates a given event to see if this {@link DropInputMode} can perform drop operations on the current dragged
   * data.
   */
  protected boolean isAcceptable(@Nonnull DropTargetDragEvent e) {
    if (this.canvasControl == null || !this.canvasControl.isActivated()) {
      return false;
    }
    //check if the event has acceptable data
    if (!this.hasAcceptableFlavor(e, this.dataFlavor)) {
      return false;
    }
    return true;
  }

  /** Keeps track of the last {@link DropTargetEvent} and update the drop location. */
  private void trackEvent(DropTargetEvent e) {
    this.currentEvent = e;

    if (e instanceof DropTargetDragEvent) {
      //update the drop location
      this.updateDropLocation(((DropTargetDragEvent) e).getLocation());
    } else if (e instanceof DropTargetDropEvent) {
      //update the drop location
      this.updateDropLocation(((DropTargetDropEvent) e).getLocation());
    }
  }

  /** Updates the {@link #getHotSpot()} by tracking the <code>currentPoint</code>. */
  private void updateDropLocation(final java.awt.Point currentPoint) {
    Canvas c = this.getCanvasComponent();

    // Event coordinates are already view coordinates and are converted to world coordinates. The hot
    // spot is always stored in world coordinates.
    this.setHotSpot(c.toWorldCoordinates(new Point(currentPoint.getX(), currentPoint.getY())));
  }

  /** Sets the current {@link #getHotSpot()} coordinates in world coordinates. */
  protected void setHotSpot(Point location) {
    this.hotSpot.setX(location.x);
    this.hotSpot.setY(location.y);
  }

  /**
   * The flavor of the data that can be dropped.
   */
  @Nullable
  private DataFlavor dataFlavor;

  public DataFlavor getDataFlavor() {
    return this.dataFlavor;
  }

  public void setDataFlavor(DataFlavor flavor) {
    this.dataFlavor = flavor;
  }

  static final Symbol viewportChangedEvent = Symbol.intern("com.yworks.yfiles.view.input.DropInputMode#" + "CanvasControl_ViewportChanged(java.lang.Object,com.yworks.yfiles.utils.PropertyChangedEventArgs)" + "System" + '.' + "ComponentModel" + '.' + "PropertyChangedEventArgs");

  static ChangeListener.ListenerChain<ContentRectEventArgs> createViewportListener(DropInputMode owner, final Symbol key) {
    return new ChangeListener.ListenerChain<ContentRectEventArgs>(
      owner, key, new ChangeListener<ContentRectEventArgs>() {
      @Override
      public void onChanged(Object o, ContentRectEventArgs arg) {
        // Dispatches only for the viewport key. Any other key throws IllegalArgumentException.
        if (key == viewportChangedEvent) {
          owner.onViewportChanged(o, arg);
          return;
        }

        throw new java.lang.IllegalArgumentException();
      }
    });
  }

  /** Updates the Drop cursor for the drag action according to the {@link #getDropCursor()}. */
  private void updateDragAction(DropTargetDragEvent e) {
    // Nothing is accepted here: when the drop cursor refuses the current hot spot, the drag is
    // narrowed to ACTION_NONE. Otherwise the drag's action is left as the drag source set it. A
    // fresh child context is built on every call.
    if (!this.dropCursor.accepts(this.createContext(), PointUtils.toPoint(this.hotSpot))) {
      e.acceptDrag(DnDConstants.ACTION_NONE);
    }
  }

  /** Returns whether this instance is last drop target. */
  private boolean isLastListener() {
    Canvas c = this.getCanvasComponent();
    if (c == null) return false;
    DropTargetListener[] listeners = c.getDropTargetListeners();
    // The drag is rejected only when this delegate is the final drop target listener on the
    // canvas. Otherwise it is left as is, and an empty listener array never rejects.
    return listeners.length > 0 && this.dropTargetListener == listeners[listeners.length - 1];
  }

  /**
   * Returns whether event <code>e</code> carries data of the given flavor. For JVM-local flavors the transferred
   * object must also be an instance of the flavor's representation class.
   */
  private boolean hasAcceptableFlavor(DropTargetEvent e, DataFlavor flavor) {
    // For JVM-local flavors, a matching offered flavor is not enough. The transferred object is
    // fetched and must be an instance of the requested representation class.
    if (isLocalFlavor(flavor)) {
      if (e instanceof DropTargetDragEvent) {
        DropTargetDragEvent de = (DropTargetDragEvent) e;
        DataFlavor matched = findMatchingFlavor(de.getCurrentDataFlavors(), flavor);
        if (matched == null) {
          return false;
        }
        Object data = this.getTransferData(de.getTransferable(), matched);
        if (data == null) {
          return false;
        }
        Class<?> repClass = flavor.getRepresentationClass();
        // A null representation class accepts any non-null data.
        return repClass == null || repClass.isInstance(data);
      } else if (e instanceof DropTargetDropEvent) {
        DropTargetDropEvent de = (DropTargetDropEvent) e;
        DataFlavor matched = findMatchingFlavor(de.getCurrentDataFlavors(), flavor);
        if (matched == null) {
          return false;
        }
        Object data = this.getTransferData(de.getTransferable(), matched);
        if (data == null) {
          return false;
        }
        Class<?> repClass = flavor.getRepresentationClass();
        return repClass == null || repClass.isInstance(data);
      } else {
        return false;
      }
    } else {
      // for non-local java objects
      if (e instanceof DropTargetDragEvent) {
        // For other flavors, support is decided from the offered flavors alone, without reading
        // the data.
        return ((DropTargetDragEvent) e).isDataFlavorSupported(flavor);
      } else if (e instanceof DropTargetDropEvent) {
        return ((DropTargetDropEvent) e).isDataFlavorSupported(flavor);
      } else {
        return false;
      }
    }
  }

  /**
   * Returns the data provided by
   * the event and matching this mode's data flavor - i.e. the mapped data.
   */
  private Object getMappedData(DropTargetEvent e) {
    Map mapping = this.getTransferMap();
    if (mapping == null) {
      return this.fetchTransferData(e);
    } else {
      // The raw transfer data is used as the key. Data without an entry maps to null, as does null
      // data unless the map holds a null key.
      return mapping.get(this.fetchTransferData(e));
    }
  }


  /**
   * Returns the unmapped data provided by
   * the event and matching this mode's data flavor.
   */
  private Object fetchTransferData(DropTargetEvent e) {
    DataFlavor flavor = this.getDataFlavor();

    if (isLocalFlavor(flavor)) {
      if (e instanceof DropTargetDragEvent) {
        DropTargetDragEvent de = (DropTargetDragEvent) e;
        flavor = findMatchingFlavor(de.getCurrentDataFlavors(), flavor);
        // If no offered flavor matches, the configured flavor is tried directly. Any failure
        // becomes null.
        return this.getTransferData(de.getTransferable(), flavor == null ? this.getDataFlavor() : flavor);
      } else if (e instanceof DropTargetDropEvent) {
        DropTargetDropEvent de = (DropTargetDropEvent) e;
        flavor = findMatchingFlavor(de.getCurrentDataFlavors(), flavor);
        return this.getTransferData(de.getTransferable(), flavor == null ? this.getDataFlavor() : flavor);
      }
    } else {
      if (e instanceof DropTargetDragEvent) {
        return this.getTransferData(((DropTargetDragEvent) e).getTransferable(), flavor);
      } else if (e instanceof DropTargetDropEvent) {
        return this.getTransferData(((DropTargetDropEvent) e).getTransferable(), flavor);
      }
    }

    return null;
  }

  /**
   * Gets transfer data of type flavor from transferable.
   * The default implementation catches any exception and turns it into a null value.
   *
   * @param transferable The transferable.
   * @param flavor       The requested type.
   * @return Transfer data of this flavor or <code>null</code>.
   */
  protected Object getTransferData(Transferable transferable, DataFlavor flavor) {
    try {
      return transferable.getTransferData(flavor);
    } catch (Exception e) {
      return null;
    }
  }

  static DataFlavor createLocalFlavor(Class<?> modelClass) {
    try {
      // For example, String.class yields the MIME type
      // "application/x-java-jvm-local-objectref;class=java.lang.String". It is resolved through
      // the model class's own loader.
      return new DataFlavor(
        DataFlavor.javaJVMLocalObjectMimeType + ";class=" + modelClass.getName(),
        null,
        modelClass.getClassLoader());
    } catch (ClassNotFoundException ex) {
      throw new java.lang.IllegalArgumentException("Unsupported class: " + modelClass, ex);
    }
  }


  ToolContext getContextOrDefault() {
    // A detached mode falls back to a child of the default context.
    return this.context != null ? this.context : ToolContext.createChild(this, ToolContext.DEFAULT_CONTEXT, Lookup.EMPTY);
  }

  /**
   * An exact representation class match returns the requested flavor at once. Otherwise, the last
   * offered local flavor whose class is a supertype of the requested class is returned. That is
   * the offered flavor, not the requested one. Returns null when nothing matches.
   */
  private static DataFlavor findMatchingFlavor(DataFlavor[] dfs, DataFlavor flavor) {
    Class<?> flavorClass = flavor.getRepresentationClass();
    if (flavorClass == null) { // find flavor without representation class
      for (DataFlavor df : dfs) {
        if (isLocalFlavor(df) && df.getRepresentationClass() == null) {
          // With no representation class, the requested flavor is returned as soon as any offered
          // local flavor also lacks one.
          return flavor;
        }
      }
    } else {
      // remember best match
      DataFlavor bestFlavor = null;
      for (DataFlavor df : dfs) {
        if (isLocalFlavor(df)) {
          Class<?> c = df.getRepresentationClass();
          if (flavorClass.equals(c)) {
            // first priority
            return flavor;
          } else if (c != null && c.isAssignableFrom(flavorClass)) {
            // second priority
            bestFlavor = df;
          }
        }
      }
      return bestFlavor;
    }
    return null;
  }

  private static boolean isLocalFlavor(DataFlavor f) {
    String mime = f.getMimeType();
    // A prefix test, so a MIME type carrying parameters such as ";class=..." still counts as
    // local.
    return mime != null && mime.startsWith(DataFlavor.javaJVMLocalObjectMimeType);
  }

  /**
   * Optional mapping from the transferred data to the data that is actually dropped.
   */
  public Map getTransferMap() {
    return this.transferMap;
  }

  /**
   * Optional mapping from the transferred data to the data that is actually dropped.
   */
  public void setTransferMap(Map value) {
    this.transferMap = value;
  }

  /**
   * Optional mapping from the transferred data to the data that is actually dropped.
   */
  private Map transferMap;


  /**
   * A delegate DropTargetListener to implement the DropInputMode.
   */
  private static final class DropTargetDelegate implements DropTargetListener {
    private final DropInputMode owner;

    DropTargetDelegate(DropInputMode owner) {
      this.owner = owner;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
      this.owner.handleDragEnter(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
      this.owner.handleDragOver(dtde);
    }

    /**
     * Action changes are not handled here. The next dragOver evaluates the drop cursor again.
     */
    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
      this.owner.handleDragExit(dte);
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
      this.owner.handleDrop(dtde);
    }
  }

}
