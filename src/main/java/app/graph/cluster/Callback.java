package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The chain stage of the orthogonal layout engine ({@link LayoutEngine}'s packing stage): it finds
 * the chains of the graph (paths through nodes with two edges) of at least the least number of
 * nodes, keeps their nodes from the engine's merging of edge chains, and, once the representation
 * is made, shapes the chains' edges as the chain style names it and fixes them so that no later
 * step reshapes them.
 */
class Callback {

    private final EdgeStyle chainStyle;
    private final int chainSize;
    private EdgeMap descriptors;
    private Source cycleStyle = Source.NONE;
    private int minCycleSize = 4;
    /** The integrated tree stage, may be null. */
    private Bounds2 treeLayout;
    /** The edges of each chain found and not yet applied. */
    private final List<List<Edge>> pending = new ArrayList<>();
    /**
     * Keeps insertion order and no duplicates, so collect lists the chain nodes in the order
     * found.
     */
    private final Set<Node2> nodes = new LinkedHashSet<>();

    Callback(EdgeStyle chainStyle, int chainSize) {
        this.chainStyle = chainStyle;
        this.chainSize = chainSize;
    }

    /** The edge layout descriptors of the run. */
    void setDescriptorMap(EdgeMap descriptors) {
        this.descriptors = descriptors;
    }

    /** With a cycle style, a closed chain of at least the least cycle size is left to the cycle stage. */
    void setCycleStyle(Source cycleStyle) {
        this.cycleStyle = cycleStyle;
    }

    void setMinCycleSize(int minCycleSize) {
        this.minCycleSize = minCycleSize;
    }

    /** The integrated tree stage: a graph it takes whole has no chains for this stage. */
    void setTreeLayout(Bounds2 treeLayout) {
        this.treeLayout = treeLayout;
    }

    /** Finds the chains of the graph. */
    void enter(Graph graph) {
        // Earlier chains are dropped first, so an early return leaves nothing pending.
        reset();
        // The instanceof test lets only an app.layout.Graph be offered to the tree stage.
        if (chainStyle == EdgeStyle.NONE
                || treeLayout != null && graph instanceof app.layout.Graph && treeLayout.takes((app.layout.Graph) graph)) {
            return;
        }
        Set<Node2> seen = new LinkedHashSet<>();
        for (Node2 start : graph.getNodeArray()) {
            // Only nodes with two edges start a chain; seen keeps a chain from being walked twice.
            if (start.degree() != 2 || seen.contains(start)) {
                continue;
            }
            // walk both ways from the node through the nodes with two edges
            List<Node2> chain = new ArrayList<>();
            List<Edge> edges = new ArrayList<>();
            chain.add(start);
            seen.add(start);
            boolean closed = false;
            for (int side = 0; side < 2 && !closed; side++) {
                Node2 at = start;
                // Side 0 follows one edge and side 1 the other; side 1 prepends, so nodes and
                // edges run from end to end.
                Edge via = side == 0 ? firstEdge(start) : otherEdge(start, firstEdge(start));
                while (true) {
                    if (side == 0) {
                        edges.add(via);
                    } else {
                        edges.add(0, via);
                    }
                    Node2 next = via.opposite(at);
                    // Back at the start means a cycle, and the second side is skipped since the
                    // first went all the way round.
                    if (next == start) {
                        closed = true;
                        break;
                    }
                    // The edge to an end node is already added, so an open chain has one more edge
                    // than nodes: a–b–c–d–e with b, c, d of two edges gives 3 nodes and 4 edges.
                    if (next.degree() != 2 || !seen.add(next)) {
                        break;
                    }
                    if (side == 0) {
                        chain.add(next);
                    } else {
                        chain.add(0, next);
                    }
                    via = otherEdge(next, via);
                    at = next;
                }
            }
            // chainSize counts nodes, not edges.
            boolean cycle = closed && cycleStyle != Source.NONE && chain.size() >= minCycleSize;
            if (chain.size() >= chainSize && !cycle) {
                pending.add(edges);
                nodes.addAll(chain);
            }
        }
    }

    private static Edge firstEdge(Node2 node) {
        return node.edges().edge();
    }

    private static Edge otherEdge(Node2 node, Edge edge) {
        for (app.graph2.EdgeIterator it = node.edges(); it.ok(); it.next()) {
            if (it.edge() != edge) {
                return it.edge();
            }
        }
        // Falls back to the given edge when the node has no other.
        return edge;
    }

    /** The nodes of the chains found. */
    Collection<Node2> collect() {
        // A copy, so callers cannot change the stored set.
        return new ArrayList<>(nodes);
    }

    /** Same as {@link #collect()}. */
    Collection<Node2> pending() {
        return collect();
    }

    /**
     * Shapes the edges of each chain whose two sides lie in one face (its edges are bridges, so its
     * turns need no counterpart elsewhere) as the style names it: STRAIGHT runs the chain in one
     * direction without bends; the wrapped styles run it in rows of about the square root of its
     * edges, turning back at two nodes or by two bends of one edge, one row to the right, the next
     * to the left. Then fixes the shapes of the chains' edges and their twins.
     */
    void apply(LayoutContext context, Diagram diagram) {
        for (List<Edge> chain : pending) {
            Node2 start = chain.get(0).source();
            // Starts at the end of the first edge that is not shared with the second, so the walk
            // begins at the chain's end.
            if (chain.size() > 1 && (start == chain.get(1).source() || start == chain.get(1).target())) {
                start = chain.get(0).target();
            }
            Edge[] path = orient(chain, start, diagram);
            // Chains left unshaped (a split edge, no twin, or two faces) are still pinned below.
            if (path != null && diagram.getFace(path[0]) == diagram.getFace(diagram.getReverse(path[0]))) {
                // 10 edges give rows of 4: edges 4 and 9 turn back, and edge 5 follows a turn.
                int row = Math.max(2, (int) Math.ceil(Math.sqrt(path.length)));
                for (int i = 0; i < path.length; i++) {
                    // a row of edges, then an edge back to the next row, turning right after an
                    // even row and left after an odd one
                    int block = i / (row + 1);
                    boolean back = chainStyle != EdgeStyle.STRAIGHT && i % (row + 1) == row;
                    boolean after = chainStyle != EdgeStyle.STRAIGHT && i > 0 && i % (row + 1) == 0;
                    String turn = block % 2 == 0 ? ">" : "<";
                    // With bends at turns, the edge back takes two bends the same way, ">>" or
                    // "<<"; every other edge runs straight.
                    setBends(context, diagram, path[i], back && chainStyle == EdgeStyle.WRAPPED_WITH_BENDS_AT_TURNS ? turn + turn : "");
                    if (chainStyle == EdgeStyle.WRAPPED_WITH_NODES_AT_TURNS && (back || after)) {
                        // Right turns (3) in even blocks, left turns (1) in odd ones; the edge
                        // after a turn uses the block before.
                        setCorner(context, diagram, path[i], diagram.getReverse(path[i - 1]), (after ? block - 1 : block) % 2 == 0 ? 3 : 1);
                    } else if (i > 0) {
                        setCorner(context, diagram, path[i], diagram.getReverse(path[i - 1]), 2);
                    }
                }
            }
            for (Edge e : chain) {
                pin(context, diagram, e);
            }
        }
        // Only the chains are cleared; the found nodes stay until reset.
        pending.clear();
    }

    /**
     * The edges of a path or cycle of the embedding in order from the start node, each the one of
     * the edge and its twin that leaves the node before it; null where an edge was split or has no
     * twin.
     */
    static Edge[] orient(List<Edge> edges, Node2 start, Diagram diagram) {
        Edge[] path = new Edge[edges.size()];
        Node2 at = start;
        for (int i = 0; i < path.length; i++) {
            Edge e = edges.get(i);
            if (!diagram.getGraph().contains(e) || diagram.getReverse(e) == null) {
                return null;
            }
            // Takes whichever of the edge and its twin leaves the node reached so far.
            path[i] = e.source() == at ? e : diagram.getReverse(e);
            at = path[i].target();
        }
        return path;
    }

    /** Gives the edge the bends (turns as it runs) and its twin the same bends the other way. */
    static void setBends(LayoutContext context, Diagram diagram, Edge e, String turns) {
        StringBuilder back = new StringBuilder();
        for (int i = turns.length() - 1; i >= 0; i--) {
            // Reversed order and flipped sides: ">>" gives "<<" for the twin.
            back.append(turns.charAt(i) == '<' ? '>' : '<');
        }
        context.setLabel(e, turns);
        context.setLabel(diagram.getReverse(e), back.toString());
    }

    /**
     * Sets the corners on the left of an edge at its source up to the edge before it on a path
     * through the node (1 a left turn, 2 straight on, 3 a right turn): one corner of that size, or
     * quarter turns where edges lie between; the corners on the other side take the rest, a
     * quarter turn each and the remainder at the edge before.
     */
    static void setCorner(LayoutContext context, Diagram diagram, Edge e, Edge before, int corner) {
        List<Edge> inside = side(diagram, e, before);
        List<Edge> outside = side(diagram, before, e);
        for (Edge f : inside) {
            // A single inside edge takes the whole corner; several take a quarter turn each.
            context.setAngle(f, inside.size() == 1 ? corner : 1);
        }
        for (Edge f : outside) {
            // The edge before takes what is left of the full turn: corner 2 with one outside edge
            // gives it 2, so the corners sum to 4.
            context.setAngle(f, f == before ? 4 - corner - (outside.size() - 1) : 1);
        }
    }

    /**
     * The edges leaving a node from the given one round to the other (left out), each the one
     * before the last: the edges whose corners lie on the first one's left up to the other.
     */
    static List<Edge> side(Diagram diagram, Edge from, Edge to) {
        List<Edge> side = new ArrayList<>();
        // The outDegree bound ends the walk if to is never reached.
        for (Edge e = from; e != to && side.size() <= from.source().outDegree(); e = diagram.partner(e)) {
            side.add(e);
        }
        return side;
    }

    /** Fixes the shape of an edge of the representation and of its twin. */
    static void pin(LayoutContext context, Diagram diagram, Edge e) {
        // Edges that were split or removed from the representation are skipped.
        if (diagram.getGraph().contains(e)) {
            context.pin(e);
            if (diagram.getReverse(e) != null) {
                context.pin(diagram.getReverse(e));
            }
        }
    }

    /** Forgets the chains found. */
    void reset() {
        pending.clear();
        nodes.clear();
    }

    /** Same as {@link #reset()}. */
    void finish() {
        reset();
    }

    /** Same as {@link #reset()}. */
    void exit(Graph graph) {
        reset();
    }
}
