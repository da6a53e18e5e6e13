/*
 * Places port labels and edge labels as one step in a layout chain. After the next layouter has
 * run, labelInternal checks node sizes and builds one PlacementStep per port and per edge label:
 * countCandidates sizes the array and createCandidates fills it. The subclass's applyLayout then
 * receives these steps. Before that, pruneCandidates can drop candidates that PlacementListener
 * flags for overlapping nodes, and pruneEdgeCandidates can drop those that OwnerOverlapListener
 * flags for crossing edge segments. A per-run EdgeMap, labelingState, carries scores from
 * scoreNodeNeighbors into RouteSearch and is cleared in labelInternal's finally block. Many loops
 * read the static trace state, which is null after class initialization; the comments below follow
 * that case.
 */
package app.filter;

import app.graph2.AttributeMap;
import app.graph2.CachedState;
import app.graph2.DefaultReader;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.NodeIterator;
import app.graph2.Node2;
import app.graph2.Key;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.Shape2;
import app.graph2.Sorter;
import app.layout.AngleCriterion;
import app.layout.BaseOverlay;
import app.layout.ChainLink;
import app.layout.CollisionIndex;
import app.layout.EdgeRoute;
import app.layout.ElementFactory;
import app.layout.GraphUtils;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.Label;
import app.layout.LabelFactory;
import app.layout.LabelSlot;
import app.layout.Layouter;
import app.layout.LineShape;
import app.layout.Metric;
import app.layout.NodeBounds;
import app.layout.PathValue;
import app.layout.Rectangle2;
import app.layout.SpanProvider;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class LoopGuard extends ChainLink {

	/**
	 * Graph property key whose reader supplies a preset per item: an ElementFactory for each port
	 * and a LabelFactory for each edge label, which createCandidates passes on. Without the
	 * property, no preset is used.
	 */
	@Nonnull
	public static final Key<Object> labelModelDpKey;

	/**
	 * When the graph holds any value under this key, labelInternal skips the node size check in
	 * prepareGraph.
	 */
	@Nonnull
	private static final Key<Boolean> nodeSizeCheckedDpKey;

	private Metric labelModel;
	private boolean secondPass = false;
	private boolean cleanupEnabled = false;
	private boolean overlapAvoidance = false;
	private boolean penaltyEnabled = false;
	private boolean avoidConflicts = false;
	private boolean placementAllowed = true;
	private boolean edgeLabelsAllowed = true;
	private boolean strictMode = false;
	private Object userData;
	/**
	 * Records whether labelModel is set; setLabelModel clears it when given a null model.
	 */
	boolean hasLabelModel = false;
	/**
	 * Created only for graphs that have GroupingDataKeys.GROUP_KEY, so that PlacementListener can
	 * look up parent groups. It is disposed and reset to null at the end of each run.
	 */
	CollisionIndex labelContext;
	/**
	 * Filled by collectSelectedItems only while collectSelection is on; the same Guard is cleared
	 * and reused on later runs.
	 */
	Guard selectedItems;
	boolean collectSelection = false;
	private boolean smoothPositions = false;
	/**
	 * Per-run map shared by scoreNodeNeighbors and RouteSearch. Each scored node maps to
	 * Boolean.TRUE and each scored edge maps to a double[4]. It is null outside a run.
	 */
	private EdgeMap labelingState;
	/**
	 * Three fixed shapes that matchesPresets passes through a port's label factory, inside
	 * defaultRegion, to test whether the factory reproduces them.
	 */
	private static final Shape2[] candidateTemplates;
	private static final NodeBounds defaultRegion;
	static final double tolerance = 0.001;
	/**
	 * Static, so one value is shared by every instance and both listener classes; most loops below
	 * read it before they start.
	 */
	private static int[] traceState;

	static {
		// The trace state is null from class initialization on, unless setTraceState is called.
		setTraceState((int[]) null);
	}

	public LoopGuard() {
		super((Layouter) null);
		this.labelModel = null;
		this.userData = null;
		// A new instance weighs labels with AngleCriterion until setLabelModel replaces it.
		this.labelModel = new AngleCriterion();
	}

	@Nullable
	public Metric getLabelModel() {
		return this.labelModel;
	}

	public void setLabelModel(@Nullable Metric model) {
		int[] state = getTraceState();
		this.labelModel = model;
		// A null model clears hasLabelModel and, with a null trace state, returns before the flag
		// is set again below; getWeight then falls back to 1.0.
		if (model == null) {
			this.hasLabelModel = false;
			if (state == null) {
				return;
			}
		}

		this.hasLabelModel = true;
	}

	public boolean getAvoidConflicts() {
		return this.avoidConflicts;
	}

	public void setAvoidConflicts(boolean enabled) {
		this.avoidConflicts = enabled;
	}

	public boolean getPenaltyEnabled() {
		return this.penaltyEnabled;
	}

	public void setPenaltyEnabled(boolean enabled) {
		this.penaltyEnabled = enabled;
	}

	public boolean getCleanupEnabled() {
		return this.cleanupEnabled;
	}

	public void setCleanupEnabled(boolean enabled) {
		this.cleanupEnabled = enabled;
	}

	public boolean getSecondPass() {
		return this.secondPass;
	}

	public void setSecondPass(boolean enabled) {
		this.secondPass = enabled;
	}

	public boolean getPlacementAllowed() {
		return this.placementAllowed;
	}

	public void setPlacementAllowed(boolean enabled) {
		this.placementAllowed = enabled;
	}

	public boolean getEdgeLabelsAllowed() {
		return this.edgeLabelsAllowed;
	}

	public void setEdgeLabelsAllowed(boolean enabled) {
		this.edgeLabelsAllowed = enabled;
	}

	@Nullable
	public Object getUserData() {
		return this.userData;
	}

	public void setUserData(@Nullable Object data) {
		this.userData = data;
	}

	public boolean getSmoothPositions() {
		return this.smoothPositions;
	}

	public void setSmoothPositions(boolean enabled) {
		this.smoothPositions = enabled;
	}

	@Override
	public void layout(@Nonnull Graph graph) {
		// The next layouter in the chain runs first, so labels are placed against the node and
		// edge geometry it leaves behind.
		if (this.getNext() != null) {
			this.getNext().layout(graph);
		}

		this.labelWithData(graph, (Object) null);
	}

	private void prepareGraph(Graph graph) {
		// the candidates are built around the node boxes, so every node needs a size
		for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
			// The negated comparisons also reject NaN: a node of width NaN fails width >= 0 and
			// throws, as does a node of height -1.
			if (!(graph.getWidth(it.current2()) >= 0) || !(graph.getHeight(it.current2()) >= 0)) {
				throw new IllegalArgumentException("node without a valid size: " + it.current2());
			}
		}
	}

	public final void runLabeling(@Nonnull Graph graph) {
		this.labelWithData(graph, (Object) null);
	}

	public void labelWithData(@Nonnull Graph graph, @Nullable Object data) {
		// With no explicit data, the configured userData is used as the key whose graph property
		// supplies the reader that enables or disables each port and label.
		if (data == null) {
			data = this.userData;
		}

		this.labelInternal(graph, graph.getProperty(data));
	}

	/**
	 * Node sizes are checked only when the graph has no nodeSizeCheckedDpKey property. The finally
	 * block always drops labelingState and releases labelContext, even when placement throws.
	 */
	private void labelInternal(Graph graph, Reader reader) {
		if (graph.getProperty(nodeSizeCheckedDpKey) == null) {
			this.prepareGraph(graph);
		}

		try {
			// PlacementListener's group checks need this index; without grouping data it stays
			// null and those checks are skipped.
			if (graph.getProperty(GroupingDataKeys.GROUP_KEY) != null) {
				this.labelContext = new CollisionIndex(graph);
			}

			PlacementStep[] candidates = this.createCandidates(graph, reader);
			// applyLayout, the selection step and the penalty pass run only if at least one
			// candidate is still open.
			if (needsLabeling(candidates)) {
				this.applyLayout(graph, candidates);
				this.collectSelectedItems(candidates);
				// The penalty pass is skipped for graphs that CachedState reports as cached, even
				// when penaltyEnabled is set.
				if (!CachedState.isCached(graph) && this.penaltyEnabled) {
					this.scoreCandidate(graph, reader, candidates.length);
				}
			}
		} finally {
			this.labelingState = null;
			if (this.labelContext != null) {
				this.labelContext.dispose();
				this.labelContext = null;
			}

		}

	}

	// true as soon as one candidate is not done yet
	private static boolean needsLabeling(PlacementStep[] candidates) {
		int[] state = getTraceState();
		int i = 0;

		boolean done;
		while (i < candidates.length) {
			done = candidates[i].isDone();
			if (state != null) {
				return done;
			}

			if (!done) {
				return true;
			}

			++i;
			if (state != null) {
				break;
			}
		}

		done = false;
		return done;
	}

	public void labelWithFilter(@Nonnull Graph graph, @Nonnull Guard ports, @Nonnull Guard labels) {
		// Every given port and edge label goes into one map with the same marker value.
		// NodeSetFilter then reads true only for these, so createCandidates disables every other
		// port and label.
		HashMap map = new HashMap();
		int[] state = getTraceState();
		Object value = new Object();
		boolean traced = state != null;
		Cursor2 cursor = ports.cursor();

		while (true) {
			if (cursor.hasMore()) {
				map.put((EdgeRoute) cursor.current(), value);
				cursor.advance();
				if (traced) {
					break;
				}

				if (!traced) {
					continue;
				}
			}

			// Once the ports are used up, the same cursor variable is switched over to the labels.
			cursor = labels.cursor();
			break;
		}

		while (cursor.hasMore()) {
			map.put((SpanProvider) cursor.current(), value);
			cursor.advance();
			if (traced) {
				break;
			}
		}

		NodeSetFilter filter = new NodeSetFilter(map);
		this.labelInternal(graph, filter);
	}

	/**
	 * Meaningful only during labelInternal, and only after createCandidates has finished the node
	 * loop; otherwise it is null.
	 */
	EdgeMap getLabelingState() {
		return this.labelingState;
	}

	/**
	 * Runs a LabelPlacer over the whole graph with the same reader. Its padding depends on size,
	 * which is the sum of nodes, edges and candidates.
	 */
	void scoreCandidate(Graph graph, Reader reader, int count) {
		LabelPlacer placer = new LabelPlacer();
		int[] state = getTraceState();
		int size = graph.nodeCount() + graph.edgeCount() + count;
		boolean traced = state != null;

		// padding grows with the size of the graph
		padding:
		{
			// Above 5000 the padding is 20, above 1000 it is 10, otherwise it is 5. For example,
			// 800 nodes, 300 edges and 200 candidates give a size of 1300 and a padding of 10.
			if (size > 5000) {
				placer.setPadding(20.0D);
				if (!traced) {
					break padding;
				}
			}

			if (size > 1000) {
				placer.setPadding(10.0D);
				if (traced) {
					placer.setPadding(5.0D);
				}
			} else {
				placer.setPadding(5.0D);
			}
		}

		placer.setMaxDistance(35.0D);
		placer.setSpacing(5.0D);
		placer.setFitInside(true);
		placer.setAllowShift(true);
		placer.setEnabled(false);
		placer.placeWithFilter(graph, reader);
	}

	private static boolean isValidPlacement(Rect rect, EdgeRoute route) {
		// True only when the port's box equals the node's rectangle within 0.001 and its label
		// factory does not reproduce the templates. createCandidates disables such a port unless
		// avoidConflicts is set.
		return Shape2.matchesWithin(new Shape2(rect), route.getBox(), 0.001D) && !matchesPresets(route.getLabelPlacer());
	}

	private static boolean matchesPresets(ElementFactory factory) {
		int[] state = getTraceState();
		// A LineShape factory counts as matching without being probed.
		if (factory instanceof LineShape) {
			return true;
		} else {
			int i = 0;

			boolean matches;
			// For each template, the factory builds a value and then a shape in defaultRegion. A
			// shape that differs from its template by more than 1.0 makes the result false; only
			// when all three match is it true.
			while (i < candidateTemplates.length) {
				Object value = factory.createValue(candidateTemplates[i], defaultRegion);
				Shape2 shape = factory.createNode(candidateTemplates[i].getSize(), defaultRegion, value);
				matches = Shape2.matchesWithin(candidateTemplates[i], shape, 1.0D);
				if (state != null) {
					return matches;
				}

				if (!matches) {
					return false;
				}

				++i;
				if (state != null) {
					break;
				}
			}

			matches = true;
			return matches;
		}
	}

	private PlacementStep[] createCandidates(Graph graph, Reader reader) {
		// Reader of per-item presets; null when the graph has no labelModelDpKey property.
		Reader modelReader = graph.getProperty(labelModelDpKey);
		// countCandidates must give exactly one slot per port and per edge label, because index
		// below advances once for each of them.
		PlacementStep[] candidates = new PlacementStep[countCandidates(graph)];
		int[] state = getTraceState();
		int index = 0;
		NodeIterator nodes = graph.nodeIterator();
		boolean traced = state != null;

		nodeLoop:
		while (true) {
			boolean flag = nodes.hasMore();

			nodeStep:
			while (true) {
				if (flag) {
					Node2 node = nodes.current2();
					Rect bounds = graph.getBounds(node);
					EdgeRoute[] ports = graph.getPorts(node);
					if (traced) {
						break;
					}

					int p = 0;

					while (p < ports.length) {
						candidates[index] = new LabelOptions(index, ports[p]);
						Shape2 shape = ports[p].getBox();
						flag = this.placementAllowed;
						if (traced) {
							continue nodeStep;
						}

						// A port is disabled in any of these cases: placement is off; it already
						// matches its node box (see isValidPlacement) while avoidConflicts is off;
						// the reader rejects it; or its box has zero or negative width or height.
						// The flag is still passed to PlacementCandidates with the port.
						boolean disabled = !flag || !this.avoidConflicts && isValidPlacement(bounds, ports[p]) || reader != null && !reader.readBoolean(ports[p]) || shape.getWidth() <= 0.0D || shape.getHeight() <= 0.0D;
						candidates[index].setDone(disabled);
						ElementFactory preset = modelReader == null ? null : (ElementFactory) modelReader.read(ports[p]);
						Guard result = PlacementCandidates.collectCandidates(graph, node, ports[p], preset, disabled);
						candidates[index].setResult(result);
						++p;
						++index;
						if (traced) {
							break;
						}
					}

					nodes.advance();
					if (!traced) {
						continue nodeLoop;
					}
				}

				// labelingState is created after the node loop, before any edge label needs it in
				// placeLabelsOnEdge and RouteSearch; an empty node set still reaches this line.
				this.labelingState = Factory.createSourceProperty();
				break;
			}

			EdgeIterator edges = graph.edgeIterator();

			edgeLoop:
			while (true) {
				boolean edgeFlag = edges.hasMore();
				boolean prune;

				edgeStep:
				while (true) {
					if (edgeFlag) {
						Edge edge = edges.currentEdge();
						SpanProvider[] labels = graph.getLabels(edge);
						prune = false;
						if (traced) {
							break;
						}

						int l = 0;

						while (l < labels.length) {
							candidates[index] = new LabelPlacementStep(index, labels[l]);
							Shape2 labelShape = labels[l].getBox();
							edgeFlag = this.edgeLabelsAllowed;
							if (traced) {
								continue edgeStep;
							}

							// Edge labels follow the same rules as ports, without the node box
							// test.
							boolean disabled = !edgeFlag || reader != null && !reader.readBoolean(labels[l]) || labelShape.getWidth() <= 0.0D || labelShape.getHeight() <= 0.0D;
							candidates[index].setDone(disabled);
							LabelFactory labelPreset = modelReader == null ? null : (LabelFactory) modelReader.read(labels[l]);
							// Scores the labels around both end nodes before RouteSearch reads
							// labelingState. scoreNodeNeighbors skips nodes it has already scored,
							// so repeating the call for each label only does work once per node.
							if (this.edgeLabelsAllowed) {
								this.placeLabelsOnEdge(graph, edge, this.labelingState, reader);
							}

							Guard labelResult = RouteSearch.collectCandidates(graph, edge, labels[l], labelPreset, disabled, this.strictMode, this.smoothPositions, this.labelingState);
							candidates[index].setResult(labelResult);
							++l;
							++index;
							if (traced) {
								break;
							}
						}

						edges.advance();
						if (!traced) {
							continue edgeLoop;
						}
					}

					prune = this.cleanupEnabled;
					break;
				}

				// Node overlap pruning runs before edge crossing pruning, so the second pass
				// collects only the labels the first one kept.
				if (prune) {
					this.pruneCandidates(graph, candidates);
				}

				if (this.secondPass) {
					this.pruneEdgeCandidates(graph, candidates);
				}

				return candidates;
			}
		}
	}

	/**
	 * Scores the source node first, then the target node, into the same states map.
	 */
	private void placeLabelsOnEdge(Graph graph, Edge edge, EdgeMap states, Reader reader) {
		this.scoreNodeNeighbors(graph, edge.sourceNode(), reader, states);
		this.scoreNodeNeighbors(graph, edge.targetNode(), reader, states);
	}

	private void scoreNodeNeighbors(Graph graph, Node2 node, Reader reader, EdgeMap states) {
		int[] state = getTraceState();
		// each node is handled only once per run
		if (states.get(node) != null) {
			return;
		}

		// extraFirst and extraSecond add ten and two times the node's total size when that size
		// exceeds 1; for a total size of 1 or less, both are 0.
		int overlaps = countOverlaps(graph, node, reader);
		double extraFirst = node.getTotalSize() > 1 ? (double) (node.getTotalSize() * 10) : 0.0D;
		double extraSecond = node.getTotalSize() > 1 ? (double) (node.getTotalSize() * 2) : 0.0D;
		EdgeIterator cursor = node.headCursor();

		while (cursor.hasMore()) {
			Edge neighbor = cursor.currentEdge();
			SpanProvider[] labels = graph.getLabels(neighbor);
			if (state != null) {
				return;
			}

			if (labels != null && labels.length != 0) {
				// Each edge gets one double[4] in states, created on its first visit and shared by
				// all its labels. The source side writes slots 0 and 1 and the target side writes
				// slots 2 and 3.
				Object slot = states.get(neighbor);

				scan:
				while (true) {
					double[] scores = (double[]) slot;
					if (scores == null) {
						scores = new double[4];
						states.put(neighbor, scores);
					}

					// Length of the edge's whole route, used as a lower bound for the score.
					double length = sumLabelLengths(graph, neighbor);
					boolean sourceFlag = neighbor.sourceNode() == node;
					int k = 0;

					do {
						if (k >= labels.length) {
							break;
						}

						SpanProvider label = labels[k];
						PathValue pathValue = label.getEnd();
						slot = pathValue;
						if (state != null) {
							continue scan;
						}

						check:
						{
							// Only labels that have an end value and are accepted by the reader
							// are scored.
							if (slot != null && (reader == null || reader.readBoolean(label))) {
								if (sourceFlag && (pathValue.isNear() || pathValue.isNear())) {
									if (pathValue.isNear() && !pathValue.isNear()) {
										scores[0] = 50.0D * (double) overlaps * 0.5D + extraSecond;
										if (state != null) {
											scores[1] = 100.0D * (double) overlaps * 0.5D;
											scores[1] = Math.max(scores[1], length * 0.2D);
											scores[1] += extraFirst;
										}
									} else {
										// scores[1] = max(50 × overlaps, 0.2 × route length) +
										// extraFirst. With 3 overlaps, a route of 400 and a node
										// total size of 2, this gives max(150, 80) + 20 = 170.
										scores[1] = 100.0D * (double) overlaps * 0.5D;
										scores[1] = Math.max(scores[1], length * 0.2D);
										scores[1] += extraFirst;
									}

									if (state == null) {
										break check;
									}
								}

								if (!sourceFlag && (pathValue.isFar() || pathValue.isFar())) {
									if (pathValue.isFar() && !pathValue.isFar()) {
										scores[2] = 50.0D * (double) overlaps * 0.5D + extraSecond;
										if (state != null) {
											scores[3] = 100.0D * (double) overlaps * 0.5D;
											scores[3] = Math.max(scores[3], length * 0.2D);
											scores[3] += extraFirst;
										}
									} else {
										// The target side uses the same formula and stores the
										// result in scores[3].
										scores[3] = 100.0D * (double) overlaps * 0.5D;
										scores[3] = Math.max(scores[3], length * 0.2D);
										scores[3] += extraFirst;
									}
								}
							}
						}

						++k;
					} while (state == null);

					break;
				}
			}

			cursor.advance();
			if (state != null) {
				break;
			}
		}

		// Marks the node as done, so later calls coming from its other edges return at once.
		states.put(node, Boolean.valueOf(true));
	}

	/**
	 * Sums the segment lengths of the edge's route: segments of 30 and 40 give 70, and a route
	 * with no segments gives 0.
	 */
	static final double sumLabelLengths(Graph graph, Edge edge) {
		PointPath route = graph.getRoute(edge);
		double sum = 0.0D;
		int[] state = getTraceState();
		SegmentIterator segments = route.segmentCursor();
		boolean traced = state != null;

		double total;
		while (segments.hasMore()) {
			total = sum + segments.segment().getLength();
			if (traced) {
				return total;
			}

			sum = total;
			segments.advance();
			if (traced) {
				break;
			}
		}

		total = sum;
		return total;
	}

	/**
	 * Over the edges from node.headCursor(), counts labels that have an end value the reader
	 * accepts. A label counts when it is near at the source end and node is the edge's source, or
	 * far at the target end otherwise.
	 */
	private static int countOverlaps(Graph graph, Node2 node, Reader reader) {
		int count = 0;
		int[] state = getTraceState();
		EdgeIterator cursor = node.headCursor();
		boolean traced = state != null;

		while (cursor.hasMore()) {
			Edge edge = cursor.currentEdge();
			SpanProvider[] labels = graph.getLabels(edge);

			step:
			{
				if (labels != null) {
					boolean sourceFlag = edge.sourceNode() == node;
					int k = 0;

					do {
						if (k >= labels.length) {
							break;
						}

						SpanProvider label = labels[k];
						PathValue pathValue = label.getEnd();
						if (traced) {
							break step;
						}

						check:
						{
							if (pathValue != null && (reader == null || reader.readBoolean(label))) {
								if (sourceFlag && (pathValue.isNear() || pathValue.isNear())) {
									++count;
									if (!traced) {
										break check;
									}
								}

								if (!sourceFlag && (pathValue.isFar() || pathValue.isFar())) {
									++count;
								}
							}
						}

						++k;
					} while (!traced);
				}

				cursor.advance();
			}

			if (traced) {
				break;
			}
		}

		return count;
	}

	/**
	 * Adds up the ports of all nodes and the labels of all edges. An empty graph gives 0 and hence
	 * an empty candidate array.
	 */
	private static int countCandidates(Graph graph) {
		int count = 0;
		int[] state = getTraceState();
		NodeIterator nodes = graph.nodeIterator();
		boolean traced = state != null;

		while (nodes.hasMore()) {
			count += graph.getPorts(nodes.current2()).length;
			nodes.advance();
			if (traced) {
				break;
			}
		}

		EdgeIterator edges = graph.edgeIterator();

		int total;
		while (edges.hasMore()) {
			total = count + graph.getLabels(edges.currentEdge()).length;
			if (traced) {
				return total;
			}

			count = total;
			edges.advance();
			if (traced) {
				break;
			}
		}

		total = count;
		return total;
	}

	// removes candidates that the listener marks as overlapping nodes
	void pruneCandidates(Graph graph, PlacementStep[] candidates) {
		// Holds node boxes and labels in one collection, so the sort can pair them with each
		// other.
		Guard collected = new Guard();
		int[] state = getTraceState();
		NodeIterator nodes = graph.nodeIterator();
		boolean traced = state != null;

		int added;
		while (true) {
			if (nodes.hasMore()) {
				// Each node goes in as a NodeBox, so the listener can recover the node from its
				// box.
				added = collected.add(new NodeBox(graph.getBounds(nodes.current2()), nodes.current2())) ? 1 : 0;
				if (traced) {
					break;
				}

				nodes.advance();
				if (!traced) {
					continue;
				}
			}

			added = 0;
			break;
		}

		int i = added;

		while (true) {
			int j = i;

			collect:
			while (true) {
				if (j < candidates.length) {
					// Done candidates add nothing. Labels with zero or negative width or height
					// are left out of the overlap test and therefore are never pruned here.
					if (!candidates[i].isDone()) {
						Cursor2 cursor = candidates[i].getResult().cursor();

						do {
							if (!cursor.hasMore()) {
								break;
							}

							Label label = (Label) cursor.current();
							double width = label.getWidth();
							// j is reused to hold the sign of the width: 1, 0 or -1.
							j = width > 0.0D ? 1 : width == 0.0D ? 0 : -1;
							if (traced) {
								continue collect;
							}

							if (j > 0 && label.getHeight() > 0.0D) {
								collected.add(label);
							}

							cursor.advance();
						} while (!traced);
					}

					++i;
					if (!traced) {
						break;
					}
				}

				// The listener records overlapping labels in filter; removal starts only after
				// Sorter.sort has returned.
				AttributeMap filter = Factory.createHashMapWritable();
				PlacementListener listener = new PlacementListener(graph, this.labelContext, filter);
				Sorter.sort(collected, listener);
				int k = 0;

				while (true) {
					int n = k;

					prune:
					while (true) {
						if (n < candidates.length) {
							if (!candidates[k].isDone()) {
								Guard res = candidates[k].getResult();
								ListNode entry = res.head();

								do {
									if (entry == null) {
										break;
									}

									Label label = (Label) entry.getValue();
									double start = label.getStartOffset();
									n = start > 0.0D ? 1 : start == 0.0D ? 0 : -1;
									if (traced) {
										continue prune;
									}

									// A label is removed only when it was flagged and its start
									// offset is positive.
									if (n > 0 && filter.readBoolean(label)) {
										res.unlink(entry);
									}

									entry = entry.getPrev();
								} while (!traced);
							}

							++k;
							if (!traced) {
								break;
							}
						}

						return;
					}
				}
			}
		}
	}

	/**
	 * Subclasses choose final positions from the candidate results; this is called only when at
	 * least one candidate is not done.
	 */
	abstract void applyLayout(Graph graph, PlacementStep[] candidates);

	Guard getSelectedItems() {
		return this.selectedItems;
	}

	boolean getCollectSelection() {
		return this.collectSelection;
	}

	void setCollectSelection(boolean enabled) {
		this.collectSelection = enabled;
	}

	/**
	 * With collectSelection on, selectedItems is emptied and refilled with every entry of every
	 * candidate result, including done candidates.
	 */
	private void collectSelectedItems(PlacementStep[] candidates) {
		int[] state = getTraceState();
		if (this.collectSelection) {
			if (this.selectedItems == null) {
				this.selectedItems = new Guard();
				if (state != null) {
					this.selectedItems.clear();
				}
			} else {
				this.selectedItems.clear();
			}

			int i = 0;

			while (i < candidates.length) {
				Guard result = candidates[i].getResult();
				Cursor2 cursor = result.cursor();

				do {
					if (!cursor.hasMore()) {
						++i;
						break;
					}

					this.selectedItems.add(cursor.current());
					cursor.advance();
				} while (state == null);

				if (state != null) {
					return;
				}
			}

		}
	}

	public boolean getOverlapAvoidance() {
		return this.overlapAvoidance;
	}

	public void setOverlapAvoidance(boolean enabled) {
		this.overlapAvoidance = enabled;
	}

	/**
	 * Static, so the value applies to every instance and to both listeners.
	 */
	public static void setTraceState(int[] state) {
		traceState = state;
	}

	public static int[] getTraceState() {
		return traceState;
	}

	/**
	 * Without a label model, each label weighs 1.0.
	 */
	public double getWeight(@Nonnull Label label) {
		return this.labelModel != null ? this.labelModel.measure(label) : 1.0D;
	}

	static {
		labelModelDpKey = new Key<>(Object.class, LoopGuard.class, "LabelingBase", "LabelModelDpKey");
		nodeSizeCheckedDpKey = new Key<>(Boolean.class, LoopGuard.class, "LabelingBase", "AbstractLabelingAlgorithmNodeSizeCheckedDpKey");
		candidateTemplates = new Shape2[]{new Shape2(15.0D, 5.0D, 30.0D, 10.0D, 1.0D, 0.0D), new Shape2(-15.0D, -15.0D, 100.0D, 30.0D, 0.5D, 0.5D), new Shape2(50.0D, 90.0D, 40.0D, 15.0D, 0.0D, -1.0D)};
		// A 30 by 30 region at the origin in which matchesPresets builds its probe shapes.
		defaultRegion = new Rectangle2(0.0D, 0.0D, 30.0D, 30.0D);
	}

	// removes candidates that the listener marks as crossing edge paths
	void pruneEdgeCandidates(Graph graph, PlacementStep[] candidates) {
		// Collects labels of positive size plus one LabelCandidate per route segment of every
		// edge, so the sort pairs labels with segments.
		Guard collected = new Guard();
		int[] state = getTraceState();
		int i = 0;
		boolean traced = state != null;

		while (true) {
			int j = i;

			collect:
			while (true) {
				if (j < candidates.length) {
					if (!candidates[i].isDone()) {
						Cursor2 cursor = candidates[i].getResult().cursor();

						do {
							if (!cursor.hasMore()) {
								break;
							}

							Label label = (Label) cursor.current();
							double width = label.getWidth();
							j = width > 0.0D ? 1 : width == 0.0D ? 0 : -1;
							if (traced) {
								continue collect;
							}

							if (j > 0 && label.getHeight() > 0.0D) {
								collected.add(label);
							}

							cursor.advance();
						} while (!traced);
					}

					++i;
					if (!traced) {
						break;
					}
				}

				EdgeIterator edges = graph.edgeIterator();

				edgeScan:
				while (edges.hasMore()) {
					SegmentIterator segments = graph.getRoute(edges.currentEdge()).segmentCursor();

					while (true) {
						if (segments.hasMore()) {
							LineSegment segment = segments.segment();
							// Each segment keeps a reference to its edge, which
							// OwnerOverlapListener needs for its owner checks.
							collected.add(new LabelCandidate(segment, edges.currentEdge()));
							segments.advance();
							if (!traced) {
								if (!traced) {
									continue;
								}

								edges.advance();
							}
						} else {
							edges.advance();
						}

						if (traced) {
							break;
						}

						continue edgeScan;
					}

					break;
				}

				AttributeMap filter = Factory.createHashMapWritable();
				// overlapAvoidance decides whether the listener allows crossings between edges of
				// the same group.
				OwnerOverlapListener listener = new OwnerOverlapListener(graph, this.overlapAvoidance, filter);
				Sorter.sort(collected, listener);
				int k = 0;

				while (true) {
					int n = k;

					prune:
					while (true) {
						if (n < candidates.length) {
							if (!candidates[k].isDone()) {
								Guard res = candidates[k].getResult();
								ListNode entry = res.head();

								do {
									if (entry == null) {
										break;
									}

									Label label = (Label) entry.getValue();
									double end = label.getEndOffset();
									n = end > 0.0D ? 1 : end == 0.0D ? 0 : -1;
									if (traced) {
										continue prune;
									}

									// Removed only when it was flagged and its end offset is
									// positive.
									if (n > 0 && filter.readBoolean(label)) {
										res.unlink(entry);
									}

									entry = entry.getPrev();
								} while (!traced);
							}

							++k;
							if (!traced) {
								break;
							}
						}

						return;
					}
				}
			}
		}
	}

	/**
	 * Reader that answers true only for keys mapped to a non-null value; any other object reads
	 * false.
	 */
	private static final class NodeSetFilter extends DefaultReader {
		private final HashMap map;

		public NodeSetFilter(HashMap map) {
			this.map = map;
		}

		@Override
		public boolean readBoolean(Object node) {
			return this.map.get(node) != null;
		}
	}

	/**
	 * Copy of a node's bounds that also keeps the node it came from.
	 */
	static final class NodeBox extends Rect {
		Node2 node;

		public NodeBox(Rect rect, Node2 node) {
			super(rect.minX, rect.minY, rect.width, rect.height);
			this.node = node;
		}
	}

	/**
	 * Flags labels that intersect a node, except where the label's own group ancestry reaches that
	 * node and the label box lies fully inside it.
	 */
	static class PlacementListener implements Sorter.PairCallback {
		private static final int checkInterval = 20;
		private final CachedState monitor;
		private int countdown = 20;
		private final AttributeMap sink;
		CollisionIndex context;
		Graph graph;

		public PlacementListener(Graph graph, CollisionIndex context, AttributeMap sink) {
			this.context = context;
			this.graph = graph;
			this.sink = sink;
			this.monitor = CachedState.of(graph);
		}

		@Override
		public void accept(Object o1, Object o2) {
			int[] state = LoopGuard.getTraceState();
			// countdown starts at 20 and is compared with 0 before it is decremented, so
			// monitor.check() runs on the 21st call and on every 21st call after that.
			if (this.countdown-- == 0) {
				this.monitor.check();
				this.countdown = 20;
			}

			Label label = null;
			Node2 node = null;
			// Only pairs of one Label and one NodeBox, in either order, are handled; any other
			// pair has no effect.
			if (o1 instanceof Label) {
				label = (Label) o1;
			} else if (o1 instanceof NodeBox) {
				node = ((NodeBox) o1).node;
			}

			second:
			{
				if (o2 instanceof Label) {
					label = (Label) o2;
					if (state == null) {
						break second;
					}
				}

				if (o2 instanceof NodeBox) {
					node = ((NodeBox) o2).node;
				}
			}

			if (label != null && node != null) {
				// node bounds shrunk slightly so touching labels do not count
				Rect bounds = new Rect(this.graph.getX(node) + 0.001D, this.graph.getY(node) + 0.001D, Math.max(0.0D, this.graph.getWidth(node) - 0.002D), Math.max(0.0D, this.graph.getHeight(node) - 0.002D));
				// A label that merely touches the node is not flagged. For a 100-wide node at x =
				// 0, a label starting at x = 100 misses the test box, which runs from 0.001 to
				// 99.999.
				if (!Shape2.intersectsRect(label.getBounds(), bounds, 0.0D)) {
					return;
				}

				if (label instanceof BaseOverlay) {
					BaseOverlay overlay = (BaseOverlay) label;
					// Reversed overlays are never flagged.
					if (overlay.isReversed()) {
						return;
					}

					// For a group node, the walk starts at the port's own node and climbs through
					// its parents. If it reaches this group and the overlay box lies fully within
					// the group's bounds, the overlay is allowed.
					if (this.context != null && this.context.isGroupNode(node)) {
						NodeBounds nodeBounds = this.graph.getNodeBounds(node);
						Rect box = overlay.getBox();
						Node2 current = this.graph.getNode((EdgeRoute) overlay.getState());

						do {
							if (current == null) {
								break;
							}

							if (current == node && nodeBounds.getX() <= box.getMinX() && nodeBounds.getY() <= box.getMinY() && nodeBounds.getX() + nodeBounds.getWidth() >= box.getMinX() + box.getWidth() && nodeBounds.getY() + nodeBounds.getHeight() >= box.getMinY() + box.getHeight()) {
								return;
							}

							current = this.context.getParent(current);
						} while (state == null);
					}

					// With a null trace state, every other intersecting BaseOverlay is flagged
					// here.
					if (state == null) {
						this.sink.set(label, true);
						return;
					}
				}

				// For edge label slots over a group node, both ancestor chains start at the
				// parents of the edge's end nodes, not at the end nodes themselves.
				if (label instanceof LabelSlot && this.context != null && this.context.isGroupNode(node)) {
					LabelSlot slot = (LabelSlot) label;
					Edge edge = this.graph.getEdge((SpanProvider) slot.getState());
					NodeBounds nodeBounds = this.graph.getNodeBounds(node);
					Rect box = slot.getBox();
					Node2 cursor = this.context.getParent(edge.sourceNode());

					// walks the chain above the source node, then the one above the target node
					while (true) {
						Node2 current = null;
						Node2 target = null;
						boolean pending;
						if (cursor != null) {
							current = cursor;
							target = node;
							if (state != null) {
								pending = true;
							} else {
								if (current == target && nodeBounds.getX() <= box.getMinX() && nodeBounds.getY() <= box.getMinY() && nodeBounds.getX() + nodeBounds.getWidth() >= box.getMinX() + box.getWidth() && nodeBounds.getY() + nodeBounds.getHeight() >= box.getMinY() + box.getHeight()) {
									return;
								}

								cursor = this.context.getParent(cursor);
								if (state == null) {
									continue;
								}

								cursor = this.context.getParent(edge.targetNode());
								pending = false;
							}
						} else {
							cursor = this.context.getParent(edge.targetNode());
							pending = false;
						}

						while (true) {
							if (!pending) {
								if (cursor != null) {
									current = cursor;
									target = node;
									pending = true;
									continue;
								}

								break;
							}

							if (current == target && nodeBounds.getX() <= box.getMinX() && nodeBounds.getY() <= box.getMinY() && nodeBounds.getX() + nodeBounds.getWidth() >= box.getMinX() + box.getWidth() && nodeBounds.getY() + nodeBounds.getHeight() >= box.getMinY() + box.getHeight()) {
								return;
							}

							cursor = this.context.getParent(cursor);
							if (state != null) {
								break;
							}

							pending = false;
						}

						break;
					}
				}

				// Reached by any other intersecting label, and by slots whose ancestor chains
				// never reached the node with the box inside it.
				this.sink.set(label, true);
				return;
			}
		}
	}

	/**
	 * Flags labels whose bounds cross a collected edge segment within 0.001. Labels are exempt
	 * from their own edge's segments when reversed, and optionally from segments of edges in the
	 * same group.
	 */
	static class OwnerOverlapListener implements Sorter.PairCallback {
		private static final int checkInterval = 20;
		private final CachedState monitor;
		private int countdown = 20;
		private final AttributeMap sink;
		Graph graph;
		boolean checkOwner;

		OwnerOverlapListener(Graph graph, boolean check, AttributeMap sink) {
			this.checkOwner = check;
			this.graph = graph;
			this.sink = sink;
			this.monitor = CachedState.of(graph);
		}

		@Override
		public void accept(Object obj1, Object obj2) {
			int[] state = LoopGuard.getTraceState();
			if (this.countdown-- == 0) {
				this.monitor.check();
				this.countdown = 20;
			}

			Label label = null;
			LabelCandidate candidate = null;
			if (obj1 instanceof Label) {
				label = (Label) obj1;
			} else if (obj1 instanceof LabelCandidate) {
				candidate = (LabelCandidate) obj1;
			}

			second:
			{
				if (obj2 instanceof Label) {
					label = (Label) obj2;
					if (state == null) {
						break second;
					}
				}

				if (obj2 instanceof LabelCandidate) {
					candidate = (LabelCandidate) obj2;
				}
			}

			if (label != null && candidate != null) {
				// labels of edges in the same source or target group may cross each other
				if (this.checkOwner && candidate.getOwner() != null) {
					Edge owner = candidate.getOwner();
					// When overlapAvoidance is on, edges with equal non-null values under
					// SOURCE_GROUP_KEY, or under TARGET_GROUP_KEY, do not flag each other's
					// labels.
					Reader reader = this.graph.getProperty(Keys.SOURCE_GROUP_KEY);
					Object sourceValue = reader == null ? null : reader.read(owner);
					if (sourceValue != null && sourceValue.equals(reader.read(this.graph.getEdge((SpanProvider) label.getState())))) {
						return;
					}

					Reader targetReader = this.graph.getProperty(Keys.TARGET_GROUP_KEY);
					Object targetValue = targetReader == null ? null : targetReader.read(owner);
					if (targetValue != null && targetValue.equals(targetReader.read(this.graph.getEdge((SpanProvider) label.getState())))) {
						return;
					}
				}

				// A reversed label never conflicts with the segments of the edge it belongs to.
				if (label.isReversed() && label.getState() instanceof SpanProvider && this.graph.getEdge((SpanProvider) label.getState()) == candidate.getOwner()) {
					return;
				}

				if (Shape2.intersectsSegment(label.getBounds(), candidate, 0.001D)) {
					this.sink.set(label, true);
				}

				return;
			}
		}
	}

	/**
	 * Copy of a route segment that also keeps the edge it came from.
	 */
	static class LabelCandidate extends LineSegment {
		Edge owner;

		LabelCandidate(LineSegment seg, Edge edge) {
			super(seg.getStart(), seg.getEnd());
			this.owner = edge;
		}

		Edge getOwner() {
			return this.owner;
		}
	}
}
