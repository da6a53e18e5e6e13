package app.graph2;

import java.util.Collection;
import java.util.Iterator;

/**
 * Disjoint sets with path compression and union by size.
 */
class Side {

    /**
     * The element type form which the Set should be created.
     */
    static class SetNode {

        // parent in the set tree, null for a root
        SetNode parent;

        // number of elements of the set while this node is its root
        int rank;
        Object value;

        /**
         * Create an SetNode based on the Object given
         *
         * @param e
         */
        SetNode(Object e) {
            this.parent = null;
            rank = 1;
            value = e;
        }
    }

    public Side() {
    }

    /**
     * Creates the trivial Set of the object that is given to it
     *
     * @param e the Element of the Set
     * @return result the trivial Set of this Element
     */
    public SetNode makeSet(Object e) {
        return new SetNode(e);
    }

    /**
     * Finds the representative node of the Set in which the given Node is
     * present
     *
     * @param subset the Node contained in the Set
     * @return the represent Node of the SubSet containing the given node
     */
    public SetNode find(SetNode subset) {
        // A root is returned at once without any relinking.
        if (subset.parent == null) {
            return subset;
        }
        SetNode other = subset;
        while (other.parent != null) {
            other = other.parent;
        }
        // Second pass: every node on the path from subset is repointed directly at the root, so
        // later finds take one step.
        SetNode parent = subset.parent;
        SetNode current = subset;
        while (parent != other) {
            current.parent = other;
            current = parent;
            parent = current.parent;
        }
        return other;
    }

    /**
     * Check that are the given SubSet are in the same partition of the Set
     *
     * @param s1 SetNode contained in any SubSet
     * @param s2 SetNode contained in any SubSet
     * @return the result is that they are same partition or not.
     */
    public boolean sameSet(SetNode s1, SetNode s2) {
        return find(s1) == find(s2);
    }

    /**
     * Combines the two SubSet containing the given Two SetNodes
     *
     * @param subset1 SetNode contained in any SubSet
     * @param subset2 SetNode contained in any SubSet
     */
    public void union(SetNode subset1, SetNode subset2) {
        SetNode partition1 = find(subset1);
        SetNode partition2 = find(subset2);
        if (partition1 == partition2) {
            return;
        }
        // The smaller set is attached under the larger one. On a tie, partition1 goes under
        // partition2.
        if (partition1.rank > partition2.rank) {
            partition2.parent = partition1;
            partition1.rank += partition2.rank;
        } else {
            partition1.parent = partition2;
            partition2.rank += partition1.rank;
        }
    }

    /**
     * Detaches the given SetNode from its parent and resets the parent's
     * count.
     *
     * @param e any SetNode of the Subset which is to Reset
     */
    void reset(SetNode e) {
        // Only e's direct parent is reset, and its count becomes 1 even if other nodes still point
        // to it. e's own count is unchanged.
        SetNode root = e.parent;
        if (root != null) {
            root.rank = 1;
            e.parent = null;
        }
    }

    /**
     * For the Reset of all Elements of Sets
     *
     * @param elements the collection of the elements that are to reset
     */
    public void resetAll(Collection<Object> elements) {
        for (Iterator<Object> it = elements.iterator(); it.hasNext();) {
            // Every element must be a SetNode, or the cast throws ClassCastException.
            SetNode node = (SetNode) it.next();
            this.reset(node);
        }
    }

    /**
     * gets the value of the SetNode given
     *
     * @param s1 the SetNode
     * @return the Object this SetNode is containing
     */
    public Object getValue(SetNode s1) {
        return s1.value;
    }

}
