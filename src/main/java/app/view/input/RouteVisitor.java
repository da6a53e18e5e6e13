/*
 * Contract over a ToolContext and a Component2 route: a lookup that returns a LineOrientation for
 * an int, two boolean tests, and apply, which also receives a Graph.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Component2;
import app.binding.Graph;

public interface RouteVisitor {
   @Nonnull
   LineOrientation lookup(@Nonnull ToolContext m, @Nonnull Component2 task, int trail);

   boolean check(@Nonnull ToolContext m, @Nonnull Component2 task, boolean noDraw);

   boolean accepts(@Nonnull ToolContext m, @Nonnull Component2 task);

   void apply(@Nonnull ToolContext ctx, @Nonnull Graph mapping, @Nonnull Component2 route);
}
