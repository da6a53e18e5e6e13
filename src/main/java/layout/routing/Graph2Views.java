package layout.routing;

import app.graph2.Accessors;
import app.graph2.Factory;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Reader;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The graph of id nodes that holds the sequence constraints of a layered layout graph (under
 * {@link EmptyHolder#EMPTY_LIST}): its id map under {@link SequenceConstraintKeys#ID2NODE_DP_KEY}
 * and the start/end flags of its nodes under {@link SequenceConstraintKeys#HEAD_TAIL_DP_KEY}, as
 * {@link OrderConstraintFactory} builds it.
 */
final class Graph2Views {

    private Graph2Views() {
    }

    /** The constraint graph the given graph holds, or null. */
    @Nullable
    static Graph find(@Nonnull Graph graph) {
        final Reader reader = graph.getReader(EmptyHolder.EMPTY_LIST);
        final Object constraints = reader == null ? null : reader.read(graph);
        // No reader, or an object under the key that is not a graph, both count as no constraint
        // graph.
        return constraints instanceof Graph ? (Graph) constraints : null;
    }

    /** Creates an empty constraint graph (id map and flags) and registers it on the given graph. */
    @Nonnull
    static Graph create(@Nonnull Graph graph) {
        final Graph constraints = new Graph();
        // One map serves the whole constraint graph; copyNode enters the id nodes in the map
        // passed to it.
        constraints.setReader(SequenceConstraintKeys.ID2NODE_DP_KEY, Accessors.constant(new HashMap()));
        constraints.setReader(SequenceConstraintKeys.HEAD_TAIL_DP_KEY, Factory.createSourceReadable());
        graph.setReader(EmptyHolder.EMPTY_LIST, Accessors.constant(constraints));
        return constraints;
    }

    /**
     * Creates the id node of the given id in the constraint graph and enters it in the id map;
     * a non-null flag marks it for the start (true) or the end (false) of its layer.
     */
    @Nonnull
    static Node2 copyNode(@Nonnull Graph constraints, Object id, @Nonnull Map idMap, @Nullable Boolean startOrEnd) {
        final Node2 node = constraints.createNode();
        // A second node for the same id replaces the first in the map, while the earlier node
        // stays in the constraint graph.
        idMap.put(id, node);
        // Null leaves the node without a flag, which differs from false, the end of its layer.
        if (startOrEnd != null) {
            ((NodeMap) constraints.getReader(SequenceConstraintKeys.HEAD_TAIL_DP_KEY)).set(node, startOrEnd);
        }
        return node;
    }
}
