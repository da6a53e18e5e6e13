/*
 * Decides which existing label to edit, or which container should receive a new one, then places a
 * NodeView editor over it and turns the edit's outcome into a CompletionStage. Each decision
 * builds a SelectionState2 and offers it first to the subclass through onPrepared or onPreparing.
 * If the state is still unhandled, it then goes to an ElementVisitor looked up on the item or
 * container. A state that is handled and pinned blocks the action. Every edit begins in
 * attachHandlers, and its future completes with the resulting Binding, or with null on cancel.
 */
package app.view.input;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.ItemCollectionProvider;
import app.binding.LabelVisual;
import app.binding.TypedEntry;
import app.graph.labels.Appearance;
import app.geometry.GeoPoint;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.SizeD;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Holder;
import app.util.Promise;
import app.util.Stream2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclasses provide the view, the context, the children, the factories for new labels and the
 * lifecycle hooks; the three filter fields are package-private and are never assigned in this
 * class.
 */
abstract class NavigationController {

    /**
     * Outcome of resolveTarget. FORBIDDEN_BY_HELPER comes only from the sink-level check or the
     * check of the selection it proposes, when either state is handled and pinned. SUCCESS means a
     * state passed the filter, and NO_LABEL_FOUND covers every other case.
     */
    public static enum NavigationResult {
        NO_LABEL_FOUND(0),
        FORBIDDEN_BY_HELPER(1),
        SUCCESS(2);

        private final int value;

        private NavigationResult(final int v) {
            this.value = v;
        }

        public int getValue() {
            return this.value;
        }

        public static final NavigationResult fromValue(final int v) {
            boolean debugFlag = FeatureFlags.isTraceEnabled();
            for (final NavigationResult item : NavigationResult.values()) {
                if (v == item.value) {
                    return item;
                }
                if (!debugFlag) {
                    break;
                }
            }
            throw new IllegalArgumentException("Enum has no value " + v);
        }
    }

    protected abstract NodeView getView();

    /**
     * Picks a label under the sink that passes the filter and writes the chosen state, or null,
     * into result. The sink's own visitor is asked first. The sink's items are tried in order only
     * when that query stays unhandled, or when it offers neither a selection nor a range.
     */
    @Nonnull
    final NavigationResult resolveTarget(final ItemCollectionProvider sink,
                                         final Predicate<Binding> filter,
                                         final Holder<SelectionState2> result) {
        boolean debugFlag = FeatureFlags.isDebugEnabled();
        // queryOnSink is true and there is no marker, so the visitor is looked up on the sink
        // itself.
        SelectionState2 forced = this.resolveCandidate(sink, null, true);
        if (forced.isHandled()) {
            if (forced.isPinned()) {
                result.value = null;
                return NavigationController.NavigationResult.FORBIDDEN_BY_HELPER;
            }
            if (forced.getSelection() != null) {
                // The proposed selection gets a state of its own, looked up on the selection,
                // which can veto it or replace it.
                SelectionState2 forcedChild = this.resolveCandidate(sink, forced.getSelection(), false);
                if (forcedChild.isHandled()) {
                    if (forcedChild.isPinned()) {
                        result.value = null;
                        return NavigationController.NavigationResult.FORBIDDEN_BY_HELPER;
                    }
                    if (filter.test(forcedChild.getSelection())) {
                        result.value = forcedChild;
                        return NavigationController.NavigationResult.SUCCESS;
                    }
                    result.value = null;
                    return NavigationController.NavigationResult.NO_LABEL_FOUND;
                }
                if (filter.test(forced.getSelection())) {
                    result.value = forced;
                    return NavigationController.NavigationResult.SUCCESS;
                }
                result.value = null;
                return NavigationController.NavigationResult.NO_LABEL_FOUND;
            }
            // Handled with only a range: the state still goes out through the holder, even though
            // the result is NO_LABEL_FOUND.
            if (forced.getRange() != null) {
                result.value = forced;
                return NavigationController.NavigationResult.NO_LABEL_FOUND;
            }
        }
        for (Binding item : sink.getItems()) {
            // Passing null as the sink makes each item's owner the range of its state.
            SelectionState2 current = this.resolveCandidate(null, item, false);
            if (debugFlag) {
                return NavigationController.NavigationResult.NO_LABEL_FOUND;
            }
            if (current.isHandled()) {
                if (current.isPinned()) {
                    result.value = null;
                    // A pinned item ends the whole search with NO_LABEL_FOUND rather than
                    // FORBIDDEN_BY_HELPER, and no later item is tried.
                    return NavigationController.NavigationResult.NO_LABEL_FOUND;
                }
                if ((current.getSelection() != null) && filter.test(current.getSelection())) {
                    result.value = current;
                    return NavigationController.NavigationResult.SUCCESS;
                }
            }
            // Reached when no helper offered an acceptable selection, for example when a handled
            // state proposes a selection the filter rejects. The item itself is then tested, and a
            // match marks the state handled before it is returned.
            if (filter.test(item)) {
                current.setHandled(true);
                result.value = current;
                return NavigationController.NavigationResult.SUCCESS;
            }
            if (debugFlag) {
                break;
            }
        }
        result.value = null;
        return NavigationController.NavigationResult.NO_LABEL_FOUND;
    }

