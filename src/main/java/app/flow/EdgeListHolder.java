/*
 * Holds one LazySequence of Node2 items that only code in app.flow can construct or set.
 */
package app.flow;

import app.binding.Node2;

import javax.annotation.Nonnull;

public final class EdgeListHolder
{
   private LazySequence<Node2> edgeList;

   EdgeListHolder() {
   }

   @Nonnull
   public final LazySequence<Node2> getEdgeList() {
      // Returns null until setEdgeList has been called.
      return this.edgeList;
   }

   final void setEdgeList(@Nonnull LazySequence<Node2> edgeList) {
      this.edgeList = edgeList;
   }

}
