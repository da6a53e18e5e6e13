package A.A.A.C.L.penalty;

/**
 * Holds the type of the specs that a search state sets aside in the graph data
 * ({@link DataKeys#PENDING_SPECS}) and takes up again later.
 */
final class SpecHolder {

    /**
     * A spec that is switched off while it is set aside and on again when it is taken up.
     */
    interface Spec {
        void activate();

        void deactivate();
    }

    /**
     * Only holds a type; it is never instantiated.
     */
    private SpecHolder() {
    }
}
