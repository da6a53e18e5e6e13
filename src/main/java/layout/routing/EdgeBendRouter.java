/*
 * Lays out a graph whose nodes may sit inside nested groups, working one group level at a time,
 * and splices each group's own layers into the layers of the level above. At each level, edges
 * that touch members of a child group are first redirected to the group node. Nodes and edges
 * marked for incremental placement are then hidden and the layerer runs. Afterwards the hidden
 * items under the current group come back, the track visitor runs, and the redirected ends are
 * restored before the child groups are laid out recursively. In incremental mode, visit first adds
 * a temporary edge for each edge that crosses group borders, joining the two nodes side by side
 * under the ends' deepest shared group, and deletes these edges once routing is done.
 */
package layout.routing;

import app.graph2.Bucket;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.GraphSnapshot;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.layout.CollisionIndex;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.List;

class EdgeBendRouter implements EdgeVisitor {

    private final LayoutConstants layout;
    /**
     * Layerer taken from the constants; it assigns the layers at every group level.
     */
    private final EdgeVisitor inner;
    /**
     * Runs after the hidden incremental nodes of a level are put back, and only when that level
     * collected at least one such node.
     */
    private final EdgeVisitor tracks;
    /**
     * Source of LayerInfo for nodes and edges; when it is null, collectSideEdges hides nothing.
     */
    private final Reader nodeBends;
    /**
     * Set to true for each incremental node that is unhidden at its group level.
     */
    private final NodeMap crossings;
    private final boolean incremental;
    /**
     * Chooses the merge policy and, when a child group expands, which nested layer receives the
     * level's plain nodes.
     */
    private final GroupAlignment position;

    /**
     * Made anew in each visit call from the alignment value; merges a routed child group's layers
     * into the nested layers of the current layer.
     */
    private EdgeRouter bendOrder;
    /**
     * Maps each edge whose target was moved onto a group node to its original target; rebuilt by
     * every collectChain call, so it only holds the current level's changes.
     */
    private GraphSnapshot sourceEdges;
    /**
     * Maps each edge whose source was moved onto a group node to its original source; rebuilt
     * together with sourceEdges.
     */
    private GraphSnapshot targetEdges;

    EdgeBendRouter (LayoutConstants layout, EdgeVisitor tracks, Reader nodeBends, NodeMap crossings, boolean incremental, GroupAlignment position) {
        this.layout = layout;
        inner = layout.getLayerer();
        this.tracks = tracks;
        this.nodeBends = nodeBends;
        this.crossings = crossings;
        this.incremental = incremental;
        this.position = position;
    }

