/*
 * Reorders nodes along one axis so that nodes joined by heavy weights end up close together, with
 * cost measured as the sum of weight times squared rank distance. Position objects read through
 * the Reader become nodes of a helper graph, joined by weighted edges for original edges and for
 * shared group membership. Each restart interleaves fixed and movable nodes at random and then
 * swaps adjacent entries while a swap lowers the cost. The cheapest order seen across restarts
 * gives each position object its new rank, and the helper graph is then disposed.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.SafeRandom;
import app.graph2.Sorting;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public final class CrossingMinimizer
{
    /**
     * The edge weights that addPlainEdges and addGroupEdges give each plain edge and each pair
     * of group members.
     */
    private static final int PAIR_WEIGHT = 1;
    /**
     * Ten times the plain weight, so sharing one group pulls two nodes together as hard as ten
     * parallel edges.
     */
    private static final int GROUP_WEIGHT = 10;

    private CrossingMinimizer()
    {
    }

    /**
     * Runs five random restarts in MIXED grouping mode.
     */
    public static final void minimize(@Nonnull Graph graph, @Nonnull Reader positions)
    {
        minimize(graph, positions, 5, GroupMode.MIXED);
    }

    public static final void minimize(@Nonnull Graph graph, @Nonnull Reader positions, int iterations, @Nonnull GroupMode mode)
    {
        // Null arguments make the call return without doing anything.
        if (graph != null && positions != null)
        {
            app.graph2.Graph newGraph = new app.graph2.Graph();
            EdgeMap weights = newGraph.createEdgeMap();
            NodeMap nodePositions = newGraph.createNodeMap();
            // Fills newGraph with one node per distinct position object and stores that object in
            // nodePositions, then adds the weighted edges for the chosen mode.
            collectEdges(newGraph, weights, graph, positions, nodePositions, mode.getValue());
            int[] tmpPos = new int[newGraph.nodeCount()];
            int[] bestPos = new int[newGraph.nodeCount()];
            // Starts at the largest double, so the first restart is always recorded. With
            // iterations 0 no restart runs, bestPos stays all zero, and every object receives
            // position 0.
            double bestCost = Double.MAX_VALUE;
            SafeRandom r = new SafeRandom(7L);
            // After the loop below, movable nodes are true and fixed nodes are false.
            NodeMap nottoSwap = Factory.nodeBooleans(new boolean[newGraph.nodeCount()]);
            NodeList2 fixedNodes = new NodeList2();
            NodeList2 nodes = new NodeList2();
            NodeIterator nodeIt = newGraph.nodes();

            while (nodeIt.hasCurrent())
            {
                Node2 node = nodeIt.node();
                if (((NodePosition)nodePositions.get(node)).isFixed())
                {
                    fixedNodes.add(node);
                    nottoSwap.setBool(node, false);
                }
                else
                {
                    nodes.add(node);
                    nottoSwap.setBool(node, true);
                }

                nodeIt.advance();
            }

            Node2[] fixedOrder = fixedNodes.toNodeArray();
            Node2[] movedOrder = nodes.toNodeArray();
            Comparator subComparator = new PositionComparator(nodePositions);
            // Sorting on the stored positions keeps the movable nodes in their current relative
            // order, and mergeOrders never reorders this array.
            Sorting.sortArrayWith(movedOrder, subComparator);
            Node2[] order = mergeOrders(fixedOrder, movedOrder, r);
            int i = 0;

            while (i < iterations)
            {
                for (int index = 0; index < order.length; ++index)
                {
                    // Each node's rank in the current order becomes its position, so tmpPos is a
                    // permutation of 0 to n-1, indexed by helper node index.
                    tmpPos[order[index].index()] = index;
                }

                // costDiff starts as the full cost of this order and then stays current by adding
                // each accepted swap's delta, instead of being recomputed.
                double costDiff = totalCost(newGraph, weights, tmpPos);
                boolean changed;

                // swap neighbours as long as a swap lowers the cost
                do
                {
                    changed = false;

                    for (int j = 1; j < order.length; ++j)
                    {
                        if (!nottoSwap.getBool(order[j - 1]) || !nottoSwap.getBool(order[j]))
                        {
                            // Only a strictly negative change is taken, so the do-while loop ends
                            // after the first pass that makes no swap.
                            double diff = crossingDelta(order[j - 1], order[j], tmpPos, weights);
                            if (diff < 0.0D)
                            {
                                // tmpPos must follow the swap before the next pair is scored: the
                                // left node moves one place right and the right node one place
                                // left.
                                tmpPos[order[j - 1].index()]++;
                                tmpPos[order[j].index()]--;
                                Node2 swapped = order[j - 1];
                                order[j - 1] = order[j];
                                order[j] = swapped;
                                costDiff += diff;
                                changed = true;
                            }
                        }
                    }
                }
                while (changed);

                // The comparison is strict, so when two restarts cost the same the earlier one is
                // kept.
                if (bestCost > costDiff)
                {
                    for (int k = 0; k < tmpPos.length; ++k)
                    {
                        bestPos[k] = tmpPos[k];
                    }

                    bestCost = costDiff;
                }

                // Draws a fresh random interleaving for the next restart, reshuffling the fixed
                // nodes.
                order = mergeOrders(fixedOrder, movedOrder, r);
                ++i;
            }

            NodeIterator resultIt = newGraph.nodes();

            while (resultIt.hasCurrent())
            {
                Node2 node = resultIt.node();
                ((NodePosition)nodePositions.get(node)).setPosition(bestPos[node.index()]);
                resultIt.advance();
            }

            newGraph.disposeNodeMap(nodePositions);
            newGraph.disposeEdgeMap(weights);
            newGraph.clear();
        }
    }

    /**
     * Interleaves the two arrays at random while keeping each array's internal order, after
     * shuffling fixedOrder in place. At each slot the next fixed node is chosen with probability
     * remaining fixed over remaining total. Example: with 2 fixed and 3 moved nodes left,
     * nextInt(5) below 2 picks a fixed node, a 2/5 chance.
     */
    private static Node2[] mergeOrders(Node2[] fixedOrder, Node2[] movedOrder, SafeRandom r)
    {
        r.shuffle(fixedOrder);
        Node2[] order = new Node2[fixedOrder.length + movedOrder.length];
        int fixedOrderIt = 0;
        int movedOrderIt = 0;
        int orderIt = 0;

        while (orderIt < order.length)
        {
            int x0 = fixedOrder.length - fixedOrderIt;
            int x1 = movedOrder.length - movedOrderIt;
            int relativeLen0 = x0 + x1;
            // relativeLen0 stays positive while slots remain, because the remaining counts add up
            // to the number of unfilled slots.
            int indexInRange = r.nextInt(relativeLen0);
            int p0 = fixedOrder.length - fixedOrderIt;
            if (indexInRange < p0)
            {
                order[orderIt] = fixedOrder[fixedOrderIt++];
            }
            else
            {
                order[orderIt] = movedOrder[movedOrderIt++];
            }

            ++orderIt;
        }

        return order;
    }

    /**
     * Skips original nodes whose position object is null and merges nodes whose objects are equal
     * as HashMap keys, so the helper graph gets one node per distinct object.
     */
    private static void collectEdges(app.graph2.Graph newGraph, EdgeMap weightMap, Graph origGraph, Reader positions, NodeMap nodePositions, int mode)
    {
        Map nodeMap = new HashMap<>();
        NodeIterator iter = origGraph.nodes();
        while (iter.hasCurrent())
        {
            Object data = positions.get(iter.node());
            if (data != null && !nodeMap.containsKey(data))
            {
                Node2 newNode = newGraph.createNode();
                nodeMap.put(data, newNode);
                nodePositions.set(newNode, data);
            }
            iter.advance();
        }

        // Holds the helper edge for each pair at [lower index][higher index], so plain and group
        // weights for the same pair add onto one edge. Its size grows with the square of the node
        // count.
        Edge[][] edges = new Edge[newGraph.nodeCount()][newGraph.nodeCount()];
        // The int mode is compared with each constant's value cast to byte. MIXED adds both kinds
        // of edge.
        if (mode == (byte)GroupMode.ONLY_GROUPS.getValue() || mode == (byte)GroupMode.MIXED.getValue())
        {
            addGroupEdges(origGraph, newGraph, positions, nodeMap, weightMap, edges);
        }

        if (mode == (byte)GroupMode.IGNORE_GROUPS.getValue() || mode == (byte)GroupMode.MIXED.getValue())
        {
            addPlainEdges(origGraph, newGraph, positions, nodeMap, weightMap, edges);
        }

    }

    /**
     * Adds weight 1 for each original edge whose two ends both have position objects. For example,
     * 3 parallel edges between the same pair give one helper edge of weight 3.
     */
    private static void addPlainEdges(Graph origGraph, app.graph2.Graph newGraph, Reader positions, Map<Object, Object> nodeMap, EdgeMap weightMap, Edge[][] edges)
    {
        Node2[] newNodes = newGraph.getNodeArray();
        EdgeIterator iter = origGraph.edges();
        while (iter.hasCurrent())
        {
            Edge edge = iter.edge();
            Object srcData = positions.get(edge.source());
            Object tgtData = positions.get(edge.target());
            if (srcData != null && tgtData != null)
            {
                Node2 src = (Node2)nodeMap.get(srcData);
                Node2 tgt = (Node2)nodeMap.get(tgtData);
                // An edge within one position object would join a helper node to itself, so it is
                // skipped.
                if (src != tgt)
                {
                    int oldSrcIndex = Math.min(src.index(), tgt.index());
                    int oldTgtIndex = Math.max(src.index(), tgt.index());
                    if (edges[oldSrcIndex][oldTgtIndex] == null)
                    {
                        edges[oldSrcIndex][oldTgtIndex] = newGraph.createEdge(newNodes[oldSrcIndex], newNodes[oldTgtIndex]);
                        weightMap.setInt(edges[oldSrcIndex][oldTgtIndex], PAIR_WEIGHT);
                    }
                    else
                    {
                        weightMap.setInt(edges[oldSrcIndex][oldTgtIndex], weightMap.getInt(edges[oldSrcIndex][oldTgtIndex]) + PAIR_WEIGHT);
                    }
                }
            }

            iter.advance();
        }

    }

    private static void addGroupEdges(Graph origGraph, app.graph2.Graph newGraph, Reader positions, Map<Object, Object> nodeMap, EdgeMap weightMap, Edge[][] edges)
    {
        if (!CollisionIndex.isGrouped(origGraph))
        {
            return;
        }
        else
        {
            CollisionIndex collisions = new CollisionIndex(origGraph);
            NodeMap groupNodes = newGraph.createNodeMap();
            NodeIterator groupIt = origGraph.nodes();

            while (groupIt.hasCurrent())
            {
                Node2 node = groupIt.node();
                // Only direct children that are not groups themselves become members.
                if (collisions.isGroupNode(node))
                {
                    NodeList2 members = new NodeList2();
                    NodeIterator childIt = collisions.getChildren(node).iterator4();

                    while (childIt.hasCurrent())
                    {
                        Node2 adjNode = childIt.node();
                        if (!collisions.isGroupNode(adjNode))
                        {
                            Object data = positions.get(adjNode);
                            if (data != null)
                            {
                                Node2 newNode = (Node2)nodeMap.get(data);
                                // groupNodes flags members already taken, so several children that
                                // share one position object add only one member.
                                if (!groupNodes.getBool(newNode))
                                {
                                    members.add(newNode);
                                    groupNodes.setBool(newNode, true);
                                }
                            }
                        }

                        childIt.advance();
                    }

                    // A group with k distinct members adds k(k-1)/2 pairs of weight 10. For
                    // example, 4 members give 6 pairs.
                    Node2[] memberArray = members.toNodeArray();

                    // connect every pair of members of the group
                    for (int i0 = 0; i0 < memberArray.length - 1; ++i0)
                    {
                        Node2 src = memberArray[i0];

                        for (int i1 = i0 + 1; i1 < memberArray.length; ++i1)
                        {
                            Node2 tgt = memberArray[i1];
                            Node2 low = src.index() < tgt.index() ? src : tgt;
                            Node2 high = src.index() < tgt.index() ? tgt : src;
                            if (edges[low.index()][high.index()] == null)
                            {
                                edges[low.index()][high.index()] = newGraph.createEdge(low, high);
                                weightMap.setInt(edges[low.index()][high.index()], GROUP_WEIGHT);
                            }
                            else
                            {
                                weightMap.setInt(edges[low.index()][high.index()], weightMap.getInt(edges[low.index()][high.index()]) + GROUP_WEIGHT);
                            }
                        }
                    }

                    // The flags are cleared after each group, so a node can belong to several
                    // groups and collect weight from each.
                    NodeIterator resetIt = members.iterator4();

                    while (resetIt.hasCurrent())
                    {
                        groupNodes.setBool(resetIt.node(), false);
                        resetIt.advance();
                    }
                }

                groupIt.advance();
            }

            collisions.dispose();
            newGraph.disposeNodeMap(groupNodes);
        }
    }

    /**
     * Returns the change in total cost if v moves one place right and w one place left. Each edge
     * adds its weight times the change in its squared gap. The edge between v and w is skipped on
     * both sides, because their distance stays 1. Example: v at 2, w at 3, and an edge of weight 1
     * from v to u at 5 give (3-5)² - (2-5)² = 4 - 9 = -5.
     */
    private static double crossingDelta(Node2 v, Node2 w, int[] positions, Reader weights)
    {
        int sum = 0;
        int pv = positions[v.index()];
        int pw = positions[w.index()];
        EdgeIterator vit = v.edges();

        while (vit.hasCurrent())
        {
            Edge e = vit.edge();
            int pu = positions[e.opposite(v).index()];
            if (pu != pw)
            {
                sum = (int)((double)sum + weights.getDouble(e) * (squaredGap(pv + 1, pu) - squaredGap(pv, pu)));
            }

            vit.advance();
        }

        EdgeIterator wit = w.edges();

        while (wit.hasCurrent())
        {
            Edge e = wit.edge();
            int pu = positions[e.opposite(w).index()];
            if (pu != pv)
            {
                sum = (int)((double)sum + weights.getDouble(e) * (squaredGap(pw - 1, pu) - squaredGap(pw, pu)));
            }

            wit.advance();
        }

        return sum;
    }

    /**
     * Sums weight times squared gap over out-edges only, so each helper edge counts once. Example:
     * weight 10 with ends at ranks 1 and 4 adds 10 × 9 = 90.
     */
    private static double totalCost(app.graph2.Graph graph, Reader weights, int[] positions)
    {
        double sum = 0.0D;
        NodeIterator nodeIt = graph.nodes();

        while (nodeIt.hasCurrent())
        {
            Node2 v = nodeIt.node();
            int pv = positions[v.index()];
            EdgeIterator sec = v.outEdges((Edge)null);

            while (sec.hasCurrent())
            {
                Edge e = sec.edge();
                int pu = positions[e.target().index()];
                sum += weights.getDouble(e) * squaredGap(pv, pu);
                sec.advance();
            }

            nodeIt.advance();
        }

        return sum;
    }

    /**
     * Returns the squared distance between two ranks. For example, 2 and 5 give 9.
     */
    private static double squaredGap(int a, int b)
    {
        return Math.pow((double)Math.abs(a - b), 2.0D);
    }

    /**
     * Sorts helper nodes by the position stored in their NodePosition, in ascending order, with
     * equal positions comparing as 0.
     */
    private static final class PositionComparator implements Comparator<Object>
    {
        private final NodeMap positions;

        public PositionComparator(NodeMap positions)
        {
            this.positions = positions;
        }

        @Override
        public final int compare(Object o1, Object o2)
        {
            CrossingMinimizer.NodePosition first = (CrossingMinimizer.NodePosition)this.positions.get(o1);
            CrossingMinimizer.NodePosition second = (CrossingMinimizer.NodePosition)this.positions.get(o2);
            if (first.getPosition() > second.getPosition())
            {
                return 1;
            }
            else
            {
                return first.getPosition() < second.getPosition() ? -1 : 0;
            }
        }
    }

    /**
     * Minimize requires the Reader to return these objects. It reads the fixed flag and overwrites
     * position with the computed rank.
     */
    public static class NodePosition
    {
        private int position;
        private boolean fixed;

        public NodePosition(int position, boolean fixed)
        {
            this.position = position;
            this.fixed = fixed;
        }

        public int getPosition()
        {
            return this.position;
        }

        public void setPosition(int position)
        {
            // Negative values are rejected here, although the constructor accepts any value.
            if (position < 0)
            {
                throw new IllegalArgumentException("Negative position: " + position);
            }
            else
            {
                this.position = position;
            }
        }

        public boolean isFixed()
        {
            return this.fixed;
        }

        public void setFixed(boolean fixed)
        {
            this.fixed = fixed;
        }
    }
}
