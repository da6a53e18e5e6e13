package A.A.A.C.L.penalty;

import app.graph2.SlotNode;

/**
 * Uniform evenly spaced grid given by an offset for each coordinate and a common spacing.
 */
public final class Grid {

  /**
   * Small tolerance used when comparing floating point values with the grid.
   */
  private static final double EPSILON = 1E-6d;

  /**
   * Minimal spacing guaranteed to keep grid operations well defined when callers provide a
   * degenerate grid size.
   */
  private static final double MIN_STEP = 1d;

  /**
   * Grid offsets for two coordinates
   */
  private final double evenOffset, oddOffset;

  /**
   * Spacing between consecutive grid lines
   */
  private final double spacing;

  /**
   * Creates the grid starting at the given coordinates, with the associated spacing between the
   * grid lines (at least {@code 1})
   *
   * @param evenOffset even offset of the grid start
   * @param oddOffset  odd offset of the grid start
   * @param spacing    grid spacing
   */
  public Grid(double evenOffset, double oddOffset, double spacing) {
    super();

    this.evenOffset = evenOffset;
    this.oddOffset = oddOffset;
    // Spacings below 1, including zero or negative values, become 1, so floorIndex and ceilIndex
    // never divide by zero.
    this.spacing = Math.max(MIN_STEP, spacing);
  }

  /**
   * Returns an offset of the even grid coordinates
   *
   * @return Returns an offset of the even grid coordinates
   */
  public final double getEvenOffset() {
    return evenOffset;
  }

  /**
   * Returns an offset of the odd grid coordinates
   *
   * @return Returns an offset of the odd grid coordinates
   */
  public final double getOddOffset() {
    return oddOffset;
  }

  /**
   * Returns the spacing between the grid lines
   *
   * @return Returns the spacing between the grid lines
   */
  public final double getSpacing() {
    return spacing;
  }

  /**
   * Checks whether a full grid cell fits the given range; unbounded ranges always fit.
   */
  final boolean fits(Interval range, boolean evenCoordinate) {
    // -Double.MAX_VALUE and Double.MAX_VALUE mark unbounded ends.
    if ((range.getMin() == -Double.MAX_VALUE) || (range.getMax() == Double.MAX_VALUE)) {
      return true;
    }

    final double minCoordinate = coordinate(floorIndex(range.getMin(), evenCoordinate),
        evenCoordinate);

    // With offset 0, spacing 10 and range [10,25], the start line is 0 and 0 + 10 <= 25, so the
    // cell fits.
    return (minCoordinate + spacing) <= (range.getMax() + EPSILON);
  }

  /**
   * Returns how many halvings of the grid cell (at most {@code maxCenterOffset}) are needed until
   * the cell ends within the range, {@code -1} if none suffices and {@code 0} for unbounded ranges.
   */
  final int findIndexWithin(Interval range, boolean evenCoordinate, int maxCenterOffset) {
    SlotNode[] runtimeBuffers = SearchStage.getSharedBuffers();

    // Infinite range automatically fill with some (zero) center offset
    if (range.getMin() == -Double.MAX_VALUE || range.getMax() == Double.MAX_VALUE) {
      return 0;
    }

    // With offset 0, spacing 10 and range [3,4], the cell is [0,10]. Halving gives [0,5], [2.5,5],
    // then [2.5,3.75], whose end fits, so the result is 3.
    double minCoordinate = this.coordinate(this.floorIndex(range.getMin(), evenCoordinate),
        evenCoordinate); // take leftmost coordinate
    double maxCoordinate = minCoordinate + spacing;
    int centerOffset = 0;
    int compare;

    while (centerOffset <= maxCenterOffset) {
      double terminator = range.getMax() + EPSILON;

      compare
          = (maxCoordinate < terminator ? -1
              : maxCoordinate == terminator ? 0 : 1);

      if (runtimeBuffers != null) {
        return compare;
      }

      if (compare <= 0) {
        return centerOffset;
      }

      // Each step halves the cell: a midpoint below the range minimum raises the start, otherwise
      // the end is lowered.
      double nextCoordinate = (minCoordinate + maxCoordinate) / 2d;

      if (nextCoordinate < (range.getMin() - EPSILON)) {
        minCoordinate = nextCoordinate;

        if (runtimeBuffers != null) {
          maxCoordinate = nextCoordinate;
        }

      } else // nextCoordinate >= range.getMin() - EPSILON
      {
        maxCoordinate = nextCoordinate;
      }

      centerOffset++;

      if (runtimeBuffers != null) {
        break;
      }
    }

    return -1;
  }

  final boolean fitsBounds(Domain bounds) {
    // Non-horizontal domains use the even offset, horizontal ones the odd offset.
    return fits(bounds.getInterval(), !bounds.isHorizontal());
  }

  final double coordinate(int floor, boolean evenParity) {
    final double sizeCoordinate = floor * spacing;

    return sizeCoordinate + (evenParity ? evenOffset : oddOffset);
  }

