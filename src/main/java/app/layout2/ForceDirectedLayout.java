/*
 * Wraps a LayoutEngine so that force-directed layout can be configured, run in one call, or driven
 * step by step. A run attaches a graph by picking an engine adapter and applying the output
 * restriction, lets the engine work, then detaches it by restoring output and dropping the
 * per-graph helpers. For stepwise use, prepareLayout starts the engine on a graph and leaves it
 * attached, so step, computeDistance and execute can act on it until another graph replaces it.
 * Node and edge setters forward to the engine's controller, and the duration and ratio limits go
 * to the Border object that the constructor registers as the engine's timer.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.MonitorUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ForceDirectedLayout implements Layouter {
    private final LayoutEngine engine;
    /**
     * Registered as the engine's timer, so the maximum duration and ratio set here govern the
     * engine's runs.
     */
    private Border stats;
    /**
     * Kept in step with the stress model by setCompactness; only the getter reads it back.
     */
    private double compactness;
    private StressModel stressModel;
    private OutputRestriction outputRestriction;
    private Graph graph;
    /**
     * Created on demand by step and bound to the graph attached at that moment; detachGraph clears
     * it so it is never used with another graph.
     */
    private PathNodeData.ResizeHandle sequentialLayout;
    /**
     * Created on demand by computeDistance under the same rule as sequentialLayout, and cleared
     * together with it.
     */
    private PathNodeData.Spec pairLayout;

    public ForceDirectedLayout() throws Exception {
        this.outputRestriction = OutputRestriction.NONE;

        this.engine = new LayoutEngine(false);
        this.stats = new Border();
        this.engine.setTimer(this.stats);
        this.stressModel = new StressModel();
        // Must come after the stress model is created, because setCompactness writes into it; the
        // default 0.4 falls in the band that sets tolerance 0.05 and one to two rounds.
        this.setCompactness(0.4D);
        this.engine.setStressModel(this.stressModel);
        this.reset();
    }

    public void reset() {
        this.engine.reset();
    }

    public double getCompactness() {
        return this.compactness;
    }

    /**
     * Accepts values from 0 to 1 inclusive and always passes the value to the stress model; the
     * tolerance and round settings depend on the band the value falls into.
     */
    public void setCompactness(double value) throws Exception {
        int[] flags = Guard.getGuard();
        if (value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException("Compactness must lie within [0,1]");
        }

        this.compactness = value;
        this.stressModel.setCompactness(value);

        // Below 0.4 the tolerance and round limits stay as they are; for example 0.3 changes only
        // the compactness.
        if (value < 0.4D) {
            return;
        }
        // From 0.4 up to, but not including, 0.5: for example 0.45 gives tolerance 0.05, at least
        // 1 round and at most 2.
        if (value < 0.5D) {
            this.stressModel.setTolerance(0.05D);
            this.stressModel.setMinRounds(1);
            this.stressModel.setMaxRounds(2);
            if (flags != null) {
                return;
            }
        }
        // At 0.5 and above the round limits stay as they are; the tolerance is raised to 0.05 only
        // if it is still zero.
        if (this.stressModel.getTolerance() == 0.0D) {
            this.stressModel.setTolerance(0.05D);
        }
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        this.attachGraph(graph);
        this.engine.layout(graph);
        this.detachGraph(graph);
    }

    /**
     * Graphs that are NodeCopier instances get a KeyConstants adapter wrapping the engine; other
     * graphs get a DefaultAdapter.
     */
    private void attachGraph(Graph newGraph) {
        int[] flags = Guard.getGuard();
        this.graph = newGraph;
        if (newGraph instanceof NodeCopier) {
            this.engine.setAdapter(new KeyConstants(this.engine));
            if (flags == null) {
                this.engine.setAdapter(new DefaultAdapter());
            }
        } else {
            this.engine.setAdapter(new DefaultAdapter());
        }
        // The restriction is applied to the engine and then to the graph; detachGraph undoes the
        // graph part through restore.
        this.outputRestriction.apply(this.engine);
        this.outputRestriction.apply(this.engine, newGraph);
    }

    /**
     * Once graph is cleared, step and computeDistance do nothing until a graph is attached again.
     */
    private void detachGraph(Graph graph) {
        this.outputRestriction.restore(this.engine, graph);
        this.graph = null;
        this.sequentialLayout = null;
        this.pairLayout = null;
    }

    @Nonnull
    public Thread runAsync(@Nonnull Graph graph) {
        // Both the engine and the thread are set to daemon mode, so the layout thread does not
        // keep the JVM running; callers can join the returned thread to wait for it.
        this.engine.setDaemonMode(true);
        Thread h = new Thread(new Runnable() {
            @Override
            public void run() {
                ForceDirectedLayout.this.layout(graph);
            }
        });
        h.setDaemon(true);
        h.start();
        return h;
    }

    @Nonnull
    public ForceDirectedLayout.ProgressListener prepareLayout(@Nonnull Graph graph) {
        // Detaches any earlier graph first so its helpers are dropped and its output restored;
        // unlike layout, the new graph stays attached after the call returns.
        this.detachGraph(this.graph);
        this.attachGraph(graph);
        return this.engine.startLayout(graph);
    }

    public void step() throws Exception {
        // Does nothing unless the engine is running and a graph is attached.
        if (this.engine.isRunning() && this.graph != null) {
            // The handle is created lazily and then bound to the graph held at that moment. It is
            // discarded when that graph is detached.
            if (this.sequentialLayout == null) {
                this.sequentialLayout = new PathNodeData.ResizeHandle(this.engine, this.graph);
            }

            this.sequentialLayout.perform();
        }
    }

    public double computeDistance(double value_1, double value_2) throws Exception {
        // Returns 0.0 when the engine is not running or no graph is attached.
        if (this.engine.isRunning() && this.graph != null) {
            if (this.pairLayout == null) {
                this.pairLayout = new PathNodeData.Spec(this.engine, this.graph);
            }

            return this.pairLayout.compute(value_1, value_2);
        } else {
            return 0.0D;
        }
    }

    public void stop() {
        this.engine.processQueue();
    }

    public long getElapsedTime() {
        return this.engine.getElapsedTime();
    }

    public void scheduleUpdate(@Nonnull ChangeListener listener, @Nonnull EventArgs data) {
        // The listener receives onChanged with null as its first argument when the controller runs
        // the queued task.
        this.engine.getController().enqueue(new ForceDirectedLayout.GraphRunnable(listener, data));
    }

    public void resume() {
        this.engine.resume();
    }

    public boolean isStable() {
        return this.engine.isStable();
    }

    public boolean isDone() {
        return this.engine.isDone();
    }

    public boolean isReady() {
        // Reports whether the engine is running; execute returns at once when it is not.
        return this.engine.isRunning();
    }

    public double getEnergy() {
        return this.engine.getEnergy();
    }

    public void setWorkingRatio(double value) throws Exception {
        // The accepted range is greater than 0 and at most 1, so 0 is rejected as well.
        if (value <= 0.0D || value > 1.0D) {
            throw new IllegalArgumentException("Working ratio may not be greater than 1.");
        }

        this.engine.setWorkingRatio(value);
    }

    public double getWorkingRatio() {
        return this.engine.getWorkingRatio();
    }

    public void setPreferredEdgeLength(double value) throws Exception {
        if (value < 0.0D) {
            throw new IllegalArgumentException("Negative preferred edge length: " + value);
        }

        this.engine.setPreferredEdgeLength(value);
    }

    public double getPreferredEdgeLength() {
        return this.engine.getPreferredEdgeLength();
    }

    public void setPreferredNodeDistance(double value) throws Exception {
        if (value < 0.0D) {
            throw new IllegalArgumentException("Negative preferred node distance: " + value);
        }

        this.engine.setPreferredNodeDistance(value);
    }

    public void setEdgeStrength(@Nonnull Edge edge, double strength) {
        this.engine.getController().setEdgeStrength(edge, strength);
    }

    public void setNodeInertia(@Nonnull Node2 vertex, double value) throws Exception {
        if (value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException("Inertia must lie within the interval [0,1].");
        }

        this.engine.getController().setInertia(vertex, value);
    }

    public void setNodePosition(@Nonnull Node2 vertex, double x, double y) {
        this.engine.getController().setPosition(vertex, x, y);
    }

    public void setNodeMass(@Nonnull Node2 vertex, double mass) {
        this.engine.getController().setMass(vertex, mass);
    }

    public void setNodeStress(@Nonnull Node2 vertex, double value) throws Exception {
        if (value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException("Stress value must lie within the interval [0,1].");
        }

        this.engine.getController().setStress(vertex, value);
    }

    public double getNodeSize(@Nonnull Node2 vertex) throws Exception {
        // Returns 0.0 for a node the engine holds no information about.
        GraphView.ScratchPool ni = this.engine.getNodeInfo(vertex);

        return ni == null ? 0.0D : ni.getSize();
    }

    public void setNodeSpeed(@Nonnull Node2 vertex, double value) {
        this.engine.getController().setSpeed(vertex, value);
    }

    public void setNodeMaxMove(@Nonnull Node2 vertex, double dist) {
        this.engine.getController().setMaxMove(vertex, dist);
    }

    @Nullable
    public Point getNodePosition(@Nonnull Node2 vertex) throws Exception {
        return this.engine.getPosition(vertex);
    }

    public double getNodeX(@Nonnull Node2 vertex) throws Exception {
        // Unlike getNodePosition, this reads the position directly, so the node must have one.
        return this.engine.getPosition(vertex).getX();
    }

    public double getNodeY(@Nonnull Node2 vertex) throws Exception {
        return this.engine.getPosition(vertex).getY();
    }

    public long getMaximumDuration() {
        return this.stats.getMaximumDuration();
    }

    public void setMaximumDuration(long duration) throws Exception {
        // Zero is accepted; only negative durations are rejected.
        if (duration < 0L) {
            throw new IllegalArgumentException("Maximum duration may not be negative.");
        }

        this.stats.setMaximumDuration(duration);
    }

    public double getRatio() {
        return this.stats.getRatio();
    }

    public void setRatio(double ratio) throws Exception {
        if (ratio < 0.0D || ratio > 1.0D) {
            throw new IllegalArgumentException("Ratio must lie within [0,1]");
        }

        this.stats.setRatio(ratio);
    }

    public void start() throws Exception {
        this.execute(false);
    }

    /**
     * Returns quietly when the engine is not running or no graph is attached, and requires the
     * attached graph to be a NodeCopier, because the worker calls finishLayout on it.
     */
    public void execute(boolean blocking) throws Exception {
        int[] flags = Guard.getGuard();
        if (!this.isReady() || this.graph == null) {
            return;
        }

        if (!(this.graph instanceof NodeCopier)) {
            throw new IllegalStateException("The given graph is not an instance of CopiedLayoutGraph");
        }

        final ForceDirectedLayout.ThreadWorker worker = new ForceDirectedLayout.ThreadWorker(this);
        if (blocking) {
            // Holds the worker's monitor, the same one the worker takes before marking itself
            // finished. Each round drains the controller queue and then waits up to 100 ms; the
            // loop ends once the worker is finished or the engine stops running, and an interrupt
            // is only printed.
            synchronized (worker) {
                this.engine.getController().enqueue(worker);

                do {
                    this.engine.processQueue();
                    try {
                        MonitorUtils.waitFor(worker, 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!worker.finished && this.isReady());
            }

            if (flags != null) return;
        }

        // In non-blocking mode the worker is only queued and the call returns at once.
        this.engine.getController().enqueue(worker);
    }

    @Nonnull
    public OutputRestriction getOutputRestriction() {
        return this.outputRestriction;
    }

    public void setOutputRestriction(@Nonnull OutputRestriction restriction) throws Exception {
        // The @Nonnull annotation is not enforced at run time, so a null is rejected explicitly
        // here.
        if (restriction == null) {
            throw new IllegalArgumentException("Output restriction must not be null!");
        }

        this.outputRestriction = restriction;
    }

    public void dispose() throws Exception {
        this.engine.dispose();
    }

    /**
     * Reads the owner's graph when it runs, not when it is queued. The finally block marks it
     * finished and wakes waiters even if finishLayout throws, so a blocking execute never waits
     * for a flag that will not be set.
     */
    private static final class ThreadWorker implements Runnable {
        volatile boolean finished;
        private final ForceDirectedLayout owner;

        public ThreadWorker(ForceDirectedLayout owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            try {
                ((NodeCopier) this.owner.graph).finishLayout();
            } finally {
                synchronized (this) {
                    this.finished = true;
                    MonitorUtils.signalAll(this);
                }
            }
        }
    }

    /**
     * The field named graph holds the listener; run always passes null as the first argument of
     * onChanged.
     */
    private static final class GraphRunnable implements Runnable {
        private final ChangeListener graph;
        private final EventArgs options;

        public GraphRunnable(ChangeListener listener, EventArgs data) {
            this.graph = listener;
            this.options = data;
        }

        @Override
        public final void run() {
            this.graph.onChanged(null, this.options);
        }
    }

    /**
     * Returned by the engine's startLayout when prepareLayout begins a stepwise run.
     */
    public interface ProgressListener {
        void onProgress(long value);

        void onComplete();
    }
}
