/*
 * Places one tree node and its child subtrees, then records routing bounds for its outgoing edges
 * and ports for its incoming side. placeNode does the work in order: it moves the node's box,
 * lines up the child subtrees left to right on a shared vertical border, and aligns the node over
 * them. It then gives each out-edge a routing bound and widens the node's extent over the first
 * and last subtree. When reversed is set and channelSpacing is positive, countExceedingEdges and
 * exceedsChannelWidth split the edges into two groups of separate vertical channels. Strict mode
 * is read from AbstractLayouter on each call and cuts many steps short after the first child or
 * edge.
 */
package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Extent;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.layout.EdgeLabel;

import javax.annotation.Nonnull;

public class TreeEdgeRouter2 extends AbstractLayouter {

	/**
	 * Returns its argument unchanged, so each `throw rethrow2(e)` rethrows the caught exception as
	 * it is.
	 */
	private static IllegalArgumentException rethrow2(IllegalArgumentException e2) {
		return e2;
	}

	/**
	 * Used to align the node over its subtrees unless the critical-edge alignment is final;
	 * setRootAlignment keeps it non-null.
	 */
	private Alignment rootAlignment;

	/**
	 * Fraction of a child subtree's height where the elbow point sits; only values in [0, 1] take
	 * effect (see isRatioValid), so the -1 set by the constructor turns the ratio offset off.
	 */
	private double ratio;

	/**
	 * Vertical gap between edge channels; a positive value together with reversed turns on
	 * separate channels per edge in placeNode.
	 */
	private double channelSpacing;

	/**
	 * When set, placeNode shifts the node's box by an extra spacing and allows separate edge
	 * channels.
	 */
	private boolean reversed;

	// the distance between the node and its children; the spacing where it is negative
	private double layerSpacing = -1;

	/**
	 * Uses the identity region and TRAILING root alignment.
	 */
	public TreeEdgeRouter2() {
		this(Region.IDENTITY);
	}

	public TreeEdgeRouter2(@Nonnull Region region) {
		this(region, Alignment.TRAILING);
	}

	public TreeEdgeRouter2(@Nonnull Region region, @Nonnull Alignment rootAlignment) {
		super(region);
		setRootAlignment(rootAlignment);
		// Starts outside [0, 1], so no elbow offset is applied until setRatio stores a value in
		// range.
		ratio = -1;
	}

	public double getChannelSpacing() {
		return channelSpacing;
	}

	public void setChannelSpacing(double channelSpacing) {
		try {
			// Zero is accepted; it keeps all edges on the shared coupling port because the channel
			// test needs a positive value.
			if (channelSpacing < 0)
				throw new IllegalArgumentException("Minimum channel segment distance must not be negative.");
		} catch (IllegalArgumentException e1) {
			throw rethrow2(e1);
		}
		this.channelSpacing = channelSpacing;
	}

	@Nonnull
	public Alignment getRootAlignment() {
		return rootAlignment;
	}

	public void setRootAlignment(@Nonnull Alignment rootAlignment) {
		try {
			if (rootAlignment == null)
				throw new IllegalArgumentException("Root alignment must not be null!");
		} catch (IllegalArgumentException e1) {
			throw rethrow2(e1);
		}

		this.rootAlignment = rootAlignment;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		// No range check; a value outside [0, 1] is stored and simply disables the elbow offset.
		this.ratio = ratio;
	}

	@Nonnull
	@Override
	protected Direction directionOf(@Nonnull Node2 node) {
		// Every node is connected from the north, whatever the node.
		return Direction.NORTH;
	}

	/** The distance between the node and its children (a negative value takes the spacing). */
	void setLayerSpacing(double layerSpacing) {
		this.layerSpacing = layerSpacing;
	}

