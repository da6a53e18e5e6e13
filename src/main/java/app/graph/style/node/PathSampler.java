package app.graph.style.node;

/**
 * Maps an offset to a pair of values.
 */
interface PathSampler {

    /**
     * Returns the pair of values sampled at the given offset.
     */
    Interval<Double,Double>
    sample(
        double offset
    );

}
