package app.view.input;

import javax.annotation.Nonnull;

/**
 * Base of the port candidate sources that offer the same candidates for both ends of an edge,
 * whatever the other end: each query answers the candidates of {@link #items(ToolContext)}.
 */
public abstract class AreaSection implements PathSource {

  /** The candidates in the given context. */
  @Nonnull
  protected abstract Iterable<SnapPoint> items(@Nonnull ToolContext context);

  @Override
  public Iterable<SnapPoint> pointsAlong(@Nonnull ToolContext context, @Nonnull SnapPoint hint) {
    // The hint is ignored. items is called once per query, whichever of the four queries is asked.
    return items(context);
  }

  @Override
  public Iterable<SnapPoint> segmentsAlong(@Nonnull ToolContext context, @Nonnull SnapPoint hint) {
    return items(context);
  }

  @Override
  public Iterable<SnapPoint> points(@Nonnull ToolContext context) {
    return items(context);
  }

  @Override
  public Iterable<SnapPoint> segments(@Nonnull ToolContext context) {
    return items(context);
  }

  /** A candidate for a new port of the owner at the parameter. */
  @Nonnull
  protected SnapPoint createItem(@Nonnull app.binding.Endpoint owner, @Nonnull app.diagram.ports.location.Overlay parameter,
      boolean valid) {
    // Validity is fixed when the candidate is created: true gives VALID, false gives INVALID.
    return new ModelListItem(owner, parameter, valid ? ValidityState.VALID : ValidityState.INVALID);
  }
}
