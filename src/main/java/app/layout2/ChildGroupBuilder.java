/*
 * Builds sub-layouts around fan-outs of leaf neighbors. collectRows reads the layout type, then
 * collectChains scans every node of the graph with a CollisionIndex. For each qualifying node,
 * buildGroups splits that node's single-edge neighbors into lists keyed by GroupKey. Each list
 * that reaches the size threshold gets its center node appended and becomes a chain, and
 * collectRows wraps each chain in a RadialTreeLayout2, NestedRadialStage or CircularNestedPlacer
 * depending on the layout type. The weightMap field is shared state: collectRows sets it before
 * collectChains runs, and buildGroups reads it to flag edges.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.EdgeIterator;
import app.graph2.Reader;
import app.layout.CollisionIndex;
import app.layout.Graph;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects groups of single-edge neighbors around nodes with enough children and
 * creates a sub-layout for each group.
 */
class ChildGroupBuilder extends LayoutStage {

    /**
     * Edge weight reader used by buildGroups. It is null unless the layout type is
     * SEPARATED_RADIAL, and it is replaced on every collectRows call.
     */
    private Reader weightMap;

    ChildGroupBuilder(Attribute config, NodeMap layoutResultMap) {
        super(config, layoutResultMap);
        // Holds the configured minimum child count. collectChains receives one less than this, so
        // a configured count below 3 makes collectChains throw.
        this.stageIndex = config.getMinChildCount();
    }

    /**
     * Key that groups the neighbors of a node by their value and edge flags
     */
    private static class GroupKey {
        private final Node2 node;         // node the group is built around
        private final Object value;     // neighbor's value
        private final boolean flagged;  // edge has a non-zero weight
        /**
         * True only for flagged edges whose source is the center node, so flagged neighbors are
         * split by edge direction while unflagged ones never are.
         */
        private final boolean root;


        GroupKey(Node2 node, Edge e, Object value, boolean flagged) {
            this.node = node;
            this.value = value;
            this.flagged = flagged;
            this.root = flagged && (e.getSource() == node);

        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupKey groupKey = (GroupKey) o;

            if (flagged != groupKey.flagged) return false;
            if (root != groupKey.root) return false;
            if (!node.equals(groupKey.node)) return false;
            return value.equals(groupKey.value);
        }

        /**
         * Mixes the same four parts that equals compares, using the usual 31 multiplier, so equal
         * keys hash alike as the HashMap in buildGroups requires.
         */
        @Override
        public int hashCode() {
            int result = node.hashCode();
            result = 31 * result + (value != null ? value.hashCode() : 0);
            result = 31 * result + (flagged ? 1 : 0);
            result = 31 * result + (root ? 1 : 0);
            return result;
        }
    }

