/*
 * Keeps values in a sorted skip list built from four-way linked nodes, with a column of sentinel
 * nodes at each end of every level. The bottom level holds every value, and each upper level holds
 * a random subset, stacked into towers through above and below links. insert places a value by
 * comparator order, while insertAfter and insertBefore place it by position and both share
 * linkNew. find, floor and ceiling search from the top level downwards. remove and removeRange
 * unlink whole towers and then call trimLevels, which drops empty top levels. The leftmost and
 * rightmost top sentinels, levelCount and size are shared by all of these and must be updated
 * together.
 */
package app.view.input;

import app.util.Cursor2;
import app.util.Marker;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;

@SuppressWarnings("unchecked") final class SkipList<T> {
        /**
         * The fixed seed makes tower heights follow the same sequence in every instance, so the
         * same series of operations always builds the same structure.
         */
        private final Random random = new Random(42);
        private final Comparator<T> comparator;
        // top-left and top-right sentinels
        private Node2<T> leftmost, rightmost;
        // bottom-left and bottom-right sentinels
        private final Node2<T> head, tail;
        /**
         * levelCount includes the bottom level, so it is 1 when only the bottom sentinels exist;
         * size counts bottom-level value nodes only.
         */
        private int levelCount, size;


        /**
         * The bottom level starts as head linked straight to tail, and leftmost and rightmost
         * start on those same nodes and move up as levels are added.
         */
        public SkipList(Comparator<T> comparator) {
                leftmost = new Node2<>();
                rightmost = new Node2<>();
                head = leftmost;
                tail = rightmost;
                head.right = tail;
                tail.left = head;
                this.comparator = comparator;
                size = 0;
                levelCount = 1;
        }

        public SkipList() {
                this(new NaturalOrderComparator<>());
        }

        public final Node2<T> insert(T value) {
                int level = randomLevel();
                Node2<T> iterator = leftmost;
                while (compare(value, iterator.right) > 0) iterator = iterator.right;
                // offset is the level iterator stands on, counting the bottom as 1.
                int offset = levelCount;
                Node2<T> above = null, previous = null;
                // every new level on top holds only the new tower's node
                while (levelCount < level) {
                        Node2<T> entry = new Node2<>();
                        entry.key = value;
                        Node2<T> levelHead = new Node2<>();
                        Node2<T> levelTail = new Node2<>();
                        levelHead.below = leftmost;
                        leftmost.above = levelHead;
                        leftmost = levelHead;
                        levelTail.below = rightmost;
                        rightmost.above = levelTail;
                        rightmost = levelTail;
                        levelTail.left = entry;
                        levelHead.right = entry;
                        entry.left = levelHead;
                        entry.right = levelTail;
                        // above ends up as the lowest new-level entry, which the first pass of the
                        // linking loop attaches on top of the entry it inserts at the old top
                        // level.
                        if (previous == null) {
                                above = entry;
                        } else {
                                entry.below = previous;
                                previous.above = entry;
                        }
                        previous = entry;
                        levelCount++;
                }
                // descend to the highest level the new tower reaches
                while (offset > level) {
                        iterator = iterator.below;
                        offset--;
                        while (compare(value, iterator.right) > 0) iterator = iterator.right;
                }
                // One entry is linked per level, from the reached level down to the bottom, and
                // the bottom entry is returned once there is no level below.
                while (true) {
                        Node2<T> entry = new Node2<>();
                        entry.key = value;
                        entry.left = iterator;
                        entry.right = iterator.right;
                        iterator.right.left = entry;
                        iterator.right = entry;
                        if (above != null) {
                                entry.above = above;
                                above.below = entry;
                        }
                        above = entry;
                        iterator = iterator.below;
                        if (iterator == null) {
                                size++;
                                return entry;
                        }
                        while (compare(value, iterator.right) > 0) iterator = iterator.right;
                }
        }

