/*
 * Runs a snapping session for an input gesture and keeps the operations it found observable for
 * display. A caller calls initialize with a context and a start point, then activate, then
 * getSnapResult or updateItems for each move, and ends with finishSnapping or cancel. The
 * initializing and initialized flags enforce that order, and the updated, initialized and
 * uninitialized listeners are told at each step. computeSnapResult hands a fresh list to the moved
 * listeners through a SnapHost, then sorts what is in it and executes it against a SnapLocation.
 * The last list is kept in currentItems, and updateItems copies a deduplicated subset into the
 * observable items that createItemModel exposes through a view filtered on the paused flag.
 */
package app.view.input;

import app.properties.DefaultValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeObservable;
import app.util.Errors;
import app.util.ObservableCollection;
import app.util.Symbol;
import app.view.BrushFactory;
import app.view.Canvas;
import app.view.ItemCollectionModel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AbstractInputMode2 {

    /**
     * Observable operations meant for display; updateItems refills it and getSnapResult with snap
     * set clears it. The model from createItemModel reads it only through changeNotifier.
     */
    private final ChangeObservable<PrioritizedOperation> items;

    private ToolContext context;
    private boolean enabled = true;
    /**
     * Sorted operations from the most recent computeSnapResult, which updateItems filters; set
     * back to an empty immutable list whenever a session starts or ends or snapping is skipped.
     */
    private List<PrioritizedOperation> currentItems = Collections.emptyList();

    /**
     * Interned key whose identity is the only one the predicate from createFilter accepts.
     */
    static final Symbol snapResultKey =
            Symbol.intern(
                    "com.yworks.yfiles.view.input.SnapContext#FilteredResult(com.yworks.yfiles.view.input.SnapResult)yWorks.Controls.Input.SnapResult");

    private ChangeListener.ListenerChain<SnapHost> movedListeners;
    private ChangeListener.ListenerChain<ContextHolder> uninitializedListeners;
    private ChangeListener.ListenerChain<ContextHolder> initializedListeners;
    private ChangeListener.ListenerChain<ContextHolder> updatedListeners;

    private boolean paused;
    private boolean initializing;
    /**
     * Filtered view over items whose predicate passes every operation while paused and none
     * otherwise, so a change of the paused flag has to call refilter.
     */
    private final FilteredCollection<PrioritizedOperation> changeNotifier;
    private boolean initialized;
    private double snapX;
    private GridLines snapType = GridLines.NONE;
    private double snapY;
    /**
     * Start point of the session, set by initialize and used as the first point of every snap
     * computation.
     */
    private Point currentPoint = new Point();

    /**
     * The key is compared by identity when the predicate is tested, not when it is built, so a
     * predicate for any other key is created without error and throws IllegalArgumentException on
     * its first test.
     */
    static Predicate<PrioritizedOperation> createFilter(AbstractInputMode2 finder, Symbol key) {
        return new Predicate<PrioritizedOperation>() {
            @Override
            public boolean test(PrioritizedOperation s) {
                if (key == snapResultKey){
                    return finder.acceptsOperation(s);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    public AbstractInputMode2() {
        items = new ObservableCollection<>();
        // changeNotifier must exist before the setPaused call below, since that call refilters it;
        // paused starts false, so setting it to true does take the refilter branch.
        changeNotifier = new FilteredCollection<>(getItems(), createFilter(this, AbstractInputMode2.snapResultKey));
        setPaused(true);
        setSnapX(5.0);
        setSnapType(GridLines.NONE);
        setSnapY(10.0);
    }

    public final void addMovedListener(@Nonnull ChangeListener<SnapHost> listener) {
        movedListeners = ArrayUtil.add(movedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeMovedListener(@Nonnull ChangeListener<SnapHost> listener) {
        movedListeners = ArrayUtil.remove(movedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void addUninitializedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        uninitializedListeners = ArrayUtil.add(uninitializedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeUninitializedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        uninitializedListeners = ArrayUtil.remove(uninitializedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void addInitializedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        initializedListeners = ArrayUtil.add(initializedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeInitializedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        initializedListeners = ArrayUtil.remove(initializedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void addUpdatedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        updatedListeners = ArrayUtil.add(updatedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeUpdatedListener(@Nonnull ChangeListener<ContextHolder> listener) {
        updatedListeners = ArrayUtil.remove(updatedListeners, ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Null before the first initialize and again after uninitialize clears it.
     */
    @Nullable
    protected final ToolContext getContext() {
        return context;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Only a real change refilters, so repeated calls with the same value leave the filtered view
     * untouched.
     */
    public final void setPaused(boolean value) {
        if (paused != value) {
            this.paused = value;
            changeNotifier.refilter();
        }
    }

    public final boolean isInitializing() {
        return initializing;
    }

    private final void setInitializing(boolean value) {
        initializing = value;
    }

    protected void reset() {
    }

    /**
     * A second initialize without finishSnapping or cancel in between fails, whether or not
     * activate has run. The new context is stored after reset, so reset still sees the previous
     * one; listeners get onUpdated here, while onInitialized only fires from activate.
     */
    public void initialize(@Nonnull ToolContext context, @Nonnull Point point) {
        if (context == null) {
            throw Errors.nullNamed("context");
        } else if(this.isInitialized()) {
            throw new IllegalStateException("This context is already initialized.");
        } else if(this.isInitializing()) {
            throw new IllegalStateException("This context is currently being initialized.");
        } else {
            this.setInitializing(true);
            this.setCurrentPoint(point);

            getItems().clear();
            currentItems = Collections.emptyList();
            this.setInitialized(false);

            this.reset();
            this.context = context;

            this.onUpdated(
                    new ContextHolder(context));
        }
    }

    /**
     * Listeners are told before the context is cleared, so the holder still carries the session's
     * context; the flags and the context are reset last.
     */
    void uninitialize() {
        getItems().clear();
        currentItems = Collections.emptyList();

        this.reset();
        this.onUninitialized(
                new ContextHolder(this.context));

        this.setInitialized(false);
        this.setInitializing(false);
        this.context = null;
    }

    protected void onUninitialized(@Nonnull ContextHolder holder) {
        if (uninitializedListeners != null)
            uninitializedListeners.onChanged(this, holder);
    }

    /**
     * The model lists changeNotifier rather than items, so it shows operations only while the mode
     * is paused.
     */
    @Nonnull
    public ItemCollectionModel<PrioritizedOperation> createItemModel(@Nonnull Canvas canvas) {
        ItemCollectionModel model = new ItemCollectionModel(PrioritizedOperation.class);
        model.setFactory(createBrushFactory(canvas));
        model.setItems(changeNotifier);
        return model;
    }

    /**
     * The result depends only on the paused flag.
     */
    private boolean acceptsOperation(PrioritizedOperation operation) {
        return isPaused();
    }

    @Nonnull
    public BrushFactory createBrushFactory(@Nonnull Canvas canvas) {
        return new DefaultRecognizerFactory(canvas);
    }

    /**
     * Completes the session started by initialize; it makes no check of the current state and
     * passes the stored context, which is null if initialize never ran, to the holder.
     */
    public void activate() {
        this.setInitializing(false);
        this.setInitialized(true);

        this.onInitialized(
                new ContextHolder(context));
    }

    protected void onInitialized(@Nonnull ContextHolder holder) {
        if (initializedListeners != null)
            initializedListeners.onChanged(this, holder);
    }

    protected void onUpdated(@Nonnull ContextHolder holder) {
        if (updatedListeners != null)
            updatedListeners.onChanged(this, holder);
    }

    /**
     * Passing snap as true skips the computation and also empties both the current and the
     * displayed operations; otherwise the stored start point and the given point are snapped.
     */
    @Nonnull
    public SnapLocation getSnapResult(@Nonnull Point point, boolean snap) {

        if (!this.isInitialized()) {
            return new SnapLocation(point, SnapType.NOT_SNAPPED);
        } else if (snap) {
            currentItems = Collections.emptyList();
            items.clear();
            return new SnapLocation(point, SnapType.NOT_SNAPPED);
        } else {
            return computeSnapResult(getCurrentPoint(), point);
        }

    }

    @Nonnull
    SnapLocation computeSnapResult(@Nonnull Point point, @Nonnull Point otherPoint) {
        // A disabled mode or a session without context yields the unsnapped point and clears
        // currentItems but leaves items as they are.
        if (context == null || !this.isEnabled()) {
            currentItems = Collections.emptyList();
            return new SnapLocation(otherPoint, SnapType.NOT_SNAPPED);
        } else {
            double scale;
            if (this.context.getCanvas() != null) {
                scale = this.context.getCanvas().getZoom();
            } else {
                scale = 1.0;
            }

            // Snap distances are given in view units and converted to world units: a snapX of 5.0
            // at zoom 2.0 becomes 2.5, and without a canvas the distance is used unchanged.
            double snapX = this.getSnapX() / scale;
            double snapY = this.getSnapY() / scale;

            ArrayList<PrioritizedOperation> result = new ArrayList<>();

            // The list passed inside the SnapHost is the same one collected below, so whatever
            // moved listeners add to it becomes the result.
            onMoved(new SnapHost(context, point, otherPoint, snapX, snapY, result));

            SnapLocation snapLocation =  collectResult(result, point, otherPoint);
            // Stored after collectResult has sorted the list in place, so updateItems sees the
            // sorted order.
            currentItems = result;
            return snapLocation;
        }
    }

    @Nonnull
    public final ChangeObservable<PrioritizedOperation> getItems() {
        return items;
    }

    final List<PrioritizedOperation> getCurrentItems()
    {
        return currentItems;
    }

    /**
     * Sorts the candidates by their natural order and lets each execute against one shared
     * SnapLocation that starts unsnapped at otherPoint, so later operations can change what
     * earlier ones set. With the single-result flag only the first operation in sorted order
     * executes.
     */
    @Nonnull
    protected SnapLocation collectResult(@Nonnull ArrayList<PrioritizedOperation> result, @Nonnull Point point, @Nonnull Point otherPoint) {

        boolean singleResult = FeatureFlags.isSingleResult();

        if (result.size() > 0) {
            Collections.sort(result);

            SnapLocation snapLocation = new SnapLocation(otherPoint, SnapType.NOT_SNAPPED);
            for (PrioritizedOperation op : result) {
                op.execute(otherPoint, snapLocation);
                if( singleResult ) break;
            }
            return snapLocation;
        } else {
            return new SnapLocation(otherPoint, SnapType.NOT_SNAPPED);
        }
    }

    protected void onMoved(@Nonnull SnapHost snapContext) {
        if (movedListeners != null)
            movedListeners.onChanged(this, snapContext);
    }

    /**
     * The result is computed before uninitialize because uninitialize clears the context, after
     * which computeSnapResult would only return the unsnapped point. An initialized session ends
     * here whichever value snap has.
     */
    @Nonnull
    public SnapLocation finishSnapping(@Nonnull Point point, boolean snap) {
        if (!this.isInitialized()) {
            return new SnapLocation(point, SnapType.NOT_SNAPPED);
        } else {
            SnapLocation result = !snap ? computeSnapResult(getCurrentPoint(), point) : new SnapLocation(point, SnapType.NOT_SNAPPED);
            uninitialize();
            return result;
        }
    }

    public final boolean isInitialized() {
        return initialized;
    }

    private final void setInitialized(boolean value) {
        initialized = value;
    }

    public final double getSnapX() {
        return snapX;
    }

    public final void setSnapX(double value) {
        this.snapX = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = GridLines.class, stringValue = "NONE")
    @Nonnull
    public final GridLines getSnapType() {
        return snapType;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = GridLines.class, stringValue = "NONE")
    public final void setSnapType(@Nonnull GridLines value) {
        this.snapType = value;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 10.0)
    public final double getSnapY() {
        return snapY;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 10.0)
    public final void setSnapY(double value) {
        this.snapY = value;
    }

    /**
     * A session that has been initialized but not yet activated is also ended by this call.
     */
    public void cancel() {
        if (this.isInitialized() || this.isInitializing()) {
            this.uninitialize();
        }
    }

    @Nonnull
    public final Point getCurrentPoint() {
        return currentPoint;
    }

    private final void setCurrentPoint(@Nonnull Point value) {
        currentPoint = value;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
    }

    @Nonnull
    public ToolContext wrapContext(@Nonnull ToolContext context) {
        return new ModeContextWrapper(this, context);
    }

    /**
     * items is cleared first, so a disabled or uninitialized mode leaves nothing displayed. With
     * the single-result flag at most one operation is added.
     */
    public void updateItems(@Nonnull Point point, @Nonnull SnapLocation snapLocation) {
        boolean singleResult = FeatureFlags.isSingleResult();

        items.clear();
        if( isEnabled() && isInitialized() ) {
            for( PrioritizedOperation item : filterItems( point, snapLocation, currentItems ) ) {
                items.add(item);
                if( singleResult ) break;
            }
        }
    }

    /**
     * Delegates every member to the wrapped context except a lookup of exactly
     * AbstractInputMode2.class, which yields the mode only while it is enabled and null otherwise;
     * a lookup by a subclass type goes to the wrapped context because the class is compared by
     * identity.
     */
    private static final class ModeContextWrapper implements ToolContext {
        private final AbstractInputMode2 mode;
        private final ToolContext wrappedContext;

        @Override
        public final double getZoom(){
            return wrappedContext.getZoom();
        }

        @Override
        public final double getScale(){
            return wrappedContext.getScale();
        }

        public ModeContextWrapper(AbstractInputMode2 mode, ToolContext context) {
            this.mode = mode;
            this.wrappedContext = context;
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            if (type == AbstractInputMode2.class) {
                return mode != null && mode.isEnabled() ? (TLookup)mode : null;
            } else {
                return wrappedContext.lookup(type);
            }
        }

        @Override
        public final Canvas getCanvas() {
            return wrappedContext.getCanvas();
        }

        @Override
        public final InputMode getState() {
            return wrappedContext.getState();
        }
    }

    /**
     * Returns a HashSet, so duplicates collapse and the result does not keep the source order.
     * Since the source is sorted ascending, scanning from the end lets the later operation win a
     * shared payload: with a(p), b(p) and c(null), all executable, c and b are kept and a is
     * dropped. Operations with a null payload are never deduplicated by payload.
     */
    static final Iterable<PrioritizedOperation> filterItems(@Nonnull Point point, @Nonnull SnapLocation snapLocation, List<PrioritizedOperation> source) {
        Set<PrioritizedOperation> result = new HashSet<>();
        Set<Object> payloads = new HashSet<>();
        boolean singleResult = FeatureFlags.isSingleResult();

        // scan from the end; only the first executable operation per payload is kept
        for( int i = source.size() - 1; i >= 0; i-- ) {
            PrioritizedOperation operation = source.get(i);
            if( operation.canExecute( point, snapLocation ) ) {
                if( operation.getPayload() == null || payloads.add(operation.getPayload()) ) {
                    result.add( operation );
                }
            }
            // This break runs after the first iteration whether or not that operation was
            // executable, so with the flag only the last source element is considered and the
            // result may be empty.
            if( singleResult ) break;
        }

        return result;
    }
}
