/*
 * Collapses each top-level tabular group of a layered layout into one of its member nodes, so that
 * layering and sequencing treat the group as a single node, and expands the group again
 * afterwards. setContext and initializeGroups must run first: initializeGroups finds the tabular
 * groups, builds a GroupState per group with its chosen replacement member, fills the
 * member-to-group map and registers the instance on the graph under DP_KEY. applyGroupPositions
 * then swaps in a rank reader, computes the sort order and moves each group's outside edges onto
 * the replacement, hiding the other members and the inner edges. updateGroupPorts reverses this
 * using sourceMapping and targetMapping, then restores the ranks and the sort data. The port,
 * label-bound and incremental helpers read the member-to-group map in between, and
 * computeReplacements and applyReplacements record and undo edits on a separate replacement graph
 * view.
 */
package layout.routing;

import app.graph2.CachedState;
import app.graph2.DefaultReader;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.GraphSnapshot;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSet;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Accessors;
import app.layout.Analysis;
import app.layout.CollisionIndex;
import app.layout.Compass;
import app.layout.Connector;
import app.layout.ContextConfig;
import app.layout.EdgeLabel;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.GroupingDataKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supports tabular groups in the layered layout.
 * <br/>
 * Each top-level tabular-group node is represented by one of its members during layout.
 * Edges between the members are collected, and edges that leave the group are temporarily
 * connected to that replacement node; their original ends are restored afterwards.
 */
class TabularGroupSupport {
    
    /**
     * Set by the constructor and cleared by dispose, so an instance cannot be reused after
     * dispose.
     */
    private Graph graph;
    /**
     * Collects the group members and their inner edges while the groups are rewired.
     */
    private NodeGroup pathHelper;
    /**
     * Maps original group members to their tabular-group node.
     */
    private NodeMap nodeRepresentatives;
    /**
     * Manages node/edge modifications after layering.
     */
    private RoutingState layoutContext;
    /**
     * The set of previously identified tabular-group nodes and their replacements
     * and group members.
     */
    GroupState[] groups;
    /**
     * The sorting sequence determined for all tabular-group nodes.
     */
    private ArrayList groupOrder;
    /**
     * The sorting data prepared for the tabular groups.
     */
    private AttributeMap portMap;
    /**
     * Original source and target nodes of edges that were connected to a group's
     * replacement node.
     */
    private EdgeMap sourceMapping;
    /**
     * Original target node of each edge whose target end rewireEdges moved onto a replacement;
     * moveEdgeEnds reads it to put the end back.
     */
    private EdgeMap targetMapping;
    /**
     * The original rank data of the graph, restored after layout.
     */
    private Reader groupRanks;
    /**
     * Reroutes edges of tabular groups during incremental layout.
     */
    private OverlapResolver edgeReroutes;

    /**
     * Stores only the graph; the remaining state comes later from setContext and initializeGroups.
     */
    public TabularGroupSupport(Graph graph) {
        this.graph = graph;
    }

    /**
     * Checks whether a node is represented by a tabular-group node and should be
     * ignored.
     */
    boolean isGroupedWithRepresentative(Node2 v) {
        // Both conditions must hold: a member that the routing state does not report as routed is
        // not skipped, and before initializeGroups the map is null, so the result is false.
        return getRepresentative(v) != null && layoutContext.isRouted(v);
    }

    /**
     * Provides access to the tabular-group node registered for the provided node.
     */
    Node2 getRepresentative(Node2 v) {
        // Returns null before initializeGroups and after dispose; a group node itself maps to
        // itself, because createGroups registers it that way.
        return v != null && nodeRepresentatives != null
                ? (Node2) nodeRepresentatives.get(v) : null;
    }

    /**
     * For helper nodes of the kinds GROUP_BEGIN, GROUP_END and PROXY_FOR_EDGE_AT_GROUP, the lookup
     * uses the node that getSourceEdge returns, so the helper resolves to the group of the node it
     * stands for; any other node is looked up directly.
     */
    Node2 getRepresentativeFor(Node2 v, NodeInfo2 n) {
        if (v == null || nodeRepresentatives == null) return null;

        return n != null && (n.getPlacement().getValue() == LayoutFlags.GROUP_BEGIN.getValue()
                || n.getPlacement().getValue() == LayoutFlags.GROUP_END.getValue()
                || n.getPlacement().getValue() == LayoutFlags.PROXY_FOR_EDGE_AT_GROUP.getValue())
                ? (Node2)nodeRepresentatives.get(n.getSourceEdge())
                : (Node2) nodeRepresentatives.get(v);
    }

    /**
     * Checks whether an edge should be rendered with its representative group node.
     */
    boolean isEdgeRepresentedByGroup(Node2 v, NodeInfo2 n) {
        // A member, or the group node itself, counts at once.
        if (getRepresentative(v) != null) return true;

        if (n != null && (n.getPlacement().getValue() == LayoutFlags.GROUP_BEGIN.getValue()
                || n.getPlacement().getValue() == LayoutFlags.GROUP_END.getValue()
                || n.getPlacement().getValue() == LayoutFlags.PROXY_FOR_EDGE_AT_GROUP.getValue())) {
            // A helper that stands for a group node resolves to that same node, because groups map
            // to themselves, so it is not counted; only helpers that stand for other members
            // return true.
            Node2 w = getRepresentative(n.getSourceEdge());
            return w != null && w != n.getSourceEdge();
        }

        return false;
    }

