package app.view.input;

import app.binding.GraphNode;

/**
 * The grid constraint of bends: snaps a moved bend to the grid.
 */
public interface ModeEventListener extends MoveConstraint<GraphNode>
{
}
