/*
 * Places a rooted tree one node at a time: placeNode lays out a node's children below its box,
 * routes an edge to each child, and then sets the node's box over them. The first child takes the
 * left-most slot one spacing below the root. Later children come in pairs: the second of each pair
 * goes on that same top row, and the first is stacked beneath the deeper of the previous box and
 * its partner, using a gap scaled by spacingFactor. A running right edge, orientationStamp, keeps
 * each new box right of those before it. The children's center x range, together with the root
 * box, sets the root's horizontal bounds, and alignSubtrees then shifts the node's routing bundle
 * by orientation and label side.
 */
package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.Extent;
import app.graph2.Node2;
import app.layout.EdgeLabel;

import javax.annotation.Nonnull;

public class RootedTreeLayout extends AbstractLayouter {
    /**
     * Scales spacing into the gap used to stack the first child of each pair below the boxes above
     * it.
     */
    private double spacingFactor = 0.33;
    /**
     * Used to place the root only when Layout.isCritical is false; the critical case uses
     * CRITICAL_EDGE instead.
     */
    private Alignment rootAlignment = Alignment.CENTER;

    public RootedTreeLayout() {
        // Passes Region.IDENTITY to AbstractLayouter as the region.
        this(Region.IDENTITY);
    }

    public RootedTreeLayout(@Nonnull Region region) {
        super(region);
    }

    @Override
    @Nonnull
    protected Direction directionOf(@Nonnull final Node2 node) {
        // Every node reports NORTH here, whatever its place in the tree.
        return Direction.NORTH;
    }

