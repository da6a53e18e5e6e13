/*
 * Runs degree, closeness and betweenness centrality on a DefaultGraphContext without nodes and
 * checks the empty results. Minima stay at positive infinity, the degree maximum stays at negative
 * infinity, and the result tables have no entries. Degree centrality also throws once outgoing
 * edges are switched off.
 */
package app.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.binding.DefaultGraphContext;
import app.binding.Node2;
import app.geometry.Bounds;

import org.junit.jupiter.api.Test;

/**
 * Degree, closeness and betweenness centrality on the model graph, which takes no element without
 * a licence key: the node the test makes is refused, so each job runs on an empty graph.
 */
class CentralityTest {

    /**
     * The helper asserts zero nodes right after creating one. Every test that uses it therefore
     * fails early if the graph ever accepts the node.
     */
    private static DefaultGraphContext refusingGraph() {
        DefaultGraphContext graph = new DefaultGraphContext();
        graph.createNode(new Bounds(0, 0, 30, 30));
        assertEquals(0, graph.getNodes().size());
        return graph;
    }

    @Test
    void degreeCentralityOfAnEmptyGraphKeepsTheOpenBoundsInAReadOnlyTable() {
        DefaultGraphContext graph = new DefaultGraphContext();
        // The handle returned for the refused node is kept so the result table can be queried for
        // it.
        Node2 refused = graph.createNode(new Bounds(0, 0, 30, 30));
        DegreeCentrality.DegreeResult result = new DegreeCentrality().calculate(graph);

        assertEquals(Double.POSITIVE_INFINITY, result.getMinDegree());
        assertEquals(Double.NEGATIVE_INFINITY, result.getMaxDegree());
        assertFalse(result.getDegrees().iterator().hasNext());
        // Looking up a node the table does not hold returns -1.0.
        assertEquals(-1.0, result.getDegrees().get(refused));
        // put2 throws IllegalStateException, so the returned table cannot be written to.
        assertThrows(IllegalStateException.class, () -> result.getDegrees().put2(refused, 1.0));
    }

    @Test
    void degreeCentralityNeedsADirection() {
        DegreeCentrality degrees = new DegreeCentrality();
        degrees.setConsiderOutgoingEdges(false);

        // The check fails before any work is done. The graph's emptiness plays no part in the
        // failure.
        assertThrows(IllegalStateException.class, () -> degrees.calculate(refusingGraph()));
    }

    @Test
    void closenessOfAnEmptyGraphHasNoValues() {
        ClosenessCentrality.ClosenessResult result = new ClosenessCentrality().compute(refusingGraph());

        assertFalse(result.getCloseness().iterator().hasNext());
        // With no node to measure, the minimum keeps its starting value of positive infinity.
        assertEquals(Double.POSITIVE_INFINITY, result.getMinimum());
    }

    @Test
    void betweennessOfAnEmptyGraphHasNoValues() {
        BetweennessCalculator.BetweennessResult result = new BetweennessCalculator().compute(refusingGraph());

        assertFalse(result.getEdgeLowerBounds().iterator().hasNext());
        // The minimum lower bound likewise stays at positive infinity when there are no edges to
        // bound.
        assertEquals(Double.POSITIVE_INFINITY, result.getMinLowerBound());
    }
}
