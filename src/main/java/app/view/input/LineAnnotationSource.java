package app.view.input;

import java.util.ArrayList;

import app.binding.Component2;
import app.binding.Endpoint2;
import app.util.Marker;

@Deprecated
@Marker
public final class LineAnnotationSource implements RouteProvider {
    private final Component2 source;

    /**
     * Creates a new source for the given component.
     *
     * @param component the associated component
     */
    public LineAnnotationSource(Component2 component) {
        super();
        source = component;
    }

    /**
     * Creates an item for the given endpoint.
     *
     * @param context the context
     * @param endpoint the endpoint
     * @return the item for the endpoint
     */
    private ModelListItem createItem(ToolContext context, Endpoint2 endpoint) {
        return new ModelListItem(endpoint);
    }

    /** {@inheritDoc} */
    @Override
    public final Iterable<SnapPoint> segmentsOf(ToolContext context) {
        // The lookup looks for a path source on the head node; with none, the head endpoint stands
        // alone.
        PathSource pathSource = source.getHead().lookup(PathSource.class);
        if (pathSource != null) {
            return pathSource.points(context);
        } else {
            ArrayList endpoints = new ArrayList<>();
            endpoints.add(createItem(context, source.getHead()));
            return endpoints;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final Iterable<SnapPoint> pointsOf(ToolContext context) {
        // The tail's path source supplies its segments here, the mirror of the head case.
        PathSource pathSource = source.getTail().lookup(PathSource.class);
        if (pathSource != null) {
            return pathSource.segments(context);
        } else {
            ArrayList endpoints = new ArrayList<>();
            endpoints.add(createItem(context, source.getTail()));
            return endpoints;
        }
    }
}
