package app.view.input;

import java.util.Arrays;

import app.binding.Node2;
import app.diagram.ports.location.Constants;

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
    // Always exactly one entry: a new port at the node center.
    return Arrays.asList(new SnapPoint[] {
      new ModelListItem(this.node, Constants.DEFAULT, ValidityState.VALID)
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
