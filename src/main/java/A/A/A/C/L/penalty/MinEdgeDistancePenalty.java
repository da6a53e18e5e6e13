package A.A.A.C.L.penalty;

import app.graph2.Guard;
import app.graph2.SlotNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Penalizes links whose domains run closer to existing paths than the minimum edge distance.
 */
class MinEdgeDistancePenalty extends SearchStage {

	/**
	 * Whether the paths of earlier expansions are collected and taken into account.
	 */
	private boolean enabled = true;

	/**
	 * @see #setEnabled(boolean)
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets whether the paths of earlier expansions are collected and taken into account.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private double minEdgeDistance;

	private double[] uTurnCosts;

	private double[] straightCosts;

	private double[] bendCosts;

	private boolean[] crossingFlags;

	private boolean active;

	/**
	 * Index of the next link rated by {@link #computeValue}.
	 */
	private int callIndex;

	/**
	 * Segment charges per domain for straight links.
	 */
	private double[] straightPenalties;

	/** Straight domains that get a segment charge. */
	private ArrayList pendingEdges;
	/** Index of each pending domain in the domain array. */
	private int[] pendingIndexes;
	/** Summed charges of the pending domains. */
	private double[] runningCosts;
	/** Edge distances of the frame being summed. */
	private double[] tempCosts;
	/** Reused endpoint arrays, indexed by their size. */
	private Guard edgePool;

	private Domain[] edgeBuffer;

	private Guard uTurnPath;

	@Override
	protected void setContext(SearchContext context) {
		super.setContext(context);

		// Start capacity of 15 domains; evaluateAll enlarges the arrays when an expansion has
		// more.
		straightPenalties = new double[15];
		// One slot only: it holds the distance of the source constraint's endpoint.
		uTurnCosts = new double[1];
		straightCosts = new double[15];
		bendCosts = new double[15];
		crossingFlags = new boolean[15];
		edgeBuffer = new Domain[1];
		uTurnPath = new Guard();
		pendingEdges = new ArrayList(15);
		pendingIndexes = new int[15];
		runningCosts = new double[16];
		tempCosts = new double[16];
		edgePool = new Guard();
	}

	@Override
	protected void onExit(SearchState node) {
		super.onExit(node);

		NodeState state = node.getConfig();

		// The minimum edge distance is taken from the left margin option.
		minEdgeDistance = state.getPenaltySettings().getSideMargin();
		boolean hasRule = getContext().getConfig().getLabelCalculator() != null;
		// Active only when the distance is positive and either port spacing is positive or a rule
		// is configured.
		active = minEdgeDistance > 0 && (state.getShiftPenalty() > 0 || hasRule);
	}

	@Override
	protected void reset() {
		super.reset();
		straightPenalties = null;
		uTurnCosts = null;
		straightCosts = null;
		bendCosts = null;
		crossingFlags = null;
		edgeBuffer = null;
		uTurnPath = null;
		pendingEdges = null;
		pendingIndexes = null;
		runningCosts = null;
		tempCosts = null;
		edgePool = null;
	}