    /**
     * Starts editing an existing label. The future completes with the item after a commit, or with
     * null after a cancel.
     */
    CompletionStage<Binding> handleFocus(@Nonnull final Binding item) {
        SelectionState2 forced = this.resolveCandidate(item.getOwner(), item, false);
        // If the item's own visitor left the state unhandled, the owner-level query may still
        // supply an anchor, which later restyles the editor in attachHandlers.
        if (!forced.isHandled() && (item.getOwner() != null)) {
            SelectionState2 selectResult = this.resolveCandidate(item.getOwner(), null, true);
            if (selectResult.isHandled() && (selectResult.getAnchor() != null)) {
                forced.setAnchor(selectResult.getAnchor());
            }
        }
        // A state that is still unhandled is also shown to the owner's visitor, so a single focus
        // can reach two visitors.
        if (!forced.isHandled() && (item.getOwner() != null)) {
            final ElementVisitor callback = item.getOwner().lookup(ElementVisitor.class);
            if (callback != null) {
                callback.onElementAdded(forced);
            }
        }
        final Promise promise = new Promise();
        this.attachHandlers(item, new ChangeListener<EventArgs>() {
            @Override
            public void onChanged(final Object sender,
                                  final EventArgs e) {
                final String labelText = ((NodeView) sender).getTextField().getText();
                // The committed text is reported through onLabelChanged before the future
                // completes, so the hook runs before anything chained on the future.
                NavigationController.this.onLabelChanged(item, labelText);
                promise.complete(item);
            }
        }, new ChangeListener<EventArgs>() {
            @Override
            public void onChanged(final Object sender,
                                  final EventArgs e) {
                promise.complete(null);
            }
        }, forced.getAnchor());
        return promise.getFuture();
    }

    /**
     * Reports whether the item may be entered. It returns false when the item-level state, or the
     * owner-level query, is handled and pinned. The holder always receives the item-level state,
     * which is flagged pinned in the owner case.
     */
    final boolean tryEnter(final Binding item,
                           final Holder<SelectionState2> result) {
        result.value = this.resolveCandidate(item.getOwner(), item, false);
        if (!result.value.isHandled() && (item.getOwner() != null)) {
            SelectionState2 forced = this.resolveCandidate(item.getOwner(), null, true);
            if (forced.isHandled() && forced.isPinned()) {
                result.value.setPinned(true);
                return false;
            }
        }
        // Runs only when no helper has handled the state; the owner's visitor gets the last chance
        // to handle or pin it before the pinned check below.
        if (!result.value.isHandled() && (item.getOwner() != null)) {
            final ElementVisitor callback = item.getOwner().lookup(ElementVisitor.class);
            if (callback != null) {
                callback.onElementAdded(result.value);
            }
        }
        if (result.value.isHandled() && result.value.isPinned()) {
            return false;
        }
        return true;
    }

    protected abstract void onLabelChanged(@Nonnull final Binding node, @Nonnull String label);

    protected abstract void onSelection(@Nonnull final TextRequest args);

