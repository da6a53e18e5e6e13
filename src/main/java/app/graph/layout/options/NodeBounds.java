/*
 * Wraps another Link so that, after the wrapped link lays out a subtree, a group node is sized and
 * placed to enclose that subtree's members. layoutChildren calls the delegate and has
 * computeNodeBounds measure the box, then stores it on the returned layout node and records the
 * subtree root for the group node in bendMap. It also writes the group node's size, and its
 * location relative to the layout's anchor, into the graph. computeBounds first lets
 * collectConnected add out-edge targets to the member list, then grows a box over the members'
 * placed positions, insets, node labels, bend points and edge labels, or takes a router-supplied
 * box for members the router marks. computeNodeBounds adds the margin, the minimum size and the
 * group node's insets, and placed positions come from computeOffsetWith.
 */
package app.graph.layout.options;

import app.layout.ContextConfig;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.PathKind;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

class NodeBounds implements Link {

    /**
     * Link that does the actual layout; doLayout, layoutChildren and createChildLayout all pass
     * through to it.
     */
    private Link delegate;

    /**
     * Padding added on each side of the measured box; outside strict mode a null argument becomes
     * zero on every side.
     */
    private NodeSpacing margin;

    /**
     * Group node whose size and location layoutChildren sets; computeBounds skips it, so its old
     * size never feeds the box.
     */
    private Node2 node;

    /**
     * Members to enclose; collectConnected appends to this list, so it can grow with each
     * measurement.
     */
    private NodeList2 nodes;

    /**
     * Per-node layout nodes, read by getNodeLayout for child extents and passed as the layouts
     * reader to computeOffset.
     */
    private NodeMap portMap;

    /**
     * Maps a group node to the subtree root it encloses; layoutChildren writes it and
     * computeBounds reads it for members without in-edges.
     */
    private NodeMap bendMap;

    /**
     * Per-subtree-root flag; when true, computeBounds adds the extents of the root's children and
     * skips bend points.
     */
    private Reader attributes;

    /**
     * Optional router; when present, members it marks are measured by its routeSubtree and edge
     * labels are shifted by its getOffset.
     */
    private final TreeEdgeRouter offsets;

    /**
     * Nodes that collectConnected will not add to the member list.
     */
    private HashSet hiddenNodes;

    /**
     * First link down a chain of NodeBounds wrappers that is not itself a NodeBounds, taken from
     * the delegate's own root outside strict mode; in strict mode it is the delegate.
     */
    private Link root;

    /**
     * When true, node label boxes widen the measured box.
     */
    private boolean wrapping;

    /**
     * When true, edge label boxes widen the measured box.
     */
    private boolean compact;

    public NodeBounds(Link delegate, Node2 node, NodeList2 nodes, NodeMap portMap,
            NodeMap bendMap, Reader attributes, NodeSpacing margin, boolean wrapping,
            boolean compact, TreeEdgeRouter offsets, HashSet hiddenNodes) {
        this.delegate = delegate;
        this.node = node;
        this.portMap = portMap;

        boolean strict = AbstractLayouter.isStrictMode();
        this.nodes = nodes;
        this.bendMap = bendMap;
        this.attributes = attributes;
        boolean bool = strict;
        this.offsets = offsets;
        this.hiddenNodes = hiddenNodes;
        if (delegate instanceof NodeBounds) {
            root = ((NodeBounds) delegate).getRoot();
            if (bool)
                root = delegate;
        } else {
            root = delegate;
        }
        if (margin == null) {
            this.margin = NodeSpacing.create(0.0, 0.0, 0.0, 0.0);
            if (bool)
                this.margin = margin;
        } else {
            this.margin = margin;
        }
        this.wrapping = wrapping;
        this.compact = compact;
    }

    public Link getRoot() {
        return root;
    }

    @Override
    public void doLayout(Node2 node,
            AttributeMap constraints) {
        delegate.doLayout(node, constraints);
    }

    @Override
    public Layout.LayoutNode layoutChildren(Reader data, Reader edgeData, Graph graph,
            Node2 subtreeRoot, @Nonnull Direction direction) {

        // The delegate places the subtree first; the box is then measured from the positions it
        // produced.
        Layout.LayoutNode layout = delegate.layoutChildren(data, edgeData, graph,
                subtreeRoot, direction);

        Rect bounds = computeNodeBounds(graph, subtreeRoot, layout);

        layout.setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(),
                bounds.getHeight());

