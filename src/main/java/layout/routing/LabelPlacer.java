/*
 * Reserves space for labels and port segments around each node by writing into per-side Extent
 * records of its NodeInfo2 state. placeLabels picks the nodes to handle and calls placeNodeLabels
 * for each. That method moves the node's bounds to the origin and reserves label rectangles read
 * from the graph and from the context. It then walks the node's NodePlacement entries in slot
 * order, placing each box and growing the side extents, and finally restores the node's location.
 * clampLabelPosition keeps a box within the gap left by an extent minus padding, and placePort
 * writes one rectangle into all four sides.
 */
package layout.routing;

import app.graph2.Extent;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Shape2;
import app.graph2.Sorting;
import app.layout.ContextConfig;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.layout.PathKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

class LabelPlacer {

    /**
     * Source of node labels through getNodeLabels and of the OrthogonalEdgeRouter whose bend
     * support decides the extra segment offset.
     */
    private final LayoutOptions2 context;

    /**
     * Minimum padding between a placed box and the opposing extent; clampLabelPosition receives
     * the larger of this and the placement's own position value.
     */
    private double offset = DEFAULT_WEIGHT;

    private static final double DEFAULT_WEIGHT = 1.0;

    public LabelPlacer(final LayoutOptions2 context) {
        this.context = context;
    }

    // =============================================================
    // interface

    public double getOffset() {
        return offset;
    }

    public void setOffset(final double offset) {
        this.offset = offset;
    }

    public void placeLabels(final Graph graph, final Lookup table, final byte direction, final boolean includePortLabels) {
        for (final NodeIterator nodeIt = graph.nodes(); nodeIt.hasMore(); nodeIt.advance()) {
            final Node2 node = nodeIt.current2();
            final NodeInfo2 state = table.stateOf(node);
            final NodeParent parent = state.getBounds();

            final ArrayList allLayouts = context.getNodeLabels(node);

            // Because && binds tighter than ||, a node is handled in three cases: its label list
            // is non-empty; its bounds parent exists and its consider mode equals direction; or it
            // has no parent and includePortLabels is set.
            if (allLayouts != null && !allLayouts.isEmpty() ||
                    (parent != null) &&
                            (byte) parent.getConsiderMode().getValue() == direction || (parent == null) &&
                            includePortLabels) {
                placeNodeLabels(graph, node, table);
            }

        }
    }

