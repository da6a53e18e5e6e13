package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Node2;
import app.geometry.AnchorLocation;
import app.geometry.Geometry;
import app.geometry.Point;
import app.util.Marker;

/**
 * Chain node for a {@link Node2}; by default translated to the top left of the node's anchor.
 */
@Deprecated
@Marker
public class LegacyInputContext extends ChainNode {

  public LegacyInputContext(@Nonnull Node2 node, @Nonnull MoveConstraint2 layoutAlignment) {
    // By default the translation is the top left of the node's anchor when the chain node is
    // created.
    this(node, Geometry.topLeft(node.getPointView()), layoutAlignment);
  }

  public LegacyInputContext(@Nonnull Node2 node, @Nonnull Point translation, @Nonnull MoveConstraint2 containerAlignment) {
    super(translation, containerAlignment, node);
  }

  @Override
  public AnchorLocation getRoute() {
    // Assumes the layout passed to the superclass is the Node2 given to the constructor.
    return ((Node2)getLayout()).getPointView();
  }

}
