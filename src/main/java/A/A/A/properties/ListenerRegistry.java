package A.A.A.properties;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;

import javax.annotation.Nonnull;

/**
 * Central hub for {@link GraphEvent} listener chains. Maintains one
 * {@link ChangeListener.ListenerChain chain} per event category and provides add/remove/notify operations.
 */
class ListenerRegistry implements ReadEventHub {

    /**
     * Each chain stays null until its first listener is added, so every notify method checks for
     * null before dispatching.
     */
    private ChangeListener.ListenerChain<GraphEvent> dragListeners;
    private ChangeListener.ListenerChain<GraphEvent> moveListeners;
    private ChangeListener.ListenerChain<GraphEvent> resizeListeners;
    private ChangeListener.ListenerChain<GraphEvent> boundsListeners;
    private ChangeListener.ListenerChain<GraphEvent> selectionListeners;
    private ChangeListener.ListenerChain<GraphEvent> labelListeners;
    private ChangeListener.ListenerChain<GraphEvent> portListeners;
    private ChangeListener.ListenerChain<GraphEvent> bendListeners;
    private ChangeListener.ListenerChain<GraphEvent> edgeListeners;
    private ChangeListener.ListenerChain<GraphEvent> nodeListeners;
    private ChangeListener.ListenerChain<GraphEvent> groupListeners;
    private ChangeListener.ListenerChain<GraphEvent> stateListeners;
    private ChangeListener.ListenerChain<GraphEvent> viewportListeners;
    private ChangeListener.ListenerChain<GraphEvent> clickListeners;
    private ChangeListener.ListenerChain<GraphEvent> hoverListeners;
    private ChangeListener.ListenerChain<GraphEvent> focusListeners;

