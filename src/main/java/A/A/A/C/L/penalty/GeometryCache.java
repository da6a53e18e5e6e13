package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

/**
 * The geometry of a link ({@link LaneLink}); the link makes a new one whenever its domains
 * change.
 */
class GeometryCache {

    private final LaneLink link;

    GeometryCache(@Nonnull LaneLink link) {
        this.link = link;
    }
}
