package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;

public class BarycenterOrdering implements Router {

	// Per-edge modes compared when two through edges end at the same position.
	private byte[] bendDirs;
	// Per-edge modes compared when two edges start at the same position.
	private byte[] bendDirsAlt;
	// Per-edge tie breakers used when the bendDirs modes are equal.
	private int[] bendPenalties;
	// Per-edge tie breakers used when the bendDirsAlt modes are equal.
	private int[] bendPenaltiesAlt;
	// Per-node values; a negative value marks a node whose edges are followed
	// through to the node on its other side.
	private int[] branchCounts;
	private static final byte DEFAULT_MODE = 3;

	// Sums the forward and/or backward contributions of node A's edges.
	// Each connection contributes -1, 0, or 1 depending on relative order.
	private int countBothDirections(Node2 nodeA, Node2 nodeB, boolean first, boolean second, int[] seq) {
		// Returns 0 when neither direction is asked for.
		int pos = 0;
		if (first) {
			pos = countForwardSteps(nodeA, nodeB, seq);
		}
		if (second) {
			pos += countBackwardSteps(nodeA, nodeB, seq);
		}
		return pos;
	}

	// Walks the outgoing edges of A.
	private int countForwardSteps(Node2 nodeA, Node2 nodeB, int[] seq) {
		int pos = 0;
		boolean flag = LayoutFlags.enabled();
		int posA = seq[nodeA.getIndex()];

		Edge edgeA = nodeA.getSecondHead();
		while (edgeA != null) {
			int edgeBCount = branchCounts[edgeA.getTarget().getIndex()];
			if (!flag) return edgeBCount;
			if (edgeBCount < 0) {
				// Follow the target's other incoming edge back to its source.
				Node2 other = (edgeA.getNextIn() != null) ? edgeA.getNextIn().getSource() : edgeA.getPrevIn().getSource();
				if (other != nodeB) {
					// Compute relative direction between A and the other node:
					int diff = seq[other.getIndex()] - posA;
					// +1 if it is to the right.
					// -1 if it is to the left.
					// 0 if no order difference.
					pos += (diff > 0 ? 1 : (diff < 0 ? -1 : 0));
				}
			}
			edgeA = edgeA.getNextOut();
			if (!flag) break;
		}
		return pos;
	}

	// Walks the incoming edges of A.
	private int countBackwardSteps(Node2 nodeA, Node2 nodeB, int[] seq) {
		int pos = 0;
		boolean flag = LayoutFlags.disabled();
		int posA = seq[nodeA.getIndex()];

		Edge edgeA = nodeA.getHead();
		while (edgeA != null) {
			int edgeBCount = branchCounts[edgeA.getSource().getIndex()];
			if (flag) return edgeBCount;
			if (edgeBCount < 0) {
				// Follow the source's other outgoing edge to its target.
				Node2 other = (edgeA.getNextOut() != null) ? edgeA.getNextOut().getTarget() : edgeA.getPrevOut().getTarget();
				if (other != nodeB) {
					// Compute relative direction between A and the other node:
					int diff = seq[other.getIndex()] - posA;
					// +1 if it is to the right.
					// -1 if it is to the left.
					// 0 if no order difference.
					pos += (diff > 0 ? 1 : (diff < 0 ? -1 : 0));
				}
			}
			edgeA = edgeA.getNextIn();
			if (flag) break;
		}
		return pos;
	}

