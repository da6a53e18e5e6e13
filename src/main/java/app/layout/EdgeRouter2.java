/*
 * Turns stored edge endpoint offsets into fixed port candidates for nodes that hold grouped edges,
 * and temporarily splits edges that cross nested group chains into one segment per group boundary.
 * assignRoutes only finds offsets stored earlier by transferRoutes, and only handles nodes marked
 * by processEdges. rerouteEdges swaps in substitute readers for the group and route keys and
 * splits crossing edges. commitSegments then folds each split's points back into its original
 * edge, and uninstallHooks restores the saved readers and drops all state. The substitute readers
 * read this instance's link maps and saved readers, so they answer correctly only between
 * rerouteEdges and uninstallHooks.
 */
package app.layout;

import app.graph2.AttributeMap;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;

class EdgeRouter2 {

    // Port offsets by (rule value, node), recorded from source ends
    private AttributeMap forwardRoutes;
    // Port offsets by (rule value, node), recorded from target ends
    private AttributeMap reverseRoutes;
    // Whether a node is routable and has port-constrained edges with a matching port
    private NodeMap edgeFlags;
    // Edges where source and target belong to different hierarchy chains
    private ElementSet pendingEdges;
    // Edge → segment set mapping (for split edges)
    private EdgeMap routeSegments;
    // Segment → original edge
    private EdgeMap sourceLinks;
    // Segment → last segment of its split
    private EdgeMap targetLinks;
    // Saved readers for transient property override
    private Reader segmentOverride;
    /**
     * Original reader for Keys.TARGET_GROUP_KEY, captured by installTargetHook;
     * FallbackSourceMapper falls back to it, and uninstallHooks puts it back.
     */
    private Reader savedTargetRule;
    /**
     * Original reader for Keys.REVERSE_ROUTE, wrapped by ReverseRouteMapper while hooks are
     * installed.
     */
    private Reader targetOverride;
    /**
     * Original reader for Keys.SOURCE_GROUP_KEY, captured by installSourceHook;
     * FallbackTargetMapper falls back to it.
     */
    private Reader savedSourceRule;
    /**
     * Original reader for Keys.SOURCE_ROUTE, wrapped by SourceRouteMapper while hooks are
     * installed.
     */
    private Reader sourceOverride;
    /**
     * Set by installOverrides so uninstallHooks restores the three route readers only when they
     * were actually saved.
     */
    private boolean hooksInstalled;
    private final Graph graph;
    /**
     * Answers group membership, parent and common-ancestor questions; setSolver can replace it
     * between passes.
     */
    private CollisionIndex solver;

    // Composite key of a port rule value and a node
    private static class EdgeKey {
        /**
         * Group rule value read from an edge; equals dereferences it, so it must not be null.
         */
        private final Object key;
        /**
         * Node the offset belongs to, despite the field name.
         */
        private final Node2 edge;

        EdgeKey(Object key, Node2 edge) {
            this.key = key;
            this.edge = edge;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            EdgeKey other = (EdgeKey) obj;
            return key.equals(other.key) && edge.equals(other.edge);
        }

        @Override
        public int hashCode() {
            // Combines both parts so keys equal under equals get equal hashes.
            return 31 * key.hashCode() + edge.hashCode();
        }
    }

    /**
     * All maps start empty; nothing is read from the graph until processEdges or transferRoutes
     * runs.
     */
    EdgeRouter2(Graph graph, CollisionIndex solver) {
        this.graph = graph;
        this.solver = solver;
        forwardRoutes = Factory.createHashMapWritable();
        reverseRoutes = Factory.createHashMapWritable();
        edgeFlags = Factory.createSourceReadable();
        routeSegments = Factory.createSourceProperty();
        sourceLinks = Factory.createSourceProperty();
        targetLinks = Factory.createSourceProperty();
        pendingEdges = new ElementSet();
        hooksInstalled = false;
    }