    public void placeNodeLabels(final Graph graph, final Node2 handle, final Lookup table) {
        final NodeInfo2 nodeInfo = table.stateOf(handle);
        // Only nodes whose placement value equals LayoutFlags.NORMAL are processed; any other
        // placement leaves bounds and extents untouched.
        final boolean port = ((byte) nodeInfo.getPlacement().getValue() == (byte) LayoutFlags.NORMAL.getValue());
        if (!port) {
            return;
        }
        final NodeBounds bounds = graph.getNodeBounds(handle);
        final double x = bounds.getX();
        final double y = bounds.getY();
        final double height = bounds.getHeight();
        // offX holds half the height and is added to y values, while offY holds half the width and
        // is added to x values. Together they turn center-relative coordinates into origin-based
        // ones: with width 40 and height 20, a label at (-5, -15) maps to (15, -5).
        final double offX = height * 0.5;
        final double offY = bounds.getWidth() * 0.5;
        // Moving the node to (0, 0) makes every extent written below node-local. The saved x and y
        // are put back at the end, so any new early exit after this point must restore them too.
        bounds.setLocation(0, 0);
        // Each rectangle read for this node is reserved on all four sides after shifting it from
        // center-relative coordinates.
        ContextConfig[] labelPointsR = getBends(graph, handle);
        if (labelPointsR != null && labelPointsR.length > 0) {
            for (int i = 0; i < labelPointsR.length; i++) {
                final ContextConfig res = labelPointsR[i];
                placePort(nodeInfo, bounds, res.getX() + offY, res.getY() + offX, res.getWidth(),
                        res.getHeight(), true);
            }
        }

        final ArrayList portLabels = context.getNodeLabels(handle);

        if (portLabels != null) {
            placePortLabels(nodeInfo, bounds, portLabels, table);
        }
        final ArrayList ports = LayoutOptions2.getNodeEdges(handle, graph);
        if (ports != null && !ports.isEmpty()) {
            // Ascending slot position lets the loop see where a run of equal positions ends by
            // comparing each entry with the previously accepted one.
            Sorting.sortListWith(ports, new PositionComparator());

            final OrthogonalEdgeRouter router = context.getRouter();
            NodePlacement pred = null;
            for (final Iterator it = ports.iterator(); it.hasNext();) {
                final NodePlacement p = (NodePlacement) it.next();
                final NodePlacement.Slot next = p.getSlot();

                // A thin two-unit segment for the previous entry is written only when the slot
                // position changes, so a run of equal positions yields one segment, from its last
                // entry. For positions 5, 5, 8, the segments belong to the second 5-entry and,
                // after the loop, to the 8-entry.
                if (pred != null && pred.getSlot().getPosition() != next.getPosition()) {
                    final Extent extent = pred.getSlot().isOnRight() ? nodeInfo.getSideInfoWith(
                            0, bounds) : nodeInfo.getSideInfoWith(2, bounds);
                    final double y0 = pred.getShift() + offX;
                    final double x0 = pred.getSlot().getPosition() + offY;
                    final boolean isTopmost = router.hasBendSupport() && router.belongsToEdge(Anchor
                            .findTopmost(pred.getNode(), table));
                    // When the router supports bends and the entry's topmost node belongs to one
                    // of its edges, the segment is pushed out by 15 plus half the entry's extent;
                    // otherwise it sits at the stored shift.
                    final double segmentOffset = isTopmost ? 15 + pred.getExtent() * 0.5 : 0;

                    if (pred.getSlot().isOnRight()) {
                        extent.setVertical(x0 - 1, x0 + 1, y0 - segmentOffset);
                    } else {
                        extent.setHorizontal(x0 - 1, x0 + 1, y0 + segmentOffset);
                    }

                }

                // Here x0 is the box width, not an x coordinate.
                final double x0 = p.getBox().getWidth();
                final double y0;
                // A positive bottom offset sets the start from the slot minus that offset;
                // otherwise the top offset and width are used. For example, position 10, offY 20
                // and bottom offset 4 give 26, while no bottom offset, top offset 3 and width 8
                // give 25.
                if (p.getBottomOffset() > 0) {
                    y0 = next.getPosition() + offY - p.getBottomOffset();
                } else {
                    y0 = next.getPosition() + offY + p.getTopOffset() - x0;
                }
                // This is false for a zero, negative or NaN width, so such boxes are skipped and
                // never become pred.
                if (y0 < y0 + x0) {
                    final Shape2 shape = p.getBox().getShape();
                    final double position = y0 + x0 * 0.5;
                    // The box is first placed at depth 0 so that clampLabelPosition measures its
                    // envelopes from a known anchor before the real shift is applied.
                    shape.setPosition(position, 0);
                    final boolean isBottom = next.isOnRight();
                    final EdgeType cInfo = ((NodeInfo) nodeInfo).getGroup();
                    // The preferred depth lies just outside the node. When isBottom holds, it sits
                    // above the node by the group's top margin plus half the extent; otherwise it
                    // sits below the height by the bottom margin plus half the extent.
                    final double placementSize = isBottom ? (-cInfo.top - p
                            .getExtent() * 0.5) : (height + cInfo.bottom + p
                            .getExtent() * 0.5);

                    final Extent topInfo = nodeInfo.getSideInfoWith(0,
                            bounds);
                    final Extent bottomInfo = nodeInfo.getSideInfoWith(2,
                            bounds);

                    // The clamp tests the box against the extent on the side it is placed on, so
                    // an earlier box or reserved segment limits how far it may move.
                    double shift = clampLabelPosition(shape, isBottom ? topInfo : bottomInfo, Math
                            .max(offset, p.getPosition()), placementSize, isBottom);
                    shape.setPosition(position, shift);

                    // The shift is stored relative to the node center by subtracting half the
                    // height, matching the segment code, which adds offX back.
                    p.setShift(shift - offX);

                    // Each of the four side extents absorbs the matching envelope of the placed
                    // box, so later entries in the loop see that space as occupied.
                    topInfo.union(EnvelopeCalculator.topEnvelope(shape));
                    bottomInfo.expandTo(EnvelopeCalculator.bottomEnvelope(shape));
                    nodeInfo.getSideInfoWith(3, bounds).union(EnvelopeCalculator
                            .rightEnvelope(shape));
                    nodeInfo.getSideInfoWith(1, bounds).expandTo(EnvelopeCalculator
                            .leftEnvelope(shape));

                    pred = p;
                }
            }
            // Closes the last run, whose segment the loop never writes because no later entry has
            // a different position.
            if (pred != null) {
                final NodePlacement.Slot thisSlot = pred.getSlot();
                final double position = thisSlot.getPosition() + offY;
                final Extent extent = thisSlot.isOnRight() ? nodeInfo.getSideInfoWith(0,
                        bounds) : nodeInfo.getSideInfoWith(2, bounds);
                final double y0 = pred.getShift() + offX;
                final boolean isTopmost = router.hasBendSupport() && router.belongsToEdge(Anchor
                        .findTopmost(pred.getNode(), table));
                final double segmentOffset = isTopmost ? 15 + pred.getExtent() * 0.5 : 0;

                if (thisSlot.isOnRight()) {
                    extent.setVertical(position - 1, position + 1, y0 - segmentOffset);
                } else {
                    extent.setHorizontal(position - 1, position + 1, y0 + segmentOffset);
                }
            }
        }

        // Restores the location saved before the move to the origin.
        bounds.setLocation(x, y);
        return;
    }

