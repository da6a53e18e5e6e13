package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.ControlFlags;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.diagram.ports.location.Overlay;
import app.geometry.Point;
import app.graph.style.node.ShapeHolder;
import app.util.Errors;

/**
 * A port candidate: an existing port, or an owner and a location parameter where a port is
 * created when the candidate is chosen.
 */
class ModelListItem implements SnapPoint {

  @Nullable
  private final Endpoint2 port;
  @Nullable
  private final Endpoint owner;
  @Nullable
  private final Overlay parameter;
  @Nonnull
  private final ValidityState validity;

  /** The style of the port that {@link #createPort} creates; null for the graph's default. */
  @Nullable
  private ShapeHolder style;

  /** A valid candidate for an existing port. */
  ModelListItem(@Nonnull Endpoint2 port) {
    // An existing port fills owner and parameter from itself, so getOwner and getParameter answer
    // alike for both kinds of candidate.
    this.port = port;
    this.owner = port.getOwner();
    this.parameter = port.getLocationParameter();
    this.validity = ValidityState.VALID;
  }

  /** A candidate for a new port of the owner at the parameter. */
  ModelListItem(@Nonnull Endpoint owner, @Nullable Overlay parameter, @Nonnull ValidityState validity) {
    this.port = null;
    this.owner = owner;
    this.parameter = parameter;
    this.validity = validity;
  }

  /**
   * Used only when createPort makes a new port; an existing port keeps its own style.
   */
  void setSource(@Nullable ShapeHolder style) {
    this.style = style;
  }

  @Override
  @Nullable
  public Object getCandidateTag() {
    return null;
  }

  @Override
  @Nonnull
  public ValidityState getValidity() {
    return validity;
  }

  @Override
  @Nullable
  public Overlay getParameter() {
    return parameter;
  }

  /** The candidate stands where its parameter puts it, wherever it is asked for. */
  @Override
  @Nonnull
  public SnapPoint atLocation(@Nonnull ToolContext context, @Nonnull Point location) {
    // Returning this means a candidate's location never depends on where the pointer is.
    return this;
  }

  @Override
  @Nullable
  public Endpoint getOwner() {
    return owner;
  }

  @Override
  @Nullable
  public Endpoint2 getPort() {
    return port;
  }

  @Override
  @Nonnull
  public Endpoint2 createPort(@Nonnull ToolContext context) {
    // An existing port is returned as is, without a graph in the context.
    if (port != null) {
      return port;
    }
    final Graph graph = ControlFlags.findGraph(context);
    // A new port needs both the context's graph and an owner; without them this throws instead of
    // returning null.
    if (graph == null || owner == null) {
      throw Errors.illegalNamed("context", "No graph to create the port in.");
    }
    return graph.createPort(owner, parameter, style, null);
  }
}
