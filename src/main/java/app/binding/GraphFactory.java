package app.binding;

import app.util.Errors;

import javax.annotation.Nonnull;

/**
 * Each create call looks the holder up again and returns a new object.
 */
public final class GraphFactory {
   @Nonnull
   private final Graph graph;

   public GraphFactory(@Nonnull Graph graph) {
      // Guards against null in spite of the annotation.
      if (graph == null) {
         throw Errors.nullNamed("graph");
      } else {
         this.graph = graph;
      }
   }

   @Nonnull
   public final RendererScope createFirst() {
      return new RendererScope(this.graph.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final RendererAccess createSecond() {
      return new RendererAccess(this.graph.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final Direction2 createThird() {
      return new Direction2(this.graph.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final RendererBinding createFourth() {
      return new RendererBinding(this.graph.lookup(ConverterRegistry.class));
   }

   @Nonnull
   public final RendererSession createFifth() {
      return new RendererSession(this.graph.lookup(ConverterRegistry.class));
   }
}