    /**
     * Marks each node in edgeFlags so isRegistered and assignRoutes can tell which nodes to treat.
     */
    void processEdges() {
        String key = Graph.getKey();
        NodeIterator it = graph.nodes();
        while (it.hasMore()) {
            Node2 node = it.current2();
            boolean enabled = solver.isGroupNode(node);
            // A node is marked only if the solver treats it as a group node and checkEdgeEndpoints
            // finds a ruled edge whose other end sits inside it.
            edgeFlags.set(node, enabled && checkEdgeEndpoints(node));
            it.advance();
            if (key == null) break;
        }
    }

    /**
     * True if some edge at the node has a port rule and its other end lies inside this node
     * (the node is a group node that holds it). Scanning continues after the first match.
     */
    private boolean checkEdgeEndpoints(Node2 node) {
        // Readers come from the node's own graph, so the result follows whatever readers are
        // installed when this runs.
        app.graph2.Graph g = node.getGraph();
        Reader sourceRule = g.getReader(Keys.SOURCE_GROUP_KEY);
        String key = Graph.getKey();
        Reader targetRule = g.getReader(Keys.TARGET_GROUP_KEY);
        boolean result = false;
        String k = key;

        // With both rules present, one pass over the node's edges checks either rule against the
        // opposite endpoint, and the later single-rule passes are skipped.
        if (sourceRule != null && targetRule != null) {
            EdgeIterator it = node.headCursor();
            while (it.hasMore()) {
                Edge edge = it.currentEdge();
                if (k == null) return result;
                if (sourceRule.read(edge) != null || targetRule.read(edge) != null) {
                    Node2 opp = edge.opposite(node);
                    if (solver.isDescendant(opp, node)) {
                        result = true;
                    }
                }
                it.advance();
                if (k == null) break;
            }
            if (k != null) return result;
        }

        // Only a source rule exists: an edge counts when its target lies inside this node.
        if (sourceRule != null) {
            EdgeIterator it = node.backwardCursorFrom((Edge) null);
            while (it.hasMore()) {
                Edge edge = it.currentEdge();
                if (k == null) return result;
                if (sourceRule.read(edge) != null) {
                    Node2 tgt = edge.target();
                    if (solver.isDescendant(tgt, node)) {
                        result = true;
                    }
                }
                it.advance();
                if (k == null) break;
            }
            if (k != null) return result;
        }

        // Only a target rule exists: an edge counts when its source lies inside this node.
        if (targetRule != null) {
            EdgeIterator it = node.forwardCursorFrom((Edge) null);
            while (it.hasMore()) {
                Edge edge = it.currentEdge();
                if (targetRule.read(edge) != null) {
                    Node2 src = edge.source();
                    if (solver.isDescendant(src, node)) {
                        result = true;
                    }
                }
                it.advance();
                if (k == null) break;
            }
        }
        return result;
    }

    /**
     * Null-safe; reads the flag written by processEdges, so it throws if called after
     * uninstallHooks has cleared edgeFlags.
     */
    boolean isRegistered(Node2 node) {
        return node != null && edgeFlags.readBoolean(node);
    }

    /**
     * An edge is relevant when either end carries a group rule value.
     */
    boolean isRelevant(Edge edge) {
        return isSourceEnd(edge) || isTargetEnd(edge);
    }

    /**
     * Looks up the reader on every call, so while rerouteEdges' hooks are installed, segments
     * created by a split also count as source ends.
     */
    boolean isSourceEnd(Edge edge) {
        Reader r = graph.getReader(Keys.SOURCE_GROUP_KEY);
        return r != null && r.read(edge) != null;
    }

    /**
     * Like isSourceEnd, this sees the hook's values for split segments while it is installed.
     */
    boolean isTargetEnd(Edge edge) {
        Reader r = graph.getReader(Keys.TARGET_GROUP_KEY);
        return r != null && r.read(edge) != null;
    }

    /**
     * Source-end lookup; checks offsets recorded from target ends first, then those from source
     * ends. A null rule value finds nothing.
     */
    private Point lookupRoute(Object routeKey, Node2 edge) {
        if (routeKey != null) {
            Point p = (Point) reverseRoutes.get(new EdgeKey(routeKey, edge));
            if (p == null) {
                return (Point) forwardRoutes.get(new EdgeKey(routeKey, edge));
            }
            return p;
        }
        return null;
    }

