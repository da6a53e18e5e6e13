/*
 * Tests the Substructures finders on small hand-built graphs: a triangle, a chain, stars and
 * four-node cliques. Each result is compared as lists of positions in the node array the test
 * created. The tests also check that the graph's node and edge counts are unchanged afterwards,
 * and that a node type provider registered by the caller is registered again after a call that
 * takes its own type reader.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SubstructuresTest {

  static Node2[] nodes(Graph g, int n) {
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    return v;
  }

  /** The nodes of each set as positions in v (the finders renumber the graph's nodes). */
  static List<List<Integer>> positions(List<PathSet> sets, Node2[] v) {
    // indexOf compares against the nodes in creation order. A returned node that is not in v would
    // show up as -1 and fail the comparison.
    List<Object> order = List.of((Object[]) v);
    List<List<Integer>> out = new ArrayList<>();
    for (PathSet set : sets) {
      List<Integer> members = new ArrayList<>();
      // Members are kept in the order getNodes returns them, so the expected lists also fix that
      // order.
      for (Object node : set.getNodes()) {
        members.add(order.indexOf(node));
      }
      out.add(members);
    }
    return out;
  }

  @Test
  void findsRingsChainsStarsAndCliquesAndLeavesTheGraphAsItWas() {
    Graph g = new Graph();
    Node2[] v = nodes(g, 11);
    // a triangle 0-1-2 hanging at 0 from a star centered at 3 (leaves 4, 5), a chain 6-7-8 off 3,
    // and a lone edge 9-10
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[0]);
    g.createEdge(v[0], v[3]);
    g.createEdge(v[3], v[4]);
    g.createEdge(v[3], v[5]);
    g.createEdge(v[3], v[6]);
    g.createEdge(v[6], v[7]);
    g.createEdge(v[7], v[8]);
    g.createEdge(v[9], v[10]);

    // The triangle 0-1-2 is the only cycle in the graph, and it is expected as the single result
    // of size 3.
    assertEquals(List.of(List.of(0, 1, 2)), positions(Substructures.collectGroups(g, 3), v));
    // The chain 6-7-8 is the only expected chain result.
    assertEquals(List.of(List.of(6, 7, 8)), positions(Substructures.collectPatterns(g, 3), v));
    // The expected star is centred at 3 with leaves 4 and 5. Neighbours 0 and 6 are not in it.
    assertEquals(List.of(List.of(3, 4, 5)), positions(Substructures.collectMotifs(g, 3), v));
    // sizes below 3 are raised to 3: the lone edge 9-10 is no star
    assertEquals(List.of(List.of(3, 4, 5)), positions(Substructures.collectMotifs(g, 2), v));
    // Eleven nodes and ten edges were built, so the finders must leave both counts unchanged.
    assertEquals(11, g.nodeCount());
    assertEquals(10, g.edgeCount());

    Graph k = new Graph();
    Node2[] w = nodes(k, 5);
    // w0 to w3 form a complete graph of six edges, and w4 hangs off w3 alone. Only 0-1-2-3 is
    // expected as a four-node clique.
    for (int i = 0; i < 4; i++) {
      for (int j = i + 1; j < 4; j++) {
        k.createEdge(w[i], w[j]);
      }
    }
    k.createEdge(w[3], w[4]);
    assertEquals(List.of(List.of(0, 1, 2, 3)), positions(Substructures.collectSubgraphs(k, 4), w));
  }

  @Test
  void findsACliqueOfMinSizeWhoseMembersAllHaveAnotherNeighbour() {
    Graph g = new Graph();
    Node2[] v = nodes(g, 8);
    // the clique 0-1-2-3; 4 joins 0 and 1, 5 joins 2, 6 joins 3, and 4, 5, 6, 7 link up outside
    for (int i = 0; i < 4; i++) {
      for (int j = i + 1; j < 4; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    // Each clique member also has a neighbour outside the clique: 4 for 0 and 1, 5 for 2, and 6
    // for 3.
    g.createEdge(v[0], v[4]);
    g.createEdge(v[1], v[4]);
    g.createEdge(v[4], v[7]);
    g.createEdge(v[2], v[5]);
    g.createEdge(v[5], v[7]);
    g.createEdge(v[5], v[6]);
    g.createEdge(v[3], v[6]);
    g.createEdge(v[6], v[7]);

    assertEquals(List.of(List.of(0, 1, 2, 3)), positions(Substructures.collectSubgraphs(g, 4), v));
    // Six clique edges plus eight outside edges make 14, the count built.
    assertEquals(14, g.edgeCount());
  }

  @Test
  void nodeTypesSplitAStarAndTheCallersProviderIsPutBack() {
    Graph g = new Graph();
    Node2[] v = nodes(g, 5);
    for (int i = 1; i < 5; i++) {
      g.createEdge(v[0], v[i]);
    }
    // This provider is registered before the call and must be the registered one afterwards, even
    // though the call is given its own type reader.
    Reader own = Accessors.constant("own");
    g.addDataProvider(Substructures.NODE_TYPE_DPKEY, own);
    // Only v[4] is typed "b"; the centre and the other leaves are "a".
    Reader types = new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node == v[4] ? "b" : "a";
      }
    };
    // leaf 4 has another type than the center, so the star keeps leaves 1 to 3
    assertEquals(List.of(List.of(0, 1, 2, 3)), positions(Substructures.collectMotifs(g, 3, types), v));
    assertEquals(own, g.getDataProvider(Substructures.NODE_TYPE_DPKEY));
    // The star's four edges are all still present.
    assertEquals(4, g.edgeCount());
  }
}
