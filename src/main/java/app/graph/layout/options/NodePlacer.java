/*
 * Spreads slots for a node while the edges to its neighbours not marked by the assistant-key
 * reader are moved onto a temporary helper node. assignSlots reads the filter, then collectNodes
 * creates a 1x1 helper at the origin and rewires edges onto it. placeChain derives start and end
 * levels from the slot tables of the helper's first child and calls spreadSlots. finishChain
 * removes the helper again. The startNode, currentNode, layouter and filter fields carry state
 * between these steps, so assignSlots must set them before collectNodes and placeChain read them.
 */
package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Reader;
import app.layout.NodeBounds;

/**
 * Slot assigner that temporarily moves the edges of the current node's
 * unfiltered neighbours onto a helper node while the slots are spread.
 */
class NodePlacer extends SlotAssigner {
	private Node2 startNode;
	private Node2 currentNode;
	private RoutingContext layouter;
	private Reader filter;

	/**
	 * Moves the edges to the neighbours not marked by the filter onto a new
	 * helper node linked to the current node; returns false without a filter.
	 */
	private boolean collectNodes(NodeIterator iterator) {
		// In strict mode only the first neighbour is examined and only the first collected edge is
		// moved, after which it returns before creating the edge from the current node to the
		// helper.
		boolean strict = AbstractLayouter.isStrictMode();
		ElementSet nodes = new ElementSet();
		if (filter == null) {
			return false;
		}
		while (iterator.hasNext()) {
			Node2 node = iterator.current2();
			if (!filter.readBoolean(node)) {
				nodes.add(node.findSecondaryEntry(currentNode));
			}
			iterator.next();
			if (strict) {
				break;
			}
		}
		Edge[] edges = nodes.toEdgeArray();
		startNode = layouter.getGraph().createNode();
		NodeBounds startBounds = layouter.getGraph().getNodeBounds(startNode);
		startBounds.setSize(1.0, 1.0);
		startBounds.setLocation(0.0, 0.0);
		for (int index = 0; index < edges.length; index++) {
			// Each moved edge keeps its target and takes the helper as its new source.
			layouter.getGraph().changeEdge(edges[index], startNode, edges[index].target());
			if (strict) {
				return true;
			}
			if (strict) {
				break;
			}
		}
		layouter.getGraph().createEdge(currentNode, startNode);
		return true;
	}

	@Override
	public void assignSlots(Node2 node, SlotTable xSlots, SlotTable ySlots, SlotTable[] slotArrays, RoutingContext layouter) {
		this.layouter = layouter;
		currentNode = node;
		boolean strict = AbstractLayouter.isStrictMode();
		filter = layouter.getGraph().getReader(AssistantNodePlacer.assistantKey);
		boolean strict2 = strict;
		// When collectNodes returns false, because no filter reader was found, nothing is
		// assigned.
		if (collectNodes(node.primaryCursorView())) {
			// chain is sized by node.getSize() and filled from the same neighbour cursor; in
			// strict mode it stops after one entry and leaves the rest null.
			Node2[] chain = new Node2[node.getSize()];
			int index = 0;
			NodeIterator iterator = node.primaryCursorView();
			while (true) {
				if (iterator.hasNext()) {
					chain[index] = iterator.current2();
					iterator.next();
					index++;
					if (strict2) {
						break;
					}
					if (!strict2) {
						continue;
					}
				}
				// Reached only once the cursor is exhausted; in strict mode the break after the
				// first entry leaves the loop before placeChain runs.
				placeChain(chain, xSlots, ySlots, slotArrays);
				break;
			}
			// Runs after every successful collectNodes, so the helper is removed again.
			finishChain();
			return;
		}
	}

	private void placeChain(Node2[] chain, SlotTable xSlots, SlotTable ySlots, SlotTable[] slotArrays) {
		// For each level from the first available one up to getSizeX, start comes from
		// lowestLevelOf, or the current node's center height when that is 0, and end comes from
		// levelAt. Each chain node other than the helper adds its next vertical slot to start and
		// may widen end. For example, start 2 and end 5, with a node adding 1, a slot value of 3
		// and a center width of 2, gives start 3 and end max(5, 3+2) = 5. Outside lenient mode the
		// first entry leaves the block and no slots are spread.
		int level = firstAvailableLevel();
		boolean lenient = AbstractLayouter.isLenient();
		NodeSize center = layouter.getScaledCenter(currentNode);
		boolean keepGoing = lenient;
		for (int current = level; current < layouter.getSizeX(); current++) {
			int start = lowestLevelOf(current);
			
			skip: if (start <= layouter.getSizeY()) {
				if (start == 0) {
					start = (int) center.getHeight();
				}
				int end = levelAt(start);
				if (end < layouter.getSizeY()) {
					for (int index = 0; index < chain.length; index++) {
						Node2 chainNode = chain[index];
						if (!keepGoing) {
							break skip;
						}
						
						if (chainNode != startNode) {
							SlotTable slots = layouter.getHorizontalSlots(chainNode);
							start += layouter.nextVerticalSlot(chainNode, current, null);
							if (start < layouter.getSizeX()) {
								end = (int) Math.max(end, slots.valueAt(start) + center.getWidth());
							}
						}
						if (!keepGoing) {
							break;
						}
					}
					if (start < layouter.getSizeX() && end < layouter.getSizeY()) {
						spreadSlots(start, end, ySlots, xSlots, slotArrays);
					}
				}
			}
			if (!keepGoing) {
				break;
			}
		}
	}