    /**
     * Records a source-end offset; a later edge with the same rule value and node overwrites the
     * earlier one.
     */
    private void storeRoute(Object routeKey, Node2 edge, Point point) {
        forwardRoutes.put(new EdgeKey(routeKey, edge), point);
    }

    /**
     * Target-end lookup, the mirror of lookupRoute: offsets from source ends win over those from
     * target ends.
     */
    private Point lookupAltRoute(Object routeKey, Node2 edge) {
        if (routeKey != null) {
            Point p = (Point) forwardRoutes.get(new EdgeKey(routeKey, edge));
            if (p == null) {
                return (Point) reverseRoutes.get(new EdgeKey(routeKey, edge));
            }
            return p;
        }
        return null;
    }

    /**
     * Records a target-end offset, overwriting any earlier one for the same rule value and node.
     */
    private void storeAltRoute(Object routeKey, Node2 edge, Point point) {
        reverseRoutes.put(new EdgeKey(routeKey, edge), point);
    }

    /**
     * Gives each edge at a marked node whose end has a stored offset a fixed candidate, placed in
     * its own Guard in sourceGroups or targetGroups and also added to guard. The returned count
     * rises by one for each edge that receives no candidate.
     */
    int assignRoutes(Node2 node, Guard guard, EdgeMap sourceGroups, EdgeMap targetGroups) {
        Reader sourceRule = graph.getReader(Keys.SOURCE_GROUP_KEY);
        String key = Graph.getKey();
        Reader targetRule = graph.getReader(Keys.TARGET_GROUP_KEY);
        String k = key;
        int unmatched = 0;

        // Unmarked nodes get no candidates, and the node's total size is returned as the count
        // instead.
        if (isRegistered(node)) {
            EdgeIterator it = node.headCursor();
            while (it.hasMore()) {
                Edge edge = it.currentEdge();
                Node2 src = edge.source();
                Node2 tgt = edge.target();

                // The labelled block lets a handled source end skip the target-end check, so a
                // self-loop only gets its source end treated.
                matchEnds:
                {
                    if (src == node && sourceRule != null) {
                        Point route = lookupRoute(sourceRule.read(edge), node);
                        if (route != null) {
                            // The stored offset picks the side of the node; for example, a point
                            // on the top border gives NORTH.
                            int dir = classifyDirection(src, route);
                            Attribute attr = Attribute.createFixedCandidate(route.getX(), route.getY(),
                                    Compass.fromValue(dir), 0.0);
                            // Each edge end gets its own one-element group, while guard collects
                            // every candidate created for this node.
                            Guard group = new Guard();
                            group.add(attr);
                            sourceGroups.set(edge, group);
                            guard.add(attr);
                            if (k == null) unmatched++;
                        } else {
                            unmatched++;
                        }
                        if (k != null) break matchEnds;
                    }

                    // Reached only when the source end was not handled; target ends use
                    // lookupAltRoute.
                    if (tgt == node && targetRule != null) {
                        Point route = lookupAltRoute(targetRule.read(edge), node);
                        if (route != null) {
                            int dir = classifyDirection(tgt, route);
                            Attribute attr = Attribute.createFixedCandidate(route.getX(), route.getY(),
                                    Compass.fromValue(dir), 0.0);
                            Guard group = new Guard();
                            group.add(attr);
                            targetGroups.set(edge, group);
                            guard.add(attr);
                            if (k == null) unmatched++;
                        } else {
                            unmatched++;
                        }
                        if (k == null) unmatched++;
                    } else {
                        unmatched++;
                    }
                }

                it.advance();
                if (k == null) break;
            }
            return unmatched;
        } else {
            // Unmarked node: its total size is returned as the unmatched count.
            return node.getTotalSize();
        }
    }

