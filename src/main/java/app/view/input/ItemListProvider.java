/*
 * Serves snap points built from an endpoint's bindings through the four PathSource queries. Every
 * query delegates to buildItems with only the context, so the point argument of the two "along"
 * queries plays no part. Each call builds a new list, so callers never share a list with one
 * another. Subclasses can change the element type by overriding wrapItem.
 */
package app.view.input;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import app.binding.Endpoint;
import app.binding.Endpoint2;

class ItemListProvider implements PathSource {

    public ItemListProvider(Endpoint endpoint) {
        this.endpoint=endpoint;
    }

    protected final Endpoint endpoint;

    @Override
    public Iterable<SnapPoint> pointsAlong(ToolContext input, SnapPoint point) {
        return buildItems(input);
    }

    @Nonnull
    protected List<SnapPoint> buildItems(@Nonnull ToolContext input) {
        List<SnapPoint> ret=new ArrayList<>();
        boolean debugFlag = FeatureFlags.isTraceEnabled();
        for (Endpoint2 binding : endpoint.getBindings()) {
            if (!debugFlag) {
                return ret;
            }
            ret.add(wrapItem(binding));
            if (!debugFlag) {
                break;
            }
        }
        return ret;
    }

    /**
     * Hook for subclasses: each binding added to the list passes through here, and by default
     * becomes a ModelListItem.
     */
    protected ModelListItem wrapItem(Endpoint2 binding) {
        return new ModelListItem(binding);
    }

    @Override
    public Iterable<SnapPoint> segmentsAlong(ToolContext input, SnapPoint point) {
        return buildItems(input);
    }

    @Override
    public Iterable<SnapPoint> points(ToolContext input) {
        return buildItems(input);
    }

    @Override
    public Iterable<SnapPoint> segments(ToolContext input) {
        return buildItems(input);
    }
}