    @Override
    List<Object> collectRows(Graph g) {
        byte subgroupFlag;
        int[] buf = Guard.getGuard();
        try {

            // Both sides of each layout type comparison are cast to byte, so types are matched on
            // their low byte only.
            subgroupFlag = (byte) config.getLayoutType().getValue();
            boolean isolate = subgroupFlag == (byte) Flags2.SEPARATED_RADIAL.getValue();
            // Must be set before collectChains runs, because buildGroups reads this field while
            // grouping.
            this.weightMap = isolate ? g.getDataProvider(Attribute.WEIGHT) : null;
            // The isolate flag is passed as collectChains' noWeights argument. When it is true,
            // the per-node placement checks are skipped and every group is kept instead of only
            // the largest.
            ArrayList<NodeList2> chains = collectChains(g, this.stageIndex - 1, isolate);


            List<Object> out = new ArrayList<>();
            for (NodeList2 list : chains) {
                BaseLayout sublayout;
                // Separated radial chains get a radial tree layout. RADIAL and RADIAL_NESTED share
                // NestedRadialStage, which tells the two apart itself, and any other type falls
                // back to CircularNestedPlacer.
                if (isolate) {
                    sublayout = new RadialTreeLayout2(list, g, this.config);
                    if (buf == null) break;
                } else if (subgroupFlag == (byte) Flags2.RADIAL.getValue() || subgroupFlag == (byte) Flags2.RADIAL_NESTED.getValue()) {
                    sublayout = new NestedRadialStage(list, g, this.config);
                    if (buf == null) break;
                } else {
                    sublayout = new CircularNestedPlacer(list, g, this.config);
                }


                // One sub-layout per chain, in the order collectChains found them.
                out.add(sublayout);
                if (buf == null) {
                    break;
                }
            }
            return out;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * When the config is disabled, every neighbor gets NO_VALUE, so buildGroups separates
     * neighbors only by edge flag and direction.
     */
    @Override
    protected Object valueOrSentinel(Node2 node) {
        try {
            if (!this.config.isEnabled()) {
                return NO_VALUE;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return super.valueOrSentinel(node);
    }


    /**
     * Finds nodes with sufficient children and forms subgroups
     */
    private ArrayList<NodeList2> collectChains(Graph g, int minChildren, boolean noWeights) {
        int[] buf = Guard.getGuard();
        try {
            if (minChildren < 2) throw new IllegalArgumentException("Minimum child count must be greater than or equal to 2");

            ArrayList<NodeList2> chainsList = new ArrayList<>();
            // The index answers group-membership and parent questions for this loop and for
            // buildGroups, and it is disposed once the scan ends.
            CollisionIndex index = new CollisionIndex(g);
            NodeIterator iterator = g.nodeIterator();
            while (iterator.hasNext()) {
                Node2 node = iterator.current2();

                try {
                    if (!(buf == null)) {
                        // Nodes whose total size is below minChildren cannot hold a large enough
                        // group, so they are skipped before any grouping.
                        if (node.getTotalSize() < minChildren) {
                            if (buf != null) {
                                iterator.advance();
                                continue;
                            }
                        }
                        // Without isolation, the node itself must pass shouldPlace and must not be
                        // a group node. With isolation, both checks are skipped.
                        if (!(noWeights || (shouldPlace(node) && !index.isGroupNode(node)))) {
                            if (buf != null) {
                                iterator.advance();
                                continue;
                            }
                        }
                        // buildGroups returns an array of node lists.
                        NodeList2[] chains = buildGroups(node, index, noWeights);
                        for (int i = 0; i < chains.length; i++) {
                            if (!(buf == null)) {
                                // Example: a configured minimum of 4 gives minChildren 3. Isolated
                                // groups of sizes 3 and 2 yield one chain of 3 leaves plus the
                                // center node, and the group of 2 is dropped.
                                if (chains[i].size() < minChildren) {
                                    if (buf != null) continue;
                                }
                                // The center node is appended last, after its leaves.
                                chains[i].add(node);
                            } else {
                                break;
                            }
                            chainsList.add(chains[i]);
                        }

                        iterator.advance();
                        if (buf == null) break;

                    } else {
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    throw e;
                }
            }

            index.dispose();
            return chainsList;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Groups the neighbors of a node that have a single edge, share the node's group and
     * pass the stage's checks, keyed by their value and edge flags.
     */
    private NodeList2[] buildGroups(Node2 node, CollisionIndex size, boolean noWeights) {
        // Records keys in first-seen order, because HashMap iteration order is not fixed; the
        // returned array follows this order.
        ArrayList<GroupKey> order = new ArrayList<>();
        int[] nodesBuf = Guard.getGuard();
        try {
            Map<GroupKey, NodeList2> groups = new HashMap<>();
            // Parent in the CollisionIndex. A leaf must share this parent with the center node to
            // be grouped.
            Node2 about = size.getParent(node);

            EdgeIterator iterator = node.headCursor();
            try {
                while (true) {
                    if (!((iterator.hasNext()))) break;
                    Edge edge = iterator.currentEdge();

                    Node2 n = edge.opposite(node);
                    try {
                        if (!(nodesBuf == null)) {
                            // the neighbor needs a single edge, the same group as the node and to pass the checks
                            if ((n.getTotalSize() == 1 && !size.isGroupNode(n)) && size.getParent(n) == about
                                    && (sameConnector(n, node) && shouldPlace(n))) {
                                // Only evaluated when noWeights is set, that is, in the separated
                                // radial case. A missing weight reader leaves every edge
                                // unflagged.
                                boolean flagged = noWeights && weightMap != null && weightMap.readDouble(edge) != 0;
                                Node2 nn = node;
                                Object value = valueOrSentinel(n);
                                GroupKey key = new GroupKey(nn, edge, value, flagged);
                                if (groups.containsKey(key)) groups.get(key).add(n);
                                else {
                                    groups.put(key, new NodeList2(n));
                                    order.add(key);
                                }
                            }
                            iterator.advance();
                            if (nodesBuf == null) break;
                        } else {
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        throw e;
                    }
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            // unless isolated, only the largest of several groups is kept
            if (!noWeights && order.size() > 1) {
                // Keeps the first group of strictly greatest size, so on a tie the earliest-seen
                // group wins. For example, groups of 3, 5 and 5 keep the first 5. collectChains
                // may still drop that group if it is below minChildren.
                NodeList2[] arr = new NodeList2[1];
                int longest = 0;
                for (int i = 0; i < order.size(); i++) {
                    NodeList2 l = groups.get(order.get(i));
                    if (l.size() > longest) {
                        longest = l.size();
                        arr[0] = l;
                    }
                    if (nodesBuf == null) break;
                }
                return arr;
            } else {
                // With isolation, or with at most one group, every group is returned. The array is
                // empty when no neighbor qualified.
                NodeList2[] arr = new NodeList2[order.size()];
                int i = 0;
                for (i = 0; i < order.size(); i++) {
                    arr[i] = groups.get(order.get(i));
                    if (nodesBuf == null) {
                        break;
                    }
                }
                return arr;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }
}
