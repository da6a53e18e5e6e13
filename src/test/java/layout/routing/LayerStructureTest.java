/*
 * Runs hand-built layerings through LayeringRunner.score to check three steps that rework the
 * layer list. ChildSorter orders the nodes within a layer. MergeStrategy joins a second layering
 * into the first under each MergePolicy. ValueScheduler.scheduleBlocks regroups layers by the grid
 * rows of their nodes. Each lambda builds its own layers and then runs one step, so the
 * node-to-layer map the runner fills shows only that step's effect.
 */
package layout.routing;

import app.graph2.Accessors;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.Analysis;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The layer structure the layered layout builds its layering in: the sequencer that sorts the
 * layers, and the merger that joins the layering of one part of a graph to another.
 */
class LayerStructureTest {

    /**
     * Copies a layer's placement into a typed list so that whole orders can be compared with
     * List.of.
     */
    private static List<Node2> order(Branch layer) {
        List<Node2> nodes = new ArrayList<>();
        for (Object node : layer.getPlacement()) {
            nodes.add((Node2) node);
        }
        return nodes;
    }

    @Test
    void childSorterOrdersTheNodesOfEachLayer() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Node2 c = graph.createNode();
        List<List<Node2>> seen = new ArrayList<>();
        EdgeVisitor layering = (g, layers, lookup) -> {
            // The nodes go in as c, a, b, so that sorting has something to change.
            Branch layer = layers.addNode(LayoutKey.NORMAL, 0);
            layer.addNode(c);
            layer.addNode(a);
            layer.addNode(b);
            // The comparator sorts by node index, and the expected order a, b, c is the order the
            // nodes were created in.
            new ChildSorter(Comparator.comparingInt(n -> ((Node2) n).getIndex())).routeEdge(g, layers, lookup, null);
            seen.add(order(layers.getNode(0)));
        };
        NodeMap layers = graph.createNodeMap();

        // score returns the layer count, one here, and writes each node's layer into the map.
        assertEquals(1, new LayeringRunner(layering).score(graph, layers, new ElementSet()));
        assertEquals(List.of(a, b, c), seen.get(0));
        assertEquals(0, layers.readInt(b));
    }

    /**
     * Puts top in layer 0 and bottom in layer 1, and part alone in layer 0 of a second layering
     * taken from copyLayer. It merges that layering into the first one by policy and returns each
     * node's final layer.
     */
    private static NodeMap merge(MergePolicy policy, LayeredGraphImpl graph, Node2 top, Node2 bottom, Node2 part) {
        EdgeVisitor layering = (g, layers, lookup) -> {
            layers.addNode(LayoutKey.NORMAL, 0).addNode(top);
            layers.addNode(LayoutKey.NORMAL, 1).addNode(bottom);
            EdgeSection other = layers.copyLayer();
            other.addNode(LayoutKey.NORMAL, 0).addNode(part);
            new MergeStrategy(policy).route(g, lookup, other, layers);
        };
        NodeMap layers = graph.createNodeMap();
        new LayeringRunner(layering).score(graph, layers, new ElementSet());
        return layers;
    }

    @Test
    void mergedPartGoesBesideOrBelow() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 top = graph.createNode();
        Node2 bottom = graph.createNode();
        Node2 part = graph.createNode();

        // Right-top aligned puts part beside top in layer 0, right-bottom aligned puts it beside
        // bottom in layer 1, and below gives it a new layer 2 after the existing two.
        assertEquals(0, merge(MergePolicy.ADD_RIGHT_TOP_ALIGNED, graph, top, bottom, part).readInt(part));
        assertEquals(1, merge(MergePolicy.ADD_RIGHT_BOTTOM_ALIGNED, graph, top, bottom, part).readInt(part));
        assertEquals(2, merge(MergePolicy.ADD_BELOW, graph, top, bottom, part).readInt(part));
        // above: the existing layers move down by the height of the part
        NodeMap above = merge(MergePolicy.ADD_ABOVE, graph, top, bottom, part);
        assertEquals(0, above.readInt(part));
        assertEquals(1, above.readInt(top));
        assertEquals(2, above.readInt(bottom));
    }

    /** The layers after ValueScheduler.scheduleBlocks of the layering top, (empty), bottom. */
    private static List<List<Node2>> schedule(LayeredGraphImpl graph, Node2 top, Node2 bottom) {
        List<List<Node2>> result = new ArrayList<>();
        EdgeVisitor layering = (g, layers, lookup) -> {
            layers.addNode(LayoutKey.NORMAL, 0).addNode(top);
            layers.addNode(LayoutKey.NORMAL, 1);
            layers.addNode(LayoutKey.NORMAL, 2).addNode(bottom);
            ValueScheduler.scheduleBlocks(g, layers);
            // Records each layer's order after scheduling, with getLayerIndex serving as the
            // number of layers.
            for (int i = 0; i < layers.getLayerIndex(); i++) {
                result.add(order(layers.getNode(i)));
            }
        };
        new LayeringRunner(layering).score(graph, graph.createNodeMap(), new ElementSet());
        return result;
    }

    @Test
    void layersAreRegroupedByTheGridRowsOfTheirNodesUnlessTheRowsRunAgainstThem() {
        LayeredGraphImpl graph = new LayeredGraphImpl();
        Node2 a = graph.createNode();
        Node2 b = graph.createNode();
        Analysis grid = new Analysis(2, 1);
        NodeMap cells = graph.createNodeMap();
        // a belongs to row 0 and b to row 1 of a one-column grid.
        cells.set(a, grid.select(grid.getRow(0), grid.getColumn(0)));
        cells.set(b, grid.select(grid.getRow(1), grid.getColumn(0)));
        graph.addDataProvider(Analysis.partitionGridKey, Accessors.constant(grid));
        graph.addDataProvider(Analysis.partitionCellIdKey, cells);

        // in row order: one layer for each row, the empty layer gone
        assertEquals(List.of(List.of(a), List.of(b)), schedule(graph, a, b));
        // a layer of row 1 above a layer of row 0 makes a cycle: the layers stay as they were
        assertEquals(List.of(List.of(b), List.of(), List.of(a)), schedule(graph, b, a));
    }
}