    /**
     * Checks whether both endpoints of an edge that is not a direct same-layer edge are
     * represented by the same tabular-group node.
     */
    boolean isCrossGroupEdge(Edge e, Lookup l) {
        // Direct same-layer edges never count, and without groups the answer is always false.
        if (l.lookupAttr(e).getType().getValue() != EdgeType.DIRECT_SAME_LAYER_EDGE.getValue() && hasGroups()) {
            Node2 source = e.getSource();
            Node2 target = e.getTarget();
            source = getRepresentativeFor(source, l.stateOf(source));
            // Both ends are resolved with getRepresentativeFor, so helper nodes count by the node
            // they stand for; when both ends lie outside every group, the source resolves to null
            // and the result is false.
            return source != null && source == getRepresentativeFor(target, l.stateOf(target));
        }

        return false;
    }

    /**
     * Returns true if the graph has any tabular-group nodes.
     */
    boolean hasGroups() {
        // groups is assigned only by createGroups and cleared by dispose, so this is false before
        // initializeGroups and after dispose.
        return groups != null;
    }

    /**
     * Propagates the connector of each tabular group to its members.
     */
    static final void applyTabularGroups(Graph graph) {
        // Static and independent of instance state: it collects, per group, the connector that
        // members should report, then installs a reader that answers with that connector.
        boolean test = LayoutFlags.traceFlag();
        Analysis dp = Analysis.fromContext(graph);
        if (dp == null) {
            return;
        }
        NodeList2 tabularGroupNodes = collectGroupNodes(graph);
        if (tabularGroupNodes.isEmpty()) {
            return;
        }
        CollisionIndex cvc = new CollisionIndex(graph);
        NodeMap movable2custom = Factory.createSourceReadable();

        for (NodeIterator iterator = tabularGroupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
            propagateGroupRepresentative(iterator.node(), cvc, graph, dp, movable2custom);
            if (!test) {
                break;
            }
        }
        cvc.dispose();
        // The current reader is read before it is replaced, because the new NodeReplacementMapping
        // delegates to it for every node without an entry.
        Reader old = graph.getReader(Analysis.partitionCellIdKey);
        final Reader nodeReplacer = new NodeReplacementMapping(movable2custom, old);
        graph.setReader(Analysis.partitionCellIdKey, nodeReplacer);
    }

    /**
     * Assigns port constraints to same-layer edges whose ends are represented by a
     * tabular-group node.
     */
    void addEdgePortOffsets(EdgeSection section, Lookup layoutContext, GraphEditor graphEditor) {
        // Runs two passes: first both ends of every graph edge, then, for each layer below
        // section.getLayerIndex(), the edges listed in the label info of represented nodes with
        // positive weight. In both passes a port is added only for same-layer edges that have no
        // port yet at that end.
        boolean test = LayoutFlags.debugFlag();
        if (!hasGroups()) {
            return;
        }
        for (EdgeIterator edgeIterator = graph.edgeIterator(); edgeIterator.hasNext();
             edgeIterator.advance()) {
            Edge edge = edgeIterator.edge();
            addPortOffset(edge, layoutContext, graphEditor, true);
            addPortOffset(edge, layoutContext, graphEditor, false);
            if (test) {
                break;
            }
        }
        for (int i = 0; i < section.getLayerIndex(); i++) {
            Branch branch = section.getNode(i);
            // Both the placement list and the label-info list are walked from head() by getPrev(),
            // as in the other list walks of this class.
            ListNode groupNodeCursor = branch.getPlacement().head();
            while (groupNodeCursor != null) {
                Node2 group = (Node2) groupNodeCursor.getValue();
                NodeInfo2 groupInfo = layoutContext.stateOf(group);
                if (groupInfo.getWeight() > 0 && isEdgeRepresentedByGroup(group, groupInfo)) {
                    ListNode cursor = groupInfo.getLabelInfo();
                    while (cursor != null) {
                        Edge e = (Edge) cursor.getValue();
                        // The group node gets the source-side port when it is the edge's source;
                        // otherwise the target side is handled.
                        addPortOffset(e, layoutContext, graphEditor, e.getSource() == group);
                        cursor = cursor.getPrev();
                        if (test) {
                            break;
                        }
                    }
                }
                groupNodeCursor = groupNodeCursor.getPrev();
                if (test) {
                    break;
                }
            }
            if (test) {
                break;
            }
        }
    }

    /**
     * Adds a port only at an end whose node is represented by a group.
     */
    private void addPortOffset(Edge e, Lookup l, GraphEditor s, boolean sourceSide) {
        Node2 node = sourceSide ? e.getSource() : e.getTarget();
        if (!isEdgeRepresentedByGroup(node, l.stateOf(node))) {
            return;
        }
        EdgeLayout el = l.lookupAttr(e);
        EdgeLabel label = sourceSide ? el.getSourcePort() : el.getTargetPort();
        NodeInfo2 targetNode = l.stateOf(e.getTarget());
        NodeInfo2 sourceNode = l.stateOf(e.getSource());
        boolean reverse = targetNode.getIndex() - sourceNode.getIndex() == 0;
        // A port that is already set is kept, and edges between different layers get no port here.
        if (label == null && reverse) {
            // Reversed edges get NORTH and all others get SOUTH; the compass value is rebuilt from
            // its int value by fromValue.
            s.setPortFlag(e, sourceSide, EdgeLabel.create(Compass.fromValue(el.isReversed() ? Compass.NORTH.getValue() : Compass.SOUTH.getValue()), false));
        }
    }