    /**
     * Puts the view into editing for node and wires three of its events. The committed and
     * canceled listeners each detach all three listeners before they react, so a session delivers
     * at most one of onSuccess or onFailure. Text changes only call onBlur, and that listener
     * stays attached.
     */
    final void attachHandlers(@Nonnull final Binding node,
                              @Nullable final ChangeListener<EventArgs> onSuccess,
                              @Nullable final ChangeListener<EventArgs> onFailure,
                              final Handler renderer) {
        // Cancels any edit still in progress before the view is set up again; see setLoading.
        this.setLoading(true);
        this.getView().getTextField().setText(node.getName());
        // The layout supplies the centre used for placement and the cos/sin pair used as the up
        // vector, so the editor is turned like the label. The anchor 0.5, 0.5 centres the editor
        // on that point.
        OrientedRect layout = this.getLayout(node);
        this.getView().setLocation(OrientedRectUtils.getCenter(layout));
        double cos = layout.getCos();
        double sin = layout.getSin();
        this.getView().setUpVector(new GeoPoint(cos, sin));
        this.getView().setAnchorPoint(new GeoPoint(0.5, 0.5));
        // The optional handler, taken from a state's anchor, may restyle the view after placement
        // and before editing starts.
        if (renderer != null) {
            renderer.handle(this.getContext(), this.getView(), node);
        }
        // The holders let each listener reach all three listeners for removal, because none of
        // them exists yet when the first one is created.
        final Holder onContentChanged = new Holder(null);
        final Holder onFocus = new Holder(null);
        final Holder onBlur = new Holder(null);
        onContentChanged.value = new ChangeListener<EditEventArgs>() {
            @Override
            public void onChanged(final Object sender,
                                  final EditEventArgs e) {
                NodeView editor = (NodeView) sender;
                editor.removeEditCommittedListener((ChangeListener) onContentChanged.value);
                editor.removeEditCanceledListener((ChangeListener) onFocus.value);
                editor.removeTextChangedListener((ChangeListener) onBlur.value);
                if (onSuccess != null) {
                    onSuccess.onChanged(sender, e);
                }
            }
        };
        onFocus.value = new ChangeListener<EditEventArgs>() {
            @Override
            public void onChanged(final Object sender,
                                  final EditEventArgs e) {
                NodeView editor = (NodeView) sender;
                editor.removeEditCommittedListener((ChangeListener) onContentChanged.value);
                editor.removeEditCanceledListener((ChangeListener) onFocus.value);
                editor.removeTextChangedListener((ChangeListener) onBlur.value);
                NavigationController.this.onFocus(node);
                if (onFailure != null) {
                    onFailure.onChanged(sender, e);
                }
            }
        };
        onBlur.value = new ChangeListener<EditEventArgs>() {
            @Override
            public void onChanged(final Object sender,
                                  final EditEventArgs e) {
                NavigationController.this.onBlur(node);
            }
        };
        // The listeners are added before setEditing(true), so the first events of the session are
        // caught.
        this.getView().addEditCommittedListener((ChangeListener) onContentChanged.value);
        this.getView().addEditCanceledListener((ChangeListener) onFocus.value);
        this.getView().addTextChangedListener((ChangeListener) onBlur.value);
        this.getView().setEditing(true);
    }

    protected abstract void onBlur(@Nonnull final Binding node);

    protected abstract void onFocus(@Nonnull final Binding node);

    /**
     * Overridable source of the editor's placement; by default it asks ControlFlags for the node's
     * label position.
     */
    @Nonnull
    protected OrientedRect getLayout(@Nonnull final Binding node) {
        return ControlFlags.getLabelPosition(node);
    }

    @Nullable
    protected abstract ToolContext getScreen();

    /**
     * Does nothing when the view is not editing. true cancels the running edit; false tries
     * stopEditing first and cancels only if that returns false.
     */
    void setLoading(final boolean visible) {
        boolean debugFlag = FeatureFlags.isDebugEnabled();
        if (this.getView().isEditing()) {
            if (!visible) {
                if (this.getView().stopEditing()) {
                    return;
                }
                this.getView().cancelEditing();
                if (!debugFlag) {
                    return;
                }
            }
            this.getView().cancelEditing();
        }
    }

