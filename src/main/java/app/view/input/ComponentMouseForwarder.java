/*
 * Forwards canvas pointer events to the Swing component that the root TemplateComponentHost shows
 * for the item under the pointer, so that controls inside item templates get real mouse input.
 * After attach, the mode listens for activation changes on its ConcurrencyController and adds its
 * pointer listeners to the canvas once activated. Each event is hit-tested through a
 * LocationProvider and mapped to the deepest child component under the point. A MouseEvent with
 * coordinates translated into that component is then dispatched to it. While such a component is
 * hovered the controller stays locked, so tryBegin returns false. An AncestorWatcher adds and
 * removes a repaint overlay as the canvas joins and leaves a component hierarchy.
 */
package app.view.input;

import app.util.Attributes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import app.binding.ControlFlags;
import app.binding.Binding;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.binding.Node2;
import app.graph.style.node.AbstractLabelStyle;
import app.graph.style.node.AbstractNodeStyle;
import app.graph.style.node.Context;
import app.geometry.Geometry;
import app.geometry.OrientedRectUtils;
import A.A.A.properties.AccessMode;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Stream2;
import app.view.Canvas;
import app.view.KindHolder;
import app.view.PointerEventType;
import app.view.TemplateComponentHost;

public class ComponentMouseForwarder implements InputMode {
    private ToolContext context;
    private ConcurrencyController activeHandler;
    private int state;
    /**
     * Kept in a field because each evaluation of a method reference may create a new object, and
     * removeActivationListener in setHandler needs the same instance that was added.
     */
    private final ChangeListener<EventArgs> stateListener = this::onStateChange;
    private boolean enabled = true;
    private boolean active = true;
    /**
     * The component now receiving forwarded events, or null when none is hovered; while it is
     * non-null the controller is normally locked.
     */
    private Component currentComponent;
    /**
     * Looked up from the canvas in attach; it maps items to their components and is the ancestor
     * at which coordinate translation stops.
     */
    private TemplateComponentHost rootView;
    private AncestorWatcher ancestorWatcher;
    /**
     * One listener instance serves all nine pointer event types, so detachListeners can remove
     * exactly what attachListeners added.
     */
    private ChangeListener<KindHolder> mouseListener;

    public ComponentMouseForwarder() {
        mouseListener = new ChangeListener<KindHolder>() {
            @Override
            public void onChanged(final Object sender, final KindHolder e) {
                onMouseEvent(e);
            }
        };
    }

    @Override
    public final int getPriority() {
        return state;
    }

