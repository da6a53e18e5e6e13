package A.A.A.C.L.penalty;

import app.graph2.Node2;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.Alignment;
import app.layout.NodeBounds;

import java.util.List;

/**
 * Penalizes links that bend next to the nodes listed for the current constraint.
 */
class BendPenalty extends SearchStage {

	/**
	 * Penalty from the request options of the node last exited; a value of zero or less switches
	 * this stage off.
	 */
	private double bendPenalty;

	private boolean hasBendPenalty;

	/**
	 * Nodes listed for the constraint of the current expansion.
	 */
	private List<Object> candidateBends;

	private Rect bendBounds;

	@Override
	protected void reset() {
		super.reset();
		candidateBends = null;
		bendBounds = null;
	}

	@Override
	protected void onExit(SearchState node) {
		super.onExit(node);
		// Read on every exit, so the penalty always follows the options of the current node's
		// state.
		bendPenalty = node.getConfig().getBendPenalty();
		// Cached so evaluateAll can skip all per-link work when the penalty is not positive.
		hasBendPenalty = bendPenalty > 0;
		// Bounds of the exited node's box; isBendWithin tests each listed node against this
		// rectangle.
		bendBounds = node.getStart().getBounds();
	}

	@Override
	void evaluateAll(Expansion expansion, Constraint target, Domain domains[], LaneLink links[], double costs[], double results[]) {
		SlotNode buffers[] = SearchStage.getSharedBuffers();

		if (!hasBendPenalty) {
			recordTotal("punish bends in node to edge distance", 0, false);
			return;
		}

		// Refreshed for each expansion before super.evaluateAll, because computeValue iterates
		// this list for every link.
		candidateBends = Constraint.getNodes(expansion.getConstraint());

		// With no listed nodes there is nothing to charge, so the total is recorded as zero.
		if (candidateBends.isEmpty()) {
			recordTotal("punish bends in node to edge distance", 0, false);
			if (buffers == null) {
				return;
			}
		}

		super.evaluateAll(expansion, target, domains, links, costs, results);
	}

	/**
	 * Returns the bend penalty for a link: none for end and straight links, always for
	 * straight bending links, and otherwise only if one of the listed nodes is in the way.
	 * @param expansion The expansion.
	 * @param target The target constraint.
	 * @param domain The domain of the link.
	 * @param link The link to rate.
	 * @param distance The current distance value.
	 * @return The penalty for the link.
	 */
	@Override
	protected double computeValue(Expansion expansion, Constraint target, Domain domain, LaneLink link, double distance) {
		byte linkType = (byte) link.linkKind().getValue();
		double totalDistance = 0;
		SlotNode buffers[] = SearchStage.getSharedBuffers();

		if (linkType == (byte) EdgeShape.END.getValue() || linkType == (byte) EdgeShape.STRAIGHT.getValue()) {
			if (buffers == null) {
				recordValue("punish bends in node to edge distance", totalDistance, false);
				return totalDistance;
			}
		}

		// Straight bending links are charged the full penalty whatever nodes are listed.
		if (linkType == (byte) EdgeShape.STRAIGHT_BENDING.getValue()) {
			totalDistance = bendPenalty;
			if (buffers == null) {
				recordValue("punish bends in node to edge distance", totalDistance, false);
				return totalDistance;
			}
		}

		// U-turns are charged once any listed node contains the bounds or is not near the end
		// lane's edge; overlap with the link is not checked here.
		if (linkType == (byte) EdgeShape.U_TURN.getValue() && buffers == null) {
			for (int i = 0; i < candidateBends.size(); i++) {
				Node2 bend = (Node2) candidateBends.get(i);

				if (isBendWithin(bend) || !isNearEdge(expansion.getDomain(), expansion.getAlignment(), bend)) {
					totalDistance = bendPenalty;
					break;
				}
			}

			recordValue("punish bends in node to edge distance", totalDistance, false);
			return totalDistance;
		}

		if (buffers == null) {
			for (int i = 0; i < candidateBends.size(); i++) {
				Node2 bend = (Node2) candidateBends.get(i);

				// && binds tighter than ||: charge if the node contains the bounds, or if it is
				// both off the edge and clear of the link.
				if (isBendWithin(bend) || !isNearEdge(expansion.getDomain(), expansion.getAlignment(), bend)
						&& !overlapsBend(link, bend)) {
					totalDistance = bendPenalty;
					break;
				}
			}
		}

		recordValue("punish bends in node to edge distance", totalDistance, false);
		return totalDistance;
	}

