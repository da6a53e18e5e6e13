package app.graph.cluster;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.Reader;

/**
 * The last phase of the orthogonal layout: the compaction. It splits the edges of the orthogonal
 * representation at their bends, rectangulates the faces ({@link SegmentBuilder}), gives the
 * columns and rows their least positions (by a min-cost flow, {@link FlowBalancer}, with bend
 * reduction, else by ranking, {@link OverlapRemover}) and places each node of the graph at its
 * column and row, on the grid: two neighbouring columns (rows) lie as far apart as their widest
 * (highest) nodes of the input and the free space between two nodes need ({@link #SPACING_KEY}
 * in the graph's data, else one grid unit); with the uniform style (1) every column (row) is a
 * cell as wide as the largest node and that space. The embedding keeps the bend nodes; the first
 * phase turns them into the edges' bends.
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

    @Override
    public void run() {
        Graph graph = context.getGraph();
        Diagram diagram = context.getDiagram();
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
        java.util.TreeMap<Integer, Double> columnWidths = new java.util.TreeMap<>();
        java.util.TreeMap<Integer, Double> rowHeights = new java.util.TreeMap<>();
        for (Node2 n : graph.getNodeArray()) {
            boolean input = diagram.typeOf(n) == 0;
            columnWidths.merge(columns.vertexOf(n).getWeight(), input ? layout.getWidth(n) : 0, Math::max);
            rowHeights.merge(rows.vertexOf(n).getWeight(), input ? layout.getHeight(n) : 0, Math::max);
        }
        java.util.Map<Integer, Double> xs = positions(columnWidths, gap);
        java.util.Map<Integer, Double> ys = positions(rowHeights, gap);
        for (Node2 n : graph.getNodeArray()) {
            layout.setCenter(n, xs.get(columns.vertexOf(n).getWeight()), -ys.get(rows.vertexOf(n).getWeight()));
        }
    }

    /**
     * The places of the used columns (rows), in grid units from the first: with the uniform style
     * (1) each unit a cell holding the largest extent and the gap; else each column as far from the
     * one before as their half extents and the gap need, and at least its distance in units.
     */
    private java.util.Map<Integer, Double> positions(java.util.TreeMap<Integer, Double> extents, double gap) {
        double largest = 0;
        for (double extent : extents.values()) {
            largest = Math.max(largest, extent);
        }
        double cell = spacing * Math.ceil((largest + gap) / spacing);
        java.util.Map<Integer, Double> at = new java.util.HashMap<>();
        Integer before = null;
        for (java.util.Map.Entry<Integer, Double> entry : extents.entrySet()) {
            int weight = entry.getKey();
            if (before == null) {
                at.put(weight, weight * (style == 1 ? cell : spacing));
            } else if (style == 1) {
                at.put(weight, weight * cell);
            } else {
                double need = spacing * Math.ceil((extents.get(before) / 2 + entry.getValue() / 2 + gap) / spacing);
                at.put(weight, at.get(before) + Math.max(need, (weight - before) * (double) spacing));
            }
            before = weight;
        }
        return at;
    }
}
