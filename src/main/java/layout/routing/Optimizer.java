package layout.routing;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Graph;

import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Layers the nodes as the user gives them: each node carries a layer id under {@link #RANK_KEY},
 * and nodes with equal ids share a layer. The ids only order the layers; they are mapped to
 * consecutive layers from 0, so ids 3, 7 and 7 give layers 0, 1 and 1.
 */
public class Optimizer implements EdgeVisitor {

    /** The key of the given layer id (an int) of each node. */
    @Nonnull
    public static final TypeKey<Integer> RANK_KEY = new TypeKey<>(
            Integer.class, Optimizer.class, "GivenLayersLayerer", "LayerIdDpKey");

    /**
     * Writes the layer of each node into <code>layers</code> and returns the number of layers.
     * @param ids the given layer id of each node
     */
    public int assignLayers(@Nonnull Graph graph, @Nonnull Reader ids, @Nonnull NodeMap layers) {
        // The TreeMap keeps the ids sorted and collapses duplicates, so the second pass numbers
        // the distinct ids in ascending order. Negative ids work too: ids -2, 5 and 5 give layers
        // 0, 1 and 1.
        final TreeMap<Integer, Integer> layerOfId = new TreeMap<>();
        for (NodeIterator it = graph.nodes(); it.hasMore(); it.advance()) {
            layerOfId.put(ids.readInt(it.current2()), 0);
        }
        int layer = 0;
        for (Integer id : layerOfId.keySet()) {
            // Only values of existing keys change here, so iterating the key set while putting is
            // not a structural change.
            layerOfId.put(id, layer++);
        }
        for (NodeIterator it = graph.nodes(); it.hasMore(); it.advance()) {
            final Node2 node = it.current2();
            layers.set(node, layerOfId.get(ids.readInt(node)).intValue());
        }
        // The number of distinct ids, and 0 for a graph without nodes.
        return layer;
    }

    /**
     * Puts the nodes into the layers their ids give. Without ids under {@link #RANK_KEY} this
     * throws.
     */
    @Override
    public void visit(@Nonnull Graph graph, @Nonnull EdgeSection layers, @Nonnull Lookup lookup) {
        final Reader ids = graph.getDataProvider(RANK_KEY);
        if (ids == null) {
            throw new IllegalArgumentException("No layer ids given for the nodes");
        }
        final NodeMap layerMap = graph.createNodeMap();
        final int count = assignLayers(graph, ids, layerMap);
        // The layers are created first, with indexes 0 to count - 1, so every layer read in the
        // next loop exists.
        for (int i = 0; i < count; i++) {
            layers.addNode(LayoutKey.NORMAL, i);
        }
        for (NodeIterator it = graph.nodes(); it.hasMore(); it.advance()) {
            final Node2 node = it.current2();
            layers.getNode(layerMap.readInt(node)).addNode(node);
        }
        // The node map is created anew on each call and released here.
        graph.disposeNodeMap(layerMap);
    }
}
