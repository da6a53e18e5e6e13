package A.A.A.C.L.penalty;

import app.graph2.SlotNode;

import java.util.List;

/**
 * Base class for search algorithm components.
 *
 * <p>SearchStage provides hooks that the search invokes at its phases. Every hook
 * does nothing by default; subclasses override the ones they need.</p>
 */
public abstract class SearchStage {

    /**
     * Current search Context providing access to configuration and services.
     */
    private SearchContext context;
    /**
     * Current search state being processed.
     */
    private SearchState state;
    /**
     * Number of edges not yet evaluated by the running evaluateAll() call.
     */
    private int remaining;
    /**
     * Invoked when the search enters the given State.
     *
     * @param state - State being processed.
     */
    protected void onEnter( SearchState state ) {
    }
    /**
     * Invoked before the given State is processed.
     *
     * @param state - State being processed.
     */
    protected void onPrepare( SearchState state ) {
    }
    /**
     * Invoked while the given State is visited.
     *
     * @param state - State being processed.
     */
    protected void onVisit( SearchState state ) {
    }
    /**
     * Adds the items contributed by this stage to the given list.
     *
     * @param Items - List receiving the items.
     */
    protected void collectItems( List<Object> Items ) {
    }

    /**
     * Returns 0.0 by default, so a stage that does not override this adds no penalty to an
     * expansion.
     */
    protected double computePenalty( Expansion expansion ) {
        return 0.0;
    }
    /**
     * Returns 0.0 by default; evaluateAll stores whatever this returns in the values slot of the
     * edge.
     */
    protected double computeValue( Expansion expansion , Constraint target , Domain domain , LaneLink link , double distance ) {
        return 0.0;
    }

    /**
     * Computes a value for each Edge with computeValue().
     *
     * @param expansion - Expansion being processed.
     * @param target - Destination constraint to expand into.
     * @param domains - Array of Edge connections to process.
     * @param links - Directions array corresponding to Edges.
     * @param values - Values array to store computed values.
     * @param weights - Weights array corresponding to Edges.
     */
    void evaluateAll( Expansion expansion , Constraint target , Domain[] domains , LaneLink[] links , double[] values , double[] weights ) {
        // Counts down once per computeValue call. With 3 edges it is 3 during the first call, 2
        // during the second, and 0 when the loop ends. Directions, Values and Weights must be at
        // least as long as Edges, or indexing throws.
        remaining = domains.length;

        SlotNode[] buffer = SearchStage.getSharedBuffers();

        // Process each edge
        for (int i = 0; i < domains.length; i++) {
            // Index i ties Edges, Directions, Weights and Values together, so the arrays must be
            // in the same order.
            values[i] = computeValue( expansion , target , domains[i] , links[i] , weights[i] );
            --remaining;


            if (buffer != null) {
                break;
            }
        }
    }

    /**
     * Returns a bonus for the given Item; 0 by default.
     *
     * @param expansion - Expansion being evaluated.
     */
    protected double computeBonus( Expansion expansion ) {
        // Subclasses that give a bonus override this; the base adds nothing.
        return 0.0;
    }

    /**
     * Accepts every expansion unless a subclass narrows it.
     */
    protected boolean accepts( Expansion expansion ) {
        return true;
    }

    /**
     * Invoked when the given State is finished.
     *
     * @param state - State being processed.
     */
    protected void onFinish( SearchState state ) {
    }

    /**
     * Invoked for the given bucket of expansions.
     *
     * @param bucket - Bucket of expansions.
     */
    protected void visitNode( Bucket bucket ) {
    }

    /**
     * Invoked when the search leaves the given State.
     *
     * @param state - State being processed.
     */
    protected void onLeave( SearchState state ) {
    }
    /**
     * Handles the specified event.
     *
     * @param event - PathCache event to handle.
     */
    protected void onEvent( PathCache event ) {
    }

    /**
     * Invoked when the search exits the given State.
     */
    protected void onExit( SearchState state ) {
    }

   
    /**
     * Drops the references to the context and state held by the stage.
     */
    protected void reset() {
        // Overrides that hold more state should clear it and then call this, so the stage can be
        // reused for another search.
        this.context = null;
        this.state = null;
    }

    /**
     * Records a numeric value for distribution tracking.
     * The default implementation does nothing.
     *
     * @param metricName Name identifying this metric type
     * @param value Numeric value to record
     */
    void recordValue(String metricName, double value, boolean metric) {}

    /**
     * Records a total value for aggregation.
     * The default implementation does nothing.
     *
     * @param totalName Name identifying this total type
     * @param partialValue Partial contribution to the total
     */
    void recordTotal(String totalName, double partialValue, boolean metric) {}

    /**
     * Records an array of values for aggregation.
     * The default implementation does nothing.
     *
     * @param arrayName Name identifying this array type
     * @param buffer Array of numeric values
     */
    void recordValues(String arrayName, double[] buffer, boolean metric) {}

    // Buffers shared by all stages.
    public static void setSharedBuffers(SlotNode[] buffers) {
        sharedBuffers = buffers;
    }
    public static SlotNode[] getSharedBuffers() {
        return sharedBuffers;
    }
    /** Same as {@link #getSharedBuffers()}. */
    static SlotNode[] getLocalBuffer() {
        return sharedBuffers;
    }
    /**
     * Static, so one array is seen by every SearchStage instance; setSharedBuffers replaces it for
     * all of them at once.
     */
    private static SlotNode[] sharedBuffers;
    static {
        if (SearchStage.getSharedBuffers() != null) {
            setSharedBuffers(new SlotNode[2]);
        }
    }

    /**
     * Null before setContext and again after reset.
     */
    protected SearchContext getContext() {
        return context;
    }

    /**
     * Null before setState and again after reset.
     */
    protected SearchState getState() {
        return state;
    }

    protected void setContext(SearchContext searchContext) {
        this.context = searchContext;
    }

    protected void setState(SearchState Root) {
        this.state = Root;
    }
}
