package app.view.input;

import app.binding.Lookup;
import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Attributes;
import app.util.Symbol;
import app.view.Canvas;
import app.view.KindHolder;
import app.view.PointerEventType;
import java.awt.Cursor;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Input mode that raises hover events for the pointer location on the canvas
 * and shows a hover cursor while its concurrency controller is active.
 */
@Attributes(nullable = false,required = true,deprecated = false)
public class MouseHoverInputMode implements InputMode {
  private ToolContext context;
  private ConcurrencyController currentHandler;
  private int hoverTimeout;
  private boolean enabled = true;
  private boolean hoverEnabled = true;
  static final Symbol CONCURRENCY_CHANGED_KEY = Symbol.intern("com.yworks.yfiles.view.input.MouseHoverInputMode#OnConcurrencyControllerActiveChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
  private HitTester2 hitTester = null;
  private Cursor hoverCursor = null;
  private ChangeListener.ListenerChain<PendingOperation> hoverListeners;
private Point lastLocation = Point.ORIGIN;
  /**
   * Works on a copy of the event location. Events already done, or rejected by the hit tester, are
   * skipped. onHover gets a fresh operation, and its label and done state are copied back to the
   * canvas event.
   */
  private ChangeListener<PendingOperation> hoverItemListener = new ChangeListener<PendingOperation>() {
    @Override
    public void onChanged(Object sender, PendingOperation evt) {
      Point p = evt.getLocation().clone();
      if (!evt.isDone() && (hitTester == null || hitTester.accepts(getHitTestContext(), p))) {
        PendingOperation e = new PendingOperation(createHitTestContext(), p);
        onHover(e);
        evt.setLabel(e.getLabel());
        evt.setDone(e.isDone());
      }
    }
  };

  /**
   * One listener serves every pointer kind. Moved, entered and dragged may show the hover cursor;
   * every other kind clears it. Nothing happens unless the controller is active.
   */
  private final ChangeListener<KindHolder> cursorUpdater = 
    (sender, e) -> {
      boolean disposable = FeatureFlags.isDeferred();
      ConcurrencyController controller = getCurrentHandler();
      if (controller == null || !controller.isActivated()) {
        return;
      }
      PointerEventType kind = e.getType();
      // The position is stored for every kind, so isCursorAllowed and setHoverCursor test the
      // latest pointer position.
      lastLocation = e.getLocation();
      if (kind == PointerEventType.MOVED || kind == PointerEventType.ENTERED || kind == PointerEventType.DRAGGED) {
        Cursor hoverCursor = getHoverCursor();
        if (hoverCursor != null) {
          controller.setCursor(isCursorAllowed() ? hoverCursor : null);
        }
        if (!disposable) {
          return;
        }
      }
      controller.setCursor((Cursor)null);
    };

  @Override
  public final int getPriority() {
    return this.hoverTimeout;
  }

  /**
   * Sets the value and notifies the current concurrency controller when it changes.
   */
  public final void setHoverTimeout(int value) {
    // The controller is notified only when the value differs.
    if (hoverTimeout != value) {
      this.hoverTimeout = value;
      if (getCurrentHandler() != null) {
        getCurrentHandler().fireChange();
      }
    }
  }

  /**
   * Specifies whether the mouse hover input mode is enabled.
   * 
   * @default <code>true</code>
   */
  public final boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Specifies whether the mouse hover input mode is enabled.
   * 
   * @default <code>true</code>
   */
  public final void setEnabled(boolean value) {
    // enabled is mirrored into the controller's shared mode.
    if (enabled != value) {
      this.enabled = value;
      if (getCurrentHandler() != null) {
        getCurrentHandler().setSharedMode(enabled);
      }
    }
  }

  /**
   * Whether the mutex of the current concurrency controller is enabled.
   * 
   * @default <code>true</code>
   */
  @Attributes(nullable = false,required = true)
  public boolean isHoverEnabled() {
    return this.hoverEnabled;
  }

  /**
   * Whether the mutex of the current concurrency controller is enabled.
   * 
   * @default <code>true</code>
   */
  @Attributes(nullable = false,required = true)
  public void setHoverEnabled(boolean value) {
    // hoverEnabled is mirrored into the controller's mutex.
    if (hoverEnabled != value) {
      hoverEnabled = value;
      if (currentHandler != null) {
        currentHandler.setMutexEnabled(value);
      }
    }
  }

  @Override
  public boolean tryBegin() {
    // Refuses only while the controller is locked. Without a controller it always begins.
    if (currentHandler != null && currentHandler.isLocked()) {
      return false;
    }
    onEnabledChanged();
    return true;
  }

  @Override
  public void restart() {
    // Needs an attached controller. Toggling the mutex off and on only happens while it is
    // enabled.
    if (getCurrentHandler().isMutexEnabled()) {
      getCurrentHandler().setMutexEnabled(false);
      getCurrentHandler().setMutexEnabled(true);
      onHoverCursorChanged();
    }
  }

  /**
   * Returns the context of this instance.
   * @return The current input context; <code>null</code> until {@link #attach(ToolContext, ConcurrencyController)} is called.
   */
  @Override
  public final ToolContext getContext() {
    return context;
  }

  /**
   * Returns the canvas of the current context.
   * @return The current canvas or <code>null</code> if the mode has no context.
   */
  @Nullable
  final Canvas getCanvasContext() {
    return context != null ? context.getCanvas() : null;
  }

  /**
   * Only CONCURRENCY_CHANGED_KEY is accepted; any other key throws when the event fires.
   */
  static ChangeListener.ListenerChain<EventArgs> createConcurrencyListener(final MouseHoverInputMode owner, final Symbol key) {
    return new ChangeListener.ListenerChain<EventArgs>(owner, key, new ChangeListener<EventArgs>() {
      @Override
      public void onChanged(Object a, EventArgs b) {
        $switch:
        {
          {
            if (key == CONCURRENCY_CHANGED_KEY) {
              owner.onConcurrencyChanged(a, b);
              break $switch;
            }
          }
          throw new IllegalArgumentException();
        }
      }
    });
  }

  @Nullable
  protected final ConcurrencyController getCurrentHandler() {
    return currentHandler;
  }

  private final void setCurrentHandler(@Nullable ConcurrencyController value) {
    // The old controller drops its mutex and its activation listener before the switch. The new
    // one is given this mode's enabled and hoverEnabled values so both agree.
    if (currentHandler != value) {
      if (currentHandler != null) {
        currentHandler.setMutexEnabled(false);
        currentHandler.removeActivationListener(createConcurrencyListener(this, CONCURRENCY_CHANGED_KEY));
      }
      currentHandler = value;
      if (currentHandler != null) {
        currentHandler.addActivationListener(createConcurrencyListener(this, CONCURRENCY_CHANGED_KEY));
        currentHandler.setSharedMode(isEnabled());
        currentHandler.setMutexEnabled(isHoverEnabled());
      }
    }
  }

  private void onConcurrencyChanged(Object sender, EventArgs e) {
    boolean disposable = FeatureFlags.isDeferred();
    // This listener is registered only while a controller is set, so currentHandler is not null
    // here.
    if (currentHandler.isActivated()) {
      onHoverStart();
      if (!disposable) {
        return;
      }
    }
    onHoverStop();
  }

  private ToolContext getHitTestContext() {
    // Hit tests run in a child of this mode's context with an empty lookup.
    return ToolContext.createChild(this, context, Lookup.EMPTY);
  }

  /**
   * Called when the concurrency controller becomes active.
   */
  protected void onHoverStart() {
  }

  /**
   * Called when the concurrency controller becomes inactive.
   */
  protected void onHoverStop() {
    // Releases a held lock before clearing the cursor. The cursor reset expects a controller to be
    // set.
    if (currentHandler != null && currentHandler.isLocked()) {
      currentHandler.unlock();
    }
    getCurrentHandler().setCursor((Cursor)null);
  }

  /**
   * Called by {@link #tryBegin()} before it returns <code>true</code>.
   */
  protected void onEnabledChanged() {
  }

  /**
   * Called by {@link #restart()} after the mutex has been re-enabled.
   */
  protected void onHoverCursorChanged() {
  }

  /**
   * Initializes a new instance of the {@link MouseHoverInputMode} class.
   */
  public MouseHoverInputMode() {
    this(null);
  }

  /**
   * Initializes a new instance of the {@link MouseHoverInputMode} class.
   * @param hoverListener A hover listener to register, or <code>null</code>.
   */
  public MouseHoverInputMode(@Nullable ChangeListener<PendingOperation> hoverListener) {
    if (hoverListener != null) {
      addHoverListener(hoverListener);
    }
  }

  /**
   * Decides at which locations hover events are raised and the hover cursor is shown;
   * <code>null</code> accepts every location.
   */
  @Nullable
  public final HitTester2 getHitTester() {
    return hitTester;
  }

  /**
   * Decides at which locations hover events are raised and the hover cursor is shown;
   * <code>null</code> accepts every location.
   */
  public final void setHitTester(@Nullable HitTester2 value) {
    hitTester = value;
  }

  private boolean isCursorAllowed() {
    // lastLocation is the origin until the first pointer event arrives.
    return hitTester == null || hitTester.accepts(getHitTestContext(), lastLocation);
  }

  /**
   * The {@link Cursor} that is shown while hovering.
   */
  @Nullable
  @Attributes(nullable = false,required = true)
  public final Cursor getHoverCursor() {
    return hoverCursor;
  }

  /**
   * The {@link Cursor} that is shown while hovering.
   */
  @Attributes(nullable = false,required = true)
  public final void setHoverCursor(@Nullable Cursor value) {
    if (hoverCursor != value) {
      hoverCursor = value;
      if (getCurrentHandler() != null) {
        // The cursor is applied immediately if the last pointer position is accepted, whether or
        // not the controller is active.
        if (isCursorAllowed()) {
          getCurrentHandler().setCursor(hoverCursor);
        }
      }
    }
  }

  /**
   * Notifies the registered hover listeners.
   * @param evt The event data.
   */
  protected void onHover(@Nonnull PendingOperation evt) {
    if (hoverListeners != null) {
      hoverListeners.onChanged(this, evt);
    }
  }

  /**
   * Creates the context that is passed along with a hover event.
   * @return A new context for the current hover position.
   */
  @Nonnull
  protected ToolContext createHitTestContext() {
    // Unlike hit tests, this context has no parent and no lookup.
    return ToolContext.createWithStyle(this, (Lookup)null);
  }

  /**
   * Adds a listener for hover events.
   */
  public final void addHoverListener(@Nonnull ChangeListener<PendingOperation> e) {
    this.hoverListeners = ArrayUtil.add(this.hoverListeners, ChangeListener.ListenerChain.of(e));
  }

  /**
   * Removes a listener for hover events.
   */
  public final void removeHoverListener(@Nonnull ChangeListener<PendingOperation> e) {
    this.hoverListeners = ArrayUtil.remove(this.hoverListeners, ChangeListener.ListenerChain.of(e));
  }

  /**
   * Initializes this input mode.
   */
  @Override
  public void attach(ToolContext context, ConcurrencyController controller) {
    // The context must be set first because getCanvasContext reads it. The context must supply a
    // canvas.
    this.context = context;
    Canvas c = this.getCanvasContext();
    c.addHoverItemListener(hoverItemListener);
    c.addPointerListener(PointerEventType.MOVED, this.cursorUpdater);
    c.addPointerListener(PointerEventType.ENTERED, this.cursorUpdater);
    c.addPointerListener(PointerEventType.DRAGGED, this.cursorUpdater);
    c.addPointerListener(PointerEventType.EXITED, this.cursorUpdater);
    c.addPointerListener(PointerEventType.WHEEL_TURNED, this.cursorUpdater);
    c.addPointerListener(PointerEventType.RELEASED, this.cursorUpdater);
    c.addPointerListener(PointerEventType.LOST_CAPTURE, this.cursorUpdater);
    // The controller is set last so that the pointer listeners are in place when it becomes
    // current.
    setCurrentHandler(controller);
  }

  @Override
  public void detach(ToolContext context) {
    // The controller is released first, and the context is cleared last because getCanvasContext
    // still needs it.
    setCurrentHandler((ConcurrencyController)null);
    Canvas c = this.getCanvasContext();
    c.removeHoverItemListener(hoverItemListener);
    c.removePointerListener(PointerEventType.ENTERED, this.cursorUpdater);
    c.removePointerListener(PointerEventType.MOVED, this.cursorUpdater);
    c.removePointerListener(PointerEventType.DRAGGED, this.cursorUpdater);
    c.removePointerListener(PointerEventType.EXITED, this.cursorUpdater);
    c.removePointerListener(PointerEventType.WHEEL_TURNED, this.cursorUpdater);
    c.removePointerListener(PointerEventType.RELEASED, this.cursorUpdater);
    c.removePointerListener(PointerEventType.LOST_CAPTURE, this.cursorUpdater);
    this.context = null;
  }
}