    /**
     * Treats the point as an offset from the node's center and reports which border it lies on,
     * within EPSILON. Example: a 40 by 20 node gives halfW 20 and halfH 10; point (5, -10) is on
     * the top border away from both corners, so it returns NORTH.
     */
    private int classifyDirection(Node2 node, Point point) {
        NodeBounds bounds = graph.getNodeBounds(node);
        double halfW = bounds.getWidth() * 0.5;
        double halfH = bounds.getHeight() * 0.5;
        double px = point.getX();
        double py = point.getY();

        // Corners are excluded; for (20, -10) in the 40 by 20 example, no test passes and the
        // result is ANY.
        if (Math.abs(py + halfH) < EPSILON && Math.abs(px - halfW) > EPSILON && Math.abs(px + halfW) > EPSILON) {
            return Compass.NORTH.getValue();
        }
        if (Math.abs(py - halfH) < EPSILON && Math.abs(px - halfW) > EPSILON && Math.abs(px + halfW) > EPSILON) {
            return Compass.SOUTH.getValue();
        }
        if (Math.abs(px + halfW) < EPSILON && Math.abs(py - halfH) > EPSILON && Math.abs(py + halfH) > EPSILON) {
            return Compass.WEST.getValue();
        }
        if (Math.abs(px - halfW) < EPSILON && Math.abs(py - halfH) > EPSILON && Math.abs(py + halfH) > EPSILON) {
            return Compass.EAST.getValue();
        }
        // Points inside the node, off its border, or on a corner leave the side open.
        return Compass.ANY.getValue();
    }

    /**
     * Records every ruled edge's current endpoint offsets, keyed by rule value and endpoint node,
     * so later assignRoutes calls can reuse them.
     */
    void transferRoutes() {
        Reader sourceRule = graph.getReader(Keys.SOURCE_GROUP_KEY);
        String key = Graph.getKey();
        Reader targetRule = graph.getReader(Keys.TARGET_GROUP_KEY);
        String k = key;

        if (sourceRule != null || targetRule != null) {
            EdgeIterator it = graph.edges();
            while (it.hasMore()) {
                Edge edge = it.currentEdge();
                // The source offset is filed under the source node and the source rule value.
                Object srcKey = sourceRule != null ? sourceRule.read(edge) : null;
                if (srcKey != null) {
                    storeRoute(srcKey, edge.source(), graph.getSourceOffset(edge));
                }

                // The target offset is filed separately under the target node, so an edge can feed
                // both tables.
                Object tgtKey = targetRule != null ? targetRule.read(edge) : null;
                if (tgtKey != null) {
                    storeAltRoute(tgtKey, edge.target(), graph.getTargetOffset(edge));
                }

                it.advance();
                if (k == null) break;
            }
        }
    }

    /**
     * Returns true when at least one edge was split; once hooks are installed, uninstallHooks has
     * to be called to restore the readers even if it returns false.
     */
    boolean rerouteEdges() {
        Reader sourceRule = graph.getReader(Keys.SOURCE_GROUP_KEY);
        String key = Graph.getKey();
        Reader targetRule = graph.getReader(Keys.TARGET_GROUP_KEY);
        String k = key;

        // With no rules at all nothing is installed, so uninstallHooks then only removes readers.
        if (sourceRule == null && targetRule == null) {
            return false;
        }

        // Route readers are wrapped before any segment exists; the wrappers consult sourceLinks
        // and targetLinks, which splitEdge fills.
        installOverrides();

        // The map returned by installSourceHook feeds SOURCE_GROUP_KEY reads, and the one from
        // installTargetHook feeds TARGET_GROUP_KEY reads, despite the local names.
        EdgeMap targetSplit = installSourceHook();
        EdgeMap sourceSplit = installTargetHook();

        // Re-read after installing the hooks so both readers are non-null; isSwappable reads both
        // without null checks.
        sourceRule = graph.getReader(Keys.SOURCE_GROUP_KEY);
        targetRule = graph.getReader(Keys.TARGET_GROUP_KEY);
        EdgeIterator it = graph.edges();
        boolean iterAvail = false;
        boolean init;

        // Collect the edges that cross hierarchy chains
        while (true) {
            if (it.hasMore()) {
                Edge edge = it.currentEdge();
                // Edges are only collected here and split afterwards, so the edge iteration never
                // sees segments created mid-loop.
                iterAvail = isSwappable(edge, sourceRule, targetRule);
                if (k == null) {
                    init = true;
                    break;
                }
                if (iterAvail) {
                    pendingEdges.add(edge);
                }
                it.advance();
                continue;
            }
            // The second phase walks the collected set instead of the graph's edges.
            it = pendingEdges.newIterator();
            init = false;
            break;
        }

        // Split every collected edge
        while (true) {
            if (init) {
                if (iterAvail) {
                    Edge edge = it.currentEdge();
                    // The target rule value is read before splitEdge runs, while the hook map
                    // holds nothing for this edge yet. The read therefore falls back to the saved
                    // target rule and passes on the edge's original value.
                    splitEdge(edge, targetSplit, sourceSplit, targetRule.read(edge));
                    it.advance();
                    if (k == null) return false;
                    init = false;
                    continue;
                }
                // True when any crossing edge was collected.
                return !pendingEdges.isEmpty();
            }
            iterAvail = it.hasMore();
            init = true;
        }
    }

