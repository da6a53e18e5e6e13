package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

/**
 * The geometry of a link ({@link LaneLink}) as its segments, built once for the link's current
 * domains; the link makes a new one whenever they change.
 */
class GeometryCache {

    private final LaneLink link;
    private Chain[] segments;

    GeometryCache(@Nonnull LaneLink link) {
        this.link = link;
    }

    @Nonnull
    LaneLink getLink() {
        return link;
    }

    /**
     * The segments of the link, from its start domain to its end domain.
     */
    @Nonnull
    Chain[] getSegments() {
        if (segments == null) {
            segments = link.lanes();
        }
        return segments;
    }
}
