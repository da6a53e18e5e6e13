/*
 * Places every node of a graph into a row-major table of cells and grows the table's entries to
 * fit them. layout() picks the table shape from the size policy: derived from current node
 * positions, taken as given from the registered grid, or built as a near-square grid.
 * partitionLayoutNodes then fills the shared arrays partitionNodes and connectors, the two compute
 * methods size the entries and store per-node offsets in xCoords and yCoords, and positionCells
 * turns those into absolute locations. For grouped graphs, child offsets are recorded before
 * placement and reapplied after it, and spanning group nodes are sized to their cells. A static
 * flag, on by default, lets most loops run to completion; when it is off they stop early.
 */
package app.layout.table;

import app.layout.CollisionIndex;
import app.layout.Analysis;
import app.layout.EdgeType;
import app.layout.Connector;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.Graph;
import app.layout.Port;
import app.layout.EdgeRoute;
import app.layout.GraphUtils;
import app.layout.ColumnInfo;
import app.graph2.Key;
import app.graph2.SlotNode;
import app.graph2.Reader;
import app.graph2.NodeGroup;
import app.graph2.NodeMap;
import app.graph2.NodeIterator;
import app.graph2.EntryStore;
import app.graph2.Rect;
import app.graph2.Guard;
import app.graph2.NodeList2;
import app.graph2.Sorting;
import app.graph2.Factory;
import app.graph2.GraphException;
import app.graph2.Node2;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places the nodes of a graph in the cells of a table of rows and columns.
 * The table is read from the grid registered under {@link Analysis#partitionGridKey}; fixed
 * node-to-cell assignments are read from {@link Analysis#partitionCellIdKey}.
 * Rows and columns grow to fit their nodes and the margins of the
 * {@link NodeDescriptor}s. Nodes without an assigned cell fill the free cells,
 * in the order given by {@link #setComparator(java.util.Comparator)} if one is set.
 */
public class TabularLayout implements Layouter {

	/**
	 * Position of a node relative to its anchor group node; buildGroups records it and
	 * applyOffsets reads it back once the anchor has been moved.
	 */
	private static final class PositionOffset {
		double x;
		double y;
		Node2 anchor;

		public PositionOffset(double x, double y, Node2 anchor) {
			this.x = x;
			this.y = y;
			this.anchor = anchor;
		}
	}

	/**
	 * Can be used to override the default descriptor of a node to be laid out by this.
	 */
	@Nonnull
	public static final Key<NodeDescriptor> NODE_DESCRIPTOR_KEY =
			new Key<>(NodeDescriptor.class, TabularLayout.class, "TabularLayout", "NodeLayoutDescriptorDpKey");
	/**
	 * Used by descriptorFor for any node that has no descriptor under NODE_DESCRIPTOR_KEY.
	 */
	private NodeDescriptor defaultDescriptor;
	/**
	 * Set from the graph at the start of layout() and cleared at its end, so it is null outside a
	 * run.
	 */
	private Reader descriptorMap;
	/**
	 * Holds the policy as a byte code, and every check compares it with SizePolicy codes;
	 * setSizePolicy accepts only three codes.
	 */
	private byte sizePolicy = (byte) SizePolicy.AUTO_SIZE.code();
	/**
	 * When non-null, orders the nodes that have no fixed cell before they fill the free cells.
	 */
	private Comparator<Object> comparator;
	/**
	 * When true, label boxes that extend past a node add to the space around it in its row and
	 * column.
	 */
	private boolean useMargins = true;

	/**
	 * Indexed as row * numCols + col, with one slot per table cell; a slot is null where the cell
	 * is empty.
	 */
	private Node2[] partitionNodes;
	/**
	 * Parallel to partitionNodes, but partitionLayoutNodes fills a table cell into every slot,
	 * including empty ones, because positionCells reads each of them.
	 */
	private Connector[] connectors;
	/**
	 * The reader that was registered under Analysis.partitionCellIdKey before
	 * partitionLayoutNodesRows replaced it. It may be null.
	 */
	private Reader cellDescriptors;

	/**
	 * True only when partitionLayoutNodesRows installed a temporary cell map that layout() must
	 * remove afterwards.
	 */
	private boolean restoreReaders;
	/**
	 * Per-node offsets of a node inside its cell. These maps are created and disposed within one
	 * layout() call.
	 */
	private NodeMap xCoords;
	private NodeMap yCoords;

	/**
	 * Returns the current descriptor used if no specific one has been configured via
	 * {@link #NODE_DESCRIPTOR_KEY}.
	 *
	 * @return the current default descriptor.
	 */
	@Nonnull
	public NodeDescriptor getDefaultDescriptor() {
		return defaultDescriptor;
	}

	/**
	 * Sets a new default descriptor.
	 *
	 * @param descriptor the new default descriptor value.
	 */
	public void setDefaultDescriptor(@Nonnull NodeDescriptor descriptor) {
		if (descriptor == null) {
			throw new IllegalArgumentException("Default descriptor must not be null!");
		}
		defaultDescriptor = descriptor;
	}

	@Nonnull
	public SizePolicy getSizePolicy() {
		// Converts the stored byte code back to the enum.
		return SizePolicy.fromCode(sizePolicy);
	}

	public void setSizePolicy(@Nonnull SizePolicy policy) {
		// Any policy other than AUTO_SIZE, FIXED_SIZE or FROM_SKETCH is rejected before the stored
		// code changes.
		if ((byte) policy.code() != (byte) SizePolicy.AUTO_SIZE.code()
				&& (byte) policy.code() != (byte) SizePolicy.FIXED_SIZE.code()
				&& (byte) policy.code() != (byte) SizePolicy.FROM_SKETCH.code()) {
			throw new IllegalArgumentException("Unknown policy specified.");
		}
		this.sizePolicy = (byte) policy.code();
	}

	public boolean isUseMargins() {
		return useMargins;
	}

	public void setUseMargins(boolean useMargins) {
		this.useMargins = useMargins;
	}

	@Nullable
	public Comparator<Object> getComparator() {
		return comparator;
	}

	public void setComparator(@Nullable Comparator<Object> comparator) {
		this.comparator = comparator;
	}

	@Override
	public void layout(@Nonnull Graph graph) {
		boolean live = isLive();
		// An empty graph returns before any map is created, so there is nothing to clean up.
		if (graph.nodeCount() == 0) {
			return;
		}

		// Spanning group nodes are collected before buildGroups records child offsets, while the
		// graph is still unchanged.
		NodeGroup groupNodes = collectNodeGroup(graph);
		NodeMap offsets = Factory.createSourceReadable();
		NodeGroup groupNodes2 = buildGroups(graph, offsets);

		int n = graph.nodeCount();
		xCoords = graph.createNodeMap();
		yCoords = graph.createNodeMap();
		descriptorMap = graph.getDataProvider(NODE_DESCRIPTOR_KEY);

		// The grid may be null; a fresh Analysis then stands in, but FIXED_SIZE still rejects the
		// missing grid below.
		Analysis grid = getPartitionGrid(graph);
		Analysis analysis = grid == null ? new Analysis() : grid;

		arrange:
		{
			placement:
			{
				// FROM_SKETCH rebuilds the table from current node positions. It then skips the
				// FIXED_SIZE checks and the square-table code and goes straight to placement.
				if (sizePolicy == (byte) SizePolicy.FROM_SKETCH.code()) {
					partitionLayoutNodesRows(graph, analysis);
					if (!live) {
						break placement;
					}
				}

				// FIXED_SIZE keeps the grid as given but needs at least one cell per node; for
				// example, a 2 by 3 grid with 7 nodes throws.
				if (sizePolicy == (byte) SizePolicy.FIXED_SIZE.code()) {
					if (grid == null) {
						throw new GraphException("No PartitionGrid defined.");
					}
					if (analysis.getRowList().size() * analysis.getColumnList().size() < n) {
						throw new GraphException("Number of nodes is larger than the specified number of table cells.");
					}
					break placement;
				}

				// build a nearly square table that is just large enough for all nodes
				int numCols = (int) Math.ceil(Math.sqrt(n));
				int numRows = numCols;
				// Removes rows while the table would still hold all nodes. For n = 10, numCols = 4
				// and numRows drops from 4 to 3 (3*4 = 12 ≥ 10, 2*4 = 8 < 10), giving 3 by 4. For
				// n = 9 the table stays 3 by 3.
				while ((numRows - 1) * numCols >= n) {
					numRows--;
					if (live) {
						break arrange;
					}
				}
				// The first existing entries are captured before the lists are cleared, so that
				// their settings serve as a template for every new entry.
				ColumnInfo defaultColumn = analysis.getRow(0);
				Port defaultRow = analysis.getColumn(0);
				analysis.getRowList().clear();
				analysis.getColumnList().clear();

				// getRowList() is filled to numRows entries through addRow(), and getColumnList() to
				// numCols entries through addColumn().
				while (analysis.getRowList().size() < numRows) {
					ColumnInfo newCi = analysis.addRow();
					if (live) {
						break arrange;
					}
					if (defaultColumn != null) {
						copyColumnInfo(newCi, defaultColumn);
					}
				}

				while (analysis.getColumnList().size() < numCols) {
					Port newPi = analysis.addColumn();
					if (live) {
						break arrange;
					}
					if (defaultRow != null) {
						copyRowInfo(newPi, defaultRow);
					}
				}
			}

			// The order matters. The first call fills the arrays the next three read. The two
			// compute calls set the computed sizes that positionCells adds up. applyOffsets must
			// run after anchors have their final locations, and setGroupBounds reads the cell
			// origins that positionCells stores.
			partitionLayoutNodes(graph, analysis);
			computeRowPositions(graph, analysis);
			computeColumnPositions(graph, analysis);
			positionCells(graph, analysis);
			applyOffsets(graph, groupNodes2, offsets);
			setGroupBounds(graph, groupNodes);
			GraphUtils.resetPaths(graph, true);
		}

		// Puts back the reader that partitionLayoutNodesRows replaced under Analysis.partitionCellIdKey. If there
		// was none, the temporary map is only removed.
		if (restoreReaders) {
			graph.removeDataProvider(Analysis.partitionCellIdKey);
			if (cellDescriptors != null) {
				graph.addDataProvider(Analysis.partitionCellIdKey, cellDescriptors);
			}
		}

		// The node maps belong to this run and are released even when a loop stopped early.
		if (xCoords != null) {
			graph.disposeNodeMap(xCoords);
		}

		if (yCoords != null) {
			graph.disposeNodeMap(yCoords);
		}

		// Clears all per-run state so that no node or map reference outlives the call and the next
		// call starts fresh.
		partitionNodes = null;
		connectors = null;
		descriptorMap = null;
		restoreReaders = false;
		cellDescriptors = null;
		xCoords = null;
		yCoords = null;
	}

	/**
	 * Sizes each collected group node to the union of its cells. Cell x comes from the Port weight
	 * and cell y from the ColumnInfo original width, both set by positionCells. For example, cells
	 * at x = 0 (width 50) and x = 50 (width 30) give a width of 80 at x = 0.
	 */
	private static void setGroupBounds(Graph graph, NodeGroup groupNodes) {
		boolean live = isLive();
		if (groupNodes != null) {
			// The member list is copied before flushPending() is called on the group.
			NodeList2 groupNodes2 = new NodeList2(groupNodes.getNodes());
			groupNodes.flushPending();
			// Each collected node has a cell here, because collectNodeGroup only kept nodes whose
			// map entry was non-null.
			Reader partitionMap = graph.getDataProvider(Analysis.partitionCellIdKey);

			NodeIterator it = groupNodes2.iterator4();

			while (it.hasMore()) {
				Node2 others = it.current2();
				Connector cell = (Connector) partitionMap.read(others);
				// Starts from the extreme values so that the first cell entry sets all four
				// bounds.
				double dmin_x = Double.MAX_VALUE;
				double dmin_y = Double.MAX_VALUE;
				double dmax_x = -Double.MAX_VALUE;
				double dmax_y = -Double.MAX_VALUE;

				Iterator entries = cell.getCells().iterator();
				while (entries.hasNext()) {
					Connector.CellEntry publicRef = (Connector.CellEntry) entries.next();
					Port curr1 = publicRef.getColumn();
					dmin_x = Math.min(dmin_x, curr1.getWeight());
					dmax_x = Math.max(dmax_x, curr1.getWeight() + curr1.getComputedWidth());
					ColumnInfo curr2 = publicRef.getRow();
					dmin_y = Math.min(dmin_y, curr2.getOriginalWidth());
					dmax_y = Math.max(dmax_y, curr2.getOriginalWidth() + curr2.getComputedHeight());
					if (live) {
						return;
					}
				}

				graph.setSize(others, dmax_x - dmin_x, dmax_y - dmin_y);
				graph.setLocation(others, dmin_x, dmin_y);
				it.advance();
				if (live) {
					return;
				}
			}
		}

	}

	/**
	 * Returns null when CollisionIndex.isGrouped(graph) is false. Otherwise a node is collected only if
	 * the index accepts it and its cell reports isSpanning() as true.
	 */
	private static NodeGroup collectNodeGroup(Graph graph) {
		boolean testing = isTesting();
		NodeGroup result = null;
		if (CollisionIndex.isGrouped(graph)) {
			// The collected nodes are handed to removeNodeList on this group; setGroupBounds later
			// calls flushPending on it before sizing them.
			NodeGroup result1 = new NodeGroup(graph);
			NodeList2 loadedIds = new NodeList2();
			Reader partitionMap = graph.getDataProvider(Analysis.partitionCellIdKey);
			if (partitionMap != null) {
				CollisionIndex ci = new CollisionIndex(graph);
				NodeIterator pnIt = graph.nodeIterator();

				while (pnIt.hasMore()) {
					Node2 userId = pnIt.current2();
					Connector partition = (Connector) partitionMap.read(userId);
					// With the static flag off, the scan ends before any node is collected.
					if (!testing) {
						break;
					}
					boolean addNode = ci.isGroupNode(userId) && partition != null && partition.isSpanning();
					if (addNode) {
						loadedIds.add(userId);
					}

					pnIt.advance();
				}

				ci.dispose();
			}

			result1.removeNodeList(loadedIds);
			result = result1;
		}

		return result;
	}

	/**
	 * Moves each recorded child to its anchor's final location plus the stored offset. For
	 * example, offset (10, 5) with the anchor ending at (100, 200) puts the child at (110, 205).
	 */
	private static void applyOffsets(Graph graph, NodeGroup groupNodes2, NodeMap offsets) {
		boolean live = isLive();
		if (groupNodes2 != null && offsets != null) {
			// The member list is copied before flushPending() is called on the group, as
			// setGroupBounds does.
			NodeList2 loadedIds = new NodeList2(groupNodes2.getNodes());
			groupNodes2.flushPending();
			CollisionIndex ci = new CollisionIndex(graph);
			NodeIterator pnIt = loadedIds.iterator4();

			while (pnIt.hasMore()) {
				Node2 userId = pnIt.current2();
				PositionOffset offset = (PositionOffset) offsets.read(userId);
				if (live) {
					break;
				}
				// Nodes without a recorded offset keep the location placement gave them.
				if (offset != null) {
					NodeBounds bounds = graph.getNodeBounds(offset.anchor);
					graph.setLocation(userId, bounds.getX() + offset.x, bounds.getY() + offset.y);
				}

				pnIt.advance();
			}

			ci.dispose();
		}

	}

	/**
	 * Records, for each child of a group node that has no parent (an anchor), its offset from that
	 * anchor. Returns null when CollisionIndex.isGrouped(graph) is false.
	 */
	private static NodeGroup buildGroups(Graph graph, NodeMap offsets) {
		boolean live = isLive();
		if (CollisionIndex.isGrouped(graph)) {
			NodeList2 loadedIds = new NodeList2();
			CollisionIndex ci = new CollisionIndex(graph);
			NodeIterator pnIt = graph.nodeIterator();

			while (pnIt.hasMore()) {
				Node2 userId = pnIt.current2();
				if (live) {
					break;
				}
				// Only top-level group nodes serve as anchors, and offsets are measured between
				// top-left corners.
				if (ci.isGroupNode(userId) && ci.getParent(userId) == null) {
					NodeBounds bounds = graph.getNodeBounds(userId);
					NodeIterator hiddenSibs = ci.getChildren(userId).iterator4();

					// remember each node's position relative to its anchor node
					while (hiddenSibs.hasMore()) {
						Node2 curr = hiddenSibs.current2();
						NodeBounds currBounds = graph.getNodeBounds(curr);
						// The anchor is stored with the offset because applyOffsets needs its
						// final bounds.
						offsets.set(curr, new PositionOffset(currBounds.getX() - bounds.getX(), currBounds.getY() - bounds.getY(), userId));
						loadedIds.add(curr);
						hiddenSibs.advance();
					}
				}

				pnIt.advance();
			}

			ci.dispose();
			// The recorded children are handed to removeNodeList on the returned group, and
			// applyOffsets flushes that group after placement.
			NodeGroup groups1 = new NodeGroup(graph);
			groups1.removeNodeList(loadedIds);
			return groups1;
		} else {
			return null;
		}
	}

	/**
	 * Works in two passes. Nodes with a fixed cell claim their slot first; the rest then fill the
	 * free slots in increasing index order. Under AUTO_SIZE, fixed assignments are ignored and
	 * every node fills a free slot.
	 */
	private void partitionLayoutNodes(Graph graph, Analysis analysis) {
		NodeList2 unplacedIds = new NodeList2();
		boolean testing = isTesting();
		int numRows = analysis.getRowList().size();
		int numCols = analysis.getColumnList().size();
		boolean autosize = sizePolicy == (byte) SizePolicy.AUTO_SIZE.code();
		Reader partitionMap = graph.getDataProvider(Analysis.partitionCellIdKey);
		// Marks which slots hold a fixed node; nextFreeCell searches it for the gaps.
		boolean[] partitionIds = new boolean[numRows * numCols];
		partitionNodes = new Node2[numRows * numCols];
		connectors = new Connector[numRows * numCols];
		NodeIterator pnIt = graph.nodeIterator();

		scan:
		{
			while (pnIt.hasMore()) {
				Node2 userId = pnIt.current2();
				boolean placed = false;
				if (!testing) {
					break scan;
				}
				if (partitionMap != null && !autosize) {
					Connector partition = (Connector) partitionMap.read(userId);
					if (partition != null) {
						Iterable cells = partition.getCells();
						// A fixed node must name exactly one cell.
						if (Stream2.count(cells) > 1) {
							throw new IllegalArgumentException("Multi-cells are not allowed.");
						}
						Connector.CellEntry entry = (Connector.CellEntry) cells.iterator().next();
						// For example, rank 1 and level 2 in a 4-column table give slot 6.
						int partId = cellIndex(numCols, entry.getRow().getRank(), entry.getColumn().getLevel());
						// Two fixed nodes naming the same cell are rejected rather than one
						// overwriting the other.
						if (partitionIds[partId]) {
							throw new IllegalArgumentException("Multiple nodes mapped to same partition cell.");
						}
						partitionIds[partId] = true;
						partitionNodes[partId] = userId;
						connectors[partId] = partition;
						placed = true;
					}
				}

				if (!placed) {
					unplacedIds.add(userId);
				}

				pnIt.advance();
			}

			// Without a comparator, unplaced nodes keep the graph's iteration order.
			if (!unplacedIds.isEmpty() && comparator != null) {
				unplacedIds.sort(comparator);
			}
		}

		int part1 = nextFreeCell(partitionIds, 0);

		while (!unplacedIds.isEmpty()) {
			if (!testing) {
				break;
			}
			// Throws when there are more non-fixed nodes than free cells.
			if (part1 < 0) {
				throw new IllegalStateException("No free cells left for non-fixed nodes");
			}

			Node2 userId = unplacedIds.head2();
			int[] cell = toGridCoords(part1, numCols);
			Connector partition = analysis.selectByIndex(cell[0], cell[1]);
			// The chosen cell is written back only when the map is writable, so later readers of
			// the key, such as setGroupBounds, can see it.
			if (partitionMap instanceof EntryStore) {
				((EntryStore) partitionMap).set(userId, partition);
			}

			connectors[part1] = partition;
			partitionNodes[part1] = userId;
			part1 = nextFreeCell(partitionIds, part1 + 1);
		}

		// the remaining free cells still need their table cell
		while (part1 >= 0) {
			int[] cell = toGridCoords(part1, numCols);
			// Empty slots still get their connector, because positionCells reads a connector from
			// every slot.
			connectors[part1] = analysis.selectByIndex(cell[0], cell[1]);
			part1 = nextFreeCell(partitionIds, part1 + 1);
			if (!testing) {
				break;
			}
		}

	}

	/**
	 * Returns the first index at or after partId whose slot is free, or -1 past the end. For
	 * [true, false, true], starting at 0 gives 1 and starting at 2 gives -1. With the static flag
	 * off, it returns 1 or 0 from the first checked slot instead.
	 */
	private static int nextFreeCell(boolean[] partitionIds, int partId) {
		boolean testing = isTesting();

		while (partId < partitionIds.length) {
			if (!testing) {
				return partitionIds[partId] ? 1 : 0;
			}
			if (!partitionIds[partId]) {
				return partId;
			}
			++partId;
		}

		return -1;
	}

	/**
	 * For each entry of getRowList, finds the tallest node, which must be at least getMinHeight.
	 * It then finds the extra space above and below that margins, edge attachments and insets need
	 * under each node's vertical alignment. It stores each node's y offset and the total height.
	 */
	private void computeColumnPositions(Graph graph, Analysis analysis) {
		Guard columns = analysis.getRowList();
		boolean testing = isTesting();
		int numCols = analysis.getColumnList().size();

		for (Object column1 : columns) {
			ColumnInfo column = (ColumnInfo) column1;
			// The name reads as x, but the value is the largest node height in this entry.
			double globalMinX = column.getMinHeight();
			boolean emptyColumn = true;

			// Walks the row-major cells of the entry whose index is column.getRank(), visiting numCols
			// consecutive slots.
			int partId = cellIndex(numCols, column.getRank(), 0);
			for (int i = 0; i < numCols; ++i, ++partId) {
				Node2 userId = partitionNodes[partId];
				if (!testing) {
					break;
				}
				if (userId != null) {
					globalMinX = Math.max(globalMinX, graph.getHeight(userId));
					emptyColumn = false;
				}
			}

			double leftCenterDiff = 0.0D;
			double centerRightDiff = 0.0D;
			if (!emptyColumn) {
				partId = cellIndex(numCols, column.getRank(), 0);

				for (int i = 0; i < numCols; ++i, ++partId) {
					Node2 userId = partitionNodes[partId];
					if (userId != null) {
						NodeBounds bounds = graph.getNodeBounds(userId);
						Rect nodeBounds = null;
						double top = 0.0D;
						double bottom = 0.0D;
						if (useMargins) {
							nodeBounds = computeNodeBounds(graph, userId);
							// Label overhang above or below the node box counts as needed space,
							// but only when it extends past the node.
							if (nodeBounds.getMinY() < bounds.getY()) {
								top = bounds.getY() - nodeBounds.getMinY();
							}

							if (nodeBounds.getMinY() + nodeBounds.getHeight() > bounds.getY() + bounds.getHeight()) {
								bottom = nodeBounds.getMinY() + nodeBounds.getHeight() - (bounds.getY() + bounds.getHeight());
							}
						}

						EdgeType attachments = EdgeType.forNode(graph, userId);
						// The needed space is whichever is larger: the attachment space EdgeType
						// reports or the label overhang.
						top = Math.max(attachments.top, top);
						bottom = Math.max(attachments.bottom, bottom);
						NodeDescriptor descriptor = descriptorFor(userId);
						double yRatio = descriptor.getVerticalAlignment();
						// Alignment space already left above the node counts against the need. For
						// example, with height 40, node height 20, ratio 0.5, top 15 and inset 5:
						// 15 + 5 - 10 = 10.
						leftCenterDiff = Math.max(leftCenterDiff, top + column.getTopInset() - (globalMinX - bounds.getHeight()) * yRatio);
						centerRightDiff = Math.max(centerRightDiff, bottom + column.getBottomInset() - (globalMinX - bounds.getHeight()) * (1.0D - yRatio));
					}
				}

				partId = cellIndex(numCols, column.getRank(), 0);

				for (int i = 0; i < numCols; ++i, ++partId) {
					Node2 userId = partitionNodes[partId];
					if (userId != null) {
						NodeDescriptor descriptor = descriptorFor(userId);
						double yRatio = descriptor.getVerticalAlignment();
						// Continuing the example, the node's y offset is 10 + (40 - 20) * 0.5 =
						// 20.
						yCoords.set(userId, leftCenterDiff + (globalMinX - graph.getHeight(userId)) * yRatio);
					}
				}
			}

			// An empty entry keeps only its minimum height, because both extras stay 0.
			column.setComputedHeight(globalMinX + leftCenterDiff + centerRightDiff);
			if (!testing) {
				return;
			}
		}

	}

	/**
	 * Mirrors computeColumnPositions along x for each entry of getColumnList. It uses the widest
	 * node, left and right attachment space, and the horizontal alignment, and it stores offsets
	 * in xCoords and the total in setComputedWidth.
	 */
	private void computeRowPositions(Graph graph, Analysis analysis) {
		Guard rows = analysis.getColumnList();
		boolean live = isLive();
		int numCols = analysis.getColumnList().size();
		int numRows = analysis.getRowList().size();

		for (Object row1 : rows) {
			Port row = (Port) row1;
			// Cells of this entry are numCols apart in the row-major arrays, starting at its index
			// getLevel().
			int firstPartId = cellIndex(numCols, 0, row.getLevel());
			double globalMaxX = row.getMinWidth();
			boolean emptyRow = true;

			int partId = firstPartId;
			for (int i = 0; i < numRows; ++i, partId += numCols) {
				Node2 userId = partitionNodes[partId];
				if (live) {
					break;
				}
				if (userId != null) {
					globalMaxX = Math.max(globalMaxX, graph.getWidth(userId));
					emptyRow = false;
				}
			}

			double leftCenterDiff = 0.0D;
			double centerRightDiff = 0.0D;
			if (!emptyRow) {
				partId = firstPartId;

				for (int i = 0; i < numRows; ++i, partId += numCols) {
					Node2 userId = partitionNodes[partId];
					if (userId != null) {
						NodeBounds bounds = graph.getNodeBounds(userId);
						Rect nodeBounds = null;
						double top = 0.0D;
						double bottom = 0.0D;
						if (useMargins) {
							nodeBounds = computeNodeBounds(graph, userId);
							if (nodeBounds.getMinX() < bounds.getX()) {
								top = bounds.getX() - nodeBounds.getMinX();
							}

							if (nodeBounds.getMinX() + nodeBounds.getWidth() > bounds.getX() + bounds.getWidth()) {
								bottom = nodeBounds.getMinX() + nodeBounds.getWidth() - (bounds.getX() + bounds.getWidth());
							}
						}

						EdgeType attachments = EdgeType.forNode(graph, userId);
						top = Math.max(attachments.left, top);
						bottom = Math.max(attachments.right, bottom);
						NodeDescriptor descriptor = descriptorFor(userId);
						double xRatio = descriptor.getHorizontalAlignment();
						leftCenterDiff = Math.max(leftCenterDiff, top + row.getLeftInset() - (globalMaxX - bounds.getWidth()) * xRatio);
						centerRightDiff = Math.max(centerRightDiff, bottom + row.getRightInset() - (globalMaxX - bounds.getWidth()) * (1.0D - xRatio));
					}
				}

				partId = firstPartId;

				for (int i = 0; i < numRows; ++i, partId += numCols) {
					Node2 userId = partitionNodes[partId];
					if (userId != null) {
						NodeDescriptor descriptor = descriptorFor(userId);
						double xRatio = descriptor.getHorizontalAlignment();
						xCoords.set(userId, leftCenterDiff + (globalMaxX - graph.getWidth(userId)) * xRatio);
					}
				}
			}

			row.setComputedWidth(globalMaxX + leftCenterDiff + centerRightDiff);
			if (live) {
				return;
			}
		}

	}

	/**
	 * Derives the table from the current node positions. Overlapping nodes are grouped into rows
	 * by y and into columns by x. If two nodes land in the same cell, the table is instead built
	 * along the rows or along the columns. The result is written to the cell map as fixed cells.
	 */
	private void partitionLayoutNodesRows(Graph graph, Analysis analysis) {
		NodeMap rowIdx = Factory.createSourceReadable();
		NodeMap colIdx = Factory.createSourceReadable();
		int maxRowSize = 0;
		int maxColumnSize = 0;
		boolean testing = isTesting();
		Node2[] sortedNodes = graph.getNodeArray();
		HashMap idMap = new HashMap<>();
		Sorting.sortArrayWith(sortedNodes, new RowComparator(graph));
		ArrayList rows = new ArrayList<>();
		ArrayList currRow = new ArrayList<>();
		rows.add(currRow);
		// Needs at least one node; layout() has already returned for an empty graph.
		NodeBounds snbounds = graph.getNodeBounds(sortedNodes[0]);
		double prevY = snbounds.getY() + snbounds.getHeight();
		currRow.add(sortedNodes[0]);

		// group vertically overlapping nodes into rows
		rowScan:
		{
			for (int i = 1; i < sortedNodes.length; ++i) {
				Node2 snode = sortedNodes[i];
				NodeBounds bounds = graph.getNodeBounds(snode);
				double currY = bounds.getY() + bounds.getHeight();
				if (!testing) {
					break rowScan;
				}
				// prevY is the lowest bottom edge in the current row. For tops and bottoms
				// [0..20], [10..30], [40..60], the second node joins the first row (10 < 20) and
				// raises prevY to 30, while the third starts a new row (40 ≥ 30).
				if (bounds.getY() >= prevY) {
					currRow = new ArrayList<>();
					rows.add(currRow);
					prevY = currY;
				} else if (currY > prevY) {
					prevY = currY;
				}

				currRow.add(snode);
				rowIdx.set(snode, rows.size() - 1);
				maxRowSize = Math.max(maxRowSize, currRow.size());
			}

			// Re-sorts by x for the column pass, which reuses the same array.
			Sorting.sortArrayWith(sortedNodes, new ColumnComparator(graph));
		}

		ArrayList columns = new ArrayList<>();
		ArrayList currCol = new ArrayList<>();
		columns.add(currCol);
		snbounds = graph.getNodeBounds(sortedNodes[0]);
		double prevX = snbounds.getX() + snbounds.getWidth();
		currCol.add(sortedNodes[0]);

		// group horizontally overlapping nodes into columns
		int rowCount;
		int columnCount;
		columnScan:
		{
			for (int i = 1; i < sortedNodes.length; ++i) {
				Node2 snode = sortedNodes[i];
				NodeBounds bounds = graph.getNodeBounds(snode);
				double currX = bounds.getX() + bounds.getWidth();
				double left = bounds.getX();
				// As with rows, a node that starts exactly at the previous right edge opens a new
				// column.
				int order = left > prevX ? 1 : left == prevX ? 0 : -1;
				if (!testing) {
					rowCount = i;
					columnCount = order;
					break columnScan;
				}
				if (order >= 0) {
					currCol = new ArrayList<>();
					columns.add(currCol);
					prevX = currX;
				} else if (currX > prevX) {
					prevX = currX;
				}

				currCol.add(snode);
				colIdx.set(snode, columns.size() - 1);
				maxColumnSize = Math.max(maxColumnSize, currCol.size());
			}

			rowCount = rows.size();
			columnCount = columns.size();
		}

		// map each node to the cell of its row and column
		boolean rearrange = false;
		NodeIterator pnIt = graph.nodeIterator();

		while (pnIt.hasMore()) {
			Node2 userId = pnIt.current2();
			int partX = rowIdx.readInt(userId);
			int partY = colIdx.readInt(userId);
			// Keys combine the row group and the column group with columns.size() as the row
			// width.
			Integer partIndex = cellIndex(columns.size(), partX, partY);
			boolean taken = idMap.containsKey(partIndex);
			if (!testing) {
				rearrange = !taken;
				break;
			}
			if (taken) {
				rearrange = true;
				break;
			}

			idMap.put(partIndex, userId);
			pnIt.advance();
		}

		// two nodes share a cell: lay the nodes out along the rows or along the columns instead
		if (rearrange) {
			idMap.clear();
			// Chooses the direction whose group count is closer to its largest group. For example,
			// 3 rows with at most 2 nodes each and 4 columns with at most 2 nodes each give
			// deviations 1 and 2, so rows win and the table is 3 by 2.
			int rowDeviation = Math.abs(rows.size() - maxRowSize);
			int columnDeviation = Math.abs(columns.size() - maxColumnSize);
			rowCount = 0;
			columnCount = 0;
			if (rowDeviation < columnDeviation) {
				int rowIndex = 0;

				for (ArrayList sameRow : (ArrayList<ArrayList>) rows) {
					Sorting.sortListWith(sameRow, new ColumnComparator(graph));
					int columnIndex = 0;
					if (!testing) {
						break;
					}
					Iterator it = sameRow.iterator();

					while (it.hasNext()) {
						Node2 partNode = (Node2) it.next();
						// Here the row width is maxRowSize, which also ends up as columnCount, so
						// decoding below matches.
						idMap.put(cellIndex(maxRowSize, rowIndex, columnIndex), partNode);
						rowCount = Math.max(rowIndex + 1, rowCount);
						columnCount = Math.max(columnIndex + 1, columnCount);
						columnIndex++;
					}

					rowIndex++;
				}
			} else {
				int columnIndex = 0;

				for (ArrayList sameColumn : (ArrayList<ArrayList>) columns) {
					Sorting.sortListWith(sameColumn, new RowComparator(graph));
					int rowIndex = 0;
					Iterator it = sameColumn.iterator();

					while (it.hasNext()) {
						Node2 partNode = (Node2) it.next();
						idMap.put(cellIndex(columns.size(), rowIndex, columnIndex), partNode);
						rowCount = Math.max(rowIndex + 1, rowCount);
						columnCount = Math.max(columnIndex + 1, columnCount);
						rowIndex++;
						if (!testing) {
							break;
						}
					}

					columnIndex++;
					if (!testing) {
						break;
					}
				}
			}
		}

		// Captures the first entries as templates before clearing, as layout() does for the square
		// table.
		ColumnInfo defaultColumn = analysis.getRow(0);
		Port defaultRow = analysis.getColumn(0);
		analysis.getRowList().clear();
		analysis.getColumnList().clear();

		for (int i = 0; i < rowCount; ++i) {
			ColumnInfo newCi = analysis.addRow();
			if (!testing) {
				break;
			}
			if (defaultColumn != null) {
				copyColumnInfo(newCi, defaultColumn);
			}
		}

		for (int i = 0; i < columnCount; ++i) {
			Port newPi = analysis.addColumn();
			if (defaultRow != null) {
				copyRowInfo(newPi, defaultRow);
			}
			if (!testing) {
				break;
			}
		}

		Reader partitionMap = graph.getDataProvider(Analysis.partitionCellIdKey);
		// Without a writable map, a temporary one is installed and the old reader is saved, so
		// that layout() can restore it at the end.
		if (partitionMap == null || !(partitionMap instanceof EntryStore)) {
			graph.addDataProvider(Analysis.partitionCellIdKey, Factory.createSourceReadable());
			cellDescriptors = partitionMap;
			restoreReaders = true;
		}

		EntryStore partitionMap1 = (EntryStore) graph.getDataProvider(Analysis.partitionCellIdKey);

		// idMap keys were built with the same row width as columnCount, so toGridCoords recovers
		// each node's row and column.
		for (int cell = 0; cell < rowCount * columnCount; ++cell) {
			Node2 partNode = (Node2) idMap.get(cell);
			if (partNode != null) {
				int[] coords = toGridCoords(cell, columnCount);
				partitionMap1.set(partNode, analysis.selectByIndex(coords[0], coords[1]));
			}
			if (!testing) {
				break;
			}
		}

	}

	/**
	 * Copies the template's configured values onto a newly added entry.
	 */
	private static void copyRowInfo(Port newPi, Port defaultRow) {
		newPi.setMinWidth(defaultRow.getMinWidth());
		newPi.setRightInset(defaultRow.getRightInset());
		newPi.setLeftInset(defaultRow.getLeftInset());
		newPi.setTightness(defaultRow.getTightness());
		newPi.setSpare(defaultRow.getSpare());
		newPi.setOriginalWidth(defaultRow.getOriginalWidth());
		newPi.setActive(defaultRow.isActive());
	}

	private static void copyColumnInfo(ColumnInfo newCi, ColumnInfo defaultColumn) {
		newCi.setMinHeight(defaultColumn.getMinHeight());
		newCi.setBottomInset(defaultColumn.getBottomInset());
		newCi.setTopInset(defaultColumn.getTopInset());
		newCi.setTightness(defaultColumn.getTightness());
		newCi.setWidth(defaultColumn.getWidth());
		newCi.setOriginalHeight(defaultColumn.getOriginalHeight());
		newCi.setEnabled(defaultColumn.isEnabled());
	}

	/**
	 * Walks the cells in row-major order, keeping a running x. When the entry index equals numCols
	 * - 1, x returns to 0 and y advances by the row's getComputedHeight().
	 */
	private void positionCells(Graph graph, Analysis analysis) {
		int numCols = analysis.getColumnList().size();
		boolean testing = isTesting();
		double x = 0.0D;
		double y = 0.0D;

		for (int i = 0; i < connectors.length; ++i) {
			Connector currCell = connectors[i];
			Node2 currNode = partitionNodes[i];
			if (currNode != null) {
				// A node's absolute location is the running cell origin plus its offset inside the
				// cell.
				graph.setLocation(currNode, x + xCoords.readDouble(currNode), y + yCoords.readDouble(currNode));
			}

			Port rowInfo = currCell.getColumn();
			// The weight stores the column's left x, and setGroupBounds reads it. With widths 50
			// and 30 and row height 40, cells sit at x = 0 and x = 50. After the last column, x
			// resets to 0 and y becomes 40.
			rowInfo.setWeight(x);
			x += rowInfo.getComputedWidth();
			if (rowInfo.getLevel() == numCols - 1) {
				ColumnInfo colInfo = currCell.getRow();
				// The row's top y is stored as its original width, and setGroupBounds reads it
				// back.
				colInfo.setOriginalWidth(y);
				y += colInfo.getComputedHeight();
				x = 0.0D;
			}

			if (!testing) {
				break;
			}
		}

	}

	/**
	 * Uses the node's own descriptor when one is registered; otherwise it uses the default.
	 */
	private NodeDescriptor descriptorFor(Node2 userId) {
		return this.descriptorMap != null && this.descriptorMap.read(userId) != null ? (NodeDescriptor) this.descriptorMap.read(userId) : this.defaultDescriptor;
	}

	/**
	 * The grid is read with the graph itself as the key; the result is null when no provider is
	 * registered.
	 */
	private static Analysis getPartitionGrid(Graph graph) {
		Analysis data = null;
		Reader reader = graph.getDataProvider(Analysis.partitionGridKey);
		if (reader != null) {
			data = (Analysis) reader.read(graph);
		}

		return data;
	}

	/**
	 * Returns the union of the node box and every label box, where each label's placer computes
	 * its box from the label size and the node bounds. With the static flag off, it returns the
	 * first label box alone.
	 */
	private static Rect computeNodeBounds(Graph graph, Node2 userId) {
		NodeBounds bounds = graph.getNodeBounds(userId);
		boolean testing = isTesting();
		double minX = bounds.getX();
		double maxX = bounds.getX() + bounds.getWidth();
		double minY = bounds.getY();
		double maxY = bounds.getY() + bounds.getHeight();
		EdgeRoute[] routes = graph.getLabels((Object) userId);

		for (int i = 0; i < routes.length; ++i) {
			EdgeRoute route = routes[i];
			Rect result = route.getLabelPlacer().createNode(route.getBox().getSize(), bounds, route.getValue()).getBoundingBox();
			if (!testing) {
				return result;
			}

			minX = Math.min(minX, result.getMinX());
			maxX = Math.max(maxX, result.getMinX() + result.getWidth());
			minY = Math.min(minY, result.getMinY());
			maxY = Math.max(maxY, result.getMinY() + result.getHeight());
		}

		return new Rect(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Row-major index; for example, row 2, column 1 in 3 columns gives 7.
	 */
	private static int cellIndex(int numCols, int row, int col) {
		return row * numCols + col;
	}

	/**
	 * Inverse of cellIndex, returning {row, column}; for example, 7 with 3 columns gives {2, 1}.
	 */
	private static int[] toGridCoords(int idx, int numCols) {
		int y = idx / numCols;
		int x = idx - y * numCols;
		return new int[]{y, x};
	}

	/**
	 * Orders nodes by the x of their top-left corner.
	 */
	private static class ColumnComparator implements Comparator<Object> {
		private final Graph graph;

		ColumnComparator(Graph graph) {
			this.graph = graph;
		}

		@Override
		public int compare(Object n1, Object n2) {
			NodeBounds nb1 = this.graph.getNodeBounds((Node2) n1);
			boolean trace = TabularLayout.isTesting();
			NodeBounds nb2 = this.graph.getNodeBounds((Node2) n2);
			trace = !trace;
			int result = Sorting.compareDoubles(nb1.getX(), nb2.getX());
			// When SlotNode.isDisabled() is true, sets the static flag to the negation of the
			// value it had at the start of this call.
			if (SlotNode.isDisabled()) {
				TabularLayout.setTesting(trace);
			}

			return result;
		}
	}

	/**
	 * Orders nodes by the y of their top-left corner.
	 */
	private static class RowComparator implements Comparator<Object> {
		private final Graph graph;

		RowComparator(Graph graph) {
			this.graph = graph;
		}

		@Override
		public int compare(Object n1, Object n2) {
			NodeBounds nb1 = this.graph.getNodeBounds((Node2) n1);
			NodeBounds nb2 = this.graph.getNodeBounds((Node2) n2);
			return Sorting.compareDoubles(nb1.getY(), nb2.getY());
		}
	}

	public TabularLayout() {
		// Each instance starts with its own default descriptor.
		defaultDescriptor = new NodeDescriptor();
	}

	/**
	 * A static flag shared by every instance and thread, on unless switched off; isLive() is its negation.
	 */
	private static boolean testing = true;

	/**
	 * Changes the flag for every instance, including a layout that is already running.
	 */
	public static void setTesting(boolean b) {
		testing = b;
	}

	public static boolean isTesting() {
		return testing;
	}

	public static boolean isLive() {
		boolean trace = isTesting();
		return !trace;
	}

	static {
		// Makes sure the flag is on when the class is loaded.
		if (isLive()) {
			setTesting(true);
		}

	}
}
