package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.Attribute;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.Graph;

/**
 * Picks the one port candidate that the edges of a port group share at a node
 * ({@link SegmentNudger#spreadGroups}): a candidate of the node's candidate set that takes all of
 * the group's ends there and lies on a side that each end's port constraint allows.
 */
class PointMaker {

	private final Reader candidateSets;

	/**
	 * @param settings the router whose run the groups belong to (the ends' data is read through
	 *        the engine handed to {@link #create})
	 * @param candidateSets the candidate set ({@link EdgeLabel2}) of each node; may be null
	 */
	PointMaker(Settings settings, Reader candidateSets) {
		// The settings are not kept, because create reads everything it needs through its engine.
		this.candidateSets = candidateSets;
	}

	/**
	 * The cheapest fitting candidate of the node's set (the first of equally cheap ones), or null
	 * where the node has no set or no candidate fits. The group's ends at the node are those whose
	 * port group key there is the key.
	 */
	Attribute create(ElementSet edges, Node2 node, Graph graph, Engine engine, Object key) {
		EdgeLabel2 set = candidateSets != null ? (EdgeLabel2) candidateSets.get(node) : null;
		// An empty set returns null before any ends are counted.
		if (set == null || set.getCount() == 0) {
			return null;
		}
		// A self-loop whose two ends both carry the key at this node counts as two ends.
		int ends = 0;
		for (EdgeIterator it = edges.newIterator(); it.hasMore(); it.advance()) {
			Edge edge = it.currentEdge();
			if (edge.getSource() == node && key.equals(engine.getSecondaryValue(edge, true))) {
				ends++;
			}
			if (edge.getTarget() == node && key.equals(engine.getSecondaryValue(edge, false))) {
				ends++;
			}
		}
		Attribute best = null;
		for (EdgeLabel2.Item item : set) {
			Attribute candidate = item.getPoint();
			// Only items whose index is at least the end count qualify. With 3 ends, for instance,
			// an item of index 2 is passed over. The strict < keeps the first of equally cheap
			// candidates.
			if (item.getIndex() >= ends && allowed(candidate, edges, node, engine, key)
					&& (best == null || candidate.getCost() < best.getCost())) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Whether each of the group's ends at the node may take the candidate: an end whose port
	 * constraint (its edge's descriptor for the router, {@link Settings#lookupLayout}, aside) names
	 * a side takes only a candidate on that side.
	 */
	private static boolean allowed(Attribute candidate, ElementSet edges, Node2 node, Engine engine,
			Object key) {
		for (EdgeIterator it = edges.newIterator(); it.hasMore(); it.advance()) {
			Edge edge = it.currentEdge();
			for (int end = 0; end < 2; end++) {
				boolean source = end == 0;
				Node2 at = source ? edge.getSource() : edge.getTarget();
				// Ends at other nodes, or ends with another key, place no limit on the side.
				if (at != node || !key.equals(engine.getSecondaryValue(edge, source))) {
					continue;
				}
				EdgeLabel constraint = engine.getAnchor(edge, source);
				// A missing constraint, or one that allows any side, accepts every candidate.
				if (constraint != null && !constraint.isAnySide()
						&& candidate.getDirection() != constraint.getSide()) {
					return false;
				}
			}
		}
		return true;
	}
}