    @Override
    public void visit (Graph graph, final EdgeSection layers, final Lookup lookup) {
        CollisionIndex index = new CollisionIndex(graph);
        // The policy value comes from the same alignment that later picks the slot layer for plain
        // nodes.
        bendOrder = new MergeStrategy(MergePolicy.fromValue(position.getValue()));
        boolean flag = LayoutFlags.enabled();
        NodeMapper mapper = new NodeMapper(index);
        // The bucket is built over the graph with a reader that maps each node to its parent in
        // the index.
        Bucket bucket = new Bucket(graph, mapper);
        // Holds the temporary edges so they can be removed once all levels are routed.
        ElementSet newEdges = new ElementSet();
        boolean flag1 = flag;
        route: {
            if (incremental) {
                List<Node2> sourcePath = new ArrayList();
                List<Node2> targetPath = new ArrayList();
                EdgeIterator edgeIt = new ElementSet(graph.edges()).newIterator();
                edges: do {
                    if (!edgeIt.hasNext()) {
                        break;
                    }
                    Edge edge = edgeIt.currentEdge();
                    if (!flag1) {
                        break route;
                    }
                    // An edge whose ends share a parent is seen directly by the level that owns
                    // them, so only edges across group borders need a temporary edge.
                    if (!isChained(index, edge)) {
                        // The two path lists are reused for every edge, so they are emptied first.
                        sourcePath.clear();
                        targetPath.clear();
                        Node2 src = edge.source();
                        Node2 tgt = edge.target();
                        // Each path lists the groups above an end node, from the outermost one
                        // down to its immediate parent, so shared groups come first.
                        Node2 node = index.getParent(src);
                        // collect the group chains above both end nodes
                        paths: while (true) {
                            // Climbing stops at the root, which is never added, so an end node
                            // directly under the root gives an empty path.
                            if (node != index.getRoot()) {
                                // Inserting at index 0 puts the outermost group first.
                                sourcePath.add(0, node);
                                node = index.getParent(node);
                                if (flag1) {
                                    if (flag1) {
                                        continue;
                                    }
                                    node = index.getParent(tgt);
                                }
                            } else {
                                // Once the source chain is complete, the same climb starts again
                                // from the target's parent.
                                node = index.getParent(tgt);
                            }

                            while (node != index.getRoot()) {
                                targetPath.add(0, node);
                                node = index.getParent(node);
                                if (!flag1) {
                                    continue edges;
                                }
                                if (!flag1) {
                                    break;
                                }
                            }

                            // length of the part both chains share
                            int common = 0;
                            while (true) {
                                int pos = common;
                                int size = sourcePath.size();
                                while (true) {
                                    if (pos < size) {
                                        pos = common;
                                        size = targetPath.size();
                                        if (!flag1) {
                                            continue;
                                        }
                                        // Counts the groups that match at the same position in
                                        // both lists; for example, paths [A, B] and [A, C] give
                                        // common = 1, and the check stops at the shorter list's
                                        // end.
                                        if (pos < size && sourcePath.get(common) == targetPath.get(common)) {
                                            ++common;
                                            if (flag1) {
                                                break;
                                            }
                                        }
                                    }
                                    // The deepest shared group is the last matching entry, or the
                                    // root when the paths share nothing; with [A, B] and [A, C] it
                                    // is A.
                                    Node2 ancestor = common > 0 ? sourcePath.get(common - 1) : index.getRoot();
                                    // Each end is lifted to its ancestor directly inside that
                                    // group, so a source inside B and a target inside C produce an
                                    // edge from B to C, which the level owning A can see and
                                    // layer.
                                    Edge frontEdge = graph.createEdge(endpointAt(index, src, ancestor), endpointAt(index, tgt, ancestor));
                                    newEdges.add(frontEdge);
                                    break paths;
                                }
                            }
                        }
                    }

                    edgeIt.advance();
                } while (flag1);
            }

            // Routing starts with head null, the top level; recursion into groups happens inside
            // routeEdges.
            this.routeEdges(graph, null, layers, index, bucket, lookup);
        }
        // The temporary edges are removed only after every level is routed, since each level's
        // layering must see them.
        EdgeIterator it = newEdges.newIterator();

        while (it.hasNext()) {
            graph.removeEdge(it.currentEdge());
            it.advance();
            if (!flag1) {
                return;
            }

            if (!flag1) {
                break;
            }
        }

        index.dispose();
    }

