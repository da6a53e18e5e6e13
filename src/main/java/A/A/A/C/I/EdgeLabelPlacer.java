/*
 * Positions the edge labels that belong next to one node, then records them in a Region.
 * placeLabels is the entry point: when the node's label lookup holds an EdgeEndWrapper, the far
 * labels of the wrapped edge are centered on the node, and with the SegmentLengths flag set
 * nothing else happens; otherwise outgoing labels are collected first, then incoming ones. Each
 * collection pairs every label with an anchor Point and hands both to arrangeLabels, which sorts,
 * places and stacks the labels, commits each box to the region and then makes label locations
 * relative to the node's corner. addLabelBounds and addNodeLabelBounds only add rectangles to the
 * region.
 */
package A.A.A.C.I;

import app.graph2.Sorting;
import app.graph2.EdgeMap;
import app.graph2.Reader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Shape2;
import app.graph2.Point;
import app.graph2.Extent;
import app.graph2.Rect;
import app.layout.Alignment;
import app.layout.EdgeType;
import app.layout.ContextConfig;
import app.layout.PathValue;
import app.layout.Graph;
import app.layout.PathKind;
import app.layout.NodeBounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Places the labels of edges that end at one node and stacks them with a Extent so they keep
 * labelDistance apart. It also grows a region by the node's label and inset bounds.
 */
class EdgeLabelPlacer {
    private static final int POSITION_NONE = 0;
    private static final int POSITION_FIRST = 1;
    private static final int POSITION_CENTER = 2;
    private static final int POSITION_LAST = 3;
    private static final int POSITION_OTHER = 4;
    private static final int SIDE_LEFT = 1;
    private static final int SIDE_RIGHT = 2;
    private static final int SIDE_CENTER = 3;
    /**
     * The node all labels are placed around; its bounds supply the anchor limits and the final
     * coordinate origin.
     */
    private final Node2 node;
    private final Graph graph;
    /**
     * Read with the node as key; an EdgeEndWrapper value switches placeLabels to the wrapped
     * edge's labels.
     */
    private final Reader labelLookup;
    /**
     * Read per edge, only for incoming labels in isPlaceable; an EdgeSides value with its flag set
     * rules out far labels.
     */
    private final EdgeMap dataSource;

    EdgeLabelPlacer(Node2 node, Graph graph, Reader labelLookup, EdgeMap dataSource) {
        this.node = node;
        this.graph = graph;
        this.labelLookup = labelLookup;
        this.dataSource = dataSource;
    }

    /**
     * Does nothing unless the graph supplies edge-label layouts and the node has at least one
     * edge. Both lists hold Region.Endpoint objects and may be null; the outgoing pass walks the
     * first list and the incoming pass the second.
     */
    void placeLabels(Region context, OrthogonalRouter options, List<Object> outgoingEdges, List<Object> incomingEdges) {
        boolean initialized = SegmentLengths.isInitialized();
        Reader edgeLabels = this.graph.getDataProvider(PathKind.edgeLabelLayoutKey);
        if (edgeLabels != null && this.node.degree() != 0) {
            if (this.hasNodeLabels()) {
                this.placeNodeLabels(context, edgeLabels, options);
                // With the flag set, a node that carries an EdgeEndWrapper never gets its own
                // edges' labels placed.
                if (initialized) {
                    return;
                }
            }

            // Outgoing labels are arranged as position 1 and incoming ones as position 3, each in
            // its own arrangeLabels call, so the two sets are stacked separately.
            if (this.node.outDegree() > 0) {
                this.placeEdgeLabels(context, edgeLabels, outgoingEdges, incomingEdges, options, true);
            }

            if (this.node.inDegree() > 0) {
                this.placeEdgeLabels(context, edgeLabels, outgoingEdges, incomingEdges, options, false);
            }

        }
    }

    private boolean hasNodeLabels() {
        return this.labelLookup.get(this.node) instanceof SeriesParallelLayout.EdgeEndWrapper;
    }