	@Override
	void evaluateAll(Expansion expansion, Constraint target, Domain domains[], LaneLink links[], double costs[], double results[]) {
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		if (!active || expansion.getAlignment() == null) {
			recordTotal("min edge dist penalty", 0.0, false);
			return;
		}

		if (straightCosts.length < domains.length) {
			// Grows by at least 10: 15 slots and 18 domains gives 25, 15 slots and 30 domains
			// gives 30.
			int newSize = Math.max(straightCosts.length + 10, domains.length);
			bendCosts = new double[newSize];
			straightCosts = new double[newSize];
			crossingFlags = new boolean[newSize];
			straightPenalties = new double[newSize];
			pendingEdges = new ArrayList(newSize);
			pendingIndexes = new int[newSize];
			runningCosts = new double[newSize + 1];
			tempCosts = new double[newSize + 1];
			if (buffers != null) {
				Arrays.fill(crossingFlags, false);
			}
		} else {
			// Reused flags must be cleared, since markCrossings ORs new results into them.
			Arrays.fill(crossingFlags, false);
		}

		Guard startPaths = null;
		Guard endPaths = null;
		// Earlier paths are only used when collection is enabled and computeBonus has set an
		// anchor.
		if (enabled && expansion.anchor != null) {
			startPaths = (Guard) expansion.anchor.pathMap.get(expansion.getConstraint());
			endPaths = (Guard) expansion.anchor.pathMap.get(target);
		}

		Constraint source = expansion.getConstraint();
		// The shape of the first link decides which cost tables are filled.
		EdgeShape shape = links[0].linkKind();

		markCrossings(expansion, target, domains, links, crossingFlags);

		if (shape == EdgeShape.STRAIGHT || shape == EdgeShape.STRAIGHT_BENDING) {
			accumulateSegmentCosts(expansion, domains, links, crossingFlags, straightPenalties);
		}

		if (shape != EdgeShape.BENDING) {
			// Distance of the source constraint's start or end limit, picked by the first domain's
			// isStart.
			edgeBuffer[0] = getEndpoint(source, domains[0].isStart());
			computeEdgeDistances(source, edgeBuffer, startPaths, null, uTurnCosts);
		}

		if (shape == EdgeShape.U_TURN) {
			uTurnPath.clear();

			// A U-turn is checked against the anchor's paths plus the expansion's own domain.
			copy: {
				if (startPaths != null) {
					for (int i = 0; i < startPaths.size(); i++) {
						uTurnPath.add(startPaths.get(i));
						if (buffers != null) {
							break copy;
						}
					}
				}

				uTurnPath.add(expansion.getDomain());
			}
			startPaths = uTurnPath;
		}

		// Source-side distances go to straightCosts, target-side to bendCosts; computeValue reads
		// bendCosts first.
		computeEdgeDistances(source, domains, startPaths, crossingFlags, straightCosts);

		computeEdgeDistances(target, domains, endPaths, crossingFlags, bendCosts);

		// computeValue takes its array index from this counter, so it must be reset before the
		// links are rated in order.
		callIndex = 0;
		super.evaluateAll(expansion, target, domains, links, costs, results);
	}

	/**
	 * Marks the domains that cross obstacles of the registry.
	 */
	private void markCrossings(Expansion expansion, Constraint target, Domain[] domains, LaneLink[] links,
			boolean[] crossings) {
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		ObstacleRegistry registry = getContext().getConfig().getObstacleRegistry();

		if (!expansion.isReversed() && registry.listObstacles(true).size() > 0) {
			for (int i = 0; i < domains.length; i++) {
				byte type = (byte) links[i].linkKind().getValue();

				if (buffers != null) {
					if (type < (byte) EdgeShape.STRAIGHT.getValue()) {
						List matches = registry.collect(registry.query(expansion.getConstraint(), target, domains[i], false));
						crossings[i] |= matches.size() > 0;
					}
					return;
				}

				if (type == (byte) EdgeShape.STRAIGHT.getValue()) {
					// Straight links are assigned here; the second pass below ORs in further
					// obstacles.
					crossings[i] = registry.collect(registry.query(expansion.getConstraint(), target, domains[i], true)).size() > 0;
				}
			}
		}

		if (registry.listObstacles(false).size() <= 0) {
			return;
		}

		for (int i = 0; i < domains.length; i++) {
			List matches = registry.collect(registry.query(expansion.getConstraint(), target, domains[i], false));
			crossings[i] |= matches.size() > 0;
			if (buffers != null) {
				break;
			}
		}
	}

	/**
	 * Charges the straight domains that are shorter than the current domain and not
	 * marked as crossing, summing the edge distances of the preceding straight frames.
	 */
	private void accumulateSegmentCosts(Expansion expansion, Domain[] domains, LaneLink[] links,
			boolean[] crossings, double[] costs) {
		pendingEdges.clear();
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		Arrays.fill(costs, 0);

		// Only straight, non-crossing domains shorter than the parent domain are charged.
		double parentEdgeLength = expansion.getDomain().getLength();
		int pendingCount = 0;
		int neededSize;

		collect: {
			for (int j = 0; j < domains.length; j++) {
				byte type = (byte) links[j].linkKind().getValue();

				if (buffers != null) {
					neededSize = type + (byte) EdgeShape.STRAIGHT.getValue();
					break collect;
				}

				if (type == (byte) EdgeShape.STRAIGHT.getValue() && parentEdgeLength > domains[j].getLength()
						&& !crossings[j]) {
					pendingIndexes[pendingEdges.size()] = j;
					pendingEdges.add(domains[j]);
				}
			}

			if (pendingEdges.isEmpty()) {
				return;
			}

			pendingCount = pendingEdges.size();
			neededSize = pendingCount + 1;
		}

		Arrays.fill(runningCosts, 0);
		Domain[] endpoints = obtainEdgeArray(neededSize);
		for (int k = 0; k < pendingCount; k++) {
			endpoints[k] = (Domain) pendingEdges.get(k);
		}
		// The last slot holds the parent domain; its distance is subtracted from every slot on
		// each frame.
		endpoints[pendingCount] = expansion.getDomain();

		Expansion frame = expansion;
		LaneLink laneLink = frame.getLink();

		// Walks back through earlier frames while their links are straight; the first non-straight
		// frame is still summed, then the walk stops.
		while (laneLink != null) {
			Arrays.fill(tempCosts, 0);
			computeEdgeDistances(laneLink.geometry(), endpoints, frame.paths, null, tempCosts);

			double parentSum = tempCosts[pendingCount];
			if (buffers != null) {
				break;
			}

			for (int k = 0; k < neededSize; k++) {
				// Example: temp {2, 0, 5} adds {-3, -5, 0}; the parent slot always nets zero.
				runningCosts[k] = runningCosts[k] - parentSum + tempCosts[k];
			}

			if ((byte) laneLink.linkKind().getValue() != (byte) EdgeShape.STRAIGHT.getValue()) {
				break;
			}

			frame = frame.getPrevious();
			laneLink = frame.getLink();
		}

		for (int j = 0; j < pendingCount; j++) {
			costs[pendingIndexes[j]] = runningCosts[j];
		}
	}

