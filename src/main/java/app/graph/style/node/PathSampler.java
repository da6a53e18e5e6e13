package app.graph.style.node;

import app.graph.binding.Sample;

/**
 * Maps an offset to a pair of values.
 */
interface PathSampler {

    /**
     * Returns the pair of values sampled at the given offset.
     */
    Sample<Double,Double>
    position(
        double offset
    );

}
