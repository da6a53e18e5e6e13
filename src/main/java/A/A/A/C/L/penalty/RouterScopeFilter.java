/*
 * Decides for each edge whether it falls inside the routing scope, which is given as a byte. The
 * scope selects all edges, edges with an endpoint accepted by the node filter, or edges accepted
 * by the edge filter.
 */
package A.A.A.C.L.penalty;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Reader;
import app.bus.routing.RoutingScope;

class RouterScopeFilter extends DefaultReader {
    private final byte scope;
    private final Reader nodeFilter;
    private final Reader edgeFilter;

    /**
     * A null filter means no restriction for its scope.
     */
    RouterScopeFilter(byte scope, Reader nodeFilter, Reader edgeFilter) {
        this.scope = scope;
        this.nodeFilter = nodeFilter;
        this.edgeFilter = edgeFilter;
    }

    /**
     * @see Reader#readBoolean(Object)
     */
    @Override
    public boolean readBoolean(Object item) {
        try {
            if (scope == (byte) RoutingScope.ROUTE_ALL_EDGES.getValue())
                return true;
        } catch (IllegalStateException e) {
            throw passThrough(e);
        }

        // The item must be an Edge. The source is tested first, so the target is passed to the
        // node filter only when the source is rejected.
        if (scope == (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.getValue()) {
            Edge edge = (Edge) item;

            try {
                if (nodeFilter == null || nodeFilter.readBoolean(edge.source()))
                    return true;

                if (nodeFilter.readBoolean(edge.target()))
                    return true;
                else
                    return false;
            } catch (IllegalStateException e) {
                throw passThrough(e);
            }
        } else if (scope == (byte) RoutingScope.ROUTE_AFFECTED_EDGES.getValue()) {
            if (edgeFilter == null || edgeFilter.readBoolean(item))
                return true;
            else
                return false;
        } else
            throw new IllegalStateException("Unknown original router scope: " + scope);
    }

    /**
     * Returns the caught exception itself, so filter failures are rethrown unchanged.
     */
    private static IllegalStateException passThrough(IllegalStateException e) {
        return e;
    }
}