	/**
	 * Returns the distance penalty for a link, built from the precomputed costs of its
	 * index depending on the link's shape.
	 */
	@Override
	protected double computeValue(Expansion expansion, Constraint target, Domain domain, LaneLink link, double distance) {
		int index = callIndex++;
		SlotNode buffers[] = SearchStage.getSharedBuffers();

		double realEdgeDistance = bendCosts[index];

		// A target-side distance above the given distance is returned on its own.
		if (realEdgeDistance > distance) {
			recordValue("min edge dist penalty", realEdgeDistance, false);
			return realEdgeDistance;
		}

		switch (link.linkKind()) {
			case U_TURN:
			case STRAIGHT_BENDING:
				// U-turns and straight bending links add the source distance and the endpoint
				// distance.
				realEdgeDistance = realEdgeDistance + straightCosts[index] + uTurnCosts[0];
				if (buffers == null) {
					break;
				}
			case BENDING:
				realEdgeDistance += straightCosts[index];
				if (buffers != null) {
					realEdgeDistance += straightPenalties[index];
				}
				break;
			case STRAIGHT:
				realEdgeDistance += straightPenalties[index];
				break;
			default:
				break;
		}

		recordValue("min edge dist penalty", realEdgeDistance, false);
		return realEdgeDistance;
	}

	/**
	 * Sets each distance to zero for domains reported as crossing and to the minimum
	 * edge distance for all others.
	 * @param constraint The constraint whose crossing detector is used.
	 * @param domains The domains to check.
	 * @param paths The paths to check against, or null.
	 * @param flags The flags passed to the detector.
	 * @param distances Receives a distance for each domain.
	 */
	protected void computeEdgeDistances(Constraint constraint, Domain[] domains, Guard paths, boolean[] flags,
			double[] distances) {
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		CrossingDetector detector = (CrossingDetector) constraint.getVisitor();
		boolean[] crossings = paths == null || paths.isEmpty() ? detector.routeEdges(domains, flags)
				: detector.routeGroup(domains, flags, paths);

		for (int i = 0; i < domains.length; i++) {
			// Crossing domains get 0, all others the full minimum edge distance.
			distances[i] = crossings[i] ? 0 : minEdgeDistance;
			if (buffers != null) {
				break;
			}
		}
	}

	/**
	 * Sets the anchor, paths and path map of the expansion. Always returns zero.
	 */
	@Override
	protected double computeBonus(Expansion expansion) {
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		if (!active || !enabled || expansion.getLink() == null) {
			return 0;
		}

		byte type = (byte) expansion.getLink().linkKind().getValue();

		// Straight links keep the anchor of the previous expansion.
		if (type == (byte) EdgeShape.STRAIGHT.getValue()
				|| type == (byte) EdgeShape.STRAIGHT_BENDING.getValue()) {
			// Straight links share the previous anchor and only collect their own segments.
			expansion.anchor = expansion.getPrevious().anchor;
			expansion.paths = collectSegments(expansion.getLink(), expansion.anchor);
			if (buffers == null) {
				return 0;
			}
		}

		Expansion anchor = expansion.getPrevious().anchor;

		if (anchor != null) {
			// Copied so entries put for this expansion do not change the anchor's map.
			expansion.pathMap = new HashMap(anchor.pathMap);
		}
		if (anchor == null || buffers != null) {
			expansion.pathMap = new HashMap();
		}

		expansion.anchor = expansion;

		Expansion previous = expansion.getPrevious();

		// Record the paths of the expansions back to the previous anchor.
		while (previous != anchor) {
			LaneLink laneLink = previous.getLink();
			if (buffers != null) {
				return 0;
			}
			if (laneLink == null) {
				break;
			}

			expansion.pathMap.put(previous.getLink().geometry(), previous.paths);
			previous = previous.getPrevious();
			if (buffers != null) {
				break;
			}
		}

		expansion.paths = collectSegments(expansion.getLink(), anchor);
		expansion.pathMap.put(expansion.getLink().geometry(), expansion.paths);

		return 0;
	}

