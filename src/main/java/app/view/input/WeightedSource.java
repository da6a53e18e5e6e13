package app.view.input;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import app.binding.Endpoint;
import app.binding.Node2;
import app.diagram.ports.location.Constants;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Sample;
import app.graph.style.node.NodeStyle;

/**
 * Offers new port candidates on the outline of a node's shape: one at each ratio of each segment
 * of the outline (the segment midpoints when no ratio is given), optionally one at the first
 * ratio set by {@link #setScale(double)} and one at the center ({@link #setFlipped(boolean)}).
 * An owner that is not a node has no outline and gets only the center candidate, if any.
 */
class WeightedSource extends AreaSection {
  /**
   * With this default each segment gets one candidate, at its midpoint.
   */
  private static final double[] MIDDLE = {0.5};

  private final Endpoint owner;
  private final double[] ratios;
  /**
   * NaN means "no scale". It is tested with isNaN because NaN never equals itself.
   */
  private double scale = Double.NaN;
  private boolean flipped;

  WeightedSource(@Nonnull Endpoint owner) {
    this(owner, MIDDLE);
  }

  WeightedSource(@Nonnull Endpoint owner, @Nonnull double... ratios) {
    this.owner = owner;
    // Copied, so later writes to the caller's array do not move the candidates.
    this.ratios = ratios.clone();
  }

  /** Sets a ratio that is used in front of the others. */
  final void setScale(double scale) {
    this.scale = scale;
  }

  /** Whether a candidate at the center of the node is offered, too. */
  final void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  @Nonnull
  @Override
  protected Iterable<SnapPoint> items(@Nonnull ToolContext context) {
    final List<SnapPoint> result = new ArrayList<>();
    if (owner instanceof Node2) {
      final Node2 node = (Node2) owner;
      final NodeStyle style = node.getNodeStyle();
      final Path outline = style.getViewState().createClipper(node, style).createOutline();
      if (outline != null) {
        final int segments = outline.getNumTypes();
        for (int i = 0; i < segments; i++) {
          // For each segment, the scale candidate comes before the ratio candidates. For example,
          // 4 segments with ratios {0.5} and a scale set give 8 outline candidates.
          if (!Double.isNaN(scale)) {
            addAt(result, outline.segmentPoint(i, scale));
          }
          for (double ratio : ratios) {
            addAt(result, outline.segmentPoint(i, ratio));
          }
        }
      }
      // The center candidate always comes after every outline candidate. It is added even when the
      // node has no outline.
      if (flipped) {
        result.add(createItem(owner, Constants.DEFAULT, true));
      }
    } else if (flipped) {
      result.add(createItem(owner, Constants.DEFAULT, true));
    }
    return result;
  }

  private void addAt(List<SnapPoint> result, Sample sample) {
    // A segment that yields no sample adds no candidate.
    if (sample != null) {
      final Point location = sample.getStart();
      result.add(createItem(owner, Constants.DEFAULT_MODEL.createParameter(owner, location), true));
    }
  }
}