        // geometric level between 1 and 12
        private int randomLevel() {
                int i = 1;
                while (i < 12 && (random.nextInt() & 1) == 0) {
                        i++;
                }
                return i;
        }

        /**
         * start and end must be bottom nodes with end reachable from start by right links; the
         * range is inclusive.
         */
        public final void removeRange(Node2<T> start, Node2<T> end) {
                if (start == end) {
                        remove(start);
                        return;
                }
                Node2<T> lStart = start.left;
                Node2<T> rEnd = end.right;
                // Each level is spliced from lStart to rEnd, and then both climb to the nearest
                // tower on their side. The sentinel columns have above links on every level but
                // the top, so the climb always ends. Upper nodes of the removed towers lie between
                // the two and are bypassed.
                for (int i = 0; i < levelCount; i++) {
                        lStart.right = rEnd;
                        rEnd.left = lStart;
                        if (i == levelCount - 1) break;
                        while (lStart.above == null) lStart = lStart.left;
                        lStart = lStart.above;
                        while (rEnd.above == null) rEnd = rEnd.right;
                        rEnd = rEnd.above;
                }
                trimLevels();
                // The removed bottom nodes keep their own right links, so this loop walks the
                // detached chain to count them; three nodes give two steps plus the final
                // decrement.
                while (start != end) {
                        start = start.right;
                        size--;
                }
                size--;
        }

        /**
         * Placement is positional and the comparator is not consulted. A null iterator inserts at
         * the front. On an empty list insert is used, which compares only against sentinels and so
         * never calls the comparator.
         */
        public final Node2<T> insertAfter(Node2<T> iterator, T value) {
                if (iterator == null) {
                        if (size == 0) return insert(value);
                        return insertBefore(first(), value);
                } else return linkNew(value, iterator, iterator.right);
        }

        /**
         * A null iterator appends after the last node.
         */
        public final Node2<T> insertBefore(Node2<T> iterator, T value) {
                if (iterator == null) {
                        if (size == 0) return insert(value);
                        return insertAfter(last(), value);
                } else return linkNew(value, iterator.left, iterator);
        }

        /**
         * start and end must be adjacent bottom nodes. Nothing here checks ordering, although
         * insert, find, floor and ceiling rely on a sorted bottom level.
         */
        private Node2<T> linkNew(T value, Node2<T> start, Node2<T> end) {
                int level = randomLevel();
                // Levels added here are empty, so the climbing steps below reach the sentinel
                // columns on them.
                while (levelCount < level) {
                        Node2<T> levelHead = new Node2<>();
                        Node2<T> levelTail = new Node2<>();
                        levelHead.below = leftmost;
                        leftmost.above = levelHead;
                        leftmost = levelHead;
                        levelTail.below = rightmost;
                        rightmost.above = levelTail;
                        rightmost = levelTail;
                        levelHead.right = levelTail;
                        levelTail.left = levelHead;
                        levelCount++;
                }
                Node2<T> bottom = null, below = null;
                for (int i = 0; ; ) {
                        Node2<T> entry = new Node2<>();
                        entry.key = value;
                        entry.left = start;
                        entry.right = end;
                        start.right = entry;
                        end.left = entry;
                        if (below == null) {
                                bottom = entry;
                        } else {
                                entry.below = below;
                                below.above = entry;
                        }
                        below = entry;
                        // i counts the levels linked so far, so the tower ends up exactly level
                        // nodes tall.
                        if (++i >= level) break;
                        while (start.above == null) start = start.left;
                        start = start.above;
                        while (end.above == null) end = end.right;
                        end = end.above;
                }
                size++;
                return bottom;
        }

