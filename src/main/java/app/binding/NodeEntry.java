/*
 * Event about a LabelNode that passes the original node to ItemEvent and also carries a target
 * node and an optional GraphContext. getNode returns the target, not the original.
 */
package app.binding;

import app.util.ItemEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class NodeEntry extends ItemEvent<LabelNode> {
   private final LabelNode target;
   private final GraphContext table;

   public NodeEntry(@Nonnull LabelNode original, @Nonnull LabelNode target, @Nullable GraphContext table) {
      super(original);
      this.target = target;
      this.table = table;
   }

   @Nonnull
   public final LabelNode getNode() {
      return this.target;
   }

   @Nullable
   public final GraphContext getValue3() {
      return this.table;
   }
}
