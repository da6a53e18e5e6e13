package A.A.A.C.L.penalty;

import app.graph2.ElementSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A bus: the edges that are routed together along one backbone, with the descriptor that made
 * them one bus.
 */
class CacheItem {

    private final ElementSet members;
    private final Object descriptor;

    CacheItem(@Nonnull ElementSet members, @Nullable Object descriptor) {
        this.members = members;
        this.descriptor = descriptor;
    }

    @Nonnull
    ElementSet getMembers() {
        return members;
    }
}
