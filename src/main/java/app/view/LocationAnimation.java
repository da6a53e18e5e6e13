/*
 * Moves a port from its current location parameter to a target one over a fixed duration. start
 * records the current parameter and, if it differs from the target and the port is still in the
 * graph, pins the port to a point parameter at its present location. seek then blends the start
 * and target locations into the shared GeoPoint, and at value 1 or above it installs the target
 * parameter. reset installs the target directly.
 */
package app.view;

import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.diagram.ports.location.Overlay;
import app.diagram.ports.location.PointLocationModel;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;

import java.time.Duration;

import javax.annotation.Nonnull;

final class LocationAnimation implements Layer {
  private final Graph graph;
  private final Endpoint2 item;
  private final Overlay targetState;
  private final Duration duration;
  private final GeoPoint point;

  /**
   * Recorded by start and read by seek, so start must run before seek.
   */
  private Overlay startState;

  public LocationAnimation(Graph graph,
                           Endpoint2 item,
                           Overlay targetState,
                           @Nonnull Duration duration) {
    this.graph = graph;
    this.item = item;
    this.targetState = targetState;
    this.duration = duration;
    this.point = new GeoPoint(0d, 0d);
  }

 @Override
  public final void start() {
    startState = item.getLocationParameter();
    if (startState != targetState && graph.containsItem(item)) {
      PointUtils.setLocation(point, ControlFlags.getPortLocation(item));

      graph.setPortLocationModelParameter(item, PointLocationModel.INSTANCE.createParameter(point));
    }
  }

  @Override
  public final void seek(double value) {
    final boolean guard = Canvas.isActive();

    if (startState != targetState && graph.containsItem(item)) {
      if (value >= 1.0) {
        graph.setPortLocationModelParameter(item, targetState);
        if (guard) {
          return;
        }
      }

      final Point start = startState.getModel().getLocation(item, startState);
      final Point target = targetState.getModel().getLocation(item, targetState);
      // x is the weight of the start point. For value 0.25, x is 0.75, and a start.x of 0 with a
      // target.x of 100 gives 0·0.75 + 100·0.25 = 25.
      final double x = 1.0 - value;

      PointUtils.setLocation(point,
                             lerp(value, x, start.x, target.x),
                             lerp(value, x, start.y, target.y));
    }
  }

  /**
   * When both ends are equal, returns start unchanged and skips the weighted sum.
   */
  private static double lerp(double t, double x, double start, double end) {
    return start != end ? start * x + end * t : start;
  }

  @Override
  public final void reset() {
    // Reads the port's current parameter rather than startState, so reset works even if start
    // never ran.
    if (item.getLocationParameter() != targetState && graph.containsItem(item)) {
      graph.setPortLocationModelParameter(item, targetState);
    }
  }

  @Nonnull
  @Override
  public final Duration getDuration() {
    return duration;
  }

}
