package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.Extent;
import app.graph2.Node2;
import app.layout.EdgeLabel;

import javax.annotation.Nonnull;

public class RootedTreeLayout extends AbstractLayouter {
    private double spacingFactor = 0.33;
    private RootAlignment rootAlignment = RootAlignment.DEFAULT;

    public RootedTreeLayout() {
        this(Region.DEFAULT);
    }

    public RootedTreeLayout(@Nonnull Region region) {
        super(region);
    }

    @Override
    @Nonnull
    protected Direction getDefaultOrientation(@Nonnull final Node2 node) {
        return Direction.NORTH;
    }

    @Override
    @Nonnull
    protected Box doLayout(@Nonnull final Node2 root, @Nonnull final Direction orientation) {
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
        rootBox = createBox(root);

        // A leaf has no subtrees to place. Only label-driven alignment is applied to its own box.
        if (root.getChildCount() == 0) {
            alignSubtrees(root, orientation, rootBox);
            return rootBox;
        }

        final Extent lastReference = new Extent(0.0);
        final Extent orientationStamp = new Extent(0.0);
        final Extent parentReference = new Extent(lastReference.getLow());
        rootBox.place(lastReference, 0.0);
        rootBox.clear();

        double bundleLow = Double.MAX_VALUE;
        double bundleHigh = -Double.MAX_VALUE;

        rootEdge = root.getFirstEdge();
        firstSubBox = createSubtreeBox(rootEdge.getTarget());
        firstSubBox.reset();
        firstSubBox.fitTo(lastReference, NODE_SPACING);
        firstSubBox.setOffset(orientationStamp, NODE_SPACING / 2.0);
        final RoutingBoundList.TargetBound bundle = createTargetBound(rootEdge, firstSubBox);
        bundle.setIndex(0);
        bundle.appendTargets();

        // bundleLow and bundleHigh track the lowest and highest child centers over all children.
        // Later they widen the root bounds so every child center falls inside them.
        bundleLow = Math.min(bundleLow, firstSubBox.getCenter());
        bundleHigh = Math.max(bundleHigh, firstSubBox.getCenter());

        span = bundle.getEndPoints().getSpan();

        firstSubBox.reset();
        firstSubBox.setExtent(orientationStamp);
        firstSubBox.setRange(parentReference);
        lastBox = firstSubBox;

        // This is the gap between paired subtrees, a fraction of NODE_SPACING. With the default
        // factor 0.33 and a NODE_SPACING of 30, the gap is 9.9.
        gap = NODE_SPACING * getSpacingFactor();

        // the remaining children are taken two at a time: the next edge and the one after it
        rootEdge = root.getFirstEdge();
        // Children after the first are taken two per pass. rootEdge moves to the next edge, and
        // lastEdge is the one after it. At the end of the pass rootEdge becomes lastEdge, so the
        // next pass starts past both. With 4 children, pass one handles children 2 and 3, and pass
        // two handles child 4 alone.
        while (rootEdge != null) {
            rootEdge = rootEdge.getNext();

            // A root with a single child leaves the loop here. Only firstSubBox is placed, and the
            // root box is aligned over it.
            if (rootEdge == null) {
                break;
            }

            lastEdge = rootEdge.getNext();
            leftSubBox = createSubtreeBox(rootEdge.getTarget());

            if (lastEdge != null) {
                rightSubBox = createSubtreeBox(lastEdge.getTarget());
            } else {
                rightSubBox = null;
            }

            final Extent gapReference;
            if (rightSubBox != null) {
                rightSubBox.fitTo(lastReference, NODE_SPACING);
                // Compute the gap reference
                gapReference = new Extent(Math.max(lastBox.getBottom(), rightSubBox.getBottom()));
            } else {
                gapReference = new Extent(lastBox.getBottom());
            }

            leftSubBox.fitTo(gapReference, gap);

            final double x = leftSubBox.getPosition(3);
            final double originalX = orientationStamp.clampTo(x);

            final double referenceTop = gapReference.getLow();
            final double or = orientationStamp.clampTo(new Extent(lastReference.getLow(),
                                                                  referenceTop,
                                                                  leftSubBox.getCenter()));
            // The smaller of the two clamped positions wins, so the left box never moves past
            // either limit. The box is then shifted back by half a node spacing. For example, with
            // NODE_SPACING 20 it is shifted left by 10.
            final double finalX = Math.min(originalX, or);
            leftSubBox.shiftTo(finalX - (NODE_SPACING / 2.0));

            // The stamp is refreshed before the right box takes its offset. This makes the right
            // box measure against the left box just placed in this pass.
            orientationStamp.set(lastReference.getLow(),
                                 referenceTop,
                                 leftSubBox.getCenter());

            if (rightSubBox != null) {
                rightSubBox.setOffset(orientationStamp, NODE_SPACING / 2.0);
                final RoutingBoundList.TargetBound rightBundle = createTargetBound(lastEdge, rightSubBox);
                rightBundle.setIndex(0);
                rightBundle.appendTargets();

                bundleLow = Math.min(bundleLow, rightSubBox.getCenter());
                bundleHigh = Math.max(bundleHigh, rightSubBox.getCenter());

                rightSubBox.reset();
                rightSubBox.setExtent(orientationStamp);
                rightSubBox.setRange(parentReference);
                firstSubBox.addChild(rightSubBox);
            }

            final RoutingBoundList.TargetBound targetBundle = createTargetBound(rootEdge, leftSubBox);
            targetBundle.setIndex(0);
            targetBundle.appendTargets();

            bundleLow = Math.min(bundleLow, leftSubBox.getCenter());
            bundleHigh = Math.max(bundleHigh, leftSubBox.getCenter());

            leftSubBox.reset();
            leftSubBox.setRange(parentReference);
            leftSubBox.setExtent(orientationStamp);
            firstSubBox.addChild(leftSubBox);

            rootEdge = lastEdge;
            // On a final unpaired child this becomes null. That is harmless only because rootEdge
            // is then null too, and the loop exits before lastBox is read again.
            lastBox = rightSubBox;
        }

        // An explicit bounds setting on the root overrides the configured alignment and forces
        // centering with full spacing. Otherwise half spacing is used.
        if (Layout.isSet(root, BOUNDS_KEY)) {
            // bounds are set for the root: center it with full node spacing
            RootAlignment.CENTER.placeRoot(rootBox, ROOT_KEY, NODE_SPACING);
        } else {
            // put the root over the children boxes
            rootAlignment.alignRoot(rootBox, ROOT_KEY, NODE_SPACING / 2.0,
                                    getRootOptions(), BOUNDS_KEY);
        }

        // The bounds cover both the root box and the outermost child centers.
        leftBound = Math.min(bundleLow, rootBox.getLeft());
        rightBound = Math.max(bundleHigh, rootBox.getRight());

        rootBox.setBounds(new Extent(leftBound, rightBound, span));

        rootBox.addChild(firstSubBox);

        alignSubtrees(root, orientation, rootBox);

        return rootBox;

    }

