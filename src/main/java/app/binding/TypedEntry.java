/*
 * Event about a Binding that also carries an ItemCollectionProvider, given at construction and
 * returned by getTable.
 */
package app.binding;

import app.util.ItemEvent;

import javax.annotation.Nonnull;

public final class TypedEntry extends ItemEvent<Binding> {
   private final ItemCollectionProvider table;

   public TypedEntry(@Nonnull Binding original, @Nonnull ItemCollectionProvider table) {
      super(original);
      this.table = table;
   }

   @Nonnull
   public final ItemCollectionProvider getTable() {
      return this.table;
   }
}