    /**
     * Only a real change notifies the controller, and only once attached; before that the value is
     * just stored and later reported by getPriority.
     */
    public final void setState(final int value) {
        if (state != value) {
            state = value;
            if (getHandler() != null) {
                getHandler().fireChange();
            }
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The enabled flag is mirrored into the controller's shared mode; setHandler pushes the
     * current value again when a controller is attached later.
     */
    public final void setEnabled(final boolean value) {
        if (enabled != value) {
            enabled = value;
            if (getHandler() != null) {
                getHandler().setSharedMode(enabled);
            }
        }
    }

    @app.properties.Binding(access = AccessMode.HIDDEN)
    @Attributes(required = false, nullable = true)
    public boolean isActive() {
        return active;
    }

    @app.properties.Binding(access = AccessMode.HIDDEN)
    @Attributes(required = false, nullable = true)
    public void setActive(final boolean value) {
        // The active flag drives the controller's mutex; with no controller yet it is applied in
        // setHandler.
        if (active != value) {
            active = value;
            if (activeHandler != null) {
                activeHandler.setMutexEnabled(value);
            }
        }
    }

    @Override
    public boolean tryBegin() {
        // Beginning is refused only while an attached controller is locked, which happens while a
        // component is hovered.
        if (activeHandler == null || !activeHandler.isLocked()) {
            onBegin();
            return true;
        }
        return false;
    }

    @Override
    public void restart() {
        // Dereferences the controller, so it must only be called while attached. The mutex is
        // turned off and on again before onRestart runs; nothing happens when the mutex is off.
        if (getHandler().isMutexEnabled()) {
            getHandler().setMutexEnabled(false);
            getHandler().setMutexEnabled(true);
            onRestart();
        }
    }

    @Override
    public final ToolContext getContext() {
        return context;
    }

    public final Canvas getCanvas() {
        return context != null ? context.getCanvas() : null;
    }

    @app.properties.Binding(access = AccessMode.HIDDEN)
    protected final ConcurrencyController getHandler() {
        return activeHandler;
    }

    @app.properties.Binding(access = AccessMode.HIDDEN)
    private void setHandler(final ConcurrencyController value) {
        // The old controller is released first (mutex off, listener removed) so it stops notifying
        // this mode. The new one then gets the current enabled and active values. Passing null
        // simply detaches.
        if (activeHandler != value) {
            if (activeHandler != null) {
                activeHandler.setMutexEnabled(false);
                activeHandler.removeActivationListener(stateListener);
            }

            activeHandler = value;

            if (activeHandler != null) {
                activeHandler.addActivationListener(stateListener);
                activeHandler.setSharedMode(isEnabled());
                activeHandler.setMutexEnabled(isActive());
            }
        }
    }

    /**
     * On activation the pointer listeners are attached; outside strict mode that ends the call. In
     * strict mode, or on deactivation, detachListeners runs, which also drops any lock held for a
     * hovered component.
     */
    private void onStateChange(final Object sender, final EventArgs e) {
        final boolean strictMode = FeatureFlags.isStrictMode();
        if (activeHandler.isActivated()) {
            attachListeners();
            if (!strictMode) {
                return;
            }
        }
        detachListeners();
    }

    protected void attachListeners() {
        // Requires a context with a canvas, so this may only run between attach and detach.
        final Canvas canvas = getCanvas();
        canvas.addPointerListener(PointerEventType.PRESSED, mouseListener);
        canvas.addPointerListener(PointerEventType.RELEASED, mouseListener);
        canvas.addPointerListener(PointerEventType.MOVED, mouseListener);
        canvas.addPointerListener(PointerEventType.DRAGGED, mouseListener);
        canvas.addPointerListener(PointerEventType.ENTERED, mouseListener);
        canvas.addPointerListener(PointerEventType.EXITED, mouseListener);
        canvas.addPointerListener(PointerEventType.WHEEL_TURNED, mouseListener);
        canvas.addPointerListener(PointerEventType.CLICKED, mouseListener);
        canvas.addPointerListener(PointerEventType.LOST_CAPTURE, mouseListener);
    }

    protected void detachListeners() {
        final Canvas canvas = getCanvas();
        canvas.removePointerListener(PointerEventType.PRESSED, mouseListener);
        canvas.removePointerListener(PointerEventType.RELEASED, mouseListener);
        canvas.removePointerListener(PointerEventType.MOVED, mouseListener);
        canvas.removePointerListener(PointerEventType.DRAGGED, mouseListener);
        canvas.removePointerListener(PointerEventType.ENTERED, mouseListener);
        canvas.removePointerListener(PointerEventType.EXITED, mouseListener);
        canvas.removePointerListener(PointerEventType.WHEEL_TURNED, mouseListener);
        canvas.removePointerListener(PointerEventType.CLICKED, mouseListener);
        canvas.removePointerListener(PointerEventType.LOST_CAPTURE, mouseListener);

        // Releases the lock taken for a hovered component, so removing listeners mid-hover doesn't
        // leave the controller locked.
        if (activeHandler != null && activeHandler.isLocked()) {
            activeHandler.unlock();
        }
    }

    protected void onBegin() {
    }

    protected void onRestart() {
    }

    @Override
    public void attach(final ToolContext toolContext, final ConcurrencyController handler) {
        // The context is set first because getCanvas, used by the listener methods, reads it. The
        // overlay is registered at once, since the canvas may already be showing, and the
        // controller is adopted last.
        context = toolContext;

        final Canvas canvas = toolContext.getCanvas();
        rootView = canvas.lookup(TemplateComponentHost.class);

        ancestorWatcher = new AncestorWatcher(canvas, this);
        canvas.addAncestorListener(ancestorWatcher);
        ancestorWatcher.register();

        setHandler(handler);
    }

    @Override
    public void detach(final ToolContext toolContext) {
        // Teardown runs in reverse: the controller is released while the context is still set, and
        // the context is cleared last.
        setHandler(null);
        toolContext.getCanvas().removeAncestorListener(ancestorWatcher);
        rootView = null;

        ancestorWatcher.unregister();
        ancestorWatcher = null;
        context = null;
    }

    protected void installOverlay(final Canvas canvas) {
        OverlayRepaintManager.install(canvas, this);
    }

    protected void uninstallOverlay(final Canvas canvas) {
        OverlayRepaintManager.uninstall(canvas, this);
    }

    private void onMouseEvent(final KindHolder e) {
        // Forwarding rebuilds events from the underlying AWT MouseEvent, so events without one are
        // dropped.
        if (e.getSourceEvent() == null) {
            return;
        }
        processMouseEvent(e);
    }

    protected void processMouseEvent(final KindHolder e) {
        final boolean traceEnabled = FeatureFlags.isTraceEnabled();
        // When the controller isn't activated, the hovered component is cleared first. With
        // tracing on processing stops there; otherwise hit-testing below still runs.
        if (canProcess(e)) {
            updateHoveredComponent(null, e);
            if (traceEnabled) {
                return;
            }
        }

        final app.geometry.Point location = e.getLocation();
        final EditableItem item = findHandle(location);
        // Only draggable items are searched for a component; any other result is null, which ends
        // the current hover.
        final Component component = isDraggable(item) ? findTargetComponent(location, item) : null;
        if (currentComponent != component) {
            updateHoveredComponent(component, e);
        }

        if (currentComponent != null) {
            // The rebuilt event keeps the original AWT event id, such as MOUSE_PRESSED or
            // MOUSE_WHEEL.
            dispatchMouseEvent(currentComponent, e.getSourceEvent().getID(), e);
        }
    }

    protected boolean canProcess(final KindHolder e) {
        return getHandler() == null || !getHandler().isActivated();
    }

    protected void updateHoveredComponent(final Component hoveredComponent, final KindHolder e) {
        boolean strictMode = FeatureFlags.isStrictMode();
        // A candidate counts only if it has at least one mouse, motion or wheel listener; a
        // component with none never becomes current.
        final boolean hasListeners = hoveredComponent != null && hoveredComponent.getMouseListeners().length + hoveredComponent.getMouseMotionListeners().length + hoveredComponent.getMouseWheelListeners().length > 0;

        // Locked means a component is already current. It gets MOUSE_EXITED; a focused one stays
        // current unless the event is a press. Otherwise the new component takes over, or, without
        // one, the current component is cleared and the lock released.
        if (getHandler().isLocked()) {
            if (currentComponent != null) {
                dispatchMouseEvent(currentComponent, MouseEvent.MOUSE_EXITED, e);
            }

            // a focused component stays current unless a button was pressed
            if (currentComponent != null && currentComponent.isFocusOwner() && e.getType() != PointerEventType.PRESSED) {
                return;
            }

            if (hasListeners) {
                currentComponent = hoveredComponent;
                dispatchMouseEvent(hoveredComponent, MouseEvent.MOUSE_ENTERED, e);
                if (!strictMode) {
                    return;
                }
            }

            currentComponent = null;
            getHandler().unlock();
            if (!strictMode) {
                return;
            }
        }

        // Unlocked case: a new component with listeners takes the lock and receives MOUSE_ENTERED.
        if (hasListeners) {
            getHandler().lock();
            currentComponent = hoveredComponent;
            dispatchMouseEvent(hoveredComponent, MouseEvent.MOUSE_ENTERED, e);
        }
    }

    private void dispatchMouseEvent(final Component component, final int id, final KindHolder e) {
        final MouseEvent sourceEvent = e.getSourceEvent();
        final boolean traceEnabled = FeatureFlags.isTraceEnabled();
        // The new event uses the target component as source and copies time, modifiers, click
        // count and popup flag from the original.
        final Point location = toComponentPoint(component, e.getLocation());
        final boolean dispatchWheel = traceEnabled;

        MouseEvent event;
        final MouseWheelEvent wheelEvent;
        // Wheel events are dispatched as MouseWheelEvent, keeping scroll type, amount and
        // rotation, only with tracing on. Otherwise they continue below as a plain MouseEvent.
        if (sourceEvent instanceof MouseWheelEvent) {
            wheelEvent = (MouseWheelEvent) sourceEvent;
            event = new MouseWheelEvent(component, id, wheelEvent.getWhen(), wheelEvent.getModifiers(), (int) location.getX(), (int) location.getY(), wheelEvent.getClickCount(), wheelEvent.isPopupTrigger(), wheelEvent.getScrollType(), wheelEvent.getScrollAmount(), wheelEvent.getWheelRotation());
            if (dispatchWheel) {
                component.dispatchEvent(event);
                return;
            }
        }

        event = new MouseEvent(component, id, sourceEvent.getWhen(), sourceEvent.getModifiers(), (int) location.getX(), (int) location.getY(), sourceEvent.getClickCount(), sourceEvent.isPopupTrigger(), sourceEvent.getButton());
        component.dispatchEvent(event);
    }

    /**
     * Returns (-1,-1) for a null component or one not below rootView. Otherwise the canvas point
     * goes to view coordinates, minus the top-level child's position, divided by zoom, minus the
     * summed offsets of the component and its ancestors below that child. Example: view point
     * (250,150), top child at (50,50), zoom 2 gives (100,50); a component at (10,20) inside it
     * gets (90,30).
     */
    private Point toComponentPoint(final Component component, final app.geometry.Point location) {
        final boolean strictMode = FeatureFlags.isStrictMode();
        if (component == null) {
            return new Point(-1, -1);
        }

        double offsetX = 0;
        double offsetY = 0;

        Component current;
        Container parent = (current = component).getParent();
        // Outside strict mode this climbs until the parent is rootView, leaving current at
        // rootView's direct child; in strict mode it stops after the first check.
        while (parent != null && parent != rootView) {
            if (!strictMode) {
                offsetX += current.getX();
                offsetY += current.getY();

                current = parent;
                parent = current.getParent();
                if (!strictMode) {
                    continue;
                }
            }
            break;
        }

        if (parent != rootView) {
            return new Point(-1, -1);
        }

        final app.geometry.Point p = getCanvas().toViewCoordinates(location);
        final double dx = p.getX() - current.getX();
        final double dy = p.getY() - current.getY();
        final double cdx = dx / getCanvas().getZoom();
        final double cdy = dy / getCanvas().getZoom();

        return new Point((int) (cdx - offsetX), (int) (cdy - offsetY));
    }

    /**
     * Starts at the item's component and walks down with getComponentAt, subtracting each child's
     * origin from the point, until no child remains or getComponentAt returns the component
     * itself. The deepest component reached is returned; in strict mode the first hit is returned
     * at once.
     */
    private Component findTargetComponent(final app.geometry.Point hit, final EditableItem item) {
        final boolean strictMode = FeatureFlags.isStrictMode();
        Component parent = getComponentFor(item);
        if (parent == null) {
            return null;
        }

        final app.geometry.Point location = computeOffset(parent, item, hit);
        int x = (int) location.getX();
        int y = (int) location.getY();

        Component child = parent.getComponentAt(x, y);
        Component result;
        while (child != null) {
            result = child;
            if (strictMode) {
                return result;
            }
            if (result == parent) {
                break;
            }
            x -= child.getX();
            y -= child.getY();
            parent = child;
            child = parent.getComponentAt(x, y);
            if (strictMode) {
                break;
            }
        }
        return parent;
    }

    protected JComponent getComponentFor(final EditableItem item) {
        return rootView == null ? null : rootView.getComponentFor(item);
    }

    /**
     * Treats the handle position as the component's center, so local = hit - center + half size.
     * Example: hit (105,98), center (100,100), a 40x20 component gives (25,8).
     */
    protected app.geometry.Point computeOffset(final Component parent, final EditableItem item, final app.geometry.Point location) {
        final app.geometry.Point pos = getHandlePosition(item);
        final double dx = location.getX() - pos.getX() + 0.5 * parent.getWidth();
        final double dy = location.getY() - pos.getY() + 0.5 * parent.getHeight();
        return new app.geometry.Point(dx, dy);
    }

    protected app.geometry.Point getHandlePosition(final EditableItem item) {
        if (item instanceof Node2) {
            return Geometry.center(((Node2) item).getPointView());
        } else if (item instanceof Binding) {
            return OrientedRectUtils.getCenterPoint(((Binding) item).getExtent());
        } else if (item instanceof Endpoint2) {
            return ControlFlags.getPortLocation((Endpoint2) item);
        }
        // Item kinds other than the three handled here all map to the origin.
        return app.geometry.Point.ORIGIN;
    }

    protected boolean isDraggable(final EditableItem item) {
        // A Binding also needs an extent whose getSin() is exactly -1.0; items of other kinds
        // never qualify.
        return item instanceof Node2 && ((Node2) item).getNodeStyle() instanceof AbstractNodeStyle ||
                item instanceof Binding && ((Binding) item).getStyle() instanceof Context && ((Binding) item).getExtent().getSin() == -1.0d ||
                item instanceof Endpoint2 && ((Endpoint2) item).getStyle() instanceof AbstractLabelStyle;
    }

    protected EditableItem findHandle(final app.geometry.Point location) {
        final LocationProvider provider = getContext().lookup(LocationProvider.class);
        if (provider == null) {
            return null;
        }

        final Iterable<EditableItem> items = provider.locate(ToolContext.createChild(this, getContext(), Lookup.EMPTY), location);
        // Only the first located item is used; no provider or no hit yields null, which
        // isDraggable rejects.
        return Stream2.firstOrNull(items);
    }

    /**
     * pendingAttach records that the overlay was removed because the canvas left the hierarchy, so
     * ancestorAdded re-installs it only in that case.
     */
    private static final class AncestorWatcher implements AncestorListener {
        private final Canvas component;
        private final ComponentMouseForwarder owner;
        private boolean attached;
        private boolean pendingAttach;

        AncestorWatcher(final Canvas component, final ComponentMouseForwarder owner) {
            this.component = component;
            this.owner = owner;
        }

        @Override
        public void ancestorAdded(final AncestorEvent event) {
            if (pendingAttach) {
                pendingAttach = false;
                register();
            }
        }

        @Override
        public void ancestorRemoved(final AncestorEvent event) {
            if (attached) {
                pendingAttach = true;
                unregister();
            }
        }

        @Override
        public void ancestorMoved(final AncestorEvent event) {
        }

        void register() {
            owner.installOverlay(component);
            attached = true;
        }

        void unregister() {
            attached = false;
            owner.uninstallOverlay(component);
        }
    }
}