    /**
     * This shifts the bundle according to the layout orientation and the side of the root's label.
     * Each orientation then extends the bundle away from the root. A root with no labels gets no
     * shift.
     */
    private void alignSubtrees(Node2 root, Direction orientation, Box rootBox) {
        // translate subtrees to their desired locations
        RoutingBoundList.PairBounds bundle = createPairBounds(root, rootBox);

        // The box is reset before and after the shifts.
        rootBox.reset();

        if (root.getLabels() == null) {
            return;
        }

        final EdgeLabel label = getEdgeLabel(root);
        switch (orientation) {
//            Shifting the bundles wrt the label side
            case NORTH:
                switch (label.getSide()) {

                    case WEST:
                        bundle.shiftLeft(0, true);
                        break;
                    case EAST:
                        bundle.shiftRight(0, true);
                        break;
                    case SOUTH:
                        bundle.shiftDown(0, true);
                        bundle.shiftRight(0, true);
                        break;
                    default:
                        break;
                }
                bundle.extendUp(1);
                break;
            case EAST:
                switch (label.getSide()) {

                    case WEST:
                        bundle.shiftLeft(0, true);
                        bundle.shiftUp(0, true);
                        break;
                    case EAST:
                        bundle.shiftRight(0, true);
                        bundle.shiftUp(0, true);
                        break;
                    case SOUTH:
                        bundle.shiftDown(0, true);
                        bundle.shiftRight(0, true);
                        bundle.shiftUp(0, true);
                        break;
                    default:
                        bundle.shiftUp(0, true);
                }
                bundle.extendDown(1);
                break;
            case SOUTH:
                switch (label.getSide()) {
                    case WEST:
                        bundle.shiftLeft(0, true);
                        bundle.shiftUp(0, true);
                        bundle.shiftLeft(1, true);
                        break;
                    case EAST:
                        bundle.shiftRight(0, true);
                        bundle.shiftUp(0, true);
                        bundle.shiftRight(1, true);
                        break;
                    case SOUTH:
                        bundle.shiftDown(0, true);
                        bundle.shiftRight(0, true);
                        bundle.shiftUp(0, true);
                        bundle.shiftRight(1, true);
                        break;
                    default:
                        bundle.shiftUp(0, true);
                        bundle.shiftLeft(1, true);
                }
                bundle.extendRight(1);
                break;
            case WEST:
                switch (label.getSide()) {
                    case NORTH:
                        bundle.shiftUp(0, true);
                        break;
                    case EAST:
                        bundle.shiftRight(0, true);
                        bundle.shiftUp(0, true);
                        break;
                    case SOUTH:
                        bundle.shiftDown(0, true);
                        bundle.shiftLeft(0, true);
                        bundle.shiftUp(0, true);
                        break;
                    default:
                        bundle.shiftLeft(0, true);
                        bundle.shiftUp(0, true);
                }
                bundle.extendLeft(1);
                break;
        }

        rootBox.reset(); // rootBox is a Box for the node
    }


    @Nonnull
    public RootAlignment getRootAlignment() {
        return rootAlignment;
    }

    /**
     * A null value is rejected at runtime even though the parameter is annotated non-null.
     */
    public void setRootAlignment(@Nonnull final RootAlignment align) {
        if (align == null) {
            throw new IllegalArgumentException("Root alignment must not be null!");
        }
        rootAlignment = align;
    }

    public double getSpacingFactor() {
        return spacingFactor;
    }

    /**
     * There is no range check. The value scales the gap between paired subtrees directly.
     */
    public void setSpacingFactor(double spacingFactor) {
        this.spacingFactor = spacingFactor;
    }
}
