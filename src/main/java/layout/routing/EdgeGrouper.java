/*
 * Finds, within each layer of an EdgeSection, sets of degree-one nodes that share a neighbour,
 * port marker, key value, source edge and row layer, and hides all but the first node of each set
 * while the wrapped router runs. The hidden nodes are put back afterwards. routeEdge first stores
 * readers and helpers from the graph in fields, so the private helpers only work during a
 * routeEdge call. Candidate sets come from a pipeline: stripIgnored drops nodes, groupByPort makes
 * the first buckets, and each later stage splits every bucket further. Only buckets of two or more
 * nodes become EdgeGroups.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.GraphSnapshot;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.FilterMode;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps another Router and does its work only around the delegate call, so the delegate sees each
 * group reduced to its first node.
 */
class EdgeGrouper implements Router
{
    private final Router delegate;
    /**
     * When true and a reader is registered under READER_KEY, nodes that read false from it are
     * kept out of grouping; see isExcluded.
     */
    private final boolean reversed;
    /**
     * Per-call state, overwritten at the start of each routeEdge; keyFunction, cache, portSupport
     * and portFilter are each null-checked before use.
     */
    private Reader keyFunction;
    private Lookup nodeInfos;
    private CrossingRule cache;
    private TabularGroupSupport portSupport;
    private Reader portFilter;

    EdgeGrouper(Router delegate, boolean reversed) 
    {
        this.delegate = delegate;
        this.reversed = reversed;
    }

    @Override
    public void routeEdge(Graph graph, EdgeSection index, Lookup nodeInfos,
                            GraphEditor editor)
    {
        this.nodeInfos = nodeInfos;
        this.keyFunction = graph.getReader(FilterMode.nodeTypeKey);
        this.cache = (CrossingRule) graph.getReader(LayoutConstants.CROSSING_RULE_KEY).read(graph);
        this.portSupport = TabularGroupSupport.findTabularGroupSupport(graph);
        this.portFilter = graph.getReader(LayoutConstants.READER_KEY);

        // Groups are collected before any node is moved, so every bucket reflects the rows as they
        // were on entry.
        ArrayList<EdgeGroup> groups = collectGroups(index, graph);

        for (EdgeGroup g : groups)
        {
            // attach pulls every node but the first out of its row.
            g.attach(graph, index);
        }

        RoutingState routingState =
                (RoutingState) graph.getReader(LayoutConstants.ROUTING_STATE_KEY).read(graph);

        // begin/finish runs only when at least one group exists, once before routing and again
        // after the nodes are restored; with no groups the routing state is not touched.
        if (!groups.isEmpty())
        {
            routingState.begin(index);
            routingState.finish(index);
        }

        delegate.routeEdge(graph, index, nodeInfos, editor);

        // detach must run after the delegate on the same EdgeGroup instances, because each one
        // holds the NodeGroup that attach created.
        if (!groups.isEmpty())
        {
            for (EdgeGroup g : groups)
            {
                g.detach(index);
            }

            routingState.begin(index);
            routingState.finish(index);
        }
    }

    /**
     * Bucket key for mergeGroups; every node without row info lands in bucket -1.
     */
    private static int layerIndexOf(NodeInfo2 item) {
        LayoutNode row = item.getRowInfo();
        return row == null ? -1 : row.getIndex();
    }

    /**
     * Splits each list by its nodes' layer index; buckets are per input list, so nodes from
     * different lists never join, and order follows first appearance: indices 2, 5, 2 give buckets
     * {first, third} then {second}.
     */
    private Guard mergeGroups(Guard guard)
    {
        Guard output = new Guard();

        for (Object item : guard)
        {
            NodeList2 sub = (NodeList2) item;
            Map<Integer, NodeList2> buckets;
            Integer bucketKey;
            NodeList2 bucketList;
            
            Node2 first;
            buckets = new HashMap<>();
            for (NodeIterator rows_iter = sub.nodes(); rows_iter.isValid(); )
            {
                first = rows_iter.current2();

                bucketKey = layerIndexOf(nodeInfos.stateOf(first));

                if (buckets.containsKey(bucketKey))
                {
                    bucketList = buckets.get(bucketKey);
                    bucketList.add(first);
                }
                else
                {
                    bucketList = new NodeList2(first);
                    buckets.put(bucketKey, bucketList);
                    output.add(bucketList);
                }

                rows_iter.advance();
            }
        }

        return output;
    }

