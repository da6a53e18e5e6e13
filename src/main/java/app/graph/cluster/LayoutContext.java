package app.graph.cluster;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Reader;
import app.graph2.Rect;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The orthogonal representation of a graph that the compaction steps work on: the planar
 * embedding ({@link Diagram}) of the graph, the angle at each edge (the quarter turns,
 * counterclockwise, from the edge to the one before it round its source in the embedding's cyclic
 * order: the corner of the edge's face there, as the face lies left of its edges), the label of
 * each edge (its bends in order, each written as the {@link NodeOrientation} symbol one faces
 * after the turn when one came facing north: '&gt;' a right turn, '&lt;' a left one, '^' none,
 * '_' a reversal), and the orientation in which each edge leaves its source; its shape is the
 * directions of its segments that these two give.
 * <p>
 * The compaction numbers of an edge (low and high index, pivot, visit count, minimum distance,
 * separation, whether it constrains the distances at all) and the separation constraints between
 * nodes are read from the graph's data providers under this class's keys; an edge with no value
 * there reads as a plain edge: indexes, pivot, visit count and separation 0, minimum distance 1,
 * constrained.
 */
class LayoutContext implements ZoneResolver {

    /** Edge data: the extent (int) of the edge's object on its low side. */
    static final Object LOW_INDEX_KEY = "LayoutContext.LOW_INDEX";
    /** Edge data: the extent (int) of the edge's object on its high side. */
    static final Object HIGH_INDEX_KEY = "LayoutContext.HIGH_INDEX";
    /** Edge data: the pivot (int) of the edge. */
    static final Object PIVOT_KEY = "LayoutContext.PIVOT";
    /** Edge data: the visit count (int) of the edge. */
    static final Object VISIT_COUNT_KEY = "LayoutContext.VISIT_COUNT";
    /** Edge data: the least length (int) of the edge. */
    static final Object MIN_DISTANCE_KEY = "LayoutContext.MIN_DISTANCE";
    /** Edge data: the separation (double) that the edge asks for. */
    static final Object SEPARATION_KEY = "LayoutContext.SEPARATION";
    /** Edge data: false for an edge that takes no part in the distances. */
    static final Object CONSTRAINED_KEY = "LayoutContext.CONSTRAINED";
    /** Node data: how far the compaction may move the node, 0 fixed, 1 half fixed (none free). */
    static final Object FIXED_KEY = "LayoutContext.FIXED";
    /** Graph data: read with the graph as key, the {@link Segment}s that separate two nodes. */
    static final Object CONSTRAINTS_KEY = "LayoutContext.CONSTRAINTS";

    @Nonnull
    private final Diagram diagram;
    /**
     * The bends of each edge. setLabel drops null and empty labels, so an edge in this map always
     * has at least one bend, and labelOf gives null rather than "".
     */
    private final Map<Edge, String> shapes = new HashMap<>();
    /**
     * An absent entry reads as 0 in getAngle. registerLabels writes 2, a straight pass, for the
     * inner pieces of a split.
     */
    private final Map<Edge, Integer> angles = new HashMap<>();
    /**
     * An absent entry means the edge is unoriented, and getShape then gives "". applyOrientation
     * clears the whole map before it walks, so no orientation outlives a new walk.
     */
    private final Map<Edge, NodeOrientation> directions = new HashMap<>();
    /**
     * reset keeps this set; only discard clears it.
     */
    private final Set<Edge> flipped = new HashSet<>();
    private final Set<Node2> marked = new HashSet<>();
    /**
     * Neither reset nor discard clears the two offset maps, so a value set here outlives both.
     */
    private final Map<Edge, Integer> horizontalOffsets = new HashMap<>();
    private final Map<Edge, Integer> verticalOffsets = new HashMap<>();
    private final Guard requests = new Guard();
    private final Set<Edge> pinned = new HashSet<>();
    @Nullable
    private EdgeRouting labelRouter;
    /**
     * Read before the graph's MIN_DISTANCE data, and cleared by reset.
     */
    private final Map<Edge, Integer> minDistances = new HashMap<>();

    LayoutContext(@Nonnull Diagram diagram) {
        this.diagram = diagram;
    }

    @Nonnull
    Graph getGraph() {
        return diagram.getGraph();
    }

    /** Same as {@link #getGraph()}. */
    @Nonnull
    Graph graph() {
        return getGraph();
    }

    /** The embedding of the graph. */
    @Nonnull
    Diagram getDiagram() {
        return diagram;
    }

    /** Same as {@link #getDiagram()}. */
    @Nonnull
    Diagram diagram() {
        return diagram;
    }

    /** Same as {@link #getDiagram()}. */
    @Nonnull
    Diagram getModel() {
        return diagram;
    }

    /**
     * The edge of the embedding that stands for an edge of the input: the embedding is built on
     * the input graph, so that is the edge itself.
     */
    Edge getMappedEdge(@Nonnull Edge e) {
        return e;
    }

    /** Same as {@link #getDiagram()}. */
    @Nonnull
    EditableDiagram getEditableDiagram() {
        return diagram;
    }

    /** A cursor over the faces of the embedding. */
    @Nonnull
    SegmentIterator faces() {
        return diagram.segments();
    }

    /** Same as {@link #faces()}. */
    @Nonnull
    SegmentIterator segments() {
        return faces();
    }

    /** Same as {@link #faces()}. */
    @Nonnull
    SegmentIterator paths() {
        return faces();
    }

    @Nullable
    PathCandidate getOuterFace() {
        return diagram.getOuterFace();
    }

    /** The face whose border runs along the edge. */
    @Nullable
    PathCandidate faceOf(@Nonnull Edge e) {
        return diagram.getFace(e);
    }

    /** The twin of the edge. */
    @Nullable
    Edge reverseOf(@Nonnull Edge e) {
        return diagram.getReverse(e);
    }

    /** A new empty map from the faces to values. */
    @Nonnull
    Dominators getFaceMapping() {
        return diagram.newSegmentMap();
    }

    boolean contains(@Nullable Node2 n) {
        return getGraph().contains(n);
    }

    /** The label (bends) of the edge, null for an edge without bends. */
    @Nullable
    String labelOf(@Nonnull Edge e) {
        return shapes.get(e);
    }

    /** The directions of the edge's segments ({@link #getShape(Edge)}), as the engine reads them. */
    @Nonnull
    String getLabel(@Nonnull Edge e) {
        return getShape(e);
    }

    /**
     * The directions of the edge's segments in order, from the orientation in which it leaves its
     * source and its bends: one symbol for a straight edge, "" before any orientation is applied.
     */
    @Nonnull
    @Override
    public String getShape(@Nonnull Edge e) {
        NodeOrientation d = orientationOf(e);
        if (d == null) {
            return "";
        }
        // The first symbol is the orientation, and each bend then turns the current direction, so
        // a label of n bends gives n + 1 symbols. An edge leaving north with label ">" reads "^>".
        StringBuilder shape = new StringBuilder().append(d.symbol());
        String turns = labelOf(e);
        for (int i = 0; turns != null && i < turns.length(); i++) {
            d = d.step(NodeOrientation.fromChar(turns.charAt(i)).index());
            shape.append(d.symbol());
        }
        return shape.toString();
    }

    void setLabel(@Nonnull Edge e, @Nullable String shape) {
        if (shape == null || shape.isEmpty()) {
            shapes.remove(e);
        } else {
            shapes.put(e, shape);
        }
    }

    /** Gives the edge the segment directions that {@link #getShape(Edge)} reads. */
    void setShape(@Nonnull Edge e, @Nonnull String shape) {
        // This is the inverse of getShape: each turn is the index difference of two neighbouring
        // symbols. The shape must not be empty, because charAt(0) is read.
        StringBuilder turns = new StringBuilder();
        for (int i = 1; i < shape.length(); i++) {
            int turn = NodeOrientation.fromChar(shape.charAt(i)).index() - NodeOrientation.fromChar(shape.charAt(i - 1)).index();
            turns.append(NodeOrientation.fromIndex(turn).symbol());
        }
        directions.put(e, NodeOrientation.fromChar(shape.charAt(0)));
        // A one-symbol shape gives an empty label, which setLabel stores as no bends.
        setLabel(e, turns.toString());
    }

    /**
     * Makes the twin of the edge agree with its shape: the twin's bends are the edge's in reverse
     * order, each to the other side, and the twin leaves against the edge's last segment.
     */
    void normalizeShape(@Nonnull Edge e) {
        Edge twin = reverseOf(e);
        String shape = getShape(e);
        // A missing twin or an unoriented edge leaves nothing to match.
        if (twin == null || shape.isEmpty()) {
            return;
        }
        // Symbols are read from the end and each is turned by two steps, so "^>" gives the twin
        // "<_".
        StringBuilder back = new StringBuilder();
        for (int i = shape.length() - 1; i >= 0; i--) {
            back.append(NodeOrientation.fromChar(shape.charAt(i)).step(2).symbol());
        }
        setShape(twin, back.toString());
    }

    /** Takes the edge's bends away. */
    void clearLabel(@Nonnull Edge e) {
        shapes.remove(e);
    }

    /**
     * The quarter turns, counterclockwise, from the edge to the one before it round its source;
     * 0 when never set.
     */
    int getAngle(@Nonnull Edge e) {
        Integer angle = angles.get(e);
        return angle == null ? 0 : angle;
    }

    void setAngle(@Nonnull Edge e, int angle) {
        angles.put(e, angle);
    }

    /**
     * The corner of the edge's face at its source, as the compaction reads it: the angle (1 a
     * convex corner, 2 none, 3 a reflex corner, 4 a full turn).
     */
    int kindOf(@Nonnull Edge e) {
        return getAngle(e);
    }

    /** Same as {@link #kindOf(Edge)}. */
    int edgeType(@Nonnull Edge e) {
        return getAngle(e);
    }

    /** The orientation in which the edge leaves its source, null before any is applied. */
    NodeOrientation orientationOf(@Nonnull Edge e) {
        return directions.get(e);
    }

    /** Same as {@link #orientationOf(Edge)}. */
    NodeOrientation getDirection(@Nonnull Edge e) {
        return orientationOf(e);
    }

    /** Same as {@link #orientationOf(Edge)}. */
    NodeOrientation orientation(@Nonnull Edge e) {
        return orientationOf(e);
    }

    /** Same as {@link #orientationOf(Edge)}. */
    @Override
    public NodeOrientation getOrientation(@Nonnull Edge e) {
        return orientationOf(e);
    }

    /**
     * Splits the edge at one label node a label ({@link Diagram#splitEdge(Edge, int)}); each piece
     * keeps the edge's orientation, and a bent edge keeps its bends on its last piece.
     */
    @Override
    public void registerLabels(@Nonnull Edge e, int labels) {
        // These are read before the split because the pieces are stored under their own keys, and
        // nothing here carries the old edge's values over.
        NodeOrientation d = orientationOf(e);
        String turns = labelOf(e);
        Edge twin = reverseOf(e);
        int angle = getAngle(e);
        Edge[] pieces = diagram.splitEdge(e, labels);
        for (int i = 0; i < pieces.length; i++) {
            if (d != null) {
                directions.put(pieces[i], d);
            }
            // Only the first piece keeps the corner at the old source. The label nodes in between
            // are passed straight, at angle 2.
            setAngle(pieces[i], i == 0 ? angle : 2);
            Edge back = reverseOf(pieces[i]);
            if (back != null && twin != null) {
                // In the same way, the twin of the last piece starts at the old target and keeps
                // the twin's corner there.
                setAngle(back, i == pieces.length - 1 ? getAngle(twin) : 2);
            }
        }
        // A null label clears the last piece's bends, so an edge without bends splits into pieces
        // without bends.
        setLabel(pieces[pieces.length - 1], turns);
        for (Edge piece : pieces) {
            // This runs after all pieces are oriented and labelled, so each twin takes its shape
            // from the finished piece.
            normalizeShape(piece);
        }
    }

    /** True for a twin: the placement leaves its pieces without labels. */
    @Override
    public boolean isDummyEdge(@Nonnull Edge e) {
        return diagram.isReversed(e);
    }

    /** The edge that the twin was added for. */
    @Override
    public Edge getOriginalEdge(@Nonnull Edge e) {
        Edge original = diagram.isReversed(e) ? reverseOf(e) : null;
        return original != null ? original : e;
    }

    /** The node stands again for a plain split of its edge. */
    @Override
    public void releaseNode(@Nonnull Node2 labelNode) {
        diagram.releaseLabelNode(labelNode);
    }

    /**
     * Takes the labels of the map's edges (where the map holds one) and orients every edge that
     * can be reached from the first one, which leaves its source in the given orientation: the
     * edge before it round a node turns counterclockwise by the edge's angle, and the twin of an
     * edge leaves the other end against the edge's last segment.
     */
    void applyOrientation(@Nullable EdgeMap shapeMap, @Nullable Edge first, @Nullable NodeOrientation orientation) {
        Graph graph = getGraph();
        // Labels go in first because the twin step below reads the edge's full shape, bends
        // included. An edge the map holds no value for keeps the label it had.
        if (shapeMap != null) {
            for (Edge e : graph.getEdgeArray()) {
                Object shape = shapeMap.get(e);
                if (shape != null) {
                    setLabel(e, shape.toString());
                }
            }
        }
        // The map is cleared even when first or orientation is null, so such a call leaves every
        // edge unoriented.
        directions.clear();
        if (first == null || orientation == null) {
            return;
        }
        ArrayDeque<Edge> queue = new ArrayDeque<>();
        directions.put(first, orientation);
        queue.add(first);
        while (!queue.isEmpty()) {
            Edge e = queue.poll();
            NodeOrientation d = directions.get(e);
            Edge next = diagram.partner(e);
            // Each edge is oriented once, by whichever path reaches it first. The containsKey test
            // also keeps the walk from circling a face for ever.
            if (next != null && !directions.containsKey(next)) {
                // The angle is taken mod 4 through & 3: angle 1 steps 3, angle 2 steps 2, angle 3
                // steps 1, and angle 0 or 4 steps 4.
                directions.put(next, d.step(4 - (getAngle(e) & 3)));
                queue.add(next);
            }
            Edge twin = diagram.getReverse(e);
            if (twin != null && !directions.containsKey(twin)) {
                directions.put(twin, lastSegment(e).opposite());
                queue.add(twin);
            }
        }
    }

    /** Same as {@link #applyOrientation(EdgeMap, Edge, NodeOrientation)}. */
    void applyShape(@Nullable EdgeMap shapeMap, @Nullable Edge first, @Nullable NodeOrientation orientation) {
        applyOrientation(shapeMap, first, orientation);
    }

    /** Same as {@link #applyOrientation(EdgeMap, Edge, NodeOrientation)}. */
    void assignShapes(@Nullable EdgeMap shapeMap, @Nullable Edge first, @Nullable NodeOrientation orientation) {
        applyOrientation(shapeMap, first, orientation);
    }

    /** The orientation of the last segment of an oriented edge. */
    private NodeOrientation lastSegment(Edge e) {
        String shape = getShape(e);
        // The edge must be oriented: for an unoriented edge the shape is "" and charAt(-1) throws.
        return NodeOrientation.fromChar(shape.charAt(shape.length() - 1));
    }

    /**
     * The number of edges that meet the node on each side, by {@link NodeOrientation#index()}:
     * its out-edges by their orientation, and its in-edges that have no twin by the side their
     * last segment comes in at.
     */
    @Nonnull
    int[] getSideCounts(@Nonnull Node2 n) {
        int[] counts = new int[4];
        for (EdgeIterator it = n.outEdges(); it.ok(); it.next()) {
            NodeOrientation d = orientationOf(it.edge());
            if (d != null) {
                counts[d.index()]++;
            }
        }
        for (EdgeIterator it = n.inEdges(); it.ok(); it.next()) {
            Edge e = it.edge();
            NodeOrientation d = orientationOf(e);
            // An in-edge with a twin is left out here because the twin is already counted among
            // the out-edges.
            if (d != null && diagram.getReverse(e) == null) {
                counts[lastSegment(e).opposite().index()]++;
            }
        }
        return counts;
    }

    /**
     * The ports of the node, one row a side by {@link NodeOrientation#index()}: the edges that
     * meet that side at 0 and the edges on that side that bend at 2 (the callers read no more).
     */
    @Nonnull
    int[][] computePorts(@Nonnull Node2 n, @Nonnull Rect box) {
        int[] counts = getSideCounts(n);
        int[][] ports = new int[4][3];
        for (int side = 0; side < 4; side++) {
            ports[side][0] = counts[side];
        }
        for (EdgeIterator it = n.outEdges(); it.ok(); it.next()) {
            NodeOrientation d = orientationOf(it.edge());
            // An out-edge counts as bent in column 2 when it has any label at all.
            if (d != null && labelOf(it.edge()) != null) {
                ports[d.index()][2]++;
            }
        }
        return ports;
    }

    /** True for a node of the graph that an oriented edge meets. */
    boolean isPlaced(@Nonnull Node2 n) {
        if (!contains(n)) {
            return false;
        }
        int[] counts = getSideCounts(n);
        // A node met only by unoriented edges counts as not placed.
        return counts[0] + counts[1] + counts[2] + counts[3] > 0;
    }

    /** True for a node that a split of the embedding added for a bend. */
    boolean isBendNode(@Nonnull Node2 n) {
        return diagram.typeOf(n) == 2;
    }

    /** True for a node that a split of the embedding added for a crossing. */
    boolean isDummyNode(@Nonnull Node2 n) {
        return diagram.typeOf(n) == 1;
    }

    /**
     * True for a node on a group border: an edge at it is marked in the graph's data under
     * {@link GroupBorderFlipper#GROUP_BORDER_KEY}.
     */
    boolean isBorder(@Nonnull Node2 n) {
        Reader borders = getGraph().getReader(GroupBorderFlipper.GROUP_BORDER_KEY);
        // When there is no reader under the key, no node is a border node.
        for (EdgeIterator it = n.edges(); borders != null && it.ok(); it.next()) {
            if (borders.readBoolean(it.edge())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orients the edges again from the first oriented one, keeping its orientation, so that the
     * orientations agree with the labels after these changed (flips, turned single segments); from
     * north where no edge is oriented.
     */
    void finish() {
        // This keeps the orientation of the first oriented edge in array order. The null map
        // leaves every label as it is.
        for (Edge e : getGraph().getEdgeArray()) {
            if (orientationOf(e) != null) {
                applyOrientation(null, e, orientationOf(e));
                return;
            }
        }
        // every edge was split at its bends: the pieces start from north
        Edge[] edges = getGraph().getEdgeArray();
        if (edges.length > 0) {
            applyOrientation(null, edges[0], NodeOrientation.NORTH);
        }
    }

    /** True for an edge whose border was flipped. */
    boolean isMarked(@Nonnull Edge e) {
        return flipped.contains(e);
    }

    void markFlipped(@Nonnull Edge e) {
        flipped.add(e);
    }

    /** Marks a node whose edges have to be routed anew. */
    void markNode(@Nonnull Node2 n) {
        marked.add(n);
    }

    boolean needsRouting(@Nonnull Node2 n) {
        return marked.contains(n);
    }

    /** The port offset across the edge that {@link #portOffset(Edge)} gives, else the data's. */
    int lowIndexOf(@Nonnull Edge e) {
        // A set offset stands for both sides, so low and high index are then equal.
        Integer offset = portOffset(e);
        return offset != null ? offset : readInt(LOW_INDEX_KEY, e, 0);
    }

    int highIndexOf(@Nonnull Edge e) {
        Integer offset = portOffset(e);
        return offset != null ? offset : readInt(HIGH_INDEX_KEY, e, 0);
    }

    /**
     * The grid units that the edge's port keeps free on both sides of its line, across it: a
     * vertical edge's horizontal offset, a horizontal edge's vertical one; null where none is set.
     */
    @Nullable
    private Integer portOffset(@Nonnull Edge e) {
        NodeOrientation d = orientationOf(e);
        // A horizontal edge takes the vertical offset and a vertical edge the horizontal one. An
        // unoriented edge has neither.
        return d == null ? null : d.isHorizontalFlow() ? verticalOffsets.get(e) : horizontalOffsets.get(e);
    }

    void setHorizontalOffset(@Nonnull Edge e, int offset) {
        horizontalOffsets.put(e, offset);
    }

    void setVerticalOffset(@Nonnull Edge e, int offset) {
        verticalOffsets.put(e, offset);
    }

    /** The side of its source the edge leaves at: same as {@link #orientationOf(Edge)}. */
    NodeOrientation sideOf(@Nonnull Edge e) {
        return orientationOf(e);
    }

    /** True for an edge that takes no part in the distances, whose port offsets stay. */
    boolean isExcluded(@Nonnull Edge e) {
        return !isConstrained(e);
    }

    /** Asks for extra space between two nodes: a separation that {@link #constraints()} lists. */
    void addRequest(@Nonnull Segment request) {
        requests.add(request);
    }

    int pivotOf(@Nonnull Edge e) {
        return readInt(PIVOT_KEY, e, 0);
    }

    int visitCountOf(@Nonnull Edge e) {
        return readInt(VISIT_COUNT_KEY, e, 0);
    }

    int minDistanceOf(@Nonnull Edge e) {
        Integer set = minDistances.get(e);
        if (set != null) {
            return set;
        }
        return readInt(MIN_DISTANCE_KEY, e, 1);
    }

    double separationOf(@Nonnull Edge e) {
        Reader r = getGraph().getDataProvider(SEPARATION_KEY);
        // get is checked first so that an edge with no value reads 0, rather than whatever
        // readDouble returns for it.
        return r == null || r.get(e) == null ? 0 : r.readDouble(e);
    }

    boolean isConstrained(@Nonnull Edge e) {
        Reader r = getGraph().getDataProvider(CONSTRAINED_KEY);
        // A missing reader, or no value for the edge, counts as constrained.
        return r == null || r.get(e) == null || r.readBoolean(e);
    }

    boolean isFixed(@Nonnull Node2 n) {
        // An absent value reads as 2, which is neither fixed nor semi-fixed.
        return readInt(FIXED_KEY, n, 2) == 0;
    }

    boolean isSemiFixed(@Nonnull Node2 n) {
        return readInt(FIXED_KEY, n, 2) == 1;
    }

    /** True for a corner of the drawing that is no node of the input: a bend. */
    boolean isCorner(@Nonnull Node2 n) {
        return isBendNode(n);
    }

    /**
     * The segment of the drawing that the edge runs along: the edge itself, as each edge is one
     * segment once its bends are nodes.
     */
    @Nonnull
    Edge segmentOf(@Nonnull Edge e) {
        return e;
    }

    /** True for a segment that takes no part in the distances, so that a merge may move it. */
    boolean isFree(@Nonnull Edge segment) {
        return !isConstrained(segment);
    }

    /** A cursor over the {@link Segment}s that separate two nodes. */
    @Nonnull
    Cursor2 constraints() {
        Reader r = getGraph().getDataProvider(CONSTRAINTS_KEY);
        // The graph itself is the key for the separation list. A value that is not an Iterable is
        // ignored.
        Object segments = r == null ? null : r.get(getGraph());
        // Requests from addRequest come along with the graph's segments on every call.
        Guard list = new Guard(requests);
        if (segments instanceof Iterable) {
            for (Object s : (Iterable<?>) segments) {
                list.add(s);
            }
        }
        return list.cursor();
    }

    private int readInt(Object key, Object e, int absent) {
        Reader r = getGraph().getDataProvider(key);
        // This follows the same absent rule as separationOf: a null value gives the default, not
        // readInt's answer.
        return r == null || r.get(e) == null ? absent : r.readInt(e);
    }

    /** Sets the least length of an edge, over the one the graph's data gives. */
    void setMinDistance(@Nonnull Edge e, int distance) {
        minDistances.put(e, distance);
    }

    /** Marks an edge whose shape is final. */
    void pin(@Nonnull Edge e) {
        pinned.add(e);
    }

    /** True for an edge whose shape is final: pinned, or kept by the embedding. */
    boolean isFixed(@Nonnull Edge e) {
        return pinned.contains(e) || diagram.isFixed(e);
    }

    /** Forgets what the layout engine set for its run: pins, least lengths and marked nodes. */
    void reset() {
        // The representation (shapes, angles, orientations, flips) is kept so another pass can run
        // on it.
        pinned.clear();
        minDistances.clear();
        marked.clear();
    }

    /** Forgets the whole representation: shapes, angles, orientations and the run's settings. */
    void discard() {
        reset();
        shapes.clear();
        angles.clear();
        directions.clear();
        flipped.clear();
    }
    /**
     * Attaches the label placer that moves the edges' labels with the splits and joins of the
     * embedding, or detaches it (null).
     */
    void setLabelPlacer(@Nullable EdgeLabelPlacer placer) {
        // The previous router is detached first, so this context never has more than one
        // registered on the diagram.
        if (labelRouter != null) {
            diagram.removeEdgeRouter(labelRouter);
            labelRouter = null;
        }
        if (placer != null) {
            labelRouter = new EdgeRouting() {
                @Override
                public void applyFlags(Edge edge, Edge[] siblings) {
                    placer.splitEdgeLabels(edge, siblings);
                }

                @Override
                public void applyFlagsReversed(Edge[] siblings, Edge edge) {
                    placer.mergeEdgeLabels(siblings, edge);
                }

                @Override
                public void placeLabels(Edge e, PathCandidate[] primary, PathCandidate[] secondary) {
                    placer.placeLabels(e, primary, secondary);
                }

                @Override
                public void placeLabelsAt(Edge e, PathCandidate[] primary, PathCandidate[] secondary) {
                    placer.placeLabelsAt(e, primary, secondary);
                }
            };
            diagram.setEdgeRouter(labelRouter);
        }
    }

    /** Same as {@link #setLabelPlacer(EdgeLabelPlacer)}. */
    void setEdgeLabelPlacer(@Nullable EdgeLabelPlacer placer) {
        setLabelPlacer(placer);
    }

    /** True for a node that a split added for a crossing (as {@link #isDummyNode}). */
    boolean isJunction(@Nonnull Node2 n) {
        return isDummyNode(n);
    }

    /** True for a node that a split added for a bend (as {@link #isBendNode}). */
    boolean isTerminal(@Nonnull Node2 n) {
        return isBendNode(n);
    }
}