    /**
     * Assigns default port constraints to the given edges whose source is represented
     * by a tabular-group node.
     */
    void addEdgePortStyles(ElementSet edges, Lookup l, GraphEditor s) {
        // Only the source end decides whether an edge is handled, but addDefaultPortOffsets then
        // fills both of its ends.
        boolean test = LayoutFlags.debugFlag();
        if (!hasGroups()) {
            return;
        }
        ListNode cursor = edges.head();
        while (cursor != null) {
            Edge edge = (Edge) cursor.getValue();
            if (getRepresentative(edge.getSource()) != null) {
                addDefaultPortOffsets(edge, l, s);
            }
            cursor = cursor.getPrev();
            if (test) {
                break;
            }
        }
    }

    /**
     * Each end that has no port yet gets a NORTH port; existing ports at either end stay
     * unchanged.
     */
    private void addDefaultPortOffsets(Edge e, Lookup l, GraphEditor s) {
        EdgeLayout el = l.lookupAttr(e);
        EdgeLabel source = el.getSourcePort();
        EdgeLabel target = el.getTargetPort();
        if (source == null) {
           s.setPortFlag(e, true, EdgeLabel.create(Compass.NORTH, false));
        }
        if (target == null) {
            s.setPortFlag(e, false, EdgeLabel.create(Compass.NORTH, false));
        }
    }

    /**
     * Takes the group's own connector or, if it has none, the first member that has one; if
     * neither exists, nothing is put and the group keeps its original reader values.
     */
    private static void propagateGroupRepresentative(Node2 group, CollisionIndex cvc, Graph graph,
                                                     Analysis dp, NodeMap movable2custom) {
        Reader old = graph.getReader(Analysis.partitionCellIdKey);
        boolean test = LayoutFlags.debugFlag();
        Connector connector = (Connector) old.read(group);
        NodeList2 members = null;
        if (connector == null) {
            // The child list is fetched here only when needed for the connector search, and it is
            // reused below instead of being fetched again.
            members = cvc.getChildren(group);
            for (NodeIterator iterator = members.iterator4(); iterator.hasNext(); iterator.advance()) {
                Connector tmp = (Connector) old.read(iterator.node());
                if (tmp != null) {
                    connector = tmp;
                    break;
                }
            }
        }
        if (connector != null) {
            if (members == null) {
                members = cvc.getChildren(group);
            }
            // A null entry makes NodeReplacementMapping fall back to the original reader, so the
            // group node and nested group nodes keep their own values, while leaf members get the
            // shared connector.
            movable2custom.put(group, null);
            for (NodeIterator iterator = members.iterator4(); iterator.hasNext(); iterator.advance()) {
                Node2 member = iterator.node();
                if (cvc.isGroupNode(member)) {
                    movable2custom.put(member, null);
                    if (test) {
                        movable2custom.put(member, connector);
                    }
                } else {
                    movable2custom.put(member, connector);
                }
                if (test) {
                    break;
                }
            }
        }
    }

    /**
     * Uses the id from ids when one is present and non-null, otherwise the node object itself, so
     * nodes without ids are still usable as map keys.
     */
    private static Object getNodeKey(Node2 v, Reader ids) {
        return ids != null && ids.read(v) != null ? ids.read(v) : v;
    }

    /**
     * Creates representative tabular-group nodes for each node with the TABULAR_GROUPS
     * annotation.
     */
    NodeMap initializeGroups(boolean doReduce) {
        // Returns null when the graph carries no tabular-group data or no such groups are found.
        if (graph.getReader(Anchor.tabularGroupsKey) == null) {
            return null;
        }
        layoutContext.begin();
        NodeList2 topLevelGroupNodes = collectGroupNodes(graph);
        if (topLevelGroupNodes.isEmpty()) {
            layoutContext.end();
            return null;
        }
        // When doReduce is set, findReplacement adds an entry only for a group whose replacement
        // is not a direct child, mapping that replacement to the group's id or to the group node
        // itself.
        NodeMap representativeVertexMap = doReduce ? graph.createNodeMap() : null;
        createGroups(topLevelGroupNodes, representativeVertexMap);
        sourceMapping = graph.createEdgeMap();
        targetMapping = graph.createEdgeMap();
        pathHelper = new NodeGroup(graph);
        // Registers the instance so that findTabularGroupSupport can locate it from the graph;
        // dispose removes this reader again.
        graph.setReader(DP_KEY, Accessors.constant(this));
        return representativeVertexMap;
    }

    /**
     * Installs the group ranks, computes the group order and connects the edges of all
     * group members to the replacement node of their group.
     */
    void applyGroupPositions() {
        // Does nothing before initializeGroups, because groups is still null then.
        boolean test = LayoutFlags.debugFlag();
        if (groups == null) {
            return;
        }
        layoutContext.begin();
        // Ranks are installed and the order is computed before rewireEdges hides members through
        // pathHelper, so computeGroupOrder still iterates over every member node.
        installGroupRanks();
        computeGroupOrder();
        for (int i = 0; i < groups.length; i++) {
            // Every group shares the same pathHelper and edge maps, so updateGroupPorts can undo
            // all groups from one set of records.
            groups[i].rewireEdges(pathHelper, sourceMapping, targetMapping);
            if (test) {
                return;
            }
            if (test) {
                break;
            }
        }
        layoutContext.end();
    }

