/*
 * Wraps another router and merges interchangeable nodes of an edge section into groups, so the
 * delegate routes one representative per group. Before delegation, each layer's placement is
 * scanned and eligible nodes sharing a GroupKey are collapsed: the first stays, and later ones are
 * removed from the branch and, with their edges, from the graph. Nodes matching the graph's
 * crossing rule are never grouped. After the delegate has routed, each layer's placement is
 * copied, eligible nodes are moved next to a node they can merge with, the group members are
 * inserted after them, and the routing state is run again.
 */
package layout.routing;

import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;
import app.layout.FilterMode;
import app.layout.Graph;

import java.util.HashMap;
import java.util.HashSet;

class GroupMerger implements Router {

    private final Router delegate;
    /**
     * Set from the constructor's alwaysUseExtractors flag; when true, a node is eligible only if
     * the READER_KEY reader reads true for it.
     */
    private final boolean strictMode;

    public GroupMerger(Router delegate, boolean alwaysUseExtractors) {
        this.delegate = delegate;
        this.strictMode = alwaysUseExtractors;
    }

    @Override
    public void routeEdge(Graph graph, final EdgeSection section, Lookup lookup, GraphEditor editor) {
        // May be null; every use of the crossing rule checks for null first.
        final CrossingRule crossingRule = (CrossingRule) graph.getReader(LayoutConstants.CROSSING_RULE_KEY).read(graph);

        final RoutingState routingState = (RoutingState) graph.getReader(LayoutConstants.ROUTING_STATE_KEY).read(graph);
        final boolean altMode = LayoutFlags.isAltMode();
        final TabularGroupSupport groupSupport = TabularGroupSupport.findTabularGroupSupport((app.graph2.Graph) graph);
        final Reader nodeWeightExtractor = graph.getReader(LayoutConstants.READER_KEY);
        final Reader groupExtractor = graph.getReader(FilterMode.nodeTypeKey);

        // Shared by both passes: the first pass removes grouped nodes and their edges through it,
        // and relinkGroup calls it again for each reinserted member.
        final NodeGroup nodeGroup = new NodeGroup(graph);
        // Maps each key to its members in scan order; the first member is the one left in the
        // placement.
        final HashMap<GroupKey, NodeList2> groups = new HashMap<GroupKey, NodeList2>();

        // Created only when some eligible node matches the crossing rule; null means none did.
        HashSet<Node2> crossingRuleEdges = null;

        // Stays false when no layer holds an eligible node; the section then goes to the delegate
        // untouched and the second pass is skipped.
        boolean handledAny = false;

        for (int declaredLayer = 0; declaredLayer < section.getLayerIndex(); ++declaredLayer) {
            final Branch treeNode = section.getNode(declaredLayer);
            final NodeList2 placement = treeNode.getPlacement();

            // the alternative mode stops before any grouping takes place
            if (altMode) return;

            for (ListNode listNode = placement.head(); listNode != null; listNode = listNode.getPrev()) {
                final Node2 child = (Node2) listNode.getValue();
                final NodeInfo2 info = lookup.stateOf(child);
                final boolean eligible = isEligible(child, info, groupSupport, nodeWeightExtractor);

                if (eligible) {
                    // Nodes matching the crossing rule are recorded but neither grouped nor
                    // removed; they still count as handled.
                    if (matchesCustomRule(graph, child, crossingRule)) {
                        if (crossingRuleEdges == null) crossingRuleEdges = new HashSet<Node2>();

                        crossingRuleEdges.add(child);
                    } else {
                        final GroupKey groupKey = makeGroupKey(declaredLayer, child, info, groupExtractor);
                        // Example: eligible nodes A, B, C in one layer with equal source edge,
                        // extractor value and row info share a key; A opens the group and stays,
                        // while B and C join it and leave the branch and graph until the second
                        // pass.
                        if (groups.containsKey(groupKey)) {
                            groups.get(groupKey).add(child);
                            treeNode.removeNode(child);
                            nodeGroup.removeNodeAndEdges(child);
                        } else {
                            final NodeList2 newGroup = new NodeList2();
                            newGroup.add(child);
                            groups.put(groupKey, newGroup);
                        }
                    }

                    handledAny = true;
                }
            }
        }

        // The begin and finish pair runs before the delegate only when the first pass touched a
        // node, and again at the end.
        if (handledAny) {
            routingState.begin(section);
            routingState.finish(section);
        }

        delegate.routeEdge(graph, section, lookup, editor);

        if (!handledAny) return;

        // For each eligible node, move it next to a node it can be merged with and
        // insert the other members of its group right after it
        for (int declaredLayer = 0; declaredLayer < section.getLayerIndex(); ++declaredLayer) {
            final Branch treeNode = section.getNode(declaredLayer);
            // Works on a copy of the branch's placement, which is handed back through addBlock
            // once the layer is reordered.
            final NodeList2 placement = new NodeList2(treeNode.getPlacement());

            for (ListNode listNode = placement.head(); listNode != null; listNode = listNode.getPrev()) {
                final Node2 node = (Node2) listNode.getValue();
                final NodeInfo2 leftInfo = lookup.stateOf(node);

                if (isEligible(node, leftInfo, groupSupport, nodeWeightExtractor)) {
                    // Scans forward for the first entry that canMerge accepts or that holds a null
                    // value; with no such entry the node moves to the front of the copy, and if
                    // the entry is not already the next one the node is relinked after it.
                    ListNode dst = listNode.getNext();
                    ListNode anchor = listNode;

                    if (dst != null) {
                        Node2 target = (Node2) dst.getValue();

                        while (dst != null) {
                            if (target == null || canMerge(listNode, dst, graph, lookup, crossingRule)) {
                                break;
                            }

                            dst = dst.getNext();
                            target = dst != null ? (Node2) dst.getValue() : null;
                        }

                        if (dst == null) {
                            final ListNode src = listNode;
                            // The cursor moves to the old successor before unlinking, so the
                            // loop's next step starts from the node's former neighbour and not its
                            // new position.
                            listNode = listNode.getNext();
                            placement.unlink(src);
                            placement.linkFirst(src);
                            anchor = src;
                        } else if (dst != listNode.getNext()) {
                            final ListNode src = listNode;
                            listNode = listNode.getNext();
                            placement.unlink(src);
                            placement.linkAfter(src, dst);
                            anchor = src;
                        }
                    }

                    // Crossing-rule nodes were never put into a group, so only other nodes get
                    // their members relinked; the key is rebuilt from the same four inputs as in
                    // the first pass.
                    if (crossingRuleEdges == null || !crossingRuleEdges.contains(node)) {
                        final NodeList2 group = groups.get(makeGroupKey(declaredLayer, node, leftInfo, groupExtractor));
                        relinkGroup(treeNode, placement, anchor, group, nodeGroup);
                    }
                }
            }

            treeNode.addBlock(placement);
        }

        routingState.begin(section);
        routingState.finish(section);
    }