    @Override
    @Nonnull
    protected Box placeNode(@Nonnull final Node2 root, @Nonnull final Direction orientation) {
        Edge rootEdge;
        Edge lastEdge;
        double span = 0;
        Box rootBox;
        Box firstSubBox;
        Box lastBox;
        Box rightSubBox;
        Box leftSubBox;
        double rightBound;
        double leftBound;
        double gap;

        // lay out descendants
        rootBox = createSecondaryPlacement(root);

        // A leaf has no children to place, so only the subtree alignment runs on its own box.
        if (root.outDegree() == 0) {
            alignSubtrees(root, orientation, rootBox);
            return rootBox;
        }

        final Extent lastReference = new Extent(0.0);
        final Extent orientationStamp = new Extent(0.0);
        final Extent parentReference = new Extent(lastReference.min());
        // The reference now carries the bottom of the root box, so children moved below it start
        // one spacing under the root.
        lastReference.set(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, rootBox.getMaxY() + 0.0);
        rootBox.prepare();

        double bundleLow = Double.MAX_VALUE;
        double bundleHigh = -Double.MAX_VALUE;

        rootEdge = root.firstOutEdge();
        firstSubBox = createPrimaryPlacement(rootEdge.getTarget());
        firstSubBox.prepare();
        // The first child's left edge goes half a spacing right of the stamp's starting max.
        firstSubBox.moveBelow(lastReference, spacing);
        firstSubBox.moveLeftTo(orientationStamp.max() + spacing / 2.0);
        final RoutingBoundList.TargetBound bundle = createEdgeRouter(rootEdge, firstSubBox);
        bundle.moveToMaxX(0);
        bundle.appendTargets();

        // bundleLow and bundleHigh keep the smallest and largest child center x, which later widen
        // the root's bounds.
        bundleLow = Math.min(bundleLow, firstSubBox.getCenterX());
        bundleHigh = Math.max(bundleHigh, firstSubBox.getCenterX());

        // span comes from the first child's edge end point only and becomes the third value of the
        // root's bounds.
        span = bundle.getEndPoints().getY();

        firstSubBox.prepare();
        // The stamp moves to this child's right edge, so the next box cannot start left of it.
        orientationStamp.set(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.max(orientationStamp.max(), firstSubBox.getMaxX()));
        parentReference.set(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.max(parentReference.max(), firstSubBox.getMaxY()));
        // lastBox is the box that the next stacked child must clear vertically.
        lastBox = firstSubBox;

        // This is the gap between paired subtrees, a fraction of the spacing. With the default
        // factor 0.33 and a spacing of 30, the gap is 9.9.
        gap = spacing * getSpacingFactor();

        // the remaining children are taken two at a time: the next edge and the one after it
        rootEdge = root.firstOutEdge();
        while (rootEdge != null) {
            rootEdge = rootEdge.nextOutEdge();

            if (rootEdge == null) {
                break;
            }

            // With five children the loop sees edges 2 and 3, then 4 and 5; with four, the last
            // pass has edge 4 alone and lastEdge is null.
            lastEdge = rootEdge.nextOutEdge();
            leftSubBox = createPrimaryPlacement(rootEdge.getTarget());

            if (lastEdge != null) {
                rightSubBox = createPrimaryPlacement(lastEdge.getTarget());
            } else {
                rightSubBox = null;
            }

            final Extent gapReference;
            // The stacked box must clear both the previous box and its new partner, so the deeper
            // of their bottoms is used.
            if (rightSubBox != null) {
                rightSubBox.moveBelow(lastReference, spacing);
                // Compute the gap reference
                gapReference = new Extent(Math.max(lastBox.getMaxY(), rightSubBox.getMaxY()));
            } else {
                // Without a partner only the previous box is cleared; lastBox is never null here,
                // because the loop only continues after a pass that had a right box.
                gapReference = new Extent(lastBox.getMaxY());
            }

            leftSubBox.moveBelow(gapReference, gap);

            final double x = leftSubBox.getMinX();
            final double originalX = Math.max(x, orientationStamp.max() + spacing);

            final double referenceTop = gapReference.min();
            // Example with spacing 20 and stamp max 100: a box with minX 50 and centerX 80 gives
            // originalX 120 and or 120, so its left edge goes to 110; a box with minX 150 and
            // centerX 170 gives 150 and 190, so it goes to 140.
            final double or = Math.max(orientationStamp.max(), leftSubBox.getCenterX()) + spacing;
            // The smaller of the two clamped positions wins, so the left box never moves past
            // either limit. The box is then shifted back by half a node spacing. For example, with
            // a spacing of 20 it is shifted left by 10.
            final double finalX = Math.min(originalX, or);
            leftSubBox.moveLeftTo(finalX - (spacing / 2.0));

            // The stamp drops to the stacked box's center rather than its right edge, so the
            // partner on the row above may start from there and overlap it horizontally.
            orientationStamp.set(Double.NEGATIVE_INFINITY,
                                 Double.POSITIVE_INFINITY,
                                 leftSubBox.getCenterX());

            if (rightSubBox != null) {
                rightSubBox.moveLeftTo(orientationStamp.max() + spacing / 2.0);
                final RoutingBoundList.TargetBound rightBundle = createEdgeRouter(lastEdge, rightSubBox);
                rightBundle.moveToMaxX(0);
                rightBundle.appendTargets();

                bundleLow = Math.min(bundleLow, rightSubBox.getCenterX());
                bundleHigh = Math.max(bundleHigh, rightSubBox.getCenterX());

                rightSubBox.prepare();
                orientationStamp.set(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.max(orientationStamp.max(), rightSubBox.getMaxX()));
                parentReference.set(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.max(parentReference.max(), rightSubBox.getMaxY()));
                // Each placed child box is merged into firstSubBox, which becomes the group added
                // to the root box at the end.
                firstSubBox.add(rightSubBox);
            }

            // The stacked child's edge is routed only after its partner's, and the stamp is
            // widened to its right edge afterwards.
            final RoutingBoundList.TargetBound targetBundle = createEdgeRouter(rootEdge, leftSubBox);
            targetBundle.moveToMaxX(0);
            targetBundle.appendTargets();

            bundleLow = Math.min(bundleLow, leftSubBox.getCenterX());
            bundleHigh = Math.max(bundleHigh, leftSubBox.getCenterX());

            leftSubBox.prepare();
            parentReference.set(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.max(parentReference.max(), leftSubBox.getMaxY()));
            orientationStamp.set(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.max(orientationStamp.max(), leftSubBox.getMaxX()));
            firstSubBox.add(leftSubBox);

            // The loop head steps past lastEdge, so the next pass starts at the edge after this
            // pair; lastBox becomes this pass's partner.
            rootEdge = lastEdge;
            lastBox = rightSubBox;
        }

        if (Layout.isCritical(root, graph)) {
            // bounds are set for the root: center it with full node spacing
            Alignment.CRITICAL_EDGE.align(rootBox, placements, spacing);
        } else {
            // put the root over the children boxes
            rootAlignment.alignOrSnap(rootBox, placements, spacing / 2.0,
                                    isFlipped(), graph);
        }

        // Example: child centers from 40 to 200 and a root box from 90 to 150 give bounds 40 to
        // 200; a root wider than its children keeps its own edges.
        leftBound = Math.min(bundleLow, rootBox.getLeft());
        rightBound = Math.max(bundleHigh, rootBox.getRight());

        rootBox.setBounds(new Extent(leftBound, rightBound, span));

        // The children group is added only after the root bounds are set from the tracked centers.
        rootBox.add(firstSubBox);

        alignSubtrees(root, orientation, rootBox);

        return rootBox;

    }

