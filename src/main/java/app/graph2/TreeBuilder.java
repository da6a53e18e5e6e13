package app.graph2;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows to build a spanning tree of a graph by increasing and decreasing
 * weights of nodes of the graph so that the edges of the tree should be <em>completely
 * tight</em>.
 *
 * The offsets of the edges are passed as an array <code>off</code>,
 * indexed by each edge's <code>lib.graph.layout.algo.Edge.offsetIndex()</code>.
 * An edge <code>e</code> is called <em>completely tight</em> when the difference
 * between the weights of its two nodes is equal to
 * a value of <code>off[e.offsetIndex()]</code>.
 */
class TreeBuilder
{
    /**
     * Some intermediate data.
     */
    private NodeList2 forest;
    /**
     * A non-null entry means the node has been reached, whether it is still in the forest or
     * already finished into order; null marks unreached nodes.
     */
    private ListNode[] nodes;
    /**
     * Resulting order of the finished nodes.
     * Every element is either a node or an int which represents the
     * change of weight of the nodes in the forest.
     */
    private List<Object> order;
    /**
     * Number of nodes moved into order; forest.size() + count is the number of reached nodes.
     */
    private int count;
    /**
     * The array of weights of nodes of the graph.
     */
    private int[] weights;
    /**
     * The array of offsets of edges of the graph indexed by
     * the edges' <code>lib.graph.layout.algo.Edge.offsetIndex()</code>.
     */
    private int[] offsets;
    /**
     * The times of the last update of the corresponing elements from <code>nodes</code>.
     */
    private int[] stamps;
    /**
     * Increasing stamp makes every older mark in stamps stale at once, so queue duplicates are
     * avoided without clearing the array.
     */
    private int stamp;
    private CircularBuffer queue;

    /**
     * Creates a new <code>TreeBuilder</code>.
     */
    public TreeBuilder()
    {
    }

    /**
     * Finds a spanning tree <code>T</code> of <code>g</code> with all edges
     * of <code>T</code> completely <em>tight</em> properly updating the
     * weight array <code>w</code> for the maximum time <code>maxTime</code>.
     *
     * The weights are normalized so that the smallest weight is zero.
     * @param g the graph for which a spanning tree is found.
     * @param w the array of weights of nodes of the graph <code>g</code>.
     * @param off the array of offsets of edges of the graph <code>g</code> indexed
     * by the edges' offset indices
     * @param maxTime the maximum accepted running time for this method in milliseconds.
     * @return the difference between the largest and the smallest weight plus one.
     */
    public int compute(Graph g, int[] w, int[] off, long maxTime)
    {
        long time = System.currentTimeMillis();

        CachedState state = CachedState.of(g);

        //create the algorithm objects
        nodes = new ListNode[g.nodeCount()];
        forest = new NodeList2();

        weights = w;
        offsets = off;

        stamps = new int[g.nodeCount()];
        stamp = 0;

        queue = new CircularBuffer(nodes.length);
        order = new ArrayList<Object>(g.nodeCount() * 2);
        count = 0;

        //find the spanning tree
        Node2 startNode = g.firstNode();
        int start = startNode.getIndex();

        queue.add(startNode);
        nodes[start] = forest.addFirst(startNode);

        int constant = 0;
        // Time is checked only between rounds, so one propagate may run past maxTime; nodes never
        // reached keep their weights apart from normalization.
        while (!queue.isEmpty() && (System.currentTimeMillis() - time) < maxTime)
        {
            state.reset();
            propagate();

            // Relax only while unreached nodes remain; otherwise the loop ends once propagate
            // empties the queue.
            if ((forest.size() + count) < g.nodeCount())
            {
                relax();
            }
        }

        //merge the orders
        for (int i = order.size() - 1; i >= 0; i--)
        {
            // Walking backwards, each finished node gets the sum of every weight change recorded
            // after it finished, catching up with the forest nodes already shifted in relax. E.g.
            // order [A, 3, B]: B gets 0, A gets 3.
            Object obj = order.get(i);

            if (obj instanceof Integer)
            {
                constant += ((Number) obj).intValue();
            }
            else
            {
                //obj instanceof Node2
                Node2 node = (Node2) obj;

                w[node.getIndex()] += constant; // increase the weight of nodes, when found
            }
        }

        //normalize the weights
        int diff = Integer.MAX_VALUE;
        // Reader {2, 5, 4} normalize to {0, 3, 2} and return 5 - 2 + 1 = 4.
        int max = 0;
        for (int i = w.length - 1; i >= 0; i--)
        {
            diff = Math.min(diff, w[i]);
            max = Math.max(max, w[i]);
        }


        for (int i = w.length - 1; i >= 0; i--)
        {
            w[i] -= diff;
        }

        //set to null, so garbage collect will collect them
        nodes = null;
        forest = null;
        order = null;
        offsets = null;
        queue =
                null;

        weights = null;

        return max - diff + 1;
    }

    /**
     * Finds a spanning tree <code>T</code> of <code>g</code> with all edges
     * of <code>T</code> completely <em>tight</em> properly updating the
     * weight array <code>w</code> for an unlimited time.
     *
     * The weights are normalized so that the smallest weight is zero.
     * @param g the graph for which a spanning tree is found.
     *
     * @param w the array of weights of nodes of the graph <code>g</code>.
     * @param off the array of offsets of edges of the graph <code>g</code> indexed
     * by the edges' offset indices
     * @return the difference between the largest and the smallest weight plus one.
     */
    public int compute(Graph g, int[] w, int[] off)
    {
        return compute(g, w, off, Long.MAX_VALUE);
    }