	/**
	 * Returns true if the projected side of the node lies within tolerance of the domain
	 * and is contained by it.
	 */
	private boolean isNearEdge(Domain domain, Alignment side, Node2 bend) {
		Domain projected = projectBend(bend, side, true);

		return isWithinTolerance(projected, domain, side) && domain.contains(projected);
	}

	private boolean isWithinTolerance(Domain first, Domain second, Alignment side) {
		// For DOWN and RIGHT the first end may not pass the second end by more than 1e-6; for UP
		// and LEFT it may not fall below it.
		return side != Alignment.UP && side != Alignment.LEFT ? first.getValue() < second.getValue() + 0.000001 : first.getValue() > second.getValue() - 0.000001;
	}

	/**
	 * Returns true if the link's edges overlap the projected sides of the node.
	 */
	private boolean overlapsBend(LaneLink link, Node2 bend) {
		Alignment side = link.fromNode();
		Domain projected = projectBend(bend, side, false);

		// A start edge already within the projected side counts as no overlap.
		if (isWithinTolerance(link.startEdge(), projected, side)) {
			return false;
		}

		if (link.startEdge().overlaps(projected, 0.000001)) {
			return true;
		}

		side = link.toNode();
		projected = projectBend(bend, side, false);

		return isWithinTolerance(link.endEdge(), projected, side);
	}

	/**
	 * Creates the domain of one side of the node's bounds.
	 */
	private Domain projectBend(Node2 bend, Alignment side, boolean isStart) {
		// For UP and DOWN the domain spans x at a y level, for LEFT and RIGHT it spans y at an x
		// level; isStart picks the near or far side.
		NodeBounds cell = getContext().getGraph().getBounds((Object) bend);

		if (side.equals(Alignment.UP)) {
			return new Domain(cell.getX(), cell.getX() + cell.getWidth(), cell.getY()
					+ (isStart ? 0 : cell.getHeight()), true);
		}

		if (side.equals(Alignment.DOWN)) {
			return new Domain(cell.getX(), cell.getX() + cell.getWidth(), cell.getY()
					+ (isStart ? cell.getHeight() : 0), true);
		}

		if (side.equals(Alignment.LEFT)) {
			return new Domain(cell.getY(), cell.getY() + cell.getHeight(), cell.getX()
					+ (isStart ? 0 : cell.getWidth()), false);
		}

		// Any alignment other than UP, DOWN or LEFT is projected as RIGHT.
		return new Domain(cell.getY(), cell.getY() + cell.getHeight(), cell.getX()
				+ (isStart ? cell.getWidth() : 0), false);
	}

	/**
	 * Checks the node against the bounds taken from the current node.
	 */
	private boolean isBendWithin(Node2 bend) {
		return containsBend(bendBounds, bend);
	}

	/**
	 * Checks the given region against the node's rectangle, widened by a small tolerance.
	 */
	private boolean containsBend(Rect region, Node2 bend) {
		Rect cell = getContext().getGraph().getBounds(bend);

		// Widens by 1e-6 on every side: a 5 x 5 rect at (10, 10) becomes 5.000002 x 5.000002 at
		// (9.999999, 9.999999).
		cell = new Rect(cell.getX() - 0.000001, cell.getY() - 0.000001,
				cell.getWidth() + 0.000002, cell.getHeight() + 0.000002);

		return cell.containsBox(region);
	}

}
