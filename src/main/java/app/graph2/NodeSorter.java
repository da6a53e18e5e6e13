package app.graph2;

import javax.annotation.Nonnull;

/**
 * A class for sorting the nodes of a graph.
 */
public final class NodeSorter
{
    private NodeSorter()
    {
    }

    //node sorting
    /**
     * Returns an array that contains all nodes of <code>g</code>.
     * The array elements will be sorted by their <code>getTotalSize()</code> values.
     * @param g the graph to which the returend array refers.
     * @return array that contains all nodes of <code>g</code>.
     */
    @Nonnull
    public static final Node2[] sortNodes(@Nonnull Graph g)
    {
        // IndexKey reads getTotalSize, so this sorts by total size.
        return sortNodes(g, new IndexKey());
    }

    /**
     * Returns an array that contains all nodes of <code>g</code>.
     * The array elements will be sorted by the integer keys, that are obtained
     * by <code>k.<em>readInt</em>(x)</code> for each node <code>x</code> of <code>g</code>.
     * @param g the graph to which the returend array refers.
     * @param k the key-computing function.
     * @throws Exception if <code>k</code> computes a negative number for
     * at least one node <code>x</code> of <code>g</code>.
     * @return array that contains all nodes of <code>g</code>.
     */
    @Nonnull
    public static final Node2[] sortNodes(@Nonnull Graph g, @Nonnull Reader k)
    {
        //find max.
        int m = 0;

        // Counting sort: time and memory grow with the largest key (m + 1 counters), so very large
        // keys are costly.
        Node2[] r = new Node2[g.nodeCount()];

        NodeIterator ni = g.nodeIterator();

        while (ni.hasMore())
        {
            // readInt is called three times per node; it must return the same non-negative value
            // each time, and a negative key throws an index exception.
            int x = k.readInt(ni.current2());

            if (x > m)
            {
                m = x;
            }

            ni.advance();
        }

        // m starts at 0, so the table has at least one slot even for an empty graph.
        int[] key = new int[m + 1];

        ni = g.nodeIterator();

        //count
        while (ni.hasMore())
        {
            key[k.readInt(ni.current2())]++;
            ni.advance();
        }

        //sum up
        for (int i = 1; i < key.length; ++i)
        {
            // Prefix sums followed by a right shift give each key's first slot. E.g. keys {2, 0,
            // 2}: counts [1,0,2], sums [1,1,3], shifted [0,1,1].
            key[i] += key[i - 1];
        }

        //simple right shift
        for (int i = key.length - 1; i > 0; --i)
        {
            key[i] = key[i - 1];
        }

        key[0] = 0;

        //store
        ni = g.nodeIterator();

        while (ni.hasMore())
        {
            Node2 n = ni.current2();
            // The post-increment moves that key's next slot on, so nodes with equal keys keep
            // their iteration order.
            r[key[k.readInt(n)]++] = n;
            ni.advance();
        }

        return r;
    }

    private static final class IndexKey extends DefaultReader
    {
        public IndexKey()
        {
        }

        @Override
        public int readInt(Object x)
        {
            return ((Node2) x).getTotalSize();
        }
    }
}
