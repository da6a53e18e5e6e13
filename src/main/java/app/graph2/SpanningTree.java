package app.graph2;

import java.util.Arrays;

import javax.annotation.Nonnull;

public final class SpanningTree
{
    private SpanningTree()
    {
    }

    @Nonnull
    public static final ElementSet minimumSpanningTree(@Nonnull Graph g, @Nonnull Reader k)
    {
        // Edge weights are read with readDouble.
        return prim(g, k);
    }

    /**
     * Algorithm:
     * 1. Sort edges according to weights.
     * 2. Delete a lowest weighted connected edge.
     * 3. If the two endpoints are in different connected comps. put the edge in MST.
     * 4. Repeat until all edges are connected.
     */
    @Nonnull
    public static final ElementSet sortedKruskal(@Nonnull Graph g, @Nonnull Reader f)
    {
        ElementSet r = new ElementSet();
        NodeHandleMap t = new NodeHandleMap(g);
        int nodeCount = g.nodeCount();
        int edgeCount = g.edgeCount();
        // Every edge of g is offered in sorted order; an edge is kept only if it joins two
        // different components, giving a spanning forest when g is disconnected.
        addAcyclic(new ElementSet(g.edgeIterator()), f, t, r);
        return r;
    }

    private static void addAcyclic(ElementSet edges, Reader f, NodeHandleMap t, ElementSet r)
    {
        // Edges are processed in the order Sorting.comparingByC(f) gives.
        edges.sort(Sorting.comparingByC(f));
        for (EdgeIterator ei = edges.newIterator();ei.hasMore();)
        {
            Edge e = ei.currentEdge();
            Node2 x = e.source();
            Node2 y = e.target();
            if (!t.sameSet(x, y))
            {
                //if x,y not in same connected comp.
                r.add(e);
                t.link(x, y);
            }
            ei.advance();
        }
    }

    @Nonnull
    public static final ElementSet prim(@Nonnull Graph g, @Nonnull Reader kk)
    {
        ElementSet r = new ElementSet();
        IndexedPriorityQueue2 pq = new IndexedPriorityQueue2(g);
        double[] k = new double[g.nodeCount()];
        // k holds the cheapest known edge weight linking each node to the tree; infinity means no
        // edge is known yet.
        Arrays.fill(k, Double.POSITIVE_INFINITY);
        Edge[] next = new Edge[g.nodeCount()];

        for (NodeIterator ni = g.nodeIterator();ni.hasMore();)
        {
            // Every node starts at infinity, so a node polled at infinity starts a new tree and
            // adds no edge; a disconnected graph yields a spanning forest.
            pq.insert(ni.current2(), Double.POSITIVE_INFINITY);
            ni.advance();
        }

        while (!pq.isEmpty())
        {
            Node2 x = pq.poll();
            int xi = x.getIndex();
            if (k[xi] != Double.POSITIVE_INFINITY)
            {
                r.add(next[xi]);
            }

            // Negative infinity marks a node as done, since no edge weight can be below it, so its
            // key is never lowered again.
            k[xi] = Double.NEGATIVE_INFINITY;

            // Both outgoing and incoming edges are scanned, so edge direction is ignored.
            for (Edge adj = x.getHead();adj != null;adj = adj.nextPrimary())
            { //for each edge adj to x my weight's how far the edge reaches
                Node2 y = adj.target();
                int yi = y.getIndex();
                double dk = kk.readDouble(adj);
                if (dk < k[yi])
                {
                    // dk is lower than the node's current key here.
                    pq.increase(y, dk); //connecting edge to y is cheaper than formerely thought
                    k[yi] = dk;
                    next[yi] = adj;
                }
            }
            for (Edge adj = x.getSecondHead();adj != null;adj = adj.nextSecondary())
            { //for each edge adj to x my weight's how far the edge reaches
                Node2 y = adj.source();
                int yi = y.getIndex();
                double dk = kk.readDouble(adj);
                if (dk < k[yi])
                {
                    pq.increase(y, dk); //connecting edge to y is cheaper than formerely thought
                    k[yi] = dk;
                    next[yi] = adj;
                }
            }
        }
        return r;
    }

    @Nonnull
    public static final ElementSet kruskal(@Nonnull Graph g)
    {
        ElementSet r = new ElementSet();
        NodeHandleMap t = new NodeHandleMap(g);
        // Without weights, edges are taken in iteration order, so the result spans the graph but
        // is not minimal by any weight.
        for (EdgeIterator ei = g.edgeIterator();ei.hasMore();)
        {
            Edge e = ei.currentEdge();
            Node2 x = e.source();
            Node2 y = e.target();
            if (!t.sameSet(x, y))
            {
                //if x,y not in same connected comp.
                r.add(e);
                t.link(x, y);
            }
            ei.advance();
        }
        return r;
    }

    public static final double totalWeight(@Nonnull ElementSet edges, @Nonnull Reader f)
    {
        // An empty set sums to 0.
        double w = 0;
        for (EdgeIterator ei = edges.newIterator();ei.hasMore();)
        { //calc. total cost of all edges in edges
            w += f.readDouble(ei.currentEdge());
            ei.advance();
        }
        return w;
    }
}