    /**
     * Gathers the wrapped edge's labels whose descriptor is far and whose box has positive width
     * and height, anchors each at the node's center and arranges them as position 2, which
     * recenters the stack vertically on the node.
     */
    private void placeNodeLabels(Region context, Reader layoutables, OrthogonalRouter options) {
        SeriesParallelLayout.EdgeEndWrapper wrapper = (SeriesParallelLayout.EdgeEndWrapper)this.labelLookup.get(this.node);
        boolean needsInit = SegmentLengths.needsInitialization();
        Edge edge = wrapper.getEdge();
        Map<Object, Object> anchors = new HashMap<>();
        List<Object> labels = new ArrayList<>();
        // A null array means the wrapped edge has no label layouts, so nothing is placed.
        ContextConfig[] labelLayouts = (ContextConfig[])layoutables.get(edge);
        boolean empty;
        collect: {
            if (labelLayouts != null) {
                int index = 0;

                do {
                    if (index >= labelLayouts.length) {
                        break;
                    }

                    ContextConfig label = labelLayouts[index];
                    Shape2 box = label.getBox();
                    // updateLabel runs before the far test and the box check, so both see the
                    // refreshed label.
                    options.getEdgeRouter().updateLabel(this.graph, label, Alignment.DOWN);
                    boolean atTarget = label.getDescriptor().isFar();
                    if (needsInit) {
                        empty = atTarget;
                        break collect;
                    }

                    if (atTarget && box.getWidth() > 0.0D && box.getHeight() > 0.0D) {
                        labels.add(label);
                        // Every label here shares the node center as anchor, so their x positions
                        // differ only by side and width.
                        anchors.put(label, this.graph.getCenter(this.node));
                    }

                    ++index;
                } while (!needsInit);
            }

            empty = labels.isEmpty();
        }

        if (!empty) {
            this.arrangeLabels(context, labels, anchors, 2, options);
        }
    }

