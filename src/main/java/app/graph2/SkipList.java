/*
 * Keeps values in comparator order in a stack of doubly linked levels. The base level holds every
 * element, and each element also has a tower of copies on a randomly chosen number of levels above
 * it, joined by above and below links. Every level is bounded by its own head and tail sentinels,
 * recognized by a null prev or a null next, and compareTo treats them as lower and upper limits so
 * that walks stop at the ends. Searches start at topHead, walk right, then drop a level until they
 * reach the base. Besides sorted insert, linkBetween offers positional insertion that ignores the
 * comparator, and removals drop any empty levels left at the top.
 */
package app.graph2;

import app.util.Marker;
import java.util.Comparator;
import java.util.Iterator;

@Deprecated
@Marker
public class SkipList {
    /**
     * One cell on one level. prev and next run along the level, while above and below connect the
     * copies of one value in its tower. Sentinels have a null value and a null prev (head) or a
     * null next (tail).
     */
    public static class Node2 {
        Object value;
        Node2 next;
        Node2 prev;
        Node2 above;
        Node2 below;

        /**
         * Returns the following node, or null when that node is the tail sentinel, which is
         * detected by its null next.
         */
        public Node2 next2() {
            if (next.next != null) return next;
            else return null;
        }
        /**
         * Returns null when the previous node is the head sentinel.
         */
        public Node2 prev() {
            if (prev.prev != null) return prev;
            else return null;
        }
        public Object getValue() { return value; }
    }

    /**
     * Base-level sentinels. They stay fixed for the list's lifetime, and first, last and iteration
     * all start from them.
     */
    private final Node2 head, tail;
    /**
     * Sentinels of the highest level, where every search begins. They change as levels are added
     * or removed.
     */
    private Node2 topHead, topTail;
    /**
     * Number of levels including the base, kept at 1 or more.
     */
    private int levelCount;
    private Comparator<Object> comparator;
    /**
     * Counts base-level elements only, not the tower copies above them.
     */
    private int size;

    /**
     * Created with the fixed seed 42 and used only by randomLevel.
     */
    private SafeRandom random = new SafeRandom(42L);

    /**
     * Starts with a single empty level whose head links straight to its tail.
     */
    public SkipList(final Comparator<Object> comparator) {
        head = topHead = new Node2();
        tail = topTail = new Node2();
        head.next = tail;
        tail.prev = head;

        this.comparator = comparator;
        size = 0;
        levelCount = 1;
    }

    public SkipList() {
        this(Sorting.naturalOrder());
    }

    /**
     * Returns the base-level node of the new tower. Each walk moves on only while the new value
     * compares strictly greater, so a value equal to existing ones is placed before all of them.
     */
    public Node2 insert(Object newValue) {
        int assignedLevel = randomLevel();
        Node2 curNode = topHead;
        // find the insertion point on the current top level
        while (compareTo(newValue, curNode.next) > 0) {
            curNode = curNode.next;
        }
        Node2 lastCreated = null;
        Node2 topNode = null;
        Node2 newNode;
        // counter tracks the level curNode is on, starting from the current top.
        int counter = levelCount;
        // Any level missing for the tower is created holding only the new value, and lastCreated
        // keeps the lowest of these so the rest of the tower can hang beneath it. Example: with
        // one level and assignedLevel 3, levels 2 and 3 are created and the level-2 node becomes
        // lastCreated. counter then equals the old levelCount, which is below assignedLevel, so
        // curNode does not descend.
        while (levelCount < assignedLevel) {
            // add a new level above the current top, holding only the new value
            newNode = new Node2();
            newNode.value = newValue;
            Node2 newTopHead = new Node2();
            Node2 newTopTail = new Node2();
            newTopHead.below = topHead;
            topHead.above = newTopHead;
            topHead = newTopHead;
            newTopTail.below = topTail;
            topTail.above = newTopTail;
            topTail = newTopTail;
            newTopTail.prev = newNode;
            newTopHead.next = newNode;
            newNode.prev = newTopHead;
            newNode.next = newTopTail;
            // link to the level below, if relevant
            if (topNode != null) {
                newNode.below = topNode;
                topNode.above = newNode;
            } else lastCreated = newNode;
            topNode = newNode;
            levelCount++;
        }
        // move down levels until new value needs linking in
        while (counter > assignedLevel) {
            curNode = curNode.below;
            counter--;

            while (compareTo(newValue, curNode.next) > 0)
                curNode = curNode.next;

        }

        // link the new value into every remaining level down to the base level
        while (true) {
            // The node is linked after curNode, which is the last node on this level that compares
            // less than the new value, or the head sentinel.
            newNode = new Node2();
            newNode.value = newValue;
            newNode.prev = curNode;
            newNode.next = curNode.next;
            curNode.next.prev = newNode;
            curNode.next = newNode;
            if (lastCreated != null) {
                newNode.above = lastCreated;
                lastCreated.below = newNode;
            }
            lastCreated = newNode;
            curNode = curNode.below;
            // A null below means the base level was just linked, so the tower is complete.
            if (curNode == null) {
                size++;
                return newNode;
            }
            while (compareTo(newValue, curNode.next) > 0)
                curNode = curNode.next;
        }
    }