    /**
     * The array is sized to the number of top-level groups; nodeRepresentatives maps each group
     * node to itself and each inner node to its group, and a single CollisionIndex is shared by
     * all GroupState constructors and disposed at the end.
     */
    private void createGroups(NodeList2 topLevelGroupNodes, NodeMap representativeVertexMap) {
        groups = new GroupState[topLevelGroupNodes.size()];
        boolean test = LayoutFlags.traceFlag();
        nodeRepresentatives = Factory.createSourceReadable();
        CollisionIndex collisionIndex = new CollisionIndex(graph);
        // The ids are passed to GroupState, which uses them as the values it stores in
        // representativeVertexMap.
        Reader ids = graph.getReader(GroupingDataKeys.NODE_ID_KEY);
        int i = 0;
        for (NodeIterator iterator = topLevelGroupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
            Node2 groupNode = iterator.node();
            NodeList2 innerNodes = collisionIndex.getChildren(groupNode);
            groups[i++] = new GroupState(graph, groupNode, innerNodes, collisionIndex, representativeVertexMap, ids);
            nodeRepresentatives.put(groupNode, groupNode);
            if (!test) {
                return;
            }
            for (NodeIterator np = innerNodes.iterator4(); np.hasNext(); np.advance()) {
                Node2 node = np.node();
                nodeRepresentatives.put(node, groupNode);
                if (!test) {
                    break;
                }
            }
            if (!test) {
                break;
            }
        }
        collisionIndex.dispose();
    }

    /**
     * Walks the group hierarchy breadth first from the root's children: tabular group nodes are
     * collected, other group nodes are expanded, and ordinary nodes are dropped. With no
     * tabular-group reader, an empty list is returned.
     */
    static final NodeList2 collectGroupNodes(Graph graph) {
        NodeList2 groups = new NodeList2();
        boolean test = LayoutFlags.traceFlag();
        Reader tabularGroups = graph.getReader(Anchor.tabularGroupsKey);
        if (tabularGroups == null) {
            return groups;
        }
        // The index is created only for this walk and disposed before returning.
        CollisionIndex collisionIndex = new CollisionIndex(graph);
        NodeList2 nodes = collisionIndex.getChildren(collisionIndex.getRoot());
        while (!nodes.isEmpty()) {
            Node2 current = (Node2) nodes.pollFirst();
            if (!test) {
                break;
            }
            if (collisionIndex.isGroupNode(current)) {
                if (tabularGroups.readBoolean(current)) {
                    groups.add(current);
                    if (!test) {
                        nodes.addAll(collisionIndex.getChildren(current));
                    }
                } else {
                    nodes.addAll(collisionIndex.getChildren(current));
                }
            }
        }
        collisionIndex.dispose();
        return groups;
    }

    /**
     * Gives the sorter a list of keys for all nodes plus a map from each group key and member key
     * to the key of the group's replacement. For a group G with members A and B and replacement A,
     * it maps G to A and B to A, while A is skipped because it equals its controller.
     */
    private void computeGroupOrder() {
        boolean test = LayoutFlags.debugFlag();
        portMap = TabularGroupSorter.create(graph);
        // When the sorter provides no data, groupOrder stays unset and only the fields are left as
        // they were.
        if (portMap == null) {
            return;
        }
        Reader ids = graph.getReader(FilterMode.nodeIdKey);
        List nodeList = new ArrayList();
        for (NodeIterator iterator = graph.nodeIterator(); iterator.hasNext(); iterator.advance()) {
            nodeList.add(getNodeKey(iterator.node(), ids));
            if (test) {
                break;
            }
        }

        HashMap group2controller = new HashMap();
        for (int i = 0; i < groups.length; i++) {
            GroupState groupState = groups[i];
            Object controller = getNodeKey(groupState.replacement, ids);
            group2controller.put(getNodeKey(groupState.node, ids), controller);
            if (test) {
                return;
            }
            for (NodeIterator iterator = groupState.groupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
                Object child = getNodeKey(iterator.node(), ids);
                if (!child.equals(controller)) {
                    group2controller.put(child, controller);
                }
                if (test) {
                    break;
                }
            }
            if (test) {
                break;
            }
        }
        groupOrder = TabularGroupSorter.sortNodes((ArrayList) nodeList, portMap, group2controller);
    }

    /**
     * Hands the sorting data and the computed order back to the sorter after layout.
     */
    private void applySortOrder() {
        TabularGroupSorter.restore(portMap, groupOrder);
    }

    /**
     * Keeps the original rank reader in the field and gives each replacement the rank of its group
     * node. For example, with group G at rank 2 and replacement A, A reads 2 and every other node
     * reads its original rank.
     */
    private void installGroupRanks() {
        boolean test = LayoutFlags.debugFlag();
        groupRanks = graph.getReader(Optimizer.RANK_KEY);
        if (groupRanks == null) {
            return;
        }
        // This local map shares its name with the field, so the original reader is reached through
        // this.groupRanks below.
        NodeMap groupRanks = Factory.createSourceReadable();
        for (int i = 0; i < groups.length; i++) {
            GroupState groupState = groups[i];
            int rank = this.groupRanks.readInt(groupState.node);
            groupRanks.put(groupState.replacement, rank);
            if (test) {
                return;
            }
            if (test) {
                break;
            }
        }
        graph.setReader(Optimizer.RANK_KEY, new LayerRankComparator(this, groupRanks));
    }

    /**
     * Puts back only a reader that installGroupRanks actually captured.
     */
    private void restoreGroupRanks() {
        if (groupRanks != null) {
            graph.setReader(Optimizer.RANK_KEY, groupRanks);
        }
    }

