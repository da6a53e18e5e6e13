package app.graph.cluster;

import app.graph2.Key;
import app.layout.EdgeType;

/** The keys under which the layout graph's data describe its edges. */
final class EdgeKeys {

    /**
     * Edge data: the free space ({@link EdgeType}) kept at the edge's source, on each side, that
     * the label placement reserves.
     */
    static final Key<EdgeType> EDGE_TYPE_KEY = new Key<>(EdgeType.class, EdgeKeys.class, "EdgeTypeDpKey");

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private EdgeKeys() {
    }
}
