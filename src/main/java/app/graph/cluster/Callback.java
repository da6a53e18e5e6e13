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
 * is made, fixes the shapes of the chains' edges so that no later step reshapes them.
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
        reset();
        if (chainStyle == EdgeStyle.NONE
                || treeLayout != null && graph instanceof app.layout.Graph && treeLayout.takes((app.layout.Graph) graph)) {
            return;
        }
        Set<Node2> seen = new LinkedHashSet<>();
        for (Node2 start : graph.getNodeArray()) {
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
                Edge via = side == 0 ? firstEdge(start) : otherEdge(start, firstEdge(start));
                while (true) {
                    if (side == 0) {
                        edges.add(via);
                    } else {
                        edges.add(0, via);
                    }
                    Node2 next = via.opposite(at);
                    if (next == start) {
                        closed = true;
                        break;
                    }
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
        return edge;
    }

    /** The nodes of the chains found. */
    Collection<Node2> collect() {
        return new ArrayList<>(nodes);
    }

    /** Same as {@link #collect()}. */
    Collection<Node2> pending() {
        return collect();
    }

    /** Fixes the shapes of the chains' edges and their twins in the representation. */
    void apply(LayoutContext context, Diagram diagram) {
        for (List<Edge> chain : pending) {
            for (Edge e : chain) {
                pin(context, diagram, e);
            }
        }
        pending.clear();
    }

    /** Fixes the shape of an edge of the representation and of its twin. */
    static void pin(LayoutContext context, Diagram diagram, Edge e) {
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