    /**
     * Opens an editor for the container. A pinned state yields a future already completed with
     * null. A handled state without a selection creates a new label from the state's settings, and
     * one with a selection edits that label instead. Container-level states go through onPreparing
     * and, if still unhandled, through the visitor's onElementRemoved.
     */
    @Nonnull
    CompletionStage<Binding> enterContainer(@Nonnull final ItemCollectionProvider sink) {
        final SelectionState2 result = new SelectionState2(this.getContext(), sink, null);
        this.onPreparing(result);
        if (!result.isHandled()) {
            final ElementVisitor callback = sink.lookup(ElementVisitor.class);
            if (callback != null) {
                callback.onElementRemoved(result);
            }
        }
        if (result.isHandled()) {
            if (result.isPinned()) {
                Promise completed = new Promise();
                completed.complete(null);
                return completed.getFuture();
            }
            if (result.getSelection() == null) {
                return this.activateCandidate(result);
            }
            final Promise promise = new Promise();
            this.attachHandlers(result.getSelection(), new ChangeListener<EventArgs>() {
                @Override
                public void onChanged(final Object sender,
                                      final EventArgs e) {
                    String labelText = ((NodeView) sender).getTextField().getText();
                    NavigationController.this.onLabelChanged(result.getSelection(), labelText);
                    promise.complete(result.getSelection());
                }
            }, new ChangeListener<EventArgs>() {
                @Override
                public void onChanged(final Object sender,
                                      final EventArgs e) {
                    promise.complete(null);
                }
            }, result.getAnchor());
            return promise.getFuture();
        }
        // Unhandled: a fresh state is used, so anything the visitor set without marking the state
        // handled is dropped.
        return this.activateCandidate(new SelectionState2(this.getContext(), sink, null));
    }

    /**
     * Makes the same decisions as enterContainer, except that a handled selection is not edited;
     * that case also ends in a new label created from a fresh default state.
     */
    @Nonnull
    CompletionStage<Binding> enterOrFallback(@Nonnull final ItemCollectionProvider sink) {
        final SelectionState2 result = new SelectionState2(this.getContext(), sink, null);
        this.onPreparing(result);
        if (!result.isHandled()) {
            final ElementVisitor callback = sink.lookup(ElementVisitor.class);
            if (callback != null) {
                callback.onElementRemoved(result);
            }
        }
        if (result.isHandled()) {
            if (result.isPinned()) {
                Promise completed = new Promise();
                completed.complete(null);
                return completed.getFuture();
            }
            if (result.getSelection() == null) {
                return this.activateCandidate(result);
            }
        }
        return this.activateCandidate(new SelectionState2(this.getContext(), sink, null));
    }

    @Nonnull
    protected abstract Appearance createAppearance(@Nonnull final ItemCollectionProvider range);

    @Nonnull
    protected abstract app.graph.style.node.NodeView createBehavior(@Nonnull final ItemCollectionProvider range);

    @Nonnull
    protected abstract ToolContext getContext();

    @Nullable
    protected abstract Binding createNode(@Nonnull final ItemCollectionProvider container, @Nonnull final String key, @Nullable final SizeD size, @Nonnull final Appearance borderStyle, @Nonnull final app.graph.style.node.NodeView renderer, final Object tag);

    abstract void onChildLabel(@Nonnull final Binding node, @Nonnull String label);

