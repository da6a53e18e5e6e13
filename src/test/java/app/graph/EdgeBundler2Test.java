package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

/** The circular bundler's layout runs only on a configuration and on edges it is asked to bundle. */
class EdgeBundler2Test {

  @Test
  void withoutConfigurationOrEnabledEdgesTheGraphIsLeftAsItIs() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    NodeMap groups = g.createNodeMap();
    Node2[] n = new Node2[3];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      // Each node is its own group, so the partition holds three group nodes joined by two edges.
      groups.set(n[i], i);
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.addDataProvider(PartitionGraph.KEY, groups);
    PartitionGraph p = new PartitionGraph(g);
    p.partitionWithMode(PartitionGraph.MODE_CUSTOM);
    // Counts are taken before any layout, so the runs below can be shown to add no nodes or edges.
    int nodes = p.nodeCount();
    int edges = p.edgeCount();

    // With nothing registered under BUNDLE_LAYOUT_KEY, layout throws instead of bundling.
    assertThrows(IllegalStateException.class, () -> new EdgeBundler2(g, null).layout(p));

    // With bundling off in the default descriptor no edge is selected and nothing is added.
    Keys config = new Keys();
    config.getDefaultDescriptor().setEnabled(false);
    // The constant accessor returns the same configuration for every element.
    g.addDataProvider(EdgeBundler.BUNDLE_LAYOUT_KEY, Accessors.constant(config));
    new EdgeBundler2(g, null).layout(p);
    assertEquals(nodes, p.nodeCount());
    assertEquals(edges, p.edgeCount());
    // The original graph keeps its two edges.
    assertEquals(2, g.edgeCount());
  }

  @Test
  void bundledEdgesBetweenTwoGroupsRunThroughTheRootGroup() {
    // Groups R (r0, r1), A (a0, a1) and B (b0, b1): two edges tie R to each of A and B, so the
    // partition tree keeps R-A and R-B and drops the single-edge tie A-B.
    LayeredGraphImpl g = new LayeredGraphImpl();
    NodeMap groups = g.createNodeMap();
    String[] keys = {"R", "R", "A", "A", "B", "B"};
    double[][] at = {{0, 0}, {0, 20}, {-200, 200}, {-200, 220}, {200, 200}, {200, 220}};
    Node2[] n = new Node2[keys.length];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      groups.set(n[i], keys[i]);
      g.setCenter(n[i], at[i][0], at[i][1]);
    }
    g.createEdge(n[0], n[2]);
    g.createEdge(n[1], n[3]);
    g.createEdge(n[0], n[4]);
    g.createEdge(n[1], n[5]);
    Edge first = g.createEdge(n[2], n[4]);
    Edge second = g.createEdge(n[3], n[5]);
    g.addDataProvider(PartitionGraph.KEY, groups);
    PartitionGraph p = new PartitionGraph(g);
    p.partitionWithMode(PartitionGraph.MODE_CUSTOM);
    // representativeOf maps an original node to its group node. Each group centre is the mean of
    // its members, e.g. r0 (0, 0) and r1 (0, 20) give (0, 10).
    Node2 root = p.representativeOf(n[0]);
    p.setCenter(root, 0, 10);
    p.setCenter(p.representativeOf(n[2]), -200, 210);
    p.setCenter(p.representativeOf(n[4]), 200, 210);
    for (Node2 group : p.getNodeArray()) {
      p.setSize(group, 60, 60);
    }
    int edges = p.edgeCount();
    // A fresh Keys leaves bundling enabled, unlike the first test.
    g.addDataProvider(EdgeBundler.BUNDLE_LAYOUT_KEY, Accessors.constant(new Keys()));

    new EdgeBundler2(g, null).layout(p);

    // Both A-B edges bend up through the root group's circle instead of running straight across
    // (y 200 to 220), and they run together.
    double[] tops = new double[2];
    Edge[] bundled = {first, second};
    for (int k = 0; k < bundled.length; k++) {
      Edge e = bundled[k];
      // Starting at 210, the height of the straight line, makes a path without bends fail the top
      // < 150 check.
      double top = 210;
      for (int i = 0; i < g.getPointList(e).getCount(); i++) {
        top = Math.min(top, g.getPointList(e).getPoint(i).y);
      }
      assertTrue(top < 150, "edge " + e + " runs straight across, highest bend at " + top);
      tops[k] = top;
    }
    // Bundled edges reach within 5 of each other's highest point.
    assertEquals(tops[0], tops[1], 5);
    // Bundling adds no edges to the partition graph.
    assertEquals(edges, p.edgeCount());
  }
}
