package A.A.A.C.L.penalty;

/**
 * The keys under which the grid's extensions attach their findings to a cell
 * ({@link Constraint#put(Object, Object)}) for the cost stages to read.
 */
final class Accumulator {

    /** The nodes whose obstacle areas cover the cell (List). */
    static final Object NODES = "Cell.NODES";
    /** The boxes of the nodes that cover the cell. */
    static final Object NODE_BOXES = "Cell.NODE_BOXES";
    /** The edges whose label areas cover the cell (List). */
    static final Object LABEL_ROUTES = "Cell.LABEL_ROUTES";
    /** The penalties of those label areas, in the same order (List of Double). */
    static final Object LABEL_PENALTIES = "Cell.LABEL_PENALTIES";
    /** The labels whose areas cover the cell (List). */
    static final Object EDGE_LABELS = "Cell.EDGE_LABELS";
    /** The crossing costs of those labels, in the same order (List of Double). */
    static final Object EDGE_LABEL_COSTS = "Cell.EDGE_LABEL_COSTS";
    /** The port slot of the cell. */
    static final Object SLOT_INDEX = "Cell.SLOT_INDEX";
    /** The connector of the cell's port slot. */
    static final Object SLOT_CONNECTOR = "Cell.SLOT_CONNECTOR";
    /** The lane index of the cell's port slot. */
    static final Object LANE_INDEX = "Cell.LANE_INDEX";

    /**
     * Only a holder of keys, never instantiated. The keys are distinct strings, so extensions that
     * use different keys never overwrite each other's entries in a cell's map.
     */
    private Accumulator() {
    }
}
