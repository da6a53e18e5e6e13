package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EntryStore;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.RankBuilder;
import app.graph2.Reader;
import app.graph2.Shape2;
import app.graph2.DfsVisitor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reverses some or all edges.
 * The edges marked by {@link #affectedEdgesKey} (or all edges, if no such data is registered) are reversed
 * before the core layout is applied and reversed back afterwards.
 */
public class ReverseEdgesStage extends ChainLink {

    /**
     * Data key that marks the edges which shall be reversed.
     */
    @Nonnull
    public static final Key<Boolean> affectedEdgesKey = new Key<>(Boolean.class, ReverseEdgesStage.class, "ReverseEdgesStage",
            "AffectedEdgesDpKey");

    /**
     * Creates a new instance without a core layouter.
     */
    public ReverseEdgesStage() {
        this(null);
    }

    /**
     * Creates a new instance with the given core layouter.
     * @param coreLayouter the corelayouter to use.
     */
    public ReverseEdgesStage(@Nullable Layouter coreLayouter) {
        super(coreLayouter);
    }

    /**
     * Reverses the edges of the graph, applies the core layout algorithm, and reverses the edges again.
     */
    @Override
    public void layout(@Nonnull Graph graph) {
        // The four original readers are captured before their keys are cleared, so the caller's
        // data can be registered again unchanged once the core layout has run.
        app.graph2.Reader sourceKey = graph.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        app.graph2.Reader targetKey = graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY);
        app.graph2.Reader sourceMap = graph.getReader(Keys.SOURCE_PORT_KEY);
        app.graph2.Reader targetMap = graph.getReader(Keys.TARGET_PORT_KEY);
        // Clearing first means that an edge with no collected value ends up with no data under the
        // key, rather than keeping its old entry.
        graph.removeDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        graph.removeDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
        graph.removeDataProvider(Keys.SOURCE_PORT_KEY);
        graph.removeDataProvider(Keys.TARGET_PORT_KEY);
        app.graph2.Reader reversedReader = graph.getReader(affectedEdgesKey);
        if (reversedReader != null) {
            Map sourcesToSet = new HashMap();
            Map targetsToSet = new HashMap();
            Map sourcePortsToSet = new HashMap();
            Map targetPortsToSet = new HashMap();
            app.graph2.EdgeIterator it = graph.edgeIterator();
            while (it.hasNext()) {
                Edge edge = it.currentEdge();
                // For a marked edge, the source-side value is stored in the target map and the
                // target-side value in the source map. After reversal, each end's data therefore
                // still describes the same node.
                if (reversedReader.readBoolean(edge)) {
                    ReverseEdgesStage.collectEdgeData(edge, sourceKey, targetsToSet);
                    ReverseEdgesStage.collectEdgeData(edge, targetKey, sourcesToSet);
                    ReverseEdgesStage.collectEdgeData(edge, sourceMap, targetPortsToSet);
                    ReverseEdgesStage.collectEdgeData(edge, targetMap, sourcePortsToSet);
                } else {
                    ReverseEdgesStage.collectEdgeData(edge, sourceKey, sourcesToSet);
                    ReverseEdgesStage.collectEdgeData(edge, targetKey, targetsToSet);
                    ReverseEdgesStage.collectEdgeData(edge, sourceMap, sourcePortsToSet);
                    ReverseEdgesStage.collectEdgeData(edge, targetMap, targetPortsToSet);
                }
                it.next();
            }
            // An empty map registers nothing, so the key stays cleared instead of holding a
            // provider without entries.
            if (!sourcesToSet.isEmpty()) {
                graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, Factory.wrapMapAsReadable(sourcesToSet));
            }
            if (!targetsToSet.isEmpty()) {
                graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, Factory.wrapMapAsReadable(targetsToSet));
            }
            if (!sourcePortsToSet.isEmpty()) {
                graph.addDataProvider(Keys.SOURCE_PORT_KEY, Factory.wrapMapAsReadable(sourcePortsToSet));
            }
            if (!targetPortsToSet.isEmpty()) {
                graph.addDataProvider(Keys.TARGET_PORT_KEY, Factory.wrapMapAsReadable(targetPortsToSet));
            }
        } else {
            // all edges get reversed, so source and target data are swapped
            if (sourceKey != null) {
                graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, sourceKey);
            }
            if (targetKey != null) {
                graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, targetKey);
            }
            if (sourceMap != null) {
                graph.addDataProvider(Keys.TARGET_PORT_KEY, sourceMap);
            }
            if (targetMap != null) {
                graph.addDataProvider(Keys.SOURCE_PORT_KEY, targetMap);
            }
        }
        // Edges are reversed before the core layout and reversed again after it. The core sees the
        // swapped directions, but the graph ends with the original ones. The marker data is read
        // again on each call, so it must stay the same during the core layout or a different set
        // of edges is flipped back.
        this.reverseAffectedEdges(graph);
        this.propagate(graph);
        this.reverseAffectedEdges(graph);
        // The caller's original readers are restored. Keys that had no reader before stay cleared.
        graph.removeDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        graph.removeDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
        graph.removeDataProvider(Keys.SOURCE_PORT_KEY);
        graph.removeDataProvider(Keys.TARGET_PORT_KEY);
        if (sourceKey != null) {
            graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, sourceKey);
        }
        if (targetKey != null) {
            graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, targetKey);
        }
        if (sourceMap != null) {
            graph.addDataProvider(Keys.SOURCE_PORT_KEY, sourceMap);
        }
        if (targetMap != null) {
            graph.addDataProvider(Keys.TARGET_PORT_KEY, targetMap);
        }
    }

    /**
     * Reverses all edges that are marked by {@link #affectedEdgesKey}, or all edges if the graph
     * provides no data for that key.
     * @param graph graph to disassemble.
     */
    public void reverseAffectedEdges(@Nonnull Graph graph) {
        Reader reverseMap;
        EdgeIterator edgeEnum;
        // A missing marker reader means every edge is reversed, matching the all-edges branch in
        // applyLayout.
        Reader reader = reverseMap = graph.getReader(affectedEdgesKey);
        if (reader == null) {
            edgeEnum = graph.edgeIterator();
            while (edgeEnum.hasNext()) {
                this.reverseEdge(graph, edgeEnum.currentEdge());
                edgeEnum.next();
            }
        } else {
            edgeEnum = graph.edgeIterator();
            while (edgeEnum.hasNext()) {
                if (reverseMap.readBoolean(edgeEnum.currentEdge())) {
                    this.reverseEdge(graph, edgeEnum.currentEdge());
                }
                edgeEnum.next();
            }
        }
    }

    /**
     * Reverses the given <code>edge</code>.
     * @param graph The graph containing the edge
     * @param edge the edge to reverse
     */
    public void reverseEdge(@Nonnull Graph graph, @Nonnull Edge edge) {
        // The port shapes are copied before graph.reverseEdge(edge), so each port can be rebuilt from
        // its earlier shape afterwards.
        SpanProvider[] ports = graph.getPorts((Object) edge);
        Shape2[] oldPoints = new Shape2[ports.length];
        for (int i = 0; i < oldPoints.length; ++i) {
            oldPoints[i] = ports[i].getBox();
        }
        graph.reverseEdge(edge);
        GraphUtils.reverseEdgeLayout(graph.getPointList(edge));
        for (int i = 0; i < ports.length; ++i) {
            // Each port is resolved again from its old shape against the edge padding and the
            // bounds of both end nodes. Those values are read after the clear.
            ports[i].setValue(ports[i].getStart().createTag(oldPoints[i], graph.getPadding((Object) edge), graph.getNodeBounds(edge.getSource()), graph.getNodeBounds(edge.getTarget())));
        }
    }

    /**
     * Marks the edges of the graph that point from a node with a higher rank to a node with a lower rank,
     * where the ranks are assigned by a traversal starting at the given root.
     *
     * @param graph the graph for which the action shall be performed
     * @param root_node the root at which the traversal is started
     * @param reverseMap the output map to indicate which edges shall be reversed
     * @throws IllegalArgumentException if the root node does not belong to the graph
     */
    public static final void reverseEdgesFromRoot(@Nonnull Graph graph, @Nonnull Node2 root_node, @Nonnull EntryStore reverseMap) {
        NodeMap ranks;
        // Null is rejected with IllegalArgumentException despite the annotation, as is a root that
        // belongs to another graph.
        if (root_node == null || root_node.getGraph() != graph) {
            throw new IllegalArgumentException("Root node does not belong to graph");
        }
        // This holds one int slot per node. The ranks are written by assignRanks, starting at 0
        // from the root.
        NodeMap dpKey = ranks = Factory.nodeInts(new int[graph.nodeCount()]);
        RankBuilder.assignRanks(graph, new NodeList2(root_node), false, ranks, 0);
        EdgeOrderVisitor visitor = new EdgeOrderVisitor(dpKey, reverseMap);
        visitor.setReuse(false);
        visitor.setRecurse(false);
        visitor.walkFrom(graph, root_node);
    }

    /**
     * Stores the non-null value of the given reader for the edge in the map.
     */
    private static void collectEdgeData(Edge edge, app.graph2.Reader reader, Map<Object, Object> map) {
        // A null reader or a null value leaves no entry for the edge, so that edge gets no data
        // under the target key.
        if (reader != null) {
            Object value = reader.get(edge);
            if (value != null) {
                map.put(edge, value);
            }
        }
    }

    /**
     * Marks an edge for reversal when its source rank is higher than its target rank; equal ranks
     * are left unmarked. It only ever writes true, so entries already in the store are never
     * reset.
     */
    private static final class EdgeOrderVisitor
    extends DfsVisitor {
        private final NodeMap edgeOrder;
        private final EntryStore reverser;

        public EdgeOrderVisitor(NodeMap edgeOrder, EntryStore reverser) {
            this.edgeOrder = edgeOrder;
            this.reverser = reverser;
        }

        @Override
        protected void onEdge(Edge edge, Node2 node, boolean isTreeEdge) {
            // For example, source rank 3 and target rank 1 marks the edge, while ranks 2 and 2 do
            // not.
            if (this.edgeOrder.readInt(edge.getSource()) > this.edgeOrder.readInt(edge.getTarget())) {
                this.reverser.set(edge, true);
            }
        }
    }

}