        // consistency check of ordering and links
        private void verify() {
                for (Node2<T> first = head.right; first != tail; first = first.right) {
                        Node2<T> r = first.right;
                        // The r.right check skips the pair that ends at the tail sentinel.
                        if (r != null && r.right != null && comparator.compare(first.key, r.key) > 0) {
                                throw new RuntimeException();
                        }
                }
                Node2<T> first = head, last = tail;
                if (first.below != null) throw new RuntimeException();
                if (last.below != null) throw new RuntimeException();
                // first and last climb the sentinel columns one level per pass, and each node on a
                // level is also checked downward through its tower.
                for (int i = 0; i < levelCount; i++) {
                        for (Node2<T> d = first; d != null; d = d.right) {
                                if (d.left != null && d.left.right != d) throw new RuntimeException();
                                Node2<T> down = d;
                                for (int j = 0; j < i; j++) {
                                        if (down.above != null && down.above.below != down) throw new RuntimeException();
                                        down = down.below;
                                }
                        }
                        if (i < levelCount - 1) {
                                Node2<T> up = first.above;
                                if (up.below != first) throw new RuntimeException();
                                first = up;
                                up = last.above;
                                if (up.below != last) throw new RuntimeException();
                                last = up;
                        }
                }
                if (first.above != null) throw new RuntimeException();
                if (last.above != null) throw new RuntimeException();
                if (first != leftmost) throw new RuntimeException();
                if (last != rightmost) throw new RuntimeException();
        }

        public final int size() {
                return size;
        }

        /**
         * iterator must be the bottom node of its tower, because only above links are followed.
         * Every node is unlinked and its pointers are nulled.
         */
        public final void remove(Node2<T> iterator) {
                while (true) {
                        Node2<T> left = iterator.left;
                        Node2<T> right = iterator.right;
                        Node2<T> above = iterator.above;
                        iterator.above = iterator.below = iterator.right = iterator.left = null;
                        left.right = right;
                        right.left = left;
                        if (above != null) iterator = above;
                        else {
                                break;
                        }
                }
                trimLevels();
                size--;
        }

        // drops empty top levels
        private void trimLevels() {
                while (levelCount > 1 && leftmost.right == rightmost) {
                        rightmost = rightmost.below;
                        leftmost = leftmost.below;
                        rightmost.above = leftmost.above = null;
                        levelCount--;
                }
        }

        /**
         * Nulling the above links of head and tail detaches all upper levels at once.
         */
        public final void clear() {
                size = 0;
                levelCount = 1;
                head.right = tail;
                tail.left = head;
                head.above = tail.above = null;
                rightmost = tail;
                leftmost = head;
        }

        /**
         * Returns null when the neighbour is the head sentinel, which is recognised by its null
         * left link.
         */
        public final Node2<T> previous(Node2<T> node) {
                Node2<T> previous = node.left;
                if (previous.left == null) {
                        return null;
                }
                return previous;
        }

        public final Node2<T> next(Node2<T> node) {
                Node2<T> next = node.right;
                if (next.right == null) return null;
                return next;
        }

        /**
         * Returns null on an empty list, because head's right is then the tail sentinel.
         */
        public final Node2<T> first() {
                return next(head);
        }

        public final Node2<T> last() {
                return previous(tail);
        }

        public final Cursor2 iterator() {
                return new SkipListIterator<>(this);
        }

        /**
         * On each level the walk stops before the first key greater than or equal to value. At the
         * bottom, iterator.right is therefore the leftmost such node, so among duplicates the
         * first is returned, and the tail compares as -1, which yields null.
         */
        public final Node2<T> find(T value) {
                Node2<T> iterator = leftmost;
                while (true) {
                        while (compare(value, iterator.right) > 0) {
                                iterator = iterator.right;
                        }
                        if (iterator.below == null) {
                                if (compare(value, iterator.right) != 0) return null;
                                return iterator.right;
                        }
                        iterator = iterator.below;
                }
        }

        // last node whose key is below the value
        public final Node2<T> floor(T value) {
                Node2<T> next = leftmost;
                while (true) {
                        while (compare(value, next.right) > 0) {
                                next = next.right;
                        }
                        if (next.below == null) {
                                // The walk never steps onto a tail sentinel, because compare
                                // returns -1 for it, so only the head case can trigger here.
                                if ((next.right == null) || (next.left == null)) return null;
                                return next;
                        }
                        next = next.below;
                }
        }

