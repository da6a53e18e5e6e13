package app.bus.routing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The bus descriptor of an edge for the BusRouter: the edges with equal bus ids form one bus, and
 * the ends of a bus's edges at one node with equal end ids meet in one bus node. A fixed edge keeps
 * its route, and the other edges of its bus are laid to it.
 */
public class EdgeData {
    private final Object busId;

    private final boolean fixed;

    private final Object sourceId;

    private final Object targetId;

    private final RouteMode routeMode;

    /** A free edge of the given bus, whose ends meet the bus's other ends at their nodes. */
    public EdgeData(@Nonnull Object busId) {
        // The edge is not fixed, is always routed, and both ends join their node's shared bus
        // node.
        this(busId, false);
    }

    public EdgeData(@Nonnull Object busId, boolean fixed) {
        this(busId, fixed, null, null);
    }

    public EdgeData(@Nonnull Object busId, boolean fixed, @Nullable Object sourceId, @Nullable Object targetId) {
        // ALWAYS is the default, so these edges are rerouted whatever their current path.
        this(busId, fixed, sourceId, targetId, RouteMode.ALWAYS);
    }

    public EdgeData(@Nonnull Object busId, boolean fixed, @Nullable Object sourceId, @Nullable Object targetId,
            @Nonnull RouteMode routeMode) {
        // Nothing checks the arguments for null. The annotations are the only guard.
        this.busId = busId;
        this.fixed = fixed;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.routeMode = routeMode;
    }

    @Nonnull
    public Object getBusId() {
        return busId;
    }

    public boolean isFixed() {
        return fixed;
    }

    /** The id of the bus node that the edge's source end joins; null for the node's shared one. */
    @Nullable
    public Object getSourceId() {
        return sourceId;
    }

    /**
     * The target end counterpart of getSourceId: null joins the node's shared bus node.
     */
    @Nullable
    public Object getTargetId() {
        return targetId;
    }

    /** When the edge is rerouted: always, or only when its path is not valid. */
    @Nonnull
    public RouteMode getRouteMode() {
        return routeMode;
    }
}
