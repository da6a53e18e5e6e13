package layout.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.GraphSnapshot;
import app.graph2.ListNode;
import app.graph2.Node2;
import java.util.Arrays;
import java.util.Comparator;

public class BarycenterOrdering implements Router {

	private static final int DIR_BACKWARD = 1;

	private RoutingState options;

	private EventCounter counter;
	private ScoreObserver boundsChecker;
	private PortGroupIndex extraCost;
	private CrossingRule edgeBender;
	int[] levelSizes;
	int[] groupIds;
	private int[] lowerBounds;
	private int[] upperBounds;
	private float[] positions;
	private float[] weights;
	private int[] depths;
	private int[] branchCounts;
	private byte[] bendDirsAlt;
	private byte[] bendDirs;
	private int[] bendPenaltiesAlt;
	private int[] bendPenalties;

	private boolean balanced = true;
	private boolean reverseOrder = false;
	private byte heuristic = (byte) OrderingMethod.BARYCENTER.getValue();

	private Comparator<Object> comparator;
	private Comparator<Object> forwardOrder;
	private Comparator<Object> backwardOrder;
	private Comparator<Object> forwardTie;
	private Comparator<Object> backwardTie;

	private Lookup context;

	private long bestCost = Long.MAX_VALUE;

	private static final byte DEFAULT_MODE = 3;

	private Direction3 buildSummary() {
		double cost = totalCost(context);
		int evaluatedEdges;
		try {
			// A missing counter reports zero evaluated edges.
			evaluatedEdges = (counter != null) ? counter.getCount() : 0;
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}
		return new Direction3(cost, evaluatedEdges);
	}

