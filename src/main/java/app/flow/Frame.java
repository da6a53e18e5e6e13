package app.flow;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.Node2;
import app.graph2.SlotNode;
import app.layout.NodeSet;
import app.util.Marker;
import app.util.Stream2;

import java.util.HashSet;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/// <summary>
/// Base class holding the vertices and edges selected from a graph for a query.
/// </summary>
@Marker
@Deprecated
public class Frame
{
    /**
     * Leaves the vertices, edges and flags unset until select is called.
     */
    protected Frame()
    {
    }

    public Frame(@Nonnull final Graph graph, @Nullable final NodeSet<Node2> vertexSelect,
        @Nullable final NodeSet<Component2> edgeSelect)
    {
        this.select(graph, vertexSelect, edgeSelect);
    }

    // selects the items from the graph to query on, applying the vertex and edge selections if they have criteria.
    final void select(@Nonnull final Graph graph, @Nullable final NodeSet<Node2> vertexSelect,
        @Nullable final NodeSet<Component2> edgeSelect)
    {
        // A selection counts only if it exists and has criteria. Null or criteria-free selections
        // leave the whole graph in place.
        this.hasVertexFilter = vertexSelect != null && vertexSelect.hasCriteria();
        this.hasEdgeFilter = edgeSelect != null && edgeSelect.hasCriteria();

        // when vertices are filtered, only edges with both ends selected are kept
        if (this.hasVertexFilter)
        {
            this.vertices = Stream2.copyToList(vertexSelect.filter(graph.getNodes()));

            // Hashing the selected vertices keeps the per-edge endpoint check at constant time.
            final HashSet<Node2> $vertices = Stream2.toHashSet(this.vertices);
            // The edge selection is applied first, then the endpoint check. An edge from a
            // selected vertex to an unselected one is dropped even if the edge itself is selected.
            this.edges = Stream2.copyToList(Stream2.where(this.hasEdgeFilter ? edgeSelect.filter(graph.getEdges()) : graph.getEdges(), new Function<Component2, Boolean>()
            {
                @Override public Boolean apply(final Component2 edge)
                {
                    return $vertices.contains(ControlFlags.getSourceNode(edge)) && $vertices.contains(ControlFlags.getTargetNode(edge));
                }
            }));
        }
        else
        {
            // Unfiltered vertices are the graph's own set, not a copy. Edges are copied only when
            // an edge selection applies.
            this.vertices = graph.getNodes();
            this.edges = this.hasEdgeFilter ? Stream2.copyToList(edgeSelect.filter(graph.getEdges())) : graph.getEdges();
        }
    }

    /// <summary>
    /// The selected vertices of the graph.
    /// </summary>
    @Marker
    @Deprecated
    public Iterable<Node2> vertices;

    /// <summary>
    /// The selected edges of the graph.
    /// </summary>
    @Marker
    @Deprecated
    public Iterable<Component2> edges;

    /// <summary>
    /// <c>true</c> if the vertices were filtered; else <c>false</c>.
    /// </summary>
    boolean hasVertexFilter;

    /// <summary>
    /// <c>true</c> if the edges were filtered; else <c>false</c>.
    /// </summary>
    boolean hasEdgeFilter;

    static
    {
        // The field below has no initializer, so the array assigned here is not reset afterwards.
        // It starts with five null slots.
        if (Frame.getCache() == null)
        {
            Frame.setCache(new SlotNode[5]);
        }
    }

    private static SlotNode[] cache;

    public static void setCache(final SlotNode[] value)
    {
        Frame.cache = value;
    }

    public static SlotNode[] getCache() { return Frame.cache; }
}
