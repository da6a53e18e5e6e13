package app.graph.cluster;

import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The cycle stage of the orthogonal layout engine ({@link LayoutEngine}'s hierarchy stage): it
 * finds the cycles of the graph (its blocks with as many edges as nodes) of at least the least
 * size, keeps their nodes from the engine's merging of edge chains, and, once the representation
 * is made, shapes each cycle as the cycle style names it and fixes its edges' shapes so that no
 * later step reshapes them.
 */
class Scheduler {

    private final Source cycleStyle;
    private final int minCycleSize;
    /** The edges of each cycle found and not yet applied. */
    private final List<ElementSet> pending = new ArrayList<>();
    private final Set<Node2> nodes = new LinkedHashSet<>();

    Scheduler(Source cycleStyle, int minCycleSize) {
        this.cycleStyle = cycleStyle;
        this.minCycleSize = minCycleSize;
    }

    /** Finds the cycles of the graph. */
    void begin(Graph graph) {
        reset();
        // Without a cycle style no cycle is kept, so apply does nothing and no node is held back
        // from merging.
        if (cycleStyle == Source.NONE) {
            return;
        }
        for (ElementSet block : Connectivity.splitBlocks(graph)) {
            Set<Node2> blockNodes = new LinkedHashSet<>();
            for (EdgeIterator it = block.newIterator(); it.ok(); it.next()) {
                blockNodes.add(it.edge().source());
                blockNodes.add(it.edge().target());
            }
            // A block with as many edges as nodes is a simple cycle. A triangle has 3 and 3 and is
            // kept; a single bridge edge has 1 edge and 2 nodes and is not.
            if (block.size() == blockNodes.size() && blockNodes.size() >= minCycleSize) {
                pending.add(block);
                nodes.addAll(blockNodes);
            }
        }
    }

    /** The nodes of the cycles found. */
    Collection<Node2> getNodes() {
        // This is a copy, so changes the caller makes do not reach the kept nodes.
        return new ArrayList<>(nodes);
    }

    /** Same as {@link #getNodes()}. */
    Collection<Node2> pending() {
        return getNodes();
    }

    /**
     * Shapes each cycle as a rectangle: its inner side (the one it turns to four times more than
     * to the other) gets four corners, at nodes (CIRCULAR_WITH_NODES_AT_CORNERS) or at bends
     * (CIRCULAR_WITH_BENDS_AT_CORNERS), spread over the cycle, and runs straight on elsewhere. A
     * cycle that was split, or whose nodes have no room for these corners and the edges beside
     * the cycle's, keeps its shape. Then fixes the shapes of the cycles' edges and their twins.
     */
    void apply(LayoutContext context, Diagram diagram) {
        // Each cycle gets a new ring and new corners; a null from ring or corners leaves its shape
        // as it is.
        for (ElementSet cycle : pending) {
            Edge[] ring = ring(cycle, context, diagram);
            boolean[] corners = ring == null ? null : corners(ring, diagram);
            for (int i = 0; corners != null && i < ring.length; i++) {
                int bends = 0;
                for (int j = 0; j < 4; j++) {
                    // The four corners sit at edges j·n/4. With n = 6 these are edges 0, 1, 3 and
                    // 4, one bend each. With n = 3 they are 0, 0, 1 and 2, so edge 0 takes two
                    // bends.
                    bends += j * ring.length / 4 == i && cycleStyle == Source.CIRCULAR_WITH_BENDS_AT_CORNERS ? 1 : 0;
                }
                // This gives zero to four left bends; with nodes at the corners bends stays 0 and
                // the edge runs straight.
                Callback.setBends(context, diagram, ring[i], "<<<<".substring(4 - bends));
                // The angle is 1 at a corner node and 2 where the cycle runs straight on, in the
                // units that the turn count in ring reads.
                Callback.setCorner(context, diagram, ring[i], before(ring, i, diagram), corners[i] ? 1 : 2);
            }
            // Every edge of the cycle is pinned, even in a cycle left unshaped, so no later step
            // reshapes it.
            for (EdgeIterator it = cycle.newIterator(); it.ok(); it.next()) {
                Callback.pin(context, diagram, it.edge());
            }
        }
        // Cleared, so that a second apply does nothing.
        pending.clear();
    }

    /** The twin of the cycle's edge before the given one: the edge the cycle comes back along. */
    private static Edge before(Edge[] ring, int i, Diagram diagram) {
        // The index wraps around: for i = 0 this is the twin of the last edge.
        return diagram.getReverse(ring[(i + ring.length - 1) % ring.length]);
    }

    /**
     * The cycle's edges in order with its inner side on their left, or null where an edge was
     * split.
     */
    private static Edge[] ring(ElementSet cycle, LayoutContext context, Diagram diagram) {
        List<Edge> edges = new ArrayList<>();
        Edge first = cycle.first();
        Node2 at = first.target();
        edges.add(first);
        // Every node of a simple cycle has exactly two of its edges, so this walk comes back to
        // the first edge's source.
        while (at != first.source()) {
            for (EdgeIterator it = cycle.newIterator(); it.ok(); it.next()) {
                if (!edges.contains(it.edge()) && (it.edge().source() == at || it.edge().target() == at)) {
                    edges.add(it.edge());
                    at = it.edge().opposite(at);
                    break;
                }
            }
        }
        Edge[] ring = Callback.orient(edges, first.source(), diagram);
        if (ring == null) {
            return null;
        }
        // the turns to the left: 2 less the corners on the left at each node, one a left bend
        int turns = 0;
        for (int i = 0; i < ring.length; i++) {
            turns += 2;
            for (Edge e : Callback.side(diagram, ring[i], before(ring, i, diagram))) {
                turns -= context.getAngle(e);
            }
            String bends = context.labelOf(ring[i]);
            for (int j = 0; bends != null && j < bends.length(); j++) {
                turns += bends.charAt(j) == '<' ? 1 : bends.charAt(j) == '>' ? -1 : 0;
            }
        }
        // A ring with its inner side on the left turns left four times in all. A square with its
        // four corners inside gives 4 × (2 − 1) = 4. Any other sum means the inner side is on the
        // right, so the ring is walked backwards along the twins.
        if (turns != 4) {
            Edge[] back = new Edge[ring.length];
            for (int i = 0; i < ring.length; i++) {
                // Reversing the order as well keeps each twin after the twin that comes before it
                // along the new ring.
                back[i] = diagram.getReverse(ring[ring.length - 1 - i]);
            }
            ring = back;
        }
        return ring;
    }

    /**
     * The nodes of the ring that take a corner: none for bends at the corners, else four spread
     * over the ring, first those that cannot run straight on; null where the nodes have no room
     * for that (a corner needs the cycle's edges alone inside and at most three edges outside,
     * straight on at most two on each side).
     */
    private boolean[] corners(Edge[] ring, Diagram diagram) {
        boolean[] corners = new boolean[ring.length];
        int count = 0;
        boolean atNodes = cycleStyle == Source.CIRCULAR_WITH_NODES_AT_CORNERS;
        for (int i = 0; i < ring.length; i++) {
            int inside = Callback.side(diagram, ring[i], before(ring, i, diagram)).size();
            int outside = Callback.side(diagram, before(ring, i, diagram), ring[i]).size();
            // Three edges outside are allowed only with nodes at the corners and the cycle's edge
            // alone inside; anything more leaves no room for the shape.
            if (inside > 2 || outside > 3 || (inside > 1 || !atNodes) && outside > 2) {
                return null;
            }
            // A node with three edges outside cannot run straight on, so it must become a corner.
            corners[i] = outside > 2;
            count += corners[i] ? 1 : 0;
        }
        for (int j = 0; j < 4 * ring.length && atNodes && count < 4; j++) {
            // This tries the quarter points first, then each shifted by one. With n = 8 the order
            // is 0, 2, 4, 6, then 1, 3, 5, 7.
            int i = (j % 4 * ring.length / 4 + j / 4) % ring.length;
            // Only a node with the cycle's edge alone inside can take an added corner.
            if (!corners[i] && Callback.side(diagram, ring[i], before(ring, i, diagram)).size() == 1) {
                corners[i] = true;
                count++;
            }
        }
        // Nodes at the corners need exactly four; more than four forced corners also gives null.
        // With bends at the corners every entry stays false.
        return atNodes && count != 4 ? null : corners;
    }

    /** Forgets the cycles found. */
    void reset() {
        pending.clear();
        nodes.clear();
    }

    /** Same as {@link #reset()}. */
    void finish() {
        reset();
    }

    /** Same as {@link #reset()}. */
    void release() {
        reset();
    }
}