    /**
     * Collects the placeable labels of the node's outgoing (out true) or incoming edges with one
     * anchor each, then arranges them as position 1 or 3. The endpoint list is walked when the
     * node is an at-node route, the list is non-null and this side has more than one edge;
     * otherwise the node's own edge cursor is walked. Exactly one of the two paths runs per call.
     */
    private void placeEdgeLabels(Region context, Reader layoutables, List<Object> hIncoming, List<Object> hOutgoing, OrthogonalRouter options, boolean out) {
        Map<Object, Object> anchors = new HashMap<>();
        boolean initialized = SegmentLengths.isInitialized();
        List<Object> labels = new ArrayList<>();
        // For out this is the list placeLabels passed as outgoingEdges; for incoming it is the
        // other list.
        Iterable<Object> endpoints = out ? hIncoming : hOutgoing;
        // Edge count on this side; a single edge falls through to the cursor path.
        double degree = out ? (double)this.node.outDegree() : this.node.inDegree();
        boolean empty;
        collect: {
            cursorDone: {
                if (options.isAtNodeRoute(this.node) && endpoints != null && degree > 1.0D) {
                    NodeMap nodeData = options.getNodeNumbering();
                    Iterator<Object> iterator = endpoints.iterator();

                    endpointLoop:
                    while (true) {
                        // hasNext is reused below for each label's placeable result and is re-read
                        // from the iterator before each new endpoint.
                        boolean hasNext = iterator.hasNext();

                        labelLoop:
                        while (true) {
                            if (hasNext) {
                                Region.Endpoint endpoint = (Region.Endpoint)iterator.next();
                                Edge edge = endpoint.getEdge();
                                if (!initialized) {
                                    empty = out;
                                    break collect;
                                }

                                // For outgoing edges the opposite end is the target, for incoming
                                // ones the source.
                                Node2 opposite = out ? edge.target() : edge.source();
                                // When the opposite node maps to an EdgeEndWrapper in the node
                                // numbering, the wrapped edge's labels are read instead, and that
                                // edge's source or target point becomes the comparison point.
                                if (nodeData.get(opposite) instanceof SeriesParallelLayout.EdgeEndWrapper) {
                                    edge = ((SeriesParallelLayout.EdgeEndWrapper)nodeData.get(opposite)).getEdge();
                                }

                                // A null array skips this endpoint without adding labels.
                                ContextConfig[] labelLayouts = (ContextConfig[])layoutables.get(edge);
                                if (labelLayouts != null) {
                                    int index = 0;

                                    do {
                                        if (index >= labelLayouts.length) {
                                            break;
                                        }

                                        ContextConfig label = labelLayouts[index];
                                        Shape2 box = label.getBox();
                                        options.getEdgeRouter().updateLabel(this.graph, label, Alignment.DOWN);
                                        hasNext = this.isPlaceable(box, label.getDescriptor(), edge, out);
                                        if (!initialized) {
                                            continue labelLoop;
                                        }

                                        anchor: {
                                            if (hasNext) {
                                                labels.add(label);
                                                // Only the x of this point is used, to pick the side
                                                // of the node the anchor goes to.
                                                Point anchorPoint = this.getAnchorPoint(edge, out);
                                                Point endpointPoint = endpoint.toPoint();
                                                SegmentLengths lengths = options.getRouteOf(edge);
                                                // Outgoing labels use the first-segment minimum and
                                                // incoming labels the last-segment minimum.
                                                double segment = out ? lengths.getMinFirstSegment() : lengths.getMinLastSegment();
                                                NodeBounds nodeLayout = this.graph.getNodeBounds(this.node);
                                                // keep the anchor at least one segment length away from the node
                                                if (anchorPoint.getX() > endpointPoint.getX()) {
                                                    // Example: node x 100, width 40, segment 15,
                                                    // endpoint x 120 and edge point x 130 give an anchor
                                                    // at x min(85, 120) = 85 with the endpoint's y.
                                                    anchors.put(label, new Point(Math.min(nodeLayout.getX() - segment, endpointPoint.getX()), endpointPoint.getY()));
                                                    if (initialized) {
                                                        break anchor;
                                                    }
                                                }

                                                // With edge point x 110 instead, x becomes max(100 +
                                                // 40 + 15, 120) = 155; equal x keeps the endpoint
                                                // itself as anchor.
                                                if (anchorPoint.getX() < endpointPoint.getX()) {
                                                    anchors.put(label, new Point(Math.max(nodeLayout.getX() + nodeLayout.getWidth() + segment, endpointPoint.getX()), endpointPoint.getY()));
                                                    if (!initialized) {
                                                        anchors.put(label, endpointPoint);
                                                    }
                                                } else {
                                                    anchors.put(label, endpointPoint);
                                                }
                                            }
                                        }

                                        ++index;
                                    } while (initialized);
                                }

                                if (initialized) {
                                    // Returns to the endpoint loop, which re-reads hasNext for the
                                    // next endpoint.
                                    break;
                                }
                            }

                            if (!initialized) {
                                break endpointLoop;
                            }

                            // Leaving cursorDone skips the cursor path, since the endpoint list
                            // has already been handled.
                            break cursorDone;
                        }
                    }
                }

                // Fallback path: walks the node's own out- or in-edges and anchors each label at
                // the edge's source or target point.
                EdgeIterator cursor = this.getLabelIterator(out);

                cursorLoop:
                while (true) {
                    boolean hasEdge = cursor.ok();

                    edgeLoop:
                    while (hasEdge) {
                        Edge edge = cursor.edge();
                        ContextConfig[] labelLayouts = (ContextConfig[])layoutables.get(edge);
                        if (!initialized) {
                            return;
                        }

                        if (labelLayouts != null) {
                            int index = 0;

                            do {
                                if (index >= labelLayouts.length) {
                                    break;
                                }

                                ContextConfig label = labelLayouts[index];
                                Shape2 box = label.getBox();
                                options.getEdgeRouter().updateLabel(this.graph, label, Alignment.DOWN);
                                // hasEdge is reused for the placeable result; the cursor is
                                // re-tested only after cursor.next via continue cursorLoop.
                                hasEdge = this.isPlaceable(box, label.getDescriptor(), edge, out);
                                if (!initialized) {
                                    continue edgeLoop;
                                }

                                if (hasEdge) {
                                    labels.add(label);
                                    anchors.put(label, this.getAnchorPoint(edge, out));
                                }

                                ++index;
                            } while (initialized);
                        }

                        cursor.next();
                        if (!initialized) {
                            break;
                        }

                        continue cursorLoop;
                    }

                    break;
                }
            }

            empty = labels.isEmpty();
        }

        if (!empty) {
            // Position 1 stacks from the region's max Y and position 3 from its min Y; see
            // arrangeLabels.
            this.arrangeLabels(context, labels, anchors, out ? 1 : 3, options);
        }
    }

