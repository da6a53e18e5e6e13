/*
 * Static entry points that run a layouter over a graph, either directly through a non-cancellable
 * LayoutExecutor or as an animated, incremental layout on a canvas that hands back a
 * CompletionStage. The shorter overloads feed into applyLayoutWithOptions or animateLayoutFull,
 * passing null for the options or listener they omit. Two deprecated wrappers adapt an Anchor's
 * label or node layout: at construction they store a value taken from the wrapped object in the
 * graph's function registry under a fixed Anchor key, and reset removes that entry again. Every
 * other call is forwarded unchanged to the wrapped object.
 */
package app.binding;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.layout.Bindings;
import app.layout.ErrorState;
import app.layout.LayoutExecutor;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.ProxyLayer;
import layout.routing.Anchor;
import layout.routing.EntryTable;
import app.util.Cursor2;
import layout.routing.PathBuilder;
import layout.routing.Ranked;
import app.util.ChangeListener;
import app.util.Errors;
import app.view.CanvasLike;
import app.view.Layer;

public final class Direction3 {

    /**
     * Private constructor; the class holds only static methods and is never instantiated.
     */
    private Direction3() {
    }

    public static final void applyLayout(@Nonnull Graph graph, @Nonnull Layouter layouter) {
        // Delegates with no Bindings, so the executor is given a null configurator.
        applyLayoutWithOptions(graph, layouter, null);
    }

    public static final void applyLayoutWithOptions(@Nonnull Graph graph, @Nonnull Layouter layouter, @Nullable Bindings cfg) {
        if (graph == null)
            throw Errors.nullNamed("graph");
        if (layouter == null)
            throw Errors.nullNamed("layout");
        final LayoutExecutor exec = new LayoutExecutor(graph, layouter);
        exec.setConfigurator(cfg);
        // Cancellation is turned off, and the stage returned by start2 is ignored, so callers of
        // this method get nothing to chain on.
        exec.setCancellable(false);
        exec.start2();
    }

    @Nonnull
    public static final CompletionStage animateLayout(@Nonnull CanvasLike control, @Nonnull Layouter layouter, @Nonnull Duration duration) {
        return animateLayoutWithListener(control, layouter, duration, null);
    }

    @Nonnull
    public static final CompletionStage animateLayoutWithListener(@Nonnull CanvasLike control, @Nonnull Layouter layouter, @Nonnull Duration duration, @Nullable ChangeListener<ErrorState> listener) {
        // Omitting the options passes null as the Bindings into the full variant.
        return animateLayoutFull(control, layouter, duration, null, listener);
    }

    @Nonnull
    public static final CompletionStage animateLayoutWithOptions(@Nonnull CanvasLike control, @Nonnull Layouter layouter, @Nonnull Duration duration, @Nonnull Bindings cfg) {
        // Omitting the listener passes null, so no finished callback is attached.
        return animateLayoutFull(control, layouter, duration, cfg, null);
    }

    @Nonnull
    public static final CompletionStage animateLayoutFull(@Nonnull CanvasLike control, @Nonnull Layouter layouter, @Nonnull Duration duration, @Nonnull Bindings cfg, @Nullable ChangeListener<ErrorState> listener) {
        // Only control and layouter are checked here; duration and cfg reach the executor exactly
        // as given.
        if (control == null)
            throw Errors.nullNamed("control");
        if (layouter == null)
            throw Errors.nullNamed("layout");
        // The executor gets both the canvas and the graph read from it, so the layout acts on
        // whatever graph the control holds at this moment.
        final LayoutExecutor exec = new LayoutExecutor(control, control.getGraph(), layouter);
        exec.setConfigurator(cfg);
        // The duration becomes the time limit; together with incremental, centered and routing
        // mode, this differs from applyLayoutWithOptions, which sets none of these.
        exec.setTimeLimit(duration);
        exec.setIncremental(true);
        exec.setCentered(true);
        exec.setRouting(true);

        // A listener is added only when one is given, so the listener-free overloads register no
        // finished callback.
        if (listener != null)
            exec.addLayoutFinishedListener(listener);

        // Unlike applyLayoutWithOptions, the stage from start2 is handed back so callers can chain
        // work on it.
        return exec.start2();
    }

    @Nonnull
    public static final Layer createLayoutAnimation(@Nonnull Graph graph, @Nonnull NodeCopier context, @Nonnull Duration timeScale) {
        // Only builds a ProxyLayer from the graph, node copier and time scale; no layout is run
        // here.
        return new ProxyLayer(graph, context, timeScale);
    }

    /**
     * Wraps the layouter's factory and registers its context with the graph's registry until reset.
     */
    @Deprecated
    @Nonnull
    public static final PathBuilder wrapTransactionalGraph(@Nonnull Anchor layouter, @Nonnull Graph control) {
        return new TransactionalGraphAdapter(layouter, control);
    }

