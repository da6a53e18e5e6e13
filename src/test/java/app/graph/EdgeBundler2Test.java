package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.Accessors;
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
      groups.set(n[i], i);
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.addDataProvider(PartitionGraph.KEY, groups);
    PartitionGraph p = new PartitionGraph(g);
    p.partitionWithMode(PartitionGraph.MODE_CUSTOM);
    int nodes = p.nodeCount();
    int edges = p.edgeCount();

    assertThrows(IllegalStateException.class, () -> new EdgeBundler2(g, null).layout(p));

    // With bundling off in the default descriptor no edge is selected and nothing is added.
    Keys config = new Keys();
    config.getDefaultDescriptor().setEnabled(false);
    g.addDataProvider(EdgeBundler.BUNDLE_LAYOUT_KEY, Accessors.constant(config));
    new EdgeBundler2(g, null).layout(p);
    assertEquals(nodes, p.nodeCount());
    assertEquals(edges, p.edgeCount());
    assertEquals(2, g.edgeCount());
  }
}