	// Merges the incoming edge lists of A and B and counts, for every edge of A,
	// how many edges of B were placed before it.
	private int countAlternatingSteps(Node2 nodeA, Node2 nodeB, int[] seq) {
		Edge edgeA = nodeA.getHead();
		boolean flag = LayoutFlags.disabled();
		Edge edgeB = nodeB.getHead();
		int steps = 0;
		int pos = 0;

		while (edgeA != null && edgeB != null) {
			if (flag) return branchCounts[edgeA.getSource().getIndex()];

			// Decides whether edge A is placed before edge B.
			boolean takeA = true;
			if (branchCounts[edgeA.getSource().getIndex()] < 0) {
				Edge throughA = (edgeA.getNextOut() != null) ? edgeA.getNextOut() : edgeA.getPrevOut();
				Node2 targetA = throughA.getTarget();
				if (targetA == nodeB) {
					edgeA = edgeA.getNextIn(); // Skip edges leading back to B.
					continue;
				}
				// True when the through edge's far end lies left of A.
				boolean beforeA = seq[targetA.getIndex()] < seq[nodeA.getIndex()];

				if (branchCounts[edgeB.getSource().getIndex()] < 0) {
					Edge throughB = (edgeB.getNextOut() != null) ? edgeB.getNextOut() : edgeB.getPrevOut();
					Node2 targetB = throughB.getTarget();
					if (targetB == nodeA) {
						edgeB = edgeB.getNextIn(); // Skip edges leading back to A.
						continue;
					}
					boolean beforeB = seq[targetB.getIndex()] < seq[nodeB.getIndex()];

					if (beforeB == beforeA) {
						int posDiff = seq[targetA.getIndex()] - seq[targetB.getIndex()];
						if (posDiff == 0) {
							byte dirA = bendDirs[throughA.getIndex()];
							byte dirB = bendDirs[throughB.getIndex()];
							// -2 leaves the default order.
							if (dirA != -2 && dirB != -2) {
								if (dirA < dirB) {
									takeA = false;
								} else if (dirA == dirB) {
									int penaltyA = bendPenalties[throughA.getIndex()];
									int penaltyB = bendPenalties[throughB.getIndex()];
									// A zero penalty disables this tie break, and A then keeps its
									// place.
									if (penaltyA != 0 && penaltyB != 0 && penaltyA < penaltyB) {
										takeA = false;
									}
								}
							}
						} else {
							// The A edge goes first when its far end lies right of B's far end.
							takeA = posDiff > 0;
						}
					} else {
						// When the two far ends lie on different sides, the A edge goes first only
						// if its far end is on the left.
						takeA = beforeA;
					}
				} else {
					takeA = beforeA;
				}
			} else if (branchCounts[edgeB.getSource().getIndex()] < 0) {
				Edge throughB = (edgeB.getNextOut() != null) ? edgeB.getNextOut() : edgeB.getPrevOut();
				Node2 targetB = throughB.getTarget();
				if (targetB == nodeA) {
					edgeB = edgeB.getNextIn(); // Skip edges leading back to A.
					continue;
				}
				// Only B is a through edge here. A goes first unless B's far end lies left of A.
				takeA = seq[targetB.getIndex()] >= seq[nodeA.getIndex()];
			} else {
				int sourceA = seq[edgeA.getSource().getIndex()];
				int sourceB = seq[edgeB.getSource().getIndex()];
				if (sourceA == sourceB) {
					byte dirA = bendDirsAlt[edgeA.getIndex()];
					byte dirB = bendDirsAlt[edgeB.getIndex()];
					// -2 leaves the default order.
					if (dirA != -2 && dirB != -2) {
						// Here the smaller mode goes first. With bendDirs above it is the larger
						// one.
						if (dirA > dirB) {
							takeA = false;
						} else if (dirA == dirB) {
							int penaltyA = bendPenaltiesAlt[edgeA.getIndex()];
							int penaltyB = bendPenaltiesAlt[edgeB.getIndex()];
							if (penaltyA != 0 && penaltyB != 0 && penaltyA > penaltyB) {
								takeA = false;
							}
						}
					}
				} else {
					takeA = sourceA < sourceB;
				}
			}

			if (takeA) {
				// Each A edge adds the number of B edges already placed before it. For example,
				// with B edges b1 and b2 taken before a1, then a1 and a2 taken, pos is 2 + 2 = 4.
				pos += steps;
				edgeA = edgeA.getNextIn(); // Move to next edge in A's adjacency list.
			} else {
				steps++;
				edgeB = edgeB.getNextIn(); // Move to next edge in B's adjacency list.
			}
		}

		// No B edge was placed, so the A edges that remain add nothing.
		if (steps <= 0) {
			return pos;
		}

		// B's list is exhausted: every remaining edge of A comes after all counted edges of B.
		while (edgeA != null) {
			// Through edges that lead back to B are skipped here too, just as in the merge loop.
			if (branchCounts[edgeA.getSource().getIndex()] < 0) {
				Edge through = (edgeA.getNextOut() != null) ? edgeA.getNextOut() : edgeA.getPrevOut();
				if (through.getTarget() != nodeB) {
					pos += steps;
				}
			} else {
				pos += steps;
			}
			edgeA = edgeA.getNextIn();
		}
		return pos;
	}

}
