/*
 * Callback contract receiving a tool context, a ready tracker and a binding change.
 */
package app.view.input;

import app.binding.Binding;

public interface BindingHandler {
  void handle(ToolContext canvasContext, ReadyTracker context, Binding change);
}