    /**
     * Boxes without positive width and height never qualify. Outgoing labels qualify only when
     * near; incoming labels qualify when middle, or when far unless the edge's data is an
     * EdgeSides with its flag set.
     */
    private boolean isPlaceable(Shape2 size, PathValue style, Edge edge, boolean out) {
        if (size.getWidth() > 0.0D && size.getHeight() > 0.0D) {
            if (out) {
                return style.isNear();
            } else {
                Object data = this.dataSource.get(edge);
                boolean allowTarget;
                // allowTarget is false only for an EdgeSides value whose flag is set; any other
                // value, null included, allows far labels.
                if (!(data instanceof SeriesParallelLayout.EdgeSides) || !((SeriesParallelLayout.EdgeSides)data).getFlag()) {
                    allowTarget = true;
                } else {
                    allowTarget = false;
                }

                return style.isMiddle() || allowTarget && style.isFar();
            }
        } else {
            return false;
        }
    }

    private EdgeIterator getLabelIterator(boolean out) {
        return out ? this.node.outEdges((Edge)null) : this.node.inEdges((Edge)null);
    }

    /**
     * Outgoing labels anchor at the edge's source point, incoming labels at its target point.
     */
    private Point getAnchorPoint(Edge edge, boolean out) {
        return out ? this.graph.getSourcePoint(edge) : this.graph.getTargetPoint(edge);
    }

    /**
     * Precondition: anchors must map every label to a Point, or the lookup in the loop fails.
     * Labels are sorted, placed one by one and then shifted as a block, and only position 2 gets a
     * nonzero shift.
     */
    private void arrangeLabels(Region context, List<Object> labels, Map<Object, Object> anchors, int position, OrthogonalRouter options) {
        NodeBounds nodeLayout = this.graph.getNodeBounds(this.node);
        // Fixed to DOWN, so classifyLabel can only return 3, 2 or 4 here.
        Alignment direction = Alignment.DOWN;
        boolean needsInit = SegmentLengths.needsInitialization();
        java.util.Collections.sort(labels, new LabelOrderComparator());
        // Positions 1 and 2 stack from the region's max Y, position 3 from its min Y.
        boolean stacked = position == 1 || position == 2;
        // With the flag set, the stacked case fixes minY at the region's max Y and tracks maxY,
        // while position 3 fixes maxY at the region's min Y and tracks minY.
        double minY = Double.MAX_VALUE;
        double maxY = -1.7976931348623157E308D;
        Extent profile;
        init: {
            if (stacked) {
                profile = new Extent(-1.7976931348623157E308D, Double.MAX_VALUE, context.computeMaxY());
                minY = context.computeMaxY();
                if (!needsInit) {
                    break init;
                }
            }

            profile = new Extent(-1.7976931348623157E308D, Double.MAX_VALUE, context.computeMinY());
            maxY = context.computeMinY();
        }

        // Gap kept between successive labels of a group.
        double labelDistance = options.getEdgeSpacing();
        PathValue previous = null;
        Iterator<Object> iterator = labels.iterator();
        double shift;

        while (true) {
            next: {
                if (iterator.hasNext()) {
                    ContextConfig label = (ContextConfig)iterator.next();
                    double anchorX = ((Point)anchors.get(label)).getX();
                    PathValue placement = label.getDescriptor();
                    if (needsInit) {
                        break next;
                    }

                    // a new group of labels starts with a fresh profile
                    if (previous != null && (byte)previous.getQuadrant().getValue() != (byte)placement.getQuadrant().getValue()) {
                        if (stacked) {
                            // The new profile is seeded with the old one's max (stacked) or min
                            // (position 3), so the next group continues from where the previous
                            // one reached.
                            profile.set(-1.7976931348623157E308D, Double.MAX_VALUE, profile.getMax());
                            if (needsInit) {
                                profile.set(-1.7976931348623157E308D, Double.MAX_VALUE, profile.getMin());
                            }
                        } else {
                            profile.set(-1.7976931348623157E308D, Double.MAX_VALUE, profile.getMin());
                        }
                    }

                    // Negative margins count as zero.
                    double distance = Math.max(0.0D, placement.getMargin());
                    int side = this.classifyLabel(label, direction);
                    double width = label.getWidth();
                    place: {
                        // Example: anchor x 100, width 30, margin 5. Side 3 gives x 65, so the box
                        // ends 5 left of the anchor; side 2 gives x 105; any other side gives x
                        // 85, centered.
                        if (side == 3) {
                            label.setLocation(anchorX - width - distance, label.getY());
                            if (!needsInit) {
                                break place;
                            }
                        }

                        if (side == 2) {
                            label.setLocation(anchorX + distance, label.getY());
                            if (needsInit) {
                                label.setLocation(anchorX - width * 0.5D, label.getY());
                            }
                        } else {
                            label.setLocation(anchorX - width * 0.5D, label.getY());
                        }
                    }

                    Shape2 box = label.getBox();
                    double offset;
                    if (stacked) {
                        // Stacked labels move by labelDistance minus the profile's distance to the
                        // box's leftBounds; position 3 instead uses the bottomBounds distance to
                        // the profile minus labelDistance.
                        offset = -profile.distanceTo(ShapeBounds.leftBounds(box)) + labelDistance;
                        if (needsInit) {
                            offset = ShapeBounds.bottomBounds(box).distanceTo(profile) - labelDistance;
                        }
                    } else {
                        offset = ShapeBounds.bottomBounds(box).distanceTo(profile) - labelDistance;
                    }

                    // Only y changes here; x stays as set by the side step.
                    label.setLocation(label.getX(), label.getY() + offset);
                    if (stacked) {
                        // The profile is extended by the moved box and the tracked bound updated,
                        // so the next label is measured against it.
                        profile.expandTo(ShapeBounds.bottomBounds(box));
                        maxY = profile.getMax();
                        if (needsInit) {
                            profile.union(ShapeBounds.leftBounds(box));
                            minY = profile.getMin();
                        }
                    } else {
                        profile.union(ShapeBounds.leftBounds(box));
                        minY = profile.getMin();
                    }

                    // Kept for the quadrant comparison with the next label.
                    previous = placement;
                    if (!needsInit) {
                        continue;
                    }
                }

                // Example: a stack from minY 200 to maxY 260 with node center y 180 gives shift
                // 180 - 230 = -50, so each label's y drops by 50.
                if (position == 2) {
                    shift = this.graph.getCenterY(this.node) - (maxY + minY) * 0.5D;
                    break;
                }
            }

            // Positions 1 and 3 get no shift.
            shift = 0.0D;
            break;
        }

        for (Object item : labels) {
            ContextConfig label = (ContextConfig)item;
            label.setLocation(label.getX(), label.getY() + shift);
            // The region receives the absolute box; the location is then made relative to the
            // node's top-left corner, so these two steps can't be swapped.
            context.setPolygon(label.getBox());
            label.setLocation(label.getX() - nodeLayout.getX(), label.getY() - nodeLayout.getY());
            if (needsInit) {
                break;
            }
        }
    }

