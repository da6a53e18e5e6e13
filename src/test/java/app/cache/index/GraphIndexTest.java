/*
 * Tests GraphIndex lookups by the ids read from QualifiedName.NODE_KEY and EDGE_KEY, and the
 * per-node slots that carry a parent group taken from the grouping keys. It also tests
 * SimpleEdgeBuilder: it copies an edge reversed while sharing the original's info, makes proxy
 * nodes for node ids, and places a node made for a key at the keyed node's center. Finally it
 * checks that detaching one label keeps the others, and that proxying a labelled node leaves the
 * original label box in place.
 */
package app.cache.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Shape2;
import app.layout.GroupingDataKeys;
import app.layout.EdgeRoute;
import app.layout.LayeredGraphImpl;
import app.layout.LineShape;
import app.layout.NodeElementHolder;

import org.junit.jupiter.api.Test;

class GraphIndexTest {

  /**
   * Maps an element to the prefix plus its index. Because indices follow creation order, the first
   * node is "n0" and the first edge is "e0".
   */
  private static DefaultReader ids(final String prefix) {
    return new DefaultReader() {
      @Override
      public Object read(Object element) {
        return prefix + ((element instanceof Node2) ? ((Node2) element).index() : ((Edge) element).index());
      }
    };
  }

  @Test
  void indexFindsElementsByIdAndKeepsTheParentGroup() {
    final LayeredGraphImpl g = new LayeredGraphImpl();
    // Creation order gives group index 0, child index 1 and other index 2. Edge e is the only
    // edge, so it has index 0.
    final Node2 group = g.createNode();
    final Node2 child = g.createNode();
    Node2 other = g.createNode();
    Edge e = g.createEdge(child, other);
    g.addDataProvider(QualifiedName.NODE_KEY, ids("n"));
    g.addDataProvider(QualifiedName.EDGE_KEY, ids("e"));
    // Each node is its own id, so the parent provider below can return the group node itself as
    // the parent id.
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        return n;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object n) {
        // Only child has a parent. Every other node reads null.
        return n == child ? group : null;
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      // Only the readBoolean override is given. It marks the group node alone as a group.
      @Override
      public boolean readBoolean(Object n) {
        return n == group;
      }
    });

    GraphIndex index = new GraphIndex(g, new QualifiedName());
    // setGraph is called on the new index before any lookup is made.
    index.setGraph(g);
    assertSame(child, index.findNodeById("n1"));
    assertSame(e, index.findEdgeById("e0"));
    // A null id returns null instead of throwing.
    assertNull(index.findNodeById(null));
    // The slot's value is the child's id, as read through NODE_KEY.
    assertEquals("n1", index.getSlot(child).getValue());
    // The alternate node comes from the parent-id provider, so child resolves to group, while
    // other, which has no parent id, gets null.
    assertSame(group, index.getSlot(child).getAlternateNode());
    assertNull(index.getSlot(other).getAlternateNode());
    // The info looked up for edge e carries the NORMAL role.
    assertEquals(NodeRole.NORMAL, index.getNodeInfo(e).getRole());
  }

  @Test
  void builderReversesTheCopiedEdgeAndHandsItTheOriginalsEntry() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge e = g.createEdge(a, b);
    g.addDataProvider(QualifiedName.NODE_KEY, ids("n"));
    g.addDataProvider(QualifiedName.EDGE_KEY, ids("e"));
    GraphIndex index = new GraphIndex(g, new QualifiedName());
    index.setGraph(g);

    // The builder is asked for a copy from a to b under id "e0". The asserts below expect the copy
    // to run from b to a instead.
    Edge copy = new SimpleEdgeBuilder().routeEdge(index, a, b, "e0", false);
    assertSame(b, copy.source());
    assertSame(a, copy.target());
    // The copy shares the original edge's info object rather than getting one of its own, and that
    // info holds "e0" as its data.
    assertSame(index.getNodeInfo(e), index.getNodeInfo(copy));
    assertEquals("e0", index.getNodeInfo(copy).getData());

    // A proxy for a node id is a new node of the proxy size, bound to that id.
    Node2 proxy = new SimpleEdgeBuilder().createGroupEdge(index, "n0");
    // The proxy for "n0" gets a 40-by-30 size.
    assertEquals(40.0, g.getSize(proxy).getWidth());
    assertEquals(30.0, g.getSize(proxy).getHeight());
    assertEquals("n0", index.boundValue(proxy));

    // A node made for a reference that is no id but a key is linked to the node under that key.
    index.indexNode(a, "k");
    // The center is set after a is indexed under "k" and before newNode runs. The twin therefore
    // takes a's position at the moment it is created: (100,100).
    g.setCenter(a, 100, 100);
    Node2 twin = index.newNode("k");
    assertEquals(new Point(100, 100), g.getCenter(twin));
  }

  @Test
  void detachingALabelKeepsEveryOtherLabelOfTheNode() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    // v is the only node, so its id is "n0".
    Node2 v = g.createNode();
    NodeElementHolder a = new NodeElementHolder();
    NodeElementHolder b = new NodeElementHolder();
    NodeElementHolder c = new NodeElementHolder();
    g.addDataProvider(QualifiedName.NODE_KEY, ids("n"));
    g.addDataProvider(QualifiedName.EDGE_KEY, ids("e"));
    GraphIndex index = new GraphIndex(g, new QualifiedName());
    g.setNodeLabels(v, new EdgeRoute[] {a, b, c});
    // detachChild returns true once a has been removed from v's labels.
    assertTrue(index.detachChild(a, v));
    // The remaining labels b and c keep their original order.
    assertArrayEquals(new EdgeRoute[] {b, c}, g.getPorts(v));
  }

  @Test
  void aProxyForALabelledNodeLeavesTheOriginalLabelWhereItWas() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    g.setCenter(a, 100, 100);
    NodeElementHolder label = new NodeElementHolder();
    label.setElement(new LineShape());
    // The box is 20 wide and 10 high with its anchor at (90,120), so it spans x 90..110 and y
    // 110..120 and its center is (100,115).
    label.setBox(new Shape2(90, 120, 20, 10));
    g.setNodeLabels(a, new EdgeRoute[] {label});
    g.addDataProvider(QualifiedName.NODE_KEY, ids("n"));
    // This provider overrides nothing, so every read returns DefaultReader's default answer.
    g.addDataProvider(QualifiedName.ROUTE_KEY, new DefaultReader() {});
    GraphIndex index = new GraphIndex(g, new QualifiedName());
    index.setGraph(g);

    // "n0" is the id of node a, the labelled node.
    Node2 proxy = new SimpleEdgeBuilder().createGroupEdge(index, "n0");

    // The original label's box center is still (100,115) after the proxy is made.
    assertEquals(new Point(100, 115), label.getBox().getCenter());
    // The proxy gets exactly one label of its own.
    assertEquals(1, g.getPorts(proxy).length);
  }
}
