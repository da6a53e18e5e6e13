package layout.routing;

import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeMap;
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
            Branch layer = layers.addNode(LayoutKey.NORMAL, 0);
            layer.addNode(c);
            layer.addNode(a);
            layer.addNode(b);
            new ChildSorter(Comparator.comparingInt(n -> ((Node2) n).getIndex())).routeEdge(g, layers, lookup, null);
            seen.add(order(layers.getNode(0)));
        };
        NodeMap layers = graph.createNodeMap();

        assertEquals(1, new LayeringRunner(layering).score(graph, layers, new ElementSet()));
        assertEquals(List.of(a, b, c), seen.get(0));
        assertEquals(0, layers.readInt(b));
    }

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

        assertEquals(0, merge(MergePolicy.ADD_RIGHT_TOP_ALIGNED, graph, top, bottom, part).readInt(part));
        assertEquals(1, merge(MergePolicy.ADD_RIGHT_BOTTOM_ALIGNED, graph, top, bottom, part).readInt(part));
        assertEquals(2, merge(MergePolicy.ADD_BELOW, graph, top, bottom, part).readInt(part));
        // above: the existing layers move down by the height of the part
        NodeMap above = merge(MergePolicy.ADD_ABOVE, graph, top, bottom, part);
        assertEquals(0, above.readInt(part));
        assertEquals(1, above.readInt(top));
        assertEquals(2, above.readInt(bottom));
    }
}
