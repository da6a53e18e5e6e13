/*
 * Builds query helpers bound to one GraphContext: QueryFactory instances for the Container2 and
 * LabelBuilder types, and a LookupFacade. Each create call looks up the context's
 * ConverterRegistry again and returns a new object; the constructor rejects a null context.
 */
package app.binding;

import app.util.Errors;

import javax.annotation.Nonnull;

public final class TableFactory {
   @Nonnull
   private final GraphContext table;

   public TableFactory(@Nonnull GraphContext table) {
      if (table == null) {
         throw Errors.nullNamed("table");
      } else {
         this.table = table;
      }
   }

   @Nonnull
   public final QueryFactory<Container2> createPrimary() {
      return new QueryFactory<>(Container2.class, this.table.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final QueryFactory<LabelBuilder> createSecondary() {
      return new QueryFactory<>(LabelBuilder.class, this.table.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final LookupFacade createIndex() {
      return new LookupFacade(this.table.lookup(ConverterRegistry.class));
   }
}