  final int floorIndex(double location, boolean evenParity) {
    final double sizeIndex = (location - (evenParity ? evenOffset : oddOffset)) / spacing;
    double lowerIndex = Math.floor(sizeIndex - EPSILON);

    // Return the index of the previous lower coordinate, if the coordinate already equals
    // the location
    if (coordinate((int) lowerIndex, evenParity) >= location) {
      return ((int) (lowerIndex - 1));
    } else {
      return ((int) lowerIndex);
    }
  }

  final int ceilIndex(double location, boolean evenParity) {
    final double sizeIndex = (location - (evenParity ? evenOffset : oddOffset)) / spacing;
    double upperIndex = Math.ceil(sizeIndex + EPSILON);

    // Return the index of the next upper coordinate if the coordinate equals the location
    if (coordinate((int) upperIndex, evenParity) <= location) {
      return ((int) (upperIndex + 1));
    } else {
      return ((int) upperIndex);
    }
  }

  final Domain snapBounds(Domain domain) {
    final Interval range = gridRange(domain.getInterval(), !domain.isHorizontal());

    if (range != null) {
      return new Domain(range, domain.getValue(), domain.isHorizontal());
    } else {
      return null;
    }
  }

  final Interval gridRange(Interval range, boolean evenCoordinate) {
    // This yields the grid lines inside the closed range: [20,45] gives [20,40], while [21,29] has
    // no line and yields null.
    final int lowerIndex = floorIndex(range.getMin(), evenCoordinate) + 1;
    final int upperIndex = ceilIndex(range.getMax(), evenCoordinate) - 1;

    if (upperIndex >= lowerIndex) {
      return new Interval(
          coordinate(lowerIndex, evenCoordinate), coordinate(upperIndex, evenCoordinate));
    } else {
      return null;
    }
  }

  final double snapWithin(double hint, Interval range, boolean evenCoordinate) {
    return snapWithinDepth(hint, range, evenCoordinate, 0);
  }

  final double snapWithinDepth(
      double hint,
      Interval range,
      boolean evenCoordinate,
      int depth) {
    SlotNode[] runtimeBuffers = SearchStage.getSharedBuffers();

    // Only snap if a grid cell fits the range within the given depth
    if (findIndexWithin(range, evenCoordinate, depth) >= 0) {
      // Only the bisection uses the clamped hint. The final comparison uses the raw hint.
      double clamped = range.clamp(hint);

      double nextLeftCoordinate;
      double minCoordinate = this.coordinate(
          this.floorIndex(clamped, evenCoordinate),
          evenCoordinate); // take leftmost coordinate
      double maxCoordinate = minCoordinate + spacing;
      int compare;
      int centerOffset = 0;

      // Bisect the cell toward the clamped hint for at most depth steps
      for (;;) {
        if (centerOffset < depth) {
          nextLeftCoordinate = (minCoordinate + maxCoordinate) / 2d;

          compare
              = (nextLeftCoordinate > clamped ? 1
                  : nextLeftCoordinate == clamped ? 0 : -1);

          if (runtimeBuffers != null) {
            break;
          }

          if (compare >= 0) {
            maxCoordinate = nextLeftCoordinate;

            if (runtimeBuffers != null) {
              minCoordinate = nextLeftCoordinate;
            }

          } else // nextLeftCoordinate < clamped
          {
            minCoordinate = nextLeftCoordinate;
          }

          centerOffset++;

          continue;
        }

        // After the bisections, compares the distance of both cell ends to the hint. Ties count as
        // left.
        compare
            = ((Math.abs(minCoordinate - hint)) < (Math.abs(maxCoordinate - hint)) ? -1
                : (Math.abs(minCoordinate - hint)) == (Math
                    .abs(maxCoordinate - hint)) ? 0 : 1);

        break;
      }

      boolean predictedLeft = compare <= 0;

      double distance = range.distanceTo(minCoordinate), distance2 = range.distanceTo(maxCoordinate);

      // The start is chosen when it is no farther and lies in the range, or when the end lies
      // outside the range and the start is closer.
      if ((predictedLeft && distance < EPSILON) || (distance2 > EPSILON && distance < distance2)) {
        return minCoordinate;
      } else {
        return maxCoordinate;
      }
    } else {
      // POSITIVE_INFINITY signals that no grid cell fits. distanceToGrid passes it through.
      return Double.POSITIVE_INFINITY;
    }
  }

  final double nearestCoordinate(double hint, Domain domain) {
    Interval range = domain.getInterval();

    return snapWithin(hint, range, !domain.isHorizontal());
  }

  @Override
  public String toString() {
    return "Grid[(" + evenOffset + ";" + oddOffset + "); " + spacing + "]";
  }
  
  final double distanceToGrid(double hint, Domain domain) {
    double coordinate = nearestCoordinate(hint, domain);

    return (coordinate == Double.POSITIVE_INFINITY ? coordinate : Math.abs(hint - coordinate));
  }
}