    // 3 places the label before its anchor, 2 after it; any other value centers it
    private int classifyLabel(ContextConfig label, Alignment nodeAlignment) {
        PathValue placement = label.getDescriptor();
        // On-edge labels always get 4, centered.
        if (placement.isOnEdge()) {
            return 4;
        } else {
            // Checks run in order and the first match wins; 3 and 2 arise only for UP or DOWN, 0
            // and 1 only for LEFT or RIGHT, and arrangeLabels centers 0, 1 and 4 alike.
            boolean horizontal = nodeAlignment == Alignment.RIGHT || nodeAlignment == Alignment.LEFT;
            boolean vertical = nodeAlignment == Alignment.UP || nodeAlignment == Alignment.DOWN;

            if (placement.isFlowRelative() && nodeAlignment == Alignment.UP && placement.isLeftOfEdge()) {
                return 3;
            }

            if (placement.isFlowRelative() && nodeAlignment == Alignment.DOWN && placement.isRightOfEdge()) {
                return 3;
            }

            if (placement.isLeftInNorth() && vertical && placement.isLeftOfEdge()) {
                return 3;
            }

            if (placement.isRightInNorth() && vertical && placement.isLeftOfEdge()) {
                return 3;
            }

            if (placement.isFlowRelative() && nodeAlignment == Alignment.UP && placement.isRightOfEdge()) {
                return 2;
            }

            if (placement.isFlowRelative() && nodeAlignment == Alignment.DOWN && placement.isLeftOfEdge()) {
                return 2;
            }

            if (placement.isLeftInNorth() && vertical && placement.isRightOfEdge()) {
                return 2;
            }

            if (placement.isRightInNorth() && vertical && placement.isRightOfEdge()) {
                return 2;
            }

            if (placement.isFlowRelative() && nodeAlignment == Alignment.RIGHT && placement.isRightOfEdge()) {
                return 0;
            } else if (placement.isFlowRelative() && nodeAlignment == Alignment.LEFT && placement.isLeftOfEdge()) {
                return 0;
            } else if (placement.isLeftInNorth() && horizontal && placement.isLeftOfEdge()) {
                return 0;
            } else if (placement.isRightInNorth() && horizontal && placement.isRightOfEdge()) {
                return 0;
            } else if (placement.isFlowRelative() && nodeAlignment == Alignment.RIGHT && placement.isLeftOfEdge()) {
                return 1;
            } else if (placement.isFlowRelative() && nodeAlignment == Alignment.LEFT && placement.isRightOfEdge()) {
                return 1;
            } else if (placement.isLeftInNorth() && horizontal && placement.isRightOfEdge()) {
                return 1;
            } else {
                return placement.isRightInNorth() && horizontal && placement.isLeftOfEdge() ? 1 : 4;
            }
        }
    }