        // Recording the subtree root lets an enclosing NodeBounds sharing this map find where this
        // group node belongs when it measures its own members.
        bendMap.set(node, subtreeRoot);

        graph.setSize(node, bounds.width, bounds.height);

        // The location is stored relative to the anchor, which is where the subtree root is
        // placed. Example: box corner (40, 10) with anchor (100, 50) gives location (-60, -40).
        graph.setLocation(node, bounds.x - layout.getAnchorX(),
                bounds.y - layout.getAnchorY());

        return layout;
    }

    private Rect computeBounds(Graph graph, Node2 subtreeRoot,
            Layout.LayoutNode layout, boolean includeChildren) {

        Reader nodeLabels = graph.getDataProvider(PathKind.nodeLabelLayoutKey);
        boolean lenient = AbstractLayouter.isLenient();
        Reader edgeLabels = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
        // Bounds start at opposite extremes so the first contribution sets them; if nothing
        // contributes, x stays at Double.MAX_VALUE and the width overflows to negative infinity.
        double minX = Double.MAX_VALUE;
        boolean flag = lenient;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        NodeBounds self;
        children: {
            // In lenient mode with children included, every neighbour of the subtree root adds its
            // layout node's extents. dx, dy is the gap between where the layout placed the child
            // and where the graph has it, and it moves the stored extents along with the child.
            if (includeChildren) {
                NodeIterator it = subtreeRoot.neighbors();
                do {
                    if (!it.hasNext()) {
                        break;
                    }
                    Node2 child = it.current2();
                    self = this;
                    if (!flag) {
                        break children;
                    }
                    Point offset = self.computeOffset(child, subtreeRoot, graph,
                            layout, portMap);
                    double dx = offset.getX() - graph.getX(child);
                    double dy = offset.getY() - graph.getY(child);
                    Layout.LayoutNode childLayout = getNodeLayout(child, portMap);
                    minX = Math.min(minX, childLayout.getLeft() + dx);
                    maxX = Math.max(maxX, childLayout.getRight() + dx);
                    minY = Math.min(minY, childLayout.getTop() + dy);
                    maxY = Math.max(maxY, childLayout.getBottom() + dy);
                    it.advance();
                } while (flag);
            }
            self = this;
        }

        // collectConnected extends nodes before the iterator below is taken, so the added targets
        // are measured too; set also decides which edges count further down.
        Set set = self.collectConnected();

        NodeIterator iter = nodes.nodes();
        while (true) {
            int hasMore = iter.hasNext() ? 1 : 0;
            scan: while (true) {
                if (hasMore != 0) {
                    Node2 current = iter.current2();
                    bounds: {
                        // The group node itself is skipped, so its previous size does not feed the
                        // box being computed for it.
                        if (current != node) {
                            int isRoot = current.firstInEdge() == null && current != subtreeRoot ? 1 : 0;
                            Point position;
                            // Members without a parent (but the subtree's own root) are placed at the
                            // offset of the subtree root they represent plus their port offset.
                            if (isRoot != 0) {
                                // For a group node sized by layoutChildren with this same map,
                                // bendMap gives its subtree root and its location is relative to
                                // that root's anchor, so the sum restores its corner: a root
                                // placed at (200, 100) plus (-60, -40) gives (140, 60).
                                position = Point.add(
                                        computeOffset(
                                                (Node2) bendMap.get(current),
                                                subtreeRoot, graph, layout,
                                                portMap),
                                        graph.getLocation(current));
                                if (!flag) {
                                    position = computeOffset(current,
                                            subtreeRoot, graph, layout, portMap);
                                }
                            } else {
                                position = computeOffset(current, subtreeRoot,
                                        graph, layout, portMap);
                            }

                            // Members the router marks skip this block and are measured by
                            // routeSubtree below. Parentless members take no insets. Example: x
                            // 50, width 30 and insets of 5 on each side span 45 to 85.
                            if (offsets == null || !offsets.isMarked(current)) {
                                EdgeType insets = isRoot != 0 ? EdgeType.NONE
                                        : EdgeType.forNode(graph, current);

                                minX = Math.min(minX,
                                        position.getX() - insets.left);
                                maxX = Math.max(maxX,
                                        position.getX() + graph.getWidth(current)
                                                + insets.right);
                                minY = Math.min(minY,
                                        position.getY() - insets.top);
                                maxY = Math.max(maxY,
                                        position.getY() + graph.getHeight(current)
                                                + insets.bottom);

                                // Node label boxes are relative to the node's centre, and only
                                // boxes with positive width and height count. Example: a node at
                                // (50, 20) sized 30 x 10 has centre (65, 25), so a box at x -20 of
                                // width 40 spans 45 to 85.
                                if (isWrapping() && nodeLabels != null) {
                                    ContextConfig[] labels = (ContextConfig[]) nodeLabels
                                            .read(current);
                                    if (labels != null) {
                                        int index = 0;
                                        do {
                                            if (index >= labels.length) {
                                                break;
                                            }
                                            ContextConfig label = labels[index];
                                            double labelWidth = label.getBox().getWidth();
                                            // hasMore is reused here as the sign of the label
                                            // width; the outer loop recomputes it from the
                                            // iterator before the next member.
                                            hasMore = labelWidth > 0.0 ? 1
                                                    : labelWidth == 0.0 ? 0 : -1;
                                            if (!flag) {
                                                continue scan;
                                            }
                                            if (hasMore > 0
                                                    && label.getBox().getHeight() > 0.0) {
                                                Rect labelBounds = label.getBox()
                                                        .getBounds();
                                                app.layout.NodeBounds geometry = graph
                                                        .getNodeBounds(current);
                                                double centerX = position.getX()
                                                        + geometry.getWidth() * 0.5;
                                                double centerY = position.getY()
                                                        + geometry.getHeight() * 0.5;
                                                minX = Math.min(minX,
                                                        labelBounds.getX() + centerX);
                                                maxX = Math.max(maxX,
                                                        labelBounds.getX() + centerX
                                                                + labelBounds.getWidth());
                                                minY = Math.min(minY,
                                                        labelBounds.getY() + centerY);
                                                maxY = Math.max(maxY,
                                                        labelBounds.getY() + centerY
                                                                + labelBounds.getHeight());
                                            }
                                            index++;
                                        } while (flag);
                                    }
                                }

                                // Shift from the member's graph position to its placed one; bend
                                // points are moved by the same amount.
                                double dx = position.getX() - graph.getX(current);
                                double dy = position.getY() - graph.getY(current);

                                int useEdgeLabels = isCompact() && edgeLabels != null
                                        ? 1
                                        : 0;

                                // Only out-edges whose target is in set count, so edges leaving
                                // the enclosed members add nothing.
                                EdgeIterator edgeIterator = current
                                        .outEdges((Edge) null);
                                edgeLoop: while (true) {
                                    int hasEdge = edgeIterator.hasNext() ? 1 : 0;
                                    edgeScan: while (true) {
                                        if (hasEdge != 0) {
                                            Edge edge = edgeIterator.currentEdge();
                                            Node2 target = edge.target();
                                            hasMore = set.contains(target) ? 1 : 0;
                                            if (!flag) {
                                                continue scan;
                                            }
                                            if (hasMore != 0) {
                                                ContextConfig[] found;
                                                labelLookup: {
                                                    pathScan: {
                                                        // Bend points count only when children are not
                                                        // included. Edge labels are read only in compact
                                                        // mode with an edge label provider, and are
                                                        // otherwise taken as null.
                                                        if (!includeChildren) {
                                                            Iterator iterator = graph
                                                                    .getBendPointChain(edge)
                                                                    .iterator();
                                                            do {
                                                                if (!iterator.hasNext()) {
                                                                    break;
                                                                }
                                                                Point point = (Point) iterator
                                                                        .next();
                                                                minX = Math.min(minX,
                                                                        point.getX() + dx);
                                                                maxX = Math.max(maxX,
                                                                        point.getX() + dx);
                                                                minY = Math.min(minY,
                                                                        point.getY() + dy);
                                                                maxY = Math.max(maxY,
                                                                        point.getY() + dy);
                                                                if (!flag) {
                                                                    break pathScan;
                                                                }
                                                            } while (flag);
                                                        }
                                                        if (useEdgeLabels != 0) {
                                                            found = (ContextConfig[]) edgeLabels
                                                                    .read(edge);
                                                            break labelLookup;
                                                        }
                                                    }
                                                    found = null;
                                                }
                                                ContextConfig[] labels = found;
                                                if (labels != null) {
                                                    int index = 0;
                                                    do {
                                                        if (index >= labels.length) {
                                                            break;
                                                        }
                                                        ContextConfig segmentConfig = labels[index];
                                                        double labelWidth = segmentConfig
                                                                .getBox().getWidth();
                                                        hasEdge = labelWidth > 0.0 ? 1
                                                                : labelWidth == 0.0 ? 0 : -1;
                                                        if (!flag) {
                                                            continue edgeScan;
                                                        }
                                                        if (hasEdge > 0 && segmentConfig
                                                                .getBox().getHeight() > 0.0) {
                                                            Rect labelBounds = segmentConfig
                                                                    .getBox().getBounds();
                                                            // Edge label boxes are relative to the target's
                                                            // placed position plus the router's offset for it,
                                                            // or the origin without a router. Example: target at
                                                            // (300, 100), offset (0, -15), box x -10 width 20
                                                            // spans 290 to 310.
                                                            Point targetPosition = computeOffset(
                                                                    target, subtreeRoot,
                                                                    graph, layout, portMap);
                                                            Point start = offsets == null
                                                                    ? Point.ORIGIN
                                                                    : offsets.getOffset(
                                                                            target);
                                                            double pointX = targetPosition
                                                                    .getX() + start.getX();
                                                            double pointY = targetPosition
                                                                    .getY() + start.getY();
                                                            minX = Math.min(minX,
                                                                    labelBounds.getX() + pointX);
                                                            maxX = Math.max(maxX,
                                                                    labelBounds.getX() + pointX
                                                                            + labelBounds.getWidth());
                                                            minY = Math.min(minY,
                                                                    labelBounds.getY() + pointY);
                                                            maxY = Math.max(maxY,
                                                                    labelBounds.getY() + pointY
                                                                            + labelBounds.getHeight());
                                                        }
                                                        index++;
                                                    } while (flag);
                                                }
                                            }
                                            edgeIterator.advance();
                                            if (flag) {
                                                break;
                                            }
                                        }
                                        if (!flag) {
                                            break edgeLoop;
                                        }
                                        break bounds;
                                    }
                                }
                            }
                            // Reached for members the router marks: routeSubtree returns a box for
                            // the member, given the shared member set, and that box is merged as
                            // it is.
                            Rect subBounds = offsets.routeSubtree(graph, current,
                                    subtreeRoot, layout, isWrapping(), isCompact(),
                                    set, portMap);

                            minX = Math.min(minX, subBounds.getX());
                            maxX = Math.max(maxX, subBounds.getX()
                                    + subBounds.getWidth());
                            minY = Math.min(minY, subBounds.getY());
                            maxY = Math.max(maxY, subBounds.getY()
                                    + subBounds.getHeight());
                        }
                    }
                    iter.advance();
                    if (flag) {
                        break;
                    }
                }
                return new Rect(minX, minY, maxX - minX, maxY - minY);
            }
        }
    }

    private Rect computeNodeBounds(Graph graph, Node2 subtreeRoot,
            Layout.LayoutNode layout) {

        // Children's extents are included only when attributes exists and flags the subtree root.
        Rect bounds = computeBounds(graph, subtreeRoot, layout,
                attributes != null && attributes.readBoolean(subtreeRoot));

        EdgeType insets = EdgeType.forNode(graph, node);
        // The margin is added on all four sides, e.g. a margin of 10 turns a 100 x 50 box at (0,
        // 0) into 120 x 70 at (-10, -10).
        double x = bounds.getX() - margin.left;

        double y = bounds.getY() - margin.top;

        double width = bounds.getWidth() + margin.left
                + margin.right;
        double height = bounds.getHeight() + margin.top
                + margin.bottom;

        Reader minimumSizes = graph.getDataProvider(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
        if (minimumSizes != null) {
            NodeSize minimum = (NodeSize) minimumSizes.read(node);
            if (minimum != null) {
                double prefWidth = minimum.width;
                double prefHeight = minimum.height;

                double newX = x;
                double newY = y;
                double widthFinal = width;
                double heightFinal = height;
                // A minimum size grows the box evenly about its centre and never shrinks it: width
                // 80 against a minimum of 100 moves x left by 10 and sets the width to 100.
                if (widthFinal < prefWidth) {
                    newX -= 0.5D * (prefWidth - widthFinal);
                    widthFinal = prefWidth;
                }
                if (heightFinal < prefHeight) {
                    newY -= 0.5D * (prefHeight - heightFinal);
                    heightFinal = prefHeight;
                }

                if (widthFinal != width || heightFinal != height) {
                    x = newX;
                    y = newY;
                    width = widthFinal;
                    height = heightFinal;
                }
            }
        }
        // The group node's insets go outside the margin and minimum size, so the minimum applies
        // to the inner box.
        double outerX = x - insets.left;
        double outerY = y - insets.top;
        double outerWidth = width + (insets.left + insets.right);
        double outerHeight = height + (insets.top + insets.bottom);

        return new Rect(outerX, outerY, outerWidth, outerHeight);
    }

    /**
     * Uses this instance's router; the static form lets callers pass another one.
     */
    Point computeOffset(Node2 target, Node2 subtreeRoot, Graph graph,
            Layout.LayoutNode layout, Reader layouts) {
        return computeOffsetWith(target, subtreeRoot, graph, layout, layouts, offsets);
    }

    private static Edge getStartSegment(Node2 target,
            TreeEdgeRouter router) {
        return (router == null) ? target.firstInEdge() : router.findPrimaryPort(target);
    }

    /**
     * Position of target in the subtree of subtreeRoot as the layout has placed it so far.
     */
    static final Point computeOffsetWith(Node2 target, Node2 subtreeRoot,
            Graph graph, Layout.LayoutNode layout, Reader layouts,
            TreeEdgeRouter router) {
        boolean lenient = AbstractLayouter.isLenient();
        Point position;
        // The subtree root sits at the layout's anchor, the same point layoutChildren subtracts
        // when it stores a group node's location.
        if (target == subtreeRoot) {
            position = new Point(layout.getAnchorX(), layout.getAnchorY());
            if (lenient)
                return position;
        }

        double offsetX = 0.0D;
        double offsetY = 0.0D;
        // The shapes keep the moves of the layout: the target's shape, found below the root's,
        // gives its place; a node that the shape does not hold stands where the graph has it.
        Point placed = layout.positionOf(target);
        if (placed != null)
            return placed;

        app.layout.NodeBounds geometry = graph.getNodeBounds(target);
        position = new Point(geometry.getX() + offsetX, geometry.getY() + offsetY);

        return position;
    }

    /**
     * Whatever the reader holds for target must be a Layout.LayoutNode, or the cast throws
     * ClassCastException.
     */
    private static Layout.LayoutNode getNodeLayout(Node2 target,
            Reader layouts) {
        return (Layout.LayoutNode) layouts.read(target);
    }

    /**
     * In lenient mode this closes the member list under out-edges. Members are scanned in list
     * order, and each visible target not yet held is appended to both nodes and set, so a later
     * pass scans it too. When the index passes the array snapshot the array is refreshed from
     * nodes, and the walk ends when a refresh adds nothing. Example: members [A] with edges A to B
     * and B to C, none hidden, end as [A, B, C]; an empty list gives an empty set.
     */
    private HashSet collectConnected() {
        boolean lenient = AbstractLayouter.isLenient();

        HashSet set = new HashSet(nodes);
        if (!nodes.isEmpty()) {
            Node2[] array = nodes.toNodeArray();
            int i = 0;
            outer: while (true) {
                if (i >= array.length) {
                    array = nodes.toNodeArray();
                }
                int index = i;
                while (index < array.length) {
                    EdgeIterator edgeIterator = array[i]
                            .outEdges((Edge) null);
                    while (true) {
                        if (edgeIterator.hasNext()) {
                            Node2 target = edgeIterator.currentEdge().target();
                            index = isVisible(target) ? 1 : 0;
                            if (!lenient) {
                                break;
                            }
                            if (index != 0 && !set.contains(target)) {
                                nodes.add(target);
                                set.add(target);
                            }
                            edgeIterator.advance();
                            if (lenient) {
                                continue;
                            }
                        }
                        i++;
                        if (!lenient) {
                            return set;
                        }
                        continue outer;
                    }
                }
                return set;
            }
        }
        return set;
    }

    /**
     * hiddenNodes must be non-null once any member has an out-edge, since contains is called on
     * it.
     */
    private boolean isVisible(Node2 target) {
        return !hiddenNodes.contains(target);
    }

    @Override
    public EdgeRouter createChildLayout(Layout layout, Graph graph,
            Node2 target) {
        return delegate.createChildLayout(layout, graph, target);
    }

    public boolean isWrapping() {
        return wrapping;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }
}