    /**
     * Lays out the children of head, then scans the resulting layers and replaces each layer that
     * holds an expanded child group with the layers from routing those groups recursively. The
     * steps before the scan must keep their order: edges are redirected to group nodes before
     * layering so that each group acts as a single node. reorderEdges must restore them before any
     * recursive call, because that call rebuilds sourceEdges and targetEdges through collectChain.
     */
    private void routeEdges (Graph graph, Node2 head, EdgeSection layers, CollisionIndex index, Bucket bucket, Lookup lookup) {
        boolean flag = LayoutFlags.active();
        collectChain(graph, index, index.getChildren(head));
        bucket.removeUnmatched((Object) head);
        // The session wraps layering and track assignment and is ended before the redirected edge
        // ends are put back.
        LayoutSession session = layout.createSession(GridSnapper.forGraph(graph), LayoutOptions2.of(graph));
        session.begin(graph);
        // Hides incremental nodes and marked edges so the layerer places only the fixed part of
        // this level.
        LayoutConstants.PendingEdges stage = collectSideEdges(graph);
        inner.visit(graph, layers, lookup);
        boolean flag1 = flag;
        ValueScheduler.scheduleBlocks(graph, layers);
        // Puts back the incremental nodes belonging to head and any hidden edges whose ends are
        // present again.
        assignTracks(graph, layers, lookup, stage, index, head);
        session.end(graph);
        bucket.clear();
        // Restores the original edge ends from this level's snapshots.
        reorderEdges(graph);

        int pos = 0;
        // The layer count is read again on each pass because expanded layers are inserted and
        // removed inside the loop.
        while (pos < layers.getLayerIndex()) {
            NodeList2 originals = layers.getNode(pos).getPlacement();
            // Receives the merged layers of every expanded child group found in this layer.
            EdgeSection nested = layers.copyLayer();
            // Nodes of this layer that end up in the slot layer next to the merged groups.
            NodeList2 updated = new NodeList2();
            boolean expandedFlag = false;
            NodeIterator it = originals.iterator4();
            layer: while (true) {
                NodeIterator current = it;
                boolean grouped;
                while (true) {
                    if (current.hasNext()) {
                        Node2 child = current.current2();
                        grouped = index.isGroupNode(child);
                        if (flag1) {
                            break;
                        }

                        // A group is routed into a fresh layer copy; if that produced at least one
                        // layer, the bend order merges those layers into nested and the layer
                        // counts as expanded, while an empty result keeps the group as a plain
                        // node.
                        if (grouped) {
                            EdgeSection childLayers = layers.copyLayer();
                            this.routeEdges(graph, child, childLayers, index, bucket, lookup);
                            if (childLayers.getLayerIndex() > 0) {
                                bendOrder.route(graph, lookup, childLayers, nested);
                                expandedFlag = true;
                                if (flag1) {
                                    updated.add(child);
                                }
                            } else {
                                updated.add(child);
                            }

                            if (flag1) {
                                updated.add(child);
                            }
                        } else {
                            updated.add(child);
                        }

                        current.advance();
                        if (!flag1) {
                            continue;
                        }
                    }
                    grouped = expandedFlag;
                    break;
                }

                // Only a layer with an expanded group is replaced; any other layer just advances
                // pos.
                if (grouped) {
                    int count = nested.getLayerIndex();
                    int slot = 0;
                    // layer of the nested layers that receives the plain nodes
                    placed: {
                        last: {
                            // The branches give slot 0, count / 2 or count - 1; for count = 5
                            // these are nested layers 0, 2 and 4.
                            switch (this.position) {
                                case TOP:
                                    slot = 0;
                                    if (flag1) {
                                        break;
                                    }
                                    break placed;
                                case CENTER:
                                    break;
                                case BOTTOM:
                                    break last;
                                default:
                                    break placed;
                            }
                            slot = count / 2;
                            if (!flag1) {
                                break placed;
                            }
                        }
                        slot = count - 1;
                    }

                    NodeIterator updatedIt = updated.iterator4();
                    while (true) {
                        if (updatedIt.hasNext()) {
                            Node2 member = updatedIt.current2();
                            // Each collected node joins the chosen nested layer, next to whatever
                            // the merge placed there.
                            nested.getNode(slot).addNode(member);
                            updatedIt.advance();
                            if (flag1) {
                                break;
                            }
                            if (!flag1) {
                                continue;
                            }
                        }

                        // replace the current layer by the nested layers
                        int offset = 0;
                        while (offset < count) {
                            Branch copyLayer = nested.getNode(offset);
                            // Each nested layer is inserted at pos + offset, which pushes the
                            // original layer down by one per insertion.
                            Branch replacement = layers.addNode(copyLayer.getOwnerEdge(), pos + offset);
                            it = copyLayer.getPlacement().iterator4();
                            if (flag1) {
                                continue layer;
                            }
                            NodeIterator copyIt = it;
                            while (true) {
                                if (copyIt.hasNext()) {
                                    replacement.addNode(copyIt.current2());
                                    copyIt.advance();
                                    if (flag1) {
                                        break;
                                    }
                                    if (!flag1) {
                                        continue;
                                    }
                                }
                                offset++;
                                break;
                            }
                            if (flag1) {
                                break;
                            }
                        }

                        // After count insertions, the original layer sits at pos + count. For
                        // example, with pos = 2 and count = 3 the nested layers take 2 to 4, the
                        // original moves to 5 and is removed, and scanning goes on at 5 with what
                        // used to be layer 3.
                        pos += count;
                        layers.removeNode(pos);
                        break;
                    }
                } else {
                    // An unchanged layer simply moves the scan on.
                    ++pos;
                }

                if (flag1) {
                    return;
                }
                break;
            }
        }

    }

