package app.view.input;

import java.util.Arrays;

import app.binding.Node2;
import app.binding.kinds.Constants;

/**
 *
 * Snapping section with a single node source.
 *
 */
class SingleSource extends AreaSection {
  /**
   *
   * Constructs the source.
   *
   */
  public SingleSource (
    Node2 node
  ) {
    this.node = node;
  }

  /**
   *
   * {@inheritDoc}
   *
   */
  @Override()
  protected Iterable<SnapPoint> items (
    ToolContext context
  ) {
    // Always exactly one entry, tagged as a node.
    return Arrays.asList(new SnapPoint[] {
      new ItemEntry(this.node, Constants.NODE_KIND)
    }
    );
  }

  /**
   *
   * Source node for snapping.
   *
   */
  private final Node2 node;
}
