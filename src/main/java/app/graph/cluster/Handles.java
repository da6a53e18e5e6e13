package app.graph.cluster;

/** Lookups on the handles of the cluster tree ({@link RouteSolver}). */
final class Handles {

    private Handles() {
    }

    /**
     * The handle that stands in for a hidden one: its nearest visible ancestor, or the head where
     * none is.
     */
    static Element2 representativeOf(ElementHandle handle) {
        ElementHandle h = handle.getParent();
        while (h != null && !h.isVisible() && h.getParent() != null) {
            h = h.getParent();
        }
        return h;
    }
}
