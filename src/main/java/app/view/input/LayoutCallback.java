/*
 * Single callback deriving a Component2 from two snap points and given geometry.
 */
package app.view.input;

import app.binding.Component2;
import app.binding.Graph;

public interface LayoutCallback {

  Component2 compute(ToolContext ctx, Graph graph, SnapPoint start, SnapPoint end, Component2 geometry);
}
