package app.binding2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.binding.DefaultGraphContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The graph, tree and adjacency builders on the model graph, which takes no element without a
 * licence key: each builder makes its nodes, and the graph refuses them.
 */
class GraphBuildersTest {

    @Test
    void graphBuilderMakesANodePerItemAndDropsTheNodesTheGraphRefused() {
        DefaultGraphContext graph = new DefaultGraphContext();
        GraphBuilder builder = new GraphBuilder(graph);
        builder.createNodes(List.of("a", "b", "c"));
        builder.createEdges(List.of("ab", "bc"), edge -> edge.substring(0, 1), edge -> edge.substring(1));
        List<Object> created = new ArrayList<>();
        List<Object> removed = new ArrayList<>();
        // The listeners are added after the nodes and edges are declared but before build, so they
        // see every event that build fires.
        builder.addNodeCreatedListener((sender, e) -> created.add(e.getDataItem()));
        builder.addNodeRemovedListener((sender, e) -> removed.add(e.getDataItem()));

        assertSame(graph, builder.build());
        // The edges find their end nodes outside the graph: the nodes are dropped, no edge is made.
        assertEquals(List.of("a", "b", "c"), created);
        // Every node the builder made is also taken out again, in the same order, because the
        // graph refuses them all.
        assertEquals(List.of("a", "b", "c"), removed);
        assertEquals(0, graph.getNodes().size());
        assertEquals(0, graph.getEdges().size());
        assertNull(builder.getNodeById("a"));
        assertNull(builder.getEdgeById("ab"));
    }

    @Test
    void treeBuilderFailsAtTheFirstEdgeToARefusedNode() {
        DefaultGraphContext graph = new DefaultGraphContext();
        TreeGraphBuilder builder = new TreeGraphBuilder(graph);
        Map<String, List<String>> children = Map.of("root", List.of("x", "y"), "x", List.of(), "y", List.of());
        builder.createNodes2(List.of("root")).addChildBuilder(children::get);
        List<Object> added = new ArrayList<>();
        builder.addNodeAddedHandler((sender, e) -> added.add(e.getDataItem()));

        // Build stops with an exception at the first edge whose end node the graph refused.
        assertThrows(IllegalArgumentException.class, builder::build);
        // The root and x were added before the edge from the root to x failed, so y is never
        // reached.
        assertEquals(List.of("root", "x"), added);
        assertEquals(0, graph.getNodes().size());
    }

    @Test
    void adjacencyBuilderDropsEachRefusedSuccessorItLooksUpAndLinksNone() {
        DefaultGraphContext graph = new DefaultGraphContext();
        AdjacencyGraphBuilder builder = new AdjacencyGraphBuilder(graph);
        Map<String, List<String>> successors = Map.of("a", List.of("b", "c"), "b", List.of("c"), "c", List.of());
        builder.createNodes(List.of("a", "b", "c")).linkSuccessors(successors::get, new DataItemBuilder<>());
        List<Object> removed = new ArrayList<>();
        builder.addNodeRemovedListener((sender, e) -> removed.add(e.getDataItem()));

        assertSame(graph, builder.build());
        // Only successors are looked up: b and c are found outside the graph and dropped, a stays mapped.
        assertEquals(Set.of("b", "c"), new HashSet<>(removed));
        assertNull(builder.getNode("b"));
        assertEquals(0, graph.getNodes().size());
        assertEquals(0, graph.getEdges().size());
    }
}
