/*
 * Callback that computes a value of type T from the tool context, the graph, the current value, an
 * item and a location.
 */
package app.view.input;

import app.binding.EditableItem;
import app.binding.Graph;
import app.geometry.Point;

public interface ValueProvider<T> {
   T provide(ToolContext ctx, Graph graph, T value, EditableItem item, Point location);
}
