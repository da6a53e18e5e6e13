package app.graph2;

import app.layout.CollisionIndex;
import app.layout.GroupingDataKeys;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An algorithm that decorates another algorithm by traversing the group
 * hierarchy and running the core algorithm once for every group and once
 * for the top level of the hierarchy.
 */
class RecursiveGroupAggregation implements Clustering {
    /**
     * Creates a new instance of this algorithm that delegates to the specified
     * core algorithm.
     */
    public RecursiveGroupAggregation(Clustering core) {
        // The core algorithm is reused for every group and for the top level; it must accept being
        // called several times on the same graph.
        this.core = core;
    }

    /*
     * Returns whether this algorithm accepts the specified state.
     */
    @Override
    public boolean accept(SearchState state) {
        return core.accept(state);
    }

    /*
     * Runs the core algorithm on every group of the hierarchy and on its top level.
     */
    @Override
    public boolean accept(Graph graph, NodeMap labels, SearchState state) {
        // Every flags check below is taken only when this is null; with a non-null value the loops
        // run their plain course.
        int[] flags = Guard.getGuard();
        // Checks if we need to process the group hierarchy.
        // This is the case if at least one node is marked as a group node.
        // Otherwise we can just invoke the core algorithm directly.
        if (!needsRecursion(graph)) {
            return core.accept(graph, labels, state);
        }
        // 1. Builds the group hierarchy on graph.
        tracker = new CollisionIndex(graph);
        // 2. Aggregates all groups.
        if (!aggregateGroups(graph, labels, state)) {
            tracker.dispose();
            return false;
        }
        // 3. Attaches the labels of the members of every group to the
        //    label of the group node.
        NodeIterator nhi = graph.nodes();
        while (nhi.hasNext()) {
            Node2 hn = nhi.node();
            final boolean definesGroup = tracker.hasChildren(hn);
            if (flags == null) return definesGroup;
            final NodeList2 gnl =
                    definesGroup ? tracker.getChildren(hn) : null;
            if (gnl != null && !gnl.isEmpty()) {
                final Label glabel = (Label) labels.get(hn);
                // Labels of group members may already form chains; the root of the first member's
                // chain decides whether the members' chains are regrouped or the whole chain is
                // hung below the group label.
                final Label rlabel = findRoot((Label) labels.get(gnl.first()));
                Label parent = rlabel;
                labelLoop:
                while (true) {
                    Label target;
                    Label newParent;
                    assign: {
                        if (parent.flag) {
                            // the root label is a group label: attach the
                            // topmost labels of the member label chains that
                            // are not the root label to the group label
                            final HashSet fixedLabels = new HashSet();
                            final NodeIterator members = gnl.iterator4();
                            while (true) {
                                if (members.hasNext()) {
                                    final Label label = (Label) labels.get(members.node());
                                    Label child = label;
                                    parent = label.getParent();
                                    if (flags == null) continue labelLoop;
                                    Label ancestor = parent;
                                    while (ancestor != null) {
                                        target = ancestor;
                                        newParent = rlabel;
                                        if (flags == null) break assign;
                                        // Climbing stops below the root label, so the child found
                                        // is the topmost label of this member's chain that is not
                                        // the root itself.
                                        if (target == newParent ||
                                            !fixedLabels.add(child)) break;
                                        child = ancestor;
                                        ancestor = ancestor.getParent();
                                        if (flags == null) break;
                                    }
                                    if (fixedLabels.add(child)) {
                                        child.setParent(glabel);
                                    }
                                    members.advance();
                                    if (flags != null) continue;
                                }
                                if (flags == null) break;
                                break labelLoop;
                            }
                        }
                        // Reached when the root label is not a group: the whole chain is attached
                        // under the group label in one step.
                        target = rlabel;
                        newParent = glabel;
                    }
                    target.setParent(newParent);
                    break;
                }
            }
            nhi.advance();
            if (flags != null) continue;
            break;
        }

        // 4. Cleanup allocations
        tracker.dispose();

        // The result reports only that group processing ran; failures of the per-group runs have
        // already returned false above.
        return true;
    }

