package app.view.input;

import app.util.Attributes;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

import app.binding.Lookup;
import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.EventArgs;
import app.util.Symbol;
import app.view.Canvas;
import app.view.KindHolder;
import app.view.PointerEventType;

/**
 * A base class for all kinds of popup inputModes. It encapsulates the logic for
 * displaying a popup menu in the components of the canvas.
 */
public abstract class PopupMenuInputMode<TPopupMenu> implements InputMode {

    private ToolContext context;
    private ConcurrencyController popupHandler;
    private int mode;
    private boolean enabled = true;
    private boolean keyboardEnabled = true;
    /**
     * Identifies the listener bound to the popup handler's active state; add and remove both
     * create a binding with this symbol, and createChangeBinding rejects any other symbol.
     */
    static final Symbol ACTIVE_CHANGED = Symbol.intern("com.yworks.yfiles.view.input.AbstractPopupMenuInputMode#OnConcurrencyControllerActiveChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
    private TPopupMenu popupMenu;
    /**
     * Last known pointer location, updated on every mouse, hover or canvas notification and used
     * both for the filter test and for placing the menu.
     */
    private Point location = Point.ORIGIN;
    private HitTester2 popupFilter = HitTester2.ALWAYS;

    private Cursor popupCursor = null;
    private boolean popupOpen = true;

    private ListenerChain<PopupEvent> popupListeners;

    /**
     * Gets an integer value that represents the priority of the input mode.
     */
    @Override
    public final int getPriority() {
        return mode;
    }

    /**
     * Sets an integer value that represents the priority of the input mode
     * and refreshes the popup handler.
     */
    public final void setMode(int value) {
        // The handler is refreshed only when the value actually changes.
        if (mode != value) {
            mode = value;
            if (getPopupHandler() != null) {
                getPopupHandler().fireChange();
            }
        }
    }

    /**
     * Gets a value indicating whether this mode is enabled.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this mode is enabled and passes the value on to the popup handler.
     */
    public final void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            if (getPopupHandler() != null) {
                getPopupHandler().setMutexEnabled(enabled);
            }
        }
    }

    @Attributes(nullable = false, required = true)
    public boolean isKeyboardEnabled() {
        return keyboardEnabled;
    }

    @Attributes(nullable = false, required = true)
    public void setKeyboardEnabled(boolean value) {
        // Keyboard enablement is passed to the handler as its active state, not as its enabled
        // flag.
        if (keyboardEnabled != value) {
            keyboardEnabled = value;
            if (popupHandler != null) {
                popupHandler.setSharedMode(keyboardEnabled);
            }
        }
    }

    /**
     * Gets the current {@link ToolContext} of this {@link InputMode}.
     */
    @Override
    public final ToolContext getContext() {
        return context;
    }

    @Nullable
    final Canvas getCanvas() {
        return context != null ? context.getCanvas() : null;
    }

    static ListenerChain<EventArgs> createChangeBinding(PopupMenuInputMode owner, Symbol symbol) {
        return new ListenerChain<EventArgs>(owner, symbol, new ChangeListener<EventArgs>() {
            @Override
            public void onChanged(Object o, EventArgs d) {
                if (symbol == ACTIVE_CHANGED) {
                    owner.onActiveChanged(o, d);
                } else
                    throw new IllegalArgumentException();
            }
        });
    }

    @Nullable
    protected final ConcurrencyController getPopupHandler() {
        return popupHandler;
    }

    /**
     * The old handler is deactivated and unhooked before being replaced, and the new one takes on
     * the current enabled and keyboard flags.
     */
    private final void setPopupHandler(@Nullable ConcurrencyController value) {
        if (popupHandler != value) {
            if (popupHandler != null) {
                popupHandler.setSharedMode(false);
                // Removal uses a newly built binding, so it depends on ListenerChain treating
                // bindings with the same owner and symbol as equal.
                popupHandler.removeActivationListener(createChangeBinding(this, ACTIVE_CHANGED));
            }
            popupHandler = value;
            if (popupHandler != null) {
                popupHandler.addActivationListener(createChangeBinding(this, ACTIVE_CHANGED));
                popupHandler.setMutexEnabled(isEnabled());
                popupHandler.setSharedMode(isKeyboardEnabled());
            }
        }
    }

    private void onActiveChanged(Object sender, EventArgs e) {
        // Assumes a handler is set; this listener is only attached while popupHandler is non-null.
        if (popupHandler.isActivated()) {
            onPopupOpening();
        } else {
            onPopupClosed();
        }
    }

    private ToolContext createInnerContext() {
        return ToolContext.createChild(this, context, Lookup.EMPTY);
    }

    protected void onPopupOpening() {
    }

    /**
     * Called when the popup handler is no longer active.
     */
    protected void onPopupClosed() {
        // Hide the menu if the canvas is currently showing it
        if (popupMenu != null && getCanvas().getComponentPopupMenu() == popupMenu) {
            hideMenu(popupMenu);
        }
        if (popupHandler != null) {
            hidePopup();
            popupHandler.setCursor((Cursor) null);
        }
    }

    protected void onPopupShown() {
    }

    protected void onPopupHidden() {
    }

    public final boolean isPopupOpen() {
        return popupOpen;
    }

    public final void setPopupOpen(boolean value) {
        this.popupOpen = value;
    }

    public final void addPopupListener(@Nonnull ChangeListener<PopupEvent> value) {
        popupListeners = ArrayUtil.add(popupListeners, ListenerChain.of(value));
    }

    public final void removePopupListener(@Nonnull ChangeListener<PopupEvent> value) {
        popupListeners = ArrayUtil.remove(popupListeners, ListenerChain.of(value));
    }

    /**
     * Gets a hit tester that determines whether a popup menu is displayed at a given coordinate.
     */
    @Nullable
    public final HitTester2 getPopupFilter() {
        return popupFilter;
    }

    /**
     * Sets a hit tester that determines whether a popup menu is displayed at a given coordinate.
     */
    public final void setPopupFilter(@Nullable HitTester2 value) {
        popupFilter = value;
    }

    /**
     * Gets the mouse cursor to display when hovering over a location where pop-up menus are available.
     */
    @Nullable
    @Attributes(nullable = false, required = true)
    public final Cursor getPopupCursor() {
        return popupCursor;
    }

    /**
     * Sets the mouse cursor to display when hovering over a location where pop-up menus are available.
     */
    @Attributes(nullable = false, required = true)
    public final void setPopupCursor(@Nullable Cursor value) {
        popupCursor = value;
        if (getPopupHandler() != null && isPopupAllowed()) {
            getPopupHandler().setCursor(popupCursor);
        }
    }

    /**
     * Gets the popup menu, creating it on first use.
     */
    @Nullable
    public final TPopupMenu getPopupMenu() {
        // The menu is created lazily and gets its close listener only once, when first created.
        if (popupMenu == null) {
            popupMenu = createPopupMenu();
            addMenuCloseListener(popupMenu, this::onPopupClosing);
        }
        return popupMenu;
    }

    /**
     * Sets the popup menu.
     *
     * @param value the menu to show.
     */
    public final void setPopupMenu(@Nullable TPopupMenu value) {
        if (popupMenu != null) {
            // Unhooks the close listener from the outgoing menu so that it no longer calls
            // hidePopup on this mode.
            addMenuCloseListener(popupMenu, null);
            hidePopup();
        }
        popupMenu = value;
        if (popupMenu != null) {
            // Takes whether the new menu is empty before its close listener is hooked.
            popupOpen = isMenuEmpty(popupMenu);
            addMenuCloseListener(popupMenu, this::onPopupClosing);
        }
    }

    private void onPopupClosing() {
        hidePopup();
    }

    private void requestPopup(Object sender, PopupRequest request, boolean keyboardEvent) {
        if (context != null && popupHandler != null) {
            PopupSource source = PopupSource.MOUSE;
            if (keyboardEvent) {
                source = PopupSource.KEYBOARD;
            }
            // When keyboard input or the filter does not allow a popup, the request is marked
            // handled and control returns before openPopup is reached.
            if (!isKeyboardEnabled()) {
                request.setHandled(true);
                return;
            }
            if (!isPopupAllowed()) {
                request.setHandled(true);
                return;
            }
            // Only when the event agrees to open and the menu has items is the controller locked
            // while the menu shows, with the request left not handled (the menu is then displayed).
            if (openPopup(getPopupMenu(), location, source) && !isMenuEmpty(popupMenu)) {
                request.setHandled(false);
                if (popupHandler != null && popupHandler.isLockable()) {
                    popupHandler.lock();
                } else {
                    request.setHandled(true);
                    return;
                }
                return;
            }
            request.setHandled(true);
        }
    }

    protected boolean openPopup(@Nonnull TPopupMenu popupMenu, @Nonnull Point location, @Nonnull PopupSource source) {
        if (isPopupOpen()) {
            refreshMenu(popupMenu);
        }
        PopupEvent args = new PopupEvent(createQueryContext(), location, popupMenu, source);
        firePopupEvent(args);
        // Listeners may move the menu location, so the updated location replaces the stored one
        // for later placement.
        this.location = args.getUpdatedLocation();
        // An event handler's result takes precedence; otherwise the menu opens only when it has
        // items.
        return args.isHandled()
                ? args.getHandledResult()
                : !isMenuEmpty(popupMenu);
    }

    protected void firePopupEvent(@Nonnull PopupEvent popupEvent) {
        if (popupListeners != null) {
            popupListeners.onChanged(this, popupEvent);
        }
    }

    /**
     * Creates the context that is passed to popup events.
     */
    @Nonnull
    protected ToolContext createQueryContext() {
        return ToolContext.createWithStyle(this, null);
    }

    /**
     * Creates a new instance without a popup menu.
     */
    protected PopupMenuInputMode() {
        this(null);
    }

    /**
     * Creates a new instance of a popup menu mode.
     */
    protected PopupMenuInputMode(@Nullable TPopupMenu menu) {
        // Key bindings are set up before the menu is assigned, so subclasses overriding
        // createPopupKeyStroke run during construction, before their own fields are initialised.
        initializeKeyBindings();
        setPopupMenu(menu);
    }

    /**
     * Returns an appropriate menu.
     *
     * @return A menu instance.
     */
    @Nonnull
    protected abstract TPopupMenu createPopupMenu();

    @Override
    public void attach(ToolContext context, ConcurrencyController concurrencyController) {
        this.context = context;
        // The same kind of location binding is attached to three pointer events; uninstall removes
        // them in the same form, which relies on equal bindings.
        getCanvas().addPointerListener(PointerEventType.MOVED, createLocationBinding(this, MOUSE_LOCATION_UPDATED));
        getCanvas().addPointerListener(PointerEventType.PRESSED, createLocationBinding(this, MOUSE_LOCATION_UPDATED));
        getCanvas().addPointerListener(PointerEventType.RELEASED, createLocationBinding(this, MOUSE_LOCATION_UPDATED));
        CanvasBindings.attachMap(getCanvas(), inputMap);
        CanvasBindings.attachMap(getCanvas(), actionMap);
        // The handler is attached last, after the context is set, because its setup reads the
        // enabled and keyboard flags.
        setPopupHandler(concurrencyController);
    }

    static final Symbol MOUSE_LOCATION_UPDATED = Symbol.intern("com.yworks.yfiles.view.input.AbstractPopupMenuInputMode#OnMouseLocationUpdated(java.lang.Object,com.yworks.yfiles.view.Mouse2DEventArgs)yWorks.Controls.Mouse2DEventArgs");

    static ListenerChain<KindHolder> createLocationBinding(PopupMenuInputMode owner, Symbol symbol) {
        return new ListenerChain<KindHolder>(owner, symbol, new ChangeListener<KindHolder>() {
            @Override
            public void onChanged(Object o, KindHolder b) {
                if (symbol == MOUSE_LOCATION_UPDATED) {
                    owner.onLocationUpdated(o, b);
                } else
                    throw new IllegalArgumentException();
            }
        });
    }

    private void onLocationUpdated(Object o, KindHolder b) {
        location = b.getLocation();
        if (shouldOpen(b)) {
            onTriggered(o, false);
        }
        updatePopupCursor();
    }

    private boolean isPopupAllowed() {
        return popupFilter == null || popupFilter.accepts(createInnerContext(), location);
    }

    private void updatePopupCursor() {
        if (popupHandler != null) {
            popupHandler.setCursor(isPopupAllowed() ? getPopupCursor() : null);
        }
    }

    @Override
    public void restart() {
        // Turning the handler off and back on closes an open popup while leaving the mode active.
        if (popupHandler != null && popupHandler.isLocked()) {
            popupHandler.setSharedMode(false);
            popupHandler.setSharedMode(true);
            onPopupHidden();
        }
    }

    @Override
    public boolean tryBegin() {
        if (popupMenu != null) {
            hideMenu(popupMenu);
        }
        // The menu is hidden before the blocked check, so a blocked activation still closes it.
        if (popupHandler != null && !popupHandler.isLockable()) {
            return false;
        }
        this.onPopupShown();
        return true;
    }

    @Override
    public void detach(ToolContext context) {
        // The handler is detached first, while the canvas is still reachable; the context is
        // cleared last because getCanvas depends on it.
        setPopupHandler(null);
        getCanvas().removePointerListener(PointerEventType.MOVED, createLocationBinding(this, MOUSE_LOCATION_UPDATED));
        getCanvas().removePointerListener(PointerEventType.PRESSED, createLocationBinding(this, MOUSE_LOCATION_UPDATED));
        getCanvas().removePointerListener(PointerEventType.RELEASED, createLocationBinding(this, MOUSE_LOCATION_UPDATED));
        CanvasBindings.detachMap(getCanvas(), actionMap);
        CanvasBindings.detachMap(getCanvas(), inputMap);
        this.context = null;
    }

    private void hidePopup() {
        if (popupHandler != null) {
            popupHandler.unlock();
        }
    }

    /**
     * Determines whether the popup menu should be opened in reaction to {@code b}.
     */
    protected boolean shouldOpen(KindHolder b) {
        return b.isPrecise();
    }

    protected abstract void displayMenu(TPopupMenu menu, Point location);

    protected abstract void hideMenu(TPopupMenu menu);

    protected abstract void refreshMenu(TPopupMenu menu);

    protected abstract boolean isMenuEmpty(TPopupMenu menu);

    protected abstract void addMenuCloseListener(TPopupMenu menu, Runnable listener);

    private void onTriggered(Object sender, boolean evoked) {
        PopupRequest request = new PopupRequest();
        requestPopup(sender, request, evoked);
        // Displays the menu only if the request was not handled and a menu exists; the position is
        // adjusted by the canvas first.
        if (!request.isHandled() && popupMenu != null) {
            Point menuLocation = getCanvas().toViewCoordinates(location);

            displayMenu(popupMenu, menuLocation);
        }
    }

    private final class PopupAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            onTriggered(e.getSource(), true);
        }
    }

    private InputMap inputMap = new InputMap();
    private ActionMap actionMap = new ActionMap();

    /**
     * Creates the default keystroke to trigger the mode.
     *
     * The default is the Menu key (using {@link KeyEvent#VK_CONTEXT_MENU}).
     * @return The default the keystroke to trigger the mode.
     */
    protected KeyStroke createPopupKeyStroke() {
      return KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0);
    }

    /**
     * Binds the popup keystroke, if there is one, to the action that opens the popup menu.
     */
    protected void initializeKeyBindings() {
      // A private key object links the input map entry to the action map entry, so it cannot clash
      // with other bindings.
      final Object actionKey = new Object();
      KeyStroke actionKeyStroke = createPopupKeyStroke();
      // A subclass can return null from createPopupKeyStroke to leave the mode without a keyboard
      // trigger.
      if (actionKeyStroke != null) {
        inputMap.put(
                actionKeyStroke,
                actionKey);
        actionMap.put(actionKey, new PopupAction());
      }
    }

}
