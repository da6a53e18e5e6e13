package app.graph.layout.options;

import app.layout.AbstractLayout;
import app.layout.Graph;
import app.graph.layout.options.GraphUtils;
import app.layout.LabelAlignment;
import app.layout.LayoutAlgorithm;
import app.layout.PointList;
import app.layout.Graph2;
import app.graph2.TypeKey;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graphs;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Algorithm for arranging the nodes of a tree.
 * The children of each node are packed so that the subtree approximates a
 * desired aspect ratio.
 */
public class TreeLayout extends AbstractLayout
{

    /**
     * Defines the aspect ratio (width/height) that is favoured for the subtree
     * of each node.
     */
    @Nonnull
    public static final TypeKey<Double> subtreeAspectRatioKey = new
        TypeKey<Double>(Double.class, TreeLayout.class,
                             "AspectRatioTreeLayout",
                             "SubtreeAspectRatioDpKey");

    /**
     * Defines the policy on how the root of a subtree shall be placed.
     */
    @Nonnull
    public static final TypeKey<LabelPosition> rootPlacementKey = new
        TypeKey<LabelPosition>(LabelPosition.class, TreeLayout.class,
                                    "AspectRatioTreeLayout",
                                    "RootPlacementDpKey");

    /**
     * Defines the policy on how the children of a node shall be laid out.
     */
    @Nonnull
    public static final TypeKey<Orientation2> routingPolicyKey = new
        TypeKey<Orientation2>(Orientation2.class, TreeLayout.class,
                                   "AspectRatioTreeLayout",
                                   "SubtreeRoutingPolicyDpKey");

    /**
     * Specifies the root of the tree to be layouted.
     *
     * @see Layout#defaultTreeFlag
     */
    @Nonnull
    public static final TypeKey<Boolean> treeFlagKey =
        Layout.ROOT_NODE_OPTION;

    /**
     * The nodeOrder map contains the relation between the nodes in the graph and the
     * set of data the calculation of the layout algorithm needs for each node.
     */
    private NodeMap nodeOrder;

    /**
     * The tree contains additional structural information of the tree layouted
     * by this instance.
     */
    private RootedTree treeStructure;

    /**
     * The graph currently being laid out.
     */
    @Nullable protected Graph graph;

    /**
     * The horizontal spacing added to each child when packing the children of a node.
     */
    private double nodeSeparation = 10.0;

    /**
     * The vertical spacing added to each child when packing the children of a node.
     */
    private double subtreeSeparation = 10.0;

    /**
     * The offset of the first edge point from the border of the parent node.
     */
    private double edgeOffset = 5.0;

    /**
     * The desired aspect ratio the subtree, i.e. the ratio between the width and height
     * of the subtree layout, if no other ratio was given for the subtree.
     */
    private double aspectRatio = 1.41;

    /**
     * A policy that determines how the parent node of a subtree is placed relative
     * to the subtree itself.
     */
    private LabelPosition rootPlacement;

    /**
     * A policy that determines how the children of a tree node are placed
     * relative to their parent node.
     */
    private Orientation2 routingPolicy;

    /**
     * The spacing between a node and its subtree.
     */
    private double levelSeparation = 20.0;

    /**
     * The comparator to sort the children of a node.
     */
    Comparator<Object> childComparator;

    /**
     * Constructs a new TreeLayout instance.
     */
    public TreeLayout()
    {
        // Both defaults match the initial values promised by getRootPlacement and
        // getRoutingPolicy; change them together with those docs.
        rootPlacement = LabelPosition.CORNER;
        routingPolicy = Orientation2.HORIZONTAL;

        LayoutAlgorithm algorithm = getCoreAlgorithm();

        try {
            // The selection settings are applied only when the default algorithm is a
            // Graph2; any other algorithm is left unconfigured.
            if (algorithm instanceof Graph2) {
                ((Graph2) algorithm).setTracking(false);
                ((Graph2) algorithm).setLimitToSelection(true);
            }
        } catch (IllegalArgumentException ex1) {
            // rethrow returns its argument, so the caught exception is thrown again unchanged.
            throw rethrow(ex1);
        }
    }

