package app.graph.cluster;

import app.graph2.Connectivity;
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
 * is made, fixes the shapes of the cycles' edges so that no later step reshapes them.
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
        if (cycleStyle == Source.NONE) {
            return;
        }
        for (ElementSet block : Connectivity.splitBlocks(graph)) {
            Set<Node2> blockNodes = new LinkedHashSet<>();
            for (EdgeIterator it = block.newIterator(); it.ok(); it.next()) {
                blockNodes.add(it.edge().source());
                blockNodes.add(it.edge().target());
            }
            if (block.size() == blockNodes.size() && blockNodes.size() >= minCycleSize) {
                pending.add(block);
                nodes.addAll(blockNodes);
            }
        }
    }

    /** The nodes of the cycles found. */
    Collection<Node2> getNodes() {
        return new ArrayList<>(nodes);
    }

    /** Same as {@link #getNodes()}. */
    Collection<Node2> pending() {
        return getNodes();
    }

    /** Fixes the shapes of the cycles' edges and their twins in the representation. */
    void apply(LayoutContext context, Diagram diagram) {
        for (ElementSet cycle : pending) {
            for (EdgeIterator it = cycle.newIterator(); it.ok(); it.next()) {
                Callback.pin(context, diagram, it.edge());
            }
        }
        pending.clear();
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