    /**
     * Splits each list by source edge; all nodes with no source edge share one bucket keyed by a
     * sentinel made fresh in each call, so null is never used as a key.
     */
    private Guard splitByNode(Guard input)
    {
        Object sentinel = new Object();
        Guard output = new Guard();

        for (Object item : input)
        {
            NodeList2 sub = (NodeList2) item;
            NodeList2 bucketList;
            GraphSnapshot snapshot = new GraphSnapshot();

            Object tag;
            for (NodeIterator rows = sub.nodes(); rows.isValid(); )
            {
                Node2 first = rows.current2();

                NodeInfo2 nodeInfo = nodeInfos.stateOf(first);
                tag = nodeInfo.getSourceEdge();
                
                if (tag == null)
                {
                    tag = sentinel;
                }
                else
                {
                    tag = nodeInfo.getSourceEdge();
                }

                if (snapshot.containsKey(tag))
                {
                    bucketList = (NodeList2) snapshot.get(tag);
                    bucketList.add(first);
                }
                else
                {
                    bucketList = new NodeList2(first);
                    snapshot.put(tag, bucketList);
                    output.add(bucketList);
                }

                rows.advance();
            }

        }

        return output;
    }

    /**
     * Splits each list by the port marker at the node's end of its edge. The edge is the first
     * from edges(), which after groupByPort is the node's only edge; the source or target port and
     * point are chosen by whether the node is that edge's source.
     */
    private Guard groupByMarker(Guard guard, Graph graph)
    {
        Guard output = new Guard();

        for (Object item : guard)
        {
            NodeList2 sub = (NodeList2) item;
            Map<GroupKey, NodeList2> buckets;
            buckets = new HashMap<>();
            for (NodeIterator rows = sub.nodes(); rows.isValid(); )
            {
                Node2 first = rows.current2();

                Edge nodeEdge = first.edges().currentEdge();
                EdgeLayout nodeInfo = nodeInfos.lookupAttr(nodeEdge);

                EdgeLabel nodeLabel = nodeEdge.sourceNode() == first
                        ? nodeInfo.getSourcePort()
                        : nodeInfo.getTargetPort();

                Point nodePoint = nodeEdge.sourceNode() == first
                        ? graph.getSourcePoint(nodeEdge)
                        : graph.getTargetPoint(nodeEdge);

                // GroupKey drops the point unless the label is strong, so weakly labelled nodes at
                // different points still share a bucket.
                GroupKey bucketKey = new GroupKey(nodePoint, nodeLabel);

                NodeList2 bucketList;
                if (buckets.containsKey(bucketKey))
                {
                    bucketList = buckets.get(bucketKey);
                    bucketList.add(first);
                }
                else
                {
                    bucketList = new NodeList2(first);
                    buckets.put(bucketKey, bucketList);
                    output.add(bucketList);
                }

                rows.advance();
            }
        }

        return output;
    }
    
    /**
     * Splits by the value keyFunction reads from each node; with no key reader the lists pass
     * through unchanged, and nodes that read null share NULL_KEY.
     */
    private Guard groupByKey(Guard guard)
    {
        NodeList2 bucketList;
        Object key;

        if (keyFunction == null)
        {
            return guard;
        }

        Guard output = new Guard();

        for (Object item : guard)
        {
            NodeList2 sub = (NodeList2) item;
            Map<Object, NodeList2> buckets;
            buckets = new HashMap<>();
            for (NodeIterator rows = sub.nodes(); rows.isValid(); )
            {
                Node2 first = rows.current2();

                key = groupKeyOf(first, keyFunction);

                if (buckets.containsKey(key))
                {
                    bucketList = buckets.get(key);
                    bucketList.add(first);
                }
                else
                {
                    bucketList = new NodeList2(first);
                    buckets.put(key, bucketList);
                    output.add(bucketList);
                }

                rows.advance();
            }
        }

        return output;
    }