    /**
     * Crossing means a ruled edge whose endpoints have different parents, where neither endpoint
     * is the other's parent. A plain child-to-parent edge is therefore never split.
     */
    private boolean isSwappable(Edge edge, Reader sourceRule, Reader targetRule) {
        Node2 src = edge.source();
        Node2 tgt = edge.target();
        Node2 srcRoot = solver.getParent(src);
        Node2 tgtRoot = solver.getParent(tgt);

        return (sourceRule.read(edge) != null || targetRule.read(edge) != null)
                && srcRoot != tgtRoot && srcRoot != tgt && tgtRoot != src;
    }

    private void splitEdge(Edge edge, EdgeMap targetMap, EdgeMap sourceMap, Object newSrcKey) {
        Node2 src = edge.source();
        Node2 tgt = edge.target();
        // The walks below stop at this node, so it must lie on both endpoints' parent chains.
        Node2 common = solver.getNearestCommonAncestor(src, tgt);
        Point tgtPt = graph.getTargetOffset(edge);
        ElementSet segments = new ElementSet();
        String key = Graph.getKey();
        Guard pathSrc = new Guard();
        Guard pathTgt = new Guard();
        String k = key;
        // Example: src inside A inside B, tgt inside C, with B and C under common R. This walk
        // yields [C].
        Node2 cur = solver.getParent(tgt);

        // Chain from the target side up to the common node, outermost first
        while (true) {
            if (cur != common) {
                pathTgt.addFirst(cur);
                cur = solver.getParent(cur);
                if (k == null) break;
                continue;
            }
            // The source chain is collected next, innermost first; in the example it gives [A, B].
            cur = solver.getParent(src);
            break;
        }

        // Chain from the source side up to the common node, followed by the target side
        while (true) {
            if (cur != common) {
                pathSrc.addLast(cur);
                cur = solver.getParent(cur);
                if (k == null) break;
                continue;
            }
            // The full chain runs from the source side outward and then back inward to the target;
            // in the example it is [A, B, C].
            pathSrc.appendList(pathTgt);
            break;
        }

        // Edges whose endpoints share no intermediate group produce no segments.
        if (pathSrc.size() > 0) {
            Node2 prev = src;
            ListNode ln = pathSrc.head();
            Node2 candidate;
            Node2 expected;

            // The original edge becomes the first segment, new edges follow along the chain
            while (true) {
                // At the first chain node prev is still src, so the original edge is reconnected
                // there; every later node gets a new edge from the previous one.
                if (ln != null) {
                    Node2 curr = (Node2) ln.getValue();
                    candidate = prev;
                    expected = src;
                    if (k == null) break;
                    if (candidate != expected) {
                        Edge newEdge = graph.createEdge(prev, curr);
                        segments.add(newEdge);
                        targetMap.set(newEdge, edge);
                        sourceMap.set(newEdge, edge);
                        if (k == null) {
                            graph.reconnect(edge, src, curr);
                            sourceMap.set(edge, edge);
                        }
                    } else {
                        // The original edge stays as the first segment, and its TARGET_GROUP_KEY
                        // hook value becomes the edge itself.
                        graph.reconnect(edge, src, curr);
                        sourceMap.set(edge, edge);
                    }
                    prev = curr;
                    ln = ln.getPrev();
                    if (k != null) continue;
                }
                candidate = prev;
                expected = tgt;
                break;
            }
            // Normally prev is a group, so a last edge to the real target is created.
            if (candidate != expected) {
                Edge newEdge = graph.createEdge(prev, tgt);
                segments.add(newEdge);
                targetMap.set(newEdge, edge);
                // The final segment carries the original target rule value, and its target offset
                // is set to the original edge's target offset.
                sourceMap.set(newEdge, newSrcKey);
                // The last segment inherits the original target offset and target rule value, so
                // the route reaches the same port on tgt.
                graph.setTargetOffset(newEdge, tgtPt);
            } else {
                // Fallback for when the walk ended on tgt: the last created segment takes over the
                // target data.
                Edge lastSeg = segments.last();
                sourceMap.set(lastSeg, newSrcKey);
                graph.setTargetOffset(lastSeg, tgtPt);
            }

            // The segments set holds only the new edges; the original edge is linked separately
            // below.
            Edge last = segments.last();
            EdgeIterator it2 = segments.newIterator();

            while (true) {
                if (it2.hasMore()) {
                    Edge seg = it2.currentEdge();
                    sourceLinks.set(seg, edge);
                    targetLinks.set(seg, last);
                    it2.advance();
                    if (k == null) break;
                    continue;
                }
                // Every piece, the original edge included, maps to the original in sourceLinks and
                // to the last segment in targetLinks; the route mappers depend on both.
                sourceLinks.set(edge, edge);
                targetLinks.set(edge, last);
                break;
            }
            // commitSegments reads this set to merge points and delete the extra edges.
            routeSegments.set(edge, segments);
        }
    }