    /**
     * Restores the original ends of the rewired edges and adds the group members to the
     * branch of their replacement node.
     */
    void updateGroupPorts(EdgeSection section, Lookup viewState) {
        // Undoes applyGroupPositions: hidden members and edges come back first, because the edge
        // ends can only be moved back onto nodes that are in the graph again.
        boolean test = LayoutFlags.debugFlag();
        if (groups == null) {
            return;
        }
        layoutContext.begin();
        pathHelper.unhideAll();
        // Members flagged in this reader are not added to the branch, which matches
        // findReplacement, since it never chooses them either.
        Reader groupKeys = graph.getReader(GroupingDataKeys.GROUP_KEY);
        for (int i = 0; i < groups.length; i++) {
            GroupState groupState = groups[i];
            // The branch is the layer that the layering assigned to the replacement, so all
            // members end up in the same layer as their replacement.
            Branch branch = section.getNode(viewState.stateOf(groupState.replacement).getIndex());
            groupState.moveEdgeEnds(sourceMapping, targetMapping);
            if (test) {
                return;
            }
            /* Add the other members, except group nodes, to the branch of the replacement node. */
            for (NodeIterator iterator = groupState.groupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
                Node2 member = iterator.node();
                if (test) {
                    break;
                }
                if (member != groupState.replacement && (groupKeys == null || !groupKeys.readBoolean(member))) {
                    branch.addNode(member);
                }
            }
            if (test) {
                break;
            }
        }
        // The routing state is closed and then begun and finished again on the section after the
        // members have been added, and only after that are the ranks and sort order restored.
        layoutContext.end();
        layoutContext.begin(section);
        layoutContext.finish(section);
        restoreGroupRanks();
        applySortOrder();
    }

    /**
     * The resolver is created once, on the first call, and then collects the movable configuration
     * on each call.
     */
    void configureStyle(ContextConfig config) {
        if (edgeReroutes == null) edgeReroutes = new OverlapResolver(graph, this, new CollisionIndex(graph));
        edgeReroutes.addMovable(config);
    }

    void updateIncrementalLayout(Lookup lookup, long deltaMS) {
        if (!hasGroups() || edgeReroutes == null) return;

        // Resolves only when at least 50 ms are reported and no stop was requested; for example, a
        // delta of 30 skips this step.
        if (deltaMS >= 50 && !CachedState.of(graph).isStopRequested()) {
            edgeReroutes.resolve(lookup);
        }
    }

    /**
     * Edge maps are disposed through the graph before graph itself is cleared, and none of the
     * other methods can be used afterwards.
     */
    void dispose() {
        graph.removeReader(DP_KEY);
        layoutContext = null;
        nodeRepresentatives = null;
        groups = null;
        pathHelper = null;
        groupRanks = null;
        graph.disposeEdgeMap(sourceMapping);
        graph.disposeEdgeMap(targetMapping);
        sourceMapping = null;
        targetMapping = null;
        graph = null;
    }

    /**
     * Must be called before initializeGroups, which calls begin and end on this context.
     */
    void setContext(RoutingState context) {
        layoutContext = context;
    }

    /**
     * For each represented node in the branch placement, the route of its resolved group node is
     * added to the label bounds.
     */
    void fillGroupLabelBounds(LabelBounds lb, Branch branch, Lookup info) {
        boolean trace = LayoutFlags.traceFlag();
        if (!hasGroups()) return;

        ListNode cursor = branch.getPlacement().head();
        while (cursor != null) {
            Node2 node = (Node2)cursor.getValue();
            NodeInfo2 nodeInfo = info.stateOf(node);
            if (isEdgeRepresentedByGroup(node, nodeInfo)) {
                lb.include(layoutContext.getRouteOf(getRepresentativeFor(node, nodeInfo)));
            }
            cursor = cursor.getPrev();
            if (!trace) break;
        }
    }

    /**
     * Returns the instance registered at the given graph, or null if there is none.
     */
    static final TabularGroupSupport findTabularGroupSupport(app.graph2.Graph graph) {
        // The stored reader returns this instance for any key, so passing the graph is enough.
        Reader dp = graph.getReader(DP_KEY);
        if (dp != null) {
            return (TabularGroupSupport) dp.read(graph);
        }
        return null;
    }

    /**
     * Records edits made to the replacement graph view so that applyReplacements can undo them:
     * replacedNodes holds the override values that were cleared, nodesToRemove the nodes that were
     * copied in, edgesToAdd the edges that were removed, and edgesToRemove the edges that were
     * created.
     */
    static class ReplacementPlan {
        boolean requiresReset;
        HashMap replacedNodes = new HashMap();
        NodeList2 nodesToRemove = new NodeList2();
        ElementSet edgesToAdd = new ElementSet();
        ElementSet edgesToRemove = new ElementSet();

        /**
         * True when nothing was recorded, so applyReplacements has no edits to undo.
         */
        public boolean isNoop() {
            return replacedNodes.isEmpty() && nodesToRemove.isEmpty() && edgesToAdd.isEmpty()
                    && edgesToRemove.isEmpty();
        }
    }

