package app.binding;

import app.util.ItemEvent;

import javax.annotation.Nonnull;

/**
 * Event that pairs a binding with its table model.
 */
public final class TypedEntry extends ItemEvent<Binding> {
   private final TableModel table;

   public TypedEntry(@Nonnull Binding original, @Nonnull TableModel table) {
      super(original);
      this.table = table;
   }

   @Nonnull
   public final TableModel getTable() {
      return this.table;
   }
}