    /**
     * Hides each node laid out incrementally, together with its edges, and every edge whose
     * LayerInfo kind is not SEQUENCE_INCREMENTALLY, and returns all it hid so assignTracks can
     * restore it. When nodeBends is null, no LayerInfo is read, nothing is hidden and the result
     * is empty.
     */
    private LayoutConstants.PendingEdges collectSideEdges (Graph graph) {
        LayoutConstants.PendingEdges edges = new LayoutConstants.PendingEdges();
        boolean flag = LayoutFlags.enabled();
        // Nodes that have alternative group bounds are left visible even when marked incremental.
        Reader groupBounds = graph.getProperty(Anchor.alternativeGroupBoundsKey);
        boolean flag1 = flag;
        EdgeIterator edgeIt;
        hidden: {
            Reader bends;
            scan: {
                if (nodeBends != null || groupBounds != null) {
                    NodeIterator nodeIt = graph.nodes();

                    while (nodeIt.hasNext()) {
                        Node2 node = nodeIt.current2();
                        bends = nodeBends;
                        if (!flag1) {
                            break scan;
                        }
                        LayoutConstants.LayerInfo info = (LayoutConstants.LayerInfo)(bends != null ? nodeBends.read(node) : null);
                        // A node is collected only if its kind is LAYER_INCREMENTALLY or
                        // INCREMENTAL_GROUP and it has no alternative group bounds.
                        if (info != null
                                && (info.kind == (byte) PlacementRule.LAYER_INCREMENTALLY.getValue() || info.kind == (byte) PlacementRule.INCREMENTAL_GROUP.getValue())
                                && (groupBounds == null || groupBounds.read(node) == null)) {
                            edges.nodes.add(node);
                        }
                        nodeIt.advance();
                        if (!flag1) {
                            break;
                        }
                    }

                    // hide the collected nodes together with their edges
                    int i = 0;
                    while (i < edges.nodes.size()) {
                        Node2 node = (Node2)edges.nodes.get(i);
                        edgeIt = node.headCursor();
                        if (!flag1) {
                            break hidden;
                        }
                        EdgeIterator et = edgeIt;

                        while (true) {
                            if (et.hasNext()) {
                                Edge edge = et.currentEdge();
                                // Each edge is recorded before it is hidden so that assignTracks
                                // can unhide it later.
                                edges.hiddenEdges.add(edge);
                                graph.hideEdge(edge);
                                et.advance();
                                if (!flag1) {
                                    break;
                                }

                                if (flag1) {
                                    continue;
                                }
                            }
                            // The node is hidden only after the edges reached from its head
                            // cursor.
                            graph.hideNode(node);
                            i++;
                            break;
                        }

                        if (!flag1) {
                            break;
                        }
                    }
                }
                bends = nodeBends;
            }
            if (bends == null) {
                return edges;
            }
            edgeIt = graph.edges();
        }

        while (edgeIt.hasNext()) {
            Edge edge = edgeIt.currentEdge();
            LayoutConstants.LayerInfo info = (LayoutConstants.LayerInfo)nodeBends.read(edge);
            // Edges that carry any LayerInfo other than SEQUENCE_INCREMENTALLY are hidden too,
            // while edges without LayerInfo stay visible.
            if (info != null && info.kind != (byte) PlacementRule.SEQUENCE_INCREMENTALLY.getValue()) {
                edges.hiddenEdges.add(edge);
                graph.hideEdge(edge);
            }

            edgeIt.advance();
            if (!flag1) {
                break;
            }
        }

        return edges;
    }

