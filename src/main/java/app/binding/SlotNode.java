/*
 * Presents a sequence of anchor locations: the leading anchor, then the location of each child in
 * order, then the trailing anchor. The sequence is computed on each access from the current
 * fields, so the setters change what later reads and iterations see.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.util.Cursor2;
import app.util.ListEnumerable;
import app.util.Marker;
import app.util.QueryIterable;

import java.util.Iterator;
import java.util.NoSuchElementException;

@Deprecated
@Marker
public class SlotNode implements ListEnumerable<AnchorLocation>, QueryIterable<AnchorLocation> {
    private ListEnumerable<GraphNode> children;
    private AnchorLocation leading;
    private AnchorLocation trailing;

    public SlotNode(ListEnumerable<GraphNode> children, AnchorLocation leading, AnchorLocation trailing) {
        this.children = children;
        this.leading = leading;
        this.trailing = trailing;
    }

    public final ListEnumerable<GraphNode> getChildren() {
        return this.children;
    }

    public final void setChildren(ListEnumerable<GraphNode> newValue) {
        children = newValue;
    }

    public final AnchorLocation getLeading() {
        return this.leading;
    }

    public final void setLeading(AnchorLocation newValue) {
        leading = newValue;
    }

    public final AnchorLocation getTrailing() {
        return this.trailing;
    }

    public final void setTrailing(AnchorLocation newValue) {
        trailing = newValue;
    }

    @Override
    public final int size() {
        // Two more than the child count, for the leading and trailing anchors; no children give a
        // size of 2.
        return children.size() + 2;
    }

    @Override
    public final AnchorLocation getAt(int index) {
        if (index == 0) {
            return leading;
        } else {
            // Index 0 is the leading anchor, 1 to n map to child index-1, and any index above n
            // gives trailing. Example: with 3 children, index 2 is child 1's location and index 4
            // is trailing.
            return index > children.size() ? trailing : children.getAt(index - 1).getLocation();
        }
    }

    @Override
    public final Cursor2<AnchorLocation> iterator2() {
        return new SlotNode.SlotIterator(this);
    }

    /**
     * Walks indexes 0 to size-1 through getAt. index starts at -1, so moveNext must run before
     * current is read.
     */
    private static class SlotIterator implements Cursor2<AnchorLocation>, Iterator<AnchorLocation> {
        private final SlotNode owner;
        private int index;
        /**
         * Marks that moveNext already ran for the element not yet returned, so repeated hasNext
         * calls do not skip one.
         */
        private boolean advanced;
        private boolean hasNextFlag;

        public SlotIterator(SlotNode owner) {
            this.owner = owner;
            this.index = -1;
        }

        @Override
        public final AnchorLocation current() {
            return owner.getAt(index);
        }

        @Override
        public final void dispose() {
        }

        @Override
        public final boolean moveNext() {
            try {
                // size is read again on every step, so changing the children during iteration
                // changes where it stops.
                ++index;
                return index < owner.size();
            } catch (NoSuchElementException ex) {
                throw wrapError(ex);
            }
        }

        /**
         * Back to -1, so the next moveNext starts over at the leading anchor.
         */
        @Override
        public final void reset() {
            index = -1;
        }

        public final Object currentObject() {
            return owner.getAt(index);
        }

        @Override
        public AnchorLocation next() {
            try {
                if (!advanced) {
                    advanced = true;
                    hasNextFlag = moveNext();
                }
            } catch (NoSuchElementException ex) {
                throw wrapError(ex);
            }

            try {
                if (hasNextFlag) {
                    advanced = false;
                    return current();
                }
            } catch (NoSuchElementException ex) {
                throw wrapError(ex);
            }

            throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext() {
            try {
                if (!advanced) {
                    advanced = true;
                    hasNextFlag = moveNext();
                }
            } catch (NoSuchElementException ex) {
                throw wrapError(ex);
            }

            return hasNextFlag;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private static NoSuchElementException wrapError(NoSuchElementException error) {
            return error;
        }
    }
}
