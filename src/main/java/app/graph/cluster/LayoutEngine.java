/*
 * Lays out a graph by building a work diagram over it, or reusing a given one, and then running a
 * fixed sequence of phases on that diagram: an initial phase, a main phase, an optional
 * post-processor and a final phase. Optional hierarchy, packing, constraints and sweep stages, and
 * a label placer, are opened before the phases and closed afterwards in a fixed order. A time
 * budget in milliseconds is split between the phases. After the main phase, edges may be joined
 * across straight chains around busy nodes; before the final phase, every edge gets a minimum
 * distance from its label descriptors and is pinned. The joined edges are removed again once the
 * final phase has run.
 */
package app.graph.cluster;

import java.util.HashSet;
import java.util.Set;
import app.layout.AbstractLayout;
import app.layout.Block;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;
import app.layout.NodeStyleKey;
import app.layout.PathKind;
import app.graph2.CachedState;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Factory;
import app.graph2.Reader;

/**
 * All options are set through setters before doLayout runs. initialize has to be called after the
 * first phase and the edge order options are set, or an Optimizer first phase never receives the
 * edge list.
 */
class LayoutEngine extends AbstractLayout
{

    /**
     * Read only by doLayout, which passes it to the Marker label placer when a post-processor has
     * run.
     */
    private GraphContext edgeRegistry;

    /**
     * Label style that resolveEntry returns when no descriptor is found for an edge; the sweep
     * stage also receives it in prepare and finish.
     */
    private LabelStyle fallbackValue;
    /**
     * Used in place of a fresh Diagram only while reuseWork is true.
     */
    protected Diagram workGraph;
    private AbstractTreeLayout constraints;

    private Callback packingStage;
    private Scheduler hierarchyStage;
    private Point2 sweepStage;
    /**
     * Enables groupChains after the main phase, unless the constraints stage freezes the layout.
     */
    private boolean collectSet;

    /**
     * When true, doLayout skips the initial phase and the stage setup and apply steps, and
     * discards the layout context at the end.
     */
    protected boolean reuseWork = false;
    /**
     * When true, label descriptors are applied to the graph before the initial phase and reverted
     * after the stages have applied their results.
     */
    protected boolean useSpacing = true;
    /**
     * Enables the label placer steps of doLayout, and sceneTransform is then dereferenced without
     * a null check in those steps.
     */
    protected boolean compactMode = false;
    protected boolean debugEnabled = false;

    /**
     * Spacing unit given to the phases, and the divisor that turns label extents into minimum
     * distances in doLayout.
     */
    protected int unitSize;
    protected Binder initialPhase;
    protected Routable2 mainPhase;
    protected Chain finalPhase;
    protected Router postProcessor;

    protected EdgeLabelPlacer sceneTransform;
    private boolean refineRoutes;
    /**
     * Grid stage settings created in the constructor; setSpacing keeps their spacing in step with
     * unitSize.
     */
    protected NodeStyleKey settings = null;

    /**
     * Budget in milliseconds, measured with System.currentTimeMillis. Long.MAX_VALUE means no
     * limit, and every phase limit is then Long.MAX_VALUE too.
     */
    private long timeBudget = Long.MAX_VALUE;

    public LayoutEngine()
    {
        // Labeling, self loops and components are switched off, and the grid stage is switched on
        // with the engine's own settings object.
        super();
        this.fallbackValue = new LabelStyle();
        this.setLabelingEnabled( false );
        this.setSelfLoopsEnabled( false );
        this.settings = new NodeStyleKey( ( Layouter ) null );
        this.setGridStage( this.settings );
        this.setGridStageEnabled( true );
        if ( this.compactMode )
        {
            this.sceneTransform = new EdgeLabelPlacer();
        }
        this.setComponentsEnabled( false );
    }

    private boolean edgeOrdering;
    private boolean preserveEdgeOrder;
    private EdgeList edgeList;
    /**
     * Passed to an EdgeRouter7 main phase as its compact flag on each run.
     */
    private boolean orthogonalMode = true;
    private boolean pathsEnabled;
    private boolean pathGrouping;

    /** Whether the edges left out of the embedding go back in the edge list's order. */
    public void setEdgeOrdering( boolean edgeOrdering )
    {
        this.edgeOrdering = edgeOrdering;
    }

    /** Whether the edge list's order is kept even without edge ordering. */
    public void setPreserveEdgeOrder( boolean preserveEdgeOrder )
    {
        this.preserveEdgeOrder = preserveEdgeOrder;
    }

    /** The order of the edges that go back into the embedding, may be null. */
    public void setEdgeList( EdgeList edgeList )
    {
        this.edgeList = edgeList;
    }

    public boolean isOrthogonalMode()
    {
        return this.orthogonalMode;
    }

    public void setOrthogonalMode( boolean orthogonalMode )
    {
        this.orthogonalMode = orthogonalMode;
    }

    public boolean isPathsEnabled()
    {
        return this.pathsEnabled;
    }

    public void setPathsEnabled( boolean pathsEnabled )
    {
        this.pathsEnabled = pathsEnabled;
    }

    public boolean isPathGrouping()
    {
        return this.pathGrouping;
    }

    public void setPathGrouping( boolean pathGrouping )
    {
        this.pathGrouping = pathGrouping;
    }

    private boolean relaxed;
    private boolean autoLayout = true;

    /** Same as {@link #setInitialPhase} (the name the group run uses for its task). */
    public void setSolverTask( RoutingOptions task )
    {
        this.setInitialPhase( task );
    }

    /** Same as {@link #setMainPhase} (the name the group run uses). */
    public void setLabelCollector( Routable2 collector )
    {
        this.setMainPhase( collector );
    }

