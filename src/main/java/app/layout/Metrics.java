/*
 * Reshapes a laid-out graph toward a target width-to-height ratio by cutting its horizontal extent
 * into vertical strips (Segment objects) and stacking them one below another, then rerouting edges
 * that cross the cuts. It first runs the next layouter in the chain, then sweeps sorted events:
 * node begin and end events, BlockEvents marking runs of horizontally overlapping nodes, and
 * EdgeEvents for every source, bend and target point. buildSegments decides the cuts;
 * searchSpacing bisects the strip width to hit the ratio. Later passes run in a fixed order:
 * assign endpoint segments, split edges at skipped cuts, rank crossings, compute offsets and
 * detours, and move the nodes. In compact mode odd-ordered segments are drawn rotated by a half
 * turn.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Bounds;
import app.graph2.Point;
import app.graph2.Rectangle2;
import app.graph2.Geometry;
import app.graph2.Sorting;
import app.graph2.ListNode;
import app.graph2.NodeIterator;
import app.graph2.EdgeIterator;
import app.util.ClassNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds the spacing, ratio and mode settings read by layout and its helpers; every pass works on
 * the Graph passed to layout plus the per-edge port arrays and Segment arrays created there.
 */
public class Metrics extends ChainLink {

    /**
     * Clearance added around each strip and around detour lanes; the setter rejects negative
     * values.
     */
    private double nodeSpacing = 10;
    /**
     * When true, odd-ordered segments are mirrored, lane space sits on alternating sides, and
     * detours use the shorter compact routes in addRoutePoints.
     */
    private boolean compact = true;
    /**
     * When true, strips are cut at maxWidth without a search, and splitting runs even if the graph
     * already meets the ratio.
     */
    private boolean recursive;
    /**
     * Target width / height ratio; the setter rejects zero and negatives because layout may divide
     * by it.
     */
    private double scale = 1;
    /**
     * Strip width used only in recursive mode; the setter does no range check, and buildSegments
     * never uses a strip narrower than 100.
     */
    private double maxWidth = 500;
    /**
     * When true, layout wraps its work in two StackLayout transforms and uses 1 / scale as the
     * target.
     */
    private boolean transposed;

    /**
     * Passes a null layouter, so this stage has no next stage until one is set through ChainLink.
     */
    public Metrics() {
        super((Layouter) null);
    }

    /**
     * Width of one edge lane; gaps of n lanes take n * edgeSpacing - edgeSpacing plus nodeSpacing,
     * e.g. 3 lanes at 5 with nodeSpacing 10 take 20.
     */
    double edgeSpacing = 5;

    public double getEdgeSpacing() {
        return edgeSpacing;
    }

    /**
     * Zero is allowed and collapses all lanes onto one line; negatives throw.
     */
    public void setEdgeSpacing(double spacing) {
        if (spacing < 0) {
            throw new IllegalArgumentException("Negative edge spacing: " + spacing);
        }
        edgeSpacing = spacing;
    }

    public boolean isTransposed() {
        return transposed;
    }

    public void setTransposed(boolean value) {
        transposed = value;
    }

    public double getNodeSpacing() {
        return nodeSpacing;
    }