    /**
     * For each top-level tabular group with a child comparer, sorts its children, optionally marks
     * them for the marker, removes view edges between children of the same group and then chains
     * the children in sorted order inside the replacement view. Every change is recorded in the
     * returned plan.
     */
    ReplacementPlan computeReplacements(LayoutConstants.Marker v, RenderNode renderNode) {
        ReplacementPlan plan = new ReplacementPlan();
        Reader comps = graph.getReader(Anchor.tabularGroupChildComparerKey);
        boolean trace = LayoutFlags.traceFlag();
        Reader tabularGroups = graph.getReader(Anchor.tabularGroupsKey);
        if (comps == null || tabularGroups == null) return plan;

        NodeList2 topLevelGroupNodes = collectGroupNodes(graph);
        if (topLevelGroupNodes.isEmpty()) return plan;

        Reader ids = graph.getReader(FilterMode.nodeIdKey);
        app.graph2.Graph replacements = Graph2Views.find(graph);
        if (replacements == null) {
            replacements = Graph2Views.create(graph);
            // A freshly created view needs no undo of single edits, so the plan only asks for a
            // reset.
            plan.requiresReset = true;
        }

        // Maps node keys to the nodes of the replacement view.
        Map replacedNodes = (Map) replacements.getReader(SequenceConstraintKeys.ID2NODE_DP_KEY).read(graph);
        // Maps each view node back to its graph node, so that the ends of view edges can be tested
        // for membership in a group.
        GraphSnapshot originalNodeMapping = new GraphSnapshot(graph.nodeCount());
        for (NodeIterator np = graph.nodeIterator(); np.hasNext(); np.advance()) {
            Node2 node = np.node();
            Node2 replaced = (Node2) replacedNodes.get(getNodeKey(node, ids));
            if (replaced != null) {
                originalNodeMapping.put(replaced, node);
            }
            if (!trace) {
                break;
            }
        }
        NodeMap overrideMap = (NodeMap) replacements.getReader(SequenceConstraintKeys.HEAD_TAIL_DP_KEY);
        CollisionIndex collisionIndex = new CollisionIndex(graph);
        // The work list is the collected list itself, and polling consumes it.
        NodeList2 nodes = topLevelGroupNodes;
        while (!nodes.isEmpty()) {
            Node2 groupNode = (Node2) nodes.pollFirst();
            Object comp = comps.read(groupNode);
            NodeList2 groupNodes = collisionIndex.getChildren(groupNode);
            for (NodeIterator iterator = groupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
                Node2 innerGroup = iterator.node();
                if (collisionIndex.isGroupNode(innerGroup)) {
                    // Nested group nodes are taken off the work list, so a group already covered
                    // by its parent is not processed again as its own entry.
                    nodes.remove(innerGroup);
                }
                if (!trace) {
                    break;
                }
            }
            // Groups without a comparer are not reordered.
            if (comp == null) {
                if (trace) {
                    continue;
                }
                break;
            }
            // This sort order decides which children are linked in the chain built below.
            groupNodes.sort((Comparator) comp);
            if (v != null) {
                // The first unmarked non-group child stays unmarked; every other unmarked child is
                // marked, with group children first set to VISITED and prepared, and then every
                // edge of every child is marked PENDING.
                Node2 turnAround = null;
                // Mark the unmarked children, preparing the movable ones, and all edges of the group's nodes.
                for (NodeIterator iterator = groupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
                    Node2 sub = iterator.node();
                    if (v.getMark(sub) == null && !collisionIndex.isGroupNode(sub)) {
                        turnAround = sub;
                        break;
                    }
                }
                for (NodeIterator iterator = groupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
                    Node2 sub = iterator.node();
                    if (turnAround != sub && v.getMark(sub) == null) {
                        if (collisionIndex.isGroupNode(sub)) {
                            v.setMark(sub, LayoutConstants.MarkState.VISITED);
                            renderNode.prepare(sub, graph, collisionIndex, v);
                            if (!trace) {
                                v.setMark(sub, LayoutConstants.MarkState.PENDING);
                            }
                        } else {
                            v.setMark(sub, LayoutConstants.MarkState.PENDING);
                        }
                    }
                    if (!trace) {
                        break;
                    }
                }
                NodeIterator nodeIterator = collisionIndex.getChildren(groupNode).iterator4();
                for (; nodeIterator.hasNext(); nodeIterator.advance()) {
                    for (EdgeIterator edgeIterator = nodeIterator.node().edges(); edgeIterator.hasNext(); edgeIterator.advance()) {
                        Edge e = edgeIterator.edge();
                        v.setMark(e, LayoutConstants.MarkState.PENDING);
                        if (!trace) {
                            break;
                        }
                    }
                    if (!trace) {
                        break;
                    }
                }
            }

            // Runs only when the view has an id mapping to consult.
            if (replacedNodes.size() > 0) {
                // Remove the edges between the replacements of the group's children.
                NodeSet nestedNodes = null;
                for (NodeIterator iterator = groupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
                    Object cid = getNodeKey(iterator.node(), ids);
                    if (replacedNodes.containsKey(cid)) {
                        // The old override value is kept in the plan before being cleared, so
                        // applyReplacements can put it back.
                        plan.replacedNodes.put(replacedNodes.get(cid), overrideMap.get(replacedNodes.get(cid)));
                        overrideMap.put(replacedNodes.get(cid), null);
                        if (nestedNodes == null) {
                            // Built once per group, the first time a child has a view counterpart.
                            nestedNodes = new NodeSet(groupNodes);
                        }
                        Node2 replacement = (Node2) replacedNodes.get(cid);
                        // A key can be present with a null value; a copy is then created and
                        // recorded so that it is removed later.
                        if (replacement == null) {
                            replacement = Graph2Views.copyNode(replacements, cid, replacedNodes, null);
                            plan.nodesToRemove.add(replacement);
                        }
                        // Remove edges whose other end is a child of the same group.
                        for (EdgeIterator edgeIterator = new ElementSet(replacement.edges()).newIterator(); edgeIterator.hasNext(); edgeIterator.advance()) {
                            Edge edge = edgeIterator.edge();
                            // Edges that join two children of the same group are removed and kept
                            // in edgesToAdd, so that only the sorted chain links the children.
                            if (nestedNodes.contains(originalNodeMapping.get(edge.otherEnd(replacement)))) {
                                plan.edgesToAdd.add(edge);
                                replacements.removeEdge(edge);
                            }
                            if (!trace) {
                                break;
                            }
                        }
                    }
                    if (!trace) {
                        break;
                    }
                }
            }
            // Connect the replacements of consecutive children in sorted order.
            Node2 lastNode = null;
            // For sorted children c1, c2 and c3, this creates the edges c1 to c2 and c2 to c3
            // unless they already exist, copying any missing view nodes; created edges and nodes
            // are recorded for removal.
            for (NodeIterator iterator = groupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
                Node2 node = iterator.node();
                if (lastNode != null) {
                    Object cid1 = getNodeKey(lastNode, ids);
                    Object cid2 = getNodeKey(node, ids);
                    Node2 replacement1 = (Node2) replacedNodes.get(cid1);
                    Node2 replacement2 = (Node2) replacedNodes.get(cid2);
                    if (replacement1 == null) {
                        replacement1 = Graph2Views.copyNode(replacements, cid1, replacedNodes, null);
                        plan.nodesToRemove.add(replacement1);
                    }
                    if (replacement2 == null) {
                        replacement2 = Graph2Views.copyNode(replacements, cid2, replacedNodes, null);
                        plan.nodesToRemove.add(replacement2);
                    }
                    if (!replacements.containsEdge(replacement1, replacement2)) {
                        Edge edge = replacements.createEdge(replacement1, replacement2);
                        plan.edgesToRemove.add(edge);
                    }
                }
                lastNode = node;
                if (!trace) {
                    break;
                }
            }

            if (!trace) {
                break;
            }
        }
        collisionIndex.dispose();
        return plan;
    }