    /**
     * All five checks must hold; placement codes are compared after narrowing to byte, so only
     * their low eight bits count.
     */
    private boolean isEligible(Node2 vertex, NodeInfo2 vertexInfo, TabularGroupSupport groupSupport, Reader nodeWeightExtractor) {
        return vertex.getTotalSize() == 0 &&
                vertexInfo.getWeight() == 0 &&
                (byte) vertexInfo.getPlacement().code() == (byte) LayoutFlags.NORMAL.code() &&
                    passesFilter(vertex, vertexInfo, groupSupport) &&
                    matchesExtractor(nodeWeightExtractor, vertex);
    }

    private static boolean passesFilter(Node2 vertex, NodeInfo2 vertexInfo, TabularGroupSupport groupSupport) {
        // With no tabular group support every node passes.
        return groupSupport == null || !groupSupport.isEdgeRepresentedByGroup(vertex, vertexInfo);
    }

    private boolean matchesExtractor(Reader nodeWeightExtractor, Node2 vertex) {
        // Outside strict mode, or with no reader, this check never excludes a node.
        return !strictMode || nodeWeightExtractor == null || nodeWeightExtractor.readBoolean(vertex);
    }

    /**
     * Two nodes share a key only if layer index, source edge, extractor value and row info are all
     * equal; with no reader the value is null on both sides.
     */
    private static GroupKey makeGroupKey(int layerIndex, Node2 vertex, NodeInfo2 vertexInfo, Reader weightExtractor) {
        final Object weight = weightExtractor != null ? weightExtractor.read(vertex) : null;
        return new GroupKey(layerIndex, vertexInfo.getSourceEdge(), weight, vertexInfo.getRowInfo());
    }

    /**
     * Inserts each member after the previous insertion, starting at the anchor, so members keep
     * their group order; a member equal to the current tail is skipped. Example: group [A, B, C]
     * with anchor holding A gives A, B, C. In alt mode only the first member is looked at.
     */
    private static void relinkGroup(final Branch treeNode, final NodeList2 placement, ListNode listNode, NodeList2 group, final NodeGroup nodeGroup) {
        final boolean altMode = LayoutFlags.isAltMode();
        ListNode tail;

        // Null means no node in the first pass produced this key.
        if (group == null) return;

        tail = listNode;
        final NodeIterator groupItr = group.iterator4();
        while (groupItr.hasMore()) {
            final Node2 groupNode = groupItr.current2();
            if (!groupNode.equals(tail.getValue())) {
                tail = placement.insertAfter(groupNode, tail);
                treeNode.addNode(groupNode);
                nodeGroup.removeNode(groupNode, true);
            }

            groupItr.advance();

            if (altMode) break;
        }
    }