        // first node whose key is above the value
        public final Node2<T> ceiling(T value) {
                Node2<T> next = rightmost;
                while (true) {
                        while (compare(value, next.left) < 0) {
                                next = next.left;
                        }
                        if (next.below == null) {
                                if ((next.right == null) || (next.left == null)) return null;
                                return next;
                        }
                        next = next.below;
                }
        }

        // head sentinels count as smallest, tail sentinels as largest
        private int compare(T value, Node2<T> node) {
                if (node.left == null) return 1;
                if (node.right == null) return -1;
                return comparator.compare(value, node.key);
        }

        @Deprecated
        @Marker
        public static final class Node2<T> {

                T key;
                @Deprecated
                @Marker
                public Node2<T> right, left;
                Node2<T> above, below;

                /**
                 * Returns null when the neighbour is a tail sentinel, so callers see only value
                 * nodes.
                 */
                public final Node2<T> getRight() {
                        if (right.right == null) return null;
                        return right;
                }

                public final Node2<T> getLeft() {
                        if (left.left == null) return null;
                        return left;
                }

                public final T getKey() {
                        return key;
                }

        }

        /**
         * A null node means iteration has not started, and exhausted stays set until reset.
         */
        private static class SkipListIterator<T> implements Cursor2<T>, Iterator<T> {
                private final SkipList<T> skipList;
                private Node2<T> node;
                private boolean exhausted, nextCalled, nextAvailable;


                public SkipListIterator(SkipList<T> skipList) {
                        this.skipList = skipList;
                        exhausted = false;
                        node = null;
                }

                @Override
                public final boolean moveNext() {
                        if (exhausted) return false;
                        // The first step starts from first(), and later steps follow next(), which
                        // returns null at the tail sentinel.
                        node = node == null ? skipList.first() : skipList.next(node);
                        if (node != null) return true;
                        exhausted = true;
                        return false;
                }

                @Override
                public final void reset() {
                        node = null;
                        exhausted = false;
                }

                public final Object currentAsObject() {
                        return current();
                }

                /**
                 * Valid only after moveNext has returned true, because node is null before that
                 * and after dispose.
                 */
                @Override
                public final T current() {
                        return node.key;
                }

                @Override
                public final void dispose() {
                        node = null;
                        exhausted = true;
                }


                /**
                 * nextCalled marks a look-ahead already done by hasNext. next consumes it, so
                 * repeated hasNext calls advance only once.
                 */
                @Override
                public T next() {
                        if (!nextCalled) {
                                nextCalled = true;
                                nextAvailable = moveNext();
                        }
                        if (nextAvailable) {
                                nextCalled = false;
                                return this.current();
                        } else {
                                throw new NoSuchElementException();
                        }
                }

                @Override
                public boolean hasNext() {
                        if (!nextCalled) {
                                nextCalled = true;
                                nextAvailable = moveNext();
                        }
                        return nextAvailable;
                }

                /**
                 * Removes an object from the source {@code Iterator<T>}. Not supported.
                 */
                @Override
                public void remove() {
                        throw new UnsupportedOperationException();
                }
        }

        /**
         * Keys must implement Comparable, otherwise the cast throws ClassCastException.
         */
        private static class NaturalOrderComparator<T>  implements Comparator<T> {
                @Override
                public final int compare(T x, T y) {
                        Comparable<? super T> value = (Comparable<? super T>) x;
                        return value.compareTo(y);
                }
        }@Override
        public String toString() {
                // Every value is followed by a separator, so two entries a and b give "SkipList{
                // size: 2; a, b, }".
                var value = new StringBuilder();
                value.append("SkipList{ size: ").append(size()).append("; ");
                Cursor2 cursor = this.iterator();
                while (cursor.moveNext()) {
                        value.append(cursor.current()).append(", ");
                }
                value.append("}");
                return value.toString();
        }

}
