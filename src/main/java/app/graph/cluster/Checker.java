package app.graph.cluster;

import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeSpacing;

/** The edge data that the port spacing ({@link PortSpacer}) reads. */
final class Checker {

    /** Edge data: the free space ({@link NodeSpacing}) an edge's port keeps on each side. */
    static final Key<NodeSpacing> NODE_SPACING_KEY = new Key<>(NodeSpacing.class, Checker.class, "EdgePortSpacingDpKey");

    /** Edge data: the offsets ({@link SideOffsets}) of an edge's port on each side. */
    static final Key<SideOffsets> EDGE_TYPE_KEY = new Key<>(SideOffsets.class, Checker.class, "EdgePortOffsetsDpKey");

    /** Edge data: the group node whose border the edge's port lies on. */
    static final Key<Node2> NODE_KEY = new Key<>(Node2.class, Checker.class, "EdgeGroupDpKey");

    private Checker() {
    }
}
