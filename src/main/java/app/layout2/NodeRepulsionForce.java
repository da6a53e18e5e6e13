/*
 * Computes a repulsive force on one layout node by summing the exact field of each graph edge,
 * taken as a straight segment in three dimensions. create walks every node of the underlying
 * graph, skipping the reference node and any node without a head edge. For each remaining node it
 * follows the edge list from the head through getNext, skipping edges that end at the reference
 * node. The summed vector is added to the supplied accumulator, which is also returned.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.NodeIterator;

/**
 * Force on one node from the edges of every other node, each edge treated as a uniformly charged
 * segment.
 */
class NodeRepulsionForce implements StepFactory {

	/**
	 * Scales both the reach added to node spacing and the clipping box: the default 50 gives a box
	 * 500 wide centred on the node.
	 */
	private double repulsionStrength = 50.0;

	/**
	 * When true, only edges whose 2D segment crosses that box contribute; the test ignores z.
	 */
	private boolean clipToBox = false;

	public boolean isClipToBox() {
		return clipToBox;
	}

	public void setClipToBox(boolean p) {
		clipToBox = p;
	}

	public double getRepulsionStrength() {
		return repulsionStrength;
	}

	public void setRepulsionStrength(double strength) {
		repulsionStrength = strength;
	}

	public NodeRepulsionForce() {
	}

	@Override
	public Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator acc) {
		Node2 refNode = node.getRefNode();
		LayoutGraph graph = context.getGraph();
		Vector2D center = node.getCenter();
		double centerX = center.getX();
		double centerY = center.getY();
		double centerZ = center.getZ();
		double range = 5 * repulsionStrength;
		int[] _tmp = Guard.getGuard();
		double boxX = centerX - range;
		double boxY = centerY - range;
		double boxSize = 2 * range;
		double forceX = 0;
		double forceY = 0;
		double forceZ = 0;
		for (NodeIterator nodes = graph.getGraph().nodeCursor(); nodes.hasNext();) {
			Node2 source = nodes.current2();
			if (_tmp == null)
				return acc;
			Node2 current = source;
			Node2 other = refNode;
			// Skipped when source is the reference node or has no head edge.
			edges: while (current != other && source.getHead() != null) {
				Vector2D sourceCenter = graph.getNode(source).getCenter();
				double sourceX = sourceCenter.getX();
				double dx = centerX - sourceX;
				double sourceY = sourceCenter.getY();
				double dy = centerY - sourceY;
				double sourceZ = sourceCenter.getZ();
				double dz = centerZ - sourceZ;
				// Distance to the edge's source end, shared by all edges of this source; it is
				// floored at 0.001 so coincident centers do not divide by zero.
				double inverseDistance = 1 / Math.max(Math.sqrt(dx * dx + dy * dy + dz * dz), 0.001);
				Edge edge = source.getHead();
				do {
					if (edge == null)
						break;
					current = refNode;
					other = edge.getTarget();
					if (_tmp == null)
						continue edges;
					if (current != other) {
						double edgeWidth = graph.getEdge(edge).getWidth();
						double reach = repulsionStrength + node.getSpacing();
						// Combines reach and edge width like a hypotenuse: reach 60 with width 11
						// gives 61.
						double strength = Math.sqrt(reach * reach + edgeWidth * edgeWidth);
						Vector2D targetCenter = graph.getNode(edge.getTarget()).getCenter();
						if (!clipToBox || LineSegment.clipSegment(boxX, boxY, boxX + boxSize, boxY + boxSize, sourceX,
								sourceY, targetCenter.getX(), targetCenter.getY())) {
							double ex = targetCenter.getX() - sourceX;
							double ey = targetCenter.getY() - sourceY;
							double ez = targetCenter.getZ() - sourceZ;
							double length = Math.sqrt(ex * ex + ey * ey + ez * ez);
							// Edges shorter than 0.001 contribute nothing.
							if (!(length < 0.001)) {
								// field of a uniformly charged segment, integrated in closed form
								double inverseLength = 1 / length;
								// projection is how far along the edge the node's foot point lies.
								// p is the perpendicular offset from the line to the node, and
								// perpendicular is its squared length. start and end are the
								// segment ends measured from the foot point.
								double projection = (dx * ex + dy * ey + dz * ez) * inverseLength;
								double factor = -projection * inverseLength;
								double px = dx + factor * ex;
								double py = dy + factor * ey;
								double pz = dz + factor * ez;
								double perpendicular = px * px + py * py + pz * pz;
								if (perpendicular < 0.001)
									perpendicular = 0.001;
								double start = -projection;
								double end = start + length;
								double inverseEnd = 1 / Math.sqrt(end * end + perpendicular);
								// along and across are the parallel and perpendicular parts of the
								// field. For a node 3 away from the middle of an edge of length 8:
								// start -4, end 4, both end distances 5, along 0, across 1.6 *
								// strength / 9. Since p has length 3, the push is about 0.53 *
								// strength straight away from the edge.
								double along = (inverseEnd - inverseDistance) * inverseLength * strength;
								double across = (end * inverseEnd - start * inverseDistance) * strength / perpendicular;
								forceX += ex * along + px * across;
								forceY += ey * along + py * across;
								forceZ += ez * along + pz * across;
							}
						}
					}
					edge = edge.getNext();
				} while (_tmp != null);

				break;
			}

			nodes.advance();
			if (_tmp == null)
				break;
		}

		acc.add(forceX, forceY, forceZ);
		return acc;
	}
}

// class NodeRepulsionForce
