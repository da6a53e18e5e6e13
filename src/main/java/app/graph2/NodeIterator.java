package app.graph2;

import javax.annotation.Nullable;

/**
 * A cursor over nodes. current2 may return null.
 */
public interface NodeIterator extends Cursor2 {
   @Nullable
   default Node2 current2() { return node(); }

   /** Same as {@link #current2()}; an implementation overrides one of the two. */
   @Nullable
   default Node2 node() { return current2(); }

   /** Same as {@link #current2()}. */
   @Nullable
   default Node2 currentNode() { return current2(); }

   /** Iterator style: returns the current node and advances. */
   @Override
   default Node2 next() { Node2 c = current2(); advance(); return c; }

   void rewind();

   void removeCurrent();
}
