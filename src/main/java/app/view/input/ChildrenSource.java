/*
 * Supplies a single snap candidate for a fixed endpoint: a valid list item carrying the endpoint's
 * port realizer and style, or no candidates when the context yields no graph.
 */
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
    graph = ControlFlags.findGraph(context);
    ModelListItem item;
    // The realizer is looked up with a null point, so no particular location on the endpoint is
    // asked for.
    item = new ModelListItem(
      this.root,
      ControlFlags.getPortRealizerAt(
        graph,
        this.root,
        (Point) null
      ),
      ValidityState.VALID
    );
    item.setSource(ControlFlags.getStyleOf(
      graph,
      this.root
    ).styleFor(this.root)
    );
    // The result holds exactly one item when a graph was found and is empty otherwise.
    return graph != null ? new SingleValueBase<>(item) : QueryIterable.EMPTY;
  }

  /**
   *
   * Source endpoint for snapping.
   *
   */
  private final Endpoint root;
}
