package app.view.input;

import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * Offers the port candidates of every node of the context's graph ({@link RouteProvider#FACTORY})
 * while it is enabled, and none while it is not (the default).
 */
class SnapProvider implements RouteProvider {

  /**
   * The flag is false by default, so a new provider offers no candidates until it is enabled.
   */
  private boolean enabled;

  public final void setEnabled(boolean value) {
    enabled = value;
  }

  @Override
  @Nonnull
  public Iterable<SnapPoint> segmentsOf(@Nonnull ToolContext context) {
    // The flag is read on every call, so a change applies from the next query onward.
    return enabled ? FACTORY.segmentsOf(context) : Collections.<SnapPoint>emptyList();
  }

  @Override
  @Nonnull
  public Iterable<SnapPoint> pointsOf(@Nonnull ToolContext context) {
    return enabled ? FACTORY.pointsOf(context) : Collections.<SnapPoint>emptyList();
  }
}
