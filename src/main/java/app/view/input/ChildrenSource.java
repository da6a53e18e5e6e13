package app.view.input;

import javax.annotation.Nonnull;

import app.binding.ControlFlags;
import app.binding.Endpoint;
import app.binding.Graph;
import app.geometry.Point;
import app.util.QueryIterable;
import app.util.SingleValueBase;

/**
 *
 * Snapping section with a multi-node source.
 *
 */
class ChildrenSource extends AreaSection {
  /**
   *
   * Constructs the source.
   *
   */
  public ChildrenSource (
    @Nonnull()
    Endpoint endpoint
  ) {
    this.root = endpoint;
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
    Graph graph;
    graph = ControlFlags.getGraph(context);
    ItemEntry item;
    // The endpoint is resolved to a node without a reference point, hence the null Point.
    item = new ItemEntry(
      this.root,
      ControlFlags.resolveNode(
        graph,
        this.root,
        (Point) null
      ),
      ValidityState.VALID
    );
    item.setSource(ControlFlags.resolveSource(
      graph,
      this.root
    )
    );
    // Without a graph no items are offered, although the entry was already built.
    return graph != null ? new SingleValueBase<>(item) : QueryIterable.EMPTY;
  }

  /**
   *
   * Source endpoint for snapping.
   *
   */
  private final Endpoint root;
}