	/**
	 * Orders one layer from its left neighbour. layerIndex must be at least 1.
	 */
	void relaxLeft(final Guard[] layers, final int layerIndex,
			final int[] order, final Lookup lookup, final GraphSnapshot snapshot) {

		final Guard prevLayer = layers[layerIndex - 1];
		final Guard layer = layers[layerIndex];

		final int prevSize = prevLayer.size();
		final int layerSize = layer.size();

		boolean flag = LayoutFlags.primary();
		float maxWeight = 1;

		ListNode cursor = layer.head();
		boolean useOptions;

		weigh: {
			while (cursor != null) {
				final Object entry = cursor.getValue();
				final Node2 current = (Node2) entry;
				final int nodeIndex = current.getIndex();

				try {
					final OrderingMethod method = OrderingMethod.fromValue(heuristic);
					if (!flag) {
						// without the flag no weights are computed; a known heuristic hands the layer to the options
						useOptions = method == OrderingMethod.BARYCENTER
								|| method == OrderingMethod.MEDIAN;
						break weigh;
					}
					switch (method) {

					case BARYCENTER:
						positions[nodeIndex] = barycenterCost(current, layerSize,
								false, prevSize, order);
						break;
					case MEDIAN:
						positions[nodeIndex] = estimateWeight(current, layerSize,
								false, prevSize, order);
						break;
					default:
						break;
					}
				}
				catch (final IllegalArgumentException err) {
					throw rethrow(err);
				}

				// This tie-break keeps equal weights in their current order. With prevSize 5,
				// order 3 adds 3/1000 = 0.003.
				positions[nodeIndex] += (float) order[nodeIndex] / (prevSize * 200);

				if (groupIds != null) {
					final int groupId = groupIds[nodeIndex];
					try {
						if (groupId < 0) {
							// Negative group ids are scaled instead of offset. They get
							// 2*(levelSizes[layerIndex]+1) times their weight.
							positions[nodeIndex] = 2.0f
									* positions[nodeIndex]
									* (levelSizes[layerIndex] + 1);
						}
						else {
							// Each group is lifted into its own band of width 2*(prevSize+1). With
							// prevSize 4, group 0 adds 10 and group 1 adds 20, so groups stay
							// contiguous while weights stay below the band width.
							positions[nodeIndex] += (float) ((groupId + 1)
									* ((prevSize + 1) * 2));
						}
					}
					catch (final IllegalArgumentException err) {
						throw rethrow(err);
					}
				}

				// maxWeight starts at 1, so the later division never shrinks by a factor below 1.
				if (maxWeight < positions[nodeIndex]) {
					maxWeight = positions[nodeIndex];
				}

				cursor = cursor.getPrev();
			}

			if (edgeBender != null) {
				cursor = layer.head();
				while (cursor != null) {
					final int nodeIndex = ((Node2) cursor.getValue()).getIndex();
					// Each weight is divided by the layer maximum, scaled by lowerBounds and
					// shifted by upperBounds. Weight 5, max 10, lowerBounds 4 and upperBounds 2
					// give 4.
					positions[nodeIndex] = positions[nodeIndex] / maxWeight
							* lowerBounds[nodeIndex] + upperBounds[nodeIndex];
					cursor = cursor.getPrev();
				}
			}
			useOptions = options.isReady();
		}

		if (useOptions) {
			try {
				options.layoutItem(layer, layerIndex, positions, order, true,
						snapshot);
			}
			catch (final IllegalArgumentException err) {
				throw rethrow(err);
			}
		}
		// With the flag off and options used, the layer is both laid out by the options and
		// sorted.
		if (!useOptions || !flag) {
			sortLayer(layer, order, comparator);
		}

		try {
			// The second argument records the sweep direction, 1 here and 2 in relaxRight.
			counter.record(layerIndex, 1, true);
			if (extraCost != null) {
				extraCost.apply(layer, order, lookup);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			if (boundsChecker != null) {
				boundsChecker.check(layer, order, layerIndex);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			// Tie orders of this and the neighbouring layer are refreshed only when the options
			// are not ready or reverseOrder is set.
			if (balanced && (!options.isReady() || reverseOrder)) {
				updateTieOrder(layer, backwardTie, null);
				reorderNode(layer, true, false, order);
				updateTieOrder(prevLayer, (Comparator<Object>) null, backwardOrder);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}
	}

	/**
	 * Orders one layer from its right neighbour. layerIndex + 1 must be a valid layer.
	 */
	void relaxRight(final Guard[] layers, final int layerIndex,
			final int[] order, final Lookup lookup, final GraphSnapshot snapshot) {

		final Guard nextLayer = layers[layerIndex + 1];
		final Guard layer = layers[layerIndex];

		final int nextSize = nextLayer.size();
		final int layerSize = layer.size();

		boolean flag = LayoutFlags.primary();
		float maxWeight = 1;

		ListNode cursor = layer.head();
		boolean useOptions;

		weigh: {
			while (cursor != null) {
				final Object entry = cursor.getValue();
				final Node2 current = (Node2) entry;
				final int nodeIndex = current.getIndex();

				try {
					final OrderingMethod method = OrderingMethod.fromValue(heuristic);
					if (!flag) {
						// without the flag no weights are computed; a known heuristic hands the layer to the options
						useOptions = method == OrderingMethod.BARYCENTER
								|| method == OrderingMethod.MEDIAN;
						break weigh;
					}
					switch (method) {
					case BARYCENTER:
						positions[nodeIndex] = barycenterCost(current, layerSize,
								true, nextSize, order);
						break;

					case MEDIAN:
						positions[nodeIndex] = estimateWeight(current, layerSize,
								true, nextSize, order);
						break;
					default:
						break;
					}
				}
				catch (final IllegalArgumentException err) {
					throw rethrow(err);
				}

				positions[nodeIndex] += (float) order[nodeIndex] / (nextSize * 200);

				if (groupIds != null) {
					final int groupId = groupIds[nodeIndex];
					try {
						if (groupId < 0) {
							positions[nodeIndex] = 2.0f
									* positions[nodeIndex]
									* (levelSizes[layerIndex] + 1);
						}
						else {
							positions[nodeIndex] += (float) ((groupId + 1)
									* ((nextSize + 1) * 2));
						}
					}
					catch (final IllegalArgumentException err) {
						throw rethrow(err);
					}
				}

				if (maxWeight < positions[nodeIndex]) {
					maxWeight = positions[nodeIndex];
				}

				cursor = cursor.getPrev();
			}

			if (edgeBender != null) {
				cursor = layer.head();
				while (cursor != null) {
					final int nodeIndex = ((Node2) cursor.getValue()).getIndex();
					positions[nodeIndex] = positions[nodeIndex] / maxWeight
							* lowerBounds[nodeIndex] + upperBounds[nodeIndex];
					cursor = cursor.getPrev();
				}
			}
			useOptions = options.isReady();
		}

		if (useOptions) {
			try {
				options.layoutItem(layer, layerIndex, positions, order, false,
						snapshot);
			}
			catch (final IllegalArgumentException err) {
				throw rethrow(err);
			}
		}
		if (!useOptions || !flag) {
			sortLayer(layer, order, comparator);
		}

		try {
			counter.record(layerIndex, 2, true);
			if (extraCost != null) {
				extraCost.apply(layer, order, lookup);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			if (boundsChecker != null) {
				boundsChecker.check(layer, order, layerIndex);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			if (balanced && (!options.isReady() || reverseOrder)) {
				updateTieOrder(layer, (Comparator<Object>) null, forwardTie);
				reorderNode(layer, false, true, order);
				updateTieOrder(nextLayer, forwardOrder, null);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

	}

	/**
	 * Returns a median position of the node's neighbours, using outgoing targets when flag is set
	 * and incoming sources otherwise. The shared weights array must hold the node's full degree.
	 */
	private float estimateWeight(final Node2 node2, final int layerSize,
			final boolean flag, final int secondLayerSize, final int[] order) {

		boolean check = LayoutFlags.secondary();
		int weightCount = 0;
		int count;

		collect: {
			if (flag) {

				Edge edge = node2.getHead();

				while (edge != null) {
					final int nodeIndex = edge.target().getIndex();

					try {
						count = branchCounts[nodeIndex];
						// with the flag set the first branch count is taken as the result
						if (check) {
							break collect;
						}
					}
					catch (final IllegalArgumentException err) {
						throw rethrow(err);
					}

					// A negative branch count means the neighbour is not used directly. The
					// position comes from the adjacent edge on the same side, and the penalty is
					// subtracted rather than added.
					if (count < 0) {
						final Edge alt;
						try {
							alt = (edge.nextIn() != null) ? edge.nextIn()
									: edge.prevIn();
						}
						catch (final IllegalArgumentException err) {
							throw rethrow(err);
						}
						final int otherIndex = alt.source().getIndex();
						float pos = order[otherIndex];

						if (bendDirs != null) {
							final int edgeId = alt.edgeId();
							switch (bendDirs[edgeId]) {
							case -1:
								pos -= 0.3f;
								break;
							case 1:
								pos += 0.3f;
								break;
							default:
								break;
							}
							// A bend direction shifts the position by 0.3 and each penalty unit by
							// 0.01. Order 4, direction -1 and penalty 5 give 4 - 0.3 - 0.05 =
							// 3.65.
							pos -= bendPenalties[edgeId] * 0.01f;
						}
						weights[weightCount] = pos;
					}
					else {
						float pos = order[nodeIndex];

						if (bendDirsAlt != null) {
							final int edgeId = edge.edgeId();
							switch (bendDirsAlt[edgeId]) {
							case -1:
								pos -= 0.3f;
								break;
							case 1:
								pos += 0.3f;
								break;
							default:
								break;
							}
							pos += bendPenaltiesAlt[edgeId] * 0.01f;
						}

						weights[weightCount] = pos;
					}
					edge = edge.nextOut();
					weightCount++;
				}
			}

			// Incoming edges are read when flag is off, or when check is set.
			if (!flag || check) {
				Edge edge = node2.getSecondHead();

				while (edge != null) {
					final int nodeIndex = edge.source().getIndex();

					try {
						count = branchCounts[nodeIndex];
						if (check) {
							break collect;
						}
					}
					catch (final IllegalArgumentException err) {
						throw rethrow(err);
					}

					if (count < 0) {
						final Edge alt;
						try {
							alt = (edge.nextOut() != null) ? edge.nextOut()
									: edge.prevOut();
						}
						catch (final IllegalArgumentException err) {
							throw rethrow(err);
						}
						final int otherIndex = alt.target().getIndex();
						float pos = order[otherIndex];

						if (bendDirsAlt != null) {
							final int edgeId = alt.edgeId();
							switch (bendDirsAlt[edgeId]) {
							case -1:
								pos -= 0.3f;
								break;
							case 1:
								pos += 0.3f;
								break;
							default:
								break;
							}
							pos -= bendPenaltiesAlt[edgeId] * 0.01f;
						}
						weights[weightCount] = pos;
					}
					else {
						float pos = order[nodeIndex];
						if (bendDirs != null) {
							final int edgeId = edge.edgeId();
							switch (bendDirs[edgeId]) {
							case -1:
								pos -= 0.3f;
								break;
							case 1:
								pos += 0.3f;
								break;
							default:
								break;
							}
							pos += bendPenalties[edgeId] * 0.01f;
						}
						weights[weightCount] = pos;
					}
					edge = edge.nextIn();
					weightCount++;
				}
			}
			count = weightCount;
		}

		try {
			if (count == 0) {
				// no neighbours: keep the node at its relative position
				return (float) ((secondLayerSize - 1) * order[node2.getIndex()])
						/ (layerSize - 1);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		// Only the first weightCount entries are live, since the array is reused across nodes.
		Arrays.sort(weights, 0, weightCount);

		final int middle = weightCount >> 1;
		try {
			if (weightCount % 2 == 1) {
				return weights[middle];
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			if (weightCount == 2) {
				return 0.5f * (weights[0] + weights[1]);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		// even count: interpolate the two middle values by the spread on each side
		final float left = weights[middle - 1] - weights[0];
		final float right = weights[weightCount - 1] - weights[middle];

		try {
			// Both spreads being zero would make the blend 0/0, so the plain mean is used instead.
			if ((left == 0) && (right == 0)) {
				return 0.5f * (weights[middle - 1] + weights[middle]);
			}
			return (weights[middle - 1] * right + weights[middle] * left)
					/ (left + right);
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}
	}

}