    private void placePortLabels(final NodeInfo2 nodeInfo, final NodeBounds bounds,
            final ArrayList labelVector, final Lookup table) {
        final double y = bounds.getHeight() * 0.5;
        final double x = bounds.getWidth() * 0.5;
        final Iterator itr = labelVector.iterator();

        final OrthogonalEdgeRouter router = context.getRouter();
        while (itr.hasNext()) {
            final NodeLayout edgeLayout = (NodeLayout) itr
                    .next();
            // Running minimum and maximum of the children's y and x ranges; with no children they
            // stay at the opposite extreme Double values.
            double portKeys0 = Double.MAX_VALUE;
            double portKeys1 = -Double.MAX_VALUE;
            double portKeys2 = Double.MAX_VALUE;
            double portKeys3 = -Double.MAX_VALUE;

            final Iterator placements = edgeLayout.getChildren();
            while (placements.hasNext()) {
                final ContextConfig placement = (ContextConfig) placements
                        .next();
                placePort(nodeInfo, bounds, placement.getX() + x, placement.getY() + y,
                        placement.getWidth(), placement.getHeight(), true);
                portKeys0 = Math.min(portKeys0, placement.getY());
                portKeys1 = Math.max(portKeys1, placement.getY() + placement.getHeight());
                portKeys2 = Math.min(portKeys2, placement.getX());
                portKeys3 = Math.max(portKeys3, placement.getX() + placement.getWidth());
            }
            // Shifts the bounding box of all child rectangles from center-relative to origin-based
            // coordinates; for example, a minimum y of -8 with half height 10 gives 2.
            final double origX = portKeys0 + y;
            final double origY = portKeys1 + y;
            final double origXY = portKeys2 + x;
            final double origYY = portKeys3 + x;

            final Point anchor = edgeLayout.getAnchor();
            final double anchorX = anchor.getX() + x;
            final double anchorY = anchor.getY() + y;
            final double placementSizeX;
            final double placementSizeY;
            final boolean isTopmost = router.hasBendSupport() && router.belongsToEdge(Anchor
                    .findTopmost(edgeLayout.getElement(), table));
            // When the router has bend support and the element's topmost node belongs to its
            // edges, the 15-unit push applies to all four candidate depths.
            final double segmentOffset = isTopmost ? 15 : 0;
            placementSizeX = origX - segmentOffset;
            placementSizeY = origY + segmentOffset;
            final double placementSizeLeft = origXY - segmentOffset;
            final double placementSizeRight = origYY + segmentOffset;

            // The mode picks which side gets a two-unit segment around the anchor: 0 at the box
            // top, 1 at its right edge, 2 at its bottom and 3 at its left. Any other mode throws.
            switch (edgeLayout.getMode()) {
                case 0:
                    nodeInfo.getSideInfoWith(0, bounds).setVertical(anchorX -
                            1, anchorX + 1, placementSizeX);
                    break;
                case 1:
                    nodeInfo.getSideInfoWith(1, bounds).setHorizontal(anchorY -
                            1, anchorY + 1, placementSizeRight);
                    break;
                case 2:
                    nodeInfo.getSideInfoWith(2, bounds).setHorizontal(anchorX -
                            1, anchorX + 1, placementSizeY);
                    break;
                case 3:
                    nodeInfo.getSideInfoWith(3, bounds).setVertical(anchorY -
                            1, anchorY + 1, placementSizeLeft);
                    break;
                default:
                    throw new IllegalStateException("Port label at unknown side!");
            }
        }
        return;
    }

