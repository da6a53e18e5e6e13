package app.graph.labels;

import app.properties.Binding;

/**
 * The end of an edge from which a label's segment index and ratio are counted: the source end,
 * the target end, or the center of the edge path.
 */
@Binding(name = "PlaceAlongEdge")
public enum PlaceAlongEdge {
  AT_SOURCE,
  AT_TARGET,
  AT_CENTER
}
