package app.binding;

import java.util.Objects;

import app.diagram.ports.location.Overlay;

/**
 * <p>This class provides a value mapper for the endpoints of
 * the owning graph host. Only endpoints contained in the owner's
 * registry are read or assigned.
 * </p>
 *
 */
final class NodeAccessor implements ValueMapper {
  /* The graph owning the endpoints */
  private final GraphHost owner;

  /**
   * Create the mapper for the given owner.
   * @param owner the owner graph
   */
  public NodeAccessor(GraphHost owner) {
    this.owner = owner;
  }

  @Override
  public final Object convert(Object o) {
    // The argument must be an Endpoint2; any other type fails with a ClassCastException before the
    // registry check.
    Endpoint2 port = (Endpoint2) o;
    // Endpoints not in the owner's registry read as null instead of being resolved.
    if (!owner.registry.contains(port)) return null;
    return owner.nodeHandle((Node2) port.getOwner()).
        portOf(port).get();
  }

  @Override
  public final void assign(Object o, Object v) {
    Endpoint2 port = (Endpoint2) o;
    // Writes to endpoints outside the registry are silently ignored.
    if (!owner.registry.contains(port)) return;
    Overlay value = (Overlay) v;
    // The value must be an Overlay or null, otherwise the cast fails.
    owner.setOverlay(port, value, false);
  }

  @Override
  public final boolean matches(Object current, Object value) {
    return Objects.equals(current, value);
  }
}