    /** Same as {@link #setFinalPhase} (the name the group run uses for its port spacing). */
    public void setPortSpacer( Chain spacer )
    {
        this.setFinalPhase( spacer );
    }

    /** Same as {@link #setSceneTransform} (the name the group run uses for its label placer). */
    public void setMarker( EdgeLabelPlacer marker )
    {
        this.setSceneTransform( marker );
    }

    /** With incremental, the engine lays its given work graph out again (as reuseWork). */
    public void setIncremental( boolean incremental )
    {
        this.reuseWork = incremental;
    }

    public boolean isRelaxed()
    {
        return this.relaxed;
    }

    public void setRelaxed( boolean relaxed )
    {
        this.relaxed = relaxed;
    }

    public boolean isAutoLayout()
    {
        return this.autoLayout;
    }

    public void setAutoLayout( boolean autoLayout )
    {
        this.autoLayout = autoLayout;
    }

    /**
     * Hands the engine's options to its phases once all are set: with edge ordering or a kept
     * edge order, the first phase puts the left out edges back in the edge list's order.
     */
    public void initialize()
    {
        // Has an effect only when the first phase is an Optimizer. The edge list is passed only
        // when edge ordering or a kept edge order is set, and null otherwise, so a later change of
        // these options needs another call.
        if ( this.initialPhase instanceof Optimizer )
        {
            ( (Optimizer) this.initialPhase ).setEdgeList( this.edgeOrdering || this.preserveEdgeOrder ? this.edgeList : null );
        }
    }

    public long getTimeBudget()
    {
        return this.timeBudget;
    }

    public void setTimeBudget( long budget )
    {
        this.timeBudget = budget;
    }

    @Override
    protected void prepareGraph( Graph graph )
    {
    }

    public void setFallbackValue( LabelStyle fb )
    {
        this.fallbackValue = fb;
    }

    public void setWorkGraph( Diagram wg )
    {
        this.workGraph = wg;
    }


    public boolean isRefineRoutes()
    {
        return this.refineRoutes;
    }

    public void setRefineRoutes( boolean refine )
    {
        this.refineRoutes = refine;
    }

    public void setEdgeRegistry( GraphContext reg )
    {
        this.edgeRegistry = reg;
    }

    public int getSpacing()
    {
        return this.unitSize;
    }

    /**
     * @see #getSpacing()
     */
    public void setSpacing( int spacing )
    {
        // Both values are set so that the grid stage and the phases, which receive unitSize, work
        // with the same spacing.
        this.settings.setSpacing( spacing );
        this.unitSize = spacing;
    }

    public boolean isCollectSet()
    {
        return this.collectSet;
    }

    public void setCollectSet( boolean collectSet )
    {
        this.collectSet = collectSet;
    }

    public boolean isUseSpacing()
    {
        return this.useSpacing;
    }

    public void setUseSpacing( boolean useSpacing )
    {
        this.useSpacing = useSpacing;
    }

    public boolean isCompactMode()
    {
        return this.compactMode;
    }

    public void setCompactMode( boolean compactMode )
    {
        this.compactMode = compactMode;
    }

    public boolean isDebugEnabled()
    {
        return this.debugEnabled;
    }

    public void setDebugEnabled( boolean debugMode )
    {
        this.debugEnabled = debugMode;
    }

    public void setInitialPhase( Binder initial )
    {
        this.initialPhase = initial;
    }

    public Binder getInitialPhase()
    {
        return this.initialPhase;
    }

    public void setMainPhase( Routable2 mainPhase )
    {
        this.mainPhase = mainPhase;
    }

    public Routable2 getMainPhase()
    {
        return this.mainPhase;
    }

    public void setFinalPhase( Chain finalPhase )
    {
        this.finalPhase = finalPhase;
    }

    public Chain getFinalPhase()
    {
        return this.finalPhase;
    }

    public void setPostProcessor( Router postProcessor )
    {
        this.postProcessor = postProcessor;
    }

    /** Same as {@link #setPostProcessor} (the name the group run uses). */
    public void setChecker( Router checker )
    {
        this.setPostProcessor( checker );
    }

    public Router getPostProcessor()
    {
        return this.postProcessor;
    }

    public void setSceneTransform( EdgeLabelPlacer sceneTransform )
    {
        this.sceneTransform = sceneTransform;
    }

    public EdgeLabelPlacer getSceneTransform()
    {
        return this.sceneTransform;
    }

    private boolean isRootPhaseEmpty()
    {
        // True only when the final phase is a LayoutPhase at level 0; doLayout then brackets the
        // final phase with a ResizeHandle.
        return ( this.getFinalPhase() instanceof LayoutPhase
                && ( ( LayoutPhase ) this.getFinalPhase() ).getLevel() == 0 );
    }

