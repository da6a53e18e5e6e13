/*
 * Cuts each edge whose route config lists segment indices into a chain of dummy edges joined at
 * new dummy nodes, one piece per run of segments with the same flag, and later joins the pieces
 * back into one route. buildSegments creates the pieces and returns one SplitEdge per cut edge.
 * That list is the state the later static calls share, so shiftNodesBack and commitRoutes must get
 * the same list after routing. shiftNodesBack undoes the octilinear penalty raise that
 * buildSegments gives fixed pieces; commitRoutes merges the piece routes into the original edge,
 * updates piece ports and removes the dummy nodes. As a search stage, onEnter detaches the route
 * records of free edges sharing the entered edge's override, and onVisit reattaches them, with the
 * field edgeLists carrying them between the two calls.
 */
package A.A.A.C.L.penalty;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.graph2.Shape2;
import app.graph2.AttributeMap;
import app.layout.Alignment;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.ContextConfig;
import app.layout.EdgeRouter;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.NodeBounds;
import app.layout.PathKind;
import app.layout.SpanProvider;
import app.bus.routing.RoutingConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Search stage that splits edges with partially fixed routes into dummy segment edges
 * and merges them back afterwards.
 */
class FixedSegmentSplitter extends SearchStage
{
    private static final int DEFAULT_GAP = 5;
    /** Route record lists detached in onEnter, each ending with the edge they belong to. */
    private ArrayList edgeLists;

    /**
     * Detaches the route records of all non-fixed edges that share the override
     * of the entered edge.
     */
    @Override
    protected void onEnter(SearchState node)
    {
        // The search state's context is the entered edge; buildSegments sets every dummy piece's
        // override to its original edge, so all pieces of one cut edge share an override.
        Edge edge = node.getContext();
        Engine engine = getContext().getEngine();
        Object switchArg = engine.getOverride(edge);
        // Cleared on every entry, so onVisit does nothing when the override is the edge itself; a
        // second onEnter before onVisit would replace the stored lists before they were
        // reattached.
        edgeLists = null;
        if(switchArg != edge)
        {
            edgeLists = new ArrayList();
            Graph graph = getContext().getGraph();
            AttributeMap attrE = (AttributeMap)graph.getProperty(Settings.REGISTERED_EDGE_INFO_KEY);
            var it = graph.edgeIterator();
            while(it.hasMore())
            {
                edge = it.currentEdge();
                // Selects every edge, the entered one included, whose override equals the entered
                // edge's override and that is not fixed.
                if(engine.getOverride(edge) == switchArg &&
                        !engine.isFixed(edge))
                {
                    {
                        // The registered map holds a list of CrossingDetector.RouteRecord objects
                        // per edge; edges without a list are skipped.
                        ArrayList list = (ArrayList)attrE.get(edge);
                        if(list != null)
                        {
                            for(int i = 0; i < list.size(); i++)
                            {
                                var seg = (CrossingDetector.RouteRecord)list.get(i);
                                seg.detach();
                            }
                            // The map entry is cleared and the edge appended as the list's last
                            // element, so onVisit knows the owner without another lookup. Example:
                            // records [r1, r2] for edge e become [r1, r2, e].
                            attrE.put(edge, null);
                            list.add(edge);
                            edgeLists.add(list);
                        }
                    }
                }
                it.advance();
            }
        }
    }