    /**
     * Limits placePos so the box keeps padding away from the extent, starting from the box's
     * current anchor y. When isTop, it returns min(placePos, anchor + gap - padding); otherwise it
     * returns max(placePos, anchor - gap + padding). With placePos -12, anchor 0, gap 20 and
     * padding 1, the first case keeps -12.
     */
    private static double clampLabelPosition(final Shape2 labelShape, final Extent extent,
            double padding, final double placePos, final boolean isTop) {
        final double initial = labelShape.getAnchor().y;
        double dist;
        if (isTop) {
            dist = (EnvelopeCalculator.bottomEnvelope(labelShape).gapTo(extent)) - padding;
            return Math.min(placePos, initial + dist);
        } else {
            dist = extent.gapTo(EnvelopeCalculator.topEnvelope(labelShape)) - padding;
            return Math.max(placePos, initial - dist);
        }
    }

    // =============================================================
    // Implementation

    protected ContextConfig[] getBends(final Graph graph,
            final Node2 handle) {
        // Label rectangles come from a reader stored under PathKind.nodeLabelLayoutKey; without
        // that reader the result is null, which the caller skips.
        final Reader reader = graph.getReader(PathKind.nodeLabelLayoutKey);
        if (reader != null) {
            return (ContextConfig[]) reader.read(handle);
        }
        return null;
    }

    /**
     * Orders NodePlacement entries by ascending slot position; it casts both arguments, so the
     * list must hold only NodePlacement objects.
     */
    private static class PositionComparator implements Comparator<Object> {
        @Override
        public int compare(final Object obj1, final Object obj2) {
            final NodePlacement p1 = (NodePlacement) obj1;
            final NodePlacement p2 = (NodePlacement) obj2;

            return Sorting.compareDoubles(p1.getSlot().getPosition(), p2.getSlot()
                    .getPosition());
        }
    }

    /**
     * Reserves the given rectangle on the four sides of the node.
     */
    public void placePort(final NodeInfo2 nodeInfo, final NodeBounds bounds, final double x,
            final double y, final double width, final double height, final boolean topside) {
        // The calls in this class pass true, which selects getSideInfoWith(side, bounds) over
        // getSideInfo(side). For sides 0 to 3, the rectangle's top edge y, right edge x + width,
        // bottom edge y + height and left edge x are recorded over its span. A null extent is
        // skipped.
        final Extent topExtent = topside ? nodeInfo.getSideInfoWith(
                0, bounds) : nodeInfo.getSideInfo(0);
        if (topExtent != null) {
            topExtent.setVertical(x, x + width, y);
        }
        final Extent rightExtent = topside ? nodeInfo.getSideInfoWith(
                1, bounds) : nodeInfo.getSideInfo(1);
        if (rightExtent != null) {
            rightExtent.setHorizontal(y, y + height, x + width);
        }
        final Extent bottomExtent = topside ? nodeInfo.getSideInfoWith(
                2, bounds) : nodeInfo.getSideInfo(2);
        if (bottomExtent != null) {
            bottomExtent.setHorizontal(x, x + width, y + height);
        }
        final Extent leftExtent = topside ? nodeInfo.getSideInfoWith(
                3, bounds) : nodeInfo.getSideInfo(3);
        if (leftExtent != null) {
            leftExtent.setVertical(y, y + height, x);
        }
    }
}
