package layout.routing;

import app.graph2.Edge;
import app.graph2.NodeIterator;
import app.graph2.NodeGroup;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Layers a graph whose edges have directedness values (the layered layout's edge directedness):
 * an edge with a negative value points against the layering and is turned round while the
 * layerer runs, an edge with value zero takes no part in the layering, and an edge with a positive
 * value points along it. The nodes whose layer is fixed are taken out while the layerer runs.
 * The layerer is the delegate when one is set (when this stands inside a wrapper of the core
 * layerer), otherwise the core layerer itself.
 */
class SubstituteLayerer implements EdgeVisitor {

    /** The key under which the additional edge weights are handed to the layerer. */
    @Nonnull
    static final TypeKey<Integer> SUBSTITUTE_KEY = new TypeKey<>(
            Integer.class, SubstituteLayerer.class, "ConstraintIncrementalLayerer", "SubstituteWeightDpKey");

    /**
     * The key of the edges that may come to run within one layer (a boolean for each edge);
     * without it every edge may.
     */
    @Nonnull
    static final TypeKey<Boolean> FILTER_KEY = new TypeKey<>(
            Boolean.class, SubstituteLayerer.class, "ConstraintIncrementalLayerer", "SameLayerEdgesDpKey");

    private final EdgeVisitor core;
    private EdgeVisitor delegate;
    /**
     * Nodes mapped to true are taken out while the layerer runs; null means none are.
     */
    private NodeMap fixedLayers;

    SubstituteLayerer(@Nonnull EdgeVisitor core) {
        this.core = core;
    }

    /**
     * Null lets the core layerer run.
     */
    void setDelegate(EdgeVisitor delegate) {
        this.delegate = delegate;
    }

    void setFixedLayers(NodeMap fixedLayers) {
        this.fixedLayers = fixedLayers;
    }

    @Override
    public void visit(@Nonnull Graph graph, @Nonnull EdgeSection section, @Nonnull Lookup lookup) {
        final Reader directedness = graph.getReader(Anchor.edgeDirectednessKey);
        // Only the edges changed here are recorded, so the finally block undoes exactly these.
        final List<Edge> reversed = new ArrayList<>();
        final List<Edge> undirected = new ArrayList<>();
        if (directedness != null) {
            // The loop walks an array, so reversing and hiding edges does not disturb it.
            for (Edge e : graph.getEdgeArray()) {
                final double d = directedness.readDouble(e);
                // Negative values are turned round, zero is hidden, and positive values are left
                // alone.
                if (d < 0) {
                    graph.reverseEdge(e);
                    reversed.add(e);
                } else if (d == 0) {
                    graph.hideEdge(e);
                    undirected.add(e);
                }
            }
        }
        final NodeGroup fixed = new NodeGroup(graph);
        if (fixedLayers != null) {
            for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
                if (fixedLayers.getBool(it.node())) {
                    fixed.removeNodeAndEdges(it.node());
                }
            }
        }
        // The finally block restores the graph even when the layerer throws.
        try {
            (delegate != null ? delegate : core).visit(graph, section, lookup);
        } finally {
            // Restores in the reverse order of the changes: nodes first, then the hidden edges,
            // then the reversals.
            fixed.unhideAll();
            for (Edge e : undirected) {
                graph.unhideEdge(e);
            }
            for (Edge e : reversed) {
                // Reversing a second time restores the original direction.
                graph.reverseEdge(e);
            }
        }
    }
}
