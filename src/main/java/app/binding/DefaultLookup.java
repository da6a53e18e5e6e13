package app.binding;

import app.binding.config.Constants;
import app.util.CollectionUtils;
import app.util.Cursor2;

import javax.annotation.Nonnull;

/**
 * Edge resolver that reuses the provider's first edge and creates a new one otherwise.
 */
public class DefaultLookup extends StyleBase {
   private boolean flag;

   /**
    * Both modes DEFAULT, enabled from the start.
    */
   public DefaultLookup() {
      this.setSourceMode(Constants.DEFAULT);
      this.setTargetMode(Constants.DEFAULT);
      this.setEnabled(true);
   }

   public final boolean isFlag() {
      return this.flag;
   }

   public final void setFlag(boolean flag) {
      this.flag = flag;
   }

   @Override
   public Component2 resolveEdge(EdgeProvider column, CreationSite site, Component2 edge, Node2 parents, boolean parentsFlag, Node2 opposite, boolean oppositeFlag) {
      // flag picks which edges the provider lists.
      Cursor2 it = CollectionUtils.first(column.edges(this.isFlag()));
      if (it.isPresent()) {
         return column.reuse((Component2)it.get());
      } else {
         return this.lookupFallback(column, site, edge, parents, parentsFlag, opposite, oppositeFlag);
      }
   }

   /**
    * Subclasses can override to create edges differently; this one passes nulls to create.
    */
   @Nonnull
   protected Component2 lookupFallback(@Nonnull EdgeProvider column, @Nonnull CreationSite site, @Nonnull Component2 edge, @Nonnull Node2 parents, boolean parentsFlag, @Nonnull Node2 opposite, boolean oppositeFlag) {
      return column.create(null, null);
   }
}