	public boolean isReversed() {
		return reversed;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	@Nonnull
	@Override
	protected Box placeNode(@Nonnull Node2 node, @Nonnull Direction connection) {
		// Read once so every branch of this placement sees the same mode.
		final boolean strict = AbstractLayouter.isStrictMode();
		final Box target = createSecondaryPlacement(node);
		try {
			// A node of size zero takes the leaf path: only its ports are assigned and its box is
			// returned unmoved.
			if (node.getSize() == 0) {
				// leaf
				assignPorts(node, connection, target);
				return target;
			}
		} catch (IllegalArgumentException e1) {
			throw rethrow2(e1);
		}

		// Set only in the strict channel case; it keeps the channel start in edgeBorder instead of
		// resetting it to 0.
		boolean elbowRatioApplied = false;
		placeY: {
			try {
				// Outside strict mode the reversed shift is followed by the plain shift below; in
				// strict mode only the reversed shift runs.
				if (reversed) {
					target.moveBelow(new Extent(-target.getHeight() - spacing), 0.0);
					if (strict)
						break placeY;
				}
			} catch (IllegalArgumentException e3) {
				try {
					throw rethrow2(e3);
				} catch (IllegalArgumentException e2) {
					throw rethrow2(e2);
				}
			}
			try {
				target.moveBelow(new Extent(-target.getHeight()), 0.0);
			} catch (IllegalArgumentException e2) {
				throw rethrow2(e2);
			}
		}

		// compute offset for the elbow point from the ratio parameter
		double offset = 0;
		// Example: a child box with top 10, minY 0, height 40 and ratio 0.5 gives |10 + 20 - 0| =
		// 30.
		if (isRatioValid()) {
			for (final NodeIterator iter = node.primaryCursorView(); iter.hasNext();) {
				final Node2 src = iter.current2();
				final Box srcBox = new Box(transform, (Layout.LayoutNode) primaryData.read(src));
				// Keeps the largest distance between a child's ratio point and its subtree's top. In
				// strict mode only the first child is measured.
				offset = Math.max(offset,
						Math.abs(srcBox.getTop() + ratio * srcBox.getHeight() - srcBox.getMinY()));
				iter.advance();
				// further children are only measured outside strict mode
				if (strict)
					break;
			}
		}

		// Unbounded horizontally; its vertical value is the elbow offset plus layerSpacing, or
		// plus spacing when layerSpacing is negative, e.g. 30 + 20 = 50 with spacing 20.
		final Extent edgeBorder = new Extent(-Double.MAX_VALUE, Double.MAX_VALUE, offset
				+ (layerSpacing >= 0 ? layerSpacing : spacing));
		Box first = null;
		Box last = null;
		Extent derivative = null;
		boolean interrupted = false;

		// place and attach all subtrees
		for (final EdgeIterator iter = node.outEdges(null); iter.hasNext();) {
			Edge edge2 = iter.currentEdge();
			final Box subtree = createPrimaryPlacement(edge2.getTargetNode());
			try {
				// In strict mode the loop stops at the first edge, and first, last and the
				// derived extent stay null.
				if (strict && first != null) {
					interrupted = true;
					break;
				}
				if (first == null) {
					first = subtree;
				}
			} catch (IllegalArgumentException e1) {
				throw rethrow2(e1);
			}
			last = subtree;

			// Recomputed for each subtree with the same formula as above but without the absolute
			// value, so each subtree's ratio point lands on edgeBorder.
			offset = 0;
			if (isRatioValid()) {
				offset = subtree.getTop() - subtree.getMinY() + subtree.getHeight() * ratio;
			}

			// align subtrees to each other
			subtree.moveBelow(edgeBorder, -offset);

			// The first subtree's right side becomes the running boundary; each later subtree is
			// placed spacing right of it and widens it.
			if (derivative == null) {
				// Seeding with minX minus spacing makes the first moveLeftTo target the subtree's
				// own minX.
				derivative = new Extent(subtree.getMinX() - spacing);
			}
			final Extent middle = derivative.copy(false, false);
			subtree.moveLeftTo(middle.max() + spacing);
			derivative.set(-Double.MAX_VALUE, Double.MAX_VALUE, subtree.getMaxX());

			subtree.prepare();

			iter.advance();
		}

		// align the root node with the subtree boundaries
		final Box normalized;
		// The first subtree's box stands in for the target here, and no root alignment runs.
		if (interrupted) {
			normalized = first;
		} else {
			try {
				boolean aligned = false;
				if (Layout.isCritical(node, graph)) {
					Alignment.CRITICAL_EDGE.align(target, placements, spacing);
					// The critical-edge alignment is final outside strict mode (as in the layered
					// placer); in strict mode the root alignment is applied on top of it.
					aligned = !strict;
				}
				if (!aligned) {
					rootAlignment.alignOrSnap(target, placements, spacing, isFlipped(), graph);
				}
			} catch (IllegalArgumentException e1) {
				throw rethrow2(e1);
			}
			normalized = target;
		}

		normalized.prepare();

		// assign port coordinates
		{
			int biDirectional;
			try {
				// Channels are separate only when channelSpacing is positive and the layout is
				// reversed.
				biDirectional = channelSpacing > 0 && reversed ? 1 : 0;
			} catch (IllegalArgumentException e1) {
				try {
					throw rethrow2(e1);
				} catch (IllegalArgumentException e) {
					throw rethrow2(e);
				}
			}

			int edgeSeq = 0;
			int otherSeq = 0;
			int exceeding = countExceedingEdges(node);
			// Edges whose port does not lie right of their subtree's center.
			int other = node.getSize() - exceeding;

			double startY;
			if (biDirectional != 0) {
				// Example: 3 other edges, 2 exceeding, channelSpacing 10 gives startY = -(3 - 1) *
				// 10 = -20; the box moves to end at -20 and the border follows.
				startY = Math.max(other, exceeding) - 1;
				try {
					startY = -startY * channelSpacing;
					target.moveBelow(new Extent(startY - target.getHeight()), 0.0);
					target.prepare();
					edgeBorder.set(-Double.MAX_VALUE, Double.MAX_VALUE, startY);
					if (strict)
						elbowRatioApplied = true;
				} catch (IllegalArgumentException e) {
					throw rethrow2(e);
				}
			}
			// Outside strict channel mode the border returns to 0, so startY below is 0 and the
			// channel start computed above is not used for the bounds.
			if (!elbowRatioApplied) {
				edgeBorder.set(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
			}
			startY = edgeBorder.max();

			// port shared by the edges that do not get their own channel
			RoutingBoundList.RoutingBound couplingPort;
			// In strict reversed mode the shared port sits on the border; otherwise it sits at the
			// node box's vertical center.
			project: {
				if (reversed) {
					couplingPort = new RoutingBoundList.RoutingBound(
							new Point(0, edgeBorder.max()));
					if (strict)
						break project;
				}
				couplingPort = new RoutingBoundList.RoutingBound(new Point(0,
						target.getCenterY()));
			}

			boolean attach = true;
			for (final EdgeIterator nodeEdges = node.outEdges(null); nodeEdges.hasNext();) {
				Edge edge2 = nodeEdges.currentEdge();
				final Box subtree = createPrimaryPlacement(edge2.getTargetNode());
				final RoutingBoundList.TargetBound edgeBounds = createEdgeRouter(edge2, subtree);
				// createEdgeRouter has already run for this edge; in strict mode only the first
				// out-edge receives a bound, and reaching a later one stops the loop and skips
				// adding the placements.
				if (strict && nodeEdges.current() != node.firstOutEdge()) {
					attach = false;
					break;
				}
				if (biDirectional != 0) {
					if (exceedsChannelWidth(edge2)) {
						// Example with startY 0 and spacing 10: exceeding edges take 0, 10, ... in
						// order, while the 3 other edges take (3 - 1) * 10 = 20, then 10, then 0.
						edgeBounds.addBound(new RoutingBoundList.RoutingBound(new Point(0, startY
								+ edgeSeq++ * channelSpacing)));
					} else {
						otherSeq++;
						edgeBounds.addBound(new RoutingBoundList.RoutingBound(new Point(0, startY
								+ (other - otherSeq) * channelSpacing)));
					}
				} else {
					edgeBounds.addBound(couplingPort);
				}
				edgeBounds.moveToMaxX(1);
				edgeBounds.moveToMinX(0);
				edgeBounds.finish();
				nodeEdges.advance();
			}

			if (attach) {
				// Reached only when the edge loop visited every edge.
				target.addAll(placements);
			}
		}

		// widen the target extent to cover the first and last subtree
		if (first != null) {
			// Example: target spanning 0 to 40, first center 10, last center 100 gives the extent
			// 0 to 100 at the first subtree's top.
			double left = Math.min(target.getMinX(), first.getCenterX());
			double right = Math.max(target.getMaxX(), last.getCenterX());
			double top = first.getTop();
			target.setBounds(new Extent(left, right, top));
		}

		assignPorts(node, connection, target);
		return target;
	}

	private boolean exceedsChannelWidth(Edge edge2) {
		final Box subtree = createPrimaryPlacement(edge2.getTargetNode());
		// Compares the x of the edge's transformed bounds with the center x of the target
		// subtree's box.
		double edgeWidth = getTransformedBounds(edge2).getX();
		try {
			// An edge exceeds when its port lies right of the center of the target subtree's root.
			return edgeWidth > subtree.getCenterX();
		} catch (IllegalArgumentException e) {
			throw rethrow2(e);
		}
	}

	private int countExceedingEdges(Node2 node) {
		int exceeding = 0;
		// In strict mode only the first edge is tested, so the result is 0 or 1.
		final boolean strict = AbstractLayouter.isStrictMode();
		// Outside strict mode every out-edge is tested, and each one that exceeds adds one.
		EdgeIterator edgeIterator = node.outEdges(null);
		for (;;) {
			if (edgeIterator.hasNext()) {
				Edge edge2 = edgeIterator.currentEdge();
				boolean test;
				try {
					test = exceedsChannelWidth(edge2);
					if (strict)
						return test ? 1 : 0;
					if (test) {
						exceeding += 1;
					}
					edgeIterator.advance();
					if (!strict)
						continue;
				} catch (IllegalArgumentException e) {
					throw rethrow2(e);
				}
			}
			break;
		}
		return exceeding;
	}

	private boolean isRatioValid() {
		try {
			// Both ends are inclusive, so 0 and 1 are valid.
			return (ratio >= 0 && ratio <= 1);
		} catch (IllegalArgumentException e1) {
			try {
				throw rethrow2(e1);
			} catch (IllegalArgumentException e) {
				throw rethrow2(e);
			}
		}
	}

	private void assignPorts(Node2 node, Direction inSide, Box target) {
		final boolean strict = AbstractLayouter.isStrictMode();
		try {
			// Nodes without a second head get no port bounds and their box is not prepared here.
			if (node.getSecondHead() == null)
				return;
		} catch (IllegalArgumentException e1) {
			throw rethrow2(e1);
		}
		// The label side picks the inner case; each inner case adjusts the coupling bounds
		// differently.
		final EdgeLabel labelSide = findDirection(node);

		final RoutingBoundList.PairBounds couplingBounds =
				createNodeRouter(node, target);
		try {
			// outside strict mode each case falls through into the next one
			switch (inSide) {
			case NORTH:
				switch (labelSide.getSide()) {
				default:
					// In strict mode a label side other than EAST, SOUTH or WEST adds nothing
					// before moveToMaxX.
					if (strict)
						break;
				case EAST:
					couplingBounds.moveToMaxXScaled(0, true);
					if (strict)
						break;
				case SOUTH:
					couplingBounds.moveToMinYScaled(0, true);
					couplingBounds.alignToMinYScaled(0, true);
					if (strict)
						break;
				case WEST:
					couplingBounds.alignToMinYScaled(0, true);
				}
				couplingBounds.moveToMaxX(1);
				if (strict)
					break;

			case EAST:
				switch (labelSide.getSide()) {
				default:
					couplingBounds.moveToMinXScaled(1, true);
					if (strict)
						break;
				case EAST:
					couplingBounds.moveToMaxXScaled(0, true);
					couplingBounds.moveToMinXScaled(1, true);
					if (strict)
						break;
				case SOUTH:
					couplingBounds.moveToMinYScaled(0, true);
					couplingBounds.alignToMinYScaled(0, true);
					couplingBounds.moveToMinXScaled(1, true);
					if (strict)
						break;
				case WEST:
					couplingBounds.alignToMinYScaled(0, true);
					couplingBounds.moveToMinXScaled(1, true);
				}
				couplingBounds.moveToMinX(1);
				if (strict)
					break;

			case SOUTH:
				switch (labelSide.getSide()) {
				case NORTH:
					couplingBounds.moveToMinXScaled(0, true);
					couplingBounds.alignToMinYScaled(1, true);
					if (strict)
						break;
				case EAST:
					couplingBounds.moveToMaxXScaled(0, true);
					couplingBounds.moveToMinXScaled(0, true);
					couplingBounds.alignToMinYScaled(1, true);
					if (strict)
						break;
				case SOUTH:
					couplingBounds.moveToMinYScaled(0, true);
					couplingBounds.alignToMinYScaled(1, true);
					if (strict)
						break;
				default:
					couplingBounds.alignToMinYScaled(1, true);
				}
				couplingBounds.moveToMaxY(1);
				if (strict)
					break;

			case WEST:
				switch (labelSide.getSide()) {
				case NORTH:
					couplingBounds.moveToMinXScaled(0, true);
					if (strict)
						break;
				case EAST:
					couplingBounds.moveToMaxXScaled(0, true);
					couplingBounds.moveToMinXScaled(1, true);
					if (strict)
						break;
				case SOUTH:
					couplingBounds.moveToMinYScaled(0, true);
				}
				couplingBounds.moveToMinY(1);
				break;

			default:
				break;
			}
		} catch (IllegalArgumentException e1) {
			throw rethrow2(e1);
		}

		// Runs for every node that passed the second-head check, even when no case changed the
		// bounds.
		target.prepare();
	}
}