    @Override
    public String toString() {
        return "RecursiveGroupAggregationAlgorithm{" +
                "core=" + core +
                '}';
    }

    private boolean aggregateGroups(Graph graph,
                                 NodeMap labels, SearchState state) {
        this.graph = graph;
        int[] flags = Guard.getGuard();

        // helper for dissoluted clusters and fixed-node handler

        helper = new NodeGroup(graph);
        // Both maps are rebuilt per run, so rerouted edges from a previous run are never restored
        // again.
        parentMap = new HashMap();
        childMap = new HashMap();
        boolean hasMore = true;
        // The node map is filled by propagateGroup and dropped at the end.
        final NodeMap savedNodeMap = graph.createNodeMap();
        final Object marker = new Object();
        // first: map the top-level nodes to a marker and every other node
        // to its enclosing group node
        propagateGroup(tracker.getRoot(), marker, savedNodeMap);
        // second: aggregate all subgraph clusters in the hierarchy
        saveFlags();
        final EdgeMap savedEdgeMap = graph.createEdgeMap();
        // Every group of the hierarchy is visited, nested groups before their enclosing group.
        final ArrayList clusters = new ArrayList();
        collectGroups(tracker.getRoot(), clusters);
        final CachedState clusterContext = CachedState.create(graph);
        int cluster = 0;
        Clustering subAlgo;
        while (true) {
            if (cluster < clusters.size()) {
                // handle cluster
                final Node2 clusterNode = (Node2) clusters.get(cluster);
                subAlgo = this;
                if (flags == null) {
                    break;
                }
                if (isGroup(clusterNode)) {
                    // reset clusterContext for every cluster
                    clusterContext.reset();
                    final Clustering clusterAlgo = getAlgorithmFor(clusterNode);
                    // add all members to this cluster
                    prepareGroup(clusterNode);
                    if (clusterAlgo != null) {
                        // a) reroute the edges crossing the group border
                        buildParentLinks();
                        // b) mark the group as the only group
                        markRoots(clusterNode, tracker);
                        // c) Execute algorithm
                        hasMore &= clusterAlgo.accept(graph, labels,
                                                         state);
                        // d) remove the temporary group data
                        restoreFlags();
                        // e) restore the original edge ends
                        applyLinks();
                    }
                }
                cluster++;
                if (flags != null) continue;
            }
            subAlgo = getAlgorithmFor(null);
            break;
        }

        // now process the top level of the hierarchy

        final Clustering mainAlgo = subAlgo;
        // The top level is processed last, after every cluster has been aggregated and its edges
        // restored.
        prepareGroup(tracker.getRoot());
        if (mainAlgo != null) {
            clusterContext.reset();

            buildParentLinks();
            markRoots(tracker.getRoot(), tracker);
            hasMore &= mainAlgo.accept(graph, labels,
                                              state);
            restoreFlags();
            applyLinks();
        }
        helper.finish();
        // Restored in reverse order of saving, so the graph ends with the data it had on entry.
        graph.disposeEdgeMap(savedEdgeMap);
        restoreSavedFlags();
        graph.disposeNodeMap(savedNodeMap);
        return hasMore;
    }

    /**
     * Checks if this algorithm is necessary for the specified graph.
     * This is the case if at least one node in the graph is marked as a group node.
     */
    private static boolean needsRecursion(Graph graph) {
        int[] flags = Guard.getGuard();
        // Without index support the core runs directly, even when group keys are present.
        if (!CollisionIndex.isGrouped(graph)) {
            // a group implementation is not supported
            return false;
        }
        final Reader gmi = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
        boolean decision;
        NodeIterator ni = graph.nodes();
        while (ni.hasNext()) {
            // Returns on the first node marked as group; an empty graph yields false.
            decision = gmi.readBoolean(ni.node());
            if (flags == null) return decision;
            if (decision) return true;
            ni.advance();
            if (flags != null) continue;
            break;
        }
        decision = false;
        return decision;
    }

