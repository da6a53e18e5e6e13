package app.graph.cluster;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.Reader;

/**
 * The last phase of the orthogonal layout: the compaction. It splits the edges of the orthogonal
 * representation at their bends, rectangulates the faces ({@link SegmentBuilder}), gives the
 * columns and rows their least positions (by a min-cost flow, {@link FlowBalancer}, with bend
 * reduction, else by ranking, {@link OverlapRemover}) and places each node of the graph at its
 * column and row. A column and a row are a whole number of grid units wide: enough for the widest
 * (highest) node of the input and the free space between two nodes ({@link #SPACING_KEY} in the
 * graph's data, else one grid unit). The embedding keeps the bend nodes; the first phase turns
 * them into the edges' bends.
 */
class LayoutPhase implements LoopLayout {

    /** The graph's data: the least free space between the boxes of two nodes. */
    static final Object SPACING_KEY = "LayoutPhase.SPACING";

    /** Same as {@link #SPACING_KEY} (the name its other caller uses). */
    static final Object PHASE_KEY = SPACING_KEY;

    private LayoutContext context;
    private int spacing = 1;
    private short style;
    private short alignment;
    private int level;
    private boolean bendReduction = true;
    private boolean preserveEdgeOrder;
    private SegmentBuilder segmentBuilder;
    private Point2 orderStage;

    @Override
    public void setSpacing(int spacing) {
        this.spacing = Math.max(1, spacing);
    }

    @Override
    public void setContext(LayoutContext context) {
        this.context = context;
    }

    @Override
    public void setStyle(short style) {
        this.style = style;
    }

    void setAlignment(short alignment) {
        this.alignment = alignment;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    /** With bend reduction the positions come from a min-cost flow, else from a ranking. */
    void setBendReduction(boolean bendReduction) {
        this.bendReduction = bendReduction;
    }

    void setPreserveEdgeOrder(boolean preserveEdgeOrder) {
        this.preserveEdgeOrder = preserveEdgeOrder;
    }

    /** The rectangulation to use; a new one is made when none is set. */
    void setSegmentBuilder(SegmentBuilder segmentBuilder) {
        this.segmentBuilder = segmentBuilder;
    }

    void setOrderStage(Point2 orderStage) {
        this.orderStage = orderStage;
    }

    /**
     * Whether the phase runs on the embedding a post-processor built ({@link BoxLayout},
     * {@link LineLayout}): the engine's first phase does not hear its bends, so the phase itself
     * writes each split edge's bend nodes back as its bend points before the post-processor reads
     * them.
     */
    boolean writesBends() {
        return false;
    }

    @Override
    public void run() {
        Graph graph = context.getGraph();
        Diagram diagram = context.getDiagram();
        Optimizer bends = null;
        if (writesBends()) {
            bends = new Optimizer();
            bends.setContext(diagram);
            bends.initialize();
        }
        for (Edge e : graph.getEdgeArray()) {
            if (!diagram.isReversed(e) && context.orientationOf(e) == null) {
                context.applyOrientation(null, e, NodeOrientation.NORTH);
            }
        }
        EdgeMap shapes = graph.createEdgeMap();
        for (Edge e : graph.getEdgeArray()) {
            shapes.set(e, context.labelOf(e) == null ? "" : context.labelOf(e));
        }
        BendNormalizer.normalize(graph, context, new DefaultReader() {
            @Override
            public boolean readBoolean(Object edge) {
                return true;
            }
        }, shapes);
        graph.disposeEdgeMap(shapes);
        context.finish();
        DistanceMatrix columns = new DistanceMatrix(DistanceMatrix.MODE_FORWARD, context);
        DistanceMatrix rows = new DistanceMatrix(DistanceMatrix.MODE_REVERSE, context);
        (segmentBuilder != null ? segmentBuilder : new SegmentBuilder()).initialize(context, columns, rows);
        (bendReduction ? new FlowBalancer() : new OverlapRemover()).apply(context, columns, rows);
        if (!(graph instanceof app.layout.Graph)) {
            return;
        }
        app.layout.Graph layout = (app.layout.Graph) graph;
        Reader space = graph.getDataProvider(SPACING_KEY);
        double gap = space != null && space.read(graph) != null ? space.readInt(graph) : spacing;
        double width = 0;
        double height = 0;
        // under NodeSplitter a node is a copy: its size is that of the node it stands for
        Reader sizes = graph.getDataProvider(NodeSplitter.NODE_SIZE_KEY);
        for (Node2 n : graph.getNodeArray()) {
            Object size = sizes != null && diagram.typeOf(n) == 0 ? sizes.read(n) : null;
            if (size instanceof NodeSize) {
                width = Math.max(width, ((NodeSize) size).width);
                height = Math.max(height, ((NodeSize) size).height);
            } else if (diagram.typeOf(n) == 0) {
                width = Math.max(width, layout.getWidth(n));
                height = Math.max(height, layout.getHeight(n));
            }
        }
        double column = spacing * Math.ceil((width + gap) / spacing);
        double row = spacing * Math.ceil((height + gap) / spacing);
        for (Node2 n : graph.getNodeArray()) {
            layout.setCenter(n, columns.vertexOf(n).getWeight() * column, -rows.vertexOf(n).getWeight() * row);
        }
        if (bends != null) {
            bends.finish();
        }
    }
}