    /**
     * Levels range from 1 to 12: one plus the number of leading true results from nextBoolean, cut
     * off after eleven.
     */
    private int randomLevel() {
        int level = 1;
        if (random.nextBoolean()) {
            level++;
            if (random.nextBoolean()) {
                level++;
                if (random.nextBoolean()) {
                    level++;
                    if (random.nextBoolean()) {
                        level++;
                        if (random.nextBoolean()) {
                            level++;
                            if (random.nextBoolean()) {
                                level++;
                                if (random.nextBoolean()) {
                                    level++;
                                    if (random.nextBoolean()) {
                                        level++;
                                        if (random.nextBoolean()) {
                                            level ++;
                                            if (random.nextBoolean()) {
                                                level++;
                                                if (random.nextBoolean()) level++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return level;
    }

    /**
     * Removes every base-level node from toRemove through toReplace, both ends included, together
     * with their towers. toRemove must be a base-level node at or before toReplace. The removed
     * nodes keep their own next links, and the counting loop relies on them to walk the range.
     */
    public void replaceNode(Node2 toRemove, Node2 toReplace) {
        if (toRemove == toReplace) {
            removeNode(toRemove);
            return;
        }

        // splice the range out of every level
        Node2 prevBase = toRemove.prev;
        Node2 nextBase = toReplace.next;
        int i;
        // On each level, prevBase and nextBase are the nearest surviving nodes on either side of
        // the range, and relinking them drops the range's tower nodes on that level. To climb,
        // each side walks outward to a node with an above link. Every level's sentinels below the
        // top have such a link, so the walk ends there at the latest.
        for (i = 0; i < levelCount; ++i) {
            prevBase.next = nextBase;
            nextBase.prev = prevBase;
            // The top level has nothing above it, so climbing stops there.
            if (i != levelCount - 1) {
                while (prevBase.above == null)
                    prevBase = prevBase.prev;
                prevBase = prevBase.above;
                while (nextBase.above == null) nextBase = nextBase.next;
                nextBase = nextBase.above;
            }
        }
        removeEmptyLevels();

        // count the removed nodes
        while (toRemove != toReplace) {
            toRemove = toRemove.next;
            size--;
        }
        // The loop stops at toReplace without counting it, so one more decrement covers it.
        size--;
    }

    /**
     * Places the value right after the base-level node previous without consulting the comparator,
     * so the order is not checked, while find, ceiling and floor rely on sorted order.
     */
    public Node2 insertAfter(Node2 previous, Object newValue) {
        if (previous == null) {
            // insert as first element
            if (size == 0) return insert(newValue);
            else return insertBefore(first(), newValue);
        } else {
            Node2 after = previous.next;
            return linkBetween(newValue, previous, after);
        }
    }

    /**
     * Mirrors insertAfter by linking the value just before the base-level node next.
     */
    public Node2 insertBefore(Node2 next, Object newValue) {
        if (next == null) {
            // insert as last element
            if (size == 0) return insert(newValue);
            else return insertAfter(last(), newValue);
        } else {
            Node2 before = next.prev;
            return linkBetween(newValue, before, next);
        }
    }

    /**
     * before and after must be adjacent nodes on the base level. The list first gains empty levels
     * until it is as tall as the new tower, which guarantees that the climbing loops below reach a
     * sentinel with an above link. A node is then linked on each level from the base upward.
     */
    private Node2 linkBetween(Object newValue, Node2 before, Node2 after) {
        int assignedLevel = randomLevel();
        int counter = 0;
        // add higher levels, as necessary
        Node2 possibleTopNode = null;

        while (levelCount < assignedLevel) {
            // add link to new head node
            Node2 newTopHead = new Node2();
            Node2 newTopTail = new Node2();
            newTopHead.below = topHead;
            topHead.above = newTopHead;
            topHead = newTopHead;
            newTopTail.below = topTail;
            topTail.above = newTopTail;
            topTail = newTopTail;
            newTopHead.next = newTopTail;
            newTopTail.prev = newTopHead;
            levelCount++;
        }


        Node2 topNode = null;
        // add indexing nodes
        while (true) {
            Node2 newNode = new Node2();
            newNode.value = newValue;
            newNode.prev = before;
            newNode.next = after;
            before.next = newNode;
            after.prev = newNode;

            // Each new node hangs above the node made on the level below it. The first has nothing
            // below and is kept in topNode, which the method returns, so the result is the
            // base-level node.
            if (possibleTopNode != null) {
                newNode.below = possibleTopNode;
                possibleTopNode.above = newNode;
            } else topNode = newNode;
            possibleTopNode = newNode;
            // Stops once the tower holds assignedLevel nodes.
            if (++counter >= assignedLevel) break;

            // We have to walk up levels by examining previous and next Nodes.
            // Go up a level on these Nodes, and spinoff prev/next relationship off that.
            while (true) {
                if (before.above == null) {
                    before = before.prev;
                } else {
                    before = before.above;
                    break;
                }
            }
            while (true) {
                if (after.above == null) {
                    after = after.next;
                } else {
                    after = after.above;
                    break;
                }
            }
        }
        size++;
        return topNode;
    }

    public int size() {
        return size;
    }

    /**
     * Unlinks the given node and every node above it, clearing all four links of each, so passing
     * a base-level node removes its whole tower. size drops by one.
     */
    public void removeNode(Node2 nodeToRemove) {
        do {
            // splice out of level
            Node2 prev = nodeToRemove.prev;
            Node2 next = nodeToRemove.next;
            Node2 above = nodeToRemove.above;
            nodeToRemove.above = nodeToRemove.below = nodeToRemove.next = nodeToRemove.prev = null;
            prev.next = next;
            next.prev = prev;

            // move to next node
            if (above == null) break;
            nodeToRemove = above;
        } while (true);
        removeEmptyLevels();
        size--;
    }

    /**
     * Drops top levels whose head links directly to the tail, stops at the first level that still
     * holds a node, and never removes the base. Nulling above keeps the new top sentinels from
     * pointing at the discarded level.
     */
    private void removeEmptyLevels() {
        while (levelCount > 1) {
            if (topHead.next != topTail) break;
            topHead = topHead.below;
            topTail = topTail.below;
            topHead.above = null;
            topTail.above = null;
            levelCount--;
        }
    }


    /**
     * Resets to one empty level by relinking the base sentinels and cutting their above links. All
     * other nodes simply become unreachable.
     */
    public void clear() {
        head.next = tail;
        tail.prev = head;
        head.above = tail.above = null;
        levelCount = 1;
        topHead = head;
        topTail = tail;
        size = 0;
    }

    /**
     * Steps one node along the level and returns null when that lands on the tail sentinel.
     * nextNode(head) therefore gives the first element, or null when the list is empty.
     */
    public Node2 nextNode(Node2 node) {
        node = node.next;
        if (node.next == null) return null;
        return node;
    }

    /**
     * Returns null when the step lands on the head sentinel, so prevNode(tail) gives the last
     * element.
     */
    public Node2 prevNode(Node2 node) {
        node = node.prev;
        if (node.prev == null) return null;
        return node;
    }

    public Node2 first() {
        return nextNode(head);
    }

    public Node2 last() { return prevNode(tail); }

    /**
     * Walks the base level from the first element, yielding values in list order.
     */
    Iterator iterator() {
        return new SkipListIterator(this, head);
    }

    private static class SkipListIterator implements Iterator {

        private final SkipList outer;
        /**
         * The node whose value the next call to next() returns, or null once the last element has
         * been passed.
         */
        private Node2 current;

        public SkipListIterator(SkipList skipList, Node2 start) {
            this.outer = skipList;
            this.current = outer.nextNode(start);
        }

        @Override
        public boolean hasNext() {
            return this.current != null;
        }

        /**
         * Valid only while hasNext is true; once current is null, reading its value throws a
         * NullPointerException.
         */
        @Override
        public Object next() {
            Object returnValue = current.value;
            current = outer.nextNode(current);
            return returnValue;
        }

        @Override
        public void remove() {
            // The element returned by the latest next() sits just before current, or is the last
            // element when current is null.
            outer.removeNode(current == null ? outer.last() : outer.prevNode(current));
        }
    }

    /**
     * Descends from the top, moving right while the key compares greater. On the base level,
     * currentNode is the last node smaller than the key, so only its successor is checked for
     * equality. With duplicates this returns the leftmost equal node, and it returns null when
     * nothing matches.
     */
    public Node2 find(Object newValue) {
        Node2 currentNode = topHead;
        do {
            while (compareTo(newValue, currentNode.next) > 0)
                currentNode = currentNode.next;
            if (currentNode.below != null) {
                currentNode = currentNode.below;
                continue;
            } else if (compareTo(newValue, currentNode.next) == 0) {
                return currentNode.next;
            } else
                return null;
        } while (true);
    }

    /**
     * Uses the same descent as find but returns currentNode itself, the last base-level node whose
     * value is strictly less than key. It returns null when currentNode is still the head
     * sentinel. For values 1, 3 and 5, key 4 gives the node holding 3 and key 1 gives null.
     */
    public Node2 ceiling(Object key) {
        Node2 currentNode = topHead;
        do {
            while (compareTo(key, currentNode.next) > 0)
                currentNode = currentNode.next;
            if (currentNode.below != null) {
                currentNode = currentNode.below;
                continue;
            } else if (currentNode.next == null || currentNode.prev == null) {
                return null;
            } else return currentNode;
        } while (true);
    }

    /**
     * Descends from topTail, moving left while the key compares less than the previous value. On
     * the base level it stops at the first node whose value is strictly greater than key and
     * returns it, or null when it is still the tail sentinel. For values 1, 3 and 5, key 4 gives
     * the node holding 5 and key 5 gives null.
     */
    public Node2 floor(Object key) {
        Node2 currentNode = topTail;
        do {
            while (compareTo(key, currentNode.prev) < 0)
                currentNode = currentNode.prev;
            if (currentNode.below != null) {
                currentNode = currentNode.below;
                continue;
            } else if (currentNode.next == null || currentNode.prev == null) {
                return null;
            } else return currentNode;
        } while (true);
    }

    /**
     * Sentinels carry no value, so a head (null prev) always compares as smaller than the lookup
     * and a tail (null next) as larger. This stops every walk at a level's ends without calling
     * the comparator on them.
     */
    private int compareTo(Object lookup, Node2 check) {
        if (check.prev == null) return 1;
        if (check.next == null) return -1;
        return comparator.compare(lookup, check.value);
    }

    /**
     * Writes the size, then each value in order followed by a comma and a space.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("SkipList{ size: ").append(size()).append("; ");
        for (Iterator ii = iterator(); ii.hasNext(); ) {
            buf.append(ii.next()).append(", ");
        }
        buf.append("}");
        return buf.toString();
    }

    private static final boolean debugEnabled = false;


}
