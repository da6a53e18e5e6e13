package app.view.input;

import app.binding.Graph;
import app.binding.Node2;
import app.geometry.Point;

/**
 * Has one abstract method, so a lambda or method reference can implement it.
 */
public interface BoundsAdjuster {
    /**
     * Returns the adjusted value for the given item.
     */
    Node2 adjustBounds(ToolContext context, Graph graph, Point location, Node2 bounds);
}