    /**
     * Adds a new balanced component to the forest and updates the weights
     * of nodes of forest <code>F</code>.
     */
    private void relax()
    {
        // A new stamp starts this round so marks from earlier rounds do not block queuing.
        stamp++;
        int diff = Integer.MAX_VALUE;

        // diff ends as the smallest positive slack between a forest node and an unreached
        // neighbour; isFirst tells whether it came from an incoming edge, which needs the forest
        // weights lowered instead of raised.
        boolean isFirst = true;
        for (ListNode na = forest.head(); na != null; na = na.getPrev())
        {
            Node2 n = (Node2) na.getValue();

            boolean noNext = true;
            Edge edge = n.getSecondHead();

            for (Edge nextEdge = null; edge != null; edge = nextEdge)
            {
                Node2 o = edge.source();
                ListNode nb = nodes[o.getIndex()];
                nextEdge = edge.nextSecondary();
                if (nb == null)
                {
                    noNext = false;
                    // For an incoming edge o -> n, the edge is tight when w[n] - w[o] equals its
                    // offset.
                    int delta = weights[n.getIndex()] - weights[o.getIndex()] - offsets[edge.getIndex()];

                    if (delta > 0)
                    {
                        if (delta < diff)
                        {
                            diff = delta;
                            // A smaller slack discards the earlier candidates; the new stamp
                            // unmarks them so they can be queued again later.
                            queue.clear();
                            stamp++;
                            queue.offerLast(o);
                            stamps[o.getIndex()] = stamp;
                            isFirst = true;
                        }
                        // An equal slack only joins the candidates if it has the same direction as
                        // the current minimum, because the opposite direction would need a shift
                        // of opposite sign.
                        if (isFirst && delta == diff)
                        {
                            if (stamps[o.getIndex()] < stamp)
                            {
                                queue.offerLast(o);
                                stamps[o.getIndex()] = stamp;
                            }
                        }
                    }
                }
            }

            edge = n.getHead();
            for (Edge nextEdge = null; edge != null; edge = nextEdge)
            {
                Node2 o = edge.target();
                ListNode nb = nodes[o.getIndex()];
                nextEdge = edge.nextPrimary();
                if (nb == null)
                {
                    noNext = false;
                    // E.g. w[o] = 10, w[n] = 4, offset 2 gives delta 4; raising the forest by 4
                    // makes 10 - 8 = 2, tight.
                    int delta = weights[o.getIndex()] - weights[n.getIndex()] - offsets[edge.getIndex()];

                    if (delta > 0)
                    {
                        if (delta < diff)
                        {
                            diff = delta;
                            queue.clear();
                            stamp++;
                            queue.offerLast(o);
                            stamps[o.getIndex()] = stamp;
                            isFirst = false;
                        }
                        if (!isFirst && delta == diff)
                        {
                            if (stamps[o.getIndex()] < stamp)
                            {
                                queue.offerLast(o);
                                stamps[o.getIndex()] = stamp;
                            }
                        }

                    }
                }
            }

            if (noNext)
            {
                // A node with no unreached neighbours is finished and unlinked before the shift
                // below; it catches up with later shifts when the orders are merged.
                order.add(n);
                count++;
                forest.unlink(nodes[n.getIndex()]);
            }
        }

        if (isFirst)
        {
            diff = -diff;
        }

        // The signed change is recorded so finished nodes can receive it later.
        order.add(diff);

        for (ListNode na = forest.head(); na != null; na = na.getPrev())
        {
            weights[((Node2) na.getValue()).getIndex()] += diff;
        }

        // After the shift the candidates' edges are tight, so each is added to the forest and
        // cycled back into the queue for the next propagate.
        for (int i = queue.size(); i > 0; --i)
        {
            Node2 n = (Node2) queue.removeFirst();
            nodes[n.getIndex()] = forest.addFirst(n);
            queue.offerLast(n);
        }
    }

    /**
     * Extends the forest by propagating the edges of the work queue.
     * Nodes whose neighbors are all in the forest are added to the tree-order.
     */
    private void propagate()
    {
        Node2 n;
        while (!queue.isEmpty())
        {
            n = (Node2) queue.removeFirst();
            // Stays true only if every neighbour is already reached; otherwise the node stays in
            // the forest for relax to consider.
            boolean assigned = true;
            int x = n.getIndex();

            Edge edge = n.getHead();
            for (Edge nextEdge = null; edge != null; edge = nextEdge)
            {
                Node2 o = edge.target();
                ListNode no = nodes[o.getIndex()];
                nextEdge = edge.nextPrimary();

                if (no == null)
                {
                    if (weights[o.getIndex()] - weights[x] - offsets[edge.getIndex()] == 0)
                    {
                        queue.offerLast(o);
                        // nodes is set as soon as a node is queued, so a node is never queued
                        // twice.
                        nodes[o.getIndex()] = forest.addFirst(o);
                    }
                    else
                    {
                        assigned = false;
                    }
                }
            }

            edge = n.getSecondHead();
            for (Edge nextEdge = null; edge != null; edge = nextEdge)
            {
                Node2 o = edge.source();
                ListNode no = nodes[o.getIndex()];
                nextEdge = edge.nextSecondary();

                if (no == null)
                {
                    if (weights[x] - weights[o.getIndex()] - offsets[edge.getIndex()] == 0)
                    {
                        queue.offerLast(o);
                        nodes[o.getIndex()] = forest.addFirst(o);
                    }
                    else
                    {
                        assigned = false;
                    }
                }
            }

            if (assigned)
            {
                order.add(n);
                count++;
                forest.unlink(nodes[x]);
            }
        }
    }
}