    /**
     * Node2 label boxes are relative to the node center and are shifted to absolute coordinates
     * before being added. While the flag is cleared, only the first label is added.
     */
    void addLabelBounds(Region context) {
        NodeBounds nodeLayout = this.graph.getNodeBounds(this.node);
        boolean needsInit = SegmentLengths.needsInitialization();
        // Without a node-label provider or a label array for this node, nothing is added.
        Reader nodeLabels = this.graph.getDataProvider(PathKind.nodeLabelLayoutKey);
        if (nodeLabels != null) {
            ContextConfig[] labelLayouts = (ContextConfig[])nodeLabels.get(this.node);
            if (labelLayouts != null) {
                // Example: node x 10 and width 40 give centerX 30, so a label box at x -15 is
                // added at x 15.
                double centerX = nodeLayout.getX() + nodeLayout.getWidth() / 2.0D;
                double centerY = nodeLayout.getY() + nodeLayout.getHeight() / 2.0D;
                int index = 0;

                while(index < labelLayouts.length) {
                    Rect bounds = labelLayouts[index].getBox().getBoundingBox();
                    context.setRect(bounds.x + centerX, bounds.y + centerY, bounds.width, bounds.height);
                    ++index;
                    if (needsInit) {
                        return;
                    }
                }
            }

        }
    }

    /**
     * Adds the node's bounds grown by its EdgeType insets on each side; with no insets nothing is
     * added. Example: x 10, width 40, left 5, right 3 give a rect at x 5 with width 48.
     */
    void addNodeLabelBounds(Region context) {
        EdgeType insets = EdgeType.forNode(this.graph, this.node);
        if (insets != null) {
            Rect bounds = this.graph.getBounds(this.node);
            context.setRect(bounds.getX() - insets.left, bounds.getY() - insets.top, bounds.getWidth() + insets.left + insets.right, bounds.getHeight() + insets.top + insets.bottom);
        }
    }

    /**
     * Same quadrant value: on-edge first, then left, then right. Different quadrant values: labels
     * neither near nor far first, then far, then near. Equal ranks return 0, so the stable sort
     * keeps their list order.
     */
    private static final class LabelOrderComparator implements Comparator<Object> {
        @Override
        public final int compare(Object label1, Object label2) {
            ContextConfig firstLabel = (ContextConfig)label1;
            ContextConfig secondLabel = (ContextConfig)label2;
            PathValue firstPlacement = firstLabel.getDescriptor();
            PathValue secondPlacement = secondLabel.getDescriptor();
            if ((byte)firstPlacement.getQuadrant().getValue() == (byte)secondPlacement.getQuadrant().getValue()) {
                byte firstRank;
                if (firstPlacement.isOnEdge()) {
                    firstRank = -1;
                } else if (firstPlacement.isLeftOfEdge()) {
                    firstRank = 0;
                } else {
                    firstRank = 1;
                }

                byte secondRank;
                if (secondPlacement.isOnEdge()) {
                    secondRank = -1;
                } else if (secondPlacement.isLeftOfEdge()) {
                    secondRank = 0;
                } else {
                    secondRank = 1;
                }

                return Sorting.compareInts(firstRank, secondRank);
            } else {
                byte firstRank;
                if (firstPlacement.isNear()) {
                    firstRank = 1;
                } else if (firstPlacement.isFar()) {
                    firstRank = 0;
                } else {
                    firstRank = -1;
                }

                byte secondRank;
                if (secondPlacement.isNear()) {
                    secondRank = 1;
                } else if (secondPlacement.isFar()) {
                    secondRank = 0;
                } else {
                    secondRank = -1;
                }

                return Sorting.compareInts(firstRank, secondRank);
            }
        }
    }
}