    /**
     * Undoes a plan from computeReplacements in a fixed order: overrides are restored, created
     * edges are removed, removed edges are reinserted, and copied nodes are removed last.
     */
    void applyReplacements(ReplacementPlan plan) {
        boolean trace = LayoutFlags.traceFlag();

        // A view created during planning is not edited back; this reader is removed instead.
        if (plan.requiresReset) {
            graph.removeReader(EmptyHolder.EMPTY_LIST);
            return;
        }

        app.graph2.Graph replacement = Graph2Views.find(graph);
        if (plan.isNoop() || replacement == null) return;

        NodeMap replacedNodes = (NodeMap) replacement.getReader(SequenceConstraintKeys.HEAD_TAIL_DP_KEY);
        for (Map.Entry entry : (Set<Map.Entry>) plan.replacedNodes.entrySet()) {
            replacedNodes.put((Node2) entry.getKey(), entry.getValue());
            if (!trace) {
                break;
            }
        }
        for (EdgeIterator edgeIterator = plan.edgesToRemove.newIterator(); edgeIterator.hasNext(); edgeIterator.advance()) {
            replacement.removeEdge(edgeIterator.edge());
            if (!trace) {
                break;
            }
        }
        for (EdgeIterator edgeIterator = plan.edgesToAdd.newIterator(); edgeIterator.hasNext(); edgeIterator.advance()) {
            replacement.reinsertEdge(edgeIterator.edge());
            if (!trace) {
                break;
            }
        }
        for (NodeIterator nodeIterator = plan.nodesToRemove.iterator4(); nodeIterator.hasNext(); nodeIterator.advance()) {
            replacement.removeNode(nodeIterator.node());
            if (!trace) {
                break;
            }
        }
    }

    /**
     * Key under which initializeGroups registers the instance and from which
     * findTabularGroupSupport reads it back.
     */
    private static final Object DP_KEY = "y.layout.hierarchic.incremental.TabularGroupSupport.INSTANCE_DPKEY";

    /**
     * Holds one top-level tabular group: the group node, its members, and the member chosen to
     * stand in for the group during layering.
     */
    static class GroupState  {

        final Graph graph;
        /**
         * The primary group node.
         */
        final Node2 node;

        /**
         * The node that represents the node group as a mirror or substitute for it.
         */
        final Node2 replacement;

        /**
         * All nodes that are represented by {@code node} and are part of the subtree below.
         */
        final NodeList2 groupNodes;
        /**
         * Set over the same members, used for the fast membership tests in rewireEdges.
         */
        final NodeSet groupNodeSet;


        /**
         * The replacement is chosen last, because findReplacement reads groupNodes and graph.
         */
        GroupState(Graph graph, Node2 node, NodeList2 groupNodes, CollisionIndex cvc, NodeMap nodeMap,
                   Reader idResolver) {
            this.graph = graph;
            this.node = node;
            this.groupNodes = groupNodes;
            this.groupNodeSet = new NodeSet(groupNodes);
            this.replacement = findReplacement(cvc, nodeMap, idResolver);
        }

