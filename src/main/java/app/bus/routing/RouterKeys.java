package app.bus.routing;

import app.graph2.Key;

/**
 * Data keys of the bus routing sweep.
 */
final class RouterKeys {

    /** Marks the nodes that the sweep line takes as points (a 1 by 1 box at their centre). */
    static final Key<Boolean> POINT_NODES =
            new Key<Boolean>(Boolean.class, RouterKeys.class, "BusRouter", "PointNodesDpKey");

    /** Marks the nodes that a connector router run takes as candidates. */
    static final Key<Boolean> CANDIDATE_NODES =
            new Key<Boolean>(Boolean.class, RouterKeys.class, "ConnectorRouter", "CandidateNodesDpKey");

    private RouterKeys() {
    }
}
