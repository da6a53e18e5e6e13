/*
 * Static entry point that rejects a null graph and wraps it in a new GraphFactory.
 */
package app.binding;

import app.util.Errors;

import javax.annotation.Nonnull;

final class GraphFactories {
   private GraphFactories() {
   }

   @Nonnull
   public static final GraphFactory forGraph(@Nonnull Graph graph) {
      if (graph == null) {
         throw Errors.nullNamed("graph");
      } else {
         return new GraphFactory(graph);
      }
   }
}
