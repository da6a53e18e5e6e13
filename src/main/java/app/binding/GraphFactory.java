/*
 * Builds query and registry helpers bound to one graph. Each create method looks up the graph's
 * ConverterRegistry when it is called and passes it to a new helper, so every call returns a fresh
 * object built on whatever registry the graph holds at that moment.
 */
package app.binding;

import app.util.Errors;

import javax.annotation.Nonnull;

public final class GraphFactory {
   @Nonnull
   private final Graph graph;

   public GraphFactory(@Nonnull Graph graph) {
      if (graph == null) {
         throw Errors.nullNamed("graph");
      } else {
         this.graph = graph;
      }
   }

   @Nonnull
   public final EntityQueries createFirst() {
      return new EntityQueries(this.graph.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final ItemLookupFactory createSecond() {
      return new ItemLookupFactory(this.graph.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final LookupFacade createThird() {
      return new LookupFacade(this.graph.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final ElementQueries createFourth() {
      return new ElementQueries(this.graph.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final FactoryRegistry createFifth() {
      return new FactoryRegistry(this.graph.lookup(ConverterRegistry.class));
   }
}