    /**
     * Returns the horizontal spacing added to each child when packing the
     * children of a node.
     */
    public double getNodeSeparation()
    {
        return nodeSeparation;
    }

    /**
     * Sets the horizontal spacing added to each child when packing the
     * children of a node.
     */
    public void setNodeSeparation(double separation)
    {
        try {
            // Zero is accepted and packs children with no horizontal gap; only negative values are
            // rejected, and they carry no message.
            if (separation < 0.0) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        nodeSeparation = separation;
    }

    /**
     * Returns the vertical spacing added to each child when packing the
     * children of a node.
     */
    public double getSubtreeSeparation()
    {
        return subtreeSeparation;
    }

    /**
     * Sets the vertical spacing added to each child when packing the children
     * of a node.
     */
    public void setSubtreeSeparation(double separation)
    {
        try {
            // Zero is accepted; only negative values are rejected.
            if (separation < 0.0) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        subtreeSeparation = separation;
    }

    /**
     * These overrides only delegate to the superclass.
     */
    @Override
    public void setPartitioningEnabled(boolean flag)
    {
        super.setPartitioningEnabled(flag);
    }

    @Override
    public void setPlacementEnabled(boolean flag)
    {
        super.setPlacementEnabled(flag);
    }

    @Override
    public void setSequencingEnabled(boolean flag)
    {
        super.setSequencingEnabled(flag);
    }

    @Override
    public void setLayeringEnabled(boolean flag)
    {
        super.setLayeringEnabled(flag);
    }

    /**
     * Calculates the layout for all nodes in the specified graph.
     *
     * @param graph the graph to lay out.
     */
    @Override
    public void doLayout(@Nonnull final Graph graph)
    {
        // Read once, so the whole run uses a single mode even if it changes meanwhile.
        final boolean strict = AbstractLayouter.isStrictMode();

        try {
            // Non-trees are rejected before prepare runs, so the graph is left untouched.
            if (!Graphs.isTree(graph)) {
                throw new LayoutException("Graph is not a tree");
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        app.layout.GraphUtils.resetPaths(graph, true);

        this.graph = graph;

        // A root marked through treeFlagKey takes precedence; the structural root is only the
        // fallback.
        Node2 root = GraphUtils.findNodeAt(graph, treeFlagKey);

        if (root == null) {
            root = Graphs.rootOf(graph);
        }

        // Only an empty graph has no root: it is left as it is.
        if (root == null) {
            return;
        }

        // The edges that point toward the root are turned away from it for the layout and turned
        // back only after all coordinates are set.
        ElementSet rootEdges = Graphs.directTree(graph, root);

        // isLeaf answers in measureNode and assignCoordinates depend on the root chosen here.
        treeStructure = new RootedTree(graph, root);

        // The map lives for this call only and is released below once assignCoordinates, and the
        // drawEdges calls inside it, stop reading it.
        nodeOrder = graph.createNodeMap();

        NodeIterator it2 = TreeWalk.collect(root).iterator4();

        measuring:
        {
            while (it2.hasMore()) {
                Node2 child = it2.current2();
                measureNode(child);
                it2.advance();

                if (strict) {
                    // Leaving this block also skips assignCoordinates, so strict mode measures one
                    // child and assigns no coordinates.
                    break measuring;
                }
            }

            // determine positions by comb-like positioning the children
            assignCoordinates(root);
        }

        graph.releaseNodeMap(nodeOrder);

        // turn the collected edges back
        while (!rootEdges.isEmpty()) {
            Edge edge = rootEdges.head2();

            try {
                // The path is reversed with its edge.
                app.layout.GraphUtils.reverseEdgeLayout(graph.getPointList(edge));

                graph.reverseEdge(edge);

                if (strict) {
                    // Strict mode stops after the first edge, which leaves the other root edges
                    // turned.
                    return;
                }
            } catch (IllegalArgumentException ex1) {
                throw rethrow(ex1);
            }
        }

    }

    /**
     * Returns the aspect ratio to use for the specified node's subtree.
     */
    protected double getSubtreeAspectRatio(@Nonnull Node2 node)
    {
        // With no reader for the key, every node uses the instance-wide ratio.
        Reader reader = graph.getReader(subtreeAspectRatioKey);

        try {
            if (reader == null) {
                return getAspectRatio();
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        Object ratio = reader.read(node);

        try {
            // Any Number is accepted, so an Integer 2 becomes 2.0; null and other types fall back
            // to the default ratio.
            if (ratio instanceof Number) {
                return ((Number) ratio).doubleValue();
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        return getAspectRatio();
    }

    /**
     * Creates the layout data of the specified node and computes the space
     * required by the node and its subtree.
     */
    private void measureNode(Node2 node)
    {
        NodeData data = new NodeData();
        final boolean lenient = AbstractLayouter.isLenient();

        // The data must be stored before layoutSubtree runs, because layoutSubtree writes
        // childCount into this same object.
        nodeOrder.set(node, data);

        // Leaves have no contour and take only their own size from the code below.
        if (!treeStructure.isLeaf(node)) {
            LabelPosition placement = getNodeRootPlacement(node);
            Orientation2 policy = getNodeRoutingPolicy(node);
            // The contour is the packed size of the children with the trailing separations
            // removed.
            final NodeSize contour = layoutSubtree(node, getSubtreeAspectRatio(node));

            sizing:
            {
                // Children go below the node and are centred on it. With node 30x20, contour
                // 100x60 and levelSeparation 20, the height is 20 + 40 + 60 = 120 and the width is
                // max(30, 100) = 100.
                if (LabelPosition.TOP.equals(placement)) {
                    data.height = graph.getHeight(node) + (2.0 * levelSeparation) +
                                  contour.getHeight();
                    data.width = Math.max(graph.getWidth(node), contour.getWidth());

                    if (lenient) {
                        break sizing;
                    }
                }

                double nodeWidth = graph.getWidth(node);
                double nodeHeight = graph.getHeight(node);
                // These are the bounding areas with the children below (horizontalSize) or beside
                // the node (verticalSize). With node 30x20, contour 100x60 and levelSeparation 20:
                // 140 * 120 = 16800 against 170 * 100 = 17000, so CORNER puts the children below.
                double horizontalSize = (Math.max(nodeWidth,
                                                  contour.getWidth() +
                                                  (2.0 * levelSeparation)) * (nodeHeight +
                                                                              contour.getHeight() +
                                                                              (2.0 *
                                                                                        levelSeparation)));
                double verticalSize = ((nodeWidth + (2.0 * levelSeparation) +
                                        contour.getWidth()) * Math.max(nodeHeight,
                                                                       contour.getHeight() +
                                                                       (2.0 *
                                                                                  levelSeparation)));
                double newHeight;

                // childCount is the count stored by layoutSubtree into this NodeData.
                if ((data.childCount <= 1) &&
                    !Orientation2.HORIZONTAL.equals(policy)) {
                    newHeight = subtreeSeparation + contour.getHeight();
                } else {
                    newHeight = (2.0 * levelSeparation) + contour.getHeight();

                    if (!lenient) {
                        // Outside lenient mode both branches end with subtreeSeparation plus the
                        // contour height.
                        newHeight = subtreeSeparation + contour.getHeight();
                    }
                }

                // results are discarded
                if (levelSeparation < nodeWidth) {
                    Math.max(nodeWidth, contour.getWidth() + (2.0 * levelSeparation));

                    if (!lenient) {
                        Math.max(nodeWidth, (contour.getWidth() + levelSeparation) + nodeWidth);
                    }
                } else {
                    Math.max(nodeWidth, (contour.getWidth() + levelSeparation) + nodeWidth);
                }

                double newWidth;

                arrangement:
                {
                    notCorner:
                    {
                        sideBySide:
                        {
                            // Only CORNER chooses between the two arrangements by comparing areas;
                            // other placements skip to the CORNER_SIDE check.
                            if (!LabelPosition.CORNER.equals(placement)) {
                                break notCorner;
                            }

                            // Equal areas count as side by side.
                            if (!(horizontalSize < verticalSize)) {
                                break sideBySide;
                            }

                            newHeight += nodeHeight;

                            // A node wider than levelSeparation has its children indented 2 *
                            // levelSeparation under it; a narrower node has them start to its
                            // right. assignCoordinates uses the same test, so the two must change
                            // together.
                            if (levelSeparation < nodeWidth) {
                                newWidth = Math.max(nodeWidth,
                                                    contour.getWidth() + (2.0 * levelSeparation));

                                if (lenient) {
                                    break arrangement;
                                }
                            }

                            newWidth = Math.max(nodeWidth,
                                                (contour.getWidth() + levelSeparation) +
                                                nodeWidth);

                            if (lenient) {
                                // Outside lenient mode no break in this block fires, so every
                                // later step also runs: newHeight keeps growing and newWidth ends
                                // with the value from the last assignment.
                                break arrangement;
                            }
                        }

                        // Side by side, the width is the node, the 2 * levelSeparation gap and the
                        // contour, for example 30 + 40 + 100 = 170.
                        data.hasSideChildren = true;
                        newHeight = Math.max(newHeight, nodeHeight);
                        newWidth = (nodeWidth + contour.getWidth() + (2.0 * levelSeparation));

                        if (lenient) {
                            break arrangement;
                        }
                    }

                    // CORNER_SIDE always places the children beside the node.
                    if (LabelPosition.CORNER_SIDE.equals(placement)) {
                        data.hasSideChildren = true;
                        newHeight = Math.max(newHeight, nodeHeight);
                        newWidth = (nodeWidth + contour.getWidth() + (2.0 * levelSeparation));

                        if (lenient) {
                            break arrangement;
                        }
                    }

                    newHeight += nodeHeight;

                    if (levelSeparation < nodeWidth) {
                        newWidth = Math.max(nodeWidth,
                                            contour.getWidth() + (2.0 * levelSeparation));

                        if (lenient) {
                            break arrangement;
                        }
                    }

                    newWidth = Math.max(nodeWidth,
                                        (contour.getWidth() + levelSeparation) + nodeWidth);
                }

                data.width = newWidth;
                data.height = newHeight;
            }

            // Kept for assignCoordinates, which centres TOP children using the contour width.
            data.contour = contour;

            if (lenient) {
                // Outside lenient mode control reaches the lines below, which reset even an inner
                // node to its own size.
                return;
            }
        }

        data.width = graph.getWidth(node);
        data.height = graph.getHeight(node);
    }

    /**
     * Computes the offsets of the children of the specified node relative to
     * each other for the desired aspect ratio, and returns the size of this
     * arrangement.
     */
    private NodeSize layoutSubtree(Node2 node, double aspectRatio)
    {
        double nodeSep = nodeSeparation;
        final boolean lenient = AbstractLayouter.isLenient();
        double adjacentSep = subtreeSeparation;
        Orientation2 routingPolicy = getNodeRoutingPolicy(node);

        // The array needs a slot for every child iterated, or the store throws
        // ArrayIndexOutOfBoundsException.
        Rectangle2[] allocation = new Rectangle2[node.getSize()];
        int childCount = 0;
        final Rectangle2 subRect = new Rectangle2();
        // Every child must already carry NodeData in nodeOrder, because its measured size is read
        // here.
        NodeIterator it2 = new NodeList2(sortedChildren(node)).iterator4();
        int placedCount;

        // calculate the size of each child node
        packing:
        {
            // HORIZONTAL packs the children as they are; the other policy packs them transposed.
            if (Orientation2.HORIZONTAL.equals(routingPolicy)) {
                NodeIterator it = it2;
                // Grown here so that the gap subtracted at the return matches the one added to
                // each rectangle.
                adjacentSep += levelSeparation;

                while (it.hasMore()) {
                    Node2 child = it.current2();
                    NodeData data = (NodeData) nodeOrder.read(child);

                    // Outside lenient mode the loop ends before any rectangle is stored.
                    if (!lenient) {
                        break;
                    }

                    allocation[childCount++] = new Rectangle2(0.0, 0.0,
                                                              data.width +
                                                              nodeSep,
                                                              data.height +
                                                              adjacentSep);
                    it.advance();
                }

                // The returned count becomes the node's childCount.
                placedCount = GraphUtils.placeRects(allocation, subRect, aspectRatio,
                                                    LabelAlignment.LEADING);
                childCount = 0;

                NodeIterator it1 = it2;

                // it1 is the same iterator as it2. The reset makes the second pass visit children
                // in the same order as the first, which keeps allocation[i] paired with the i-th
                // child.
                it2.reset();

                while (it1.hasMore()) {
                    Node2 child = it1.current2();
                    NodeData data = (NodeData) nodeOrder.read(child);
                    Rectangle2 b = allocation[childCount++];

                    data.offsetX = b.getX();
                    data.offsetY = b.getY();
                    it1.advance();

                    if (!lenient) {
                        // Outside lenient mode only the first child receives an offset, and the
                        // transposed branch is skipped.
                        break packing;
                    }
                }

                if (lenient) {
                    break packing;
                }
            }

            NodeIterator it = it2;
            // In the transposed case levelSeparation goes into the width gap, and the return
            // subtracts it again.
            nodeSep += levelSeparation;

            while (it.hasMore()) {
                Node2 child = it.current2();
                NodeData data = (NodeData) nodeOrder.read(child);

                if (!lenient) {
                    break;
                }

                allocation[childCount++] = new Rectangle2(0.0, 0.0,
                                                          data.height +
                                                          adjacentSep,
                                                          data.width + nodeSep);
                it.advance();
            }

            // Width and height are swapped, so the ratio is inverted as well, e.g. 1.41 becomes
            // about 0.709. setAspectRatio keeps it above zero.
            placedCount = GraphUtils.placeRects(allocation, subRect, 1.0 / aspectRatio,
                                                LabelAlignment.LEADING);
            // The packed bounds are swapped back into the untransposed frame.
            subRect.setRect(subRect.getY(), subRect.getX(), subRect.getHeight(),
                            subRect.getWidth());
            childCount = 0;

            NodeIterator it1 = it2;

            it2.reset();

            while (it1.hasMore()) {
                Node2 child = it1.current2();
                NodeData data = (NodeData) nodeOrder.read(child);
                Rectangle2 b = allocation[childCount++];

                // The offsets are transposed back in the same way.
                data.offsetX = b.getY();
                data.offsetY = b.getX();
                it1.advance();
            }
        }

        // This is the NodeData that measureNode stored before calling this method.
        NodeData nodeData = (NodeData) nodeOrder.read(node);
        nodeData.childCount = placedCount;

        // The trailing separation of the outermost rectangles is removed. A width of 150 from x 0
        // with nodeSep 10 gives 140.
        return new NodeSize((subRect.getWidth() - subRect.getX()) - nodeSep,
                            (subRect.getHeight() - subRect.getY()) - adjacentSep);
    }

    /**
     * Returns an iterator over the children of the specified node in sorted order, according to a comparator.
     *
     * @param parent the tree node whose children shall be sorted.
     */
    @Nonnull
    protected NodeIterator sortedChildren(@Nonnull Node2 parent)
    {
        try {
            if (childComparator != null) {
                // Sorting reorders the parent's children in place, so the order persists after
                // this layout.
                parent.sortPrimary(childComparator);
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        return parent.primaryCursorView();
    }

    /**
     * Returns the comparator to sort the children of a node.
     *
     * @return the comparator used to sort the children of a node.
     */
    @Nullable
    public Comparator<Object> getChildComparator()
    {
        return childComparator;
    }

    /**
     * Sets the comparator to sort the children of a node. If it is set to
     * <code>null</code>, the original ordering of the children is preserved.
     *
     * @param comparator the new comparator to use for sorting the children of a node.
     */
    public void setChildComparator(@Nullable Comparator<Object> comparator)
    {
        childComparator = comparator;
    }

    /**
     * Sets all nodes in this subtree into their calculated layout positions.
     */
    private void assignCoordinates(Node2 root)
    {
        final boolean lenient = AbstractLayouter.isLenient();

        // now iterate over the child nodes and place them accordingly
        NodeList2 rootQueue = new NodeList2(root);

        queue:
        while (!rootQueue.isEmpty()) {
            // A child's location is set before it is dequeued, so its own children are offset from
            // its final position.
            Node2 current = rootQueue.head2();

            if (!treeStructure.isLeaf(current)) {
                NodeData data = (NodeData) nodeOrder.read(current);
                LabelPosition placement = getNodeRootPlacement(current);
                Orientation2 routingPolicy = getNodeRoutingPolicy(current);
                double newX;
                double newY;

                origin:
                {
                    // TOP: children start 2 * levelSeparation below the node and are centred on
                    // it. With centre 100 and contour width 140, newX is 30.
                    if (LabelPosition.TOP.equals(placement)) {
                        newY = ((graph.getY(current) + graph.getHeight(current)) +
                                (2.0 * levelSeparation));
                        newX = (graph.getCenterX(current) - (data.contour.getWidth() / 2.0));

                        if (lenient) {
                            break origin;
                        }
                    }

                    double nodeWidth = graph.getWidth(current);

                    // Side children start 2 * levelSeparation to the right, matching the width
                    // computed in measureNode.
                    if (data.hasSideChildren) {
                        if ((data.childCount > 1) ||
                            Orientation2.HORIZONTAL.equals(routingPolicy)) {
                            newY = graph.getY(current) + (2.0 * levelSeparation);

                            if (!lenient) {
                                newY = graph.getY(current) + subtreeSeparation;
                            }
                        } else {
                            newY = graph.getY(current) + subtreeSeparation;
                        }

                        newX = graph.getX(current) + nodeWidth +
                               (2.0 * levelSeparation);

                        if (lenient) {
                            break origin;
                        }
                    }

                    if ((data.childCount > 1) ||
                        Orientation2.HORIZONTAL.equals(routingPolicy)) {
                        newY = ((graph.getY(current) + graph.getHeight(current)) +
                                (2.0 * levelSeparation));

                        if (!lenient) {
                            newY = ((graph.getY(current) + graph.getHeight(current)) +
                                    subtreeSeparation);
                        }
                    } else {
                        newY = ((graph.getY(current) + graph.getHeight(current)) +
                                subtreeSeparation);
                    }

                    // Same width test as measureNode, so the indent matches the reserved width.
                    if (levelSeparation < nodeWidth) {
                        newX = graph.getX(current) + (2.0 * levelSeparation);

                        if (lenient) {
                            break origin;
                        }
                    }

                    newX = graph.getX(current) + levelSeparation + nodeWidth;
                }

                EdgeIterator it = current.outEdges((Edge) null);

                while (it.hasMore()) {
                    // Each edge is taken as running from parent to child, so the child is its
                    // target.
                    Node2 child = it.currentEdge().getTarget();
                    NodeData subData = (NodeData) nodeOrder.read(child);

                    // The offsets come from layoutSubtree and are relative to the child origin
                    // computed above.
                    graph.setLocation(child, newX + subData.offsetX,
                                      newY + subData.offsetY);
                    rootQueue.pushFirst(child);
                    it.advance();

                    if (!lenient) {
                        // Outside lenient mode only the first child is placed, and the edge to
                        // current is not routed.
                        continue queue;
                    }
                }
            }

            Edge parent = current.getSecondHead();

            if (parent != null) {
                // The path is rebuilt from scratch using the source node's own placement and
                // policy.
                PointList edgePoints = graph.getPointList(parent);

                edgePoints.clear();
                drawEdges(edgePoints, parent.getSource(), current,
                          getNodeRootPlacement(parent.getSource()),
                          getNodeRoutingPolicy(parent.getSource()));
            }

            // Outside lenient mode only one node is processed.
            if (!lenient)
                break;
        }
    }

    /**
     * Computes the points of the edge from the specified parent to the
     * specified node.
     */
    protected void drawEdges(@Nonnull PointList edgePoints,
                             @Nonnull Node2 parent, @Nonnull Node2 current,
                             @Nonnull LabelPosition placement,
                             @Nonnull Orientation2 routingPolicy)
    {
        // The parent's NodeData must still be in nodeOrder, which holds only while applyLayout
        // runs.
        NodeData data = (NodeData) nodeOrder.read(parent);
        double nodeWidth = graph.getWidth(parent);
        final boolean strict = AbstractLayouter.isStrictMode();
        double nodeHeight = graph.getHeight(parent);

        if (LabelPosition.TOP.equals(placement)) {
            double centerX = graph.getCenterX(parent);
            // The bend lies levelSeparation below the parent, halfway into the 2 * levelSeparation
            // gap left by assignCoordinates.
            double trunkY = (graph.getY(parent) + nodeHeight) + levelSeparation;

            edgePoints.addPoint(centerX, trunkY);

            if (Orientation2.HORIZONTAL.equals(routingPolicy)) {
                // levelSeparation above the child, so the horizontal run sits in the gap above the
                // child.
                double branchY = graph.getY(current) - levelSeparation;
                edgePoints.addPoint(centerX, branchY);
                edgePoints.addPoint(graph.getCenterX(current), branchY);

                if (!strict) {
                    return;
                }
            }

            double branchX;

            branch:
            {
                // A child left of the parent's centre is reached from its right side, any other
                // from its left, levelSeparation away.
                if (graph.getCenterX(current) < centerX) {
                    branchX = (graph.getX(current) + graph.getWidth(current)) +
                              levelSeparation;

                    if (!strict) {
                        break branch;
                    }
                }

                branchX = graph.getX(current) - levelSeparation;
            }

            edgePoints.addPoint(branchX, trunkY);
            edgePoints.addPoint(branchX, graph.getCenterY(current));

            if (!strict) {
                // In strict mode control continues and the corner route below is appended as well.
                return;
            }
        }

        double originX;
        double originY;

        origin:
        {
            if (data.hasSideChildren) {
                // Taken from the centre, the y part lies edgeOffset below the top edge; height 20
                // and offset 5 give -5.
                edgePoints.setSourceOffset(new Point(0.0, (0.0 - (nodeHeight / 2.0)) + edgeOffset));
                // levelSeparation right of the parent, halfway into the 2 * levelSeparation gap
                // before the side children.
                originX = (graph.getX(parent) + nodeWidth) + levelSeparation;
                originY = graph.getY(parent) + edgeOffset;

                if (!strict) {
                    break origin;
                }
            }

            edgePoints.setSourceOffset(new Point((0.0 - (nodeWidth / 2.0)) +
                                     edgeOffset, 0.0));
            // The route starts edgeOffset in from the parent's left edge and bends levelSeparation
            // below it.
            originX = graph.getX(parent) + edgeOffset;
            originY = (graph.getY(parent) + nodeHeight) + levelSeparation;
        }

        edgePoints.addPoint(originX, originY);

        if (Orientation2.HORIZONTAL.equals(routingPolicy)) {
            double middleY = graph.getY(current) - levelSeparation;

            edgePoints.addPoint(originX, middleY);
            edgePoints.addPoint(graph.getCenterX(current), middleY);

            if (!strict) {
                return;
            }
        }

        // The vertical run passes levelSeparation left of the child.
        double middleX = graph.getX(current) - levelSeparation;

        edgePoints.addPoint(middleX, originY);
        edgePoints.addPoint(middleX, graph.getCenterY(current));
    }

    /**
     * Returns the graph routing policy for the specified graph node.
     * <p/>
     * This implementation considers node level graph properties defined by the
     * property keys {@link #routingPolicyKey}.
     */
    @Nonnull
    protected Orientation2 getNodeRoutingPolicy(@Nonnull Object node)
    {
        Reader reader = graph.getReader(routingPolicyKey);

        try {
            if (reader == null) {
                return getRoutingPolicy();
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        Object orientation = reader.read(node);

        try {
            if (orientation != null) {
                // Non-null values must be Orientation2; any other type throws ClassCastException,
                // which the handler does not catch.
                return (Orientation2) orientation;
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        return getRoutingPolicy();
    }

    /**
     * Returns the root position for the specified graph node.  This
     * implementation considers node level graph properties defined by the
     * property keys {@link #rootPlacementKey}.
     */
    @Nonnull
    protected LabelPosition getNodeRootPlacement(@Nonnull Object node)
    {
        Reader reader = graph.getReader(rootPlacementKey);

        try {
            if (reader == null) {
                return getRootPlacement();
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        Object placement = reader.read(node);

        try {
            if (placement != null) {
                // Non-null values must be LabelPosition; any other type throws ClassCastException.
                return (LabelPosition) placement;
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        return getRootPlacement();
    }

    /**
     * Returns the desired aspect ratio the subtree, i.e. the ratio between the width and height
     * of the subtree layout, if no other ratio was given for the subtree.
     */
    public double getAspectRatio()
    {
        return aspectRatio;
    }

    /**
     * Sets the desired aspect ratio the subtree, i.e. the ratio between the width and height
     * of the subtree layout, if no other ratio was given for the subtree.
     * @param aspectRatio the desired aspect ratio.
     */
    public void setAspectRatio(double aspectRatio)
    {
        try {
            // Zero and negative values are rejected because the transposed packing divides by this
            // ratio.
            if (aspectRatio <= 0.0) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        this.aspectRatio = aspectRatio;
    }

    /**
     * Returns the default root placement of nodes to be layouted by this
     * instance. Note that the actual root placement of a node may be
     * overridden by attaching an appropriate property key/value pair. By
     * default, the root placement of a node is the current value of this
     * property. The initial default is <code>CORNER</code>.
     */
    @Nonnull
    public LabelPosition getRootPlacement()
    {
        return rootPlacement;
    }

    /**
     * Sets the default root placement of nodes to be layouted by this
     * instance. Note that the actual root placement of a node may be
     * overridden by attaching an appropriate property key/value pair. By
     * default, the root placement of a node is the current value of this
     * property. The initial default is <code>CORNER</code>.
     * @param placement the desired root placement.
     */
    public void setRootPlacement(@Nonnull LabelPosition placement)
    {
        this.rootPlacement = placement;
    }

    /**
     * Returns the default routing policy used by this instance to place the
     * children of each node. Note that the actual policy of a node may be
     * overridden using the {@link #routingPolicyKey}. By default, the routing
     * policy of a node is the current value of this property. The initial
     * default is <code>HORIZONTAL</code>.
     *
     * @see #setRoutingPolicy(Orientation2)
     */
    @Nonnull
    public Orientation2 getRoutingPolicy()
    {
        return routingPolicy;
    }

    /**
     * Sets the default routing policy used by this instance to place the
     * children of each node. Note that the actual policy of a node may be
     * overridden using the {@link #routingPolicyKey}. By default, the routing
     * policy of a node is the current value of this property. The initial
     * default is <code>HORIZONTAL</code>.
     *
     * @param policy the desired default policy.
     */
    public void setRoutingPolicy(@Nonnull Orientation2 policy)
    {
        this.routingPolicy = policy;
    }

    /**
     * Returns the spacing between a node and its subtree.
     */
    public double getLevelSeparation()
    {
        return levelSeparation;
    }

    /**
     * Sets the spacing between a node and its subtree.
     */
    public void setLevelSeparation(double levelSeparation)
    {
        try {
            // Zero is accepted and removes the gap between a node and its subtree.
            if (levelSeparation < 0.0) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex1) {
            throw rethrow(ex1);
        }

        this.levelSeparation = levelSeparation;
    }

    /**
     * Returns its argument unchanged so that callers can write throw rethrow(ex).
     */
    private static IllegalArgumentException rethrow(IllegalArgumentException ex1)
    {
        return ex1;
    }

    // layout data kept for each node
    static final class NodeData
    {
        /**
         * For inner nodes these hold the space of the node and its subtree; for leaves, only the
         * node's own size.
         */
        double width;
        double height;
        /**
         * Relative to the origin of the parent's child area.
         */
        double offsetX;
        double offsetY;
        /**
         * Stays null for leaves.
         */
        NodeSize contour;
        /**
         * The count returned by GraphUtils.placeRects.
         */
        int childCount;
        /**
         * Set when the children sit to the right of the node; read by assignCoordinates and
         * drawEdges.
         */
        boolean hasSideChildren;
    }

}