        /**
         * Returns the first member not flagged in GROUP_KEY that is a direct child of the group,
         * or simply the first unflagged member when nodeMap is null. Otherwise the first deeper
         * unflagged member is used and is recorded in nodeMap with the group's id, or with the
         * group node when it has no id. If every member is flagged, an IllegalStateException is
         * thrown.
         */
        private Node2 findReplacement(CollisionIndex cvc, NodeMap nodeMap, Reader ids) {
            Reader representatives = graph.getReader(GroupingDataKeys.GROUP_KEY);
            boolean test = LayoutFlags.traceFlag();
            Node2 otherMember = null;
            for (NodeIterator iterator = groupNodes.iterator4(); iterator.hasNext(); iterator.advance()) {
                Node2 n = iterator.node();
                if (!test) {
                    break;
                }
                if (representatives == null || !representatives.readBoolean(n)) {
                    Node2 nodeA = cvc.getParent(n);
                    if (node == nodeA || nodeMap == null) {
                            return n;
                    } else if (otherMember == null) {
                        otherMember = n;
                    }
                }
            }
            if (otherMember == null) {
                throw new IllegalStateException("Found no replacement node for tabular group.");
            }

            nodeMap.put(otherMember, ids == null || ids.read(node) == null ? node : ids.read(node));
            return otherMember;
        }

        /**
         * For every member except the replacement, edges inside the group are hidden and every
         * other edge has its end at that member moved onto the replacement, with the original end
         * recorded; the member itself is then hidden. For example, edge X to B with replacement A
         * records B as the target and becomes X to A.
         */
        final void rewireEdges(NodeGroup pathHelper, EdgeMap edgesWithNewSource, EdgeMap edgesWithNewTarget) {
            boolean test = LayoutFlags.debugFlag();

            NodeIterator nodeIterator = groupNodes.iterator4();
            while (nodeIterator.hasNext()) {
                Node2 other = nodeIterator.node();
                if (other != replacement) {
                    // Iterates over a copy, because changeEdge and hide alter the member's edge
                    // list.
                    ElementSet edges = new ElementSet(other.edges());
                    EdgeIterator edgeIterator = edges.newIterator();
                    while (edgeIterator.hasNext()) {
                        Edge edge = edgeIterator.edge();
                        if (groupNodeSet.contains(edge.getSource()) && groupNodeSet.contains(edge.getTarget())) {
                            // An inner edge is seen once from each of its ends, so it is hidden
                            // only while it is still in the graph.
                            if (graph.contains(edge)) {
                                pathHelper.hide(edge);
                            }
                        } else {
                            // Connect the end at this member to the replacement node, remembering the original end.
                            Node2 source;
                            Node2 target;
                            if (edge.getSource() == other) {
                                edgesWithNewSource.put(edge, edge.getSource());
                                source = replacement;
                                target = edge.getTarget();
                            } else {
                                source = edge.getSource();
                                edgesWithNewTarget.put(edge, edge.getTarget());
                                target = replacement;
                            }
                            graph.changeEdge(edge, source, target);
                        }
                        edgeIterator.advance();
                        if (test) {
                            break;
                        }
                    }
                    pathHelper.hide(other);
                }
                nodeIterator.advance();
                if (test) {
                    break;
                }
            }
        }

        /**
         * Falls back to the current source when the edge's source was never moved.
         */
        private Node2 getSourceNode(Edge edge, EdgeMap edgesWithNewSource) {
            Node2 source = (Node2) edgesWithNewSource.get(edge);
            return source == null ? edge.getSource() : source;
        }

        /**
         * Falls back to the current target when the edge's target was never moved.
         */
        private Node2 getTargetNode(Edge edge, EdgeMap edgesWithNewTarget) {
            Node2 target = (Node2) edgesWithNewTarget.get(edge);
            return target == null ? edge.getTarget() : target;
        }

        /**
         * Calls changeEdge only when at least one end actually differs.
         */
        private void replaceEdgeEnds(Edge edge, Node2 source, Node2 target) {
            if (source != edge.getSource() || target != edge.getTarget()) {
                graph.changeEdge(edge, source, target);
            }
        }

        /**
         * Visits a copy of the replacement's edges and moves the recorded ends back; edges with no
         * record in either map keep their ends.
         */
        final void moveEdgeEnds(EdgeMap edgesWithNewSource, EdgeMap edgesWithNewTarget) {
            boolean test = LayoutFlags.debugFlag();

            ElementSet edges = new ElementSet(replacement.edges());
            EdgeIterator edgeIterator = edges.newIterator();
            while (edgeIterator.hasNext()) {
                Edge edge = edgeIterator.edge();
                replaceEdgeEnds(edge, getSourceNode(edge, edgesWithNewSource), getTargetNode(edge, edgesWithNewTarget));
                edgeIterator.advance();
                if (test) {
                    break;
                }
            }
        }
    }

    /**
     * Answers with the mapped connector when the map has a non-null entry, and otherwise delegates
     * to the reader it wraps.
     */
    private static final class NodeReplacementMapping extends DefaultReader {
        private final NodeMap nodeMap;
        private final Reader reader;

        public NodeReplacementMapping(NodeMap nodeMap, Reader reader) {
            this.nodeMap = nodeMap;
            this.reader = reader;
        }

        @Override
        public Object read(Object x) {
            Connector tg = (Connector) nodeMap.get(x);
            return tg == null ? reader.read(x) : tg;
        }
    }

    /**
     * Answers with the rank stored for a replacement, and otherwise reads the owner's groupRanks
     * field on each call, so it relies on that field still holding the original reader.
     */
    private static final class LayerRankComparator extends DefaultReader {

        private final TabularGroupSupport owner;
        private final NodeMap ranks;

        public LayerRankComparator(TabularGroupSupport owner, NodeMap ranks) {
            this.owner = owner;
            this.ranks = ranks;
        }

        @Override
        public int readInt(Object x) {
            // Only replacements have entries, so a null entry means the node keeps its original
            // rank.
            if (ranks.get(x) != null) return ranks.readInt(x);
            return owner.groupRanks.readInt(x);
        }
    }
}
