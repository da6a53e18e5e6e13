/*
 * Checks the IllegalStateException messages that analysis jobs raise for missing or inconsistent
 * input: cluster count bounds, the start and end nodes of a path query, the source of a cost
 * query, the visible nodes of a pair query and the start nodes of a reachability query. It also
 * checks that an empty graph yields no edge pairs.
 */
package app.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.binding.DefaultGraphContext;
import app.binding.Node2;
import app.geometry.Bounds;

import org.junit.jupiter.api.Test;

/**
 * The input rules the analysis jobs check before they run; the model graph refuses every node
 * without a licence key.
 */
class RulesTest {

    @Test
    void edgeBetweennessClusteringRejectsAMinimumAboveTheMaximum() {
        BetweennessClusterer clusterer = new BetweennessClusterer();
        // A minimum of 3 above a maximum of 2 is the inconsistent pair that cluster rejects.
        clusterer.setMinClusters(3);
        clusterer.setMaxClusters(2);

        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> clusterer.cluster(new DefaultGraphContext()));
        // The message is compared word for word, so changing its text breaks this test.
        assertEquals("MinimumClusterCount may not be greater then MaximumClusterCount.", error.getMessage());
    }

    @Test
    void pathQueriesNeedTheirEnds() {
        DefaultGraphContext graph = new DefaultGraphContext();
        // The node is refused by the graph, but its handle can still be added as a start node.
        Node2 refused = graph.createNode(new Bounds(0, 0, 30, 30));
        PathQuery paths = new PathQuery();

        assertEquals("StartNodes has to be specified.",
                assertThrows(IllegalStateException.class, () -> paths.findPaths(graph)).getMessage());
        // Once a start node is present, the same call fails on the end nodes instead. This shows
        // start nodes are checked before end nodes.
        paths.addStartNode(refused);
        assertEquals("EndNodes has to be specified.",
                assertThrows(IllegalStateException.class, () -> paths.findPaths(graph)).getMessage());
        // A source that is not in the graph resolves to no node.
        assertEquals("Source has to specify a node.",
                assertThrows(IllegalStateException.class, () -> new PathCostQuery().compute(graph)).getMessage());
    }

    @Test
    void pairQueryNeedsVisibleNodesAndAnEmptyGraphHasNoPairs() {
        DefaultGraphContext graph = new DefaultGraphContext();

        // The pair query needs visible nodes even on an empty graph.
        assertEquals("Visible nodes must be specified.",
                assertThrows(IllegalStateException.class, () -> new PairQuery().query(graph)).getMessage());
        // Collecting edge pairs needs no extra input, and on an empty graph the result holds zero
        // pairs.
        assertEquals(0, new EdgePairCollector().collectEdgePairs(graph).getPairs().size());
    }

    @Test
    void reachableQueryNeedsStartNodes() {
        // Reachability refuses to run on an empty graph when no start nodes are given.
        assertEquals("StartNodes must be specified.", assertThrows(IllegalStateException.class,
                () -> new ReachableQuery().execute(new DefaultGraphContext())).getMessage());
    }
}
