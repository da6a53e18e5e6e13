package A.A.A.C.L;

import app.bus.routing.Channel;
import app.graph2.Point;

import java.util.Comparator;

/**
 * Orders the channels at one side of a node by how far their start across lies from the node's
 * corner, lowest first, so that they follow the order of the edges there (EndSegmentComparator).
 */
class ChannelOffsetComparator implements Comparator<Object> {

	private final Point corner;

	ChannelOffsetComparator(Point corner) {
		this.corner = corner;
	}

	private double offset(Object channel) {
		Channel c = (Channel) channel;
		// A vertical channel is measured from the corner's x and any other from its y; for
		// example, getStartX() = 40 with corner x = 25 gives 15.
		return c.getStartX() - (c.isVertical() ? corner.x : corner.y);
	}

	@Override
	public int compare(Object first, Object second) {
		return Double.compare(offset(first), offset(second));
	}
}
