package app.graph.cluster;

import app.graph2.Graph;

/**
 * The compaction phase ({@link LayoutPhase}) as a base that spaces the ports before it runs: a
 * subclass gives the edges of the representation ({@link #portManager}) their port offsets and
 * asks for extra space between nodes, in whole grid units ({@link #scale}), then runs the
 * inherited spacing, the compaction.
 */
class ItemEvent extends LayoutPhase {

    /** The graph of the representation. */
    protected Graph box;
    /** The orthogonal representation, which keeps the offsets and the requests. */
    protected LayoutContext portManager;
    /** The size of a grid unit. */
    protected double scale = 1;

    @Override
    public void setContext(LayoutContext context) {
        super.setContext(context);
        this.portManager = context;
        this.box = context.getGraph();
    }

    @Override
    public void setSpacing(int spacing) {
        super.setSpacing(spacing);
        this.scale = Math.max(1, spacing);
    }

    /** Same as {@link #setOrderStage(Point2)}. */
    void setBounds(Point2 bounds) {
        setOrderStage(bounds);
    }

    /** Same as {@link #setLevel(int)}. */
    void setMode(int mode) {
        setLevel(mode);
    }

    /** Spaces the ports, then compacts. */
    @Override
    public void run() {
        spacePorts();
    }

    /** The compaction, with the offsets and requests that a subclass made before. */
    public void spacePorts() {
        super.run();
    }
}
