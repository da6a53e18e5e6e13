package app.graph2;

import javax.annotation.Nonnull;

/**
 * The distance measures of k-means clustering ({@link Scoring}).
 */
public enum DistanceMetric {
  EUCLIDEAN_SQUARED(0), MANHATTAN(1), CHEBYCHEV(2);

  private final int code;

  DistanceMetric(int code) {
    this.code = code;
  }

  public short getShortValue() {
    // All three codes fit in a short.
    return (short) code;
  }

  /** The measure of the given code; any other code throws IllegalArgumentException. */
  @Nonnull
  public static DistanceMetric fromCode(int code) {
    for (DistanceMetric m : values()) {
      if (m.code == code) {
        return m;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }

  /** The distance of a and b under this measure. */
  public double distance(@Nonnull Point a, @Nonnull Point b) {
    double dx = Math.abs(a.x - b.x);
    double dy = Math.abs(a.y - b.y);
    switch (this) {
      case MANHATTAN:
        return dx + dy;
      case CHEBYCHEV:
        return Math.max(dx, dy);
      default:
        // The default case is EUCLIDEAN_SQUARED, with no square root. Example: a (0, 0) and b (3,
        // 4) give 25, while MANHATTAN gives 7 and CHEBYCHEV gives 4.
        return dx * dx + dy * dy;
    }
  }
}