    /**
     * A null collection counts as empty. doLayout uses this method so that an edgeless graph still
     * runs the full pipeline while any stage has work left.
     */
    private boolean hasPendingChanges()
    {
        if ( this.hierarchyStage != null && this.hierarchyStage.getNodes() != null
             && !this.hierarchyStage.getNodes().isEmpty() )
        {
            return true;
        }
        else if ( this.constraints != null && this.constraints.getChildren() != null
                  && !this.constraints.getChildren().isEmpty() )
        {
            return true;
        }
        else if ( this.packingStage != null && this.packingStage.pending() != null
                  && !this.packingStage.pending().isEmpty() )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private LabelStyle resolveEntry( Edge a, LayoutContext input )
    {
        // Looks up the edge's counterpart in the editable diagram, going through the reverse edge
        // when the diagram marks the edge as reversed, and then reads that counterpart's
        // descriptor from the graph's data provider.
        Diagram preferred = (Diagram) input.getEditableDiagram();
        Edge mirror = preferred.isReversed( a ) ? preferred.resolve( preferred.getReverse( a ) ) : preferred.resolve( a );
        if ( mirror != null && a.getGraph() != null )
        {
            Reader cache = a.getGraph().getDataProvider( OrthogonalLayout.EDGE_LAYOUT_DESCRIPTOR_DP_KEY );
            if ( cache != null && cache.read( mirror ) != null )
            {
                return (LabelStyle) cache.read( mirror );
            }
        }
        // Reached when there is no counterpart, no graph, no provider or no stored value.
        return this.fallbackValue;
    }

    /**
     * For each placed node of degree at least 4, the node's edges are split into four buckets by
     * angle. Any bucket without a flagged edge is first aligned symmetrically. Then all of the
     * node's edges are fed to mergeAdjacent as one set. The returned joined edges are removed from
     * the work diagram after the final phase.
     */
    private ElementSet groupChains( LayoutContext ctx, Reader dpKey, Set<Object> pendingEdges, Diagram editable )
    {
        Guard collector = new Guard();
        NodeIterator it = ctx.getGraph().nodeIterator();
        while ( it.hasNext() )
        {
            Node2 node = it.currentNode();
            if ( ctx.isPlaced( node ) && node.degree() >= 4 )
            {
                collector.add( bucketElements( node, ctx ) );
            }
            it.advance();
        }

        ElementSet result = new ElementSet();

        Cursor2 chainIt = collector.cursor();
        while ( chainIt.hasNext() )
        {
            ElementSet[] buckets = (ElementSet[]) chainIt.current();
            ElementSet candidates = new ElementSet();
            for (int i = 0; i < buckets.length; i++) {
                boolean skipMatch = containsMatch( buckets[i], dpKey );
                if (!skipMatch) {
                    alignSymmetrically( buckets[i], ctx );
                }
                candidates.addAll( buckets[i] );
            }
            result.addAll( mergeAdjacent( candidates, ctx, pendingEdges, editable ) );
            chainIt.advance();
        }

        return result;
    }

    /**
     * Stops at the first edge the reader flags as true; an empty set gives false.
     */
    private static boolean containsMatch( ElementSet set, Reader dpKey )
    {
        EdgeIterator it = set.newIterator();
        while ( it.hasNext() )
        {
            if ( dpKey.readBoolean( it.currentEdge() ) )
            {
                return true;
            }
            it.advance();
        }
        return false;
    }

    private ElementSet mergeAdjacent( ElementSet source, LayoutContext ctx,
                                      Set<Object> pendingEdges, Diagram editable )
    {
        ElementSet result = new ElementSet();
        // With fewer than two edges there is no pair to join.
        if ( source.size() < 2 )
        {
            return result;
        }

        // The chains are paired in iteration order, each with the one before it. For edges a, b
        // and c the pairs are (a,b), (b,c) and then (c,a) through the wrap-around below. For two
        // edges, both (a,b) and (b,a) are tried.
        EdgeChain prev = null;
        EdgeChain first = null;
        EdgeIterator it = source.newIterator();
        while ( it.hasNext() )
        {
            EdgeChain curr = new EdgeChain( it.currentEdge(), ctx );
            if ( prev == null )
            {
                first = curr;
            }
            else
            {
                if ( canMerge( prev, curr, ctx, pendingEdges ) )
                {
                    Edge joined = buildJoined( prev, curr, ctx );
                    // Each joined edge is registered with the editable diagram before it is
                    // collected for removal.
                    editable.prepareEdge( joined );
                    result.add( joined );
                }
            }
            prev = curr;
            it.advance();
        }

        // the last chain is also paired with the first one
        if ( canMerge( prev, first, ctx, pendingEdges ) )
        {
            Edge joined = buildJoined( prev, first, ctx );
            editable.prepareEdge( joined );
            result.add( joined );
        }

        return result;
    }

    private static boolean canMerge( EdgeChain prevStart, EdgeChain currEnd, LayoutContext ctx, Set<Object> pendingEdges )
    {
        // Both chains must be straight, the current chain's first edge must have an angle of at
        // most 1, and both chains must end in the same direction. Neither chain's end node may be
        // in the barred set.
        return (prevStart.isStraight() && currEnd.isStraight() && ctx.getAngle( currEnd.getElement() ) <= 1
                && currEnd.getEndDirection().matches( prevStart.getEndDirection() ) && !pendingEdges.contains( prevStart.route )
                && !pendingEdges.contains( currEnd.route ));
    }

    private static Edge buildJoined( EdgeChain prevStart, EdgeChain currEnd, LayoutContext ctx )
    {
        // The new edge runs from the current chain's end node to the previous chain's end node,
        // and is tied in the diagram to the counterpart of the current chain's first edge.
        Edge joined = ctx.getGraph().createEdge( currEnd.getRoute(), prevStart.getRoute() );
        Diagram source = (Diagram) ctx.getEditableDiagram();
        source.joinEdges( source.resolve( currEnd.getElement() ), joined );

        // The shape is one character taken from the end direction: WEST gives "<", EAST ">", NORTH
        // "^" and SOUTH "_". If none matches, no shape is set.
        NodeOrientation dir = currEnd.getEndDirection();
        if ( NodeOrientation.WEST.matches( dir ) )
        {
            ctx.setShape( joined, "<" );
        }
        else if ( NodeOrientation.EAST.matches( dir ) )
        {
            ctx.setShape( joined, ">" );
        }
        else if ( NodeOrientation.NORTH.matches( dir ) )
        {
            ctx.setShape( joined, "^" );
        }
        else if ( NodeOrientation.SOUTH.matches( dir ) )
        {
            ctx.setShape( joined, "_" );
        }
        // The edge is pinned and both its end nodes are marked, whatever shape it got.
        ctx.pin( joined );
        ctx.markNode( joined.source() );
        ctx.markNode( joined.target() );
        return joined;
    }

    private void alignSymmetrically( ElementSet edges, LayoutContext ctx )
    {
        // Fewer than three edges are left as they are.
        if ( edges.size() < 3 )
        {
            return;
        }
        boolean eligible = true;
        EdgeIterator it = edges.newIterator();
        while ( it.hasNext() )
        {
            Edge e = it.currentEdge();
            // Every edge must reach a placed node of degree exactly 2 and carry a label of at most
            // two characters; one failing edge cancels the whole bucket.
            if ( !ctx.isPlaced( e.target() ) || ctx.getLabel( e ).length() > 2 || e.target().degree() != 2 )
            {
                eligible = false;
                break;
            }
            it.advance();
        }
        if ( !eligible )
        {
            return;
        }

        // The offset is the position minus half the count. Three edges get offsets -1, 0 and 1;
        // four edges get -2, -1, 0 and 1. Only an edge at offset 0 keeps its plain direction.
        int midpoint = edges.size() / 2;
        int count = 0;
        it = edges.newIterator();
        while ( it.hasNext() )
        {
            Edge e = it.currentEdge();
            ctx.setShape( e, shiftDirection( e, count - midpoint, ctx ) );
            ctx.pin( e );
            it.advance();
            count++;
        }
    }

    private static String shiftDirection( Edge a, int offset, LayoutContext ctx )
    {
        // Only the first label character is kept. For an offset other than 0, a perpendicular turn
        // is appended whose side depends on the offset's sign: "<" with a negative offset gives
        // "<_" and with a positive offset gives "<^". The last branch covers every other first
        // character.
        String label = ctx.getLabel( a );
        String direction = label.substring( 0, 1 );
        if ( offset == 0 )
        {
            return direction;
        }
        if ( "<".equals( direction ) )
        {
            return direction + ( offset < 0 ? "_" : "^" );
        }
        else if ( ">".equals( direction ) )
        {
            return direction + ( offset < 0 ? "^" : "_" );
        }
        else if ( "^".equals( direction ) )
        {
            return direction + ( offset < 0 ? "<" : ">" );
        }
        else
        {
            return direction + ( offset < 0 ? ">" : "<" );
        }
    }

    private static ElementSet[] bucketElements( Node2 node, LayoutContext ctx )
    {
        // Edges go into four buckets, starting from the first edge with a positive angle. The
        // first edge, and any edge with angle 0, stays in the current bucket, and every other
        // angle opens the next one. Edges met with angles 1, 0, 1, 0 give the buckets {e0, e1} and
        // {e2, e3}.
        ElementSet[] buckets = new ElementSet[4];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new ElementSet();
        }
        int idx = 0;
        EdgeIterator it = node.backwardCursorFrom( findFirstPositive( node, ctx ) );
        for (int i = 0; i < node.outDegree(); i++) {
            Edge a = it.currentEdge();
            if (i <= 0 || ctx.getAngle( a ) == 0) {
                buckets[idx].add( a );
                it.rewind();
                continue;
            }
            idx++;
            buckets[idx].add( a );
            it.rewind();
        }
        return buckets;
    }

