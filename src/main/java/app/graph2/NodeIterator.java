package app.graph2;

import javax.annotation.Nullable;

/**
 * A cursor over nodes. current2 may return null.
 */
public interface NodeIterator extends Cursor2 {
   @Nullable
   Node2 current2();

   void rewind();

   void removeCurrent();
}
