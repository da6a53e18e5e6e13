/*
 * A RouteStrategy that runs the wrapped layouter on the context's owner for each routeEdge call,
 * doing nothing when that layouter is null. getLayout returns the same layouter.
 */
package app.geometry.solver;

import app.graph2.Reader;
import app.layout.Layouter;

class TargetListener implements RouteStrategy {
    private final Layouter target;

    TargetListener(Layouter target) {
        this.target = target;
    }

    @Override
    public void configure(StyleOptions config) {
    }

    @Override
    public void routeEdge(StyleOptions context, Reader outcome) {
        if (this.target != null) {
            this.target.layout(context.getOwner());
        }

    }

    @Override
    public Layouter getLayout() {
        return this.target;
    }
}
