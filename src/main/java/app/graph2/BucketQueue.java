/*
 * Keeps nodes in one list per integer priority from 0 to maxPriority and reports a node from the
 * highest occupied priority. highestNonEmpty is only an upper bound: add and setBucket raise it,
 * while peekMax and isEmpty lower it lazily past buckets that have since emptied.
 */
package app.graph2;

class BucketQueue implements NodeFrontier
{
    private NodeList2[] buckets;
    /**
     * Index of the top bucket that may hold nodes, or -1 for none; buckets above it are empty.
     */
    private int highestNonEmpty;
    private int maxPriority;

    public BucketQueue(int maxPriority)
    {
        super();
        this.maxPriority = maxPriority;
        this.highestNonEmpty = -1;
        this.buckets = new NodeList2[maxPriority + 1];
        for (int i = 0; i < maxPriority + 1; i++)
        {
            this.buckets[i] = new NodeList2();
        }
    }

    @Override
    public Node2 peekMax()
    {
        while (highestNonEmpty >= 0 && buckets[highestNonEmpty].isEmpty())
            highestNonEmpty--;
        return highestNonEmpty < 0 ? null : buckets[highestNonEmpty].first();
    }

    
    @Override
    public void setBucket(Node2 n, int priority)
    {
        // A priority outside 0..maxPriority fails on the array index. Unlike add, this uses
        // pushFirst, and peekMax reads the bucket's first().
        buckets[priority].pushFirst(n);
        if (priority > highestNonEmpty)
            highestNonEmpty = priority;
    }

    

    @Override
    public void add(Node2 n, int priority)
    {
        buckets[priority].add(n);
        if (priority > highestNonEmpty)
            highestNonEmpty = priority;
    }

    @Override
    public boolean isEmpty()
    {
        while (highestNonEmpty >= 0 && buckets[highestNonEmpty].isEmpty())
            highestNonEmpty--;
        return highestNonEmpty < 0;
    }
    

    @Override
    public void clear()
    {
        for (int i = 0; i <= maxPriority; i++)
        {
            buckets[i].clear();
        }
        highestNonEmpty = -1;
    }
    
}
