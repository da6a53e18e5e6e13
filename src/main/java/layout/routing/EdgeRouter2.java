package layout.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.layout.Graph;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The sequencer of the fixed elements of an incremental layout: it keeps the order that the
 * drawing has, each layer sorted by the nodes' current x-coordinates. A bend node of an edge
 * stands where the straight line between the edge's ends crosses its layer.
 */
public class EdgeRouter2 implements Router {

    @Override
    public void routeEdge(@Nonnull final Graph graph, @Nonnull EdgeSection section, @Nonnull final Lookup table,
            @Nonnull GraphEditor editor) {
        for (int i = 0; i < section.getLayerIndex(); i++) {
            final Branch layer = section.getNode(i);
            final Guard order = new Guard(layer.getPlacement().cursor());
            // Each x is computed once before sorting, so the comparator does not recompute it.
            // Every compared node must have an entry, or unboxing a null throws.
            final Map<Object, Double> xs = new HashMap<>();
            for (ListNode cell = order.head(); cell != null; cell = cell.getPrev()) {
                xs.put(cell.getValue(), sketchX(graph, table, (Node2) cell.getValue()));
            }
            order.sort(new Comparator<Object>() {
                @Override
                public int compare(Object first, Object second) {
                    return Double.compare(xs.get(first), xs.get(second));
                }
            });
            layer.addBlock(order);
        }
    }

    private static double sketchX(Graph graph, Lookup table, Node2 node) {
        final NodeInfo2 info = table.stateOf(node);
        // Only a bend node that carries an edge is interpolated. Any other node uses its own
        // center.
        final Edge edge = info != null && info.getPlacement() == LayoutFlags.BEND ? info.getPortOfNode() : null;
        if (edge == null) {
            return graph.getCenterX(node);
        }
        final int source = table.stateOf(edge.source()).getIndex();
        final int target = table.stateOf(edge.target()).getIndex();
        // Example: the source in layer 2, the target in layer 6 and the bend in layer 3 give a
        // share of 0.25. Equal layers take the midpoint instead of dividing by zero.
        final double share = target == source ? 0.5 : (info.getIndex() - source) / (double) (target - source);
        return graph.getCenterX(edge.source()) + share * (graph.getCenterX(edge.target()) - graph.getCenterX(edge.source()));
    }
}