    private static boolean matchesCustomRule(Graph graph, Node2 node, CrossingRule crossingRule) {
        return crossingRule != null && crossingRule.matches(graph, node);
    }

    /**
     * True stops the forward scan in routeEdge at this target; each early return below is one
     * independent reason to stop.
     */
    private static boolean canMerge(ListNode src, ListNode dst, Graph graph, Lookup lookup, CrossingRule crossingRule) {
        final Node2 source = (Node2) src.getValue();
        final boolean standardMode = LayoutFlags.isStandardMode();
        final Node2 target = (Node2) dst.getValue();

        final NodeInfo2 sourceInfo = lookup.stateOf(source);
        final NodeInfo2 targetInfo = lookup.stateOf(target);

        final Node2 sourceEdgeGroup = sourceInfo.getSourceEdge();
        final Node2 targetEdgeGroup = targetInfo.getSourceEdge();
        // Different source edges stop the scan unless sameGroup finds the source's edge group at
        // or above the target's.
        if (sourceEdgeGroup != targetEdgeGroup && !sameGroup(sourceEdgeGroup, targetEdgeGroup, lookup))
            return true;

        if ((byte) targetInfo.getPlacement().code() == (byte) LayoutFlags.GROUP_BEGIN.code() &&
                sourceEdgeGroup == targetEdgeGroup) return true;

        final LayoutNode sourceNodeGroup = sourceInfo.getRowInfo();
        final LayoutNode targetNodeGroup = targetInfo.getRowInfo();
        if (sourceNodeGroup != null && targetNodeGroup != null) {
            // A positive compareTo means the source's row sorts after the target's; a null row on
            // either side skips this test.
            if (sourceNodeGroup.compareTo(targetNodeGroup) > 0) return true;
        }

        if (crossingRule != null && crossingRule.isViolated(graph, target, source)) return true;

        // When the target closes a group, the entries after it are checked recursively until a
        // group begin with the same source edge; any accepted entry makes this call true.
        if ((byte) targetInfo.getPlacement().code() == (byte) LayoutFlags.GROUP_END.code()) {
            ListNode node = dst.getNext();
            NodeInfo2 info = targetInfo;

            while (node != null) {
                // The first round reads the target's own info, and later rounds read the info of
                // the entry at node.
                final byte placementCode = (byte) info.getPlacement().code();

                // Outside standard mode the answer is just the low bit of the target's placement
                // code.
                if (!standardMode) return (placementCode & 1) != 0;

                if (placementCode == (byte) LayoutFlags.GROUP_BEGIN.code() &&
                        info.getSourceEdge() == targetInfo.getSourceEdge()) break;

                if (canMerge(src, node, graph, lookup, crossingRule)) return true;

                node = node.getNext();
                if (node != null) {
                    info = lookup.stateOf((Node2) node.getValue());

                    if (!standardMode) break;
                }
            }
        }

        return false;
    }

    /**
     * Follows source-edge links upward from the target's edge group until it reaches the source's
     * or null. Example: target group T whose source edge is P, and P's is S, matches source S.
     * Outside standard mode only direct equality counts.
     */
    private static boolean sameGroup(Node2 sourceEdgeGroup, Node2 targetEdgeGroup, Lookup lookup) {
        final boolean standardMode = LayoutFlags.isStandardMode();
        Node2 parent = targetEdgeGroup;

        while (sourceEdgeGroup != parent) {
            if (!standardMode) break;

            if (parent != null) {
                parent = lookup.stateOf(parent).getSourceEdge();
            } else {
                break;
            }
        }

        return parent == sourceEdgeGroup;
    }

    /**
     * Key of the first pass's group map; equals and hashCode cover the same four fields
     * null-safely, so keys built separately in the two passes find the same list.
     */
    private static class GroupKey {

        private final int index;
        private final LayoutNode order;
        private final Node2 node;
        private final Object value;

        public GroupKey(int index, Node2 groupNode, Object group, LayoutNode order) {
            this.index = index;
            this.node = groupNode;
            this.value = group;
            this.order = order;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final GroupKey groupKey = (GroupKey) o;

            return
                    index == groupKey.index &&
                    (order != null ? order.equals(groupKey.order) : groupKey.order == null) &&
                    (node != null ? node.equals(groupKey.node) : groupKey.node == null) &&
                    (value != null ? value.equals(groupKey.value) : groupKey.value == null);
        }

        @Override
        public int hashCode() {
            int result;

            result = index;
            result = 31 * result + (order != null ? order.hashCode() : 0);
            result = 31 * result + (node != null ? node.hashCode() : 0);
            result = 31 * result + (value != null ? value.hashCode() : 0);

            return result;
        }
    }
}
