/*
 * Lays out a graph so that its nodes fill a rectangular region, which setBounds stores as four
 * border extents. layout() does nothing unless the bounds have positive size. Otherwise it records
 * the start time for the timeout and resolves the orientation. For grouped graphs it then marks
 * each fixed node and its children as fixed in a temporary node map, and runs an
 * OrthogonalEdgeRouter through performLayout. performLayout lets only qualifying groups move and
 * restores the graph's fixed-node provider afterwards. If no node was fixed and none touches the
 * inner region, the whole drawing is shifted so that the nearest node's centre lands on the
 * region's centre.
 */
package app.geometry.solver;

import app.graph2.Key;
import app.graph2.CachedState;
import app.graph2.Cursor2;
import app.graph2.EdgeMap;
import app.graph2.Extent;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Accessors;
import app.graph2.Reader;
import app.graph2.Rect;
import app.layout.Alignment;
import app.layout.Analysis;
import app.layout.CollisionIndex;
import app.layout.ColumnInfo;
import app.layout.Graph;
import app.layout.Flags;
import app.layout.GraphUtils;
import app.layout.Layouter;
import app.layout.Port;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FillAreaLayout implements Layouter, RouteOptions {
	
	@Nonnull
	public static final Key<Object>
	COMPONENT_ID_KEY = new Key<Object>(Object.class,
			FillAreaLayout.class, "FillAreaLayout", "ComponentIdDpKey");
	
	/**
	 * Per-node boolean marking a node as fixed; for grouped graphs layout() swaps in a map that
	 * also marks the children of each fixed group, then puts the original reader back.
	 */
	@Nonnull
	public static final Key<Boolean>
	FIXED_NODE_KEY = new Key<Boolean>(Boolean.class,
			FillAreaLayout.class, "FillAreaLayout", "FixedNodeDpKey");
	
	/**
	 * Extents in the order up, right, down, left, built by setBounds; null means no bounds are
	 * set.
	 */
	private Extent[] boundsBorders;
	private boolean resizeNodes = true;
	private boolean alignNodes = true;
	/**
	 * Held as the byte value of a ReadingDirection; setOrientation admits only six values.
	 */
	private byte orientation = (byte) ReadingDirection.NONE.getValue();
	private double spacing = DEFAULT_SPACING;
	private CachedState layoutState;
	private long startTime;
	/**
	 * Milliseconds allowed from startTime; Long.MAX_VALUE means no limit.
	 */
	private long timeout = Long.MAX_VALUE;
	private byte componentStrategy = (byte) LinkMode.CUSTOMIZED.getCode();
	/**
	 * Orientation resolved by LayoutFactory.computeOrientation at the start of each layout() run;
	 * getSideOrder reads it.
	 */
	private byte cachedOrientation;
	/**
	 * Step to which centerOnNode snaps its shift.
	 */
	private double gridSpacing;
	private static final double DEFAULT_SPACING = 10.0;
	
	public double getGridSpacing() {
		return gridSpacing;
	}
	
	/**
	 * Zero is accepted; a negative value throws before the field changes.
	 */
	public void setGridSpacing(double value) {
		if (value < 0.0) {
			throw new IllegalArgumentException
			("Negative grid spacing value: " + value);
		}
		gridSpacing = value;
	}
	
	/**
	 * The edge routing of a run frames no area by a group node: the area is the bounds. (A run
	 * only keeps each edge's ports in its EdgeRouter and routes nothing through it, so neither
	 * switch is read there.)
	 */
	@Override
	public boolean getSpacingMode() {
		return false;
	}

	/** The labels of the routed edges are not placed again: they move with their edges. */
	@Override
	public boolean getMinimumLength() {
		return false;
	}

	@Nonnull
	public LinkMode getComponentStrategy() {
		return LinkMode.fromCode(componentStrategy);
	}
	
	public void setComponentStrategy(@Nonnull LinkMode strategy) {
		// Only these four codes are stored; any other code throws and leaves the current strategy
		// unchanged.
		if ((byte) strategy.getCode() == (byte) LinkMode.CLUSTERING.getCode()
				|| (byte) strategy.getCode() == (byte) LinkMode.CONNECTED.getCode()
				|| (byte) strategy.getCode() == (byte) LinkMode.CUSTOMIZED.getCode()
				|| (byte) strategy.getCode() == (byte) LinkMode.SINGLE.getCode()) {
			componentStrategy = (byte) strategy.getCode();
		} else {
			throw new IllegalArgumentException
			("Invalid component assignment strategy: " + (byte) strategy.getCode());
		}
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	public void setTimeout(long time) {
		timeout = time;
	}
	
	/**
	 * A stop request on the current run's state yields zero at once. Otherwise the result counts
	 * down from startTime: with timeout 500 and 200 ms elapsed it gives 300, and after 700 ms
	 * Math.max clamps it to 0.
	 */
	long getRemainingTime() {
		if (layoutState != null && layoutState.isStopRequested()) {
			return 0L;
		}
		if (timeout == Long.MAX_VALUE) {
			return Long.MAX_VALUE;
		}
		return Math.max(0L, timeout - (System.currentTimeMillis() - startTime));
	}
	
	boolean hasRemainingTime() {
		return getRemainingTime() > 0L;
	}
	
	@Nullable
	public Rect getBounds() {
		if (boundsBorders == null) {
			return null;
		}
		// Rebuilds the rectangle from the extents: top from the up border's min, bottom from the
		// down border's max, left from the left border's min, right from the right border's max.
		double top = boundsBorders[0].getMin();
		double bottom = boundsBorders[2].getMax();
		double left = boundsBorders[3].getMin();
		double right = boundsBorders[1].getMax();
		return new Rect(left, top, right - left, bottom - top);
	}
	
	public void setBounds(@Nullable Rect bounds) {
		if (bounds == null) {
			boundsBorders = null;
		} else {
			@SuppressWarnings("rawtypes")
			ArrayList<Object> region = new ArrayList<>();
			// The rectangle is wrapped as a one-element region so that RegionGeometry can derive
			// each side line from it.
			region.add(RegionGeometry.Element2.fromRect(bounds));
			boundsBorders = new Extent[4];
			// Up border
			boundsBorders[0] = RegionGeometry.collectSideLine(region, Alignment.UP, true);
			// Right border
			boundsBorders[1] = RegionGeometry.collectSideLine(region, Alignment.RIGHT, true);
			// Bottom border
			boundsBorders[2] = RegionGeometry.collectSideLine(region, Alignment.DOWN, true);
			// Left border
			boundsBorders[3] = RegionGeometry.collectSideLine(region, Alignment.LEFT, true);
		}
	}
	
	public double getSpacing() {
		return spacing;
	}
	
	public void setSpacing(double value) {
		if (value < 0.0) {
			throw new IllegalArgumentException
			("Spacing value must not be negative");
		}
		this.spacing = value;
	}
	
	public boolean isResizeNodes() {
		return resizeNodes;
	}
	
	public void setResizeNodes(boolean resize) {
		resizeNodes = resize;
	}
	
	public boolean isAlignNodes() {
		return alignNodes;
	}
	
	public void setAlignNodes(boolean align) {
		alignNodes = align;
	}
	
	@Nonnull
	public ReadingDirection getOrientation() {
		return ReadingDirection.fromValue(orientation);
	}
	
	public void setOrientation(@Nonnull ReadingDirection value) {
		if ((byte) value.getValue() == (byte) ReadingDirection.AUTO_DETECT.getValue()
				|| (byte) value.getValue() == (byte) ReadingDirection.BOTTOM_TO_TOP.getValue()
				|| (byte) value.getValue() == (byte) ReadingDirection.LEFT_TO_RIGHT.getValue()
				|| (byte) value.getValue() == (byte) ReadingDirection.RIGHT_TO_LEFT.getValue()
				|| (byte) value.getValue() == (byte) ReadingDirection.TOP_TO_BOTTOM.getValue()
				|| (byte) value.getValue() == (byte) ReadingDirection.NONE.getValue()) {
			orientation = (byte) value.getValue();
		} else {
			throw new IllegalArgumentException
			("Invalid layout orientation: " + (byte) value.getValue());
		}
	}
	
	@Override
	public void layout(@Nonnull Graph graph) {
		// Set once any node reads as fixed; it suppresses the centering step.
		boolean skip = false;
		// Missing bounds, or bounds with zero or negative width or height, leave the graph
		// untouched.
		if (getBounds() == null || getBounds().getWidth() <= 0.0
				|| getBounds().getHeight() <= 0.0) {
			return;
		}
		// getRemainingTime reads this state for stop requests during the run.
		layoutState = CachedState.of(graph);
		startTime = System.currentTimeMillis();
		ChartLayout step = new ChartLayout(graph);
		step.buildGrid();
		cachedOrientation = LayoutFactory.computeOrientation(graph, orientation);
		Reader fixedProp = graph.getProperty(FIXED_NODE_KEY);
		NodeMap savedValues = graph.createNodeMap();
		boolean useIndex = CollisionIndex.isGrouped(graph);
		if (fixedProp != null) {
			CollisionIndex index = useIndex ? new CollisionIndex(graph) : null;
			if (useIndex) {
				graph.addDataProvider(FIXED_NODE_KEY, savedValues);
			}
			NodeIterator nodeIter = graph.nodeIterator();
			while (nodeIter.hasMore()) {
				Node2 current = nodeIter.current2();
				boolean isFixed = fixedProp.readBoolean(current);
				if (isFixed) {
					skip = true;
					// A node already set in savedValues is not expanded again.
					if (useIndex && !savedValues.readBoolean(current)) {
						savedValues.set(current, true);
						if (index.hasChildren(current)) {
							NodeIterator conflictIter = index.getChildren(current).nodes();
							while (conflictIter.hasMore()) {
								savedValues.set(conflictIter.current2(), true);
								conflictIter.advance();
							}
						}
					}
				}
				nodeIter.advance();
			}
			if (index != null) {
				index.dispose();
			}
		}
		performLayout(graph, new OrthogonalEdgeRouter(this));
		// Only center when no fixed node was found
		if (!skip) {
			centerOnNode(graph);
		}
		if (fixedProp != null && useIndex) {
			graph.addDataProvider(FIXED_NODE_KEY, fixedProp);
		}
		graph.disposeNodeMap(savedValues);
		// Called last, after every node has reached its final position.
		step.applyLayout();
	}
	
	byte getCachedOrientation() {
		return cachedOrientation;
	}
	
	/**
	 * Vertical orientations give RIGHT, LEFT; horizontal ones give DOWN, UP; any other value gives
	 * all four sides.
	 */
	ArrayList getSideOrder() {
		ArrayList sides = new ArrayList();
		byte orient = getCachedOrientation();
		if (orient == (byte) ReadingDirection.TOP_TO_BOTTOM.getValue()
				|| orient == (byte) ReadingDirection.BOTTOM_TO_TOP.getValue()) {
			sides.add(Alignment.RIGHT);
			sides.add(Alignment.LEFT);
		} else if (orient == (byte) ReadingDirection.LEFT_TO_RIGHT.getValue()
				|| orient == (byte) ReadingDirection.RIGHT_TO_LEFT.getValue()) {
			sides.add(Alignment.DOWN);
			sides.add(Alignment.UP);
		} else {
			sides.add(Alignment.RIGHT);
			sides.add(Alignment.LEFT);
			sides.add(Alignment.DOWN);
			sides.add(Alignment.UP);
		}
		return sides;
	}
	
	private void performLayout(Graph graph, Layouter engine) {
		boolean needsCheck = CollisionIndex.isGrouped(graph);
		// Ungrouped graphs skip the collision handling and go straight to the engine.
		if (!needsCheck) {
			engine.layout(graph);
			return;
		}
		Rect border = getBounds();
		NodeMap collisionSet = Factory.createSourceReadable();
		CollisionIndex index = new CollisionIndex(graph);
		Reader fixedReader = graph.getProperty(FIXED_NODE_KEY);
		NodeIterator iter = graph.nodeIterator();
		while (iter.hasMore()) {
			Node2 node = iter.current2();
			// Only group nodes can join the set. A group joins if its bounds meet the region, or
			// if it lies outside, is not fixed itself and has a fixed child.
			if (index.hasChildren(node)) {
				boolean insideRegion = Rect.intersects(border, graph.getBounds(node));
				boolean shouldCollide = insideRegion;
				if (!insideRegion && fixedReader != null && !fixedReader.readBoolean(node)
						&& hasMatchingEdge(node, index, fixedReader)) {
					shouldCollide = true;
				}
				if (shouldCollide) {
					collisionSet.set(node, true);
				}
			}
			iter.advance();
		}
		index.dispose();
		Reader existingFixed = graph.getProperty(Flags.FIXED_NODE_KEY);
		// For the run, the pipeline's fixed-node key reads the negation of collisionSet; the
		// previous provider was saved first so it can be restored, or the key removed, at the end.
		graph.addDataProvider(Flags.FIXED_NODE_KEY, Accessors.negate(collisionSet));
		RouteStrategy routeStrategy = LayoutFactory.createRouteStrategy(
				(byte) EdgeRoutingStyle.AUTOMATIC.getValue());
		EdgeRouter router = new EdgeRouter(graph, this, routeStrategy);
		EdgeMap savedEdgePositions = Factory.createSourceProperty();
		// The engine runs inside flowRouter, which the cleaner wraps; all three share
		// savedEdgePositions so that edge positions recorded in one stage are seen by the next.
		FlowRouter flowRouter = new FlowRouter(engine, router, savedEdgePositions);
		EdgeBendCleaner cleaner = new EdgeBendCleaner(
				new Flags(new LayoutFactory.AccumulatorSource(flowRouter, savedEdgePositions)),
				router, savedEdgePositions, flowRouter);
		cleaner.layout(graph);
		// The router took the graph's port readers away for the run; it puts them back.
		router.dispose();
		// Applied only to the groups collected in collisionSet.
		if (alignNodes) {
			LayoutFactory.applyStrategy(graph, collisionSet, null);
		}
		if (existingFixed != null) {
			graph.addDataProvider(Flags.FIXED_NODE_KEY, existingFixed);
		} else {
			graph.removeDataProvider(Flags.FIXED_NODE_KEY);
		}
	}
	
	/**
	 * Returns true at the first child of the group for which attr reads true; a null attr gives
	 * false.
	 */
	private static boolean hasMatchingEdge(Node2 node, CollisionIndex index, Reader attr) {
		if (attr == null) {
			return false;
		}
		NodeIterator neighbors = index.getChildren(node).nodes();
		while (neighbors.hasMore()) {
			if (attr.readBoolean(neighbors.current2())) {
				return true;
			}
			neighbors.advance();
		}
		return false;
	}
	
	private void centerOnNode(Graph graph) {
		Rect area = getBounds();
		// The region shrinks by 10 on every side only when both sides exceed 10: for example, 100
		// by 50 at the origin becomes 80 by 30 at (10, 10), while 100 by 8 stays whole.
		double border = area.getWidth() > 10.0 && area.getHeight() > 10.0 ? 10.0 : 0.0;
		Rect centerArea = new Rect(area.getMinX() + border, area.getMinY() + border,
				area.getWidth() - border * 2.0, area.getHeight() - border * 2.0);
		Node2 closestNode = null;
		double closestDist = Double.MAX_VALUE;
		NodeIterator iter = graph.nodeIterator();
		while (iter.hasMore()) {
			double dist = centerArea.separationFrom(graph.getBounds(iter.current2()));
			// A node already touching the inner region means no shift is needed, so the method
			// stops at the first such node.
			if (dist == 0.0) {
				return;
			}
			if (dist < closestDist) {
				closestDist = dist;
				closestNode = iter.current2();
			}
			iter.advance();
		}
		if (closestNode != null) {
			Point pos = graph.getCenter(closestNode);
			double centerX = area.getMinX() + area.getWidth() * 0.5;
			double centerY = area.getMinY() + area.getHeight() * 0.5;
			// The offset moves the closest node's centre onto the region's centre, rounded to
			// gridSpacing.
			double dx = MathUtil.snapToGrid(centerX - pos.getX(), gridSpacing);
			double dy = MathUtil.snapToGrid(centerY - pos.getY(), gridSpacing);
			if (dx != 0.0 || dy != 0.0) {
				GraphUtils.translateNodes(graph, graph.nodeIterator(), dx, dy);
			}
			// Row and column values move by the same dy and dx, so the grid stays in line with the
			// shifted nodes.
			Analysis grid = Analysis.fromContext(graph);
			if (grid != null) {
				for (Cursor2 cursor = grid.getRowList().cursor(); cursor.hasMore(); cursor.advance()) {
					ColumnInfo row = (ColumnInfo) cursor.current();
					row.setOriginalWidth(row.getOriginalWidth() + dy);
				}
				for (Cursor2 cursor = grid.getColumnList().cursor(); cursor.hasMore(); cursor.advance()) {
					Port col = (Port) cursor.current();
					col.setWeight(col.getWeight() + dx);
				}
			}
		}
	}
}
