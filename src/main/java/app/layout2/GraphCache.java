package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Reader;
import app.layout.EdgeType;
import app.layout.FilterMode;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The disk layout that {@link FlaggedLayout} runs on a group's copy (the disk chain style and the
 * leaves of a group node): the nodes stand on rings around the centre of their old positions, the
 * first in the middle and each ring as full as its length allows, in node order (reversed when
 * set) with the nodes of one type (the hints under {@link FilterMode#nodeTypeKey}) next to each
 * other. The rings lie one node extent (its halo included) times the scale apart.
 */
class GraphCache {
  private double scale = 1.0;
  private boolean reversed;

  void setScale(double scale) {
    this.scale = scale;
  }

  void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  void apply(Graph graph) {
    List<Node2> nodes = new ArrayList<>();
    double cx = 0;
    double cy = 0;
    double extent = 0;
    for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
      Node2 node = it.current2();
      nodes.add(node);
      cx += graph.getCenterX(node);
      cy += graph.getCenterY(node);
      EdgeType halo = EdgeType.forNode(graph, node);
      double w = graph.getWidth(node) + halo.left + halo.right;
      double h = graph.getHeight(node) + halo.top + halo.bottom;
      // The diagonal of the node with its halo: 30 by 40 gives 50; the largest one sets the ring
      // step.
      extent = Math.max(extent, Math.sqrt(w * w + h * h));
    }
    // This also keeps the mean below from dividing by zero.
    if (nodes.isEmpty()) {
      return;
    }
    cx /= nodes.size();
    cy /= nodes.size();
    // Reversing comes before grouping, so the order within a type follows the reversed order.
    if (reversed) {
      Collections.reverse(nodes);
    }
    Reader types = graph.getDataProvider(FilterMode.nodeTypeKey);
    if (types != null) {
      // LinkedHashMap keeps the types in order of first appearance.
      Map<Object, List<Node2>> byType = new LinkedHashMap<>();
      for (Node2 node : nodes) {
        byType.computeIfAbsent(types.read(node), k -> new ArrayList<>()).add(node);
      }
      nodes.clear();
      for (List<Node2> sameType : byType.values()) {
        nodes.addAll(sameType);
      }
    }
    double step = extent * scale;
    // The first node takes the mean of the old centers.
    graph.setCenter(nodes.get(0), cx, cy);
    int placed = 1;
    for (int ring = 1; placed < nodes.size(); ring++) {
      // a ring of radius ring * step takes as many nodes as stand step apart along it
      int count = Math.min(nodes.size() - placed, (int) Math.floor(2 * Math.PI * ring));
      for (int i = 0; i < count; i++) {
        double angle = 2 * Math.PI * i / count;
        graph.setCenter(nodes.get(placed + i), cx + ring * step * Math.cos(angle), cy + ring * step * Math.sin(angle));
      }
      placed += count;
    }
  }
}
