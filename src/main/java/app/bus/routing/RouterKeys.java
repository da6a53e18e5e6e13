package app.bus.routing;

import app.graph2.Key;

/**
 * Data keys of the bus routing sweep.
 */
final class RouterKeys {

    /** Marks the nodes that the sweep line takes as points (a 1 by 1 box at their centre). */
    static final Key<Boolean> POINT_NODES =
            new Key<Boolean>(Boolean.class, RouterKeys.class, "BusRouter", "PointNodesDpKey");

    /**
     * A holder of constants only; the private constructor keeps it from being created.
     */
    private RouterKeys() {
    }
}
