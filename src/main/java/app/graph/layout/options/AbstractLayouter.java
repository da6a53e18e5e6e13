/*
 * Lays out a node's children in a rotated or mirrored frame given by a Region matrix, and converts
 * compass directions and points between the graph frame and that frame. The class defines eight
 * Region constants. layoutChildren must first store the two readers, the graph and a fresh
 * placement list; the subclass's placeNode then builds Boxes from them. doLayout separately walks
 * a node's out-edges and writes each target's direction, mapped forward through the matrix, into
 * an attribute map. The decoders, transformBounds and findDirection use each Region's stored
 * inverse, and the nested Alignment strategies set a Box's offset against a list of sibling boxes.
 */
package app.graph.layout.options;

import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.NodeDataProvider;
import app.graph.layout.options.Comparators.PositionComparator;
import app.graph.layout.options.Layout.LayoutNode;
import app.graph.layout.options.Layout.LayoutNode.NodeBounds;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractLayouter implements BoundOrdering {
	// switches the alternative code paths below
	private static boolean strictMode;
	/**
	 * 20 until setSpacing changes it.
	 */
	double spacing = 20;
	@Nullable
	protected Graph graph;
	final Region transform;
	private boolean flipped = false;
	@Nullable
	protected Reader primaryData;
	@Nullable
	protected Reader secondaryData;
	@Nullable
	protected List<Object> placements;

	static {
		if (isStrictMode()) {
			setStrictMode(true);
		}
	}

	protected AbstractLayouter(@Nonnull final Region transform) {
		if (transform == null) {
			throw new IllegalArgumentException("Transformation matrix must not be null!");
		}
		this.transform = transform;
	}

	@Nullable
	@Override
	public EdgeRouter createChildLayout(@Nonnull final Layout options, @Nonnull final Graph layouter, @Nonnull final Node2 node) {
		return null;
	}
	@Nonnull
	protected Point getTransformedBounds(@Nonnull final Edge e) {
		// Maps the edge's source point from the graph frame into the layout frame through the
		// inverse matrix; graph must already be set.
		return transformBounds(this.transform, graph.getSourcePoint(e));
	}

	/**
	 * The route of the edge starts at its source port where the source's shape stands now: the
	 * placer has moved the shape, the graph keeps the node where it stood before the layout.
	 */
	RoutingBoundList.TargetBound createEdgeRouter(Edge edge, Box target) {
		// The secondary reader must return a LayoutNode for the source node, or the cast fails.
		final LayoutNode source = (LayoutNode) this.secondaryData.read(edge.getSourceNode());
		final Point offset = graph.getSourceOffset(edge);
		// The port is the placed source position plus the graph's source offset; a source at (100,
		// 40) with offset (5, 10) routes from (105, 50).
		return new RoutingBoundList.TargetBound(this.transform, graph, edge, target,
				new Point(source.getX() + offset.getX(), source.getY() + offset.getY()));
	}

	RoutingBoundList.PairBounds createNodeRouter(Node2 node, Box sourceBox) {
		// Unlike createPrimaryPlacement, this path does not add its box to placements.
		return new RoutingBoundList.PairBounds(createSecondaryPlacement(node), sourceBox);
	}

	/**
	 * Builds the box for node; layoutChildren passes a direction already mapped into the layout
	 * frame and prepares the returned box.
	 */
	@Nonnull
	protected abstract Box placeNode(@Nonnull final Node2 node, @Nonnull final app.graph.layout.options.Direction plannedDirection);

	@Nonnull
	protected Box createSecondaryPlacement(@Nonnull final Node2 node) {
		return new Box(this.transform, (LayoutNode) this.secondaryData.read(node));
	}

	@Nonnull
	protected Box createPrimaryPlacement(@Nonnull final Node2 node) {
		final Box box = new Box(this.transform, (LayoutNode) this.primaryData.read(node));
		// Recorded so that the run keeps every primary box it made.
		placements.add(box);
		return box;
	}
	@Override
	public void doLayout(final Node2 layoutNode, final AttributeMap attributes) {
		// Walks the out-edge chain from getHead through nextOutEdge; each target's direction is
		// mapped forward, so NORTH under ROTATE_90 is stored as WEST.
		graph = (Graph) layoutNode.getGraph();
		try {
			for (Edge edge = layoutNode.getHead(); edge != null; edge = edge.nextOutEdge()) {
				final Node2 node = edge.getTarget();
				final app.graph.layout.options.Direction direction = this.directionOf(node);
				// The value is narrowed to a byte and looked up again with fromValue before
				// encoding.
				final byte newDirection = encodeDirection(app.graph.layout.options.Direction.fromValue((byte) direction.getValue()));
				attributes.set(node, newDirection);
				// In strict mode only the first target is written, and the return from inside the
				// try leaves graph set.
				if (strictMode) return;
			}
		} catch (final Throwable e) {
			// Clears graph before rethrowing, so a failed run leaves no graph behind for the
			// helpers.
			this.graph = null;
			throw e;
		}
		this.graph = null;
	}

	@Nonnull
	protected EdgeLabel findDirection(@Nonnull final Node2 layoutNode) {
		EdgeLabel result;
		// The node's second head edge decides the label.
		final Edge e = layoutNode.getSecondHead();
		if (e == null) {
			result = EdgeLabel.create(Compass.ANY, false);
			// In strict mode a missing edge falls through, and forTarget is then called with null.
			if (!strictMode) return toCompassDirection(result);
		}
		result = EdgeLabel.forTarget(this.graph, e);
		// A null label from forTarget also falls back to ANY.
		if (result == null) {
			result = EdgeLabel.create(Compass.ANY, false);
		}
		return toCompassDirection(result);
	}

	private EdgeLabel toCompassDirection(final EdgeLabel result) {
		// Only compass labels are remapped, and only in lenient mode. Strict mode and non-compass
		// labels return the input label unchanged.
		Vector direction;
		if (result.isNorth()) {
			direction = Vector.NORTH;
			if (strictMode) return result;
		} else if (result.isEast()) {
			direction = Vector.EAST;
			if (strictMode) return result;
		} else if (result.isSouth()) {
			direction = Vector.SOUTH;
			if (strictMode) return result;
		} else if (result.isWest()) {
			direction = Vector.WEST;
			if (strictMode) return result;
		} else {
			return result;
		}
		return direction(direction, result);
	}

	private EdgeLabel direction(Vector direction, final EdgeLabel result) {
		// Maps through the inverse matrix, the opposite way from encodeDirection. Under ROTATE_90
		// the inverse is ROTATE_270, whose columns are (0,-1) and (1,0), so NORTH (0,-1) becomes
		// (1, 0), which fromXY returns as EAST.
		direction = direction.transform(this.transform.getInverse());

		if (direction.equals(Vector.NORTH)) {
			// Each rebuilt label passes false as its second argument, whatever the input label
			// carried.
			return EdgeLabel.create(Compass.NORTH, false);
		}
		if (direction.equals(Vector.EAST)) {
			return EdgeLabel.create(Compass.EAST, false);
		}
		if (direction.equals(Vector.SOUTH)) {
			return EdgeLabel.create(Compass.SOUTH, false);
		}
		if (direction.equals(Vector.WEST)) {
			return EdgeLabel.create(Compass.WEST, false);
		}
		// For the eight constant matrices in lenient mode, unit vectors always map to unit
		// vectors, so this line is reached only under other inputs.
		throw new RuntimeException("Should not reach... " + result);
	}

	//Direction to code
	protected byte encodeDirection(@Nonnull final app.graph.layout.options.Direction direction) {
		Vector vector;
		// In lenient mode each compass case returns its forward-mapped code. In strict mode the
		// compass cases have no break, so they fall through to ANY, and every compass direction
		// encodes as ANY's value.
		switch (direction) {
			case NORTH:
				vector = Vector.NORTH;
				if (!strictMode) {
					return encodeTransformed(vector, direction);
				}
			case EAST:
				vector = Vector.EAST;
				if (!strictMode)
					return encodeTransformed(vector, direction);
			case SOUTH:
				vector = Vector.SOUTH;
				if (!strictMode)
					return encodeTransformed(vector, direction);
			case WEST:
				vector = Vector.WEST;
				if (!strictMode)
					return encodeTransformed(vector, direction);
			case ANY:
				return (byte) app.graph.layout.options.Direction.ANY.getValue();
			case NONE:
				return (byte) app.graph.layout.options.Direction.NONE.getValue();
			default:
				throw new IllegalArgumentException("Not implemented for " + (byte) direction.getValue());
		}
	}

	private byte encodeTransformed(Vector direction, final app.graph.layout.options.Direction original) {
		// Forward mapping: ROTATE_90 has columns (0,1) and (-1,0), so NORTH (0,-1) becomes (-1,
		// 0), which is WEST.
		direction = direction.transform(this.transform);

		if (direction.equals(Vector.NORTH)) {
			return (byte) app.graph.layout.options.Direction.NORTH.getValue();
		}
		if (direction.equals(Vector.EAST)) {
			return (byte) app.graph.layout.options.Direction.EAST.getValue();
		}
		if (direction.equals(Vector.SOUTH)) {
			return (byte) app.graph.layout.options.Direction.SOUTH.getValue();
		}
		if (direction.equals(Vector.WEST)) {
			return (byte) app.graph.layout.options.Direction.WEST.getValue();
		}
		throw new RuntimeException("Should not reach... " + (byte) original.getValue());
	}

	//Direction to code
	protected byte encodeFlippedDirection(@Nonnull app.graph.layout.options.Direction direction) {
		// A null argument is read as NORTH.
		if (direction == null) {
			direction = app.graph.layout.options.Direction.NORTH;
		}
		Vector vector;
		// Falls through like encodeDirection, so strict mode encodes every compass direction as
		// ANY.
		switch (direction) {
			case NORTH:
				vector = Vector.NORTH;
				if (!strictMode) {
					return encodeInverseTransformed(vector, direction);
				}
			case EAST:
				vector = Vector.EAST;
				if (!strictMode)
					return encodeInverseTransformed(vector, direction);
			case SOUTH:
				vector = Vector.SOUTH;
				if (!strictMode)
					return encodeInverseTransformed(vector, direction);
			case WEST:
				vector = Vector.WEST;
				if (!strictMode)
					return encodeInverseTransformed(vector, direction);
			case ANY:
				return (byte) app.graph.layout.options.Direction.ANY.getValue();
			case NONE:
				return (byte) app.graph.layout.options.Direction.NONE.getValue();
			default:
				throw new IllegalArgumentException("Not implemented for " + (byte) direction.getValue());
		}
	}

	private byte encodeInverseTransformed(Vector direction, final app.graph.layout.options.Direction original) {
		// Undoes encodeTransformed: under ROTATE_90 WEST (-1,0) maps back to (0,-1), which is
		// NORTH.
		direction = direction.transform(this.transform.getInverse());

		if (direction.equals(Vector.NORTH)) {
			return (byte) app.graph.layout.options.Direction.NORTH.getValue();
		}
		if (direction.equals(Vector.EAST)) {
			return (byte) app.graph.layout.options.Direction.EAST.getValue();
		}
		if (direction.equals(Vector.SOUTH)) {
			return (byte) app.graph.layout.options.Direction.SOUTH.getValue();
		}
		if (direction.equals(Vector.WEST)) {
			return (byte) app.graph.layout.options.Direction.WEST.getValue();
		}
		throw new RuntimeException("Should not reach... " + (byte) original.getValue());
	}

	/**
	 * Supplies the direction that doLayout encodes for each edge target.
	 */
	@Nonnull
	protected abstract app.graph.layout.options.Direction directionOf(@Nonnull Node2 layoutNode);

	@Override
	@Nonnull
	public LayoutNode layoutChildren(@Nonnull final Reader layoutData, @Nonnull final Reader geometryData,
			@Nonnull final Graph graph, @Nonnull final Node2 node,
			@Nonnull final app.graph.layout.options.Direction createAt) {

		Box primaries;
		// geometryData becomes primaryData and layoutData becomes secondaryData.
		this.primaryData = geometryData;
		this.secondaryData = layoutData;
		this.graph = graph;

		// The placement helpers called from placeNode read all of these fields, so each must be
		// set before placeNode runs.
		this.placements = new ArrayList<>();
		// createAt enters the layout frame through the inverse matrix before placeNode sees it.
		primaries = placeNode(node, app.graph.layout.options.Direction.fromValue(encodeFlippedDirection(createAt)));
		// The root box is prepared before its LayoutNode is returned; graph stays set afterwards.
		primaries.prepare();
		return primaries.getLayoutNode();
	}

	@Nonnull
	public Region getTransform() {
		return this.transform;
	}

	@Nullable
	public Comparator<Object> createOrderComparator() {
		PositionComparator comparator = null;
		// A zero top-left entry marks the axis-swapping matrices, ROTATE_90, ROTATE_270,
		// ANTI_TRANSPOSE and TRANSPOSE, which get a comparator built with true.
		if (this.transform.get(0, 0) == 0) {
			comparator = new PositionComparator(true);
			// Reversed when column 1 sums below zero: ROTATE_90's column 1 is (-1, 0), sum -1, so
			// it gets direction -1; ROTATE_270's column 1 is (1, 0), so it keeps the default.
			if (!(this.transform.column(1).sumComponents() < 0)) {
				return comparator;
			}
			comparator.setDirection(-1);
			// In strict mode this reversed comparator is dropped, and the one built with false
			// below is returned instead.
			if (!strictMode) {
				return comparator;
			}
		}
		comparator = new PositionComparator(false);
		// ROTATE_180 and FLIP_X have column 0 equal to (-1, 0), so their comparators are reversed;
		// IDENTITY's (1, 0) is not.
		if (this.transform.column(0).sumComponents() < 0) {
			comparator.setDirection(-1);
		}
		return comparator;
	}

	@Nullable
	public static final Point transformBounds(@Nonnull final Region transform, @Nullable final Point bounds) {
		// A null point gives a null result.
		if (bounds == null) {
			return null;
		}
		Vector direction = Vector.fromXY(bounds.getX(), bounds.getY());
		// Goes through the inverse matrix, as the direction decoders do; under ROTATE_90, (10, 0)
		// becomes (0, 10).
		direction = direction.transform(transform.getInverse());
		return new Point(direction.component(0), direction.component(1));
	}

	public double getSpacing() {
		return this.spacing;
	}

	public void setSpacing(final double spacing) {
		// Negative values throw. Zero is accepted, and so is NaN, because NaN < 0 is false.
		if (spacing < 0)
			throw new IllegalArgumentException();
		this.spacing = spacing;
	}

	public boolean isFlipped() {
		return this.flipped;
	}

	public void setFlipped(final boolean flipped) {
		this.flipped = flipped;
	}

	@Override
	@Nonnull
	public Comparator<Object> comparator() {
		// Builds a new comparator on each call.
		return this.createOrderComparator();
	}

	/**
	 * Also changes Region.lookup, so under strict mode multiply can only return IDENTITY.
	 */
	public static void setStrictMode(boolean isStrict) {
		AbstractLayouter.strictMode = isStrict;
	}

	public static boolean isStrictMode() {
		return strictMode;
	}

	public static boolean isLenient() {
		return !strictMode;
	}

	/**2x2 orthogonal transformation matrix
	 **/
	public static class Region {
		@Nonnull
		public static final Region IDENTITY;
		@Nonnull
		public static final Region ROTATE_90;
		@Nonnull
		public static final Region ROTATE_180;
		@Nonnull
		public static final Region ROTATE_270;
		@Nonnull
		public static final Region FLIP_Y;
		@Nonnull
		public static final Region FLIP_X;
		@Nonnull
		public static final Region ANTI_TRANSPOSE;
		@Nonnull
		public static final Region TRANSPOSE;
		/**
		 * The eight constants in the order lookup scans them; lookup returns the first match.
		 */
		static final List<Object> ALL2;
		static {
			final List<Object> list = new ArrayList<>(10);
			list.add(IDENTITY = new Region(1, 0, 0, 1));
			list.add(ROTATE_90 = new Region(0, -1, 1, 0));
			list.add(ROTATE_180 = new Region(-1, 0, 0, -1));
			list.add(ROTATE_270 = new Region(0, 1, -1, 0));
			list.add(FLIP_Y = new Region(1, 0, 0, -1));
			list.add(FLIP_X = new Region(-1, 0, 0, 1));
			list.add(ANTI_TRANSPOSE = new Region(0, -1, -1, 0));
			list.add(TRANSPOSE = new Region(0, 1, 1, 0));
			ALL2 = Collections.unmodifiableList(list);
			// The inverses are assigned only after all eight constants exist. ROTATE_90 and
			// ROTATE_270 invert each other, and every other constant is its own inverse.
			Region.IDENTITY.inverse = Region.IDENTITY;
			Region.ROTATE_90.inverse = Region.ROTATE_270;
			Region.ROTATE_270.inverse = Region.ROTATE_90;
			Region.ROTATE_180.inverse = Region.ROTATE_180;
			Region.FLIP_Y.inverse = Region.FLIP_Y;
			Region.FLIP_X.inverse = Region.FLIP_X;
			Region.ANTI_TRANSPOSE.inverse = Region.ANTI_TRANSPOSE;
			Region.TRANSPOSE.inverse = Region.TRANSPOSE;
		}

		private static Region lookup(final double a00, final double a01, final double a10, final double a11) {
			// Lenient mode scans all eight constants. Strict mode stops at the first mismatch, so
			// only IDENTITY can be found there. The != tests treat -0.0 as equal to 0.
			for (int i = 0; i < ALL2.size(); ++i) {
				final Region m = (Region) ALL2.get(i);
				if (m.get(0, 0) != a00 || m.get(1, 0) != a10 || m.get(0, 1) != a01 || m.get(1, 1) != a11) {
					if (strictMode)
						break;
					continue;
				}
				return m;
			}
			throw new IllegalArgumentException(
				"No matrix found for the values " + a00 + " " + a01 + " " + a10 + " " + a11);
		}

		/**
		 * cells[i] is row i, so cells[0] holds a00 and a01.
		 */
		private double[][] cells = {
				new double[2], new double[2]  };
		private Vector[] columns;
		private Vector[] rows;
		Region inverse;

		Region(final double a00, final double a01, final double a10, final double a11) {
			this.cells[0][0] = a00;
			this.cells[0][1] = a01;
			this.cells[1][0] = a10;
			this.cells[1][1] = a11;
			// The row and column Vectors come from fromXY, which copies the values, so they share
			// no storage with cells.
			this.columns = new Vector[] {
					Vector.fromArray(new double[] { this.cells[0][0], this.cells[1][0] }),
					Vector.fromArray(new double[] { this.cells[0][1], this.cells[1][1] })  };
			this.rows = new Vector[] {
					Vector.fromArray(this.cells[0]), Vector.fromArray(this.cells[1])  };
		}

		/**
		 * get(i, j) returns cells[i][j], the j-th entry of row i, whatever the parameter names
		 * say; lookup relies on this order.
		 */
		double get(final int col, final int row) {
			return this.cells[col][row];
		}

		Vector row(final int i) {
			return this.rows[i];
		}

		Vector column(final int i) {
			return this.columns[i];
		}

		@Nonnull
		public Region multiply(@Nonnull final Region other) {
			// Computes the row-by-column product and passes it to lookup, so the result is a
			// shared constant and a product outside the eight throws. For ROTATE_90 times itself,
			// rows (0,-1) and (1,0) against columns (0,1) and (-1,0) give -1, 0, 0 and -1, which
			// is ROTATE_180.
			return lookup(this.row(0).dot(other.column(0)), this.row(0).dot(other.column(1)),
					this.row(1).dot(other.column(0)), this.row(1).dot(other.column(1)));
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder("Matrix:\n");
			for (int i = 0; i < this.cells.length; ++i) {
				final double[] row = this.cells[i];
				builder.append(i).append(": ");
				// Strict mode prints only the first row label, with no values.
				if (strictMode)
					break;
				for (int j = 0; j < row.length; ++j) {
					builder.append(row[j]).append(' ');
				}
				builder.append('\n');
			}
			return builder.toString();
		}

		/**
		 * Set by the static block for the eight constants; any other Region returns null here
		 * unless inverse is assigned.
		 */
		Region getInverse() {
			return this.inverse;
		}

		/**
		 * Arrays.equals treats 0.0 and -0.0 as different, unlike the == tests in lookup and
		 * fromXY.
		 */
		public boolean sameAs(@Nonnull final Region matrix) {
			return this.rows[0].isEqualTo(matrix.rows[0]) && this.rows[1].isEqualTo(matrix.rows[1]);
		}
	}

	/**Strategies that set the offset of a box relative to a list of boxes
	 **/
	public abstract static class Alignment {

		@Nonnull
		public static final Alignment CENTER = new Center();
		@Nonnull
		public static final Alignment MEDIAN = new Median();
		@Nonnull
		public static final Alignment LEADING = new Leading();
		@Nonnull
		public static final Alignment TRAILING = new Trailing();
		@Nonnull
		public static final Alignment LEFT = new Left();
		@Nonnull
		public static final Alignment RIGHT = new Right();
		@Nonnull
		public static final Alignment CENTER_OVER_CHILDREN = new CenterOverChildren();
		@Nonnull
		static final Alignment CRITICAL_EDGE = new CriticalEdge();
		/**
		 * Lists six strategies and leaves out MEDIAN and CRITICAL_EDGE.
		 */
		@Nonnull
		public static final Alignment[] ALL = new Alignment[] {
				Alignment.CENTER, Alignment.CENTER_OVER_CHILDREN, Alignment.LEADING, Alignment.LEFT, Alignment.RIGHT,
				Alignment.TRAILING,  };

		/**
		 * Takes the union of the boxes' NodeBounds; strict mode reads only the first box. An empty
		 * list keeps the seed values, so the width -MAX_VALUE - MAX_VALUE overflows to negative
		 * infinity.
		 */
		private static Rectangle2 computeBounds(final List<Object> boxes) {
			double x1 = Double.MAX_VALUE;
			double x2 = -Double.MAX_VALUE;
			double y1 = Double.MAX_VALUE;
			double y2 = -Double.MAX_VALUE;
			for (final Object item : boxes) {
				final LayoutNode.NodeBounds bounds = ((Box) item).getBounds();
				x1 = Math.min(x1, bounds.getLeft());
				x2 = Math.max(x2, bounds.getRight());
				y1 = Math.min(y1, bounds.getTop());
				y2 = Math.max(y2, bounds.getBottom());
				if (strictMode)
					break;
			}
			return new Rectangle2(x1, y1, x2 - x1, y2 - y1);
		}

		final void align(final Box node, final List<Object> direction, final double buffer) {
			applyAlignment(node, direction, measureBounds(direction), buffer);
		}

		/**
		 * Snapping runs only after the alignment and only when requested. LEADING and TRAILING
		 * never snap, since they place the box beside the list, not over it.
		 */
		final void alignOrSnap(final Box node, final List<Object> boxes, final double space, final boolean isSnap, final Graph graph) {
			applyAlignment(node, boxes, measureBounds(boxes), space);
			if (!isSnap) {
				return;
			}
			if (this == Alignment.LEADING || this == Alignment.TRAILING) {
				return;
			}
			this.snapToNeighbour(node, boxes, graph);
		}

		private void snapToNeighbour(final Box sourceBox, final List<Object> boxes, final Graph graph) {
			sourceBox.prepare();
			final Node2 node = sourceBox.getLayoutNode().getNode();
			// Picks the box to snap to. LEFT takes the first box, RIGHT the last, and MEDIAN a
			// middle one. Any other strategy takes the box whose offset is nearest the x of its
			// node's second-head source point, seen through the source box's region.
			Box targetBox = null;
			if (this == Alignment.LEFT) {
				targetBox = (Box) boxes.get(0);
			} else if (this == Alignment.RIGHT) {
				targetBox = (Box) boxes.get(boxes.size() - 1);
			} else if (this != Alignment.MEDIAN) {
				double minDist = Double.MAX_VALUE;
				for (final Object item : boxes) {
					final Box box = (Box) item;
					final Point transformed = transformBounds(sourceBox.getRegion(),
						graph.getSourcePoint(box.getLayoutNode().getNode().getSecondHead()));
					final double dist = box.getOffset() - transformed.x;
					// Strict mode returns at the first box without snapping.
					if (strictMode)
						return;
					if (Math.abs(dist) < minDist) {
						minDist = Math.abs(dist);
						targetBox = box;
					}
				}
			} else if (node.getSize() % 2 == 1) {
				// Parity comes from the source node's size, while the index comes from the box
				// count; with 5 boxes the index is 2.
				final int index = (int) Math.floor(boxes.size() / 2.0);
				targetBox = (Box) boxes.get(index);
			} else {
				// Compares the boxes at floor(n/2)-1 and floor(n/2), which are indices 1 and 2 of
				// 4. The one nearer its transformed source point wins, and a tie goes to the right
				// box.
				final int index = (int) Math.floor(boxes.size() / 2.0) - 1;
				final Box leftBox = (Box) boxes.get(index);
				final Box rightBox = (Box) boxes.get(index + 1);

				final Point leftTransformed = transformBounds(sourceBox.getRegion(),
					graph.getSourcePoint(leftBox.getLayoutNode().getNode().getSecondHead()));
				final double leftDist = Math.abs(leftBox.getOffset() - leftTransformed.x);
				final Point rightTransformed = transformBounds(sourceBox.getRegion(),
					graph.getSourcePoint(rightBox.getLayoutNode().getNode().getSecondHead()));
				final double rightDist = Math.abs(rightBox.getOffset() - rightTransformed.x);

				targetBox = leftDist < rightDist ? leftBox : rightBox;
			}
			if (targetBox != null) {
				final Node2 targetNode = targetBox.getLayoutNode().getNode();
				final Point sourceTransformed = transformBounds(sourceBox.getRegion(),
					graph.getSourcePoint(targetNode.getSecondHead()));
				// The new offset is the target's offset minus the transformed x; a target offset
				// of 100 and an x of 30 give 70.
				sourceBox.setOffset(-sourceTransformed.x + targetBox.getOffset());
			}
		}

		protected abstract void applyAlignment(@Nonnull final Box placement,
				@Nonnull final List<Object> boxes, @Nonnull final Rectangle2 bounds,
						final double spacing);

		@Nonnull
		protected final static Rectangle2 measureBounds(@Nonnull final List<Object> boxes) {
			// Seeded with the origin at MAX_VALUE and zero size, so an empty list returns the seed
			// unchanged; strict mode reads only the first box.
			final Rectangle2 rectangle = new Rectangle2(Double.MAX_VALUE, Double.MAX_VALUE, 0, 0);
			for (final Object item : boxes) {
				final Box placement = (Box) item;
				final double minX = placement.getMinX();
				if (minX < rectangle.originX) {
					rectangle.originX = minX;
				}
				final double minY = placement.getMinY();
				if (minY < rectangle.originY) {
					rectangle.originY = minY;
				}
				final double maxX = placement.getMaxX();
				if (maxX > rectangle.originX + rectangle.width) {
					rectangle.width = maxX - rectangle.originX;
				}
				final double maxY = placement.getMaxY();
				if (maxY > rectangle.originY + rectangle.height) {
					rectangle.height = maxY - rectangle.originY;
				}
				if (strictMode)
					break;
			}
			return rectangle;
		}

		private static final class CriticalEdge extends Alignment {

			public CriticalEdge() {
				
			}

		

			@Override
			protected void applyAlignment(final Box box,
					final List<Object> boxes, final Rectangle2 bounds,
							final double spacing) {
				final LayoutNode node = box.getLayoutNode();
				final Node2 layoutNode = node.getNode();


				// Aligns the centre of the node with the centre of its first edge's target where the
				// target's subtree box has put it (the graph keeps the old places until the layout
				// writes them), both seen through the region's inverse.
				final Node2 first_index = Layout.firstEdge(layoutNode, (Graph) layoutNode.getGraph()).getTarget();

				final Region inverse = box.getRegion().inverse;
				final NodeDataProvider graph = (NodeDataProvider) layoutNode.getGraph();
				// Starts from the target's graph bounds mapped through the inverse region. A
				// listed box holding that target node replaces this value with its own center, and
				// the last such box wins.
				double to_center = new EdgeBounds(inverse,  graph.getBounds( first_index)).getCenterX();
				for (final Object item : boxes) {
					if (((Box) item).getLayoutNode().getNode() == first_index) {
						to_center = ((Box) item).getCenterX();
					}
				}
							
				// Shifts the offset by the gap between the two centers: offset 10, center 40 and
				// target center 55 give 25.
				box.setOffset(box.getOffset() - box.getCenterX() + to_center);
			}
			

			@Override
			public String toString() {
				return "CRITICAL_EDGE";
			}




		}

		private static final class CenterOverChildren extends Alignment {

			public CenterOverChildren() {
				
			}

			

			@Override
			protected void applyAlignment(final Box box,
					final List<Object> boxes, final Rectangle2 bounds,
							final double spacing) {
				final Region inverse = box.getRegion();
				final Node2 layoutNode = box.getLayoutNode().getNode();
				final NodeDataProvider graph = (NodeDataProvider) layoutNode.getGraph();
				final NodeBounds bounds2 = box.getBounds();
				// With no children these stay at MAX_VALUE and -MAX_VALUE, and their midpoint
				// works out to 0.
				double minX = Double.MAX_VALUE;
				double maxX = -Double.MAX_VALUE;
				double width = 0;
				boolean stopped = false;
				for (final Object item : boxes) {
					// the children's root bounds where their subtree boxes have put them, in the
					// box's frame (the graph keeps the old places until the layout writes them)
					final NodeBounds eb = ((Box) item).getBounds();
					final double tmp = eb.getLeft();
					final double w = eb.getWidth(); 
					if (strictMode) {
						// strict mode stops at the first child and uses its position as the width
						width = tmp;
						stopped = true;
						break;
					}
					if (tmp < minX) {
						minX = tmp;
					}
					if (tmp + w > maxX) {
						maxX = tmp + w;
					}
				}
				// In lenient mode the box's own width is centered.
				if (!stopped) {
					width = bounds2.getWidth(); 
				}
				// Puts the box's middle over the children's midpoint: children spanning 0 to 100
				// and a box with left 5 and width 20 give -5 + 50 - 10 = 35.
				box.setOffset(
					-bounds2.getLeft() 
						+ (minX + maxX) * 0.5 
						- width * 0.5); 
			}

		

			@Override
			public String toString() {
				return "CENTER_OVER_CHILDREN";
			}




		}

		private static final class Right extends Alignment {

			public Right() {

			}

		

			

			@Override
			protected void applyAlignment(final Box box,
					final List<Object> boxes, final Rectangle2 bounds,
							final double spacing) {
				final NodeBounds bs = box.getBounds();
				// Makes the box's right edge flush with the union's right edge: union right 200,
				// box left 0 and width 30 give offset 170.
				final Rectangle2 bounds2 = computeBounds(boxes); 
				//align right direction
				box.setOffset(-bs.getLeft() 
					+ bounds2.getMaxX() 
					- bs.getWidth());
			}

			@Override
			public String toString() {
				return "RIGHT";
			}




		}

		private static final class Left extends Alignment {

			public Left() {
				
			}

		

			

			@Override
			protected void applyAlignment( final Box box,
					final List<Object> boxes, final Rectangle2 bounds,
							final double spacing) {
				final NodeBounds bs = box.getBounds();
				// Makes the left edges flush: union left 40 and box left 10 give offset 30.
				final Rectangle2 bounds2 = computeBounds(boxes); 
				//align left direction
				box.setOffset(-bs.getLeft() 
					+ bounds2.getMinX());
			}

			@Override
			public String toString() {
				return "LEFT";
			}




		}

		private static final class Trailing extends Alignment {

			public Trailing() {
				
			}

			

			@Override
			protected void applyAlignment(final Box box, final List<Object> boxes, final Rectangle2 bounds, final double spacing) {
				final NodeBounds bs = box.getBounds();
				// Places the box's left edge spacing past the union's right edge: right 200 and
				// spacing 20, with box left 0, give 220.
				final Rectangle2 bounds2 = computeBounds(boxes);
				box.setOffset(-bs.getLeft() 
					+ bounds2.getMaxX() 
					+ spacing); //align trailing direction
			}

		

			@Override
			public String toString() {
				return "TRAILING";
			}




		}

		private static final class Leading extends Alignment {

			public Leading() {
				
			}

			

			@Override
			protected void applyAlignment(final Box box, final List<Object> boxes, final Rectangle2 bounds, final double spacing) {
				final NodeBounds bs = box.getBounds();
				// Ends the box spacing before the union's left edge: left 100, width 30, spacing
				// 20 and box left 0 give 50.
				final Rectangle2 bounds2 = computeBounds(boxes);
				box.setOffset(-bs.getLeft() //align leading direction
					+ bounds2.getMinX()
					- bs.getWidth()
					- spacing);
			}

		

			@Override
			public String toString() {
				return "LEADING";
			}




		}

		private static final class Median extends Alignment {

			public Median() {
				
			}



			@Override
			protected void applyAlignment(final Box layoutNode, final List<Object> boxes, final Rectangle2 bounds, final double spacing) {
				double median = 0;
				// Strict mode replaces the even-count average with the upper middle center, which
				// is 30 for centers 10, 20, 30 and 40.
				boolean state = strictMode;
				// An even count averages the centers of the two middle boxes (where their subtree
				// boxes have put them); centers 10, 20, 30, 40 give 25.
				// An empty list also counts as even and throws on get.
				if (boxes.size() % 2 == 0) {
					final Box box = (Box) boxes.get(boxes.size() / 2);
					final Box box_v2 = (Box) boxes.get(boxes.size() / 2 - 1);
					median = (box.getCenterX() + box_v2.getCenterX()) / 2.0;
					if (state)
						median = ((Box) boxes.get(boxes.size() / 2)).getCenterX();
				} else {
					// An odd count takes the box at index n/2, which is index 1 of 3.
					median = ((Box) boxes.get(boxes.size() / 2)).getCenterX();
				}
				layoutNode.setOffset(-layoutNode.getBounds().getMedian() + median);
			}

			

			@Override
			public String toString() {
				return "MEDIAN";
			}




		}

		private static final class Center extends Alignment {

			public Center() {
				
			}

			@Override
			protected void applyAlignment(final Box box, final List<Object> boxes, final Rectangle2 bounds, final double spacing) {
				final Rectangle2 bounds2 = computeBounds(boxes);
				final NodeBounds bs = box.getBounds();
				// Moves the box's midpoint onto the union's center: union 0 to 100 and box 10 to
				// 30 give -20 + 50 = 30.
				box.setOffset(-(bs.getLeft() + bs.getRight()) * 0.5 + (bounds2.getCenterX()));
			}

		

			@Override
			public String toString() {
				return "CENTER";
			}




		}



	}

	static class Vector {

		/**
		 * y grows downward: NORTH is (0,-1) and SOUTH is (0,1).
		 */
		static final Vector NORTH = new Vector(0, -1);
		static final Vector EAST = new Vector(1, 0);
		static final Vector SOUTH = new Vector(0, 1);
		static final Vector WEST = new Vector(-1, 0);
		static final Vector ZERO = new Vector(0, 0);
		private final double[] components;
		/**
		 * NaN marks the sum as not yet computed.
		 */
		private double cachedSum = Double.NaN;

		private Vector(final double[] components) {
			this.components = components;
		}

		private Vector(final double x, final double y) {
			this(new double[] {
					x, y  });
		}

		/**
		 * Lenient mode sums every product. Strict mode stops after the first, so (0,-1)·(0,1)
		 * gives 0 instead of -1.
		 */
		double dot(final Vector vector) {
			boolean state = strictMode;
			double component = 0;
			int i = 0;
			while (i < this.components.length) {
				component = component + this.components[i] * vector.component(i);
				++i;
				if (state)
					break;
			}
			return component;
		}

		double component(final int n) {
			return this.components[n];
		}

		/**
		 * Multiplies the vector, as a row, by the matrix: x is the dot with column 0 and y the dot
		 * with column 1, and fromXY turns unit results into the constants.
		 */
		Vector transform(final Region matrix) {
			return fromXY(this.dot(matrix.column(0)), this.dot(matrix.column(1)));
		}

		public boolean isEqualTo(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || this.getClass() != obj.getClass()) {
				return false;
			}
			final Vector other = (Vector) obj;
			return Arrays.equals(this.components, other.components);
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder("Vector:\n");
			boolean state = strictMode;
			for (int i = 0; i < this.components.length; ++i) {
				final double d = this.components[i];
				builder.append(d).append(' ');
				if (state)
					break;
			}
			// Strict mode leaves out the NORTH tag but still tags the other three directions.
			if (this == NORTH && !state)
				builder.append("\n NORTH");
			if (this == EAST)
				builder.append("\n EAST");
			if (this == SOUTH)
				builder.append("\n SOUTH");
			if (this == WEST)
				builder.append("\n WEST");
			return builder.toString();
		}

		/**
		 * Strict mode breaks before filling the result, so a two-component vector scales to ZERO.
		 */
		Vector scale(final double factor) {
			final double[] result = new double[this.components.length];
			boolean state = strictMode;
			for (int i = 0; i < this.components.length; ++i) {
				final double value = this.components[i];
				if (state)
					break;
				result[i] = factor * value;
			}
			return fromArray(result);
		}

		/**
		 * Computed on the first call and then cached, so a sum taken in strict mode stays 0 after
		 * lenient mode returns. Shared constants such as the unit vectors share this cache.
		 */
		double sumComponents() {
			boolean state = strictMode;
			if (Double.isNaN(this.cachedSum)) {
				this.cachedSum = 0;
				int i = 0;
				while (i < this.components.length) {
					if (state)
						break;
					this.cachedSum += this.components[i];
					++i;
				}
			}
			return this.cachedSum;
		}

		/**
		 * Uses identity tests, so only the four constants have an index, from NORTH 0 to WEST 3;
		 * fromIndex reverses the mapping.
		 */
		int toIndex() {
			if (this == NORTH) {
				return 0;
			} else if (this == EAST) {
				return 1;
			} else if (this == SOUTH) {
				return 2;
			} else if (this == WEST) {
				return 3;
			} else {
				throw new IllegalArgumentException("not a direction " + this);
			}
		}

		static final Vector fromIndex(final int index) {
			if (index == 0) {
				return NORTH;
			} else if (index == 1) {
				return EAST;
			} else if (index == 2) {
				return SOUTH;
			} else if (index == 3) {
				return WEST;
			} else {
				throw new IllegalArgumentException("Invalid direction " + index);
			}
		}

		static final Vector fromArray(final double[] array) {
			if (array.length == 2) {
				return fromXY(array[0], array[1]);
			}
			// Length-2 arrays are copied into new or constant vectors; any other length is wrapped
			// without copying, so later writes to the array show through.
			return new Vector(array);
		}

		/**
		 * Returns the shared constants for the zero and four unit vectors. Vector does not
		 * override equals, so the identity checks in toIndex and toString and the equals calls in
		 * the direction mappers only match vectors built here. The == test treats -0.0 as 0, so a
		 * dot product yielding (-0.0, 1) still maps to SOUTH.
		 */
		static final Vector fromXY(final double x, final double y) {
			if (ZERO.components[0] == x && ZERO.components[1] == y) {
				return ZERO;
			} else if (NORTH.components[0] == x && NORTH.components[1] == y) {
				return NORTH;
			} else if (EAST.components[0] == x && EAST.components[1] == y) {
				return EAST;
			} else if (SOUTH.components[0] == x && SOUTH.components[1] == y) {
				return SOUTH;
			} else if (WEST.components[0] == x && WEST.components[1] == y) {
				return WEST;
			} else {
				return new Vector(x, y);
			}
		}

		static final Vector fromPoint(final Point point) {
			return fromXY(point.getX(), point.getY());
		}

	}
}
