package app.graph.layout.options;

import javax.annotation.Nonnull;

/**
 * The label context that the tree layout hands its bus structure layout under
 * Layout.LABEL_CONTEXT_KEY: the routing style of the bus edges, the separation of the bus between
 * two layers and the least distances to nodes and between buses.
 */
public class EdgeRoutingSettings {
  private EdgeStyle3 edgeRouting = EdgeStyle3.ORTHOGONAL;
  /**
   * At the default 0.5 the bus runs midway between the two layers.
   */
  private double separation = 0.5;
  private double minNodeDistance = 20;
  private double minBusDistance = 10;


  public void setEdgeRouting(@Nonnull EdgeStyle3 edgeRouting) {
    this.edgeRouting = edgeRouting;
  }

  /** Where between two layers the bus runs, from 0 (at the upper layer) to 1. */
  public void setSeparation(double separation) {
    this.separation = separation;
  }


  public void setMinNodeDistance(double minNodeDistance) {
    this.minNodeDistance = minNodeDistance;
  }


  public void setMinBusDistance(double minBusDistance) {
    this.minBusDistance = minBusDistance;
  }

  /** The routing style of the bundled edges (polyline or orthogonal). */
  @Nonnull
  public EdgeStyle3 getSegmentType() {
    return edgeRouting;
  }

  /** The distance between a node and the bus of its bundled edges. */
  public double getBendDistance() {
    // This is the same value that getVerticalSpacing doubles.
    return minBusDistance;
  }

  /** The least distance between the nodes of a bundle. */
  public double getHorizontalSpacing() {
    // The horizontal spacing of a bundle is the least node distance.
    return minNodeDistance;
  }

  /** The distance between a parent and the row of a bundle: a bus on each side of the gap. */
  public double getVerticalSpacing() {
    // A bus runs on each side of the gap, so the default 10 gives a spacing of 20.
    return 2 * minBusDistance;
  }
}