    /**
     * Builds a node router for root and shifts its bundle, mostly index 0 in scaled steps chosen
     * by label side, then index 1 by one unscaled move chosen by orientation.
     */
    private void alignSubtrees(Node2 root, Direction orientation, Box rootBox) {
        // translate subtrees to their desired locations
        RoutingBoundList.PairBounds bundle = createNodeRouter(root, rootBox);

        rootBox.prepare();

        // Nodes without a second head skip the label-based shifts, but the router is still created
        // and prepared first.
        if (root.getSecondHead() == null) {
            return;
        }

        final EdgeLabel label = findDirection(root);
        // Any orientation other than these four cases leaves the bundle unmoved.
        switch (orientation) {
//            Shifting the bundles wrt the label side
            case NORTH:
                // A NORTH label hits default here, so only the final index 1 move applies.
                switch (label.getSide()) {

                    case WEST:
                        bundle.alignToMinYScaled(0, true);
                        break;
                    case EAST:
                        bundle.moveToMaxXScaled(0, true);
                        break;
                    case SOUTH:
                        bundle.moveToMinYScaled(0, true);
                        bundle.moveToMaxXScaled(0, true);
                        break;
                    default:
                        break;
                }
                bundle.moveToMaxX(1);
                break;
            case EAST:
                switch (label.getSide()) {

                    case WEST:
                        bundle.alignToMinYScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                        break;
                    case EAST:
                        bundle.moveToMaxXScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                        break;
                    case SOUTH:
                        bundle.moveToMinYScaled(0, true);
                        bundle.moveToMaxXScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                        break;
                    default:
                        bundle.moveToMinXScaled(0, true);
                }
                bundle.moveToMinX(1);
                break;
            case SOUTH:
                // Only the SOUTH orientation also shifts index 1 in scaled steps, for every label
                // side including default.
                switch (label.getSide()) {
                    case WEST:
                        bundle.alignToMinYScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                        bundle.alignToMinYScaled(1, true);
                        break;
                    case EAST:
                        bundle.moveToMaxXScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                        bundle.moveToMaxXScaled(1, true);
                        break;
                    case SOUTH:
                        bundle.moveToMinYScaled(0, true);
                        bundle.moveToMaxXScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                        bundle.moveToMaxXScaled(1, true);
                        break;
                    default:
                        bundle.moveToMinXScaled(0, true);
                        bundle.alignToMinYScaled(1, true);
                }
                bundle.moveToMaxY(1);
                break;
            case WEST:
                // A WEST label falls to default, which does the SOUTH label's steps without its
                // first move.
                switch (label.getSide()) {
                    case NORTH:
                        bundle.moveToMinXScaled(0, true);
                        break;
                    case EAST:
                        bundle.moveToMaxXScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                        break;
                    case SOUTH:
                        bundle.moveToMinYScaled(0, true);
                        bundle.alignToMinYScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                        break;
                    default:
                        bundle.alignToMinYScaled(0, true);
                        bundle.moveToMinXScaled(0, true);
                }
                bundle.moveToMinY(1);
                break;
        }

        rootBox.prepare(); // rootBox is a Box for the node
    }


    @Nonnull
    public Alignment getRootAlignment() {
        return rootAlignment;
    }

    public void setRootAlignment(@Nonnull final Alignment align) {
        // @Nonnull is not enforced at runtime, so a null is rejected here before it can reach
        // alignOrSnap in placeNode.
        if (align == null) {
            throw new IllegalArgumentException("Root alignment must not be null!");
        }
        rootAlignment = align;
    }

    public double getSpacingFactor() {
        return spacingFactor;
    }

    public void setSpacingFactor(double spacingFactor) {
        // Any value is stored unchecked; for example 0.5 with spacing 30 gives a gap of 15.
        this.spacingFactor = spacingFactor;
    }
}