    /**
     * Registers {@code listener} to be invoked whenever an element is dragged.
     */
    @Override
    public final void addDragListener(@Nonnull ChangeListener<GraphEvent> listener) {
        // The chain field is replaced by the result of ArrayUtil.add, so this registry always
        // reads the current chain.
        this.dragListeners = ArrayUtil.add(this.dragListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered drag listener.
     */
    @Override
    public final void removeDragListener(@Nonnull ChangeListener<GraphEvent> listener) {
        // Removal builds a new chain wrapper for the listener, so it finds the registered entry
        // only if ArrayUtil.remove matches by equality rather than by identity.
        this.dragListeners = ArrayUtil.remove(this.dragListeners, ListenerChain.of(listener));
    }

    /**
     * Registers {@code listener} for move notifications.
     */
    @Override
    public final void addMoveListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.moveListeners = ArrayUtil.add(this.moveListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered move listener.
     */
    @Override
    public final void removeMoveListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.moveListeners = ArrayUtil.remove(this.moveListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a move event to all registered listeners.
     */
    public final void notifyMove(Object sender, GraphEvent event) {
        // Nothing happens when no move listener has ever been added.
        if (this.moveListeners != null) {
            this.moveListeners.onChanged(sender, event);
        }
    }

    /**
     * Forwards a drag event to all registered drag listeners.
     */
    public final void notifyDrag(Object sender, GraphEvent event) {
        // Nothing happens when no drag listener has ever been added.
        if (this.dragListeners != null) {
            this.dragListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for resize notifications.
     */
    @Override
    public final void addResizeListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.resizeListeners = ArrayUtil.add(this.resizeListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered resize listener.
     */
    @Override
    public final void removeResizeListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.resizeListeners = ArrayUtil.remove(this.resizeListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a resize event to all registered resize listeners.
     */
    public final void notifyResize(Object sender, GraphEvent event) {
        // Nothing happens when no resize listener has ever been added.
        if (this.resizeListeners != null) {
            this.resizeListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for bounds-change notifications.
     */
    @Override
    public final void addBoundsListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.boundsListeners = ArrayUtil.add(this.boundsListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered bounds listener.
     */
    @Override
    public final void removeBoundsListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.boundsListeners = ArrayUtil.remove(this.boundsListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a bounds event to all registered bounds listeners.
     */
    public final void notifyBounds(Object sender, GraphEvent event) {
        // Nothing happens when no bounds listener has ever been added.
        if (this.boundsListeners != null) {
            this.boundsListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for selection notifications.
     */
    @Override
    public final void addSelectionListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.selectionListeners = ArrayUtil.add(this.selectionListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered selection listener.
     */
    @Override
    public final void removeSelectionListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.selectionListeners = ArrayUtil.remove(this.selectionListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a selection event to all registered selection listeners.
     */
    public final void notifySelection(Object sender, GraphEvent event) {
        // Nothing happens when no selection listener has ever been added.
        if (this.selectionListeners != null) {
            this.selectionListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for label-change notifications.
     */
    @Override
    public final void addLabelListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.labelListeners = ArrayUtil.add(this.labelListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered label listener.
     */
    @Override
    public final void removeLabelListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.labelListeners = ArrayUtil.remove(this.labelListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a label event to all registered label listeners.
     */
    public final void notifyLabel(Object sender, GraphEvent event) {
        // Nothing happens when no label listener has ever been added.
        if (this.labelListeners != null) {
            this.labelListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for port-change notifications.
     */
    @Override
    public final void addPortListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.portListeners = ArrayUtil.add(this.portListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered port listener.
     */
    @Override
    public final void removePortListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.portListeners = ArrayUtil.remove(this.portListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a port event to all registered port listeners.
     */
    public final void notifyPort(Object sender, GraphEvent event) {
        // Nothing happens when no port listener has ever been added.
        if (this.portListeners != null) {
            this.portListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for bend-change notifications.
     */
    @Override
    public final void addBendListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.bendListeners = ArrayUtil.add(this.bendListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered bend listener.
     */
    @Override
    public final void removeBendListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.bendListeners = ArrayUtil.remove(this.bendListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a bend event to all registered bend listeners.
     */
    public final void notifyBend(Object sender, GraphEvent event) {
        // Nothing happens when no bend listener has ever been added.
        if (this.bendListeners != null) {
            this.bendListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for edge-change notifications.
     */
    @Override
    public final void addEdgeListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.edgeListeners = ArrayUtil.add(this.edgeListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered edge listener.
     */
    @Override
    public final void removeEdgeListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.edgeListeners = ArrayUtil.remove(this.edgeListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards an edge event to all registered edge listeners.
     */
    public final void notifyEdge(Object sender, GraphEvent event) {
        // Nothing happens when no edge listener has ever been added.
        if (this.edgeListeners != null) {
            this.edgeListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for node-change notifications.
     */
    @Override
    public final void addNodeListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.nodeListeners = ArrayUtil.add(this.nodeListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered node listener.
     */
    @Override
    public final void removeNodeListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.nodeListeners = ArrayUtil.remove(this.nodeListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a node event to all registered node listeners.
     */
    public final void notifyNode(Object sender, GraphEvent event) {
        // Nothing happens when no node listener has ever been added.
        if (this.nodeListeners != null) {
            this.nodeListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for group-node changes.
     */
    @Override
    public final void addGroupListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.groupListeners = ArrayUtil.add(this.groupListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered group listener.
     */
    @Override
    public final void removeGroupListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.groupListeners = ArrayUtil.remove(this.groupListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a group event to all registered group listeners.
     */
    public final void notifyGroup(Object sender, GraphEvent event) {
        // Nothing happens when no group listener has ever been added.
        if (this.groupListeners != null) {
            this.groupListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for state changes.
     */
    @Override
    public final void addStateListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.stateListeners = ArrayUtil.add(this.stateListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered state listener.
     */
    @Override
    public final void removeStateListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.stateListeners = ArrayUtil.remove(this.stateListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a state event to all registered state listeners.
     */
    public final void notifyState(Object sender, GraphEvent event) {
        // Nothing happens when no state listener has ever been added.
        if (this.stateListeners != null) {
            this.stateListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for viewport changes.
     */
    @Override
    public final void addViewportListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.viewportListeners = ArrayUtil.add(this.viewportListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered viewport listener.
     */
    @Override
    public final void removeViewportListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.viewportListeners = ArrayUtil.remove(this.viewportListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a viewport event to all registered viewport listeners.
     */
    public final void notifyViewport(Object sender, GraphEvent event) {
        // Nothing happens when no viewport listener has ever been added.
        if (this.viewportListeners != null) {
            this.viewportListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for click notifications.
     */
    @Override
    public final void addClickListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.clickListeners = ArrayUtil.add(this.clickListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered click listener.
     */
    @Override
    public final void removeClickListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.clickListeners = ArrayUtil.remove(this.clickListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a click event to all registered click listeners.
     */
    public final void notifyClick(Object sender, GraphEvent event) {
        // Nothing happens when no click listener has ever been added.
        if (this.clickListeners != null) {
            this.clickListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for hover notifications.
     */
    @Override
    public final void addHoverListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.hoverListeners = ArrayUtil.add(this.hoverListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered hover listener.
     */
    @Override
    public final void removeHoverListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.hoverListeners = ArrayUtil.remove(this.hoverListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a hover event to all registered hover listeners.
     */
    public final void notifyHover(Object sender, GraphEvent event) {
        // Nothing happens when no hover listener has ever been added.
        if (this.hoverListeners != null) {
            this.hoverListeners.onChanged(sender, event);
        }
    }

    /**
     * Registers {@code listener} for focus notifications.
     */
    @Override
    public final void addFocusListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.focusListeners = ArrayUtil.add(this.focusListeners, ListenerChain.of(listener));
    }

    /**
     * Removes a previously registered focus listener.
     */
    @Override
    public final void removeFocusListener(@Nonnull ChangeListener<GraphEvent> listener) {
        this.focusListeners = ArrayUtil.remove(this.focusListeners, ListenerChain.of(listener));
    }

    /**
     * Forwards a focus event to all registered focus listeners.
     */
    public final void notifyFocus(Object sender, GraphEvent event) {
        // Nothing happens when no focus listener has ever been added.
        if (this.focusListeners != null) {
            this.focusListeners.onChanged(sender, event);
        }
    }
}