    private static Edge findFirstPositive( Node2 node, LayoutContext ctx )
    {
        // Returns the first edge on the backward cursor whose angle is positive, or null when
        // there is none.
        EdgeIterator it = node.backwardCursorFrom( (Edge) null );
        while ( it.hasNext() )
        {
            Edge e = it.currentEdge();
            if ( ctx.getAngle( e ) > 0 )
            {
                return e;
            }
            it.advance();
        }
        return null;
    }

    private boolean isReachable( Node2 node, LayoutContext input )
    {
        // A node counts when the context has placed it, or when the first phase is a GraphContext2
        // whose edge collection holds the node; doLayout uses this to choose which label extent
        // widens an edge's gap.
        if ( input.isPlaced( node ) )
        {
            return true;
        }
        Binder seed = this.getInitialPhase();
        if ( seed instanceof GraphContext2 )
        {
            return ((GraphContext2) seed).getEdges().contains( node );
        }
        return false;
    }

    private int sumWeights( Edge edge, Graph graph, LayoutContext ctx )
    {
        // Sums half the width (for WEST or EAST orientation) or half the height of the placed
        // nodes found next to each bend node endpoint through its other edges. Each sum is cast to
        // int, so with widths 30 and 21 in EAST the total is 15, then 25.5 truncated to 25. It is
        // 0 when neither endpoint is a bend node.
        int acc = 0;
        EdgeIterator iter;

        if ( ctx.isBendNode( edge.source() ) )
        {
            iter = edge.source().backwardCursorFrom( (Edge) null );
            while ( iter.hasNext() )
            {
                Edge stepEdge = iter.currentEdge();
                Node2 stepNode = stepEdge.target();
                if ( stepEdge != edge && ctx.isPlaced( stepNode ) )
                {
                    NodeOrientation dir = ctx.orientationOf( stepEdge );
                    acc = (int) ( acc + ( NodeOrientation.WEST.matches( dir ) || NodeOrientation.EAST.matches( dir )
                            ? graph.getWidth( stepNode ) * 0.5
                            : graph.getHeight( stepNode ) * 0.5 ) );
                }
                iter.advance();
            }
        }

        // When the target is not a bend node, only the source side contributes.
        if ( !ctx.isBendNode( edge.target() ) )
        {
            return acc;
        }

        iter = edge.target().forwardCursorFrom( (Edge) null );
        while ( iter.hasNext() )
        {
            Edge stepEdge = iter.currentEdge();
            Node2 stepNode = stepEdge.source();
            if ( stepEdge != edge && ctx.isPlaced( stepNode ) )
            {
                NodeOrientation dir = ctx.orientationOf( stepEdge );
                acc = (int) ( acc + ( NodeOrientation.WEST.matches( dir ) || NodeOrientation.EAST.matches( dir )
                        ? graph.getWidth( stepNode ) * 0.5
                        : graph.getHeight( stepNode ) * 0.5 ) );
            }
            iter.advance();
        }

        return acc;
    }