    /**
     * Source-group reads first check the returned map, which splitEdge fills for new segments; any
     * other edge falls back to the saved reader.
     */
    private EdgeMap installSourceHook() {
        EdgeMap targetMap = Factory.createSourceProperty();
        savedSourceRule = graph.getReader(Keys.SOURCE_GROUP_KEY);
        graph.setReader(Keys.SOURCE_GROUP_KEY, new FallbackTargetMapper(this, targetMap));
        return targetMap;
    }

    /**
     * Target-group reads first check the returned map, which holds split edge values, and fall
     * back to the saved reader otherwise.
     */
    private EdgeMap installTargetHook() {
        EdgeMap sourceMap = Factory.createSourceProperty();
        savedTargetRule = graph.getReader(Keys.TARGET_GROUP_KEY);
        graph.setReader(Keys.TARGET_GROUP_KEY, new FallbackSourceMapper(this, sourceMap));
        return sourceMap;
    }

    /**
     * Only route readers that exist are wrapped; one that is missing stays missing, and
     * uninstallHooks then just removes the key.
     */
    private void installOverrides() {
        hooksInstalled = true;
        sourceOverride = graph.getReader(Keys.SOURCE_ROUTE);
        if (sourceOverride != null) {
            graph.setReader(Keys.SOURCE_ROUTE, new SourceRouteMapper(this));
        }
        segmentOverride = graph.getReader(Attribute.TARGET_ROUTE);
        if (segmentOverride != null) {
            graph.setReader(Attribute.TARGET_ROUTE, new TargetRouteMapper(this));
        }
        targetOverride = graph.getReader(Keys.REVERSE_ROUTE);
        if (targetOverride != null) {
            graph.setReader(Keys.REVERSE_ROUTE, new ReverseRouteMapper(this));
        }
    }

    /**
     * Tolerance in coordinate units for border tests in classifyDirection.
     */
    private static final double EPSILON = 0.1;