    /**
     * Unhides the collected nodes whose parent is head and marks them in crossings, then unhides
     * the hidden edges whose ends are both in the graph. It runs the track visitor when nodes were
     * collected, and finally restores the entries of the edges list by the same rule.
     */
    private void assignTracks (Graph graph, EdgeSection layers, Lookup lookup, LayoutConstants.PendingEdges sideEdges, CollisionIndex index, Node2 head) {
        boolean layout = LayoutFlags.active();
        for (Node2 node : (List<Node2>) (List) sideEdges.nodes) {
            // Only nodes directly inside head are restored at this level.
            if (index.getParent(node) == head) {
                graph.unhideNode(node);
                crossings.set(node, true);
            }

            if (layout) {
                break;
            }
        }

        int restoreIndex = 0;
        Edge edge = null;
        int pending;
        // restore hidden edges whose end nodes are free again
        while (true) {
            if (restoreIndex < sideEdges.hiddenEdges.size()) {
                Edge hidden = (Edge)sideEdges.hiddenEdges.get(restoreIndex);
                edge = hidden;
                if (layout) {
                    pending = 1;
                    break;
                }
                // An edge is restored only when both of its ends are in the graph; otherwise it
                // stays in the list and remains hidden.
                if (edge != null && graph.contains(hidden.source()) && graph.contains(hidden.target())) {
                    graph.unhideEdge(hidden);
                    // Removing the restored entry shifts the next one into restoreIndex, so the
                    // index is not advanced after a removal; restoring entry 0 of three leaves
                    // two, and index 0 is checked again.
                    sideEdges.hiddenEdges.remove(restoreIndex);
                    if (layout) {
                        restoreIndex++;
                    }
                } else {
                    restoreIndex++;
                }

                if (!layout) {
                    continue;
                }
            }

            // The track visitor runs only if this call collected incremental nodes.
            if (sideEdges.nodes.size() > 0) {
                tracks.visit(graph, layers, lookup);
            }

            restoreIndex = 0;
            pending = 0;
            break;
        }

        while (true) {
            if (pending != 0) {
                Edge hidden = edge;
                // Same rule as for hiddenEdges: only edges with both ends present come back, and a
                // removal leaves the index where it is.
                if (graph.contains(hidden.source()) && graph.contains(hidden.target())) {
                    graph.unhideEdge(hidden);
                    sideEdges.edges.remove(restoreIndex);
                    if (layout) {
                        restoreIndex++;
                    }
                } else {
                    restoreIndex++;
                }

                if (!layout) {
                    pending = 0;
                    continue;
                }
            } else if (restoreIndex < sideEdges.edges.size()) {
                edge = (Edge)sideEdges.edges.get(restoreIndex);
                pending = 1;
                continue;
            }
            return;
        }

    }

    /**
     * For each group in chain, redirects the edges that enter or leave any of the group's
     * descendants so that they end at the group node, saving the replaced end. In-edges are
     * handled first: their target becomes the group and the old target goes into sourceEdges.
     * Out-edges then get the group as source, and the old source goes into targetEdges.
     */
    private void collectChain (Graph graph, CollisionIndex index, NodeList2 chain) {
        // Both snapshots are replaced here, dropping the previous level's entries, which
        // reorderEdges must already have applied.
        sourceEdges = new GraphSnapshot();
        boolean flag = LayoutFlags.enabled();
        targetEdges = new GraphSnapshot();
        NodeIterator it = chain.iterator4();
        boolean flag1 = flag;
        while (it.hasNext()) {
            Node2 node = it.current2();
            group: {
                if (index.isGroupNode(node)) {
                    NodeList2 members = new NodeList2();
                    // Gathers descendants at every depth, not only the direct children.
                    collectBends(index, node, members);
                    ElementSet targets = new ElementSet();
                    ElementSet sources = new ElementSet();
                    NodeIterator bendIt = members.iterator4();
                    while (bendIt.hasNext()) {
                        Node2 member = bendIt.current2();
                        sources.addFromCursor(member.inEdges());
                        targets.addFromCursor(member.outEdges());
                        bendIt.advance();
                        if (!flag1) {
                            break group;
                        }
                        if (!flag1) {
                            break;
                        }
                    }

                    // reroute edges of the group members to the group node, remembering the original ends
                    EdgeIterator edgeIt = sources.newIterator();
                    pass: while (true) {
                        Edge edge = null;
                        Node2 end = null;
                        Node2 otherEnd = null;
                        int state;
                        if (edgeIt.hasNext()) {
                            edge = edgeIt.currentEdge();
                            end = edge.source();
                            otherEnd = node;
                            if (flag1) {
                                state = 0;
                            } else {
                                state = 2;
                            }
                        } else {
                            state = 1;
                        }

                        while (true) {
                            switch (state) {
                                case 0:
                                    // An in-edge that already starts at the group node is left as
                                    // it is.
                                    if (end != otherEnd) {
                                        sourceEdges.put(edge, edge.target());
                                        graph.changeEdge(edge, edge.source(), node);
                                    }
                                    edgeIt.advance();
                                    if (!flag1) {
                                        state = 1;
                                        continue;
                                    }
                                    continue pass;
                                case 1:
                                    edgeIt = targets.newIterator();
                                    break;
                                default:
                                    if (flag1) {
                                        // An out-edge whose target is already the group node is
                                        // skipped, so an edge between two members, whose target
                                        // was moved in the in-edge pass, keeps its member source.
                                        if (end != otherEnd) {
                                            targetEdges.put(edge, edge.source());
                                            graph.changeEdge(edge, node, edge.target());
                                        }
                                        edgeIt.advance();
                                        if (!flag1) {
                                            break pass;
                                        }
                                        break;
                                    }
                                    state = 0;
                                    continue;
                            }
                            if (!edgeIt.hasNext()) {
                                break;
                            }
                            edge = edgeIt.currentEdge();
                            end = edge.target();
                            otherEnd = node;
                            state = 2;
                        }
                        break;
                    }
                }

                it.advance();
            }
            if (!flag1) {
                break;
            }
        }

    }