    public void setNodeSpacing(double nodeSpacing) {
        if (nodeSpacing < 0) {
            throw new IllegalArgumentException();
        }
        this.nodeSpacing = nodeSpacing;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException();
        }
        this.scale = scale;
    }

    public double getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(double maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        // The next stage runs first, so this pass reshapes the positions that stage produced.
        if (getNext() != null) {
            getNext().layout(graph);
        }
        // An empty or null graph is left untouched; this also keeps peekFirstValue below from
        // reading an empty event list.
        if (graph == null || graph.getNodeCount() <= 0) {
            return;
        }
        double targetRatio = scale;
        StackLayout first = null;
        StackLayout second = null;
        // Both transforms are applied before the bounding box is measured and are undone in
        // reverse order at the end, after all nodes and bends have moved.
        if (transposed) {
            first = new StackLayout(Direction.BOTTOM_TO_TOP);
            second = new StackLayout(Direction.LEFT_TO_RIGHT);
            first.applyTransforms(graph);
            second.applyTransforms(graph);
            targetRatio = 1.0 / scale;
        }
        Bounds box = graph.getBoundingBox();
        // Width over height in double arithmetic; e.g. an 800 x 200 box gives 4.0, so with scale 1
        // the graph is split because 1 < 4.
        double currentRatio = (double) box.width / box.height;
        Comparator<Object> comparator = new EventComparator();
        // Without recursive mode the graph is only split when it is wider than the target;
        // narrower graphs keep their layout.
        if (recursive || targetRatio < currentRatio) {
            // One port array per edge, indexed by edge index, filled by addPortEvents and grown by
            // splitEdges.
            EdgeEvent[][] places = new EdgeEvent[graph.getEdgeCount()][];
            Guard events = createEvents(graph, places);
            events.sort(comparator);
            List<double[]> blocks = new ArrayList<double[]>();
            int depth = 0;
            // Only NodeEvents exist at this point, so the cast holds; the port events are added
            // after this loop for that reason, since the loop casts every event to NodeEvent.
            double xmin = ((NodeEvent) events.peekFirstValue()).coordinate;
            BlockEvent lastBlock = null;
            // depth counts nodes whose left side has been passed but not their right side; a block
            // opens when depth leaves 0 and closes when it returns to 0, so nodes [0,10], [5,20],
            // [30,40] give blocks [0,20] and [30,40].
            for (ListNode cur = events.head(); cur != null; cur = cur.getPrev()) {
                NodeEvent event = (NodeEvent)cur.getValue();
                if (event.begin) {
                    if (depth == 0) {
                        // The begin BlockEvent goes before the current node so that it sorts at
                        // the run's start; its extent is filled in when the run closes.
                        events.insertBefore(lastBlock = new BlockEvent(event.coordinate, true), cur);
                        xmin = event.coordinate;
                    }
                    depth++;
                } else {
                    depth--;
                    if (depth == 0) {
                        lastBlock.extent = event.coordinate;
                        lastBlock = null;
                        // cur moves onto the inserted end BlockEvent so the loop does not visit it
                        // as a NodeEvent, which would fail the cast.
                        cur = events.insertAfter(new BlockEvent(event.coordinate, false), cur);
                        blocks.add(new double[]{xmin, event.coordinate});
                    }
                }
            }
            // A single block means every node overlaps the next horizontally, so there is no place
            // to cut and the layout is kept.
            if (blocks.size() > 1) {
                addPortEvents(graph, places, events);
                // Re-sorting places each port event by x among the node and block events before
                // any segment is built.
                events.sort(comparator);
                // Filled by buildSegments through NodeEvent.segment: entry i is the segment
                // holding the node with index i.
                Segment[] segments = new Segment[graph.getNodeCount()];
                Segment[] levels;
                if (recursive) {
                    levels = buildSegments(events, places, segments, maxWidth);
                } else {
                    levels = searchSpacing(events, places, segments, targetRatio);
                }
                // The order matters: endpoint ports need node segments before splitEdges compares
                // segment orders, and computeGaps sets the offsets that computeRoutes and
                // shiftSegments both read.
                assignHeads(graph, segments, places);
                splitEdges(graph, places, levels);
                orderEdges(graph, places);
                normalizeSegments(levels);
                computeRoutes(graph, places, levels, computeGaps(levels));
                shiftSegments(levels, graph);
                new PolylineSimplifier().layout(graph);
            }
        }
        if (transposed) {
            second.restoreAll(graph);
            first.restoreAll(graph);
        }
    }

    /**
     * Narrower strips mean more stacked strips and so a smaller ratio; the search brackets the
     * target between a 50-wide trial and one wider than all events, then bisects, keeping the
     * trial whose ratio is closest to the target in relative terms.
     */
    private Segment[] searchSpacing(Guard events, EdgeEvent[][] places, Segment[] segments, double target) {
        double low = 50;
        Segment[] lowSegments = buildSegments(events, places, segments, low);
        Rectangle2 lowBounds = computeBounds(lowSegments);
        double lowRatio = lowBounds.width / lowBounds.height;
        // Even the narrowest trial is wider than wanted, so nothing narrower is tried.
        if (target < lowRatio) {
            return lowSegments;
        }
        // The sorted list's tail minus head plus 1000 gives the wide end of the search range.
        double high = ((Event) events.tail().getValue()).coordinate - ((Event) events.head().getValue()).coordinate + 1000;
        Segment[] highSegments = buildSegments(events, places, segments, high);
        Rectangle2 highBounds = computeBounds(highSegments);
        double highRatio = highBounds.width / highBounds.height;
        if (target > highRatio) {
            return highSegments;
        }
        double bestFactor = high;
        double bestRatio = highRatio;
        // Relative error |ratio / target - 1|; e.g. target 1.0 with ratios 0.8 and 1.5 gives
        // errors 0.2 and 0.5, so the low width becomes the first best.
        if (Math.abs(lowRatio / target - 1) < Math.abs(bestRatio / target - 1)) {
            bestFactor = low;
            bestRatio = lowRatio;
        }
        for (int i = 0; i < 20; ++i) {
            double middle = high * 0.5 + low * 0.5;
            Segment[] middleSegments = buildSegments(events, places, segments, middle);
            Rectangle2 middleBounds = computeBounds(middleSegments);
            double middleRatio = middleBounds.width / middleBounds.height;
            if (Math.abs(middleRatio / target - 1) < Math.abs(bestRatio / target - 1)) {
                bestFactor = middle;
                bestRatio = middleRatio;
            }
            // A trial wider than the target moves the upper limit down, otherwise the lower limit
            // moves up.
            if (middleRatio > target) {
                high = middle;
            } else {
                low = middle;
            }
            // The search stops after 20 halvings or once the range is under 10 units wide.
            if (high - low < 10) {
                break;
            }
        }
        // Rebuilt at the chosen width because each trial overwrites segment assignments, port
        // positions and the shared segments array.
        return buildSegments(events, places, segments, bestFactor);
    }

    /**
     * Computes offsets through computeGaps, merges each segment's shifted bounds widened by its
     * lane space, then zeroes the offsets so the next trial starts from an unshifted state.
     */
    private Rectangle2 computeBounds(Segment[] segments) {
        int[] gaps = computeGaps(segments);
        // Negative width and height act as "nothing merged yet"; computeGaps and buildSegments
        // test segment bounds for negative size the same way.
        Rectangle2 bounds = new Rectangle2(0, 0, -1, -1);
        for (int i = 0; i < segments.length; ++i) {
            Segment segment = segments[i];
            Rectangle2 newBounds = segment.bounds.clone();
            newBounds.originX += segment.offsetX;
            newBounds.originY += segment.offsetY;
            if (gaps[i] > 0) {
                if (compact) {
                    // In compact mode odd segments take their lane space on the left and even
                    // segments on the right, matching the mirrored drawing of odd segments.
                    if ((i & 1) == 1) {
                        newBounds.originX -= (edgeSpacing * gaps[i] + nodeSpacing);
                        newBounds.width += (edgeSpacing * gaps[i] + nodeSpacing);
                    } else {
                        newBounds.width += (edgeSpacing * gaps[i] + nodeSpacing);
                    }
                } else {
                    newBounds.width += (edgeSpacing * gaps[i] + nodeSpacing);
                }
            }
            // Outside compact mode a segment also reserves the lanes of the previous segment, on
            // the left for even indices.
            if (i > 0 && !compact && gaps[i - 1] > 0) {
                if ((i & 1) == 0) {
                    newBounds.originX -= (edgeSpacing * gaps[i - 1] + nodeSpacing);
                    newBounds.width += (edgeSpacing * gaps[i - 1] + nodeSpacing);
                } else {
                    newBounds.width += (edgeSpacing * gaps[i - 1] + nodeSpacing);
                }
            }
            Geometry.mergeRect(bounds, newBounds, bounds);
        }
        for (int i = 0; i < segments.length; ++i) {
            Segment segment = segments[i];
            segment.offsetX = segment.offsetY = 0;
        }
        return bounds;
    }

    /**
     * Adds two events per node, at its left and right x, which the block loop and buildSegments
     * pair up by node.
     */
    private Guard createEvents(Graph graph, EdgeEvent[][] places) {
        Guard events = new Guard();
        for (NodeIterator iterator = graph.nodeIterator(); iterator.hasNext(); iterator.next()) {
            Node2 node = iterator.current2();
            NodeBounds bounds = graph.getNodeBounds(node);
            events.add(new NodeEvent(node, bounds.getX(), true));
            events.add(new NodeEvent(node, bounds.getX() + bounds.getWidth(), false));
        }
        return events;
    }

    private void addPortEvents(Graph graph, EdgeEvent[][] portEvents, Guard events) {
        for (EdgeIterator iterator = graph.edgeIterator(); iterator.hasNext(); iterator.next()) {
            Edge edge = iterator.currentEdge();
            // Array length is bend count + 2, e.g. an edge with 2 bends gives START, two MIDDLEs
            // and END; START and the first MIDDLE share index 0, and END gets index 2, the number
            // of the leg it closes.
            int numEvents = graph.getPointList(edge).getCount() + 2;
            EdgeEvent[] eventArray = new EdgeEvent[numEvents];
            // Stored by edge index so later passes reach every port of an edge without searching.
            portEvents[edge.getIndex()] = eventArray;
            EdgeEvent pt0 = new EdgeEvent(edge, graph.getSourcePoint(edge), 0, EdgeEvent.START);
            events.add(eventArray[0] = pt0);
            Guard chain = graph.getBendPointChain(edge);
            int index = 0;
            for (ListNode node = chain.head(); node != null; node = node.getPrev(), ++index) {
                EdgeEvent pt = new EdgeEvent(edge, (Point)node.getValue(), index, EdgeEvent.MIDDLE);
                eventArray[index + 1] = pt;
                events.add(pt);
            }
            // After the loop index equals the bend count, so END lands in the last slot and
            // carries the number of the final leg.
            EdgeEvent pt = new EdgeEvent(edge, graph.getTargetPoint(edge), index, EdgeEvent.END);
            eventArray[index + 1] = pt;
            events.add(pt);
        }
    }

    /**
     * Starts at 1 because segment 0 keeps its position; nodes of each other segment get that
     * segment's offset.
     */
    private void shiftSegments(Segment[] targets, Graph context) {
        for (int i = 1; i < targets.length; ++i) {
            Segment seg = targets[i];
            if ((i & 1) == 0 || !compact) {
                for (ListNode node = seg.leftEvents.head(); node != null; node = node.getPrev()) {
                    NodeBounds bounds = context.getNodeBounds((Node2)node.getValue());
                    bounds.setLocation(bounds.getX() + seg.offsetX, bounds.getY() + seg.offsetY);
                }
            } else {
                // odd segments are mirrored in compact mode
                for (ListNode node = seg.leftEvents.head(); node != null; node = node.getPrev()) {
                    Node2 node2 = (Node2)node.getValue();
                    NodeBounds nb = context.getNodeBounds(node2);
                    // Rotates the node a half turn inside the segment bounds: the right edge maps
                    // onto the left and the bottom onto the top, then the segment offset is added.
                    nb.setLocation(seg.bounds.originX + seg.offsetX + (seg.bounds.getMaxX() - (nb.getX() + nb.getWidth())),
                                   seg.offsetY + seg.bounds.originY + (seg.bounds.originY + seg.bounds.height) - (nb.getY() + nb.getHeight()));
                    // Port offsets of incoming and outgoing edges are negated to follow the
                    // rotation of their node.
                    for (Edge edge0 = node2.getSecondHead(); edge0 != null; edge0 = edge0.nextInEdge()) {
                        Point offsets = context.getTargetOffset(edge0);
                        context.setTargetOffset(edge0, new Point(-offsets.x, -offsets.y));
                    }
                    for (Edge edge0 = node2.getHead(); edge0 != null; edge0 = edge0.nextPrimary()) {
                        Point offsets = context.getSourceOffset(edge0);
                        context.setSourceOffset(edge0, new Point(-offsets.x, -offsets.y));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every edge's bend list: each original bend is mapped into its segment's final
     * position, and detour points are added wherever consecutive points lie in different segments.
     */
    private void computeRoutes(Graph context, EdgeEvent[][] ports, Segment[] levels, int[] gaps) {
        for (EdgeIterator edges = context.edgeIterator(); edges.hasNext(); edges.next()) {
            Edge edge = edges.currentEdge();
            // routeNo starts at 1 because slot 0 of the port array is the source port, so slot
            // routeNo matches the current bend.
            int routeNo = 1;
            Guard chain = context.getBendPointChain(edge);
            Guard routeChain = new Guard();
            EdgeEvent[] eventArray = ports[edge.getIndex()];
            Segment prevSeg = eventArray[0].segment;
            Point prevPt = context.getSourcePoint(edge);
            for (ListNode node = chain.head(); node != null; node = node.getPrev(), ++routeNo) {
                Point pt = (Point)node.getValue();
                EdgeEvent portEvent = eventArray[routeNo];
                Segment newSeg = portEvent.segment;
                addRoutePoints(newSeg, prevSeg, levels, prevPt, pt, routeChain, portEvent.rank, gaps);
                prevPt = pt;
                prevSeg = newSeg;
                // A bend in an odd segment is mirrored the same way shiftSegments mirrors nodes,
                // so edges stay attached to their rotated surroundings.
                if (compact && (prevSeg.order & 1) != 0) {
                    // bend point inside a mirrored segment
                    double y = prevSeg.offsetY + prevSeg.bounds.originY + (prevSeg.bounds.originY + prevSeg.bounds.height - pt.y);
                    double x = prevSeg.bounds.originX + prevSeg.offsetX + (prevSeg.bounds.getMaxX() - pt.x);
                    routeChain.add(new Point(x, y));
                } else {
                    Point newPt = new Point(pt.x + prevSeg.offsetX, pt.y + prevSeg.offsetY);
                    routeChain.add(newPt);
                }
            }
            Point trg = context.getTargetPoint(edge);
            Segment lastSeg = eventArray[eventArray.length - 1].segment;
            // Adds the detour from the last bend to the target only when the target lies in
            // another segment.
            if (eventArray[eventArray.length - 1].segment != prevSeg)
                addRoutePoints(lastSeg, prevSeg, levels, prevPt, trg, routeChain, eventArray[eventArray.length - 1].rank, gaps);
            // Replaces the bend points with the new route; the source and target ends come from
            // the moved nodes.
            context.setBendPoints(edge, routeChain);
        }
    }

    /**
     * gaps[i] is the number of distinct crossing lanes at the right cut of segment i; each segment
     * is then placed below the previous one with its left side aligned to the previous segment's
     * shifted left side, and pushed right to leave room for lanes.
     */
    private int[] computeGaps(Segment[] levels) {
        int[] gaps = new int[levels.length];
        for (int i = 0; i < levels.length; ++i) {
            gaps[i] = countPositive(levels[i].events);
        }
        for (int i = 1; i < levels.length; ++i) {
            Segment prevSeg = levels[i - 1];
            Segment curSeg = levels[i];
            // order is set even for empty segments, so orders stay equal to array positions.
            curSeg.order = i;
            // Empty segments keep zero offsets and are not used as an anchor for the next one's
            // dy, since dy reads only the previous entry.
            if (curSeg.bounds.width < 0)
                continue;
            double dx = prevSeg.bounds.originX + prevSeg.offsetX - curSeg.bounds.originX;
            double dy;
            if (compact) {
                dy = prevSeg.bounds.getMaxY() + prevSeg.offsetY - curSeg.bounds.originY + nodeSpacing;
            } else if (gaps[i - 1] > 0){
                // Outside compact mode the vertical gap also leaves room for the lanes that run
                // below the previous segment, e.g. 3 lanes at 5 with nodeSpacing 10 add 10 + 20.
                dy = prevSeg.offsetY + prevSeg.bounds.getMaxY() - curSeg.bounds.originY + gaps[i - 1] * edgeSpacing - edgeSpacing + nodeSpacing * 2;
            } else {
                dy = prevSeg.offsetY + prevSeg.bounds.getMaxY() - curSeg.bounds.originY + nodeSpacing;
            }
            curSeg.offsetX = dx;
            curSeg.offsetY = dy;
        }
        if (!compact) {
            for (int i = 1; i < levels.length; ++i) {
                int leftGap = i - 1;
                Segment seg = levels[i];
                if (gaps[leftGap] > 0)
                    seg.offsetX += gaps[leftGap] * edgeSpacing - edgeSpacing + nodeSpacing;
            }
        } else {
            for (int i = 1; i < levels.length; ++i) {
                // In compact mode odd segments use their own lane count and even ones the previous
                // segment's, matching the sides chosen in computeBounds.
                int leftGap = (i & 1) == 1 ? i : i - 1;
                Segment seg = levels[i];
                if (gaps[leftGap] > 0)
                    seg.offsetX += gaps[leftGap] * edgeSpacing - edgeSpacing + nodeSpacing;
            }
        }
        return gaps;
    }

    /**
     * Sorts each segment's crossing ports by position and gives them dense ranks, so ports at
     * positions 3, 3, 7 get ranks 0, 0, 1; ranks choose the lane of each detour in addRoutePoints.
     */
    private void normalizeSegments(Segment[] levels) {
        for (int i = 0; i < levels.length; ++i) {
            Segment seg = levels[i];
            seg.events.sort(new SegmentEdgeComparator());
            int minRank = -1;
            // Starting at Double.MAX_VALUE makes the first port open rank 0.
            double last = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            double min = Double.MAX_VALUE;
            for (ListNode n = seg.events.head(); n != null; n = n.getPrev()) {
                EdgeEvent p = (EdgeEvent)n.getValue();
                if (!(last == p.position)) {
                    ++minRank;
                    last = p.position;
                }
                p.rank = minRank;
                max = Math.max(max, p.position);
                min = Math.min(min, p.position);
            }
            // The segment's bounds are stretched vertically to cover the crossing range at its
            // left cut (the previous segment's bound) and at its right cut, and the next segment
            // gets the range at the shared cut, so offsets and detours clear every crossing.
            if (seg.events.size() > 0) {
                if (i > 0) {
                    Geometry.mergeRect(seg.bounds, new Rectangle2(levels[i - 1].bound, min, 0, max - min), seg.bounds);
                    Geometry.mergeRect(seg.bounds, new Rectangle2(seg.bound, min, 0, max - min), seg.bounds);
                } else {
                    Geometry.mergeRect(seg.bounds, new Rectangle2(seg.bound, min, 0, max - min), seg.bounds);
                }
                if (i < levels.length - 1) {
                    Geometry.mergeRect(levels[i + 1].bounds, new Rectangle2(seg.bound, min, 0, max - min), levels[i + 1].bounds);
                }
            }
        }
    }

    /**
     * For each pair of consecutive ports of an edge in different segments, computes the y where
     * that leg meets the cut to the right of the lower-ordered segment, stores it on the later
     * port, and lists the port with that segment.
     */
    private void orderEdges(Graph context, EdgeEvent[][] ports) {
        for (EdgeIterator edges = context.edgeIterator(); edges.hasNext(); edges.next()) {
            Edge edge = edges.currentEdge();
            EdgeEvent[] array = ports[edge.getIndex()];
            EdgeEvent prevPort = array[0];
            Point prevPt = prevPort.point;
            for (int i = 1; i < array.length; ++i) {
                EdgeEvent port = array[i];
                Point pt = port.point;
                // splitEdges has already made each leg cross at most one cut, so dist is only -1,
                // 0 or 1 here.
                int dist = port.segment.order - prevPort.segment.order;
                if (dist != 0) {
                    Segment scenePoint = dist > 0 ? prevPort.segment : port.segment;
                    port.position = interpolate(pt, prevPt, scenePoint);
                    scenePoint.events.add(port);
                }
                prevPort = port;
                prevPt = pt;
            }
        }
    }

    /**
     * Where a leg jumps across more than one cut, inserts a bend on each skipped cut, both into
     * the port array and into the graph's bend chain, until every leg crosses at most one cut.
     */
    private void splitEdges(Graph context, EdgeEvent[][] ports, Segment[] levels) {
        for (EdgeIterator edges = context.edgeIterator(); edges.hasNext(); edges.next()) {
            Edge edge = edges.currentEdge();
            EdgeEvent[] array = ports[edge.getIndex()];
            EdgeEvent prevPort = array[0];
            int routeNo = 1;
            while (routeNo < array.length) {
                EdgeEvent port = array[routeNo];
                int dist = port.segment.order - prevPort.segment.order;
                // add a bend point in every segment the edge passes without a point of its own
                while (dist > 1 || dist < -1) {
                    ArrayList<EdgeEvent> list = new ArrayList<EdgeEvent>(Arrays.asList(array));
                    Segment seg;
                    Point prevPt;
                    if (dist > 0) {
                        seg = levels[prevPort.segment.order + 1];
                        // Moving right, the new bend sits on the right cut of the previous port's
                        // segment, at the y the leg has there, and belongs to the next segment.
                        prevPt = new Point(prevPort.segment.bound, interpolate(port.point, prevPort.point, prevPort.segment));
                        --dist;
                    } else {
                        seg = levels[prevPort.segment.order - 1];
                        prevPt = new Point(seg.bound, interpolate(port.point, prevPort.point, seg));
                        ++dist;
                    }
                    prevPort = new EdgeEvent(edge, prevPt, routeNo, EdgeEvent.MIDDLE);
                    prevPort.segment = seg;
                    list.add(routeNo, prevPort);
                    Guard routeChain = context.getBendPointChain(edge);
                    // routeNo - 1 because the port array starts with the source port while the
                    // bend chain holds only bends.
                    routeChain.add(routeNo - 1, prevPt);
                    context.setBendPoints(edge, routeChain);
                    // Ports after the insertion move up one slot, so their index is renumbered to
                    // match.
                    for (int j = routeNo + 1; j < list.size(); ++j) {
                        list.get(j).index = j;
                    }
                    array = list.toArray(new EdgeEvent[list.size()]);
                    ports[edge.getIndex()] = array;
                    // The inserted bend becomes the previous port, and the leg from it to the same
                    // target port is checked again with dist one step smaller.
                    ++routeNo;
                }
                prevPort = array[routeNo];
                ++routeNo;
            }
        }
    }

    /**
     * Gives each edge's first port the segment of the node reached through getHead/nextPrimary and
     * its last port the segment of the node reached through getSecondHead/nextInEdge, using the
     * node-indexed segment array.
     */
    private void assignHeads(Graph context, Segment[] levels, EdgeEvent[][] ports) {
        for (NodeIterator nodes = context.nodeIterator(); nodes.hasNext(); nodes.next()) {
            Node2 node = nodes.current2();
            Segment nodeSeg = levels[node.getIndex()];
            Edge edge;
            for (edge = node.getSecondHead(); edge != null; edge = edge.nextInEdge()) {
                EdgeEvent[] array = ports[edge.getIndex()];
                EdgeEvent rightPort = array[array.length - 1];
                rightPort.segment = nodeSeg;
            }
            for (edge = node.getHead(); edge != null; edge = edge.nextPrimary()) {
                EdgeEvent[] array = ports[edge.getIndex()];
                EdgeEvent leftPort = array[0];
                leftPort.segment = nodeSeg;
            }
        }
    }

    /**
     * Sweeps the events once, cutting a new segment only where no node reaches past the sweep
     * line; strip width is the scale argument minus room for open edge lanes, never below 100.
     */
    private Segment[] buildSegments(Guard events, EdgeEvent[][] ports, Segment[] segments, double scale) {
        ArrayList<Segment> result = new ArrayList<Segment>();
        // left holds nodes whose begin event was seen; right holds edge legs with one end seen,
        // the legs that cross the sweep line.
        Guard left = new Guard();
        Guard right = new Guard();
        double currentRight = -Double.MAX_VALUE;
        double currentLeft = ((Event) events.peekFirstValue()).coordinate;
        double currentOffset = 0;
        // The first segment has no left cut; its bound stays Double.MAX_VALUE until a cut or the
        // end of the sweep sets it.
        Segment last = new Segment(Double.MAX_VALUE);
        result.add(last);
        double currentWidth = currentLeft;
        for (ListNode e = events.head(); e != null; e = e.getPrev()) {
            Event blockEvent = (Event)e.getValue();
            // A cut is allowed only past the previous event's x and past the furthest right edge
            // seen, so no node or endpoint spans it.
            if (currentRight < blockEvent.coordinate && blockEvent.coordinate > currentWidth) {
                int count = countPositive(right);
                double newOffset = count > 0 ? count * edgeSpacing - edgeSpacing + nodeSpacing : 0;
                double currentBound = Math.max(scale - currentOffset - newOffset, 100);
                // Cuts as often as the strip width fits before this event, e.g. width 300 with no
                // open lanes, left at 0 and an event at 750 gives cuts at 300 and 600.
                while (blockEvent.coordinate >= currentLeft + currentBound) {
                    Guard previous = right;
                    // The open legs carry over into the new segment, and the old set is kept in
                    // last.next.
                    right = new Guard(right);
                    currentRight = Math.max(currentRight, currentLeft + currentBound);
                    currentOffset = newOffset;
                    currentLeft = currentRight;
                    currentBound = Math.max(Math.max(scale - currentOffset - newOffset, 100), currentLeft - blockEvent.extent() + 1);
                    last.next = previous;
                    last.bound = currentRight;
                    last = createSegment(last, result, right, currentRight);
                }
                // An item starting inside the strip but reaching past its end gets a cut right at
                // its own x, so it starts a fresh strip; no segment is added if the current one
                // holds nothing yet.
                if (blockEvent.coordinate > currentLeft && blockEvent.extent() > currentLeft + currentBound) {
                    Guard previous = right;
                    right = new Guard(right);
                    currentLeft = blockEvent.coordinate;
                    currentOffset = newOffset;
                    currentBound = Math.max(Math.max(scale - currentOffset - newOffset, 100), currentLeft - blockEvent.extent() + 1);
                    if (last.bounds.height >= 0) {
                        last.next = previous;
                        last.bound = currentLeft;
                        last = createSegment(last, result, right, currentLeft);
                    }
                }
            }
            // Records how far the current item reaches, so no later cut falls inside it.
            currentWidth = Math.max(currentWidth, blockEvent.extent());
            currentRight = blockEvent.coordinate;
            // Each event assigns itself to the current segment and updates the open node and leg
            // lists.
            blockEvent.segment(left, right, last, ports, segments);
        }
        // Closes the last segment at the final event's x.
        last.bound = currentRight;
        return result.toArray(new Segment[result.size()]);
    }

    /**
     * Counts lanes: each port without a position counts alone, and positioned ports add one each
     * time the sorted position rises, so unset, 4, 4, 9 gives 3; null gives 0.
     */
    private static int countPositive(Guard events) {
        if (events == null)
            return 0;
        events = new Guard(events);
        events.sort(new EdgeValueComparator());
        int eventNo = 0;
        double last = -Double.MAX_VALUE;
        for (ListNode p = events.head(); p != null; p = p.getPrev()) {
            EdgeEvent port = (EdgeEvent)p.getValue();
            if (port.position == -Double.MAX_VALUE)
                ++eventNo;
            else if (port.position > last) {
                last = port.position;
                ++eventNo;
            }
        }
        return eventNo;
    }

    /**
     * Appends a new segment whose order is its list index; if legs cross the cut, each gets its y
     * on the old segment's bound, and both segments' bounds are extended to cover that range.
     */
    private Segment createSegment(Segment lastSegment, ArrayList<Segment> segments, Guard rightPorts, double segmentX) {
        Segment newSegment = new Segment(Double.MAX_VALUE);
        newSegment.order = segments.size();
        segments.add(newSegment);
        if (rightPorts.size() <= 0)
            return newSegment;
        double minPos = Double.MAX_VALUE;
        double maxPos = -Double.MAX_VALUE;
        for (ListNode n = rightPorts.head(); n != null; n = n.getPrev()) {
            EdgeEvent port = (EdgeEvent)n.getValue();
            Edge edge = port.edge;
            Guard chain = ((Graph) edge.getGraph()).getRouteChain(edge);
            Point cmp = port.point;
            Point pt;
            if (port.type == EdgeEvent.START) {
                // The second point of the leg is taken from the edge's route chain: index 1 for a
                // START port, index + 1 for any other.
                pt = (Point) chain.get(1);
            } else {
                pt = (Point) chain.get(port.index + 1);
            }
            double position = interpolate(cmp, pt, lastSegment);
            port.position = position;
            minPos = Math.min(minPos, position);
            maxPos = Math.max(maxPos, position);
        }
        Rectangle2 oldBounds = lastSegment.bounds;
        Geometry.mergeRect(oldBounds, new Rectangle2(lastSegment.bound, minPos, 1, maxPos - minPos), oldBounds);
        // A non-negative height marks the new segment as non-empty, which buildSegments checks
        // before cutting again.
        newSegment.bounds.setRect(segmentX, minPos, 1, maxPos - minPos);
        return newSegment;
    }

    /**
     * Gives the y where the line through p1 and p2 meets x = segment.bound, e.g. p2 (0,0), p1
     * (10,20), bound 5 gives 10; a vertical segment gives the mean of the two y values.
     */
    private double interpolate(Point p1, Point p2, Segment segment) {
        return p1.x == p2.x ? (p2.y + p1.y) * 0.5 : p2.y + (p1.y - p2.y) * (segment.bound - p2.x) / (p1.x - p2.x);
    }

    /**
     * For each cut between the two segments, adds points that leave one strip at the cut, run
     * around it in a lane and enter the other strip; rank edgeNo shifts the lane inward by edgeNo
     * * edgeSpacing from the outermost one, e.g. 3 lanes at 5 put rank 0 at +10 and rank 2 at 0.
     */
    private void addRoutePoints(Segment left, Segment right, Segment[] levels, Point prevPt, Point newPt, Guard points, int edgeNo, int[] gaps) {
        int dist = left.order - right.order;
        if (dist == 0)
            return;
        double edgeOffset = edgeNo * edgeSpacing;
        // A positive dist means the route moves to a higher-ordered segment, lower on the page.
        if (dist > 0) {
            for (int i = right.order; i < left.order; ++i) {
                Segment leftSeg = levels[i];
                double gap = gaps[i] * edgeSpacing - edgeSpacing;
                double y = interpolate(prevPt, newPt, leftSeg);
                Segment rightSeg = levels[i + 1];
                Rectangle2 bounds = leftSeg.bounds;
                // Six points: exit at the cut, go right past the strip, down below it, left to
                // beside the next strip, up to the crossing height, and in at the cut in the next
                // strip's frame.
                if (!compact) {
                    points.add(new Point(leftSeg.bound + leftSeg.offsetX, y + leftSeg.offsetY));
                    double x2 = bounds.getMaxX() + leftSeg.offsetX + nodeSpacing;
                    points.add(new Point(x2 + gap - edgeOffset, y + leftSeg.offsetY));
                    double y2 = leftSeg.offsetY + bounds.getMaxY() + nodeSpacing + gap - edgeOffset;
                    points.add(new Point(x2 + gap - edgeOffset, y2));
                    points.add(new Point(rightSeg.bounds.originX + rightSeg.offsetX - nodeSpacing - edgeOffset, y2));
                    points.add(new Point(rightSeg.bounds.originX + rightSeg.offsetX - nodeSpacing - edgeOffset, y + rightSeg.offsetY));
                    points.add(new Point(leftSeg.bound + rightSeg.offsetX, y + rightSeg.offsetY));
                } else if ((left.order & 1) == 1) {
                    points.add(new Point(leftSeg.offsetX + leftSeg.bound, y + leftSeg.offsetY));
                    double maxW = Math.max(leftSeg.bounds.getMaxX() + leftSeg.offsetX + nodeSpacing, rightSeg.bounds.getMaxX() + rightSeg.offsetX + nodeSpacing);
                    points.add(new Point(maxW + gap - edgeOffset, y + leftSeg.offsetY));
                    double y2 = rightSeg.offsetY + rightSeg.bounds.originY + (rightSeg.bounds.originY + rightSeg.bounds.height - y);
                    points.add(new Point(maxW + gap - edgeOffset, y2));
                    points.add(new Point(rightSeg.offsetX + rightSeg.bounds.originX + (rightSeg.bounds.getMaxX() - leftSeg.bound), y2));
                } else {
                    // With a mirrored source the exit point is mirrored first and the route passes
                    // left of both strips.
                    double y2 = bounds.originY + leftSeg.offsetY + (bounds.originY + bounds.height - y);
                    points.add(new Point(leftSeg.bounds.originX + leftSeg.offsetX + (bounds.getMaxX() - leftSeg.bound), y2));
                    double x2 = Math.min(leftSeg.bounds.originX + leftSeg.offsetX - nodeSpacing, rightSeg.bounds.originX + rightSeg.offsetX - nodeSpacing);
                    points.add(new Point(x2 - edgeOffset, y2));
                    y = y + rightSeg.offsetY;
                    points.add(new Point(x2 - edgeOffset, y));
                    points.add(new Point(leftSeg.bound + rightSeg.offsetX, y));
                }
            }
        } else {
            // Moving to lower-ordered segments walks the cuts in reverse, building the same
            // detours from the other end.
            for (int i = right.order; i > left.order; --i) {
                Segment rightSeg = levels[i];
                Segment leftSeg = levels[i - 1];
                double gap = gaps[i - 1] * edgeSpacing - edgeSpacing;
                double y = interpolate(newPt, prevPt, leftSeg);
                if (!compact) {
                    points.add(new Point(leftSeg.bound + rightSeg.offsetX, y + rightSeg.offsetY));
                    points.add(new Point(rightSeg.bounds.originX + rightSeg.offsetX - nodeSpacing - edgeOffset, y + rightSeg.offsetY));
                    double y2 = leftSeg.offsetY + leftSeg.bounds.getMaxY() + nodeSpacing + gap - edgeOffset;
                    points.add(new Point(rightSeg.bounds.originX + rightSeg.offsetX - nodeSpacing - edgeOffset, y2));
                    points.add(new Point(leftSeg.bounds.getMaxX() + leftSeg.offsetX + nodeSpacing + gap - edgeOffset, y2));
                    points.add(new Point(leftSeg.bounds.getMaxX() + leftSeg.offsetX + nodeSpacing + gap - edgeOffset, y + leftSeg.offsetY));
                    points.add(new Point(leftSeg.bound + leftSeg.offsetX, y + leftSeg.offsetY));
                } else {
                    Rectangle2 bounds = leftSeg.bounds;
                    if ((left.order & 1) == 1) {
                        double y2 = bounds.originY + leftSeg.offsetY + (bounds.originY + bounds.height - y);
                        points.add(new Point(leftSeg.bound + rightSeg.offsetX, y + rightSeg.offsetY));
                        double x2 = Math.min(leftSeg.bounds.originX + leftSeg.offsetX, rightSeg.bounds.originX + rightSeg.offsetX);
                        points.add(new Point(x2 - nodeSpacing - edgeOffset, y + rightSeg.offsetY));
                        points.add(new Point(x2 - nodeSpacing - edgeOffset, y2));
                        points.add(new Point(leftSeg.offsetX + leftSeg.bounds.originX + (leftSeg.bounds.getMaxX() - leftSeg.bound), y2));
                    } else {
                        double y2 = y + leftSeg.offsetY;
                        y = rightSeg.offsetY + rightSeg.bounds.originY + (rightSeg.bounds.originY + rightSeg.bounds.height - y);
                        double x2 = Math.max(rightSeg.bounds.getMaxX() + rightSeg.offsetX, leftSeg.bounds.getMaxX() + leftSeg.offsetX);
                        points.add(new Point(rightSeg.offsetX + rightSeg.bound + rightSeg.bounds.getMaxX() - rightSeg.bound, y));
                        points.add(new Point(x2 + nodeSpacing + gap - edgeOffset, y));
                        points.add(new Point(x2 + nodeSpacing + gap - edgeOffset, y2));
                        points.add(new Point(leftSeg.bound + leftSeg.offsetX, y2));
                    }
                }
            }
        }
    }

    /**
     * Marks the left (begin) or right (end) side of a node for the sweep.
     */
    private static class NodeEvent extends Event {

        final Node2 node;
        boolean begin;

        public NodeEvent(Node2 node, double coordinate, boolean begin) {
            super(coordinate);
            this.node = node;
            this.begin = begin;
        }

        @Override
        public double extent() {
            // A begin event reaches to the node's right side, so buildSegments will not cut inside
            // the node.
            return begin ? ((Graph) node.getGraph()).getNodeBounds(node).getWidth() + coordinate : coordinate;
        }

        @Override
        public String toString() {
            return "NodeEvent{" +
                    "node=" + node +
                    ", begin=" + begin +
                    ", x=" + coordinate +
                    '}';
        }

        @Override
        public void segment(Guard events, Guard right, Segment segment, EdgeEvent[][] ports, Segment[] nodeSegments) {
            int no = node.getIndex();
            // The end event writes this entry last, so the node ends up recorded in the segment
            // that received its bounds.
            nodeSegments[no] = segment;
            this.segment = segment;
            for (ListNode n = events.head(); n != null; n = n.getPrev()) {
                Node2 anotherNode = (Node2)n.getValue();
                if (anotherNode == node) {
                    events.unlink(n);
                    segment.leftEvents.add(anotherNode);
                    this.segment = segment;
                    Graph graph = (Graph) anotherNode.getGraph();
                    NodeBounds box = graph.getNodeBounds(node);
                    Rectangle2 oldBounds = segment.bounds;
                    Geometry.mergeRect(oldBounds, new Rectangle2(box.getX(), box.getY(), box.getWidth(), box.getHeight()), oldBounds);
                    return;
                }
            }
            events.add(node);
        }

    }

    /**
     * Marks the start or end of a run of horizontally overlapping nodes; it belongs to no segment.
     */
    private static class BlockEvent extends Event {

        boolean begin;

        /**
         * For a begin block, set by layout to the run's right end, so the run's full reach is
         * known where it starts.
         */
        double extent;

        protected BlockEvent(double coordinate, boolean begin) {
            super(coordinate);
            this.begin = begin;
            extent = coordinate;
        }

        @Override
        public double extent() {
            return extent;
        }

        @Override
        public void segment(Guard events, Guard rightPorts, Segment segment, EdgeEvent[][] ports, Segment[] nodeSegments) {
        }

        @Override
        public String toString() {
            return "BlockEvent{" +
                    "x = " + coordinate +
                    ", begin=" + begin +
                    ", extent=" + extent +
                    '}';
        }
    }

    /**
     * One point of an edge: its source (START), a bend (MIDDLE) or its target (END).
     */
    private static class EdgeEvent extends Event {

        static final byte START = 0;
        static final byte MIDDLE = 1;
        static final byte END = 2;

        final Edge edge;
        final Point point;
        /**
         * Number of the leg this event helps end or start; both ends of a leg carry the same
         * number, and splitEdges renumbers it.
         */
        int index;
        final byte type;
        /**
         * The leg's y at a cut, with -Double.MAX_VALUE meaning not yet set.
         */
        double position = -Double.MAX_VALUE;
        /**
         * Lane rank given by normalizeSegments; ports with the same position share it.
         */
        int rank;

        public EdgeEvent(Edge edge, Point point, int index, byte type) {
            super(point.x);
            this.edge = edge;
            this.point = point;
            this.index = index;
            this.type = type;
        }

        @Override
        public double extent() {
            // A bend reaches only its own x, while an endpoint reaches at least to the right side
            // of its node, so no cut falls inside that node.
            if (type == MIDDLE) {
                return coordinate;
            } else if (type == START){
                Node2 node = edge.getSource();
                NodeBounds bounds = ((Graph) node.getGraph()).getNodeBounds(node);
                return Math.max(coordinate, bounds.getX() + bounds.getWidth());
            } else if (type == END){
                Node2 node = edge.getTarget();
                NodeBounds bounds = ((Graph) node.getGraph()).getNodeBounds(node);
                return Math.max(coordinate, bounds.getX() + bounds.getWidth());
            } else {
                return coordinate;
            }
        }

        @Override
        public void segment(Guard events, Guard rightPorts, Segment segment, EdgeEvent[][] ports, Segment[] nodeSegments) {
            this.segment = segment;
            Rectangle2 oldBounds = segment.bounds;
            Geometry.mergeRect(oldBounds, new Rectangle2(point.x, point.y, 1, 1), oldBounds);
            if (type == START || type == END) {
                for (ListNode n = rightPorts.head(); n != null; n = n.getPrev()) {
                    EdgeEvent anotherEvent = (EdgeEvent) n.getValue();
                    if (anotherEvent.edge == edge && anotherEvent.index == index) {
                        rightPorts.unlink(n);
                        segment.rightEvents.add(this);
                        return;
                    }
                }
                rightPorts.add(this);
                return;
            } else if (type == MIDDLE){
                // Slot index + 1 of the port array holds this bend, so its segment is recorded
                // there.
                EdgeEvent[] eventArray = ports[edge.getIndex()];
                eventArray[index + 1].segment = segment;
                boolean leftFound = false;
                boolean rightFound = false;
                for (ListNode n = rightPorts.head(); n != null; n = n.getPrev()) {
                    EdgeEvent anotherEvent = (EdgeEvent) n.getValue();
                    if (anotherEvent.edge != edge) {
                        continue;
                    }
                    if (anotherEvent.index == index) {
                        rightPorts.unlink(n);
                        segment.rightEvents.add(this);
                        leftFound = true;
                        if (rightFound) {
                            return;
                        }
                    }
                    if (anotherEvent.index == index + 1) {
                        rightPorts.unlink(n);
                        segment.rightEvents.add(anotherEvent);
                        rightFound = true;
                        if (leftFound) {
                            return;
                        }
                    }
                }
                // A leg still open after the scan stays in rightPorts; the leg leaving this bend
                // gets a new event numbered index + 1 at the same point.
                if (!leftFound) {
                    rightPorts.add(this);
                }
                if (!rightFound) {
                    rightPorts.add(new EdgeEvent(edge, point, index + 1, MIDDLE));
                }
            }
        }

        @Override
        public String toString() {
            return "EdgeEvent{" +
                    "edge=" + edge +
                    ", point=" + point +
                    ", index=" + index +
                    ", type=" + type +
                    ", x=" + coordinate +
                    '}';
        }

    }

    /**
     * One strip: bound is its right cut x, offsets are its final shift, leftEvents its nodes,
     * rightEvents the legs closed inside it, events the ports crossing its cut, and next the legs
     * open when it was closed.
     */
    private static final class Segment {
        double bound;
        double offsetX;
        double offsetY;
        final Guard leftEvents = new Guard();
        final Guard rightEvents = new Guard();
        final Guard events = new Guard();
        final Rectangle2 bounds = new Rectangle2(0, 0, -1, -1);
        int order;
        Guard next;

        public Segment(double bound) {
            this.bound = bound;
        }
    }

    private abstract static class Event {
        double coordinate;
        Segment segment;
        protected Event(double coordinate) {
            this.coordinate = coordinate;
        }

        public abstract double extent();
        /**
         * Assigns the event to the current segment; events is the sweep's open-node list and
         * rightPorts its open-leg list.
         */
        public abstract void segment(Guard events, Guard rightPorts, Segment segment, EdgeEvent[][] ports, Segment[] levels);
    }

    /**
     * Orders ports by crossing position, so countPositive sees equal positions next to each other.
     */
    private static final class EdgeValueComparator implements Comparator<Object> {

        public EdgeValueComparator() {
        }

        @Override
        public final int compare(Object o1, Object o2) {
            EdgeEvent p1 = (EdgeEvent)o1;
            EdgeEvent p2 = (EdgeEvent)o2;
            return Sorting.compareDoubles(p1.position, p2.position);
        }

    }

    /**
     * Same ordering as EdgeValueComparator, used by normalizeSegments for ranking.
     */
    private static final class SegmentEdgeComparator implements Comparator<Object> {

        public SegmentEdgeComparator() {
        }

        @Override
        public final int compare(Object o1, Object o2) {
            EdgeEvent e1 = (EdgeEvent)o1;
            EdgeEvent e2 = (EdgeEvent)o2;
            return Sorting.compareDoubles(e1.position, e2.position);
        }

    }

    /**
     * Sorts by x; at equal x a begin block comes first and an end block last, edge events come
     * before node events, and a node's begin comes before an end, so touching nodes fall into the
     * same block.
     */
    private static class EventComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            Event e1 = (Event)o1;
            Event e2 = (Event)o2;
            int result;
            if ((result = Sorting.compareDoubles(e1.coordinate, e2.coordinate)) != 0) {
                return result;
            }
            if (e1 instanceof NodeEvent) {
                return compareNodes((NodeEvent)e1, e2);
            }
            if (e1 instanceof EdgeEvent) {
                return compareEdges((EdgeEvent)e1, e2);
            }
            if (e1 instanceof BlockEvent) {
                return compareBlocks((BlockEvent)e1, e2);
            }
            throw new IllegalArgumentException("Unknown event type: " + ClassNames.nameOf(e1.getClass()));
        }

        private static int compareEdges(EdgeEvent edgeEvent, Event anotherEvent) {
            if (anotherEvent instanceof EdgeEvent) {
                EdgeEvent e2 = (EdgeEvent)anotherEvent;
                int result;
                // Compares the other event first, which reverses the order compareInts gives, for
                // edge index, then leg index, then type.
                if ((result = Sorting.compareInts(e2.edge.getIndex(), edgeEvent.edge.getIndex())) != 0) {
                    return result;
                }
                if ((result = Sorting.compareInts(e2.index, edgeEvent.index)) != 0) {
                    return result;
                }
                return Sorting.compareInts(e2.type, edgeEvent.type);
            } else if (anotherEvent instanceof BlockEvent) {
                BlockEvent blockEvent = (BlockEvent)anotherEvent;
                return blockEvent.begin ? 1 : -1;
            }
            return -1;
        }

        private static int compareNodes(NodeEvent nodeEvent, Event anotherEvent) {
            if (anotherEvent instanceof NodeEvent) {
                NodeEvent e2 = (NodeEvent)anotherEvent;
                if (e2.begin != nodeEvent.begin)
                    return nodeEvent.begin ? -1 : 1;
                // Equal x and the same side fall back to node index, with the arguments swapped as
                // in compareEdges.
                return Sorting.compareInts(e2.node.getIndex(), nodeEvent.node.getIndex());
            } else if (anotherEvent instanceof BlockEvent) {
                BlockEvent blockEvent = (BlockEvent)anotherEvent;
                return blockEvent.begin ? 1 : -1;
            }
            return 1;
        }

        private static int compareBlocks(BlockEvent blockEvent, Event anotherEvent) {
            // Two blocks of the same kind at the same x tie; otherwise begin sorts before anything
            // and end after.
            if (anotherEvent instanceof BlockEvent && ((BlockEvent) anotherEvent).begin == blockEvent.begin) {
                return 0;
            }
            return blockEvent.begin ? -1 : 1;
        }

    }

}
