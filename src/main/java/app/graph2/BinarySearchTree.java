/*
 * Ordered set of values held in a binary search tree, where the order comes only from the supplied
 * comparator. Subclasses supply insert and remove and must keep root_, size_ and each node's
 * parent link consistent, because size() reads size_ and successor climbs parent links. Shared
 * here are lookup, the minimum, and an in-order copy into a Guard list.
 */
package app.graph2;

import java.util.Comparator;

abstract class BinarySearchTree
{
    public BinarySearchTree(Comparator<Object> comparator)
    {
        comparator_ = comparator;
    }

    public BinaryNode getRoot()
    {
        return root_;
    }

    public void clear()
    {
        root_ = null;
        size_ = 0;
    }

    public boolean isEmpty()
    {
        return root_ == null;
    }

    public Object first()
    {
        if (!isEmpty())
            return leftmost(root_).value;
        else
            return null;
    }

    /**
     * The value is taken from the leftmost node, and removal then goes back through the subclass's
     * remove, which finds its node again by comparison.
     */
    public Object pollFirst()
    {
        if (!isEmpty()) {
            Object obj = leftmost(root_).value;
            remove(obj);
            return obj;
        }
        else
            return null;
    }

    public boolean contains(Object o)
    {
        return findNode(o) != null;
    }

    public int size()
    {
        return size_;
    }

    public abstract void insert(Object value);
    public abstract void remove(Object value);

    protected int compare(Object arg1, Object arg2)
    {
        return comparator_.compare(arg1, arg2);
    }

    /**
     * Descends left on smaller and right on larger, and returns the node that compares equal, or
     * null when none does, including on an empty tree.
     */
    protected BinaryNode findNode(Object value)
    {
        BinaryNode n = root_;
        while(n != null) {
            if (compare(value, n.value) < 0)
                n = n.left;
            else if (compare(value, n.value) > 0)
                n = n.right;
            else
                break;
        }

        return n;
    }

    protected final static void swapValues(BinaryNode n1, BinaryNode n2)
    {
        Object value = n1.value;
        n1.value = n2.value;
        n2.value = value;
    }

    protected BinaryNode leftmost(BinaryNode startNode)
    {
        BinaryNode n = startNode;
        while(n.left != null)
            n = n.left;

        return n;
    }

    /**
     * Returns the in-order next node, or null for the largest; without a right subtree it climbs
     * while coming from a right child, so with root 5, left 3 and right 8 the successor of 3 is 5.
     */
    protected BinaryNode successor(BinaryNode startNode)
    {
        BinaryNode n = startNode;
        if (n.right != null)
            return leftmost(n.right);
        
        BinaryNode p = n.parent;
        while(p != null && n == p.right) {
            n = p;
            p = p.parent;
        }
        
        return p;
    }

    public Cursor2 cursor()
    {
        return collectNodes().cursor();
    }

    /**
     * Builds a new ascending list on each call, so cursor() walks that copy rather than the live
     * tree; recursion depth equals tree height.
     */
    public Guard collectNodes()
    {
        Guard list = new Guard();
        if (getRoot() != null)
            collectInOrder(getRoot(), list);

        return list;
    }

    private void collectInOrder(BinaryNode start, Guard list)
    {
        if (start.getLeft() != null)
            collectInOrder(start.getLeft(), list);

        list.add(start.value);

        if (start.getRight() != null)
            collectInOrder(start.getRight(), list);
    }

    protected BinaryNode root_;
    protected int size_;
    private Comparator<Object> comparator_;
}
