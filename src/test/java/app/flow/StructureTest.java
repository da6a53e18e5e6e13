/*
 * Runs component, group, path, selection, score, partition and clustering jobs on
 * DefaultGraphContext instances without nodes and checks that each returns an empty result. It
 * then checks the IllegalStateException messages that the min-cost and maximum flow jobs raise
 * when sources or sinks are missing.
 */
package app.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.DefaultGraphContext;
import app.binding.Node2;
import app.geometry.Bounds;

import org.junit.jupiter.api.Test;

/**
 * Components, groups, bipartition, clusters and flows on the model graph, which refuses every node
 * without a licence key.
 */
class StructureTest {

    @Test
    void componentsOfAnEmptyGraph() {
        DefaultGraphContext graph = new DefaultGraphContext();
        // The graph refuses the node, so both queries below see an empty graph.
        graph.createNode(new Bounds(0, 0, 30, 30));

        // Groups and components each come back as an empty collection.
        assertEquals(0, new IndexQuery().query(graph).getGroups().size());
        assertEquals(0, new ComponentQuery().execute(graph).getComponents().size());
    }

    @Test
    void substructuresAndPathsOfAnEmptyGraphAreEmpty() {
        DefaultGraphContext graph = new DefaultGraphContext();
        graph.createNode(new Bounds(0, 0, 30, 30));

        // Each job's result iterator is empty, and the score total is 0.0.
        assertFalse(new PathMeasureCalculator().compute(graph).getResults().iterator().hasNext());
        assertFalse(new PathSearch2().compute(graph).getPaths().iterator().hasNext());
        assertFalse(new SelectQuery().execute(graph).getRows().iterator().hasNext());
        assertEquals(0.0, new ScoreBuilder().compute(graph).getTotal());
        assertFalse(new PathSearch().findPaths(graph).getPaths().iterator().hasNext());
    }

    @Test
    void anEmptyGraphIsAValidBipartition() {
        // An empty graph counts as a valid bipartition with no labels on either side.
        PartitionBuilder.PartitionResult result = new PartitionBuilder().partition(new DefaultGraphContext());

        assertTrue(result.isValid());
        assertEquals(0, result.getAccepted().getLabels().size());
        assertEquals(0, result.getRejected().getLabels().size());
    }

    @Test
    void connectedClustersOfAnEmptyGraphAreEmpty() {
        // Fitting clusters on an empty graph yields no points and no features.
        ConnectedClusterer.ClusterOutput result = new ConnectedClusterer().fit(new DefaultGraphContext());

        assertEquals(0, result.getPoints().size());
        assertEquals(0, result.getFeatures().size());
    }

    @Test
    void minCostFlowNeedsSourcesAndSinks() {
        DefaultGraphContext graph = new DefaultGraphContext();
        Node2 refused = graph.createNode(new Bounds(0, 0, 30, 30));
        MinCostFlow flow = new MinCostFlow();
        // The sources check fails first. After a source is added, the sinks check fails, so
        // sources are checked before sinks.
        assertEquals("Sources have to be specified.",
                assertThrows(IllegalStateException.class, () -> flow.solve(graph)).getMessage());
        flow.addSource(refused);

        IllegalStateException noSinks = assertThrows(IllegalStateException.class, () -> flow.solve(graph));
        assertEquals("Sinks have to be specified.", noSinks.getMessage());
    }

    @Test
    void maximumFlowNeedsSources() {
        // The maximum flow job words its message "has to be", unlike the min-cost job's "have to
        // be", and assertEquals compares the exact text.
        IllegalStateException noSources = assertThrows(IllegalStateException.class,
                () -> new FlowNetwork().compute(new DefaultGraphContext()));
        assertEquals("Sources has to be specified.", noSources.getMessage());
    }
}