    /**
     * Reattaches the route records detached in onEnter and stores them for their edges again.
     */
    @Override
    protected void onVisit(SearchState node)
    {
        if(edgeLists != null)
        {
            AttributeMap attrE = (AttributeMap)getContext().getGraph().getProperty(
                    Settings.REGISTERED_EDGE_INFO_KEY);
            for(Object o : edgeLists)
            {
                ArrayList list = (ArrayList)o;
                // Takes the edge appended by onEnter off the end first, so the loop below sees
                // only route records and the list regains the shape it had before onEnter.
                o = list.remove(list.size() - 1);
                for(int i = 0; i < list.size(); i++)
                {
                    var seg = (CrossingDetector.RouteRecord)list.get(i);
                    seg.attach();
                }
                // The same list object onEnter removed from the map goes back, now with its
                // records attached.
                attrE.put(o, list);
            }
        }
    }
    /**
     * Splits each edge the engine reports as fixed whose route config lists at least one index
     * inside the route's index range. The returned SplitEdge list is empty when no edge was split.
     * With label routing on, it also installs a CompositeLookup over eMap for the edge label key.
     */
    static final ArrayList buildSegments(Graph graph, Settings layers, Engine engine, EdgeMap eMap)
    {
        boolean b;
        ArrayList segs = new ArrayList();
        var it = new ElementSet(graph.edgeIterator()).edges();
        while(it.hasMore())
        {
            final Edge edge = it.currentEdge();
            if(!engine.isFixed(edge))
            {
                it.advance();
                continue;
            }
            RoutingConfig state = layers.getRoute(edge);
            ArrayList indices = state != null ?
                state.getBends() : null;
            // An edge with no route config or an empty index list is left whole.
            if(indices == null || indices.isEmpty())
            {
                it.advance();
                continue;
            }
            PointPath route = graph.getRoute(edge);
            // One flag per index 0 to lastIndex() - 1; listed indices outside that range are
            // ignored. b stays true when no index landed in range, and then the edge is left
            // whole.
            boolean[] breaks = new boolean[route.lastIndex()];
            b = true;
            for(Object index : indices)
            {
                int idx = ((Number)index).intValue();
                if(idx >= 0 && idx < route.lastIndex())
                {
                    breaks[idx] = true;
                    b = false;
                }
            }
            if(b)
            {
                it.advance();
                continue;
            }
            // When every flag is set the edge is not split. transferBends gets the edge as both
            // source and target, so it only derives stubs for an end with no points and no anchor,
            // and only when the alignment at the first or last index is set.
            if(allTrue(breaks))
            {
                if(state.getAlignment(0) != null)
                    transferBends(graph, engine, edge, edge, engine.getPort(edge), true);
                if(state.getAlignment(breaks.length - 1) != null)
                    transferBends(graph, engine, edge, edge, engine.getPort(edge),
                            false);
                it.advance();
                continue;
            }
            // src walks along the chain: it starts at the original source and becomes each new
            // dummy node in turn, so each piece runs from the previous cut to the next.
            Node2 src = edge.getSourceNode(), tgt;
            LineSegment ls;
            final SplitEdge entry = new SplitEdge(edge);
            segs.add(entry);
            // prevIdx is the current segment's index; segStart is the first index of the open
            // piece. Example with flags [false, true, true]: at segment 1 the flag changes, a
            // dummy node is made at its start and a piece covering 0..0 is closed. Segment 2 is
            // the last, so a piece covering 1..2 runs to the original target. The result is piece
            // [0,0] set not fixed with its points recorded, and piece [1,2] set fixed.
            int prevIdx = 0, segStart = 0, segEnd;
            var it2 = route.segmentCursor();
            while(it2.hasMore())
            {
                ls = (LineSegment)it2.current();
                // Segment 0 has no earlier flag to compare with. A single-segment route never gets
                // here, because its only flag is set and allTrue returned early.
                if(prevIdx != 0)
                {
                    // A cut is made at the start of any segment whose flag differs from the
                    // previous segment's.
                    if(breaks[prevIdx] != breaks[prevIdx - 1])
                    {
                        // a new dummy node at the start of the segment where the fixed state changes
                        tgt = engine.createNode(ls.getStart());
                        entry.route.add(tgt);
                        final Edge de = engine.createEdge(src, tgt);
                        // The closed piece covers segStart up to the segment before the current
                        // one, both inclusive: the range findSegment later matches against.
                        segEnd = prevIdx - 1;
                        entry.segments.add(new DummyEdge(de, segStart, segEnd));
                        engine.setOverride(de, edge);
                        NodeState nState = engine.getPort(edge).copy();
                        // Only the piece starting at the original source node gets the source
                        // point and the source-side stubs; every other piece has its bend penalty
                        // set to zero.
                        if(edge.getSourceNode() == de.getSourceNode())
                        {
                            graph.setSourcePoint(de, route.first());
                            transferBends(graph, engine, edge, de, nState, true);
                        }
                        else
                            nState.setBendPenalty(0.0);
                        // Pieces closed here get crossing penalty zero and no obstacles. The final
                        // piece below clears obstacles but keeps the copied crossing penalty.
                        nState.setCrossingPenalty(0.0);
                        nState.setObstacles((List)null);
                        engine.setPort(de, nState);
                        // A piece whose next segment is flagged covers unflagged segments, so it
                        // is set not fixed and its part of the original route is stored as its
                        // route. A piece followed by an unflagged segment covers flagged ones and
                        // is set fixed.
                        if(breaks[prevIdx])
                        {
                            engine.setFixed(de, false);
                            recordSegmentPoints(graph, de, route, segStart, prevIdx);
                        }
                        else
                        {
                            engine.setFixed(de, true);
                        }
                        // The new dummy node starts the next piece, which begins at the current
                        // segment.
                        src = tgt;
                        segStart = prevIdx;
                    }
                    // On the last segment the open piece is closed to the original target, whether
                    // or not a cut was just made. After a cut on this segment, the final piece
                    // covers only the last segment.
                    if(prevIdx == route.lastIndex() - 1)
                    {
                        final Edge de = engine.createEdge(src, edge.getTargetNode());
                        engine.setOverride(de, edge);
                        graph.setTargetPoint(de, route.last());
                        // Here the last segment's own flag decides: flagged means fixed; unflagged
                        // means not fixed, with points for segStart through the last segment
                        // recorded.
                        if(breaks[prevIdx])
                        {
                            engine.setFixed(de, true);
                        }
                        else
                        {
                            engine.setFixed(de, false);
                            recordSegmentPoints(graph, de, route, segStart, prevIdx + 1);
                        }
                        NodeState nState = engine.getPort(edge).copy();
                        if(edge.getSourceNode() == de.getSourceNode())
                        {
                            graph.setSourcePoint(de, route.first());
                            transferBends(graph, engine, edge, de, nState, true);
                        }
                        else
                            nState.setBendPenalty(0.0);
                        // The original edge's target-side points or anchor go to the final piece.
                        transferBends(graph, engine, edge, de, nState, false);
                        nState.setObstacles((List)null);
                        engine.setPort(de, nState);
                        entry.segments.add(new DummyEdge(de, segStart, prevIdx));
                    }
                }
                prevIdx++;
                it2.advance();
            }
            it.advance();
        }
        // Nothing to install or adjust when no edge was split.
        if(segs.isEmpty())
            return segs;
        // Fetched lazily, at most once, and only when some entry needs port resolution.
        EdgeRouter behaviorSnapshot = null;
        // Read before the composite is installed, so it is the earlier provider of label specs;
        // the composite falls back to it for edges not in eMap.
        Reader originalRouterState =
            graph.getProperty(PathKind.edgeLabelLayoutKey);
        if(layers.applyLabelRouting)
        {
            // From here on, reads for the label layout key see eMap entries first, which
            // assignPorts fills through appendPort.
            graph.addDataProvider(PathKind.edgeLabelLayoutKey,
                    new CompositeLookup(eMap, originalRouterState));
        }
        for(Object o : segs)
        {
            final SplitEdge entry = (SplitEdge)o;
            // Spec and port handling happens only when polylines are simplified or affected edges
            // rerouted. The path reset and the stub setup below run for every entry.
            if(layers.isSimplifyPolylines() || layers.isRerouteAffected())
            {
                RoutingConfig state = layers.getRoute(entry.edge);
                if(layers.applyLabelRouting)
                {
                    // Specs come from the earlier provider, so eMap entries are not read here.
                    if(originalRouterState != null && originalRouterState.read(entry.edge) != null)
                    {
                        final ContextConfig[] specs =(ContextConfig[]) originalRouterState.read(entry.edge);
                        if(specs.length > 0)
                        {
                            if(behaviorSnapshot == null)
                                behaviorSnapshot = GraphUtils.getEdgeRouter(graph);
                            assignPorts(graph, engine, behaviorSnapshot, eMap, entry, specs, state);
                        }
                    }
                }
                else if(layers.isRerouteAffected())
                {
                    SpanProvider[] ports =
                        graph.getPorts((Object)entry.edge);
                    if(ports != null && ports.length > 0)
                    {
                        if(behaviorSnapshot == null)
                            behaviorSnapshot = GraphUtils.getEdgeRouter(graph);
                        attachPorts(graph, state, behaviorSnapshot, entry, ports);
                    }
                }
            }
            // Comes after the spec and port handling above, which still reads the original edge's
            // ports and specs.
            GraphUtils.resetPath(graph, entry.edge, false);
            DummyEdge oldSide = null;
            for(int i = 0; i < entry.segments.size(); i++)
            {
                final DummyEdge de = (DummyEdge)entry.segments.get(i);
                final Edge edge2 = de.edge;
                // The original edge's route config, the same for every piece; its indices are
                // original segment indices.
                RoutingConfig currSide = layers.getRoute(entry.edge);
                if(oldSide != null)
                {
                    // A not-fixed piece followed by a fixed one: the fixed piece's source-side
                    // points are built from the last segment of the preceding piece's recorded
                    // route, using the alignment at the fixed piece's first index when one is set.
                    if(!engine.isFixed(oldSide.edge) &&
                            engine.isFixed(edge2))
                    {
                        PointPath ptsObj = graph.getRoute(oldSide.edge);
                        LineSegment ls = ptsObj.segmentAt(ptsObj.lastIndex() - 1);
                        ArrayList points;
                        Alignment alignment = currSide.getAlignment(
                                de.startIndex);
                        if(alignment != null)
                        {
                            points = portStubs(alignment, ls, false,
                                    engine.getPort(edge2).getPenaltySettings().getSideMargin());
                        }
                        else
                            points = segmentStubs(ls, false,
                                    engine.getPort(edge2));
                        engine.setPoints(edge2, points, true);
                    }
                    else if(engine.isFixed(oldSide.edge) &&
                            !engine.isFixed(edge2))
                    {
                        // A fixed piece followed by a not-fixed one: the fixed piece's target-side
                        // points come from the first segment of the following piece's recorded
                        // route, using the opposite of the alignment at the fixed piece's last
                        // index when one is set.
                        LineSegment ls = graph.getRoute(edge2).segmentAt(0);
                        Alignment alignment = currSide.getAlignment(
                                oldSide.endIndex);
                        ArrayList dists;
                        if(alignment != null)
                        {
                            CostWeights state = engine.getPort(edge2).
                                    getPenaltySettings();
                            dists = portStubs(alignment.opposite(), ls, true,
                                    state.getSideMargin());
                        }
                        else
                            dists = segmentStubs(ls, true,
                                    engine.getPort(oldSide.edge));
                        engine.setPoints(oldSide.edge, dists, false);
                    }
                }
                // Fixed octilinear pieces get OCTILINEAR_OFFSET added to both penalties.
                // shiftNodesBack subtracts the same amount, so it should run once with the
                // returned list. Example: bend penalty 2.0 becomes 7.0 here and 2.0 again after
                // shiftNodesBack.
                if(engine.isFixed(edge2))
                {
                    NodeState nState = engine.getPort(edge2);
                    if((byte)nState.getRoutingStyle().getValue() == (byte)RoutingStyle.OCTILINEAR.getValue())
                    {
                        nState.setBendPenalty(nState.getBendPenalty() + OCTILINEAR_OFFSET);
                        nState.setCrossingPenalty(nState.getCrossingPenalty() +
                                OCTILINEAR_OFFSET);
                    }
                }
                oldSide = de;
            }
        }
        return segs;
    }
    /**
     * Copies the end points of one side of the source edge to the dummy edge,
     * or derives stubs from the port offset when the source edge has none.
     */
    private static void transferBends(Graph graph, Engine engine, Edge src,
            Edge dst, NodeState nodeState, boolean left)
    {
        // left true means the source end: bendsFor reads the source offset and source node for it.
        Collection attrs = engine.getPoints(src, left);
        if(attrs == null &&
                engine.getAnchor(src, left) == null)
        {
            // Stubs are derived only when that end has neither points nor an anchor; a null from
            // bendsFor, meaning the offset lies on no side, leaves dst without points.
            ArrayList bends = bendsFor(graph, src, nodeState, left);
            if(bends != null)
                engine.setPoints(dst, bends, left);
        }
        else
        {
            // With dst equal to src the points and anchor already belong to the edge, so nothing
            // is written.
            if(dst != src)
            {
                engine.setPoints(dst, attrs, left);
                engine.setAnchor(dst, engine.getAnchor(src, left), left);
            }
        }
    }
    /**
     * Builds stubs for the side of the end node nearest to the edge's port offset,
     * or returns null when the offset is not close to any side.
     */
    private static ArrayList bendsFor(Graph graph, Edge edge, NodeState ns, boolean left)
    {
        // The offset is taken relative to the node's centre, since nearestSide compares it with
        // half the node's width and height.
        Point offset = left ? graph.getSourceOffset(edge) :
            graph.getTargetOffset(edge);
        NodeBounds opts = graph.getNodeBounds(left ? edge.getSourceNode() :
            edge.getTargetNode());
        int pt;
        pt = nearestSide(opts, offset);
        if(pt != -1)
        {
            ArrayList path = new ArrayList(2);
            // A positive margin adds a first attribute fixing the port at the offset on the found
            // side; the second attribute allows any side with the margin. With margin 0 the list
            // is only [ANY 0].
            if(ns.getPenaltySettings().getSideMargin() > 0)
                path.add(Attribute.of(offset.getX(), offset.getY(), Compass.fromValue(pt), 0));
            path.add(Attribute.of(Compass.ANY, ns.getPenaltySettings().getSideMargin()));
            return path;
        }
        return null;
    }
    /**
     * Returns the Compass value of the side of a box centred at the origin that the point lies on
     * or near, or -1. Example for a 40 by 20 node: (20, 3) lies on x = 20 and gives EAST; (19.8,
     * 0) is 0.2 from the east side, below TOLERANCE, and gives EAST; (5, 2) is at least 8 from
     * every side and gives -1.
     */
    private static int nearestSide(NodeBounds opts, Point pt)
    {
        double minx = -opts.getWidth() * 0.5;
        double maxx = -minx;
        double miny = -opts.getHeight() * 0.5;
        double maxy = -miny;
        // Points beyond the box by more than TOLERANCE on either axis are rejected at once.
        if(Math.abs(pt.getX()) > opts.getWidth() * 0.5 + TOLERANCE)
            return -1;
        if(Math.abs(pt.getY()) > opts.getHeight() * 0.5 + TOLERANCE)
            return -1;
        // Exact hits are tested in the order north, east, south, west, so a corner such as (20,
        // -10) counts as NORTH.
        if(pt.getY() == miny)										
            return Compass.NORTH.getValue();
        if(pt.getX() == maxx)
            return Compass.EAST.getValue();
        if(pt.getY() == maxy)
            return Compass.SOUTH.getValue();
        if(pt.getX() == minx)
            return Compass.WEST.getValue();
        // Otherwise the closest side wins, by plain difference along one axis, and the strict
        // less-than keeps the earlier side on a tie. nearestYValue holds the best distance so far.
        int nearestBlockIndex = Compass.NORTH.getValue();
        double nearestYValue = Math.abs(miny - pt.getY());
        double nearestXValue = Math.abs(maxx - pt.getX());
        if(nearestXValue < nearestYValue)
        {
            nearestYValue = nearestXValue;
            nearestBlockIndex = Compass.EAST.getValue();
        }
        nearestXValue = Math.abs(maxy - pt.getY());
        if(nearestXValue < nearestYValue)
        {
            nearestYValue = nearestXValue;
            nearestBlockIndex = Compass.SOUTH.getValue();
        }
        nearestXValue = Math.abs(minx - pt.getX());
        if(nearestXValue < nearestYValue)
        {
            nearestYValue = nearestXValue;
            nearestBlockIndex = Compass.WEST.getValue();
        }
        if(nearestYValue < TOLERANCE)
            return nearestBlockIndex;
        return -1;
    }
    /**
     * Builds three attributes for a fixed piece's end from an alignment: the first fixes the
     * aligned side with margin 0, and the next two allow sides with the margin, chosen from the
     * direction of the neighbouring segment ls. Any alignment other than UP or DOWN takes the
     * second branch, where only RIGHT gives EAST. Example: UP with ls running toward larger x and
     * left false gives [NORTH 0, EAST m, SOUTH m].
     */
    private static ArrayList portStubs(Alignment alignment,  
            LineSegment ls, boolean left, double sideMargin)
    {
        final ArrayList path  = new ArrayList(3);
        if(Alignment.UP.equals(alignment) || Alignment.DOWN.equals(alignment))
        {
            boolean up = Alignment.UP.equals(alignment);
            path.add(Attribute.of(0, 0, Compass.fromValue(up ?
                    Compass.NORTH.getValue() : Compass.SOUTH.getValue()), 0));
            if(ls.isHorizontal())
            {
                boolean isHorizontal = ls.getDeltaX() > 0.0;
                if(isHorizontal == left)
                {
                    path.add(Attribute.of(0, 0, Compass.WEST, sideMargin));
                }
                else
                {
                    path.add(Attribute.of(0, 0, Compass.EAST, sideMargin));
                }
                path.add(Attribute.of(0, 0, Compass.fromValue(up ? Compass.SOUTH.getValue() :
                    Compass.NORTH.getValue()), sideMargin));
            }
            else
            {
                // When ls is not horizontal, both horizontal sides are allowed.
                path.add(Attribute.of(0, 0, Compass.WEST, sideMargin));
                path.add(Attribute.of(0, 0, Compass.EAST, sideMargin));
            }
            return path;
        }
        boolean right = Alignment.RIGHT.equals(alignment);
        path.add(Attribute.of(0, 0, Compass.fromValue(right ?
                Compass.EAST.getValue() : Compass.WEST.getValue()), 0));
        if(ls.isVertical())
        {
            boolean isVertical = ls.getDeltaY() > 0.0;
            if(isVertical == left)
            {
                path.add(Attribute.of(0, 0, Compass.NORTH, sideMargin));
            }
            else
            {
                path.add(Attribute.of(0, 0, Compass.SOUTH, sideMargin));
            }
            path.add(Attribute.of(0, 0, Compass.fromValue(right ? Compass.WEST.getValue() :
                    Compass.EAST.getValue()), sideMargin));
            return path;
        }
        // When ls is not vertical, both vertical sides are allowed.
        path.add(Attribute.of(0, 0, Compass.SOUTH, sideMargin));
        path.add(Attribute.of(0, 0, Compass.NORTH, sideMargin));
        return path;
    }
    /**
     * Each spec i belongs to the piece covering segment getIndex(i). A spec on an enabled, fixed
     * piece is appended to that piece's entry in the port map. Any other spec is resolved against
     * the original edge's end nodes, set as the piece's extent, and its shape is added to the
     * spec. graph.getPorts(edge) needs an entry for every spec index. findSegment throws when no
     * piece covers an index.
     */
    private static void assignPorts(Graph graph, Engine engine,
            EdgeRouter behavior, EdgeMap ports, SplitEdge entry,
                ContextConfig[] specs, RoutingConfig state)
    {
        final Edge edge = entry.edge;
        for(int i = 0; i < specs.length; i++)
        {
            ContextConfig internalSpec = specs[i];
            final DummyEdge de = entry.findSegment(state.getIndex(i));
            if(state.isEnabledAt(i) && engine.isFixed(de.edge))
            {
                appendPort(de.edge, internalSpec, ports);
            }
            else
            {
                final SpanProvider ps = graph.getPorts((Object)edge)[i];
                // The bounds use the original edge's padding and end nodes, not the piece's.
                Shape2 pend = ps.getStart().createBounds(ps.getBox().getSize(),
                        graph.getPadding((Object)edge), graph.getNodeBounds(edge.getSourceNode()),
                        graph.getNodeBounds(edge.getTargetNode()), ps.getValue());
                final SpanProvider spec = behavior.resolveStateWithSpec(de.edge,
                        new Shape2(pend), ps.getStart(), ps.getEnd());
                behavior.setExtent(de.edge, spec);
                GraphUtils.setFrom(internalSpec.getShape(), pend);
            }
        }
    }
    /**
     * Adds spec to the array stored for edge in the port map, creating a one-element array the
     * first time; each later call builds an array one longer, so specs stay in call order.
     * Example: [s1] becomes [s1, s2].
     */
    private static void appendPort(Edge edge, ContextConfig spec, EdgeMap ports)
    {
        Object ops = ports.get(edge);
        if(ops == null)
        {
            ops = new ContextConfig[] { spec };
            ports.put(edge, ops);
        }
        else
        {
            final ContextConfig[] array =(ContextConfig[])ports.get(edge);
            final ContextConfig[] array2 = new ContextConfig[array.length + 1];
            System.arraycopy(array, 0, array2, 0, array.length);
            array2[array2.length - 1] = spec;
            ops = array2;
            ports.put(edge, ops);
        }
    }
    /**
     * For each port whose index from state.getIndex is not in the bend list, resolves bounds on
     * the port's own edge and end nodes and sets the result as the covering piece's extent. It
     * also records the port in that piece's list; ports at listed indices are left alone.
     * commitRoutes pairs the j-th recorded port with the j-th port of graph.getPorts for the
     * piece, so both are read by position.
     */
    private static void attachPorts(Graph graph, RoutingConfig state, EdgeRouter behavior, SplitEdge entry, SpanProvider[] ports)
    {
        final HashSet targetIndexes = new HashSet(state.getBends());
        for(int i = 0; i < ports.length; i++)
        {
            final SpanProvider ops = ports[i];
            if(!targetIndexes.contains(state.getIndex(i)))
            {
                final DummyEdge de = entry.findSegment(state.getIndex(i));
                final Edge edge = graph.getEdge(ops);
                final Shape2 pend = ops.getStart().createBounds(ops.getBox().getSize(),
                        graph.getPadding((Object)edge), graph.getNodeBounds(edge.getSourceNode()),
                        graph.getNodeBounds(edge.getTargetNode()), ops.getValue());
                final SpanProvider spec = behavior.resolveStateWithSpec(de.edge,
                        pend, ops.getStart(), ops.getEnd());
                behavior.setExtent(de.edge, spec);
                de.addPort(ops);
            }
        }
    }
    /**
     * Stores as de's route each start point of segments startIndex to idx - 1 of ptsObj, plus the
     * last one's end. Example: startIndex 1 and idx 3 give start(1), start(2), end(2). With idx
     * not above startIndex the stored route is empty.
     */
    private static void recordSegmentPoints(Graph graph, Edge de, PointPath ptsObj, int startIndex, int idx)
    {
        Guard pts = new Guard();
        for(int j = startIndex; j < idx; j++)
        {
            LineSegment ls = ptsObj.segmentAt(j);
            pts.add(ls.getStart());
            if(j == idx - 1)
                pts.add(ls.getEnd());
        }
        graph.setRoute(de, pts);
    }
    /**
     * Builds end attributes for a fixed piece from the neighbouring segment when no alignment is
     * set: one side along the segment's direction with margin 0, then the two perpendicular sides
     * with yMargin. The base is the octilinear segment ratio; octilinear style adds the larger of
     * twice the ratio and OCTILINEAR_OFFSET, so ratio 1.5 gives 1.5 + max(3.0, 5.0) = 6.5. A
     * segment neither horizontal nor vertical gives a single ANY attribute.
     */
    private static ArrayList segmentStubs(LineSegment ls, boolean left,
            NodeState nState)
    {
        double sideMargin = nState.getOctilinearSegmentRatio();
        boolean oct = (byte)nState.getRoutingStyle().getValue() == (byte)RoutingStyle.OCTILINEAR.getValue();
        double yMargin = sideMargin;
        if(oct)
            yMargin += Math.max(sideMargin * 2.0, OCTILINEAR_OFFSET);
        ArrayList path = new ArrayList(3);
        if(Settings.isHorizontalSegment(ls))
        {
            // Toward larger x with left true, or toward smaller x with left false, gives WEST; the
            // other two cases give EAST.
            boolean isHorizontal = ls.getDeltaX() > 0.0;
            if(isHorizontal == left)
            {
                path.add(Attribute.of(0, 0, Compass.WEST, 0));
            }
            else
            {
                path.add(Attribute.of(0, 0, Compass.EAST, 0));
            }
            path.add(Attribute.of(0, 0, Compass.NORTH, yMargin));
            path.add(Attribute.of(0, 0, Compass.SOUTH, yMargin));
            return path;
        }
        if(Settings.isVerticalSegment(ls))
        {
            boolean isVertical = ls.getDeltaY() > 0.0;
            if(isVertical == left)
            {
                path.add(Attribute.of(0, 0, Compass.NORTH, 0));
            }
            else
            {
                path.add(Attribute.of(0, 0, Compass.SOUTH, 0));
            }
            path.add(Attribute.of(0, 0, Compass.EAST, yMargin));
            path.add(Attribute.of(0, 0, Compass.WEST, yMargin));
            return path;
        }
        path.add(Attribute.of(0, 0, Compass.ANY, 0));
        return path;
    }
    /**
     * Reverts the octilinear penalty increase that buildSegments applied to fixed dummy edges.
     */    
    static final void shiftNodesBack(Engine engine, ArrayList buildSegments)
    {
        // A null or empty list, as buildSegments returns when nothing was split, needs no work.
        if(buildSegments == null || buildSegments.isEmpty())
            return;
        for(Object o : buildSegments)
        {
            final SplitEdge entry = (SplitEdge)o;
            for(int i = 0; i < entry.segments.size(); i++)
            {
                final DummyEdge de = (DummyEdge)entry.segments.get(i);
                final Edge edge = de.edge;
                // The test has to pick the same pieces buildSegments raised: fixed pieces with
                // octilinear style.
                if(engine.isFixed(edge))
                {
                    NodeState nState = engine.getPort(edge);
                    if((byte)nState.getRoutingStyle().getValue() == (byte)RoutingStyle.OCTILINEAR.getValue())
                    {
                        nState.setBendPenalty(nState.getBendPenalty() - OCTILINEAR_OFFSET);
                        nState.setCrossingPenalty(nState.getCrossingPenalty() - OCTILINEAR_OFFSET);
                    }
                }
            }
        }
    }
    /**
     * For each split edge, joins its pieces' routes in order into one route for the original edge,
     * updates the boxes of ports recorded by attachPorts from each piece's current ports, and then
     * removes the dummy nodes. Null or empty lists are ignored.
     */
    static final void commitRoutes(Graph graph, Engine engine, ArrayList buildSegments)
    {
        if(buildSegments == null || buildSegments.isEmpty())
            return;
        for(Object o : buildSegments)
        {
            final SplitEdge entry = (SplitEdge)o;
            final Edge edge = entry.edge;
            GraphUtils.resetPath(graph, edge, false);
            boolean currSide = false;
            Guard chain = new Guard();
            for(int i = 0; i < entry.segments.size(); i++)
            {
                final DummyEdge de = (DummyEdge)entry.segments.get(i);
                final Edge edge2 = de.edge;
                Guard pts = graph.getRouteChain(edge2);
                currSide = engine.isFixed(edge2);
                // Fixed pieces lose their collinear inner points before joining; not-fixed pieces
                // keep theirs.
                if(currSide)
                    removeCollinear(pts);
                // At each join the chain's last point is dropped, and the piece's first point is
                // dropped too when it lies on a line with the chain's new end and the piece's
                // second point. Example: chain ending (0,0), (5,0) and piece (5,0), (9,0), (9,4)
                // give a chain ending (0,0), (9,0), (9,4).
                if(!chain.isEmpty())
                {
                    chain.pollLast();
                    if(areCollinear((Point)chain.peekLastValue(), (Point)
                            pts.peekFirstValue(), (Point)pts.head().getPrev().getValue()))
                        pts.pollFirst();
                }
                chain.addAll(pts);
            }
            graph.setRoute(edge, chain);
            for(int i = 0; i < entry.segments.size(); i++)
            {
                final DummyEdge de = (DummyEdge)entry.segments.get(i);
                final Edge edge2 = de.edge;
                // Only pieces that attachPorts gave ports have anything to update.
                Object ports = de.ports;
                if(ports != null)
                {
                    SpanProvider[] ops = graph.getPorts((Object)edge2);
                    for(int j = 0; j < ops.length; j++)
                    {
                        final SpanProvider ops2 = ops[j];
                        Shape2 pend = ops2.getStart().createBounds(ops2.getBox().getSize(),
                                graph.getPadding((Object)edge2),
                                graph.getNodeBounds(edge2.getSourceNode()),
                                graph.getNodeBounds(edge2.getTargetNode()), ops2.getValue());
                        SpanProvider ops3 = (SpanProvider)
                                de.ports.get(j);
                        // The tag uses the original edge's padding and end nodes, while pend came
                        // from the piece's; the recorded port then takes pend as its box.
                        ops3.setValue(ops3.getStart().createTag(pend, graph.getPadding((Object)
                                edge), graph.getNodeBounds(edge.getSourceNode()),
                                graph.getNodeBounds(edge.getTargetNode())));
                        GraphUtils.setFrom(ops3.getBox(), pend);
                    }
                }
            }
            // Dummy nodes go last, after their pieces' routes and ports have been read.
            var it = entry.route.iterator4();
            while(it.hasMore())
            {
                final Node2 n = it.current2();
                graph.removeNode(n);
                it.advance();
            }
        }
    }
    /**
     * Removes inner points that lie on one line with their neighbours.
     */
    static final void removeCollinear(Guard pts)
    {
        // Fewer than three points have no inner point. pn1 is the last point kept, pi the
        // candidate and pn2 the next; getPrev steps away from the head. After a removal pn1 stays,
        // so the next test spans the gap. Example: (0,0), (1,0), (2,0), (2,1) loses (1,0); then
        // (0,0), (2,0), (2,1) is tested and kept.
        if(pts.size() < 3)
            return;
        ListNode pn1 = pts.head();
        ListNode pi = pn1.getPrev();
        ListNode pn2 = pi.getPrev();
        while(pn2 != null)
        {
            ListNode following = pn2.getPrev();
            if(areCollinear((Point)pn1.getValue(), (Point)
                    pi.getValue(), (Point)pn2.getValue()))
                pts.unlink(pi);
            else
                pn1 = pi;
            pi = pn2;
            pn2 = following;
        }
    }
    /**
     * Counts three points as collinear when the orientation sign is zero as given or after
     * rounding every coordinate, so tiny numeric noise does not keep a point. Example: (0,0), (1,
     * 0.0000001), (2,0) fails the first test but rounds to y = 0 and passes.
     */
    private static boolean areCollinear(Point a, Point b, Point c)
    {
        return Geometry.orientationSign(a.x, a.y, b.x, b.y, c.x, c.y) == 0 ||
            Geometry.orientationSign(roundCoordinate(a.x), roundCoordinate(a.y),
                    roundCoordinate(b.x), roundCoordinate(b.y), roundCoordinate(c.x),
                    roundCoordinate(c.y)) == 0;
    }
    /**
     * Rounds to six decimals with Math.rint's half-even rule; 0.12345678 becomes 0.123457.
     */
    private static double roundCoordinate(double value)
    {
        return Math.rint(value * ROUNDING_SCALE) / ROUNDING_SCALE;
    }
    /**
     * True also for an empty array; buildSegments calls it only after some flag is set.
     */
    private static boolean allTrue(boolean[] arr)
    {
        for(int i = 0; i < arr.length; i++)
            if(!arr[i])
                return false;
        return true;
    }
    /**
     * One piece of a split edge: its dummy edge, the first and last original segment indices it
     * covers, both inclusive, and the ports attachPorts bound to it, a list created on the first
     * addPort.
     */
    static class DummyEdge
    {
        Edge edge;
        int startIndex;
        int endIndex;
        ArrayList ports;  //SpanProvider
        DummyEdge(Edge de, int a, int idx)
        {
            edge = de;
            startIndex = a;
            endIndex = idx;
        }
        void addPort(SpanProvider ops)
        {
            if(ports == null)
                ports = new ArrayList(3);
            ports.add(ops);
        }
    }
    /**
     * One split edge: the original edge, its dummy nodes in creation order, and its pieces in
     * route order with contiguous index ranges from 0 to the last segment.
     */
    static class SplitEdge
    {
        Edge edge;
        NodeList2 route;
        ArrayList segments; //DummyEdge
        SplitEdge(Edge de)
        {
            segments = new ArrayList(4);
            route = new NodeList2();
            edge = de;
        }
        /**
         * Returns the first piece whose inclusive range holds idx; buildSegments makes ranges that
         * do not overlap, so at most one matches. An index below 0 or past the last segment
         * throws.
         */
        DummyEdge findSegment(
            int idx)
        {
            for(int i = 0; i < segments.size(); i++)
            {
                final DummyEdge entry = (DummyEdge)segments.get(i);
                if(idx >= entry.startIndex && idx <= entry.endIndex)
                    return entry;
            }
            throw new IllegalStateException(
                    "No dummy edge found for segment index "+
                    idx);
        }
    }
    /**
     * Answers reads from the edge map first and falls back to the earlier reader; a null stored in
     * the map counts as missing, and with no fallback the result is null.
     */
    private static final class CompositeLookup extends DefaultReader
    {
        private final EdgeMap primary;
        private final Reader secondary;
        public CompositeLookup(EdgeMap root, Reader secondary)
        {
            primary = root;
            this.secondary = secondary;
        }
        @Override
        public Object read(Object item1)
        {
            Object ps = primary.get(item1);
            if(ps != null)
                return ps;
            if(secondary != null)
                return secondary.read(item1);
            return null;
        }
    }
    /** Distance within which a port offset still counts as lying on a node side. */
    private static final double TOLERANCE = 0.51;
    /** Penalty increment applied to fixed octilinear dummy edges. */
    private static final double OCTILINEAR_OFFSET = 5.0;
    /** Scale used to round coordinates for the collinearity test. */
    private static final double ROUNDING_SCALE = Math.pow(10.0, 6.0);
}
