package app.view.input;

import app.binding.Node2;

/**
 * Decides whether and where the nodes inside a table move when the table's stripes change; looked
 * up from the input mode context.
 */
public interface LabelPlacementStrategy
{
  /**
   * handles, accepts and canMove only answer questions; move is the one call meant to change the
   * node.
   */
  boolean handles(ToolContext context, Node2 node);

  boolean accepts(ToolContext context, Node2 node);

  boolean canMove(ToolContext context, Node2 node, Node2 target);

  void move(ToolContext context, Node2 node, Node2 target);
}
