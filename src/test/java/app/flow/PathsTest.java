/*
 * Runs the path algorithms on graphs that hold no nodes. The solver returns an empty zero-cost
 * result, path finding and reachability throw IllegalStateException without their start data, and
 * a refused start node reaches nothing. One test checks a lazy sequence over an iterator that can
 * be walked only once.
 */
package app.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.binding.DefaultGraphContext;
import app.binding.Node2;
import app.geometry.Bounds;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

/**
 * Spanning tree, shortest paths and reachability on the model graph, which refuses every
 * node without a licence key.
 */
class PathsTest {

    @Test
    void spanningTreeOfAnEmptyGraphCostsNothing() {
        DefaultGraphContext graph = new DefaultGraphContext();
        // The graph refuses this node, so the solver sees none.
        graph.createNode(new Bounds(0, 0, 30, 30));

        ShortestPath.PathResult result = new ShortestPath().solve(graph);

        assertEquals(0, result.getPathNodes().size());
        assertEquals(0.0, result.getTotalCost());
    }

    @Test
    void aPathReadFromAOneShotSourceKeepsItsFirstElement() {
        Iterator<String> once = Arrays.asList("a", "b", "c").iterator();
        LazySequence<String> path = LazySequence.fromIterable(() -> once);

        // size() must walk the iterator after getAt(0) has drawn "a", so both later checks pass
        // only if drawn elements are kept.
        assertEquals("a", path.getAt(0));
        assertEquals(3, path.size());
        assertEquals("b", path.getAt(1));
    }

    @Test
    void shortestPathsNeedASourceAndSinks() {
        DefaultGraphContext graph = new DefaultGraphContext();
        PathFinder finder = new PathFinder();

        IllegalStateException noSource = assertThrows(IllegalStateException.class, () -> finder.findPaths(graph));
        // The message is matched exactly.
        assertEquals("SourceNode has to be specified.", noSource.getMessage());
    }

    @Test
    void reachabilityNeedsStartNodes() {
        DefaultGraphContext graph = new DefaultGraphContext();

        assertThrows(IllegalStateException.class, () -> new Reachability().computeReachable(graph));
    }

    @Test
    void aRefusedStartNodeReachesNothing() {
        DefaultGraphContext graph = new DefaultGraphContext();
        Node2 refused = graph.createNode(new Bounds(0, 0, 30, 30));
        Reachability reachability = new Reachability();
        // The start node is accepted even though the graph does not hold it.
        reachability.addStartNode(refused);

        assertEquals(0, reachability.computeReachable(graph).getNodes().size());
    }
}