    // Groups single-degree nodes by the multi-degree neighbour they hang off,
    // as long as both have the normal placement.
    private Guard groupByPort(NodeList2 sub)
    {
        Guard result = new Guard();
        GraphSnapshot snapshot = new GraphSnapshot();

        for (NodeIterator rows = sub.nodes(); rows.isValid(); )
        {
            Node2 first = rows.current2();

            NodeInfo2 nodeInfo = nodeInfos.stateOf(first);
            // A node qualifies only with degree one, weight zero or less and NORMAL placement,
            // compared as byte codes; nodes failing any test are dropped here and reach no later
            // stage.
            if (first.degree() == 1 && nodeInfo.getWeight() <= 0
                    && (byte) nodeInfo.getPlacement().getCode() == (byte) LayoutFlags.NORMAL.getCode())
            {
                // With degree one, the first neighbour is the only one; it must itself have degree
                // above one to serve as a bucket key.
                Node2 neighbor = first.neighbors().current2();
                if (neighbor.degree() > 1
                        && (byte) nodeInfos.stateOf(neighbor).getPlacement().getCode()
                                == (byte) LayoutFlags.NORMAL.getCode())
                {
                    // Keyed by neighbour: three leaves on hub H form one list, and a leaf on
                    // another hub starts a new list in first-seen order.
                    if (snapshot.containsKey(neighbor))
                    {
                        ((NodeList2) snapshot.get(neighbor)).add(first);
                    }
                    else
                    {
                        NodeList2 bucketList = new NodeList2(first);
                        snapshot.put(neighbor, bucketList);
                        result.add(bucketList);
                    }
                }
            }
            rows.advance();
        }

        return result;
    }

    /**
     * Builds a new list of the nodes in sub that pass three tests in order: not excluded, no
     * source edge with a tabular-group representative, and no match by the crossing rule.
     */
    private NodeList2 stripIgnored(NodeList2 sub)
    {
        NodeList2 result = new NodeList2();

        for (NodeIterator rows = sub.nodes(); rows.isValid(); )
        {
            Node2 first = rows.current2();

            if (!isExcluded(first))
            {
                NodeInfo2 nodeInfo = nodeInfos.stateOf(first);

                boolean ignored = nodeInfo.getSourceEdge() != null
                        && portSupport != null
                        && portSupport.getRepresentative(nodeInfo.getSourceEdge()) != null;

                if (!ignored)
                {
                    if (cache != null)
                    {
                        Graph attr = (Graph) first.getGraph();
                        if (cache.matches(attr, first))
                        {
                            ignored = true;
                        }
                    }
                }

                if (!ignored)
                {
                    result.add(first);
                }
            }

            rows.advance();
        }

        return result;
    }

    /**
     * Only takes effect for a reversed grouper that has a filter reader; then a false reading
     * excludes the node.
     */
    private boolean isExcluded(Node2 cell)
    {
        if (reversed && portFilter != null)
        {
            if (!portFilter.readBoolean(cell))
                return true;
        }
        return false;
    }

    /**
     * Stage order matters: groupByPort turns one list into the first buckets, and every later
     * stage only splits buckets, never joins them.
     */
    private Guard routeGroup(NodeList2 sub, Graph graph)
    {
        sub = stripIgnored(sub);
        Guard result = groupByPort(sub);

        result = groupByMarker(result, graph);
        result = groupByKey(result);
        result = splitByNode(result);

        result = mergeGroups(result);

        return result;
    }

