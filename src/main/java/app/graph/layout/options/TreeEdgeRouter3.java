/*
 * Routes a node's child edges on both sides of the node and records a vertical direction for each
 * child. doLayout walks the node's edge list and stores SOUTH for the first half of the targets
 * and NORTH for the rest in the attribute map. While it does so, it holds the graph in the
 * inherited field only for the length of the call. placeNode splits the edges into four groups and
 * stacks each group's target boxes in the left or right column, above or below a band, ending
 * every route at one shared entry point. applyPortConstraints then moves the node's own route ends
 * by layout direction and label side.
 */
package app.graph.layout.options;

import app.layout.EdgeLabel;
import app.layout.Graph;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Extent;
import app.graph2.Node2;
import app.graph2.Point;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TreeEdgeRouter3 extends AbstractLayouter {

    public TreeEdgeRouter3() {
        this(Region.IDENTITY);
    }

    public TreeEdgeRouter3(@Nonnull Region region) {
        super(region);
    }

    /**
     * Any call throws IllegalStateException; no direction is produced per node here.
     */
    @Override
    @Nonnull
    protected Direction directionOf(Node2 node) {
        throw new IllegalStateException("Should not reach");
    }

    @Override
    public void doLayout(@Nonnull Node2 node, @Nonnull AttributeMap map) {
        // The first getSize()/2 edges by loop index get SOUTH and the rest get NORTH; with size 5
        // this is 2, so indices 0 and 1 get SOUTH and 2 to 4 get NORTH.
        int doubles = node.getSize() / 2;
        boolean strict = isStrictMode();
        // The graph is held in the inherited field only while the edges are walked; the finally
        // block clears it even when an exception escapes.
        this.graph = (Graph) node.getGraph();
        try {
            int i = 0;
            for (Edge edge = node.getHead(); edge != null; edge = edge.getNext()) {
                Node2 sink = edge.getTarget();
                // In strict mode the method returns at the first edge, before any direction is
                // stored.
                if (strict) {
                    return;
                }
                byte setTo;
                if (i < doubles) {
                    setTo = (byte) Direction.SOUTH.getValue();
                } else {
                    setTo = (byte) Direction.NORTH.getValue();
                }
                // The direction's int value is narrowed to a byte, turned back into a Direction
                // and encoded before it is stored against the target node.
                map.set(sink, encodeDirection(Direction.fromValue(setTo)));
                ++i;
                if (strict) {
                    break;
                }
            }
        } finally {
            this.graph = null;
        }
    }

    @Override
    @Nonnull
    protected Box placeNode(@Nonnull Node2 node, @Nonnull Direction direction) {
        boolean strict = isStrictMode();
        // The node's own box; a node whose size is 0 gets no child placements, only the port
        // constraints applied to this box.
        Box box = createSecondaryPlacement(node);
        if (node.getSize() == 0) {
            applyPortConstraints(node, direction, box);
            return box;
        }
        // Left column for the p1 groups; left.max() is the x that every p1 box is moved to.
        Extent left = new Extent(box.getLeft());
        // The second-half column sits two offsets right of the left edge, and its band is one
        // spacing tall, centred on the box.
        Extent right = new Extent(box.getLeft() + spacing + spacing);
        // The open band starts at the box's own top and bottom; each placed p1 box moves one of
        // these edges past itself, so the next box stacks further out.
        Extent openTop = new Extent(box.getTop());
        Extent openBottom = new Extent(box.getBottom());
        // The close band for the right column is one spacing tall around the box centre, so p2
        // boxes stack outward from near the middle rather than from the box's top and bottom.
        Extent closeTop = new Extent(box.getCenterY() - spacing / 2.0);
        Extent closeBottom = new Extent(box.getCenterY() + spacing / 2.0);

        EdgeLabel dir = findDirection(node);
        // Moves the open band's edge on the label's side one spacing away from the node.
        if (dir.isNorth() || dir.isAnySide()) {
            openTop.shift(-spacing);
        }
        if (dir.isSouth()) {
            openBottom.shift(spacing);
        }
        // Every route in all four groups finishes at this one point, built from the box centre and
        // one spacing past its left edge.
        RoutingBoundList.RoutingBound systemIn = new RoutingBoundList.RoutingBound(new Point(box.getLeft() + spacing, box.getCenterY()));

        // Worked split for size 5: p1 = 2, p2 = 3, p1a = 1 and p2a = 1, so index 0 goes to p1l, 1
        // to p1r, 2 to p2l, and 3 and 4 to p2r.
        int p1 = node.getSize() / 2;
        int p2 = node.getSize() - p1;
        int p1a = p1 / 2;
        int p2a = p2 / 2;
        int i = 0;
        ElementSet p1l = new ElementSet();
        ElementSet p1r = new ElementSet();
        ElementSet p2l = new ElementSet();
        ElementSet p2r = new ElementSet();
        Box previous = null;

        // split the edges into two halves, each halved again; in strict mode an edge also lands in the following groups
        EdgeIterator iterator = node.backwardCursorFrom((Edge) null);
        while (iterator.hasNext()) {
            Edge current = iterator.currentEdge();
            if (i < p1) {
                if (i < p1a) {
                    p1l.add(current);
                }
                if (i >= p1a || strict) {
                    p1r.add(current);
                }
            }
            if (i >= p1 || strict) {
                if (i < p1 + p2a) {
                    p2l.add(current);
                }
                if (i >= p1 + p2a || strict) {
                    p2r.add(current);
                }
            }
            ++i;
            iterator.advance();
            // In strict mode only index 0 is read, and it is added to each group whose test passes
            // for 0 with strict counted as true.
            if (strict) {
                break;
            }
        }

        Box current = null;

        // p1r boxes go in the left column above the open band: each is moved left to left.max()
        // and placed one spacing above the band widened by one spacing on each side. The band is
        // then reset at the box's min Y, so the next box lands above it.
        iterator = p1r.newIterator();
        boolean brk = false;
        while (iterator.hasNext()) {
            Edge edge = iterator.currentEdge();
            current = createPrimaryPlacement(edge.getTarget());
            RoutingBoundList.TargetBound route = createEdgeRouter(edge, current);
            route.addBound(systemIn);
            current.moveLeftTo(left.max());
            route.appendTargets();
            Extent backside = openTop.copy(false, false);
            backside = Layout.widen(backside, spacing, spacing);
            current.moveAbove(backside, spacing);
            openTop.set(-Double.MAX_VALUE, Double.MAX_VALUE, current.getMinY());
            route.moveToMaxX(1);
            route.moveToMinX(0);
            route.routeEndPoints();
            // previous keeps the last p1r box for the overlap check after the p1l loop.
            previous = current;
            current.prepare();
            box.add(current);
            iterator.advance();
            // In strict mode brk skips the p1l loop and the left overlap check below.
            if (strict) {
                brk = true;
                break;
            }
        }
        if (!brk) {
            // Reset so that the overlap check fires only if p1l places a box of its own.
            current = null;
            iterator = p1l.newIterator();
            while (iterator.hasNext()) {
                Edge edge = iterator.currentEdge();
                current = createPrimaryPlacement(edge.getTarget());
                RoutingBoundList.TargetBound route = createEdgeRouter(edge, current);
                route.addBound(systemIn);
                current.moveLeftTo(left.max());
                route.appendTargets();
                // Mirror of the p1r loop: p1l boxes go below the open band, which is moved down to
                // each new box's max Y.
                Extent backside = openBottom.copy(false, false);
                backside = Layout.widen(backside, spacing, spacing);
                current.moveBelow(backside, spacing);
                openBottom.set(-Double.MAX_VALUE, Double.MAX_VALUE, current.getMaxY());
                route.moveToMaxX(1);
                route.moveToMinX(0);
                route.routeEndPoints();
                current.prepare();
                box.add(current);
                iterator.advance();
                if (strict) {
                    brk = true;
                    break;
                }
            }
            // When the last p1l box's top is less than the last p1r box's bottom, the range
            // between them is added as an extent one spacing past the left column.
            if (!brk && previous != null && current != null && current != previous) {
                final double a = current.getTop();
                final double b = previous.getBottom();
                if (a < b) {
                    box.addExtent(new Extent(a, b, left.max() + spacing));
                }
            }
            // Cleared so that the right-column overlap check compares only a p2r box with a p2l
            // box.
            previous = null;
            iterator = p2r.newIterator();
        }
        // p2r boxes go in the right column above the close band, the same way p1r boxes go above
        // the open band; previous keeps the last one.
        while (iterator.hasNext()) {
            Edge edge = iterator.currentEdge();
            current = createPrimaryPlacement(edge.getTarget());
            RoutingBoundList.TargetBound route = createEdgeRouter(edge, current);
            route.addBound(systemIn);
            current.moveLeftTo(right.max());
            route.appendTargets();
            Extent backside = closeTop.copy(false, false);
            backside = Layout.widen(backside, spacing, spacing);
            current.moveAbove(backside, spacing);
            closeTop.set(-Double.MAX_VALUE, Double.MAX_VALUE, current.getMinY());
            route.moveToMaxX(1);
            route.moveToMinX(0);
            route.routeEndPoints();
            previous = current;
            current.prepare();
            box.add(current);
            iterator.advance();
            if (strict) {
                break;
            }
        }
        current = null;
        iterator = p2l.newIterator();
        // p2l boxes go below the close band in the right column, each one pushing closeBottom down
        // to its max Y.
        while (iterator.hasNext()) {
            Edge edge = iterator.currentEdge();
            current = createPrimaryPlacement(edge.getTarget());
            RoutingBoundList.TargetBound route = createEdgeRouter(edge, current);
            route.addBound(systemIn);
            current.moveLeftTo(right.max());
            route.appendTargets();
            Extent backside = closeBottom.copy(false, false);
            backside = Layout.widen(backside, spacing, spacing);
            current.moveBelow(backside, spacing);
            closeBottom.set(-Double.MAX_VALUE, Double.MAX_VALUE, current.getMaxY());
            route.moveToMaxX(1);
            route.moveToMinX(0);
            route.routeEndPoints();
            current.prepare();
            box.add(current);
            --i;
            iterator.advance();
            if (strict) {
                // In strict mode the box is returned after the first p2l box, without the port
                // constraints.
                return box;
            }
        }
        // Worked case: a last p2l top of 40 and a last p2r bottom of 55 give an extent from 40 to
        // 55 placed at right.max() plus spacing; a top of 55 or more adds nothing.
        if (previous != null && current != null && current != previous) {
            final double a = current.getTop();
            final double b = previous.getBottom();
            if (a < b) {
                box.addExtent(new Extent(a, b, right.max() + spacing));
            }
        }

        // Port constraints are applied only after every group has been added to the box.
        applyPortConstraints(node, direction, box);
        return box;
    }

    /**
     * Builds the node's pair of routes against the box and, when the node has a second head edge,
     * moves the route ends according to the layout direction and the label side.
     */
    private void applyPortConstraints(Node2 node, Direction direction, Box box) {
        RoutingBoundList.PairBounds routes = createNodeRouter(node, box);
        boolean lenient = AbstractLayouter.isLenient();
        // The box is prepared before the early return, so a node without a second head still
        // leaves with a prepared box; it is prepared again at the end, after the routes move.
        box.prepare();
        if (node.getSecondHead() == null) {
            return;
        }
        EdgeLabel dir = findDirection(node);
        // outside lenient mode every case falls through into the next one
        switch (direction) {
            // Lenient example: direction EAST with a SOUTH label runs moveToMinYScaled(0),
            // moveToMaxXScaled(0), moveToMinXScaled(1) and moveToMinX(1), then stops. Outside
            // lenient mode the same input goes on through the SOUTH and WEST outer cases, each
            // again entering its inner switch at the label's side.
            case NORTH:
                switch (dir.getSide()) {
                    // For a NORTH layout, an unmatched label side changes nothing in lenient mode;
                    // otherwise it runs the EAST, WEST and SOUTH side steps in that order.
                    default:
                        if (lenient) {
                            break;
                        }
                    case EAST:
                        routes.moveToMaxXScaled(0, true);
                        if (lenient) {
                            break;
                        }
                    case WEST:
                        routes.alignToMinYScaled(0, true);
                        if (lenient) {
                            break;
                        }
                    case SOUTH:
                        routes.moveToMinYScaled(0, true);
                        routes.moveToMaxXScaled(0, true);
                }
                // Every NORTH path ends by moving route 1 to the max X.
                routes.moveToMaxX(1);
                if (lenient) {
                    break;
                }
            case EAST:
                switch (dir.getSide()) {
                    default:
                        routes.moveToMinXScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case SOUTH:
                        routes.moveToMinYScaled(0, true);
                        routes.moveToMaxXScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case EAST:
                        routes.moveToMaxXScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case WEST:
                        routes.alignToMinYScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                }
                // Each later outer case closes with one move of route 1: min X for EAST, max Y for
                // SOUTH and min Y for WEST.
                routes.moveToMinX(1);
                if (lenient) {
                    break;
                }
            case SOUTH:
                switch (dir.getSide()) {
                    default:
                        routes.moveToMinXScaled(1, true);
                        routes.alignToMinYScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case EAST:
                        routes.moveToMaxXScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                        routes.moveToMaxXScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case SOUTH:
                        routes.moveToMinYScaled(0, true);
                        routes.moveToMaxXScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                        routes.moveToMaxXScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case WEST:
                        routes.alignToMinYScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                        routes.alignToMinYScaled(1, true);
                }
                routes.moveToMaxY(1);
                if (lenient) {
                    break;
                }
            case WEST:
                switch (dir.getSide()) {
                    default:
                        routes.moveToMinXScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case EAST:
                        routes.moveToMaxXScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case SOUTH:
                        routes.moveToMinYScaled(0, true);
                        routes.moveToMaxXScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                        if (lenient) {
                            break;
                        }
                    case WEST:
                        routes.alignToMinYScaled(0, true);
                        routes.moveToMinXScaled(1, true);
                }
                routes.moveToMinY(1);
        }
        box.prepare();
    }

    /**
     * Returns null in place of a comparator.
     */
    @Nullable
    @Override
    public Comparator<Object> createOrderComparator() {
        return null;
    }
}
