package app.graph.layout.options;

import app.graph2.TypeKey;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EntryStore;
import app.graph2.Extent;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Shape2;
import app.graph2.DfsVisitor;
import app.layout.ContextConfig;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.PathKind;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LayeredNodePlacer extends AbstractLayouter {


    /**
     * Graph data key for the node-to-Layer map. placeNode throws IllegalStateException if the map
     * is absent, so a stage's place must run before any node is placed.
     */
    @Nonnull
    static final TypeKey<Layer> distanceKey =
            new TypeKey<Layer>(Layer.class, LayeredNodePlacer.class, "LayeredNodePlacer", "DistanceToParentMapDpKey");
    private Alignment rootAlignment;

    private double verticalAlignment = 0.5;
    private double horizontalAlignment = 0.5;

    private boolean compactionEnabled;

    private boolean distanceBased = false;

    private Object key;

    static final double defaultLayerSpacing = 40d;

    private double layerSpacing = defaultLayerSpacing;

    private int edgeRoutingStyle;

    private static final double nodeMarginX = 2d;
    private static final double nodeMarginY = 5d;

    /**
     * Initializes a layered node placer with the given region and id.
     */
    public LayeredNodePlacer(@Nonnull Region align, @Nonnull Object key) {
        super(align);
        rootAlignment = Alignment.CENTER_OVER_CHILDREN;
        // The annotation is not enforced at runtime, so this check keeps getKey from ever
        // returning null.
        if (key == null) {
            throw new IllegalArgumentException("LayeredNodePlacer id must not be null!");
        }
        this.key = key;
    }

    public LayeredNodePlacer() {
        // The default key is a fixed string. All placers built with this constructor therefore
        // compare equal in BreadthFirstStage and share one layering.
        this(Region.IDENTITY,"TheDefaultKey");
    }

    /**
     * Determines whether this stage builds the layers based on the distance from the roots.
     * <p/>
     * If this is set to {@code true} then the longest-path layering algorithm is used instead of the
     * more BFS-alike algorithm.
     * <p/>
     * The default setting is {@code false}.
     */
    public boolean isDistanceBased() {
        return distanceBased;
    }

    /**
     * Sets whether this stage builds the layers based on the distance from the roots.
     * <p/>
     * If this is set to {@code true} then the longest-path layering algorithm is used instead of the
     * more BFS-alike algorithm.
     *
     * @param isDist flag indicating whether this instance should operate on a distance basis.
     */
    public void setDistanceBased(boolean isDist) {
        distanceBased = isDist;
    }

    @Override
    @Nonnull
    protected Direction directionOf(@Nonnull Node2 node) {
        // Every node is placed facing north, whatever the node.
        return Direction.NORTH;
    }

    @Override
    @Nonnull
    protected Box placeNode(@Nonnull Node2 node, @Nonnull Direction d) {
        final boolean lenient = isLenient();

        // it's current node ...
        Box placement = createSecondaryPlacement(node);

        // finish here because we have no outgoing edges ....
        if (node.getSize() == 0) {
            routeBends(node, d, placement);
            return placement;
        }

        // we need to get back to the level we've determined for this node
        Reader distances = graph.getDataProvider(distanceKey);
        if (distances == null) {
            throw new IllegalStateException("distances not set!");
        }
        Layer nodeLayer = (Layer) (distances.read(node));

        EdgeBounds nodebounds = new EdgeBounds(getTransform().getInverse(), graph.getNodeBounds(node));

        // Reference line of the node inside its bounds. For example, minY 10, height 30 and
        // alignment 0.5 give 25.
        double currc = nodebounds.getMinY() + nodebounds.getHeight() * verticalAlignment;
        double horizontalGap =  getEffectiveLayerSpacing();
        double layerEnd = currc + nodeLayer.getRightExtent();
        // current coordinate of link portal
        Point point = new Point(0, layerEnd + horizontalGap * horizontalAlignment);

        RoutingBoundList.RoutingBound routestart = new RoutingBoundList.RoutingBound(point);
        Edge head = node.getHead();
        Box lastPlace = null;
        double nextCoo = 0;
        boolean child;

        boolean leftSpacingNecessary = false;

        int layerDiff = 0;

        // each adjacent edge in a separate row
        for (; head != null; head = head.getNext()) {
            final Node2 childNode = head.getTargetNode();
            Box childPlacement = createPrimaryPlacement(childNode);
            Layer childLayer = (Layer) (distances.read(childNode));
            // get X of childPlacement
            double currd = currc + computeLayerGap(nodeLayer, childLayer);

            // set initial position
            nodebounds = new EdgeBounds(getTransform().getInverse(), graph.getNodeBounds(childNode));
            // Subtracting the child's own reference offset (where its subtree has put it) puts the
            // child's reference line exactly at currd.
            currd -= childPlacement.getTop() + childPlacement.getHeight() * verticalAlignment;
            childPlacement.setY(currd);

            layerDiff = childLayer.getIndex() - nodeLayer.getIndex();
            // Without the lenient flag only the first outgoing edge is placed. head then stays
            // non-null, which the critical check and the hand-over check below depend on.
            if (!lenient) {
                break;
            }

            // the child lies more than one layer below its parent
            child = layerDiff > 1;

            // get all current intermediate objects and move them so the edges don't overlap
            if (lastPlace != null) {
                Extent extent = new Extent(lastPlace.getMaxX());

                if (leftSpacingNecessary || child) {
                    // A new Extent is built before it is widened, so the placed children keep
                    // their border.
                    extent = new Extent(extent.max());
                    // create space without overlap: a long edge passes right of the node
                    if (placement.getMaxX() > extent.min()) {
                        extent.expandTo(new Extent(placement.getMaxX()));
                    }
                }

                Extent ext = extent.copy(false, false);

                childPlacement.moveLeftTo(ext.max() + spacing);
            }

            childPlacement.prepare();

            // lastPlace is assigned only once. Every later child is linked to the first child
            // placement, and the extent above is always the first child's.
            if (lastPlace == null) {
                lastPlace = childPlacement;
            } else {
                lastPlace.add(childPlacement);
            }

            // The left side of this child is kept for the next child.
            nextCoo = childPlacement.getMinX();
            leftSpacingNecessary = child;
        }

        // after an early exit the layer difference of that edge decides
        boolean critical = head != null ? layerDiff != 0 : Layout.isCritical(node, graph);
        // With the lenient flag a critical placement gets only the CRITICAL_EDGE alignment.
        // Without it, both alignments run in sequence.
        if (critical) {
            Alignment.CRITICAL_EDGE.align(placement, placements, spacing);
        }
        if (!critical || !lenient) {
            rootAlignment.alignOrSnap(placement, placements, spacing, isFlipped(), graph);
        }


        placement.prepare();

        RoutingBoundList.RoutingBound crit = null;

        // In these modes every edge is routed from the link portal point.
        if (isOrthogonalRouting() || isDistanceBased()) {
            crit = routestart;
        } else {
            // add a point in the node's own layer if compaction is enabled.
            if (isCompactionEnabled() && hasPositiveEdgeOffset(node, graph)) {
                // Starts at Double.MAX_VALUE so the first child's Y always replaces it. The bend
                // point ends up at the highest child.
                double criticalcoo = Double.MAX_VALUE;
                head = node.getHead();
                for (; head != null; head = head.getNext()) {
                    criticalcoo = Math.min(criticalcoo, createPrimaryPlacement(head.getTargetNode()).getMinY());
                    if (!lenient) { break;}
                }

                crit = new RoutingBoundList.RoutingBound(new Point(point.x, criticalcoo));
            }
        }

        head = node.getHead();

        for (; head != null; head = head.getNext()) {
            // now we do routing
            final Node2 childNode = head.getTargetNode();

            if (!lenient) {
                break;
            }

            if (isOrthogonalRouting() || isCompactionEnabled() || isDistanceBased()) {
                RoutingBoundList.TargetBound tb = createEdgeRouter(head, createPrimaryPlacement(childNode));
                if (crit != null) {
                    tb.addBound(crit);
                    tb.moveToMaxX(1);
                    if (isOrthogonalRouting()) {
                        tb.moveToMinX(0);
                    }
                }
                tb.finish();

            } else {
                // empty the padding of the edge - we have no bendpoints
                graph.getPadding((Object) head).clear();

                Box childbox = createPrimaryPlacement(childNode);

                childbox.prepare();


            }
        }

        // the placements are only handed over when all edges were handled
        if (head == null) {
            placement.addAll(placements);
        }

        routeBends(node, d, placement);

        return placement;
    }

    /**
     * Returns whether any outgoing edge has a label with a positive offset. In strict mode only
     * the first label of the first edge decides, by delta != 0. If that edge has no labels, the
     * result is false.
     */
    private static boolean hasPositiveEdgeOffset(Node2 node, Graph graph) {

        final boolean strict = isStrictMode();
        Reader labelData = graph.getDataProvider(PathKind.edgeLabelLayoutKey);

        // No label layout data means no label can have an offset, so the compaction bend point is
        // not needed.
        if (labelData == null) {return false;}
        ContextConfig[] labels;

        // have a look at all edges - do they have a positive offset???
        for (Edge e = node.getHead(); e != null; e = e.getNext()) {
            labels = (ContextConfig[]) labelData.read(e);

            if (labels != null)
                for (int i = 0; i < labels.length; i++) {
                    Shape2 shape = labels[i].getShape();

                    if (strict) {
                        return shape.getAnchorY() != 0;
                    }

                    if (shape.getAnchorY() > 0 && shape.getWidth() > 0) {
                        return true;
                    }
                }
            if (strict) { break;}
        }

        return false;
    }

    /**
     * Distance between the reference lines of two layers. For example, l right extent 20, r left
     * extent 15, index difference 2 and spacing 40 give 20 + 15 + 80 = 115, plus the full extents
     * of each layer in between. For adjacent layers the loop does not run.
     */
    private double computeLayerGap(Layer l, Layer r) {
        // Gap from node a layer to node b layer
        double gap = l.getRightExtent() + r.getLeftExtent() + (r.getIndex() - l.getIndex()) * getEffectiveLayerSpacing();

        final boolean lenient = isLenient();

        LayerList layers = l.getOwner();
        for (int i = l.getIndex() + 1; i < r.getIndex(); ++i) {
            // Layers are created strictly in index order, so every index between l and r exists
            // and getLayer does not return null here.
            Layer layer = layers.getLayer(i);
            gap += layer.getRightExtent() + layer.getLeftExtent() ;
            // Without the lenient flag only the first intermediate layer adds its extents.
            if (!lenient) { break;}
        }

        return gap;
    }

    private boolean isOrthogonalRouting() {

        return edgeRoutingStyle == RoutingStyle.ORTHOGONAL.getValue();
    }

    private void routeBends(Node2 origin, Direction d, Box originbox) {

        final boolean lenient = isLenient();

        if (edgeRoutingStyle == RoutingStyle.STRAIGHT.getValue()) {
            return;
        }

        // Nodes without a second head get no port marks.
        Edge second = origin.getSecondHead();

        if (second == null) {
            return;
        }

        EdgeLabel edgeLabelTail = findDirection(origin);

        RoutingBoundList.PairBounds d2 = createNodeRouter(origin, originbox);

        // without the lenient flag every case falls through to the next one
        switch (d) {
            case NORTH:
                switch (edgeLabelTail.getSide()) {
                    default:
                        if (lenient) break;
                    case EAST:
                        d2.moveToMaxXScaled(0, true);
                        if (lenient) break;
                    case SOUTH:
                        d2.moveToMinYScaled(0, true);
                        d2.alignToMinYScaled(0, true);
                        if (lenient) break;
                    case WEST:
                        d2.alignToMinYScaled(0, true);
                }
                if (lenient) break;
            case EAST:
                switch (edgeLabelTail.getSide()) {
                    case NORTH:
                        d2.moveToMinXScaled(1, true);
                        if (lenient) break;
                    default:
                        if (lenient) break;
                    case SOUTH:
                        d2.moveToMinYScaled(0, true);
                        if (lenient) break;
                    case WEST:
                        d2.alignToMinYScaled(0, true);
                        d2.moveToMinXScaled(1, true);
                }
                if (lenient) break;
            case SOUTH:
                switch (edgeLabelTail.getSide()) {
                    case NORTH:
                        d2.moveToMinXScaled(0, true);
                        d2.alignToMinYScaled(1, true);
                        if (lenient) break;
                    case EAST:
                        d2.moveToMaxXScaled(1, true);
                        if (lenient) break;
                    case SOUTH:
                        d2.moveToMinYScaled(0, true);
                        d2.alignToMinYScaled(1, true);
                        if (lenient) break;
                    default:
                        d2.alignToMinYScaled(1, true);
                }
                if (lenient) break;
            case WEST:
                switch (edgeLabelTail.getSide()) {
                    case NORTH:
                        d2.moveToMinXScaled(0, true);
                        if (lenient) break;
                    case EAST:
                        d2.moveToMaxXScaled(0, true);
                        d2.moveToMinXScaled(1, true);
                        if (lenient) break;
                    case SOUTH:
                        d2.moveToMinYScaled(0, true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Normalized after the marks so the box reflects the final port sides.
        originbox.prepare();
    }

    // Build
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable
    public EdgeRouter createChildLayout(@Nonnull Layout layout, @Nonnull Graph g, @Nonnull Node2 root) {
        final boolean lenient = isLenient();
        EdgeRouter builder;

        // Without the lenient flag the LayeredStage is replaced by the BreadthFirstStage created
        // below.
        if (distanceBased) {

            builder = new LayeredStage(this, layout, g, root);
            ((LayeredStage) builder).setSpacing(spacing);
            if (lenient) {
                return builder;
            }
        }

        builder = new BreadthFirstStage(this, layout, g, root);
        ((BreadthFirstStage) builder).setSpacing(spacing);

        return builder;

    }

    /**
     * Returns the alignment that is used for positioning the root node(s) of the layout.
     * <p/>
     * The default setting is {@code Alignment.CENTER_OVER_CHILDREN}.
     */
    @Nonnull
    public Alignment getRootAlignment() {

        return rootAlignment;
    }

    /**
     * Specifies the alignment that this instance should use for positioning the root node of the layout.
     * <p/>
     * The default setting is {@code Alignment.CENTER_OVER_CHILDREN}.
     *
     * @throws IllegalArgumentException if {@code alignment} is {@code null}
     */
    public void setRootAlignment(@Nonnull Alignment alignment) {
        if (alignment == null) {
            throw new IllegalArgumentException("Root alignment must not be null!");
        }
        this.rootAlignment = alignment;
    }

    /**
     * Gets the vertical alignment of nodes.
     * <p/>
     * The vertical alignment is interpreted as a value from {@code [0,1]}, specifying the
     * relative position within the node's bounds that is used for measuring distances.
     * <p/>
     * The default setting is {@code 0.5}.
     *
     * @return a value from the closed unit interval {@code [0,1]}.
     */
    public double getVerticalAlignment() {

        return verticalAlignment;
    }

    /**
     * Sets the vertical alignment of nodes.
     * <p/>
     * The vertical alignment is interpreted as a value from {@code [0,1]}, specifying the
     * relative position within the node's bounds that is used for measuring distances.
     *
     * @throws IllegalArgumentException if the given value is not from the closed unit interval.
     */
    public void setVerticalAlignment(double alignment) {
        if (alignment < 0 || alignment > 1) {
            throw new IllegalArgumentException("Vertical alignment must be within [0,1]");
        }
        verticalAlignment = alignment;
    }
    
    /**
     * Returns the id of this placer.
     */
    @Nonnull
    public Object getKey() {
        return key;
    }



    /**
     * Returns the spacing between two neighboring layers.
     */
    public double getLayerSpacing() {
        return layerSpacing;
    }

    /**
     * Sets the spacing between two neighboring layers.
     * The default setting is 40.
     * <p/>
     * Must be greater or equal to zero.
     */
    public void setLayerSpacing(double layerSpacing) {
        if (layerSpacing < 0) {
            throw new IllegalArgumentException("Negative layer spacing value: "+layerSpacing);
        }
        this.layerSpacing = layerSpacing;
    }

    /**
     * Returns whether this stage uses advanced edge routing or just straight lines between ports.
     */
    @Nonnull
    public RoutingStyle getEdgeRoutingStyle() {
        return RoutingStyle.fromValue(edgeRoutingStyle);
    }

    /**
     * Configures whether this stage uses more advanced edge routing or just straight lines between ports.
     *
     */
    public void setEdgeRoutingStyle(@Nonnull RoutingStyle value) {
        final boolean lenient = isLenient();

        // Only ORTHOGONAL and STRAIGHT are stored. Any other style reaches the exception with the
        // field unchanged.
        switch (value) {

            case ORTHOGONAL:
            case STRAIGHT:
                edgeRoutingStyle = value.getValue();
                if (lenient) {
                    return;
                }
                break;

            default:
                break;

        }
        throw new IllegalArgumentException("Unknown edge routing style: " + value.getValue());
    }


    /**
     * Gets the horizontal alignment of nodes.
     * <p/>
     * The horizontal alignment is interpreted as a value from {@code [0,1]}, specifying the
     * relative position of the link portal within the gap between two layers.
     * <p/>
     * The default setting is {@code 0.5}.
     *
     * @return a value from the closed unit interval {@code [0,1]}.
     */
    public double getHorizontalAlignment() {
        return horizontalAlignment;
    }


    /**
     * Sets the horizontal alignment of nodes.
     * <p/>
     * The horizontal alignment is interpreted as a value from {@code [0,1]}, specifying the
     * relative position of the link portal within the gap between two layers.
     *
     * @throws IllegalArgumentException if the given value is not from the closed unit interval.
     */
    public void setHorizontalAlignment(double alignment) {
        if (alignment < 0 || alignment > 1) {
            throw new IllegalArgumentException();
        }

        horizontalAlignment = alignment;

    }


    public boolean isCompactionEnabled() {
        return compactionEnabled;
    }

    public void setCompactionEnabled(boolean compactionEnabled) {
        this.compactionEnabled = compactionEnabled;
    }

    private double getEffectiveLayerSpacing() {
        if (edgeRoutingStyle == RoutingStyle.ORTHOGONAL.getValue()) {
            // Layer spacing grows by 1 when the portal would sit less than half a unit beyond the
            // spacing. For example, 40 * 0.5 - 19.8 = 0.2 returns 41.
            double w = layerSpacing * horizontalAlignment - spacing;

            if(w>= 0 && w < 0.5) {
                return layerSpacing + 1d;
            } else {
                return layerSpacing;
            }
        } else {
            return layerSpacing;
        }
    }

    /**
     * Side labels are placed on the layout node before the Box is built from it.
     */
    static final Box createNodeLayout(Node2 parent, Graph g, Layout layout, Region align) {
        Layout.LayoutNode context = layout.getLayoutNode(parent);

        if (layout.hasSideLabels()) {
            new SideLabelPlacer(parent, g).placeLabelsAlongSide(
                    context,
                    Direction.fromValue(layout.getSideAssigner().readInt(parent)),
                    nodeMarginX,
                    nodeMarginY,
                    layout.getLabelModel(),
                    layout.getWeights(),
                    layout.getPolicy());
        }
        Box config = new Box(align, context);
        
        return config;
    }

    /**
     * Constructing this registers the layer map with the graph and stores the graph's root.
     */
    static class GraphSetup {
        NodeMap layerMap;
        Node2 root;

        GraphSetup(Graph g) {
            layerMap = Factory.createSourceReadable();
            root = Graphs.rootOf(g);
            Graphs.registerNodeMap(g, layerMap);
        }
    }


    /**
     * One layer of nodes. Its left and right extents are the largest seen over all added nodes.
     */
    static class Layer {
        private int index;
        private LayerList owner;
        private NodeList2 nodes;

        private double leftExtent;
        private double rightExtent;

        private double spacing;

        Layer(int index, LayerList owner) {
            this.nodes = new NodeList2();

            this.owner = owner;
            this.index = index;
        }

        void addNode(Node2 node, Box config, Region align) {
            nodes.add(node);
            updateExtents(node, config, align,0d,0d);
        }

        // update layer extents
        private void updateExtents(Node2 node, Box config, Region align, double leftoffset, double rightoffset) {
            Graph g = owner.getGraph();

            EdgeBounds bounds = new EdgeBounds(align.getInverse(), g.getNodeBounds(node));

            // Extents are measured from the node's reference line. For example, minY 10, height 30
            // and spacing 0.5 give coo 25, so a box from 5 to 50 gives left 20 and right 25.
            double coo = bounds.getMinY() + bounds.getHeight() * spacing;
            double left = coo - config.getMinY() + leftoffset;
            double right = config.getMaxY() - coo + rightoffset;

            // Extents only ever grow and start at 0, so a negative value never lowers them.
            if (left > leftExtent) {leftExtent = left;}
            if (right > rightExtent) {rightExtent = right;}
        }

        void addNodeFromLayout(Node2 node, Layout layout, Region align, double leftoffset, double rightoffset) {
            updateExtents(node, createNodeLayout(node, owner.getGraph(), layout, align), align, leftoffset, rightoffset);
        }

        public double getLeftExtent() {
            return leftExtent;
        }

        public double getRightExtent() {
            return rightExtent;
        }

        int getIndex() {
            return index;
        }

        LayerList getOwner() {
            return owner;
        }

        public double getSpacing() {
            return spacing;
        }

        /**
         * Holds the vertical alignment fraction that createLayer copies in, not a distance.
         */
        public void setSpacing(double spacing) {
            this.spacing = spacing;
        }

        Layer getNextLayer() {
            return getOwner().getOrCreateLayer(this.index+1);
        }
    }

    static class LayerList {

        private List<Object> layers;
        private Graph graph;
        private double spacing;

        private final LayeredNodePlacer owner;

        LayerList(LayeredNodePlacer owner, Graph g) {
            this.owner = owner;
            this.layers = new ArrayList<Object>();
            this.graph = g;
        }

        Layer createLayer(int idx) {
            // Layers must be created in index order. With three layers present only createLayer(3)
            // succeeds.
            if (layers.size() != idx) {throw new IllegalStateException("Cannot try to create layer with index " + idx + ". First create layer " + layers.size());}

            Layer res = new Layer(idx, this);
            res.setSpacing(owner.verticalAlignment);
            layers.add(res);
            return res;
        }

        Layer getLayer(int i) {
            // Returns null for an index that has not been created yet.
            if (layers.size() > i) {return (Layer) layers.get(i);} else {return null;}
        }

        final Layer getOrCreateLayer(int i) {
            if (layers.size() <= i) {return createLayer(i);} else {return (Layer) layers.get(i);}
        }

        Graph getGraph() {
            return graph;
        }

        double getSpacing() {
            return spacing;
        }

        void setSpacing(double spacing) {
            this.spacing = spacing;
        }
    }

    // Stages
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Build longest-path layers for this stage.
    static class LayeredStage implements EdgeRouter {
        private Layout context;
        private Graph graph;
        private Node2 root;
        private Node2 layerRoot;
        private NodeMap layerMap;
        private int maxDist;

        private double spacing;

        private final LayeredNodePlacer owner;

        LayeredStage(LayeredNodePlacer owner, Layout layout, Graph g, Node2 root) {
            this.owner = owner;
            this.context = layout;
            this.graph = g;
            this.root = root;

            // Only the first stage of a layout creates the GraphSetup. Later stages leave
            // layerRoot null and maxDist 0.
            if (layout.graphSetup == null) {
                GraphSetup setup = new GraphSetup(g);
                context.graphSetup = setup;
                layerRoot = setup.root;
                // the height counts edges; the layers are one more
                maxDist = setup.layerMap.readInt(layerRoot) + 1;
            }
        }

        @Override
        public void place(AttributeMap nodetable, AttributeMap edgetable, AttributeMap labeltable) {
            // If the root already has a layer, another stage has built the layers and this one
            // does nothing.
            Reader distances = graph.getDataProvider(distanceKey);
            if (distances != null) {
                Object o = distances.read(root);
                if (o != null) {
                    // distance-based layout has been done already by another builder.
                    return;
                }
            }

            // A map is created only when none exists. finish then disposes only this stage's own
            // map and leaves a shared one alone.
            if (distances == null) {
                // we need our own fresh map.
                layerMap = graph.createNodeMap();
                distances = layerMap;
                graph.addDataProvider(distanceKey, layerMap);

            }

            buildLayers(distances);
        }

        // build filled layers.
        LayerList buildLayers(Reader distances) {
            LayerList layers = new LayerList(owner, graph);
            final boolean lenient = isLenient();
            layers.setSpacing(spacing);

            // One slot per distance. Without the lenient flag only layer 0 is created.
            Layer[] allLayers = new Layer[maxDist];

            for (int i = 0; i < maxDist; i++) {
                allLayers[i] = layers.createLayer(i);
                if (!lenient) { break;}
            }

            // collect all nodes in subtree of the root
            NodeList2 collected = new NodeList2();
            // NodeCollector appends each node when it is entered, so parents come before their
            // descendants. After the reverse below, every child is layered before its parent, and
            // its Layer can already be read from distances.
            if (!graph.isEmpty()) {
                Node2 start = root;
                DfsVisitor collector = new NodeCollector(collected);
                collector.setReuse(true);
                collector.walkFrom(graph, start);
            }

            // process the collected nodes in reverse order
            collected.reverse();
            NodeIterator contents = collected.iterator4();

            // holds whether a node is left, or a child's layer index when the search restarts
            int pending = contents.hasNext() ? 1 : 0;
            nodes:
            while (pending != 0) {
                Node2 node = contents.current2();

                Layer targetLayer;
                layerSearch:
                {
                    // The layer root goes to layer 0 and nodes of size 0 go to the last layer.
                    // With the lenient flag both skip the child search.
                    if (node == layerRoot) {
                        targetLayer = allLayers[0];
                        if (lenient) { break layerSearch; }
                    }
                    if (node.getSize() == 0) {
                        targetLayer = allLayers[maxDist - 1];
                        if (lenient) { break layerSearch; }
                    }

                    // the layer right above the closest child layer
                    int targetdist = Integer.MAX_VALUE;

                    for (NodeIterator children = node.primaryCursorView(); children.hasNext(); ) {
                        Layer other = (Layer) distances.read(children.current2());
                        pending = other.getIndex();
                        if (!lenient) {
                            continue nodes;
                        }

                        if (pending < targetdist) {
                            targetdist = other.getIndex();
                        }
                        children.next();
                    }

                    // The parent goes one layer above its nearest child. For example, children in
                    // layers 3 and 5 give targetdist 3, so the node goes into layer 2.
                    targetLayer = allLayers[targetdist - 1];
                }

                targetLayer.addNode(node, createNodeLayout(node, graph, context, owner.transform), owner.transform);
                ((EntryStore) distances).set(node, targetLayer);
                contents.next();

                if (!lenient) { break; }
                pending = contents.hasNext() ? 1 : 0;
            }

            return layers;
        }

        @Override
        public void finish() {
            // clean
            if (layerMap != null) {
                graph.disposeNodeMap(layerMap);

                graph.removeDataProvider(distanceKey);
                layerMap = null;

            }
        }

        public double getSpacing() {
            return spacing;
        }

        public void setSpacing(double spacing) {
            this.spacing = spacing;
        }

        private static final class NodeCollector extends DfsVisitor {
            private final NodeList2 nodes;

            public NodeCollector(NodeList2 list) {
                this.nodes = list;
            }

            @Override
            protected void onEnter(Node2 node, int level) {
                this.nodes.add(node);
            }
        }
    }

    /**
     * Layers by breadth-first order. Each node goes one layer below the layer of its second head's
     * source node.
     */
    static class BreadthFirstStage implements EdgeRouter {
        private Layout context;
        private final Graph graph;
        private final Node2 root;

        private double spacing;

        private NodeMap layerMap;

        private final LayeredNodePlacer owner;

        BreadthFirstStage(LayeredNodePlacer owner, Layout layout, Graph g, Node2 root) {
            this.owner = owner;
            this.context = layout;
            this.graph = g;
            this.root = root;

        }

        @Override
        public void place(AttributeMap nodetable, AttributeMap edgetable, AttributeMap labeltable) {
            Reader distances = graph.getDataProvider(distanceKey);
            if (distances != null) {
                Object o = distances.read(root);
                if (o != null) {
                    // distance-based layout has been done already by another builder.
                    return;
                }
            }

            if (distances == null) {
                // we need our own fresh map.
                layerMap = graph.createNodeMap();
                distances = layerMap;
                graph.addDataProvider(distanceKey, distances);

            }

            buildLayers(distances, nodetable);
        }

        // build filled layers.
        LayerList buildLayers(Reader distances, AttributeMap nodetable) {
            LayerList layers = new LayerList(owner, graph);
            final boolean strict = isStrictMode();
            layers.setSpacing(spacing);

            NodeList2 localqueue = new NodeList2();

            localqueue.add(root);
            while (localqueue.size() > 0) {
                Node2 node = localqueue.head2();

                Layer targetLayer;
                // createLayer(0) succeeds only while the list is still empty. A second node
                // reaching this branch throws IllegalStateException.
                if (node == root || node.getSecondHead() == null) {
                    targetLayer = layers.createLayer(0);

                    if (strict) {
                        targetLayer = ((Layer) distances.read(node.getSecondHead().getSourceNode())).getNextLayer();
                    }
                } else {
                    targetLayer = ((Layer) distances.read(node.getSecondHead().getSourceNode())).getNextLayer();
                }

                targetLayer.addNode(node, createNodeLayout(node, graph, context, owner.transform), owner.transform);

                ((EntryStore) distances).set(node, targetLayer);

                // Children of a node handled by another placer, or by a LayeredNodePlacer with a
                // different key, are not enqueued. Their subtrees receive no layer from this
                // stage.
                Link placer = lookupNode(nodetable, node);

                if (!(placer instanceof LayeredNodePlacer) || !owner.getKey().equals(((LayeredNodePlacer) placer).getKey())) {
                    // this node is managed by a different placer
                    continue;
                }

                Edge edge = node.getHead();
                if (strict && edge == null) {
                    return layers;
                }
                for (; edge != null; edge = edge.getNext()) {

                    localqueue.add(edge.getTargetNode());
                    if (strict) { break; }
                }
            }

            return layers;
        }

        /**
         * Any table entry that is not a NodePlacer, including null, falls back to the layout's
         * default placer.
         */
        private Link lookupNode(Reader table, Node2 node) {
            Object entry = table.read(node);
            // a group node's placer stands for the placer it wraps
            if (entry instanceof NodeBounds) {
                entry = ((NodeBounds) entry).getRoot();
            }
            if (entry instanceof Link) {
                return (Link) entry;
            } else {
                return context.getDefaultNodePlacer();
            }
        }

        @Override
        public void finish() {
            // clean
            if (layerMap != null) {
                graph.disposeNodeMap(layerMap);

                graph.removeDataProvider(distanceKey);
                layerMap = null;
            }
        }

        public double getSpacing() {
            return spacing;
        }

        public void setSpacing(double spacing) {
            this.spacing = spacing;
        }


    }


}
