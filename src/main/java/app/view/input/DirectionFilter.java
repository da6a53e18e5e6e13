/*
 * Works out which cursor directions a handle on a given edge or corner allows, by merging extra
 * directions into the given constraint with Combiner.combine. The first switch adds a horizontal
 * direction for the left or right column of edge codes. The second adds a vertical one for the top
 * or bottom row. Codes that match neither, such as 16, return the input unchanged.
 */
package app.view.input;

import app.util.Combiner;

import javax.annotation.Nonnull;

final class DirectionFilter {

  private DirectionFilter() {
  }

  @Nonnull
  static final Constraint filterDirections(@Nonnull Alignment edges, @Nonnull Constraint directions) {
    final boolean legacy = FeatureFlags.isLegacyPathEnabled();
    switch (edges.getValue()) {
      case 1: // topLeft:
      case 8: // left:
      case 64: // bottomLeft:
        directions = Combiner.combine(directions, Constraint.WEST);
        if (legacy) {
          directions = Combiner.combine(directions, Constraint.NORTH);
        }
        break;
      case 4: // topRight:
      case 32: // right:
      case 256: // bottomRight:
        directions = Combiner.combine(directions, Constraint.EAST);
        break;
    }
    switch (edges.getValue()) {
      case 1: // topLeft:
      case 2: // top:
      case 4: // topRight:
        directions = Combiner.combine(directions, Constraint.SOUTH);
        if (!legacy) {
          break;
        }
      case 64: // bottomLeft:
      case 128: // bottom:
      case 256: // bottomRight:
        directions = Combiner.combine(directions, Constraint.EAST);
        break;
    }
    return directions;
  }
}
