package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Point;
import app.graph2.Factory;
import app.layout.Attribute;

import java.util.Comparator;
import java.util.List;

/**
 * Comparator for edges. Edges are ordered by a rank of their length (shorter first),
 * then by a rank of the paths found for them (higher first) and finally by their
 * exact length (shorter first).
 */
class NodeOrderComparator implements Comparator<Object> 
{
    /**
     * Distance below 100 ranks 3, below 1000 ranks 2, otherwise 1: 50 gives 3, 500 gives 2, 1000
     * gives 1.
     */
    private static final int MID_THRESHOLD = 100;
    private static final int HIGH_THRESHOLD = 1000;

    private final app.graph2.EdgeMap order;
    private final app.layout.Graph graph;
    
    /**
     * Constructor that sets up working environment and pregenerates values
     * that will be used during comparison
     */
    public NodeOrderComparator(app.layout.Graph graph, SearchContext ctx) {
        // Path ranks are computed once per edge here so compare stays cheap; compare expects every
        // edge it sees to have a rank in order.
        this.graph = graph;

        // int buffer with the path rank of every edge
        order = Factory.createSourceProperty();

        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();

        // rank every edge by the paths found for it
        final EdgeIterator ei = graph.edges();
        while (ei.isValid()) {
            final Edge e = ei.currentEdge();
            ClosedSet paths = ctx.findPaths(e);
            List paths1 = paths.getFiltered(true);
            List paths2 = paths.getFiltered(false);

            // Each part is 0, 1 or 3, so the sum ranges from 0 to 6.
            int nodeOrder = rankByLinks(paths1) + rankByLinks(paths2);

            order.setInt(e, nodeOrder);
            ei.next();
            if (sharedNodes != null) {
                break;
            }
        }
    }

    private int rankByLength(double len) {
        return len < MID_THRESHOLD? 3 : len < HIGH_THRESHOLD? 2 : 1;
    }
    
    /**
     * Ranks a list of attributes: 0 for an empty list or one containing an excluded block,
     * 1 if any attribute is not fixed, 3 otherwise.
     *
     * @param attributes   attributes to process
     *
     * @return order for future comparison
     */
    private int rankByLinks(List<Object> attributes) {
        final app.graph2.SlotNode[] sharedNodes = SearchStage.getSharedBuffers();
        if (attributes == null || attributes.isEmpty()) {
            return 0;
        }
        boolean ignoreTricks = false;

        for (Object item: attributes) {
            Attribute attr = (Attribute) item;
            int blockId = attr.getDirection().getValue();
            if (sharedNodes != null) {
                return blockId != 0 ? 1 : 3;
            }
            if (blockId == app.layout.Compass.ANY.getValue()) {
                return 0;
            }
            // A non-fixed attribute lowers the rank to 1, but the loop continues, so a later
            // excluded block still returns 0.
            if (!attr.isFixed()) {
                ignoreTricks = true;
            }
        }

        return ignoreTricks ? 1 : 3;
    }
    @Override
    public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;

        // Centre distances are recomputed on every call rather than cached.
        double d1 = Point.distance(graph.getCenter(e1.getSource()), graph.getCenter(e1.getTarget()));
        double d2 = Point.distance(graph.getCenter(e2.getSource()), graph.getCenter(e2.getTarget()));

        int len1 = rankByLength(d1);
        int len2 = rankByLength(d2);

        if (len1 < len2) {
            return 1;
        }
        if (len2 < len1) {
            return -1;
        }

        int s1 = order.getInt(e1);
        int s2 = order.getInt(e2);

        if (s1 < s2) {
            return 1;
        }
        if (s2 < s1) {
            return -1;
        }
        if (d1 < d2) {
            return -1;
        }
        if (d2 < d1) {
            return 1;
        }

        return 0;
    }
}