    /**
     * Must run before uninstallHooks, which nulls pendingEdges and routeSegments.
     */
    void commitSegments() {
        String key = Graph.getKey();
        EdgeIterator it = pendingEdges.newIterator();

        while (it.hasMore()) {
            Edge edge = it.currentEdge();
            // Each pending edge is expected to have its segment set recorded by splitEdge.
            ElementSet segments = (ElementSet) routeSegments.read(edge);
            PointList padding = graph.getPadding(edge);
            Point lastPt = null;
            Node2 lastTgt = null;
            EdgeIterator it2 = segments.newIterator();

            // Merge the points of all segments back into the original edge
            while (it2.hasMore()) {
                Edge seg = it2.currentEdge();
                PointList segPadding = graph.getPadding(seg);
                if (key == null) return;
                int i = 0;
                while (true) {
                    if (i < segPadding.getCount()) {
                        Point segPt = segPadding.getPoint(i);
                        // Segment points are appended in set order, so the original edge ends up
                        // holding the whole path's points in sequence.
                        padding.addPoint(segPt.getX(), segPt.getY());
                        i++;
                        if (key == null) break;
                        continue;
                    }
                    // Only the final segment's target offset and target survive the loop; they
                    // restore the original end.
                    lastPt = segPadding.getTargetOffset();
                    lastTgt = seg.target();
                    break;
                }
                // The original edge carries the merged result, so only the added segments are
                // deleted.
                if (edge != seg) {
                    graph.removeEdge(seg);
                }
                it2.advance();
                if (key == null) break;
            }
            // Reconnects the original edge from its current source to the last segment's target,
            // which is the node it ended at before splitting.
            graph.reconnect(edge, edge.source(), lastTgt);
            padding.setTargetOffset(lastPt);
            it.advance();
            if (key == null) return;
        }
    }

    /**
     * Clears all state; this router's lookup methods can no longer be used afterwards.
     */
    void uninstallHooks() {
        // Route tables and the other maps are dropped first, before the graph readers are restored
        // below.
        forwardRoutes = null;
        reverseRoutes = null;
        String key = Graph.getKey();
        edgeFlags = null;
        String k = key;
        pendingEdges = null;
        routeSegments = null;
        sourceLinks = null;
        targetLinks = null;

        // Restores the original source-group reader, or removes the hook if none existed before.
        if (savedSourceRule != null) {
            graph.setReader(Keys.SOURCE_GROUP_KEY, savedSourceRule);
            if (k == null) {
                graph.removeReader(Keys.SOURCE_GROUP_KEY);
            }
        } else {
            // With no saved reader, the key is removed so no hook reader is left on the graph.
            graph.removeReader(Keys.SOURCE_GROUP_KEY);
        }
        savedSourceRule = null;

        if (savedTargetRule != null) {
            graph.setReader(Keys.TARGET_GROUP_KEY, savedTargetRule);
            if (k == null) {
                graph.removeReader(Keys.TARGET_GROUP_KEY);
            }
        } else {
            graph.removeReader(Keys.TARGET_GROUP_KEY);
        }
        savedTargetRule = null;

        // The route readers are touched only if installOverrides ran, keeping a non-rerouted
        // graph's readers untouched.
        if (hooksInstalled) {
            if (sourceOverride != null) {
                graph.setReader(Keys.SOURCE_ROUTE, sourceOverride);
                if (k == null) {
                    graph.removeReader(Keys.SOURCE_ROUTE);
                }
            } else {
                graph.removeReader(Keys.SOURCE_ROUTE);
            }
            sourceOverride = null;

            if (segmentOverride != null) {
                graph.setReader(Attribute.TARGET_ROUTE, segmentOverride);
                if (k == null) {
                    graph.removeReader(Attribute.TARGET_ROUTE);
                }
            } else {
                graph.removeReader(Attribute.TARGET_ROUTE);
            }
            segmentOverride = null;

            if (targetOverride != null) {
                graph.setReader(Keys.REVERSE_ROUTE, targetOverride);
                if (k == null) {
                    graph.removeReader(Keys.REVERSE_ROUTE);
                }
            } else {
                graph.removeReader(Keys.REVERSE_ROUTE);
            }
            targetOverride = null;

            hooksInstalled = false;
        }
    }

    /**
     * Later marking and splitting use the new solver; state built with the old one is kept.
     */
    void setSolver(CollisionIndex s) {
        solver = s;
    }

    // --- Transient override readers ---
    // These intercept Keys.SOURCE_ROUTE / Keys.REVERSE_ROUTE / Attribute.TARGET_ROUTE reads
    // to redirect them from the original endpoint to the split segment endpoints.

