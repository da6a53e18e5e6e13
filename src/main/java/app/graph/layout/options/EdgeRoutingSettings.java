package app.graph.layout.options;

import javax.annotation.Nonnull;

/**
 * The label context that the tree layout hands its bus structure layout under
 * Layout.LABEL_CONTEXT_KEY: the routing style of the bus edges, the separation of the bus between
 * two layers and the least distances to nodes and between buses.
 */
public class EdgeRoutingSettings {
  private EdgeStyle3 edgeRouting = EdgeStyle3.ORTHOGONAL;
  private double separation = 0.5;
  private double minNodeDistance;
  private double minBusDistance;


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
}
