package app.binding;

import java.util.Objects;

import app.diagram.ports.location.Overlay;

/**
 * <p>This class provides a value mapper for the location parameters
 * of the endpoints in the folding manager's collapsed node states. Only
 * endpoints of nodes with such a state are read or assigned.
 * </p>
 *
 */
final class NodeAccessor implements ValueMapper {
  /* The folding manager holding the node states */
  private final FoldingManager owner;

  /**
   * Create the mapper for the given owner.
   * @param owner the folding manager
   */
  public NodeAccessor(FoldingManager owner) {
    this.owner = owner;
  }

  @Override
  public final Object convert(Object o) {
    // The argument must be an Endpoint2; any other type fails with a ClassCastException before the
    // registry check.
    Endpoint2 port = (Endpoint2) o;
    // Endpoints of nodes without a collapsed state read as null instead of being resolved.
    if (!owner.hasViewState((Node2) port.getOwner())) return null;
    return owner.getViewState((Node2) port.getOwner()).
        getStyleFor(port).getOwnerStyle();
  }

  @Override
  public final void assign(Object o, Object v) {
    Endpoint2 port = (Endpoint2) o;
    // Writes to endpoints of nodes without a collapsed state are silently ignored.
    if (!owner.hasViewState((Node2) port.getOwner())) return;
    Overlay value = (Overlay) v;
    // The value must be an Overlay or null, otherwise the cast fails.
    owner.getViewState((Node2) port.getOwner()).getStyleFor(port).setOwnerStyle(value);
  }

  @Override
  public final boolean matches(Object current, Object value) {
    return Objects.equals(current, value);
  }
}