    /**
     * Runs the pipeline on layers 0 up to getLayerIndex() exclusive; single-node buckets are
     * skipped, as an EdgeGroup of one would hide nothing.
     */
    private ArrayList<EdgeGroup> collectGroups(EdgeSection index, Graph graph)
    {
        ArrayList<EdgeGroup> result = new ArrayList<>();

        for (int i = 0; i < index.getLayerIndex(); i++)
        {
            Guard sub = routeGroup(index.getNode(i).getPlacement(), graph);

            for (Object item : sub)
            {
                NodeList2 g = (NodeList2) item;
                if (g.size() > 1)
                {
                    EdgeGroup gObj = new EdgeGroup(g, nodeInfos);
                    result.add(gObj);
                }
            }
        }

        return result;
    }

    /**
     * Shared key for nodes with no key value, so all such nodes compare equal.
     */
    private static final Object NULL_KEY = new Object();

    private static Object groupKeyOf(Node2 cell, Reader keyFunction)
    {
        if (keyFunction == null)
        {
            return NULL_KEY;
        }
        
        Object val = keyFunction.read(cell);
        if (val == null) {
        	return NULL_KEY;
        }
        return val;
    }

    /**
     * Bucket key for groupByMarker; equals and hashCode both use the point (null hashing as 0) and
     * the label, so they stay consistent.
     */
    private static class GroupKey
    {
    	private static final EdgeLabel ANY_LABEL = 
                EdgeLabel.of(Compass.ANY, false);

        private final Point point;
        private final EdgeLabel label;

        GroupKey(Point point, EdgeLabel label)
        {
            // The point is kept only for a strong label, and a null label becomes ANY_LABEL with
            // no point: nodes at (0,0) and (5,5) with null labels give equal keys.
            this.point = label != null && label.isStrong() ? point : null;
            this.label = label == null ? ANY_LABEL : label;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            GroupKey key = (GroupKey) o;
            if (point != null ? !point.equals(key.point) : key.point != null)
            {
                return false;
            }
            return label.equals(key.label);
        }

        @Override
        public int hashCode()
        {
            int result = point != null ? point.hashCode() : 0;
            result = 31 * result + label.hashCode();
            return result;
        }
    }

    /**
     * One bucket; the first node stays in the row as the group's representative.
     */
    private static class EdgeGroup
    {
        private final Node2 first;
        private final NodeList2 nodes;
        private final Lookup lookup;
        private NodeGroup group;

        EdgeGroup(NodeList2 nodes, Lookup lookup)
        {
            this.nodes = nodes;
            this.first = nodes.first();
            this.lookup = lookup;
        }

        /**
         * The row comes from the first node's index; every other node is removed from that row
         * and, with its edges, from a new NodeGroup. detach needs group to be set by this call.
         */
        void attach(Graph graph, EdgeSection index)
        {
            NodeInfo2 rowInfo = lookup.stateOf(first);

            int rowIndex = rowInfo.getIndex();
            Branch row = index.getNode(rowIndex);

            group = new NodeGroup(graph);

            for (NodeIterator iterator = nodes.nodes(); iterator.isValid(); )
            {
                Node2 cell = iterator.current2();
                if (cell != first)
                {
                    row.removeNode(cell);
                    group.removeNodeAndEdges(cell);
                }

                iterator.advance();
            }
        }

        void detach(EdgeSection index)
        {
            NodeInfo2 rowInfo = lookup.stateOf(first);

            int rowIndex = rowInfo.getIndex();
            Branch row = index.getNode(rowIndex);

            // last stays on the first node's entry, so each restored node is inserted directly
            // after it; the rebuilt list is then handed back to the row through addBlock.
            NodeList2 rowCells = new NodeList2(row.getPlacement());
            ListNode last = rowCells.findNode(first);

            for (NodeIterator iterator = nodes.nodes(); iterator.isValid(); )
            {
                Node2 cell = iterator.current2();

                if (cell != first)
                {
                    // Mirrors the two removals made in attach.
                    group.removeNode(cell, true);
                    row.addNode(cell);
                    rowCells.insertAfter(cell, last);
                }

                iterator.advance();
            }

            row.addBlock(rowCells);
        }
    }
}
