/*
 * Holds the per-run state of a layout pass: the view being laid out, its pipeline configuration, a
 * random source, two executors, scale, depth, and a start time for elapsed-time checks.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Executor;
import app.graph2.SafeRandom;
import app.graph2.TaskRunner;

/**
 * Carries the GraphView being laid out together with its configuration, random source,
 * executors and timing state.
 */
class LayoutContext {
    private GraphView graph;
    private long startTime;
    private double scale;
    private SafeRandom random;
    private int depth;

    // the second executor is the first one unless a queue executor is requested
    private Executor nodeRandomA;
    private Executor nodeRandomB;
    private LayoutPipeline config;

    protected LayoutContext() {
    }

    /**
     * Defaults to a seeded random source and a separate queue executor.
     */
    LayoutContext(GraphView g, LayoutPipeline params) {
        this(g, params, true, true);
    }

    /**
     * The start time is taken here, so getElapsed measures from construction. A determinate
     * context seeds its random source with a fixed value so runs repeat; otherwise an unseeded
     * SafeRandom is used.
     */
    LayoutContext(GraphView g, LayoutPipeline params, boolean determinate, boolean useQueueExec) {
        this.graph = g;
        this.config = params;

        this.startTime = System.currentTimeMillis();
        int[] buf = Guard.getGuard();
        if (determinate) {
            this.random = new SafeRandom(1337L);
            if (buf != null) {
                this.nodeRandomA = TaskRunner.INLINE.newExecutor();

                this.nodeRandomB = useQueueExec ? TaskRunner.getCurrent().newExecutor() : this.nodeRandomA;
                return;
            }
        }
        this.random = new SafeRandom();
        this.nodeRandomA = TaskRunner.INLINE.newExecutor();
        this.nodeRandomB = useQueueExec ? TaskRunner.getCurrent().newExecutor() : this.nodeRandomA;
    }

    LayoutPipeline getConfig() {
        return config;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getScale() {
        return scale;
    }

    void setScale(double scale) {
        this.scale = scale;
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    void setGraph(GraphView graph) {
        this.graph = graph;
    }

    public int getDepth() {
        return depth;
    }

    void setDepth(int depth) {
        this.depth = depth;
    }

    public SafeRandom getRandom() {
        return random;
    }

    public long getElapsed() {
        return System.currentTimeMillis() - startTime;
    }

    GraphView getLayoutGraph() {
        return graph;
    }

    /**
     * Node spacing comes from the pipeline's maximum distance, and edge spacing from its minimum
     * distance.
     */
    public double getNodeSpacing() {
        return config.getMaxDistance();
    }

    public double getEdgeSpacing() {
        return config.getMinDistance();
    }


    Executor getRngA() {
        return nodeRandomA;
    }

    Executor getRngB() {
        return nodeRandomB;
    }


    /**
     * Closes only the second executor. When no queue executor was requested, that executor is the
     * first one, so it is closed as well. A second call throws NullPointerException because the
     * field is already null.
     */
    void release() {
        nodeRandomA = null;

        nodeRandomB.close();
        nodeRandomB = null;
    }
}