    public AbstractTreeLayout getConstraints()
    {
        return this.constraints;
    }

    public void setConstraints( AbstractTreeLayout constraints )
    {
        this.constraints = constraints;
    }

    public Callback getPackingStage()
    {
        return this.packingStage;
    }

    public void setPackingStage( Callback packingStage )
    {
        this.packingStage = packingStage;
    }

    public Scheduler getHierarchyStage()
    {
        return this.hierarchyStage;
    }

    public void setHierarchyStage( Scheduler hierarchyStage )
    {
        this.hierarchyStage = hierarchyStage;
    }

    public Point2 getSweepStage()
    {
        return this.sweepStage;
    }

    public void setSweepStage( Point2 pathDescriptionSource )
    {
        this.sweepStage = pathDescriptionSource;
    }

    // turns free single-direction edges into a zigzag depending on the gaps around them
    private void refineStraightSegments( Graph graph, LayoutContext ctx )
    {
        // Only edges that are not fixed, have a one-character label and touch no bend node are
        // changed. Edges whose own gap difference and whose reverse edge's gap difference are both
        // 0 keep their shape.
        EdgeIterator it = graph.edgeIterator();
        while ( it.hasNext() )
        {
            Edge e = it.currentEdge();
            String direction = ctx.getLabel( e );
            if ( !ctx.isFixed( e ) && direction.length() == 1 && !ctx.isBendNode( e.source() )
                    && !ctx.isBendNode( e.target() ) )
            {
                Edge twin = ctx.reverseOf( e );
                int trailingGap = countTrailingGap( e, ctx );
                int leadingGap = countLeadingGap( e, ctx );
                int twinTrailing = countTrailingGap( twin, ctx );
                int twinLeading = countLeadingGap( twin, ctx );
                int diff = trailingGap - leadingGap;
                int twinDiff = twinTrailing - twinLeading;

                if ( diff != 0 || twinDiff != 0 )
                {
                    NodeOrientation current = NodeOrientation.fromChar( direction.charAt( 0 ) );
                    // The turn goes to prev when the edge's difference is negative, or when it is
                    // 0 and its reverse edge's difference is negative, and to next otherwise. For
                    // example, a trailing gap of 2 and a leading gap of 0 give a difference of 2,
                    // which chooses next.
                    NodeOrientation target = diff < 0 || diff == 0 && twinDiff < 0 ? current.prev() : current.next();

                    // The result is a three-character shape that turns and returns to the original
                    // direction, and the edge is then pinned.
                    ctx.setShape( e, current.toString() + target.toString() + current.toString() );
                    ctx.pin( e );
                }
            }
            it.advance();
        }
    }

    private static int countLeadingGap( Edge a, LayoutContext ctx )
    {
        // A source with a single outgoing edge has no neighbouring edges, so the count is 0.
        if ( a.source().outDegree() == 1 )
        {
            return 0;
        }
        Diagram source = ctx.getDiagram();
        int count = 0;
        Edge probe = a;
        // The count starts with the edge itself, so an edge with a nonzero angle gives 0; after
        // that it follows partner edges while their angle stays 0.
        while ( ctx.getAngle( probe ) == 0 )
        {
            count++;
            probe = source.partner( probe );
        }
        return count;
    }

    private static int countTrailingGap( Edge a, LayoutContext ctx )
    {
        if ( a.source().outDegree() == 1 )
        {
            return 0;
        }
        Diagram source = ctx.getDiagram();
        // Unlike the leading count, this one starts at the next edge after the given one.
        Edge probe = source.getNext( a );
        int count = 0;
        while ( ctx.getAngle( probe ) == 0 )
        {
            count++;
            probe = source.getNext( probe );
        }
        return count;
    }

    /**
     * Follows an edge through consecutive bend nodes to the first node that is not a bend node,
     * and concatenates the labels met on the way. The label must not be empty, since its first and
     * last characters give the start and end directions.
     */
    private static class EdgeChain
    {
        final Node2 route;
        private String label;
        private final boolean straight;
        private final NodeOrientation endDirection;
        private final NodeOrientation startDirection;
        private final Edge element;

        EdgeChain( Edge a, LayoutContext ctx )
        {
            this.element = a;
            this.label = ctx.getLabel( a );
            Edge scan = a;
            // follow the chain through blocked nodes, collecting the labels
            while ( ctx.isBendNode( scan.target() ) )
            {
                // At each bend node the walk continues on the head edge, unless the head is the
                // reverse of the edge it arrived on, in which case it takes the last outgoing
                // edge.
                Edge target = ctx.reverseOf( scan );
                scan = scan.target().getHead() == target ? scan.target().lastOutEdge() : scan.target().getHead();
                this.label += ctx.getLabel( scan );
            }
            this.route = scan.target();
            // Straight means the end node has degree 2 and the label has fewer than three
            // characters, or exactly three with equal first and third characters. So ">^>" counts
            // as straight and ">^<" does not.
            this.straight = this.route.degree() == 2
                    && ( this.label.length() < 3 || this.label.length() == 3 && this.label.charAt( 0 ) == this.label.charAt( 2 ) );
            this.startDirection = NodeOrientation.fromChar( this.label.charAt( 0 ) );
            this.endDirection = NodeOrientation.fromChar( this.label.charAt( this.label.length() - 1 ) );
        }