    private static final class SourceRouteMapper extends DefaultReader {
        /**
         * Gives access to the link maps and the saved SOURCE_ROUTE reader.
         */
        private final EdgeRouter2 outer;

        public SourceRouteMapper(EdgeRouter2 outer) {
            this.outer = outer;
        }

        /**
         * Edges outside any split read straight through. The last segment of a split reads the
         * original edge's value, and every other piece, including the original edge when it is not
         * last, gets null.
         */
        @Override
        public Object read(Object obj) {
            if (obj instanceof Edge) {
                Edge edge = (Edge) obj;
                Edge srcSeg = (Edge) outer.sourceLinks.read(edge);
                Edge tgtSeg = (Edge) outer.targetLinks.read(edge);
                if (srcSeg == null) {
                    return outer.sourceOverride.read(edge);
                }
                if (edge == tgtSeg) {
                    return outer.sourceOverride.read(srcSeg);
                }
            }
            return null;
        }
    }

    /**
     * Same redirection as SourceRouteMapper, applied to the saved Attribute.TARGET_ROUTE reader.
     */
    private static final class TargetRouteMapper extends DefaultReader {
        private final EdgeRouter2 outer;

        public TargetRouteMapper(EdgeRouter2 outer) {
            this.outer = outer;
        }

        @Override
        public Object read(Object obj) {
            if (obj instanceof Edge) {
                Edge edge = (Edge) obj;
                Edge srcSeg = (Edge) outer.sourceLinks.read(edge);
                Edge tgtSeg = (Edge) outer.targetLinks.read(edge);
                if (srcSeg == null) {
                    return outer.segmentOverride.read(edge);
                }
                if (edge == tgtSeg) {
                    return outer.segmentOverride.read(srcSeg);
                }
            }
            return null;
        }
    }

    /**
     * Same redirection as SourceRouteMapper, applied to the saved Keys.REVERSE_ROUTE reader.
     */
    private static final class ReverseRouteMapper extends DefaultReader {
        private final EdgeRouter2 outer;

        public ReverseRouteMapper(EdgeRouter2 outer) {
            this.outer = outer;
        }

        @Override
        public Object read(Object obj) {
            if (obj instanceof Edge) {
                Edge edge = (Edge) obj;
                Edge srcSeg = (Edge) outer.sourceLinks.read(edge);
                Edge tgtSeg = (Edge) outer.targetLinks.read(edge);
                if (srcSeg == null) {
                    return outer.targetOverride.read(edge);
                }
                if (edge == tgtSeg) {
                    return outer.targetOverride.read(srcSeg);
                }
            }
            return null;
        }
    }

    /**
     * Installed for Keys.TARGET_GROUP_KEY: split values from the hook map win, and anything else
     * falls back to the saved target-group reader.
     */
    private static final class FallbackSourceMapper extends DefaultReader {
        private final EdgeMap fallback;
        private final EdgeRouter2 outer;

        public FallbackSourceMapper(EdgeRouter2 outer, EdgeMap fallback) {
            this.outer = outer;
            this.fallback = fallback;
        }

        /**
         * An edge mapped to null in the hook map also falls through to the saved reader.
         */
        @Override
        public Object read(Object obj) {
            Object routed = fallback.read(obj);
            if (routed == null) {
                routed = outer.savedTargetRule != null ? outer.savedTargetRule.read(obj) : null;
            }
            return routed;
        }
    }

    /**
     * Installed for Keys.SOURCE_GROUP_KEY: split segments report the original edge as their value,
     * and other edges fall back to the saved source-group reader.
     */
    private static final class FallbackTargetMapper extends DefaultReader {
        private final EdgeMap fallback;
        private final EdgeRouter2 outer;

        public FallbackTargetMapper(EdgeRouter2 outer, EdgeMap fallback) {
            this.outer = outer;
            this.fallback = fallback;
        }

        @Override
        public Object read(Object obj) {
            // Reads savedSourceRule on each call, so uninstallHooks clearing it makes later reads
            // return only hook map values.
            Object routed = fallback.read(obj);
            if (routed == null) {
                routed = outer.savedSourceRule != null ? outer.savedSourceRule.read(obj) : null;
            }
            return routed;
        }
    }
}