	/**
	 * Collects the anchor's paths for the link's constraint followed by the link's own
	 * edges: the start edge, and for non-straight links the end edge and, unless the
	 * link is bending, the constraint's endpoint.
	 */
	private Guard collectSegments(LaneLink link, Expansion anchor) {
		byte shape = (byte) link.linkKind().getValue();
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		Guard inherited = null;
		if (anchor != null) {
			inherited = (Guard) anchor.pathMap.get(link.geometry());
		}
		int inheritedCount = inherited != null ? inherited.size() : 0;
		// Straight links add only the start edge; others add up to three entries.
		int extraCount = shape == (byte) EdgeShape.STRAIGHT.getValue() ? 1 : 3;
		Guard segments = new Guard();

		copy: {
			if (inherited != null) {
				for (int j = 0; j < inherited.size(); j++) {
					segments.add(inherited.get(j));
					if (buffers != null) {
						break copy;
					}
				}
			}
			segments.add(link.startEdge());
		}

		if (shape != (byte) EdgeShape.STRAIGHT.getValue()) {
			segments.add(link.endEdge());
			if (shape != (byte) EdgeShape.BENDING.getValue()) {
				segments.add(getEndpoint(link.geometry(), link.startEdge().isStart()));
			}
		}

		return segments;
	}

	/**
	 * Clears the anchor, paths and path map of the expansions in the node's buckets.
	 */
	@Override
	protected void onLeave(SearchState node) {
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		// A search state holds the bucket of its one edge.
		Iterator<Bucket> iterator = Collections.singletonList(node.getResult()).iterator();
		while (iterator.hasNext()) {
			Bucket bucket = iterator.next();
			advance: {
				if (bucket != null) {
					Guard items = bucket.getNodes();
					for (int j = 0; j < items.size(); j++) {
						Expansion expansion = (Expansion) items.get(j);
						// Cleared on leaving so the expansions stop holding anchors and path
						// lists.
						expansion.pathMap = null;
						expansion.paths = null;
						expansion.anchor = null;
						if (buffers != null) {
							break advance;
						}
					}
				}
			}
			if (buffers != null) {
				break;
			}
		}
	}

	/**
	 * Returns the start or end limit of the constraint.
	 * @param constraint The constraint.
	 * @param isStart Whether the start limit is returned.
	 */
	private Domain getEndpoint(Constraint constraint, boolean isStart) {
		return constraint.getLimit(isStart ? Constraint.Switches.START : Constraint.Switches.END);
	}

	/**
	 * Returns the pooled endpoint array of the given size, creating it on first use.
	 */
	private Domain[] obtainEdgeArray(int size) {
		SlotNode buffers[] = SearchStage.getSharedBuffers();
		int poolSize = edgePool.size();
		Object entry = edgePool;

		// Pads the pool with nulls until index size exists; arrays are then cached per size and
		// reused, keeping old entries.
		while (poolSize <= size && buffers == null) {
			edgePool.add(null);
			poolSize++;
		}

		if (poolSize > size) {
			entry = edgePool.get(size);
		}

		Domain[] es = (Domain[]) entry;

		if (es == null) {
			es = new Domain[size];
			edgePool.set(size, es);
		}

		return es;
	}

	/**
	 * Returns the edge distance of the expansion's own domain.
	 */
	@Override
	protected double computePenalty(Expansion expansion) {
		// a start cell that no side was crossed into has no domain to place
		if (!active || expansion.getDomain() == null) {
			return 0;
		}

		// Uses fresh one-slot arrays so the shared per-domain arrays are left untouched.
		Domain[] single = new Domain[1];
		single[0] = expansion.getDomain();
		double[] distances = new double[1];
		computeEdgeDistances(expansion.getConstraint(), single, null, null, distances);
		return distances[0];
	}

}
