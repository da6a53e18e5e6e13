package A.A.A.C.L.penalty;

/**
 * Keys of graph data that the search reads when a caller registers it.
 */
final class DataKeys {

    /**
     * An attribute map in which the search contexts built on a graph keep their shared "VISITED"
     * list.
     */
    static final Object SEARCH_STATE = "PathSearch.SEARCH_STATE";

    /**
     * An attribute map holding, per search state, the specs it set aside.
     */
    static final Object PENDING_SPECS = "PathSearch.PENDING_SPECS";

    /**
     * The class holds only constants, and the private constructor keeps it from being created.
     */
    private DataKeys() {
    }
}
