package A.A.A.C.L;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeMap;

import java.util.Comparator;

/**
 * Orders the links of an edge end's node in the segment distribution's matching graph by the
 * position of the slot at their other end, lowest first.
 */
class LinkPositionComparator implements Comparator<Object> {

	private final Node2 edgeNode;

	private final NodeMap nodeData;

	LinkPositionComparator(Node2 edgeNode, NodeMap nodeData) {
		this.edgeNode = edgeNode;
		this.nodeData = nodeData;
	}

	private double position(Object link) {
		// The far end of every link must be a slot node, since its NodeData is read as a
		// ChannelPosition.
		SegmentDistributionStage.NodeData data = (SegmentDistributionStage.NodeData) nodeData.read(((Edge) link).opposite(edgeNode));
		return ((SegmentDistributionStage.ChannelPosition) data.getData()).position;
	}

	@Override
	public int compare(Object first, Object second) {
		return Double.compare(position(first), position(second));
	}
}
