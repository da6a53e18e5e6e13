/*
 * Feeds timestamped 2D points into a two-dimensional MotionFit and turns its fitted coefficients
 * into a position and a velocity. Every timestamp comes from System.nanoTime converted to seconds,
 * so samples and queries share one clock. reset empties the filter, after which estimates return
 * null and isNear returns true.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;

class MotionTracker {
  private final MotionFit filter;

  public MotionTracker(int capacity) {
    this.filter = new MotionFit(2, capacity);
  }

  public final void reset() {
    this.filter.clear();
  }

  public final void addSample(@Nonnull Point endPoint) {
    // Seconds from the JVM's monotonic clock; its origin is arbitrary, so only differences between
    // two readings carry meaning.
    double t = (double)System.nanoTime() * 1.0E-9;
    this.filter.add(new double[]{endPoint.x, endPoint.y}, t);
  }

  @Nullable
  public final Point[] predict(double deltaTime, double tStart) {
    double t = (double)System.nanoTime() * 1.0E-9;
    double[][] result = this.filter.fit(t - tStart, t, deltaTime);
    // Null when the filter produces no fit for the requested window.
    if (result == null) {
      return null;
    } else {
      // result[0] is read as the intercept and result[1] as the slope per second, in x and y. The
      // position is evaluated at the current time t, and the slope itself is returned as the
      // velocity.
      Point position = new Point(result[0][0] + result[1][0] * t, result[0][1] + result[1][1] * t);
      Point velocity = new Point(result[1][0], result[1][1]);
      return new Point[]{position, velocity};
    }
  }

  /**
   * An empty filter counts as near. Otherwise the point must be within 5 units of the latest
   * sample, and that sample's age must be below deltaTime.
   */
  final boolean isNear(double deltaTime, @Nonnull Point endPoint) {
    double[] est = this.filter.latest();
    if (est == null) {
      return true;
    } else {
      // latest() is read as [time, x, y].
      Point last = new Point(est[1], est[2]);
      double lastTime = est[0];
      double t = (double)System.nanoTime() * 1.0E-9;
      return endPoint.distance(last) < 5.0 && t - lastTime < deltaTime;
    }
  }

  public final Point[] estimate() {
    double t = (double)System.nanoTime() * 1.0E-9;
    // Fits over all stored samples, with no time window, and builds position and velocity the same
    // way predict does.
    double[][] st = this.filter.fitAll();
    if (st == null) {
      return null;
    } else {
      Point position = new Point(st[0][0] + st[1][0] * t, st[0][1] + st[1][1] * t);
      Point velocity = new Point(st[1][0], st[1][1]);
      return new Point[]{position, velocity};
    }
  }
}
