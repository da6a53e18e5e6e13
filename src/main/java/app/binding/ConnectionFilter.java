package app.binding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.view.input.LineAnnotationSource;
import app.view.input.RouteProvider;
import app.view.input.SnapPoint;
import app.view.input.ToolContext;

/**
 * A lookup that filters the {@link RouteProvider} of links according to the {@link GraphEditorContext}.
 */
final class ConnectionFilter extends LookupBase {

    public ConnectionFilter(GraphEditorContext span) {
        this.owner = span;
    }

    /**
     * Wraps the {@link RouteProvider} of links known to the owner; other requests go to the base lookup.
     */
    @Override
    public Object resolve(Object item, Class Term) {
        // Only RouteProvider requests are filtered, and for them the item must be a Component2 or
        // the cast fails.
        if (Term == RouteProvider.class) {
            Component2 item1 = (Component2) item;
            // Links the owner does not show fall through to the base lookup unchanged.
            if (owner.isInView(item1)) {
                // A folded link has no master link of its own: it stands for its related ones.
                if (owner.getMasterItem(item1) == null) {
                    // With more than one related link, a LineAnnotationSource is returned and the
                    // base provider is never consulted.
                    if (owner.getRelatedEdges(item1).stream().count() > 1) {
                        return new LineAnnotationSource(item1);
                    } else {
                        Object result = super.resolve(item, Term);
                        RouteProvider provider = result instanceof RouteProvider ? (RouteProvider) result : null;
                        // Without a base provider the result is null, and the base lookup is not
                        // asked again at the end.
                        return provider != null ? new SourceEndpointFilter(provider, item1) : null;
                    }
                } else {
                    // A link with a master link takes the provider from the master link's lookup,
                    // not from the base lookup.
                    RouteProvider item3 = owner.getMasterItem(item1).lookup(RouteProvider.class);
                    return item3 != null ? new MappedEdgeFilter(owner, item3) : null;
                }
            }
        }
        return super.resolve(item, Term);
    }

    private final GraphEditorContext owner;

    /**
     * A route provider that queries with a remapped context and keeps the points whose
     * owner maps to a {@link Node2}.
     */
    static class MappedEdgeFilter implements RouteProvider {
        @Override
        public final Iterable<SnapPoint> segmentsOf(ToolContext h) {
            // The wrapped provider is queried with a remapped context, and the result is then
            // filtered.
            Iterable<SnapPoint> oneSegment = edges.segmentsOf(wrapQuery(h));
            return filterEdges(oneSegment);
        }

        private RepresentativeBinding.RemappedContext wrapQuery(ToolContext h) {
            return new RepresentativeBinding.RemappedContext(owner, h);
        }

        @Override
        public final Iterable<SnapPoint> pointsOf(ToolContext h) {
            Iterable<SnapPoint> handlePoint = edges.pointsOf(wrapQuery(h));
            return filterEdges(handlePoint);
        }

        private Iterable<SnapPoint> filterEdges(Iterable<SnapPoint> oneSegment) {
            List<SnapPoint> oneSegment1;
            // While a guard token is set, only the first point is examined.
            boolean b = ControlFlags.getGuardToken() != null;
            oneSegment1 = new ArrayList<>();
            Iterator<SnapPoint> iterator = oneSegment.iterator();
            while (iterator.hasNext()) {
                SnapPoint item = iterator.next();
                Endpoint endpoint = owner.getViewItem(item.getOwner());
                Node2 node = endpoint instanceof Node2 ? (Node2) endpoint : null;
                // Points whose owner maps to no Node2 are dropped. The kept ones are wrapped so
                // they refer back to the owner.
                if (node != null) {
                    oneSegment1.add(new RepresentativeBinding(owner, item));
                }
                if (b) {
                    break;
                }
            }

            return oneSegment1;
        }

        public MappedEdgeFilter(GraphEditorContext owner, RouteProvider edges) {
            this.owner = owner;
            this.edges = edges;
        }

        private final RouteProvider edges;
        private final GraphEditorContext owner;
    }

    /**
     * A route provider that keeps the segments owned by the link's head owner and
     * the points owned by its tail owner.
     */
    static class SourceEndpointFilter implements RouteProvider {
        @Override
        public final Iterable<SnapPoint> segmentsOf(ToolContext h) {
            // Each call builds a new list, so the result is a snapshot and does not track later
            // changes.
            List<SnapPoint> pt = new ArrayList<>();
            boolean b = ControlFlags.getGuardToken() != null;

            Iterator<SnapPoint> iterator = edges.segmentsOf(h).iterator();
            while (iterator.hasNext()) {
                SnapPoint num = iterator.next();
                // Segments are kept only when their owner is the same instance as the link's head
                // owner.
                if (num.getOwner() == sourceEndpoint.getHead().getOwner()) {
                    pt.add(num);
                }
                if (b) {
                    break;
                }
            }
            return pt;
        }

        @Override
        public final Iterable<SnapPoint> pointsOf(ToolContext h) {
            List<SnapPoint> pt = new ArrayList<>();
            boolean b = ControlFlags.getGuardToken() != null;

            Iterator<SnapPoint> iterator = edges.pointsOf(h).iterator();
            while (iterator.hasNext()) {
                SnapPoint num = iterator.next();
                // Points are kept only when their owner is the same instance as the link's tail
                // owner.
                if (num.getOwner() == sourceEndpoint.getTail().getOwner()) {
                    pt.add(num);
                }
                // While a guard token is set, only the first point is examined.
                if (b) {
                    break;
                }
            }
            return pt;
        }

        public SourceEndpointFilter(RouteProvider path1, Component2 edge) {
            this.edges = path1;
            this.sourceEndpoint = edge;
        }

        private final RouteProvider edges;
        private final Component2 sourceEndpoint;

    }

}
