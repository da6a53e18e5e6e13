package app.graph.cluster;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.Placement;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The last phase of the orthogonal layout: the compaction. It splits the edges of the orthogonal
 * representation at their bends, rectangulates the faces ({@link SegmentBuilder}), gives the
 * columns and rows their least positions (by a min-cost flow, {@link FlowBalancer}, with bend
 * reduction, else by ranking, {@link OverlapRemover}) and places each node of the graph at its
 * column and row. A column and a row are a whole number of grid units wide: enough for the widest
 * (highest) node of the input and the free space between two nodes ({@link #SPACING_KEY} in the
 * graph's data, else one grid unit). The embedding keeps the bend nodes; the first phase turns
 * them into the edges' bends. In the NORMAL and UNIFORM styles a node whose side holds several
 * edges takes the room of a block of grid points first ({@link #makeRoom}).
 */
class LayoutPhase implements LoopLayout {

    /** The graph's data: the least free space between the boxes of two nodes. */
    static final Object SPACING_KEY = "LayoutPhase.SPACING";

    /** Same as {@link #SPACING_KEY} (the name its other caller uses). */
    static final Object PHASE_KEY = SPACING_KEY;

    /** Tells the bend normalizer to split every edge at its bends. */
    private static final DefaultReader EVERY_EDGE = new DefaultReader() {
        @Override
        public boolean readBoolean(Object edge) {
            return true;
        }
    };

    private LayoutContext context;
    private int spacing = 1;
    /**
     * -1 matches neither NORMAL (0) nor UNIFORM (1), so no blocks are built until a style is set.
     */
    private short style = -1;
    private short alignment;
    private int level;
    private boolean bendReduction = true;
    private boolean preserveEdgeOrder;
    private SegmentBuilder segmentBuilder;
    private Point2 orderStage;
    /** The edges that left each node of a block ({@link #makeRoom}), in their order round it. */
    private final Map<Node2, List<Edge>> roomEdges = new LinkedHashMap<>();
    /** The box edges of the blocks, each of weight 1. */
    private EdgeMap boxEdges;

    @Override
    public void setSpacing(int spacing) {
        // The spacing is the grid unit and divides the column and row widths in run(); a unit of
        // zero would make them infinite or NaN.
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
            // Only forward edges without an orientation get NORTH, so every forward edge has one
            // before its bends are split.
            if (!diagram.isReversed(e) && context.orientationOf(e) == null) {
                context.applyOrientation(null, e, NodeOrientation.NORTH);
            }
        }
        EdgeMap shapes = graph.createEdgeMap();
        for (Edge e : graph.getEdgeArray()) {
            // A missing label becomes the empty string, so the map holds a string for every edge.
            shapes.set(e, context.labelOf(e) == null ? "" : context.labelOf(e));
        }
        BendNormalizer.normalize(graph, context, EVERY_EDGE, shapes);
        graph.disposeEdgeMap(shapes);
        context.finish();
        // Blocks need new nodes and sizes, so only an app.layout.Graph gets them, and only when
        // the phase does not write bends itself.
        Map<Node2, Node2[][]> rooms = (style == 0 || style == 1) && !writesBends() && graph instanceof app.layout.Graph
                ? makeRoom((app.layout.Graph) graph, diagram) : new LinkedHashMap<>();
        // the box edges weigh more in the compaction, so that it stretches no block it need not
        boolean keep = !rooms.isEmpty() && graph.getDataProvider(LayoutContext.SEPARATION_KEY) == null;
        if (keep) {
            graph.addDataProvider(LayoutContext.SEPARATION_KEY, boxEdges);
        }
        DistanceMatrix columns = new DistanceMatrix(DistanceMatrix.MODE_FORWARD, context);
        DistanceMatrix rows = new DistanceMatrix(DistanceMatrix.MODE_REVERSE, context);
        (segmentBuilder != null ? segmentBuilder : new SegmentBuilder()).initialize(context, columns, rows);
        (bendReduction ? new FlowBalancer() : new OverlapRemover()).apply(context, columns, rows);
        // The provider is removed only if this run added it, so the caller's own provider
        // survives.
        if (keep) {
            graph.removeDataProvider(LayoutContext.SEPARATION_KEY);
        }
        if (!rooms.isEmpty()) {
            // The box edge map is disposed only after the compaction has read it.
            graph.disposeEdgeMap(boxEdges);
        }
        // Centers can only be written on an app.layout.Graph; other graphs keep just the computed
        // matrices.
        if (!(graph instanceof app.layout.Graph)) {
            return;
        }
        app.layout.Graph layout = (app.layout.Graph) graph;
        Reader space = graph.getDataProvider(SPACING_KEY);
        // A null value under the key counts as absent, and then the grid unit is the gap.
        double gap = space != null && space.read(graph) != null ? space.readInt(graph) : spacing;
        double width = 0;
        double height = 0;
        // under NodeSplitter a node is a copy: its size is that of the node it stands for
        Reader sizes = graph.getDataProvider(NodeSplitter.NODE_SIZE_KEY);
        for (Node2 n : graph.getNodeArray()) {
            // Only nodes of type 0 are measured; the bend points do not widen the cells.
            Object size = sizes != null && diagram.typeOf(n) == 0 ? sizes.read(n) : null;
            if (size instanceof NodeSize) {
                width = Math.max(width, ((NodeSize) size).width);
                height = Math.max(height, ((NodeSize) size).height);
            } else if (diagram.typeOf(n) == 0) {
                width = Math.max(width, layout.getWidth(n));
                height = Math.max(height, layout.getHeight(n));
            }
        }
        // Rounds up to whole grid units: a unit of 10, a widest node of 25 and a gap of 10 give
        // ceil(35 / 10) = 4, so a column is 40 wide.
        double column = spacing * Math.ceil((width + gap) / spacing);
        double row = spacing * Math.ceil((height + gap) / spacing);
        for (Node2 n : graph.getNodeArray()) {
            // The row weight is negated, so a larger weight gives a smaller y.
            layout.setCenter(n, columns.vertexOf(n).getWeight() * column, -rows.vertexOf(n).getWeight() * row);
        }
        // Runs after every center is set, because it reads the centers of the block points.
        placeRooms(layout, diagram, rooms);
        if (bends != null) {
            // The optimizer is finished only after the positions are final, so the bends it writes
            // see them.
            bends.finish();
        }
    }

    /**
     * Gives each node whose side holds several edges the room of a block of grid points, a columns
     * and b rows more than a point: in NORMAL (style 0) the cells {@link GridPlacer} gives it from
     * its own side counts, in UNIFORM (style 1) for every node the most edges on one side of any
     * node ({@link NodeSizer}), less one. The node stands as the block's top left point, joined to
     * the other points of the block's border by box edges; each of its edges leaves from a point of
     * its side, in their order round the node, so no two of them start on one line. Returns the
     * points of each block (null inside it).
     */
    private Map<Node2, Node2[][]> makeRoom(app.layout.Graph layout, Diagram diagram) {
        Map<Node2, Node2[][]> rooms = new LinkedHashMap<>();
        // The field outlives a run, and placeRooms reads every entry, so stale blocks must go.
        roomEdges.clear();
        Node2[] nodes = layout.getNodeArray();
        int most = 0;
        for (Node2 n : nodes) {
            for (int count : diagram.typeOf(n) == 0 ? context.getSideCounts(n) : new int[0]) {
                most = Math.max(most, count);
            }
        }
        // a self-loop of fewer than two bends (the flow leaves a few so) cannot close: laid out as before
        for (Edge e : layout.getEdgeArray()) {
            // Once a short self-loop sets most to 0 it stays 0, so one such loop turns blocks off
            // for the whole graph.
            most = e.isSelfLoop() && (context.labelOf(e) == null || context.labelOf(e).length() < 2) ? 0 : most;
        }
        // No side holds two edges, so there is nothing to spread; the box edge map is not created.
        if (most < 2) {
            return rooms;
        }
        // a self-loop is split at a straight point, so that the normalizer splits it at its bends
        EdgeMap shapes = layout.createEdgeMap();
        for (Edge e : layout.getEdgeArray()) {
            // Only the forward edge of each twin pair is split; its reverse follows from the
            // split.
            if (e.isSelfLoop() && !diagram.isReversed(e)) {
                int angle = context.getAngle(e);
                int back = context.getAngle(diagram.getReverse(e));
                String turns = context.labelOf(e);
                Edge[] pieces = diagram.splitEdge(e, 1);
                diagram.markBend(pieces[0].target());
                context.setAngle(pieces[0], angle);
                // An angle of 2 on both sides of the new point makes it straight; the loop's turns
                // move to the second piece.
                context.setAngle(pieces[1], 2);
                context.setAngle(diagram.getReverse(pieces[0]), 2);
                context.setAngle(diagram.getReverse(pieces[1]), back);
                shapes.set(pieces[1], turns);
            }
        }
        BendNormalizer.normalize(layout, context, EVERY_EDGE, shapes);
        layout.disposeEdgeMap(shapes);
        context.finish();
        boxEdges = layout.createEdgeMap();
        NodeSize[] sizes = new NodeSize[nodes.length];
        // Saved because the sizers below overwrite the sizes; each node gets its size back in the
        // next loop.
        for (int m = 0; m < nodes.length; m++) {
            sizes[m] = layout.getSize(nodes[m]);
        }
        // the handlers size the nodes in grid cells; the nodes keep their own sizes
        GridPlacer cells = new GridPlacer(1);
        NodeSizer same = new NodeSizer(spacing, new Rect());
        if (style == 0) {
            // Only NORMAL places cells, and only NORMAL commits them after the loop.
            cells.place(context);
        } else {
            same.assignSizes(context);
        }
        for (int m = 0; m < nodes.length; m++) {
            Node2 n = nodes[m];
            layout.setSize(n, sizes[m].width, sizes[m].height);
            // Skips nodes not of type 0, unplaced nodes and nodes without out-edges; these stay
            // single points.
            if (diagram.typeOf(n) != 0 || !context.isPlaced(n) || n.outDegree() == 0) {
                continue;
            }
            // In UNIFORM a size of 3 gives a = b = 2, a block of 3 × 3 points.
            int a = style == 0 ? cells.columnOf(n) : same.getSize(n) - 1;
            int b = style == 0 ? cells.rowOf(n) : same.getSize(n) - 1;
            List<Edge> outs = new ArrayList<>();
            for (EdgeIterator it = n.outEdges(); it.ok(); it.next()) {
                outs.add(it.edge());
            }
            // a node with an edge without a twin or an orientation stays a point
            boolean loop = false;
            for (Edge e : outs) {
                loop |= diagram.getReverse(e) == null || context.orientationOf(e) == null;
            }
            // A block of 0 by 0 would be just the node.
            if (a == 0 && b == 0 || loop) {
                continue;
            }
            // the edges of each side in clockwise order, from the first edge of a side on
            List<List<Edge>> sides = new ArrayList<>();
            for (int side = 0; side < 4; side++) {
                sides.add(new ArrayList<>());
            }
            int start = 0;
            // Skips edges of angle 0 to reach the first edge of a side, but stops at the last
            // edge, so start stays an index even if every angle is 0.
            while (start < outs.size() - 1 && context.getAngle(outs.get(start)) == 0) {
                start++;
            }
            for (int k = 0; k < outs.size(); k++) {
                Edge e = outs.get((start + k) % outs.size());
                // The orientation's index picks the side: 0 north, 1 east, 2 south, 3 west.
                sides.get(context.orientationOf(e).index()).add(e);
            }
            // Only border cells get points; the inside of the block stays null.
            Node2[][] block = new Node2[a + 1][b + 1];
            Edge[][][] slots = new Edge[a + 1][b + 1][4];
            for (int i = 0; i <= a; i++) {
                for (int j = 0; j <= b; j++) {
                    if (i == 0 || j == 0 || i == a || j == b) {
                        block[i][j] = i + j == 0 ? n : layout.createNode();
                        if (i + j > 0) {
                            diagram.markBend(block[i][j]);
                        }
                    }
                }
            }
            // north left to right, east top down, south right to left, west bottom up
            for (int side = 0; side < 4; side++) {
                List<Edge> list = sides.get(side);
                // Centers the edges on their side: with a = 4 (five points) and 3 north edges,
                // first = (5 - 3) / 2 = 1, giving slots 1, 2 and 3.
                int first = ((side % 2 == 0 ? a : b) + 1 - list.size()) / 2;
                for (int k = 0; k < list.size(); k++) {
                    int at = first + k;
                    int i = side == 0 ? at : side == 1 ? a : side == 2 ? a - at : 0;
                    int j = side == 0 ? 0 : side == 1 ? at : side == 2 ? b : b - at;
                    slots[i][j][side] = list.get(k);
                }
            }
            // the box edges clockwise round the block's border (along a line where it has no width)
            List<int[]> ring = new ArrayList<>();
            // Each entry holds the point and the side its box edge leaves by (1 east, 2 south, 3
            // west, 0 north).
            for (int i = 0; i < a; i++) {
                ring.add(new int[] {i, 0, 1});
            }
            for (int j = 0; j < b; j++) {
                ring.add(new int[] {a, j, 2});
            }
            for (int i = a; i > 0 && b > 0; i--) {
                ring.add(new int[] {i, b, 3});
            }
            for (int j = b; j > 0 && a > 0; j--) {
                ring.add(new int[] {0, j, 0});
            }
            for (int[] r : ring) {
                // Steps one point along that side: east adds 1 to i, west subtracts 1, south adds
                // 1 to j, north subtracts 1.
                int i = r[0] + (r[2] == 1 ? 1 : r[2] == 3 ? -1 : 0);
                int j = r[1] + (r[2] == 2 ? 1 : r[2] == 0 ? -1 : 0);
                Edge box = layout.createEdge(block[r[0]][r[1]], block[i][j]);
                Edge twin = layout.createEdge(block[i][j], block[r[0]][r[1]]);
                diagram.linkEdges(box, twin);
                boxEdges.set(box, 1);
                boxEdges.set(twin, 1);
                diagram.addDirectEdge(twin);
                slots[r[0]][r[1]][r[2]] = box;
                // The twin enters its point from the opposite side, (side + 2) mod 4.
                slots[i][j][(r[2] + 2) % 4] = twin;
            }
            // each point's edges in clockwise order, the angles between them
            for (int i = 0; i <= a; i++) {
                for (int j = 0; j <= b; j++) {
                    Node2 v = block[i][j];
                    for (int side = 0; v != null && side < 4; side++) {
                        Edge e = slots[i][j][side];
                        if (e != null) {
                            // Moves the edge to this point, last round it; visiting the sides in
                            // order 0 to 3 gives clockwise order.
                            reattach(layout, e, v, e.target(), true);
                            reattach(layout, diagram.getReverse(e), e.target(), v, false);
                            // Finds the nearest occupied side before this one, going back round;
                            // the loop ends at the edge's own side at the latest.
                            int before = side + 3;
                            while (slots[i][j][before % 4] == null) {
                                before--;
                            }
                            // North and south edges only give angle 2 each; a lone edge gets 4, a
                            // full turn.
                            context.setAngle(e, side + 4 - before);
                        }
                    }
                }
            }
            rooms.put(n, block);
            // The original out-edges are kept so that placeRooms can move them back onto the node.
            roomEdges.put(n, outs);
        }
        if (style == 0) {
            cells.commit();
        }
        // The embedding is rebuilt only when points were added.
        if (!rooms.isEmpty()) {
            diagram.refresh();
            context.finish();
        }
        return rooms;
    }

    /**
     * Draws each node of a block ({@link #makeRoom}) over its block, as large as the block with
     * the node's own size round it, and lets each of its edges end where it leaves the node's box;
     * the edges run from the node again.
     */
    private void placeRooms(app.layout.Graph layout, Diagram diagram, Map<Node2, Node2[][]> rooms) {
        Map<Edge, Point> ends = new LinkedHashMap<>();
        Map<Node2, double[]> boxes = new HashMap<>();
        for (Map.Entry<Node2, Node2[][]> room : rooms.entrySet()) {
            Node2 n = room.getKey();
            double w = layout.getWidth(n);
            double h = layout.getHeight(n);
            // The box starts inverted, so the first point sets all four bounds.
            double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (Node2[] column : room.getValue()) {
                for (Node2 v : column) {
                    if (v == null) {
                        continue;
                    }
                    // The box spans the point centers plus half the node's size on each side:
                    // points at x 0 and 40 with w = 20 give x from -10 to 50, a width of 60.
                    box[0] = Math.min(box[0], layout.getCenterX(v) - w / 2);
                    box[1] = Math.min(box[1], layout.getCenterY(v) - h / 2);
                    box[2] = Math.max(box[2], layout.getCenterX(v) + w / 2);
                    box[3] = Math.max(box[3], layout.getCenterY(v) + h / 2);
                    for (EdgeIterator it = v.outEdges(); it.ok(); it.next()) {
                        Edge e = it.edge();
                        double dx = Math.signum(layout.getCenterX(e.target()) - layout.getCenterX(v));
                        double dy = Math.signum(layout.getCenterY(e.target()) - layout.getCenterY(v));
                        // Box edges end inside the block and get no end point; only edges that
                        // leave it do.
                        if (!contains(room.getValue(), e.target())) {
                            // Orthogonal edges have one of dx and dy at 0, so the end lies on the
                            // middle of the point's side of the node box.
                            ends.put(e, new Point(layout.getCenterX(v) + dx * w / 2, layout.getCenterY(v) + dy * h / 2));
                        }
                    }
                }
            }
            boxes.put(n, box);
        }
        for (Map.Entry<Node2, List<Edge>> edges : roomEdges.entrySet()) {
            for (Edge e : edges.getValue()) {
                reattach(layout, e, edges.getKey(), e.target(), true);
                // The reverse edge must end at the node again, so its twin stays paired with it.
                reattach(layout, diagram.getReverse(e), diagram.getReverse(e).source(), edges.getKey(), false);
            }
        }
        for (Map.Entry<Node2, double[]> box : boxes.entrySet()) {
            double[] b = box.getValue();
            layout.setSize(box.getKey(), b[2] - b[0], b[3] - b[1]);
            layout.setLocation(box.getKey(), b[0], b[1]);
        }
        for (Map.Entry<Edge, Point> end : ends.entrySet()) {
            layout.setSourcePoint(end.getKey(), end.getValue());
            // Both twins get the same point, so the two directions of an edge meet the box there.
            layout.setTargetPoint(diagram.getReverse(end.getKey()), end.getValue());
        }
    }

    private static boolean contains(Node2[][] block, Node2 v) {
        // Compares by identity; the null cells inside a block never match.
        for (Node2[] column : block) {
            for (Node2 w : column) {
                if (w == v) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the edge run from source to target: it keeps its place round an end that stays and
     * goes last round a new one, and round its source also where last is set.
     */
    private static void reattach(Graph graph, Edge e, Node2 source, Node2 target, boolean last) {
        // The edge keeps its place next to a neighbour round an unchanged end; a null reference
        // with AFTER puts it last.
        Edge out = e.source() != source || last ? null : e.nextOutEdge() != null ? e.nextOutEdge() : e.prevOutEdge();
        Edge in = e.target() != target ? null : e.nextInEdge() != null ? e.nextInEdge() : e.prevInEdge();
        graph.changeEdge(e, source, out, target, in, out != null && out == e.nextOutEdge() ? Placement.BEFORE : Placement.AFTER,
                in != null && in == e.nextInEdge() ? Placement.BEFORE : Placement.AFTER);
    }
}