    /**
     * Creates a new label in the state's range. An empty placeholder is edited, and on commit the
     * text passes through onSelection and then the request's resolveText before createNode runs.
     */
    @Nonnull
    CompletionStage<Binding> activateCandidate(final SelectionState2 result) {
        final ItemCollectionProvider range = result.getRange();
        // Values from the state win; a missing appearance or renderer comes from the factory for
        // the range.
        final Appearance appearance = (result.getAppearance() != null) ? result.getAppearance() : this.createAppearance(range);
        final app.graph.style.node.NodeView renderer = (result.getRenderer() != null) ? result.getRenderer() : this.createBehavior(range);
        final SizeD size = result.getSize();
        final Object tag = result.getTag();
        final LabelVisual placeholder = new LabelVisual(range, "", appearance);
        // The placeholder is at least 10 wide and 20 high: a measured 4 by 12 becomes 10 by 20,
        // while 30 by 25 stays as it is. Only the placeholder is clamped; createNode still
        // receives the state's own size, which may be null.
        SizeD size2 = (size != null) ? size : renderer.getArrowHead().measure(placeholder, renderer);
        placeholder.setLayout(new SizeD(Math.max(10.0, size2.width), Math.max(20.0, size2.height)));
        final Promise promise = new Promise();
        this.attachHandlers(placeholder, new ChangeListener<EventArgs>() {
            @Override
            public void onChanged(final Object sender,
                                  final EventArgs e) {
                final String labelText = ((NodeView) sender).getTextField().getText();
                final TextRequest event = new TextRequest(NavigationController.this.getContext(), placeholder, labelText);
                // onSelection may change the request before its text is resolved, and the future
                // completes only when that resolution delivers a value.
                NavigationController.this.onSelection(event);
                Promise.map(event.resolveText(), new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(final String text) {
                        boolean debugFlag = FeatureFlags.isTraceEnabled();
                        // A null text creates no label and completes the future with null.
                        // createNode may also return null, in which case onEnter is skipped.
                        if (text != null) {
                            final Binding newNode = NavigationController.this.createNode(range, text, size, appearance, renderer, tag);
                            if (newNode != null) {
                                NavigationController.this.onEnter(new TypedEntry(newNode, range));
                            }
                            promise.complete(newNode);
                            if (!debugFlag) {
                                promise.complete(null);
                            }
                        } else {
                            promise.complete(null);
                        }
                        return true;
                    }
                });
            }
        }, new ChangeListener<EventArgs>() {
            @Override
            public void onChanged(final Object sender,
                                  final EventArgs e) {
                // A cancel never creates a node.
                promise.complete(null);
            }
        }, result.getAnchor());
        return promise.getFuture();
    }

    /**
     * Pinned states and handled states without a selection are treated as in enterOrFallback.
     * Every other case is handed to enterOrFallback, which builds a new state and runs onPreparing
     * and the visitor a second time for the same sink.
     */
    @Nonnull
    CompletionStage<Binding> selectOrEnter(@Nonnull final ItemCollectionProvider sink) {
        final SelectionState2 result = new SelectionState2(this.getContext(), sink, null);
        this.onPreparing(result);
        if (!result.isHandled()) {
            final ElementVisitor callback = sink.lookup(ElementVisitor.class);
            if (callback != null) {
                callback.onElementRemoved(result);
            }
        }
        if (result.isHandled()) {
            if (result.isPinned()) {
                Promise completed = new Promise();
                completed.complete(null);
                return completed.getFuture();
            }
            if (result.getSelection() == null) {
                return this.activateCandidate(result);
            }
        }
        return this.enterOrFallback(sink);
    }

    /**
     * Hook for container-level states, used before entering a container or creating a label in it.
     */
    protected abstract void onPreparing(@Nonnull final SelectionState2 args);

    /**
     * Hook for item-level states built by resolveCandidate, and for the container states in
     * moveNext's second pass.
     */
    protected abstract void onPrepared(@Nonnull final SelectionState2 args);

    /**
     * Receives the created node together with its range after activateCandidate has created a
     * label.
     */
    protected abstract void onEnter(@Nonnull final TypedEntry args);

    protected abstract void onExit(@Nonnull final TypedEntry args);

    /**
     * Offers tryContainers each child that is a container and passes containerFilter;
     * containerFilter must be set, or the filter call fails.
     */
    boolean hasContainerTarget() {
        return this.tryContainers(Stream2.cast(Stream2.where(this.getChildren(), new Function<EditableItem, Boolean>() {
            @Override
            public Boolean apply(final EditableItem child) {
                return (child instanceof ItemCollectionProvider) && NavigationController.this.containerFilter.test(child);
            }
        })));
    }

    /**
     * Acts on the first container whose state is not pinned and returns true without waiting for
     * the edit it starts. A handled state leads to a new label even when it names a selection.
     * Returns false when the iterable is empty or every container is pinned.
     */
    final boolean tryContainers(@Nonnull final Iterable<ItemCollectionProvider> sink) {
        boolean debugFlag = FeatureFlags.isDebugEnabled();
        for (ItemCollectionProvider item : sink) {
            SelectionState2 result = new SelectionState2(this.getContext(), item, null);
            this.onPreparing(result);
            boolean changed = result.isHandled();
            if (debugFlag) {
                return changed;
            }
            if (!changed) {
                final ElementVisitor callback = item.lookup(ElementVisitor.class);
                if (callback != null) {
                    callback.onElementRemoved(result);
                }
            }
            if (result.isHandled()) {
                if (result.isPinned()) {
                    continue;
                }
                this.activateCandidate(result);
                return true;
            }
            this.enterOrFallback(item);
            return true;
        }
        return false;
    }

    /**
     * Moves editing to a target among the children in two passes. First, Binding children that
     * pass selectionFilter are offered for focus. Then containers are searched for a label to
     * focus, or are given a new one. Returns true once an edit has been started or handed off,
     * without waiting on its future.
     */
    boolean moveNext() {
        final Iterable<Binding> candidates = Stream2.cast(Stream2.where(this.getChildren(), new Function<EditableItem, Boolean>() {
            @Override
            public Boolean apply(final EditableItem child) {
                return NavigationController.this.selectionFilter.test(child) && (child instanceof Binding);
            }
        }));
        boolean debugFlag = FeatureFlags.isDebugEnabled();
        for (Binding current : candidates) {
            if (debugFlag) {
                break;
            }
            // Each candidate is resolved within its own owner, and a pinned state only skips that
            // candidate.
            SelectionState2 result = this.resolveCandidate(current.getOwner(), current, false);
            if (!result.isHandled() && (current.getOwner() != null)) {
                final ElementVisitor callback = current.getOwner().lookup(ElementVisitor.class);
                if (callback != null) {
                    callback.onElementAdded(result);
                }
            }
            if (result.isHandled() && result.isPinned()) {
                continue;
            }
            // A state without a selection falls through to the next candidate.
            if (result.getSelection() != null) {
                this.handleFocus(result.getSelection());
                return true;
            }
            if (debugFlag) {
                break;
            }
        }
        for (EditableItem item : Stream2.where(this.getChildren(), new Function<EditableItem, Boolean>() {
            @Override
            public Boolean apply(final EditableItem child) {
                return NavigationController.this.selectionFilter.test(child);
            }
        })) {
            // A child that is not a container gets a state with no range and skips onPrepared, so
            // only its visitor can handle it.
            SelectionState2 result = new SelectionState2(this.getContext(), (item instanceof ItemCollectionProvider) ? ((ItemCollectionProvider) item) : null, null);
            if (result.getRange() != null) {
                this.onPrepared(result);
            }
            if (!result.isHandled()) {
                final ElementVisitor callback = item.lookup(ElementVisitor.class);
                if (callback != null) {
                    callback.onElementAdded(result);
                }
            }
            if (result.isHandled()) {
                if (result.isPinned()) {
                    continue;
                }
                if (result.getSelection() == null) {
                    // Handled with no selection: the decision passes to the container search in
                    // hasContainerTarget, and that result is returned.
                    return this.hasContainerTarget();
                }
                this.handleFocus(result.getSelection());
                return true;
            }
            if (!(item instanceof ItemCollectionProvider) || !this.selectionFilter.test(item)) {
                if (debugFlag) {
                    return false;
                }
                continue;
            }
            ItemCollectionProvider container = (ItemCollectionProvider) item;
            // Within a container, the first node that passes selectionFilter and whose state is
            // not pinned gets focus; pinned nodes are stepped over.
            for (Binding node : container.getItems()) {
                final boolean matchFlag = this.selectionFilter.test(node);
                if (debugFlag) {
                    return matchFlag;
                }
                if (matchFlag) {
                    SelectionState2 nodeResult = this.resolveCandidate(null, node, false);
                    if (nodeResult.isHandled() && nodeResult.isPinned()) {
                        continue;
                    }
                    this.handleFocus(node);
                    return true;
                }
                if (debugFlag) {
                    break;
                }
            }
            // No node could take focus, so the container is entered to create a new label.
            this.enterOrFallback(container);
            return true;
        }
        return false;
    }

    // Builds a selection state for the container (or the marker's container) and lets
    // the visitor of either the container or the marker adjust it.
    private SelectionState2 resolveCandidate(final ItemCollectionProvider sink,
                                             final Binding marker,
                                             final boolean queryOnSink) {
        // marker must be non-null whenever sink is null or queryOnSink is false, because the range
        // or the visitor is then taken from it.
        ItemCollectionProvider rangeSource = sink;
        if (rangeSource == null) {
            rangeSource = marker.getOwner();
        }
        SelectionState2 result = new SelectionState2(this.getContext(), rangeSource, marker);
        this.onPrepared(result);
        if (!result.isHandled()) {
            // queryOnSink chooses whether the container's visitor or the marker's visitor is
            // asked.
            final ElementVisitor callback = (queryOnSink ? rangeSource : marker).lookup(ElementVisitor.class);
            if (callback != null) {
                callback.onElementAdded(result);
            }
        }
        return result;
    }

    protected abstract Iterable<EditableItem> getChildren();

    /**
     * Decides which children and nodes moveNext may focus; it must be assigned before moveNext
     * runs.
     */
    Predicate<EditableItem> selectionFilter;

    Predicate<Binding> itemFilter;

    /**
     * Limits which containers hasContainerTarget passes on to tryContainers.
     */
    Predicate<EditableItem> containerFilter;
}
