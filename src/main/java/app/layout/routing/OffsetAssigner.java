package app.layout.routing;

import java.util.Comparator;
import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.layout.Graph;

public class OffsetAssigner implements Router {
	int[] groupIds;
	private Comparator<Object> forwardTie;
	private Comparator<Object> backwardTie;
	private long bestCost = Long.MAX_VALUE;
	private RoutingState options;
	private static final byte DEFAULT_MODE = 3;
	private Graph graph;
	private Guard[] layers;

	/**
	 * Adds the pairCost of edge against each edge in layer, walking from head by getPrev.
	 */
	private double sumCost(Edge edge, Guard layer) {
		double total = 0;
		boolean enabled = Flags.enabled();
		ListNode cursor = layer.head();
		while (cursor != null) {
			total += pairCost((Edge) cursor.getValue(), edge, context);
			if (enabled) {
				return total;
			}
			cursor = cursor.getPrev();
			if (enabled) {
				break;
			}
		}
		return total;
	}

	private Lookup context;
	private byte reorder(int[] order) {
		// Sweeps every layer, first to last.
		return reorderRange(0, layers.length - 1, order);
	}
	private byte reorderRange(int start, int end, int[] order) {
		boolean verbose = Flags.verbose();
		byte flags = 0;
		boolean active = true;
		int iterations = 20;
		// sweep from start towards end, repeating while the last layer still swapped (at most 19 passes)
		if (start <= end) {
			while (active) {
				iterations--;
				if (!verbose) {
					return (byte) iterations;
				}
				if (iterations <= 0) {
					break;
				}
				active = false;
				for (int i = start; i <= end; i++) {
					Guard layer = layers[i];

					sortLayerBy(layer, backwardTie, forwardTie);
					byte step = reorderNode(layer, true, true, order);
					// bit 4 reports that a pair was swapped
					active = (step & 4) != 0;

					flags |= step;
				}
			}
			return flags;
		}
		boolean active1 = true;
		int iterations1 = 20;
		while (active1) {
			iterations1--;
			if (!verbose) {
				return (byte) iterations1;
			}
			if (iterations1 <= 0) {
				break;
			}
			active1 = false;

			// When start is greater than end the layers are swept downwards instead.
			for (int i = start; i >= end; i--) {
				Guard layer = layers[i];

				sortLayerBy(layer, backwardTie, forwardTie);
				byte step = reorderNode(layer, true, true, order);
				active1 = (step & 4) != 0;
				flags |= step;
			}
		}
		return flags;
	}
	private byte reorderNode(Guard layer, boolean forward, boolean backward, int[] order) {
		return (byte)(swapPairs(layer, forward, backward, order) | reorderFlags(layer, forward, backward, order));
	}
	private byte swapPairs(Guard layer, boolean forward, boolean backward, int[] order) {
		boolean swapped = false;
		boolean changed = false;
		boolean moved = false;
		boolean blocked = false;
		boolean enabled = Flags.enabled();
		ListNode cursor = layer.head();
		int i = 0;
		// Adjacent pairs are visited from head by getPrev; a layer of fewer than two nodes is left
		// unchanged.
		while (i < layer.size() - 1) {
			ListNode current, next;
			current = cursor;
			next = cursor.getPrev();

			cursor = next;
			Node2 first = (Node2) current.getValue();
			Node2 second = (Node2) next.getValue();
			int firstId = first.getIndex();
			int secondId = second.getIndex();
			if (enabled) {
				break;
			}
			// The previous pair's result is passed back in, so a blocked state can carry along the
			// layer.
			blocked = boundsChecker != null && mayOpenGroup(firstId, blocked);

			pair: {
				if (blocked) {
					break pair;
				}
				if (edgeBender != null) {
					if (edgeBender.crosses(graph, first, second)) {
						break pair;
					}
				} else if (groupIds != null) {
					int g1 = groupIds[firstId];
					int g2 = groupIds[secondId];
					// A negative id counts as ungrouped, so only two nodes in different groups are
					// kept apart.
					if (g1 >= 0 && g2 >= 0 && g1 != g2) {
						break pair;
					}
				}

				if (options.isReady()) {
					// Once options are ready, only nodes sharing a source edge, neither at a group
					// begin or end, may trade places.
					if (elements[firstId].getSourceEdge() != elements[secondId].getSourceEdge())
						break pair;
					byte p1 = (byte) elements[firstId].getPlacement().getValue();
					byte p2 = (byte) elements[secondId].getPlacement().getValue();
					if (p1 == (byte)Flags.GROUP_BEGIN.getValue())
						break pair;
					if (p1 == (byte)Flags.GROUP_END.getValue())
						break pair;
					if (p2 == (byte)Flags.GROUP_BEGIN.getValue())
						break pair;
					if (p2 == (byte)Flags.GROUP_END.getValue())
						break pair;
				}

				int firstCost = 0, secondCost = 0;
				if (forward) {
					firstCost = countForwardSteps(first, second, order);
					if (backward || firstCost > 0)
						secondCost = countForwardSteps(second, first, order);
				}

				if (backward) {
					firstCost += countAlternatingSteps(first, second, order);
					if (forward || firstCost > 0)
						secondCost += countAlternatingSteps(second, first, order);
				}

				if (firstCost < secondCost) {
					break pair;
				}
				if (firstCost > secondCost) {
					swapped = true;
					// The order entries and the list values are swapped together so order keeps
					// matching the layer.
					int tmp = order[firstId];
					order[firstId] = order[secondId];
					order[secondId] = tmp;

					next.setValue(first);
					current.setValue(second);
					changed |= (first.getSize() > 0 || second.getSize() > 0);
					moved |= (first.getSecondSize() > 0 || second.getSecondSize() > 0);
					// A direction not being weighed passes a null comparator.
					Comparator<Object> f1 = forward ? backwardTie : null;
					Comparator<Object> f2 = backward ? forwardTie : null;
					reorderNodes(first, f1, f2, true);
					f1 = forward ? backwardTie : null;
					f2 = backward ? forwardTie : null;
					reorderNodes(second, f1, f2, false);
					break pair;
				}

				// equal costs: decide by the crossings in both directions
				int crossFirst = countBothDirections(first, second, true, true, order);
				int crossSecond = countBothDirections(second, first, true, true, order);
				// On equal costs a swap happens only when crossings strictly drop, or when they
				// tie, both directions are weighed and counter.count() returns false.
				if (crossSecond >= crossFirst
						&& (counter.count() || crossSecond != crossFirst || !forward || !backward)) {
					break pair;
				}

				int tmp = order[firstId];
				order[firstId] = order[secondId];
				order[secondId] = tmp;

				next.setValue(first);
				current.setValue(second);
				changed |= (first.getSize() > 0 || second.getSize() > 0);
				moved |= (first.getSecondSize() > 0 || second.getSecondSize() > 0);
				Comparator<Object> f1 = forward ? backwardTie : null;
				Comparator<Object> f2 = backward ? forwardTie : null;
				reorderNodes(first, f1, f2, true);
				f1 = forward ? backwardTie : null;
				f2 = backward ? forwardTie : null;
				reorderNodes(second, f1, f2, false);
			}

			i++;
		}

		// Bit 4 means a pair was swapped, bit 2 that a swapped node has getSecondSize() above 0,
		// and bit 1 that one has getSize() above 0; reorderRange ORs these over every layer it
		// visits.
		return (byte)((swapped ? 4 : 0)
				| (moved ? 2 : 0)
				| (changed ? 1 : 0));
	}

	private ScoreObserver boundsChecker;

	private CrossingRule edgeBender;
	private EventCounter counter;
	private NodeInfo2[] elements;

}
