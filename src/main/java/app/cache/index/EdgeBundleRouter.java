/*
 * Cuts a graph into route graphs that each pass the layout context's validity check, and
 * separately tests whether a graph can be made simple by hiding one edge. routeAll copies the
 * unblocked nodes and, for each connectivity component of the copy, runs processRoute.
 * processRoute splits edges flagged under the tree key into paired stub nodes, then calls
 * tryBundle until it reports the graph handled. tryBundle measures nodes along one side direction
 * into a bounds map, then tries tryBundleAll, tryBundleGroup and finally a single winner chain,
 * copying each accepted chain into a new route and removing its nodes from the working graph.
 * Accepted routes collect in the routes field, which routeAll resets and returns; edgeInfo must be
 * set by routeAll before any helper reads it. routeEdge stands apart: it hides flagged edges and
 * group nodes, checks each component with shortenSegment and restores what it hid before
 * returning.
 */
package app.cache.index;

import app.graph.layout.options.Layout;
import app.graph.layout.options.TreeEdgeReducer;
import app.graph.layout.options.TreeLayouter;
import app.graph2.Bucket;
import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.GraphCopier;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.PropertyMaps;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Sorting;
import app.layout.CollisionIndex;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;
import app.layout.PortKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class EdgeBundleRouter
{
    /**
     * Gap inserted between two non-overlapping rectangles when expandBounds places them side by
     * side or stacked.
     */
    private static final double BUNDLE_GAP = 30;
    private final QualifiedName layoutContext;
    /**
     * Graph index assigned by routeAll; bundleEdges, cleanupRoutes, computeCost, collectConnected
     * and the bundle methods read it, so they only work once routeAll has started.
     */
    private GraphIndex edgeInfo;
    /**
     * Route graphs accepted during the current routeAll call, in acceptance order; each call
     * replaces it with a new list.
     */
    private ArrayList routes;

    EdgeBundleRouter(final QualifiedName context)
    {
        layoutContext = context;
    }

    /**
     * Unwraps one TreeEdgeReducer level and accepts only a Layout or TreeLayouter delegate; any
     * other layouter makes routeEdge return false at once.
     */
    private boolean isOrthogonalStyle()
    {
        Layouter layouter = layoutContext.getLayouter();
        if (layouter instanceof TreeEdgeReducer)
        {
            layouter = ((TreeEdgeReducer)layouter).getDelegate();
        }
        return (layouter instanceof Layout) ||
            (layouter instanceof TreeLayouter);
    }

    /**
     * Returns true only when the orthogonal style applies, getCount exceeds getLimit after hiding,
     * and every component passes shortenSegment; the component loop stops at the first failure.
     * Once hiding has begun, every exit restores the hidden edges and nodes through
     * group.flushPending.
     */
    boolean routeEdge(final Graph graph)
    {
        if (!isOrthogonalStyle())
        {
            return false;
        }

        final NodeGroup group = new NodeGroup(graph);
        // Edges flagged true under the tree key are hidden, not removed, so the checks below see
        // the graph without them; with no reader nothing is hidden.
        final Reader reader = graph.getReader(TreeEdgeReducer.treeKey);
        if (reader != null)
        {
            for (EdgeIterator edges = graph.edgeIterator(); edges.hasNext();
                 edges.advance())
            {
                final Edge edge = edges.currentEdge();
                if (reader.readBoolean(edge))
                {
                    group.deleteEdge(edge);
                }
            }
        }

        final GraphIndex index = layoutContext.getGraphIndex();
        for (NodeIterator nodes = graph.nodeIterator(); nodes.hasNext();
             nodes.advance())
        {
            final Node2 node = nodes.current2();
            // Nodes whose slot type is GROUP are hidden together with their edges; the two types
            // are compared by their byte values.
            if ((byte)index.slotOf(node).getType().getValue() ==
                (byte)NodeType.GROUP.getValue())
            {
                group.removeNodeAndEdges(node);
            }
        }

        // If hiding leaves getCount at or below getLimit there is nothing to check, so the graph
        // is restored and false is returned.
        if (graph.getCount() <= graph.getLimit())
        {
            group.flushPending();
            return false;
        }

        boolean success = true;
        final NodeMap map = graph.newNodeMap();
        final int count = Connectivity.countComponents(graph, map);
        // A single component is checked directly, without building a bucket.
        if (count == 1)
        {
            success = shortenSegment(graph);
            graph.releaseMap(map);
            group.flushPending();
            return success;
        }
        // The bucket is built on the component map filled by countComponents, and key i is added
        // before each check, so the check runs once per component index from 0 to count - 1.
        final Bucket bucket = new Bucket(graph, map);
        bucket.addAllNodes();
        for (int i = 0;
             i < count && success;
             ++i)
        {
            bucket.addKey(Integer.valueOf(i));
            success = shortenSegment(graph);
        }
        bucket.clear();

        graph.releaseMap(map);
        group.flushPending();
        return success;
    }

    /**
     * Passes only when getCount is exactly getLimit + 1; for example, limit 4 needs count 5. An
     * already simple graph passes at once. Otherwise the graph passes if hiding any single edge
     * makes it simple, and the search stops at the first such edge.
     */
    private static boolean shortenSegment(final Graph graph)
    {
        if (graph.getCount() != (graph.getLimit() + 1))
        {
            return false;
        }

        if (Graphs.isSimple(graph))
        {
            return true;
        }

        // Each edge is hidden in turn and restored right after the check.
        boolean isSimple = false;
        // Edges are taken from an ElementSet built from the edge iterator before any hiding
        // starts, not from the live iterator.
        for (EdgeIterator edges = new ElementSet(graph.edgeIterator()).newIterator();
             edges.hasNext() && !isSimple; edges.advance())
        {
            final NodeGroup group = new NodeGroup(graph);
            group.deleteEdge(edges.currentEdge());
            isSimple = Graphs.isSimple(graph);
            group.flushPending();
        }

        return isSimple;
    }

    /**
     * Resets routes and edgeInfo, copies the unblocked nodes of the graph, and routes each
     * component of that copy. It returns the accepted route graphs and also hands them to the
     * context when it is collecting.
     */
    ArrayList routeAll(final Graph graph)
    {
        routes = new ArrayList();
        edgeInfo = layoutContext.getGraphIndex();
        // Orientation true selects the context's copy factory for this first copy; collectFree
        // leaves blocked nodes out.
        final Graph copy = buildRouteFrom(graph, graph.nodeIterator(), true);
        final NodeMap map = copy.newNodeMap();
        final int count = Connectivity.countComponents(copy, map);
        if (count == 1)
        {
            processRoute(copy);
        }
        else
        {
            final Bucket bucket = new Bucket(copy, map);
            bucket.addAllNodes();
            for (int i = 0; i < count; ++i)
            {
                bucket.addKey(Integer.valueOf(i));
                processRoute(copy);
            }
            bucket.clear();
        }
        copy.releaseMap(map);
        if (layoutContext.isCollecting())
        {
            layoutContext.storeRoutes(routes);
        }
        return routes;
    }

    /**
     * Reports whether the graph is simple while its tree-flagged edges are hidden; they are
     * restored before returning. processRoute passes the result as the side flag to every bundle
     * helper.
     */
    private static boolean isAligned(final Graph graph)
    {
        final NodeGroup group = new NodeGroup(graph);
        final Reader reader = graph.getReader(TreeEdgeReducer.treeKey);
        if (reader != null)
        {
            EdgeIterator edges = graph.edgeIterator();
            for (; edges.hasNext(); edges.advance())
            {
                final Edge edge = edges.currentEdge();
                if (reader.readBoolean(edge))
                {
                    group.deleteEdge(edge);
                }
            }
        }
        final boolean simple = Graphs.isSimple(graph);
        group.flushPending();
        return simple;
    }

    /**
     * The alignment flag is computed before bundleEdges removes the flagged edges, so it reflects
     * the graph with those edges only hidden. tryBundle is repeated until it returns true, meaning
     * the graph was accepted whole or its getCount reached zero. Connector cleanup runs only when
     * the tree key has a reader.
     */
    private void processRoute(final Graph graph)
    {
        final boolean isAligned = isAligned(graph);
        final Reader reader = graph.getReader(TreeEdgeReducer.treeKey);
        if (reader != null)
        {
            bundleEdges(graph, reader, isAligned);
        }
        if (isEnabled())
        {
            layoutContext.finalizeRoute(graph);
        }
        boolean result = tryBundle(graph, isAligned);
        while (!result)
        {
            result = tryBundle(graph, isAligned);
        }
        if (reader != null)
        {
            cleanupRoutes();
        }
    }

    /**
     * Replaces each tree-flagged edge A-B with two new nodes: source, created from B and linked to
     * A, and target, created from A and linked to B. Both links carry the logical edge looked up
     * from the edge info's data. The original edge is then removed, which is why iteration runs
     * over an ElementSet rather than the live edge iterator.
     */
    private void bundleEdges(final Graph graph, final Reader reader, final boolean orientation)
    {
        for (EdgeIterator edges = new ElementSet(graph.edgeIterator()).newIterator();
             edges.hasNext();
             edges.advance())
        {
            final Edge edge = edges.currentEdge();
            if (reader.readBoolean(edge))
            {
                final Node2 source = layoutContext.createNode(graph, new ElementSet(edge),
                    edge.getSecondNode());
                final Node2 target = layoutContext.createNode(graph, new ElementSet(edge),
                    edge.getFirstNode());
                final Slot sourceSlot = edgeInfo.slotOf(source);
                final Slot targetSlot = edgeInfo.slotOf(target);
                // Each new slot is paired with the opposite of the other's slot, and the pairing
                // is made in both directions.
                layoutContext.pairSlots(sourceSlot, targetSlot.opposite());
                layoutContext.pairSlots(targetSlot, sourceSlot.opposite());

                final NodeInfo info = edgeInfo.infoOf(edge);
                final Edge logical = edgeInfo.findEdgeById(info.getData());
                layoutContext.link(graph, edge.getFirstNode(), source, logical, orientation);
                layoutContext.link(graph, edge.getSecondNode(), target, logical, orientation);
                graph.removeEdge(edge);
            }
        }
    }

    /**
     * In every accepted route, removes each connector edge, labels included, whose source edge
     * meets it end to end: either the source's first node equals the edge's second node, or the
     * source's second node equals the edge's first node.
     */
    private void cleanupRoutes()
    {
        for (final Iterator iter = routes.iterator(); iter.hasNext();)
        {
            final Graph graph = (Graph)iter.next();
            for (EdgeIterator edges = graph.edgeIterator(); edges.hasNext(); edges.advance())
            {
                final Edge edge = edges.currentEdge();
                final NodeInfo info = edgeInfo.infoOf(edge);
                if ((byte)info.getRole().getValue() == (byte)NodeRole.CONNECTOR.getValue())
                {
                    final Edge source = info.getSourceNode();
                    if ((source.getFirstNode() == edge.getSecondNode())
                        || (source.getSecondNode() == edge.getFirstNode()))
                    {
                        GraphUtils.disposeLabels(graph.labelsOf(edge));
                        graph.removeElement(edge);
                    }
                }
            }
        }
    }

    /**
     * Returns the smallest rectangle containing both; a null argument yields the other one, so two
     * nulls yield null. Example: (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
     */
    private static Rect unionRect(final Rect left, final Rect right)
    {
        if (left == null)
        {
            return right;
        }
        if (right == null)
        {
            return left;
        }
        final double minx = Math.min(left.getMinX(), right.getMinX());
        final double maxx = Math.max(left.getMinX() + left.getWidth(),
            right.getMinX() + right.getWidth());
        final double miny = Math.min(left.getMinY(), right.getMinY());
        final double maxy = Math.max(left.getMinY() + left.getHeight(),
            right.getMinY() + right.getHeight());
        return new Rect(minx, miny, maxx - minx, maxy - miny);
    }

    private static NodeList2 collectChainStart(final Node2 node, final boolean target)
    {
        return collectChain(node, null, target);
    }

    /**
     * The list starts with node, then takes pending nodes one at a time, appending each and
     * queuing its side neighbours. With nodes null the walk is seeded by node's own side
     * neighbours; otherwise only the given nodes seed it, so node's other neighbours are not
     * included.
     */
    private static NodeList2 collectChain(final Node2 node, final NodeList2 nodes,
        final boolean target)
    {
        final NodeList2 result = new NodeList2(node);
        final NodeList2 pending = (nodes == null) ?
            new NodeList2(sideEdges(node, target)) : new NodeList2(nodes);
        while (!pending.isEmpty())
        {
            final Node2 current = pending.head2();
            result.add(current);
            pending.addAllFrom(sideEdges(current, target));
        }
        return result;
    }

    /**
     * Grows src to take in dest. A null src gives dest, and overlapping rectangles give their
     * union. Rectangles that lie apart get a new one anchored at src's corner, sized as a row or a
     * column with BUNDLE_GAP between them. Example: src (0,0,40,20) and dest (100,0,30,50) lie
     * apart on x, giving (0,0,100,50).
     */
    private static Rect expandBounds(final Rect src, final Rect dest)
    {
        if (src == null)
        {
            return dest;
        }
        if (Rect.intersects(src, dest))
        {
            return unionRect(src, dest);
        }
        double newWidth;
        double newHeight;
        // rectangles apart on the x axis are placed side by side, others stacked
        final boolean horizontal = (src.getMinX() + src.getWidth() <= dest.getMinX()) ||
            (dest.getMinX() + dest.getWidth() <= src.getMinX());
        if (horizontal)
        {
            newWidth = src.getWidth() + dest.getWidth() + BUNDLE_GAP;
            newHeight = Math.max(src.getHeight(), dest.getHeight());
        }
        else
        {
            newWidth = Math.max(src.getWidth(), dest.getWidth());
            newHeight = src.getHeight() + dest.getHeight() + BUNDLE_GAP;
        }
        return new Rect(src.getMinX(), src.getMinY(), newWidth, newHeight);
    }

    private static double area(final Rect shape)
    {
        return shape.getWidth() * shape.getHeight();
    }

    /**
     * Returns nodes, not edges: the graph's first node and everything reached from it along the
     * side direction. They are gathered while the context's prepared nodes are hidden, and those
     * nodes are restored afterwards. tryBundle measures nodes in this order.
     */
    private NodeList2 collectEdges(final Graph graph, final boolean target)
    {
        final NodeGroup group = new NodeGroup(graph);
        layoutContext.prepareNodes(graph, group);
        final Node2 node = Graphs.firstNode(graph);
        final NodeList2 pending = new NodeList2();
        pending.add(node);
        final NodeList2 result = new NodeList2();
        while (!pending.isEmpty())
        {
            final Node2 current = pending.head2();
            result.addLast(current);
            pending.addAllFrom(sideEdges(current, target));
        }
        group.flushPending();
        return result;
    }

    /**
     * Sums the spacing of each node in the collision index's nextNode chain after start. Each node
     * is mapped back to the indexed node by its key, or else to its slot's node, and nodes in the
     * given set are skipped when the set is not null. Returns all zeros when selection is IGNORE.
     * Example: two counted nodes with top spacing 5 and 3 give top 8.
     */
    private NodeSpacing computeCost(final Node2 start, final CollisionIndex index,
        Set nodes)
    {
        double top = 0.0;
        double bottom = 0.0;
        double left = 0.0;
        double right = 0.0;
        if (isEnabled())
        {
            Node2 current = index.nextNode(start);
            while (current != null)
            {
                final Object key = edgeInfo.nodeKey(current);
                final Node2 node = (edgeInfo.findNodeById(key) == null) ?
                    edgeInfo.slotOf(current).getNode() : edgeInfo.findNodeById(key);
                if ((nodes == null) || (!nodes.contains(node)))
                {
                    final NodeSpacing spacing = layoutContext.spacingOf(edgeInfo.nodeKey(node));

                    top += spacing.top;
                    bottom += spacing.bottom;

                    left += spacing.left;
                    right += spacing.right;
                }
                current = index.nextNode(current);
            }
        }
        return NodeSpacing.create(top, left, bottom, right);
    }

    /**
     * Gathers the same mapped nodes that computeCost would count from the chain after node; the
     * set is empty when node is null or selection is IGNORE.
     */
    private Set collectConnected(final Node2 node, final CollisionIndex index)
    {
        final Set nodes = new HashSet();
        if ((node != null) && isEnabled())
        {
            Node2 current = index.nextNode(node);
            while (current != null)
            {
                final Object key = edgeInfo.nodeKey(current);
                nodes.add((edgeInfo.findNodeById(key) == null) ?
                    edgeInfo.slotOf(current).getNode() : edgeInfo.findNodeById(key));
                current = index.nextNode(current);
            }
        }
        return nodes;
    }

    /**
     * Widens shape by spacing on every side. Example: (10,10,20,20) with left 5, top 2, right 3
     * and bottom 4 gives (5,8,28,26).
     */
    private static Rect growBounds(final Rect shape, final NodeSpacing spacing)
    {
        return new Rect(shape.getMinX() - spacing.left,
            shape.getMinY() - spacing.top,
            shape.getWidth() + spacing.left + spacing.right,
            shape.getHeight() + spacing.top + spacing.bottom);
    }

    /**
     * Both comparisons are inclusive, so a shape exactly at the context's maximum size still fits.
     */
    private boolean fitsInside(final Rect shape)
    {
        final NodeSize limit = layoutContext.getMaxSize();
        return (shape.getWidth() <= limit.getWidth())
            && (shape.getHeight() <= limit.getHeight());
    }

    /**
     * The flag picks the primary cursor view when true and the secondary one when false; the other
     * side helpers switch on the same flag.
     */
    private static NodeIterator sideEdges(final Node2 node, final boolean target)
    {
        return target ? node.primaryCursorView() : node.secondaryCursorView();
    }

    private static int countSide(final Node2 node, final boolean target)
    {
        return target ? node.getSize() : node.getSecondSize();
    }

    /**
     * hasSide tests the opposite size from countSide for the same flag. getSideEdge and
     * getSideNode follow the same head that hasSide checks, so getSideNode returns null exactly
     * when hasSide is false.
     */
    private static boolean hasSide(final Node2 node, final boolean target)
    {
        return target ? (node.getSecondSize() > 0) : (node.getSize() > 0);
    }

    private static Edge getSideEdge(final Node2 node, final boolean target)
    {
        return target ? node.getSecondHead() : node.getHead();
    }

    private static Node2 getSideNode(final Node2 node, final boolean target)
    {
        if (target)
        {
            return (node.getSecondSize() > 0) ? node.getSecondHead().getFirstNode() : null;
        }
        else
        {
            return (node.getSize() > 0) ? node.getHead().getSecondNode() : null;
        }
    }

    /**
     * Runs one round of splitting. The whole graph is accepted when the context finds it valid or
     * getCount is 1. Otherwise nodes are measured, the multi-node strategies are tried, and if
     * both fail the chain at the largest measured node is cut out. Returns true only when getCount
     * reaches zero, which ends the loop in processRoute.
     */
    private boolean tryBundle(final Graph graph, final boolean depends)
    {
        boolean success = false;
        NodeSpacing spacing;
        layoutContext.refreshRoute(graph);
        boolean valid = layoutContext.isRouteValid(graph);
        if (valid || (graph.getCount() == 1))
        {
            routes.add(graph);
            return true;
        }

        Node2 winner = null;
        // bounds maps each measured node to its grown rectangle, or to null once the node is found
        // too large.
        final NodeList2 pending = collectEdges(graph, depends);
        final NodeList2 result = new NodeList2();
        final NodeMap bounds = PropertyMaps.createSourceReadable();
        final CollisionIndex index = new CollisionIndex(graph);
        for (NodeIterator iter = pending.iterator4(); iter.hasNext(); iter.advance())
        {
            final Node2 node = iter.current2();
            if (index.isBlocked(node))
            {
                continue;
            }
            // A node's shape is its own bounds united with the recorded bounds of all its side
            // neighbours. If any neighbour has none, whether it is unmeasured or too large, the
            // node is left unmeasured.
            Rect shape = EdgeType.boundsOf(graph, node);
            for (NodeIterator side = sideEdges(node, depends); side.hasNext();
                 side.advance())
            {
                final Rect current = (Rect)bounds.read(side.current2());
                if (current == null)
                {
                    shape = null;
                    break;
                }
                shape = unionRect(shape, current);
            }
            if (shape != null)
            {
                spacing = computeCost(node, index, null);
                // A node whose shape, grown by the full collision spacing, exceeds the maximum
                // size becomes a candidate for tryBundleAll and tryBundleGroup. It is recorded
                // with null bounds, which stops any node listing it as a side neighbour from being
                // measured.
                if (!fitsInside(growBounds(shape, spacing)))
                {
                    result.add(node);
                    bounds.set(node, null);
                    continue;
                }
                // When the side node has a collision chain, the spacing is counted again without
                // those nodes before the shape is grown and stored.
                final Set connected = collectConnected(getSideNode(node, depends), index);
                if (!connected.isEmpty())
                {
                    spacing = computeCost(node, index, connected);
                }
                shape = growBounds(shape, spacing);
                bounds.set(node, shape);
                // The first fitting node becomes the winner. A later node replaces it only if its
                // countSide is positive and its area is strictly larger. Example: with a winner of
                // area 200, a node of area 300 and countSide 2 takes over, but with countSide 0 it
                // does not.
                if (winner == null)
                {
                    winner = node;
                    continue;
                }
                if (countSide(node, depends) > 0)
                {
                    if (area((Rect)bounds.read(winner)) < area(shape))
                    {
                        winner = node;
                    }
                }
            }
        }
        // With depth limit 0, tryBundleAll is tried first; tryBundleGroup runs when that fails,
        // and also whenever the depth limit is positive.
        if (layoutContext.getDepthLimit() == 0)
        {
            success = tryBundleAll(graph, result, bounds, depends);
        }
        if (!success || (layoutContext.getDepthLimit() > 0))
        {
            success = tryBundleGroup(graph, result, bounds, depends);
        }
        // If neither strategy succeeded and some node fitted, the winner's chain is cut out as a
        // single route.
        if (!success && (winner != null))
        {
            final NodeList2 items = collectChainStart(winner, depends);
            boolean strip = false;
            // A winner with countSide 0 but a side node is replaced by that side node, which joins
            // items; strip then lowers the walk depth by one.
            if ((countSide(winner, depends) == 0) && hasSide(winner, depends))
            {
                winner = getSideNode(winner, depends);
                items.add(winner);
                strip = true;
            }
            // attach holds when the winner has no side node and countSide is exactly 1; splitting
            // is used only when the context allows it and attach is false.
            final boolean attach = !hasSide(winner, depends) &&
                (countSide(winner, depends) == 1);
            boolean spread = false;
            if (layoutContext.isSplitAllowed() && !attach)
            {
                spread = true;
            }
            // chain lists the nodes reached from the winner along its side, up to the depth limit;
            // the route copies items followed by chain.
            final NodeList2 chain = walkSides(winner,
                strip ? layoutContext.getDepthLimit() - 1 : layoutContext.getDepthLimit(),
                depends);
            Graph route = mergeRoutes(graph, items, chain, false);
            final Node2 start = Graphs.firstNode(route);
            Node2 next;
            next = start;
            boolean repeat = false;
            // Each chain node is joined to the current route node, and next then steps to that
            // node's first side neighbour, so next ends at the route node reached after the whole
            // chain.
            for (NodeIterator bundle = chain.iterator4(); bundle.hasNext(); bundle.advance())
            {
                layoutContext.joinNodes(next, bundle.current2());
                next = sideEdges(next, depends).current2();
            }
            if (!chain.isEmpty())
            {
                repeat = true;
            }
            Node2 bend = null;
            if (spread)
            {
                // With two or fewer items, the bend is made inside the route, after the winner's
                // slot is attached to next when its type is NORMAL. With more items, the bend goes
                // into the working graph at next.
                if (items.size() <= 2)
                {
                    final Slot targetSlot = edgeInfo.slotOf(winner);
                    if ((byte)targetSlot.getType().getValue() ==
                        (byte)NodeType.NORMAL.getValue())
                    {
                        layoutContext.attachSlot(next, targetSlot);
                        layoutContext.joinNodes(winner, next);
                    }
                    final Node2 createdNode = layoutContext.createBend(route, winner);
                    addSegment(route, createdNode, next, winner, depends);
                    repeat = true;
                }
                else
                {
                    layoutContext.joinNodes(next, winner);
                    bend = layoutContext.createBend(graph, next);
                    addSegment(graph, bend, winner, next, depends);
                }
            }
            else if (!attach)
            {
                layoutContext.joinNodes(next, winner);
            }
            if (isEnabled())
            {
                layoutContext.finalizeRoute(route);
            }
            if (repeat)
            {
                layoutContext.refreshRoute(route);
                Node2 current = start;
                // index2 is 1 for a route whose getLimit is below 20, so the route is refreshed
                // after each removal; larger routes only get the style reapplied.
                int index2 = route.getLimit() < 20 ? 1 : 0;
                // Removes nodes from the start of the route while it is invalid, at most one per
                // chain entry, and stops as soon as the route validates.
                for (int i = 0; i < chain.size(); i++)
                {
                    valid = layoutContext.isRouteValid(route);
                    if (!valid)
                    {
                        final Node2 lastNode = sideEdges(current, depends).current2();
                        route.removeElement(current);
                        if (index2 != 0)
                        {
                            layoutContext.refreshRoute(route);
                        }
                        else
                        {
                            applyStyle(route);
                        }
                        current = lastNode;
                    }
                    else
                    {
                        break;
                    }
                }
                valid = layoutContext.isRouteValid(route);
                // The rebuild applies only when the route is still invalid and either no splitting
                // was used or a bend went into the working graph. That bend is removed and remade
                // against the rebuilt route's first node and the winner.
                if ((!valid) && (!spread || (bend != null)))
                {
                    // fall back to a route built from the chain items only
                    route = buildRoute(graph, items, false);
                    if (bend != null)
                    {
                        graph.removeElement(bend);
                        final Node2 end = Graphs.firstNode(route);
                        layoutContext.joinNodes(end, winner);
                        final Node2 extra = layoutContext.createBend(graph, end);
                        addSegment(graph, extra, winner, end, depends);
                    }
                    layoutContext.finalizeRoute(route);
                    applyStyle(route);
                }
            }
            else
            {
                applyStyle(route);
            }

            routes.add(route);
            layoutContext.commitRoute(route);

            // Items leave the working graph only after the route is committed; the winner is kept
            // unless attach is true.
            for (NodeIterator iter = items.iterator4(); iter.hasNext(); iter.advance())
            {
                final Node2 current = iter.current2();
                if (!attach && (current == winner))
                {
                    continue;
                }
                graph.removeElement(current);
            }
        }
        layoutContext.finishRoute(graph);
        index.clear();
        // True only when the working graph's getCount is zero after this round.
        return (graph.getCount() == 0);
    }

    /**
     * Returns false only when the context's selection mode is IGNORE; it gates spacing costs,
     * route finalizing and styling.
     */
    private boolean isEnabled()
    {
        return ((byte)layoutContext.getSelection().getValue()) !=
            ((byte)SelectionMode.IGNORE.getValue());
    }

    private void applyStyle(final Graph graph)
    {
        if (isEnabled())
        {
            new PortKeys(PortKeys.STYLE_KEY).apply(graph);
        }
    }

    /**
     * Lists the side neighbours ordered by SideComparator, largest stored area first.
     */
    private static NodeIterator sortedSides(final Node2 node, final Reader nodes,
        final boolean target)
    {
        final NodeList2 list = new NodeList2(sideEdges(node, target));
        list.sort(new SideComparator(nodes));
        return list.iterator4();
    }

    /**
     * For each oversized candidate, builds a group of side neighbours whose combined expandBounds
     * shape, grown by the candidate's spacing, still fits. Only the first group that tryRouteGroup
     * accepts is routed; once success is true, later candidates are still scanned but not routed.
     */
    private boolean tryBundleGroup(final Graph graph, final NodeList2 nodes,
        final NodeMap bounds, final boolean depends)
    {
        boolean success = false;
        final CollisionIndex index = new CollisionIndex(graph);
        for (NodeIterator iter = nodes.iterator4(); iter.hasNext(); iter.advance())
        {
            final Node2 node = iter.current2();
            final NodeSpacing spacing = computeCost(node, index, null);
            Rect shape = null;
            final NodeList2 current = new NodeList2();
            // greedily take every side, largest first, that still fits
            for (NodeIterator side = sortedSides(node, bounds, depends);
                 side.hasNext();
                 side.advance())
            {
                final Node2 element = side.current2();
                final Rect expanded = expandBounds(shape, (Rect)bounds.read(element));
                if (fitsInside(growBounds(expanded, spacing)))
                {
                    current.add(element);
                    shape = expanded;
                }
            }
            if (!current.isEmpty() && !success)
            {
                success = tryRouteGroup(graph, node, current, depends);
                current.clearNodes();
            }
        }

        index.clear();
        return success;
    }

    /**
     * Copies source, the packed nodes and everything below them, plus the chain walked from
     * source, into a new route, then trims invalid nodes from its start. Returns false without
     * committing when there are fewer than two items, exactly two with splitting, or when the
     * trimmed route still fails validation.
     */
    private boolean tryRouteGroup(final Graph graph, Node2 source,
        final NodeList2 nodes, final boolean depends)
    {
        final boolean attach = !hasSide(source, depends) && (countSide(source, depends) == 1);
        boolean spread = false;
        if (layoutContext.isSplitAllowed() && !attach)
        {
            spread = true;
        }
        final NodeList2 items = collectChain(source, nodes, depends);
        if (((spread == true) && (items.size() == 2)) || (items.size() < 2))
        {
            return false;
        }
        final NodeList2 chain = walkSides(source, layoutContext.getDepthLimit(), depends);
        final Graph route = mergeRoutes(graph, items, chain, false);
        final Node2 start = Graphs.firstNode(route);
        Node2 next;
        next = start;
        for (NodeIterator iter = chain.iterator4(); iter.hasNext(); iter.advance())
        {
            layoutContext.joinNodes(next, iter.current2());
            next = sideEdges(next, depends).current2();
        }
        if (!attach)
        {
            layoutContext.joinNodes(next, source);
        }

        if (isEnabled())
        {
            layoutContext.finalizeRoute(route);
        }
        layoutContext.refreshRoute(route);
        Node2 head = start;
        boolean lastValid;
        for (int i = 0; i < chain.size(); i++)
        {
            lastValid = layoutContext.isRouteValid(route);
            if (!lastValid)
            {
                final Node2 lastNode = sideEdges(head, depends).current2();
                route.removeElement(head);
                head = lastNode;
            }
            else
            {
                break;
            }
        }
        lastValid = layoutContext.isRouteValid(route);
        if (!lastValid)
        {
            return false;
        }

        routes.add(route);
        layoutContext.commitRoute(route);

        // On success the items leave the working graph, keeping source unless attach is true. When
        // splitting is allowed and attach is false, a bend is created at next, moved to source's
        // center and connected through addSegment.
        for (NodeIterator iter = items.iterator4(); iter.hasNext(); iter.advance())
        {
            final Node2 current = iter.current2();
            if (attach || (current != source))
            {
                graph.removeElement(current);
            }
        }
        lastValid = true;
        if (layoutContext.isSplitAllowed())
        {
            if (!attach)
            {
                final Node2 extra = layoutContext.createBend(graph, next);
                graph.setCenter(extra, graph.getCenter(source));
                addSegment(graph, extra, source, next, depends);
            }
        }
        return lastValid;
    }

    /**
     * Connects extra through the context and returns the new edge. When target is false and that
     * edge does not start at extra, it is removed from the graph but still returned.
     */
    private Edge addSegment(final Graph graph, final Node2 extra,
        final Node2 segment, final Node2 position,
        final boolean target)
    {
        final Edge result = layoutContext.connect(graph, extra, segment, position);
        if (!target)
        {
            if (result.getFirstNode() != extra)
            {
                graph.removeElement(result);
            }
        }
        return result;
    }

    /**
     * For each oversized node, takes its largest side neighbour as reference and copies that
     * neighbour's chain into a separate route, linked to a new node standing for the reference's
     * side node. Every valid route is committed; the loop does not stop at the first success.
     */
    private boolean tryBundleAll(final Graph graph, final NodeList2 nodes,
        final NodeMap bounds, final boolean depends)
    {
        boolean success = false;
        final CollisionIndex index = new CollisionIndex(graph);
        for (NodeIterator iter = nodes.iterator4(); iter.hasNext(); iter.advance())
        {
            final NodeIterator side = sortedSides(iter.current2(), bounds, depends);
            final Node2 reference = side.current2();
            final NodeList2 current = (reference == null) ? null :
                collectChainStart(reference, depends);
            // The node is skipped when it has no side neighbour or when the neighbour's chain
            // holds only the neighbour itself.
            if ((reference == null) || (current.size() <= 1))
            {
                continue;
            }

            final Graph copy = buildRoute(graph, current, false);
            final Node2 start = Graphs.firstNode(copy);
            final Edge edge = getSideEdge(reference, depends);
            final NodeInfo info = edgeInfo.infoOf(edge);
            final Edge logical = edgeInfo.findEdgeById(info.getData());
            final Node2 towards = getSideNode(reference, depends);

            // The copy gets a node created from the reference's side node, linked to the route's
            // first node using the side flag.
            Node2 towardsCopy = layoutContext.createNode(copy, new ElementSet(edge), towards);
            layoutContext.link(copy, towardsCopy, start, logical, depends);
            if (isEnabled())
            {
                layoutContext.finalizeRoute(copy);
            }
            layoutContext.refreshRoute(copy);
            if (layoutContext.isRouteValid(copy))
            {
                routes.add(copy);
                layoutContext.commitRoute(copy);
                success = true;
                // In the working graph, a new node created from the reference is linked to the
                // side node with the flag inverted. Its slot is paired both ways with the route
                // copy's node, and then the chain nodes are removed.
                final Node2 copiedNode = layoutContext.createNode(graph, new ElementSet(edge),
                    reference);
                layoutContext.link(graph, copiedNode, towards, logical, !depends);
                final Slot sourceSlot = edgeInfo.slotOf(copiedNode);
                final Slot targetSlot = edgeInfo.slotOf(towardsCopy);
                layoutContext.pairSlots(targetSlot, sourceSlot.opposite());
                layoutContext.pairSlots(sourceSlot, targetSlot.opposite());
                for (NodeIterator iter2 = current.iterator4(); iter2.hasNext(); iter2.advance())
                {
                    graph.removeElement(iter2.current2());
                }
            }
        }
        index.clear();
        return success;
    }

    /**
     * Follows getSideNode for at most limit steps and leaves source out of the result. Example:
     * along A, B, C, D with limit 2 from A, the result is [B, C]; a limit of zero or less gives an
     * empty list.
     */
    private static NodeList2 walkSides(final Node2 source, final int limit,
        final boolean depends)
    {
        final NodeList2 result = new NodeList2();
        Node2 node = source;
        for (int i = 0; (i < limit) && hasSide(node, depends); i++)
        {
            node = getSideNode(node, depends);
            result.addLast(node);
        }
        return result;
    }

    /**
     * Concatenates left, then right, and copies them into a single route graph.
     */
    private Graph mergeRoutes(final Graph graph, final NodeList2 left, final NodeList2 right,
        final boolean orientation)
    {
        final NodeList2 rotated = new NodeList2(left);
        rotated.addAll(right);
        return buildRoute(graph, rotated, orientation);
    }

    private Graph buildRoute(final Graph graph, final NodeList2 nodes,
        final boolean orientation)
    {
        return buildRouteFrom(graph, nodes.iterator4(), orientation);
    }

    /**
     * Copies only the unblocked nodes from iter into a new graph, using the context's copy factory
     * for the given orientation.
     */
    private Graph buildRouteFrom(final Graph graph, final NodeIterator iter,
        final boolean orientation)
    {
        final GraphCopier copier = new GraphCopier(layoutContext.getCopyFactory(orientation));
        return (Graph)copier.copyGraphWithCursor(graph, collectFree(graph, iter).iterator4());
    }

    /**
     * Drops the nodes that a fresh collision index reports as blocked and keeps the rest in
     * iteration order.
     */
    private NodeList2 collectFree(final Graph graph, final NodeIterator nodes)
    {
        final CollisionIndex index = new CollisionIndex(graph);
        final NodeList2 result = new NodeList2();
        for (; nodes.hasNext(); nodes.advance())
        {
            final Node2 node = nodes.current2();
            if (!index.isBlocked(node))
            {
                result.add(node);
            }
        }
        index.clear();
        return result;
    }

    /**
     * Orders nodes by descending area of the rectangles read from the reader. Example: areas 100
     * and 400 put the 400 node first.
     */
    private static final class SideComparator implements Comparator<Object>
    {
        private final Reader sideOrder;

        public SideComparator(final Reader nodes)
        {
            this.sideOrder = nodes;
        }

        @Override
        public final int compare(final Object first, final Object second)
        {
            Rect left = (Rect)sideOrder.read(first);
            return Sorting.compareDoubles(area((Rect)sideOrder.read(second)), area(left));
        }
    }
}