	@Override
	public void assignPoint(Node2 node, NodeSize size, RoutingContext layouter) {
		SlotTable vertical = layouter.getVerticalSlots(node);
		SlotTable horizontal = layouter.getHorizontalSlots(node);
		// Three lookups chain: the size width indexes the vertical slots, that result indexes the
		// horizontal slots, and that result indexes the first side's array to give the rank. With
		// rank 3, each child's depth is read from the port map; outside lenient mode only the
		// first child is handled.
		int widthIndex = vertical.valueAt((int) size.getWidth());
		int xIndex = horizontal.valueAt(widthIndex);
		int rank = layouter.getSlotArray(node)[firstSide].valueAt(xIndex);
		boolean lenient = AbstractLayouter.isLenient();
		layouter.setRank(node, rank);
		layouter.setExtent(node, new NodeSize(xIndex, widthIndex));
		boolean keepGoing = lenient;
		if (rank == 3) {
			NodeMap portMap = layouter.getPort(xIndex, node);
			NodeIterator nodes = node.primaryCursorView();
			do {
				if (!nodes.hasNext()) {
					return;
				}
				Node2 child = nodes.current2();
				layouter.setDepth(child, portMap.readInt(child));
				nodes.next();
			} while (keepGoing);
		}
	}

	@Override
	public int getSideCount() {
		return 4;
	}

	private int lowestLevelOf(int level) {
		int value = 0;
		if (startNode.primaryCursorView().hasNext()) {
			Node2 first = startNode.primaryCursorView().current2();
			value = layouter.getVerticalSlots(first).valueAt(level);
		}
		// A MAX_VALUE entry is clamped to getSizeY, so the start <= getSizeY test in placeChain
		// still passes.
		if (value == Integer.MAX_VALUE) {
			return layouter.getSizeY();
		}
		return value;
	}

	/**
	 * Moves the helper node's edges back to the current node and removes the
	 * helper node.
	 */
	private void finishChain() {
		boolean lenient = AbstractLayouter.isLenient();
		if (startNode == null) {
			return;
		}
		// Outside lenient mode the loop breaks before moving any edge; the connector and helper
		// are removed either way.
		EdgeIterator edges = startNode.backwardCursorFrom((Edge) null);
		NodePlacer owner;
		while (true) {
			if (edges.hasNext()) {
				Edge edge = edges.currentEdge();
				owner = this;
				if (!lenient) {
					break;
				}
				owner.layouter.getGraph().changeEdge(edge, owner.currentNode, edge.target());
				edges.next();
				if (lenient) {
					continue;
				}
			}
			owner = this;
			break;
		}
		Edge connector = owner.currentNode.findEntry(owner.startNode);
		layouter.getGraph().removeEdge(connector);
		layouter.getGraph().removeNode(startNode);
	}

	private int firstAvailableLevel() {
		boolean lenient = AbstractLayouter.isLenient();
		// Minimum over the horizontal slots of the helper's first child. Outside lenient mode it
		// returns the first slot value, or 0 when the table is empty. In lenient mode an empty
		// table yields MAX_VALUE, so placeChain's level loop never runs.
		int level = Integer.MAX_VALUE;
		if (startNode.primaryCursorView().hasNext()) {
			Node2 first = startNode.primaryCursorView().current2();
			SlotTable slots = layouter.getHorizontalSlots(first);
			int index = 0;
			while (index < slots.getSize()) {
				level = Math.min(level, slots.valueAt(index));
				index++;
				if (!lenient) {
					return level;
				}
				if (!lenient) {
					break;
				}
			}
			if (!lenient) {
				return 0;
			}
			return level;
		}
		return 0;
	}

	private int levelAt(int level) {
		boolean lenient = AbstractLayouter.isLenient();
		// Returns 0 outside lenient mode or when the helper has no child.
		if (startNode.primaryCursorView().hasNext()) {
			Node2 first = startNode.primaryCursorView().current2();
			int value = layouter.getHorizontalSlots(first).valueAt(level);
			if (lenient) {
				return value;
			}
		}
		return 0;
	}

	public void setCurrentNode(Node2 node) {
		currentNode = node;
	}

	public void setFilter(Reader reader) {
		filter = reader;
	}
}
