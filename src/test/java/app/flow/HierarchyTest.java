/*
 * Checks that HierarchyBuilder fails with "No Root" on a model graph without nodes. It also checks
 * that NodeAggregation on the basic Graph turns two dense node groups joined by a single edge into
 * two clusters, each the parent of its group's labels, under one shared root.
 */
package app.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.binding.DefaultGraphContext;
import app.geometry.Bounds;
import app.graph2.Graph;
import app.graph2.Label;
import app.graph2.Node2;
import app.graph2.NodeAggregation;
import app.graph2.NodeMap;

import org.junit.jupiter.api.Test;

/**
 * The hierarchical clustering: HierarchyBuilder on the model graph (which takes no node without a
 * licence key, so no node gets a cluster) and the clustering it runs on the basic graph.
 */
class HierarchyTest {

    @Test
    void aModelGraphWithoutNodesHasNoRoot() {
        DefaultGraphContext graph = new DefaultGraphContext();
        graph.createNode(new Bounds(0, 0, 30, 30));

        IllegalStateException ex = assertThrows(IllegalStateException.class,
                () -> new HierarchyBuilder().build(graph));
        // The exact message text is compared.
        assertEquals("No Root", ex.getMessage());
    }

    @Test
    void twoDenseGroupsBecomeTwoClustersUnderOneRoot() {
        Graph g = new Graph();
        Node2[] n = new Node2[8];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.newNode();
        }
        // Nodes 0 to 2 form a triangle, and node 3 links to 0 and 1, giving five edges. Nodes 4 to
        // 7 repeat that pattern. The one edge 3-4 is the only link between the two groups.
        int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {0, 3}, {3, 1}, {4, 5}, {5, 6}, {6, 4}, {4, 7}, {7, 5}, {3, 4}};
        for (int[] e : edges) {
            g.connect(n[e[0]], n[e[1]]);
        }
        // attach fills this map with a Label for each node, and the Labels' parents form the
        // cluster tree.
        NodeMap labels = g.createNodeMap();

        new NodeAggregation().attach(g, labels);

        // Each node's label parent is its cluster. Nodes 0 and 4 come from different groups and so
        // must get different clusters.
        Label first = ((Label) labels.read(n[0])).getParent();
        Label second = ((Label) labels.read(n[4])).getParent();
        assertNotSame(first, second);
        for (int i = 0; i < n.length; i++) {
            // Nodes 0 to 3 belong to the first cluster and nodes 4 to 7 to the second.
            assertSame(i < 4 ? first : second, ((Label) labels.read(n[i])).getParent());
        }
        // Both clusters hang under the same parent, and that parent has none, so it is the root.
        assertSame(first.getParent(), second.getParent());
        assertEquals(null, first.getParent().getParent());
    }
}