    private Clustering getAlgorithmFor(Node2 node) { return core; }

    private void collectGroups(Node2 node, ArrayList groups) {
        NodeIterator ni = tracker.getChildren(node).iterator4();
        while (ni.hasNext()) {
            final Node2 member = ni.node();
            if (isGroup(member)) {
                collectGroups(member, groups);
                groups.add(member);
            }
            ni.advance();
        }
    }

    private void prepareGroup(Node2 node) {
        helper.clear();
        helper.addMembers(tracker.getChildren(node), true);
    }

    private boolean isGroup(Node2 node) { return tracker.isGroupNode(node); }

    private void propagateGroup(Node2 node,
                                       Object lbl,
                                       NodeMap nodeMap) {
        final NodeList2 members = tracker.getChildren(node);
        int[] flags = Guard.getGuard();
        NodeIterator memberCursor=members.iterator4();
        while(memberCursor.hasNext()) {
            final Node2 member = memberCursor.node();
            nodeMap.put(member, lbl);
            if (isGroup(member)) {
                // The nested group itself becomes the value written for its own members.
                propagateGroup(member, member, nodeMap);
            }
            memberCursor.advance();
            if (flags != null) continue;
            if (flags == null) break;
        }
    }

    private void saveFlags() {
        // The three readers are held in fields until restoreSavedFlags puts them back.
        savedFlagMap = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
        mapper = graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
        flagMap = graph.getDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY);
        graph.removeDataProvider(GroupingDataKeys.GROUP_KEY);
        graph.removeDataProvider(GroupingDataKeys.NODE_ID_KEY);
        graph.removeDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY);
    }

    private void restoreFlags() {
        final Reader gmi = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
        // Removes the keys only when markRoots installed them; otherwise the graph has no group
        // data here.
        if (gmi != null) {
            graph.removeDataProvider(GroupingDataKeys.GROUP_KEY);
            graph.removeDataProvider(GroupingDataKeys.NODE_ID_KEY);
            graph.removeDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY);
        }
    }

    /**
     * Installs group data in which only the given node is a group and all its members point to its
     * id.
     */
    private void markRoots(Node2 node, CollisionIndex index) {
        final NodeMap groupMap = Factory.createSourceReadable();
        int[] flags = Guard.getGuard();
        final NodeMap s2tMap = Factory.createSourceReadable();
        boolean found = false;
        NodeIterator it=graph.nodes();
        boolean test;
        while (true) {
            if (it.hasNext()) {
                final Node2 current = it.node();
                test = isGroup(current);
                if (flags == null) break;
                advance: {
                    // Only the requested node is matched; other group nodes stay unmarked for this
                    // run.
                    if (test && current == node) {
                        found = true;
                        groupMap.put(current, true);
                        final NodeList2 members = index.getChildren(current);
                        NodeIterator nit=members.iterator4();
                        do {
                            if (!nit.hasNext()) break;
                            s2tMap.put(nit.node(), mapper.read(current));
                            nit.advance();
                            if (flags == null) break advance;
                        } while (flags != null);
                    }
                    it.advance();
                }
                if (flags != null) continue;
            }
            test = found;
            break;
        }

        // When the node is not found, no group data is set and the core runs on the plain graph.
        if (test) {
            graph.addDataProvider(GroupingDataKeys.GROUP_KEY, groupMap);
            graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, s2tMap);
            // node ids are read from the saved id data
            graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY,
                    new CoreTransformer(this));
        }
    }

    private void restoreSavedFlags() {
        graph.addDataProvider(GroupingDataKeys.GROUP_KEY, savedFlagMap);
        graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, mapper);
        graph.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, flagMap);
    }

    /**
     * Reroutes the edges crossing the border of a group so that they end at
     * (or start from) the group node, remembering the original end nodes.
     */
    private void buildParentLinks() {
        int[] flags = Guard.getGuard();
        NodeIterator nodeCursor = graph.nodes();
        while (nodeCursor.hasNext()) {
            final Node2 current = nodeCursor.node();
            if (isGroup(current)) {
                // Incoming edges are scanned first in mode 0, then mode 1 switches to the outgoing
                // edges, handled in mode 2.
                EdgeIterator edgeCursor = tracker.getIncident(current).edges();
                edges:
                while (true) {
                    Edge e = null;
                    Node2 end = null;
                    int mode;
                    if (edgeCursor.hasNext()) {
                        e = edgeCursor.currentEdge();
                        end = e.getTarget();
                        mode = flags != null ? 0 : 2;
                    } else {
                        mode = 1;
                    }
                    while (true) {
                        switch (mode) {
                            case 0:
                                // let the edge end at the group node
                                incoming: {
                                    if (end != current) {
                                        if (e.getSource().getGraph() != null) {
                                            // The original target is recorded before rewire so
                                            // applyLinks can move the edge back.
                                            childMap.put(e, e.getTarget());
                                            rewire(e, e.getSource(), current);
                                            if (e.getGraph() != null) {
                                                break incoming;
                                            }
                                            graph.unhideEdge(e);
                                            if (flags != null) {
                                                break incoming;
                                            }
                                        }
                                        // When the source has no ref, the edge is rerouted only if
                                        // the source's partner in this group has one.
                                        final Node2 tsp = tracker.findPartner(
                                                e.getSource(), tracker.getParent(current));
                                        if (tsp != null && tsp.getGraph() != null) {
                                            childMap.put(e, e.getTarget());
                                            rewire(e, e.getSource(), current);
                                        }
                                    }
                                }
                                edgeCursor.advance();
                                if (flags == null) {
                                    mode = 1;
                                    continue;
                                }
                                continue edges;
                            case 1:
                                edgeCursor = tracker.getOutgoing(current).edges();
                                break;
                            default:
                                if (flags != null) {
                                    // let the edge start at the group node
                                    outgoing: {
                                        if (end != current) {
                                            if (e.getTarget().getGraph() != null) {
                                                // Outgoing edges record their original source in the
                                                // separate parentMap.
                                                parentMap.put(e, e.getSource());
                                                rewire(e, current, e.getTarget());
                                                if (e.getGraph() != null) {
                                                    break outgoing;
                                                }
                                                graph.unhideEdge(e);
                                                if (flags != null) {
                                                    break outgoing;
                                                }
                                            }
                                            final Node2 tsp = tracker.findPartner(
                                                    e.getTarget(), tracker.getParent(current));
                                            if (tsp != null && tsp.getGraph() != null) {
                                                parentMap.put(e, e.getSource());
                                                rewire(e, current, e.getTarget());
                                            }
                                        }
                                    }
                                    edgeCursor.advance();
                                    if (flags == null) {
                                        break edges;
                                    }
                                    break;
                                }
                                mode = 0;
                                continue;
                        }
                        if (!edgeCursor.hasNext()) {
                            break;
                        }
                        e = edgeCursor.currentEdge();
                        end = e.getSource();
                        mode = 2;
                    }
                    break;
                }
            }
            nodeCursor.advance();
            if (flags == null) break;
        }
    }

    /**
     * Restores the original end nodes of the edges rerouted by
     * {@link #buildParentLinks()}.
     */
    private void applyLinks() {

        // Iterates over a copy, because rewire reconnects edges while they are being visited.
        ElementSet edgeSet = new ElementSet(graph.getEdgeArray());

        int[] flags = Guard.getGuard();
        EdgeIterator ei = edgeSet.edges();
        Edge e = null;
        Node2 tsp = null;
        int mode;
        while (true) {
            if (ei.hasNext()) {
                e = ei.currentEdge();
                // First pass restores sources from parentMap; the second pass restores targets
                // from childMap.
                tsp = (Node2) parentMap.get(e);
                if (flags == null) {
                    mode = 1;
                    break;
                }
                if (tsp != null) {
                    rewire(e, tsp, e.getTarget());
                    if (e.getGraph() != null) {
                        graph.hideEdge(e);
                    }
                }
                ei.advance();
                if (flags != null) continue;
            }
            // The second pass starts over from the first edge of the copy.
            ei = edgeSet.edges();
            mode = 0;
            break;
        }

        while (true) {
            if (mode != 0) {
                if (tsp != null) {
                    rewire(e, e.getSource(), tsp);
                    if (e.getGraph() != null) graph.hideEdge(e);
                }
                ei.advance();
                if (flags != null) {
                    mode = 0;
                    continue;
                }
            } else if (ei.hasNext()) {
                e = ei.currentEdge();
                tsp = (Node2) childMap.get(e);
                mode = 1;
                continue;
            }
            return;
        }
    }

    private void rewire(Edge edge, final Node2 source, final Node2 target) {
        boolean sourceRemoved = false;
        final Node2 src = edge.getSource();
        // Missing node refs and bend lists are created only for the reconnect and released again
        // afterwards, so rewire leaves no new refs or bends behind.
        if (src.getGraph()==null) {
            graph.unhideNode(src);
            sourceRemoved = true;
        }

        boolean targetRemoved = false;
        final Node2 tgt = edge.getTarget();
        if (tgt.getGraph()==null) {
            graph.unhideNode(tgt);
            targetRemoved = true;
        }
        boolean bendsRemoved = false;
        if (edge.getGraph() == null) {
            graph.unhideEdge(edge);
            bendsRemoved = true;
        }
        // The new ends are put back for the reconnect in the same way, and hidden again after.
        final boolean newSourceHidden = source.getGraph() == null;
        if (newSourceHidden) {
            graph.unhideNode(source);
        }
        final boolean newTargetHidden = target.getGraph() == null;
        if (newTargetHidden) {
            graph.unhideNode(target);
        }
        graph.reconnect(edge, source, target);
        if (bendsRemoved) {
            graph.hideEdge(edge);
        }
        if (sourceRemoved) {
            graph.hideNode(src);
        }
        if (targetRemoved) {
            graph.hideNode(tgt);
        }
        if (newSourceHidden) {
            graph.hideNode(source);
        }
        if (newTargetHidden) {
            graph.hideNode(target);
        }
    }

    private static Label findRoot(Label label) {
        int[] flags = Guard.getGuard();
        Label p = label;
        // Follows parent links to the topmost label; a label without parent is its own root.
        while (p.getParent() != null) {
            final Label parent = p.getParent();
            if (flags == null) return parent;
            p = parent;
        }
        return p;
    }

    private static final class CoreTransformer extends DefaultReader {
        private final RecursiveGroupAggregation owner;

        public CoreTransformer(RecursiveGroupAggregation owner) {
            this.owner = owner;
        }

        @Override
        public Object read(final Object dp) {
            // Reads go to the owner's current mapper, so the value seen is the one held at read
            // time.
            return owner.mapper.read(dp);
        }
    }

    // the algorithm that is run for every group
    private final Clustering core;
    //the graph that is modified during layout calculation
    private Graph graph;
    // dissoluted clusters and fixed-node handler
    private NodeGroup helper;
    // saved group data
    private Reader mapper;
    private Reader flagMap;
    private Reader savedFlagMap;
    // original source nodes of rerouted edges
    private HashMap parentMap;
    // original target nodes of rerouted edges
    private HashMap childMap;
    // the group hierarchy of the graph
    private CollisionIndex tracker;
}