        public Edge getElement()
        {
            return this.element;
        }

        public NodeOrientation getStartDirection()
        {
            return this.startDirection;
        }

        public NodeOrientation getEndDirection()
        {
            return this.endDirection;
        }

        public boolean isStraight()
        {
            return this.straight;
        }

        public String getLabel()
        {
            return this.label;
        }

        public Node2 getRoute()
        {
            return this.route;
        }
    }

    @Override
    public void doLayout( Graph graph )
    {
        // The snapshot is reset between the major steps, and its stop request is checked before
        // the sweep stage removes anything.
        CachedState snapshot = CachedState.of( graph );
        long startTime = System.currentTimeMillis();
        if ( graph.edgeCount() == 0 && !this.hasPendingChanges() )
        {
            // With no edges and no pending stage work, only the current node of a new node
            // iterator is centred at the origin.
            graph.setCenter( graph.nodeIterator().currentNode(), 0.0, 0.0 );
        }
        else
        {
            // Captures the graph's edges before any joined edge is added; this set is what the
            // Marker label placer receives.
            ElementSet edges = new ElementSet( graph.edgeIterator() );
            Object runtime = null;
            Diagram ig = this.reuseWork ? this.workGraph : new Diagram( graph );
            ig.setEdgeRouter( new DiagramListener( graph, ig ) );
            // Runs only in compact mode, and only when the graph provides edge label layouts. The
            // stages are reset or validated first, the sweep stage is opened around the label
            // placer's layout, and the stages are then closed in reverse order.
            if ( this.isCompactMode() )
            {
                Reader dp = graph.getDataProvider( PathKind.edgeLabelLayoutKey );
                if ( dp != null )
                {
                    if ( this.hierarchyStage != null )
                    {
                        this.hierarchyStage.reset();
                    }
                    if ( this.packingStage != null )
                    {
                        this.packingStage.reset();
                    }
                    if ( this.constraints != null )
                    {
                        this.constraints.validate();
                    }

                    if ( this.sweepStage != null )
                    {
                        this.sweepStage.begin( graph );
                    }

                    this.sceneTransform.applyLayout( ig, dp, this.unitSize );

                    if ( this.sweepStage != null )
                    {
                        this.sweepStage.end( graph );
                    }

                    if ( this.constraints != null )
                    {
                        this.constraints.updateNode( graph );
                    }

                    if ( this.packingStage != null )
                    {
                        this.packingStage.finish();
                    }
                    if ( this.hierarchyStage != null )
                    {
                        this.hierarchyStage.finish();
                    }
                }
            }

            if ( this.sweepStage != null )
            {
                ig.setSweep( this.sweepStage );
            }
            snapshot.reset();
            // Setup for a fresh run. pathPoint records whether the sweep stage was begun here so
            // that it can be ended after the constraints check.
            if ( !this.reuseWork )
            {
                int pathPoint;
                if ( this.constraints != null )
                {
                    pathPoint = 0;
                    if ( this.sweepStage != null && !this.constraints.isCentered() )
                    {
                        this.sweepStage.begin( graph );
                        pathPoint = 1;
                    }

                    // When the constraints stage accepts the graph, the run stops here. Only the
                    // stage, the work diagram and, in compact mode, the label placer are cleaned
                    // up.
                    if ( this.constraints.acceptsNode( graph ) )
                    {
                        this.constraints.removeNode( graph );
                        ig.release();
                        if ( this.isCompactMode() )
                        {
                            this.sceneTransform.finalizeLabels();
                            this.sceneTransform.finish();
                            this.sceneTransform.release();
                        }
                        return;
                    }

                    if ( pathPoint != 0 )
                    {
                        this.sweepStage.end( graph );
                    }
                    // A delegating constraints stage hands its delegate to the label placer.
                    if ( this.constraints instanceof DelegatingConstraints )
                    {
                        this.sceneTransform.setDelegate( ( ( DelegatingConstraints ) this.constraints ).getDelegate() );
                    }
                }

                if ( this.packingStage != null )
                {
                    this.packingStage.enter( graph );
                }

                if ( this.hierarchyStage != null )
                {
                    this.hierarchyStage.begin( graph );
                }
            }

            Block sceneObject = new Block();
            snapshot.reset();
            if ( this.sweepStage != null )
            {
                this.sweepStage.prepare( this.fallbackValue );
            }
            if ( !this.reuseWork )
            {
                if ( this.useSpacing )
                {
                    sceneObject.applyLabelDescriptors( graph );
                }
                this.initialPhase.setDiagram( ig );
                if ( graph.edgeCount() != 0 )
                {
                    // The initial phase gets 30% of the budget: a budget of 1000 ms gives a limit
                    // of 300 ms.
                    double stepRatio = 0.3;

                    if ( this.initialPhase instanceof Routable )
                    {
                        long m = ( timeBudget == Long.MAX_VALUE ) ? Long.MAX_VALUE : (long) ( timeBudget * stepRatio );
                        ( (Routable) this.initialPhase ).setLimit( m );
                    }
                    this.initialPhase.run();
                }
            }
            snapshot.reset();
            boolean sceneDriven = this.sceneTransform instanceof Marker;
            LayoutContext layoutContext;
            // The post-processor's result replaces the work diagram, so every later step,
            // including the removal of joined edges, works on that result.
            if ( this.postProcessor != null )
            {
                this.postProcessor.setSpacing( this.unitSize );
                this.postProcessor.setDiagram( ig );
                this.postProcessor.setSweep( this.sweepStage );
                this.postProcessor.route();
                ig = this.postProcessor.result();
                if ( sceneDriven )
                {
                    Reader dp = graph.getDataProvider( PathKind.edgeLabelLayoutKey );
                    if ( dp != null )
                    {
                        ( ( Marker ) this.sceneTransform ).apply( this.edgeRegistry, ig, dp, edges );
                    }
                }
                layoutContext = new LayoutContext( ig );
            }
            else
            {
                layoutContext = new LayoutContext( ig );
            }

            this.mainPhase.setContext( layoutContext );
            // In orthogonal mode, a node with at most four edges gives each edge its own side.
            if ( this.mainPhase instanceof EdgeRouter7 )
            {
                // orthogonal: a node of at most four edges gives each its own side
                ( (EdgeRouter7) this.mainPhase ).setCompact( this.orthogonalMode );
            }
            ElementSet syntheticEdges = new ElementSet();
            if ( graph.edgeCount() != 0 )
            {
                // The flag map is visible to the main phase only while it runs. groupChains still
                // reads it afterwards through the local reference.
                EdgeMap edgeRouteDesc = Factory.createSourceProperty();
                graph.addDataProvider( LayoutOptions.FLAGGED_EDGE_KEY, edgeRouteDesc );

                if ( this.mainPhase instanceof Routable )
                {
                    // half of the remaining time, but at least a fixed share of the budget
                    long currentTime = System.currentTimeMillis();
                    long spentTime = currentTime - startTime;
                    long refinedTime = timeBudget - spentTime;
                    double stepRatio = 0.4;
                    long m = ( timeBudget == Long.MAX_VALUE ) ? Long.MAX_VALUE : (long) ( Math.max( refinedTime * 0.5, Math.floor( timeBudget * stepRatio ) ) );
                    ( (Routable) this.mainPhase ).setLimit( m );
                }
                this.mainPhase.run();
                graph.removeDataProvider( LayoutOptions.FLAGGED_EDGE_KEY );

                // Chains are not joined when the constraints stage is rooted and its alignment
                // code, compared as a byte, equals INTEGRATED.
                boolean freeze = this.constraints != null
                        && this.constraints.isRooted()
                        && (byte) this.constraints.getAlignment().getCode() == (byte) Alignment.INTEGRATED.getCode();

                if ( this.isCollectSet() && !freeze )
                {
                    // Nodes held by the constraints, hierarchy and packing stages are barred, so
                    // no chain ending at one of them is joined.
                    HashSet<Object> barred = new HashSet<Object>();
                    if ( this.constraints != null )
                    {
                        barred.addAll( this.constraints.getNodes() );
                    }
                    if ( this.hierarchyStage != null )
                    {
                        barred.addAll( this.hierarchyStage.pending() );
                    }
                    if ( this.packingStage != null )
                    {
                        barred.addAll( this.packingStage.collect() );
                    }
                    syntheticEdges.addAll( this.groupChains( layoutContext, edgeRouteDesc, barred, ig ) );
                }
            }

            // Stage results are applied in this order: hierarchy, packing, constraints, then
            // sweep.
            if ( !this.reuseWork )
            {
                if ( this.hierarchyStage != null )
                {
                    this.hierarchyStage.apply( layoutContext, ig );
                }
                if ( this.packingStage != null )
                {
                    this.packingStage.apply( layoutContext, ig );
                }

                if ( this.constraints != null )
                {
                    this.constraints.layoutNode( graph, layoutContext, ig );
                }

                if ( this.sweepStage != null )
                {
                    this.sweepStage.sweep( graph, layoutContext, ig, this.sceneTransform, this.refineRoutes );
                }

                if ( this.useSpacing )
                {
                    sceneObject.revertLabelDescriptors( graph );
                }
            }

            if ( this.refineRoutes )
            {
                this.refineStraightSegments( graph, layoutContext );
            }
            snapshot.reset();
            ResizeHandle transitionToken = new ResizeHandle();
            // The resize handle only runs when the final phase is a root LayoutPhase, and the same
            // check closes it at the end.
            if ( this.isRootPhaseEmpty() )
            {
                transitionToken.begin( graph, this.unitSize );
            }
            Graph workingGraph = (Graph) layoutContext.getGraph();
            // A descriptor style value is stored for each edge that is not fixed; fixed edges get
            // none and keep their distances.
            EdgeMap seedDescriptions = Factory.createSourceProperty();
            EdgeIterator seedEdges = workingGraph.edgeIterator();
            for (; seedEdges.hasNext(); seedEdges.advance()) {
                Edge edge = seedEdges.currentEdge();
                if ( layoutContext.isFixed( edge ) )
                    continue;
                {
                    LabelStyle desc = this.resolveEntry( edge, layoutContext );
                    if ( desc != null )
                    {
                        seedDescriptions.set( edge, desc.getStyleValue() );
                    }
                }
            }

            // In compact mode the label placer gets these descriptors and the layout context as
            // its zone provider before it updates its label spaces.
            if ( this.isCompactMode() )
            {
                if ( this.sweepStage != null )
                {
                    this.sweepStage.setLabelPlacer( this.sceneTransform );
                }
                this.sceneTransform.setEdgeBounds( seedDescriptions );
                this.sceneTransform.setZoneProvider( layoutContext );
                this.sceneTransform.updateLabelSpaces();
            }

            EdgeIterator edgeAdjust = workingGraph.edgeIterator();
            for (; edgeAdjust.hasNext(); edgeAdjust.advance()) {
                Edge edge = edgeAdjust.currentEdge();
                if ( layoutContext.isFixed( edge ) )
                    continue;
                {
                    LabelStyle desc = ( LabelStyle ) seedDescriptions.read( edge );
                    if ( desc != null )
                    {
                        int weight = this.sumWeights( edge, workingGraph, layoutContext );
                        // Each extent plus the neighbour weight is divided by the spacing unit.
                        // With unit 10, weight 10 and base, upper and lower extents of 10, 30 and
                        // 0, the gaps are 2, 4 and 1. A stored minimum of 3 beats the base gap 2.
                        // It is raised to 4 when both ends count, or only the start; when only the
                        // end counts it stays at 3.
                        int baseGap = ( int ) Math.ceil( ( weight + desc.getBase() ) / this.unitSize );
                        int upperGap = ( int ) Math.ceil( ( weight + desc.getUpper() ) / this.unitSize );
                        int lowerGap = ( int ) Math.ceil( ( weight + desc.getLower() ) / this.unitSize );
                        int widestGap = Math.max( upperGap, lowerGap );
                        int resolved = Math.max( baseGap, layoutContext.minDistanceOf( edge ) );
                        boolean blockedStart = this.isReachable( edge.source(), layoutContext );
                        boolean blockedEnd = this.isReachable( edge.target(), layoutContext );

                        if ( blockedStart && blockedEnd && resolved < widestGap )
                        {
                            resolved = widestGap;
                        }
                        else if ( blockedStart && resolved < upperGap )
                        {
                            resolved = upperGap;
                        }
                        else if ( blockedEnd && resolved < lowerGap )
                        {
                            resolved = lowerGap;
                        }
                        // The same distance goes on the edge and on its reverse so that both
                        // directions agree.
                        layoutContext.setMinDistance( edge, resolved );
                        layoutContext.setMinDistance( layoutContext.reverseOf( edge ), resolved );
                    }
                }
            }
            // pin every edge that is not fixed yet
            Edge[] edgeList = layoutContext.getGraph().getEdgeArray();
            for (int i = 0; i < edgeList.length; i++) {
                Edge e = edgeList[i];
                if ( !layoutContext.isFixed( e ) )
                {
                    layoutContext.pin( e );
                }
            }
            snapshot.reset();
            GraphUtils.setDirty( graph, true );


            if ( finalPhase instanceof Routable )
            {
                long currentTime = System.currentTimeMillis();
                long spentTime = currentTime - startTime;
                long refinedTime = timeBudget - spentTime;
                double refPahse3Time = 0.3;
                // The final phase gets whatever time remains, but never less than 30% of the
                // budget. A budget of 1000 ms with 900 ms spent gives max(100, 300), so 300.
                long m = ( timeBudget == Long.MAX_VALUE ) ? Long.MAX_VALUE : (long) Math.max( refinedTime, Math.floor( timeBudget * refPahse3Time ) );
                ( (Routable) finalPhase ).setLimit( m );
            }


            this.finalPhase.setSpacing( this.unitSize );
            this.finalPhase.setContext( layoutContext );
            this.finalPhase.run();
            if ( this.isCompactMode() )
            {
                this.sceneTransform.placeLabels( transitionToken );
                // The context keeps the label placer only when it is not a Marker and the sweep
                // stage still has pending work; otherwise it is cleared.
                if ( !sceneDriven && this.sweepStage != null && !this.sweepStage.pending().isEmpty() )
                {
                    layoutContext.setLabelPlacer( this.sceneTransform );
                }
                else
                {
                    layoutContext.setLabelPlacer( (EdgeLabelPlacer) null );
                }
            }

            if ( !sceneDriven && this.sweepStage != null )
            {
                long remaining = timeBudget - ( System.currentTimeMillis() - startTime );
                // Sweep removal is skipped once a stop is requested, or once a finite budget is
                // used up.
                if ( !snapshot.isStopRequested() && ( this.timeBudget == Long.MAX_VALUE || remaining > 0 ) )
                {
                    this.sweepStage.remove( workingGraph );
                }
            }

            // Removes the joined edges from the work diagram, which by now may be the
            // post-processor's result.
            EdgeIterator cleanup = syntheticEdges.newIterator();
            for (; cleanup.hasNext(); cleanup.advance()) {
                ig.removeEdge( cleanup.currentEdge() );
            }
            // Teardown runs roughly in the reverse order of setup: post-processor, context or
            // first phase, constraints placement, sweep and label placer, then packing,
            // constraints and hierarchy, and finally the resize handle.
            if ( this.postProcessor != null )
            {
                this.postProcessor.finish();
            }
            if ( this.reuseWork )
            {
                layoutContext.discard();
            }
            if ( !this.reuseWork )
            {
                this.initialPhase.finish();
            }

            if ( this.constraints != null )
            {
                this.constraints.placeNode( graph, layoutContext );
            }

            if ( this.sweepStage != null )
            {
                this.sweepStage.finish( graph, this.fallbackValue );
            }
            if ( this.isCompactMode() )
            {
                this.sceneTransform.finalizeLabels();
                this.sceneTransform.finish();
            }
            if ( this.compactMode )
            {
                this.sceneTransform.release();
            }
            layoutContext.reset();
            if ( this.packingStage != null )
            {
                this.packingStage.exit( workingGraph );
            }
            if ( this.constraints != null )
            {
                this.constraints.removeNode( workingGraph );
            }
            if ( this.hierarchyStage != null )
            {
                this.hierarchyStage.release();
            }
            if ( this.isRootPhaseEmpty() )
            {
                transitionToken.finish();
            }
        }
    }
}
