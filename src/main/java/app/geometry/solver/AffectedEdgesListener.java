/*
 * Adapts a Collector, keyed and scoped to affected edges, to RouteStrategy: each routeEdge call
 * hands the context's owner to that collector, and getLayout returns the same collector.
 */
package app.geometry.solver;

import app.graph2.Reader;
import app.layout.Layouter;
import app.bus.routing.Collector;
import app.bus.routing.RoutingScope;

class AffectedEdgesListener implements RouteStrategy {
    private final Collector wires = new Collector((Layouter)null);

    AffectedEdgesListener() {
        this.wires.setKey(FieldNames.AFFECTED_EDGES_KEY);
        this.wires.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
    }

    @Override
    public void configure(StyleOptions config) {
    }

    @Override
    public void routeEdge(StyleOptions context, Reader outcome) {
        this.wires.collect(context.getOwner());
    }

    @Override
    public Layouter getLayout() {
        return this.wires;
    }
}
