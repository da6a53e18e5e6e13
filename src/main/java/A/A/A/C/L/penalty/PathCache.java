package A.A.A.C.L.penalty;

import app.graph2.Edge;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The routes ({@link Slot}) registered for the edges of one search.
 */
class PathCache {

    private final SearchContext context;
    private final Map<Edge, Slot> slots = new HashMap<>();

    PathCache(@Nonnull SearchContext context) {
        this.context = context;
    }

    void register(@Nonnull Edge edge, @Nonnull Slot slot) {
        slots.put(edge, slot);
    }

    /**
     * The route registered for the edge, null for none.
     */
    @Nullable
    Slot get(@Nonnull Object edge) {
        return slots.get(edge);
    }
}
