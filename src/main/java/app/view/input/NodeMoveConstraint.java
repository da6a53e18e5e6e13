/*
 * Narrows MoveConstraint to GraphNode items without adding members.
 */
package app.view.input;

import app.binding.GraphNode;

public interface NodeMoveConstraint extends MoveConstraint<GraphNode> {
}