    /**
     * Adapter over the PathBuilder from the Anchor's label layout; its only added behaviour is the
     * registry entry created in the constructor and removed in reset.
     */
    private static final class TransactionalGraphAdapter implements PathBuilder {

        private final PathBuilder delegate;
        private final Graph control;

        public TransactionalGraphAdapter(Anchor layouter, Graph control) {
            // The delegate must be fetched first, because the value registered on the next line
            // comes from its createContext call.
            this.delegate = layouter.getLabelLayout(null);
            // createContext runs once here and that result is registered as a constant under
            // layerConstraintsMementoKey; later createContext calls on this adapter go straight to
            // the delegate and do not replace the registered entry.
            Registries.createConstantRegistry(Object.class, Object.class, control.getFunctions(), Anchor.layerConstraintsMementoKey, delegate.createContext());
            this.control = control;
        }

        @Override
        public final Object createContext() {
            return delegate.createContext();
        }

        @Override
        public final void reset() {
            // The key is unregistered before the delegate resets, so the registry entry is gone by
            // the time the delegate's own state is cleared.
            control.getFunctions().unregister(Anchor.layerConstraintsMementoKey);
            delegate.reset();
        }

        @Override
        public final Ranked connectNodes(Object source, Object target) {
            return delegate.connectNodes(source, target);
        }

        @Override
        public final Ranked connectWithIndex(Object source, Object target, int sub) {
            // The index-only form maps onto the four-argument form with 0 as the last argument,
            // e.g. connectWithIndex(a, b, 2) becomes connectWithIndexAndOffset(a, b, 2, 0).
            return delegate.connectWithIndexAndOffset(source, target, sub, 0);
        }

        @Override
        public final Ranked connectWithIndexAndOffset(Object source, Object target, int ubase, int src) {
            return delegate.connectWithIndexAndOffset(source, target, ubase, src);
        }

        @Override
        public final Ranked disconnectNodes(Object source, Object target) {
            return delegate.disconnectNodes(source, target);
        }

        @Override
        public final Ranked disconnectWithIndex(Object source, Object target, int sub) {
            // Same mapping as connectWithIndex: disconnectWithIndex(a, b, 2) becomes
            // disconnectWithIndexAndOffset(a, b, 2, 0).
            return delegate.disconnectWithIndexAndOffset(source, target, sub, 0);
        }

        @Override
        public final Ranked disconnectWithIndexAndOffset(Object source, Object target, int ubase, int src) {
            return delegate.disconnectWithIndexAndOffset(source, target, ubase, src);
        }

        @Override
        public final Ranked linkNodes(Object sub, Object other) {
            return delegate.linkNodes(sub, other);
        }

        @Override
        public final Ranked addNode(Object unitBase) {
            return delegate.addNode(unitBase);
        }

        @Override
        public final Ranked findNode(Object unitBase) {
            return delegate.findNode(unitBase);
        }

        @Override
        public final void removeNode(Object unitBase) {
            delegate.removeNode(unitBase);
        }
    }

    /**
     * Wraps the layouter's factory and registers its context with the graph's registry until reset.
     */
    @Deprecated
    @Nonnull
    public static final EntryTable wrapTransactionalHandle(@Nonnull Anchor layouter, @Nonnull Graph control) {
        return new TransactionalHandleAdapter(layouter, control);
    }

    /**
     * Same pattern as the path adapter, but around the Anchor's node layout, registering under
     * sequenceConstraintsMementoKey.
     */
    private static final class TransactionalHandleAdapter implements EntryTable {

        private final EntryTable delegate;
        private final Graph control;

        public TransactionalHandleAdapter(Anchor layouter, Graph control) {
            this.delegate = layouter.getNodeLayout(null);
            // The registered value is the result of this one read call at construction.
            Registries.createConstantRegistry(Object.class, Object.class, control.getFunctions(), Anchor.sequenceConstraintsMementoKey, delegate.read());
            this.control = control;
        }

        @Override
        public final Object read() {
            return delegate.read();
        }

        @Override
        public final void reset() {
            // As in the path adapter, the registry key is dropped before the delegate is reset.
            control.getFunctions().unregister(Anchor.sequenceConstraintsMementoKey);
            delegate.reset();
        }

        @Override
        public final void putEntry(Object observerObject, Object value) {
            delegate.putEntry(observerObject, value);
        }

        @Override
        public final void addEntry(Object observerObject, Object value) {
            delegate.addEntry(observerObject, value);
        }

        @Override
        public final void removeEntry(Object observerObject) {
            delegate.removeEntry(observerObject);
        }

        @Override
        public final void containsEntry(Object state) {
            delegate.containsEntry(state);
        }
    }
}
