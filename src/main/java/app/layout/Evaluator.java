package app.layout;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A basic graph (app.graph2.Graph) built from a model graph, so that the graph algorithms can run
 * on it: one node for each model node and one edge for each model edge between two of those nodes.
 * It maps the elements both ways and turns value maps of one side into readers of the other.
 */
public class Evaluator
{
    @Nonnull
    private final app.graph2.Graph graph = new app.graph2.Graph();
    /**
     * copies maps model elements to basic ones and originals the reverse; link fills both, so they
     * always hold the same pairs.
     */
    private final Map<Object, Object> copies = new HashMap<>();
    private final Map<Object, Object> originals = new HashMap<>();

    /**
     * All nodes and edges of the model graph.
     */
    public Evaluator(@Nonnull Graph modelGraph)
    {
        this(modelGraph, null, null);
    }

    /**
     * The given nodes and edges of the model graph; null stands for all of them. An edge is taken
     * only when both of its end nodes are.
     */
    public Evaluator(@Nonnull Graph modelGraph, @Nullable Iterable<Node2> nodes, @Nullable Iterable<Component2> edges)
    {
        // The selections are turned into hash sets once so that each membership test is cheap.
        Set<Object> nodeSet = nodes != null ? toSet(nodes) : null;
        Set<Object> edgeSet = edges != null ? toSet(edges) : null;
        // Nodes are copied first so that the edge loop can find the copies of both ends.
        for (Node2 node : modelGraph.getNodes())
        {
            if (nodeSet == null || nodeSet.contains(node))
            {
                link(node, graph.createNode());
            }
        }
        for (Component2 edge : modelGraph.getEdges())
        {
            if (edgeSet != null && !edgeSet.contains(edge))
            {
                continue;
            }
            // An end node that was left out has no copy, so its edge is dropped even when the edge
            // set names it.
            Object source = copies.get(ControlFlags.getSourceNode(edge));
            Object target = copies.get(ControlFlags.getTargetNode(edge));
            if (source != null && target != null)
            {
                // Edges are created in the model graph's edge order.
                link(edge, graph.createEdge((app.graph2.Node2) source, (app.graph2.Node2) target));
            }
        }
    }

    private static Set<Object> toSet(Iterable<?> items)
    {
        Set<Object> set = new HashSet<>();
        for (Object item : items)
        {
            set.add(item);
        }
        return set;
    }

    private void link(Object original, Object copy)
    {
        copies.put(original, copy);
        originals.put(copy, original);
    }

    /**
     * The basic graph.
     */
    @Nonnull
    public app.graph2.Graph getGraph()
    {
        return graph;
    }

    /**
     * The node of the basic graph for a model node, or null when it was left out.
     */
    @Nullable
    public app.graph2.Node2 toGraphNode(@Nullable Node2 node)
    {
        // Null, or any object that was never copied, gives null.
        return (app.graph2.Node2) copies.get(node);
    }

    /**
     * The edge of the basic graph for a model edge, or null when it was left out.
     */
    @Nullable
    public Edge toGraphEdge(@Nullable Component2 edge)
    {
        return (Edge) copies.get(edge);
    }

    /**
     * The model node of a node of the basic graph.
     */
    @Nullable
    public Node2 toNode(@Nullable app.graph2.Node2 node)
    {
        return (Node2) originals.get(node);
    }

    /**
     * The model edge of an edge of the basic graph.
     */
    @Nullable
    public Component2 toEdge(@Nullable Edge edge)
    {
        return (Component2) originals.get(edge);
    }

    /**
     * The model nodes of the given nodes of the basic graph, in their order.
     */
    @Nonnull
    public List<Node2> toNodes(@Nonnull NodeList2 nodes)
    {
        List<Node2> result = new ArrayList<>();
        for (NodeIterator it = nodes.iterator4(); it.hasMore(); it.advance())
        {
            // A node without a model node adds null, so positions in the list still match the
            // input.
            result.add(toNode(it.current2()));
        }
        return result;
    }

    /**
     * The model edges of the given edges of the basic graph, in their order.
     */
    @Nonnull
    public List<Component2> toEdges(@Nonnull EdgeIterator edges)
    {
        List<Component2> result = new ArrayList<>();
        // The loop advances the caller's iterator, which is used up afterwards.
        for (; edges.hasMore(); edges.advance())
        {
            result.add(toEdge(edges.currentEdge()));
        }
        return result;
    }

    /**
     * The nodes of the basic graph for the given model nodes; nodes that were left out are
     * skipped.
     */
    @Nonnull
    public NodeList2 toGraphNodes(@Nonnull Iterable<Node2> nodes)
    {
        NodeList2 result = new NodeList2();
        for (Node2 node : nodes)
        {
            app.graph2.Node2 copy = toGraphNode(node);
            // Left-out nodes are skipped, so the result can be shorter than the input.
            if (copy != null)
            {
                result.addLast(copy);
            }
        }
        return result;
    }

    /**
     * A reader on the elements of the basic graph that answers the values the map gives for their
     * model elements. Elements whose model element is not of the key type read null (or 0, false).
     */
    @Nonnull
    public <K, V> Reader createReader(@Nonnull final Class<K> keyType, @Nonnull final KeyValueAccess<K, V> values)
    {
        return new DefaultReader()
        {
            @Override
            public Object read(Object element)
            {
                // An element of another graph, or one whose model element is not of the key type,
                // reads null.
                Object original = originals.get(element);
                return keyType.isInstance(original) ? values.get(keyType.cast(original)) : null;
            }

            @Override
            public boolean readBoolean(Object element)
            {
                Object value = read(element);
                return value instanceof Boolean && (Boolean) value;
            }

            @Override
            public double readDouble(Object element)
            {
                Object value = read(element);
                // No value, or one that is not a Number, reads 0.
                return value instanceof Number ? ((Number) value).doubleValue() : 0;
            }

            @Override
            public int readInt(Object element)
            {
                Object value = read(element);
                return value instanceof Number ? ((Number) value).intValue() : 0;
            }
        };
    }

    /**
     * The values that a reader on the nodes of the basic graph gives, as a map on the model
     * nodes.
     */
    @Nonnull
    public KeyValueAccess<Node2, Object> toNodeMap(@Nonnull Reader values)
    {
        // A model node that has no copy reads null, and the reader is asked only about copies.
        return KeyValueAccess.fromFunction(node -> {
            Object copy = copies.get(node);
            return copy != null ? values.read(copy) : null;
        });
    }

    /**
     * The values that a reader on the edges of the basic graph gives, as a map on the model
     * edges.
     */
    @Nonnull
    public KeyValueAccess<Component2, Object> toEdgeMap(@Nonnull Reader values)
    {
        return KeyValueAccess.fromFunction(edge -> {
            Object copy = copies.get(edge);
            return copy != null ? values.read(copy) : null;
        });
    }
}
