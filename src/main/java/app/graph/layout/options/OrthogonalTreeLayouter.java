package app.graph.layout.options;

import app.graph2.AttributeMap;
import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.Graph;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The node placer of the tree layouts that puts a node's children in a row beside it: below it,
 * above it, or to its left or right by the orientation, with the node aligned to the row by the
 * port alignment and the given distances between the node and the row and between the children.
 * It places through a {@link TreeEdgeRouter2} made for the current settings.
 */
public class OrthogonalTreeLayouter implements BoundOrdering {
  private Orientation orientation;
  private PortAlignment alignment;
  private EdgeStyle2 edgeStyle;
  private double verticalDistance;
  private double horizontalDistance;
  /**
   * The default of -1 lies outside [0, 1], so rows line the children up by their tops.
   */
  private double ratio = -1;
  private double channelSegmentDistance;
  private double minFirstSegmentLength;
  private double minLastSegmentLength;
  @Nullable
  private TreeEdgeRouter2 placer;

  public OrthogonalTreeLayouter() {
    // The defaults are rows below the node, centred ports, fork edges, and 20 between node and row
    // and between subtrees.
    this(Orientation.HORIZONTAL_DOWNWARD, PortAlignment.CENTER, EdgeStyle2.FORK, 20, 20);
  }

  public OrthogonalTreeLayouter(@Nonnull Orientation orientation, @Nonnull PortAlignment alignment,
      @Nonnull EdgeStyle2 edgeStyle, int verticalDistance, int horizontalDistance) {
    this.orientation = orientation;
    this.alignment = alignment;
    this.edgeStyle = edgeStyle;
    // The setters also clear the cached placer. That is harmless here, since none has been built
    // yet.
    setVerticalDistance(verticalDistance);
    setHorizontalDistance(horizontalDistance);
  }

  @Nonnull
  public Orientation getOrientation() {
    return orientation;
  }

  public void setOrientation(@Nonnull Orientation orientation) {
    this.orientation = orientation;
    placer = null;
  }

  public void setAlignment(@Nonnull PortAlignment alignment) {
    this.alignment = alignment;
    placer = null;
  }

  public void setEdgeStyle(@Nonnull EdgeStyle2 edgeStyle) {
    this.edgeStyle = edgeStyle;
    placer = null;
  }

  /** The distance between a node and the row of its children. */
  public void setVerticalDistance(double distance) {
    verticalDistance = distance;
    placer = null;
  }

  /** The distance between two neighbouring subtrees of the row. */
  public void setHorizontalDistance(double distance) {
    horizontalDistance = distance;
    placer = null;
  }

  /** Where on the children's height (0 top, 1 bottom) the row lines them up; outside [0, 1] by their tops. */
  public void setRatio(double ratio) {
    this.ratio = ratio;
    placer = null;
  }

  /** The distance between the channels of the edges that run back to a node placed before its row. */
  public void setChannelSegmentDistance(double distance) {
    this.channelSegmentDistance = distance;
    placer = null;
  }

  /** The distance between the node and the row is at least the first plus the last segment length. */
  public void setMinFirstSegmentLength(double length) {
    this.minFirstSegmentLength = length;
    placer = null;
  }

  public void setMinLastSegmentLength(double length) {
    this.minLastSegmentLength = length;
    placer = null;
  }

  /** The placer for the current settings. */
  @Nonnull
  private TreeEdgeRouter2 placer() {
    if (placer == null) {
      TreeEdgeRouter2 p = new TreeEdgeRouter2(regionOf(orientation), alignmentOf(alignment));
      p.setSpacing(horizontalDistance);
      // Layer spacing is never less than the two minimum segments together. For example, a
      // vertical distance of 20 with segments of 15 and 10 gives 25.
      p.setLayerSpacing(Math.max(verticalDistance, minFirstSegmentLength + minLastSegmentLength));
      p.setRatio(ratio);
      // Only FORK_AT_ROOT reverses the placer; every other style keeps the plain fork.
      p.setReversed(edgeStyle == EdgeStyle2.FORK_AT_ROOT);
      p.setChannelSpacing(channelSegmentDistance);
      placer = p;
    }
    return placer;
  }

  /** The frame in which the row lies below the node. */
  @Nonnull
  static AbstractLayouter.Region regionOf(@Nonnull Orientation orientation) {
    switch (orientation) {
      case HORIZONTAL_UPWARD:
        return AbstractLayouter.Region.FLIP_Y;
      case VERTICAL_TO_LEFT:
        return AbstractLayouter.Region.ROTATE_270;
      case VERTICAL_TO_RIGHT:
        return AbstractLayouter.Region.TRANSPOSE;
      // HORIZONTAL_DOWNWARD and any other orientation need no transformation.
      default:
        return AbstractLayouter.Region.IDENTITY;
    }
  }

  @Nonnull
  static AbstractLayouter.Alignment alignmentOf(@Nonnull PortAlignment alignment) {
    switch (alignment) {
      // The _OFFSET and _ON_BUS variants map to the same placer alignment; the placer cannot tell
      // them apart.
      case LEADING_OFFSET:
      case LEADING_ON_BUS:
        return AbstractLayouter.Alignment.LEADING;
      case LEADING:
        return AbstractLayouter.Alignment.LEFT;
      case MEDIAN:
        return AbstractLayouter.Alignment.MEDIAN;
      case TRAILING:
        return AbstractLayouter.Alignment.RIGHT;
      case TRAILING_OFFSET:
      case TRAILING_ON_BUS:
        return AbstractLayouter.Alignment.TRAILING;
      // CENTER and any unlisted alignment centre the node over the row.
      default:
        return AbstractLayouter.Alignment.CENTER;
    }
  }

  @Override
  public void doLayout(@Nonnull Node2 root, @Nonnull AttributeMap dp) {
    placer().doLayout(root, dp);
  }

  @Nonnull
  @Override
  public Layout.LayoutNode layoutChildren(@Nonnull Reader secondary, @Nonnull Reader primary,
      @Nonnull Graph layoutGraph, @Nonnull Node2 root, @Nonnull Direction drawingDirection) {
    return placer().layoutChildren(secondary, primary, layoutGraph, root, drawingDirection);
  }

  @Nullable
  @Override
  public EdgeRouter createChildLayout(@Nonnull Layout algorithm, @Nonnull Graph graph, @Nonnull Node2 root) {
    return placer().createChildLayout(algorithm, graph, root);
  }

  @Nonnull
  @Override
  public Comparator<Object> comparator() {
    return placer().comparator();
  }
}
