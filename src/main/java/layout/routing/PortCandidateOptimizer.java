package layout.routing;

import app.graph2.Edge;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.Comparator;

/**
 * The port candidate pass of the layered layout: before sequencing it orders the edges at each
 * node by the port candidates of their ends (through {@link AbstractCrossingMinimizer}), and after
 * sequencing it orders the edges at each node by the positions their other ends got in their
 * layers.
 */
class PortCandidateOptimizer extends AbstractCrossingMinimizer {

    /**
     * placeTrailing passes the by-source comparator as predecessor and the by-target comparator as
     * successor. Each goes to its own edge list at the node.
     */
    @Override
    protected void reorderNode(final Node2 node, final Comparator<Object> predecessor,
            final Comparator<Object> successor, final Graph graph, final Lookup lookup,
            final GraphEditor editor) {
        node.sortSecondary(predecessor);
        node.sortPrimary(successor);
    }

    @Override
    public void placeTrailing(final Graph graph, final EdgeSection edges, final Lookup lookup,
            final GraphEditor editor) {
        // The array is indexed by node index, so every index must be below nodeCount. A node in no
        // layer keeps position 0.
        final int[] position = new int[graph.nodeCount()];
        for (int i = 0; i < edges.getLayerIndex(); i++) {
            int p = 0;
            // Positions count from the head of each layer and restart at 0 per layer. They order
            // the edge ends within one layer only.
            for (ListNode ln = edges.getNode(i).getPlacement().head(); ln != null; ln = ln.getPrev()) {
                position[((Node2) ln.getValue()).getIndex()] = p++;
            }
        }
        final Comparator<Object> bySource = new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Sorting.compareInts(position[((Edge) a).source().getIndex()],
                        position[((Edge) b).source().getIndex()]);
            }
        };
        final Comparator<Object> byTarget = new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Sorting.compareInts(position[((Edge) a).target().getIndex()],
                        position[((Edge) b).target().getIndex()]);
            }
        };
        // Runs only after the positions of all layers are recorded, so every comparison sees final
        // positions.
        for (NodeIterator it = graph.nodes(); it.ok(); it.next()) {
            reorderNode(it.node(), bySource, byTarget, graph, lookup, editor);
        }
    }
}