    /**
     * Appends every descendant of node in depth-first order, each group before its own members.
     */
    private void collectBends (CollisionIndex index, Node2 node, NodeList2 members) {
        NodeList2 children = index.getChildren(node);
        boolean flag = LayoutFlags.active();
        NodeIterator it = children.iterator4();
        boolean flag1 = flag;
        while (it.hasNext()) {
            Node2 child = it.current2();
            members.add(child);
            if (index.isGroupNode(child)) {
                collectBends(index, child, members);
            }

            it.advance();
            if (flag1) {
                break;
            }
        }

    }

    /**
     * Undoes collectChain for the current level: first each edge found in targetEdges gets its
     * saved source back, then each edge found in sourceEdges gets its saved target back. Edges
     * found in neither map keep their current ends.
     */
    private void reorderEdges (Graph graph) {
        ElementSet targetSet = new ElementSet(graph.edges());
        boolean flag = LayoutFlags.enabled();
        EdgeIterator targetIterator = targetSet.newIterator();
        boolean flag1 = flag;
        Edge edge = null;
        Node2 node = null;
        int pending;
        while (true) {
            if (targetIterator.hasNext()) {
                edge = targetIterator.currentEdge();
                node = (Node2)targetEdges.get(edge);
                if (!flag1) {
                    pending = 1;
                    break;
                }
                if (node != null) {
                    graph.changeEdge(edge, node, edge.target());
                }

                targetIterator.advance();
                if (flag1) {
                    continue;
                }
            }
            targetIterator = targetSet.newIterator();
            pending = 0;
            break;
        }

        while (true) {
            if (pending != 0) {
                if (node != null) {
                    graph.changeEdge(edge, edge.source(), node);
                }

                targetIterator.advance();
                if (flag1) {
                    pending = 0;
                    continue;
                }
            } else if (targetIterator.hasNext()) {
                edge = targetIterator.currentEdge();
                node = (Node2)sourceEdges.get(edge);
                pending = 1;
                continue;
            }
            return;
        }

    }

    /**
     * Whether both ends of the edge lie directly in the same group (or both on the top level), so
     * the level that owns them sees the edge itself.
     */
    private static boolean isChained (CollisionIndex index, Edge edge) {
        return index.getParent(edge.source()) == index.getParent(edge.target());
    }

    /**
     * The node itself or the group above it that lies directly inside the ancestor (null for the
     * top level).
     */
    private static Node2 endpointAt (CollisionIndex index, Node2 node, Node2 ancestor) {
        Node2 current = node;
        while (current != null && index.getParent(current) != ancestor) {
            current = index.getParent(current);
        }
        // If the climb passes the top without meeting ancestor, the node itself is returned.
        return current != null ? current : node;
    }

    /**
     * Reader that gives a node's parent from the index; a null key reads as null.
     */
    private final static class NodeMapper extends DefaultReader {
        private final CollisionIndex index;
        public NodeMapper(CollisionIndex index) {
            this.index = index;
        }

        @Override
        public Object read(Object key) {
            return key == null ? null : index.getParent((Node2)key);
        }
    }
}
