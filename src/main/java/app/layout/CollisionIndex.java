package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The grouping of a layout graph, read once from the readers under the GroupingDataKeys: which
 * nodes are group nodes and which group node each node lies in. The top level has the parent null.
 */
public class CollisionIndex
{
    private app.graph2.Graph graph;
    /** The edges of the graph when the index was read, hidden ones later included. */
    private Edge[] edges;
    private final Map<Node2, Node2> parents = new HashMap<>();
    private final Map<Node2, NodeList2> children = new HashMap<>();
    private final Map<Node2, Boolean> groups = new HashMap<>();
    private final Set<Node2> visited = new HashSet<>();

    public CollisionIndex(@Nonnull app.graph2.Graph graph)
    {
        this.graph = graph;
        edges = graph.getEdgeArray();
        Reader idReader = graph.getReader(GroupingDataKeys.NODE_ID_KEY);
        Reader parentReader = graph.getReader(GroupingDataKeys.PARENT_NODE_ID_KEY);
        Reader groupReader = graph.getReader(GroupingDataKeys.GROUP_KEY);
        // Nodes are found by their ids; without an id reader a node is its own id.
        Map<Object, Node2> byId = new HashMap<>();
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance())
        {
            Node2 node = it.current2();
            // Nodes that share an id overwrite each other here, so a parent id resolves to the
            // last such node in iteration order.
            byId.put(idReader != null ? idReader.read(node) : node, node);
            // Without a group reader no node is a group node.
            groups.put(node, groupReader != null && groupReader.readBoolean(node));
        }
        // The top level key exists even for an empty graph, so children always has at least one
        // key; isTrivial relies on that count.
        children.put(null, new NodeList2());
        // This second pass needs byId complete, since a child may come before its parent in
        // iteration order. A parent id that matches no node puts the node on the top level.
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance())
        {
            Node2 node = it.current2();
            Object parentId = parentReader != null ? parentReader.read(node) : null;
            Node2 parent = parentId != null ? byId.get(parentId) : null;
            parents.put(node, parent);
            children.computeIfAbsent(parent, k -> new NodeList2()).addLast(node);
        }
    }

    /**
     * Whether the graph carries the three grouping readers.
     */
    public static boolean isGrouped(@Nonnull app.graph2.Graph graph)
    {
        return graph.getReader(GroupingDataKeys.NODE_ID_KEY) != null
            && graph.getReader(GroupingDataKeys.PARENT_NODE_ID_KEY) != null
            && graph.getReader(GroupingDataKeys.GROUP_KEY) != null;
    }

    /**
     * Whether the grouping is flat: no grouping readers, or no node inside a group node.
     */
    public static boolean isTrivial(@Nonnull Graph graph)
    {
        if (!isGrouped(graph))
        {
            return true;
        }
        CollisionIndex index = new CollisionIndex(graph);
        try
        {
            // A single key can only be the null one, so every node landed on the top level, e.g.
            // when no parent id matched any node.
            return index.children.size() == 1;
        }
        finally
        {
            // The index is released whether or not the check throws.
            index.dispose();
        }
    }

    /**
     * The parent of the top level nodes: null.
     */
    @Nullable
    public Node2 getRoot()
    {
        return null;
    }

    public boolean isGroupNode(@Nonnull Node2 node)
    {
        return Boolean.TRUE.equals(groups.get(node));
    }

    /**
     * The group node that holds the node, or null on the top level.
     */
    @Nullable
    public Node2 getParent(@Nonnull Node2 node)
    {
        return parents.get(node);
    }

    /**
     * The nodes directly inside the group node; for null, the top level nodes.
     */
    @Nonnull
    public NodeList2 getChildren(@Nullable Node2 parent)
    {
        NodeList2 list = children.get(parent);
        // A new list each call, so callers may change it without touching the index.
        return list != null ? new NodeList2(list) : new NodeList2();
    }

    public boolean hasChildren(@Nullable Node2 parent)
    {
        NodeList2 list = children.get(parent);
        return list != null && !list.isEmpty();
    }

    /**
     * All nodes inside the group node, at any depth.
     */
    @Nonnull
    public NodeList2 getDescendants(@Nullable Node2 parent)
    {
        NodeList2 result = new NodeList2();
        // The queue comes from getChildren, a new list, so polling it leaves the index's lists as
        // they are; the walk goes level by level.
        NodeList2 queue = getChildren(parent);
        while (!queue.isEmpty())
        {
            Node2 node = (Node2) queue.pollFirst();
            result.addLast(node);
            NodeList2 list = children.get(node);
            if (list != null)
            {
                queue.addAll(list);
            }
        }
        return result;
    }

    /**
     * Whether the node lies inside the ancestor, at any depth.
     */
    public boolean isDescendant(@Nonnull Node2 node, @Nullable Node2 ancestor)
    {
        // The walk starts at the parent, so a node is not its own descendant; with ancestor null
        // every node counts, since every walk ends at null.
        for (Node2 p = getParent(node); ; p = getParent(p))
        {
            if (p == ancestor)
            {
                return true;
            }
            if (p == null)
            {
                return false;
            }
        }
    }

    /**
     * The innermost group node that holds both nodes, or null when only the top level does.
     */
    @Nullable
    public Node2 getNearestCommonAncestor(@Nonnull Node2 a, @Nonnull Node2 b)
    {
        for (Node2 p = getParent(a); p != null; p = getParent(p))
        {
            // p == b covers b being an ancestor of a; a itself is never returned, since the walk
            // starts at its parent.
            if (p == b || isDescendant(b, p))
            {
                return p;
            }
        }
        return null;
    }

    /**
     * The edges that cross the border of the group node from outside to inside.
     */
    @Nonnull
    public ElementSet getEdgesGoingIn(@Nonnull Node2 group)
    {
        ElementSet result = new ElementSet();
        // Reads the graph's edges at call time, unlike getIncident, which uses the array taken
        // when the index was read.
        for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance())
        {
            Edge e = it.currentEdge();
            // The last test drops edges from the group node itself to its own contents, which the
            // first two tests would let through.
            if (isDescendant(e.getTarget(), group) && !isDescendant(e.getSource(), group) && e.getSource() != group)
            {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The edges that cross the border of the group node from inside to outside.
     */
    @Nonnull
    public ElementSet getEdgesGoingOut(@Nonnull Node2 group)
    {
        ElementSet result = new ElementSet();
        for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance())
        {
            Edge e = it.currentEdge();
            if (isDescendant(e.getSource(), group) && !isDescendant(e.getTarget(), group) && e.getTarget() != group)
            {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The edges, of those the graph had when the index was read (hidden ones too), that cross the
     * border of the group node from outside to inside.
     */
    @Nonnull
    public ElementSet getIncident(@Nonnull Node2 group)
    {
        ElementSet result = new ElementSet();
        for (Edge e : edges)
        {
            if (isDescendant(e.getTarget(), group) && !isDescendant(e.getSource(), group) && e.getSource() != group)
            {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The edges, of those the graph had when the index was read (hidden ones too), that cross the
     * border of the group node from inside to outside.
     */
    @Nonnull
    public ElementSet getOutgoing(@Nonnull Node2 group)
    {
        ElementSet result = new ElementSet();
        for (Edge e : edges)
        {
            if (isDescendant(e.getSource(), group) && !isDescendant(e.getTarget(), group) && e.getTarget() != group)
            {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The node itself or its ancestor that lies directly in the group node (null: the top level),
     * or null when the node is not inside it.
     */
    @Nullable
    public Node2 findPartner(@Nonnull Node2 node, @Nullable Node2 group)
    {
        for (Node2 n = node; n != null; n = getParent(n))
        {
            // With group null this returns the topmost ancestor of the node; a node directly in
            // the group is returned itself.
            if (getParent(n) == group)
            {
                return n;
            }
        }
        return null;
    }

    /**
     * Marks the node as visited for a walk over the grouping; true only the first time.
     */
    public boolean visit(@Nonnull Node2 node)
    {
        // Marks persist until dispose; nothing else resets them.
        return visited.add(node);
    }

    /**
     * Releases what the index holds; it must not be used afterwards.
     */
    public void dispose()
    {
        parents.clear();
        children.clear();
        groups.clear();
        visited.clear();
        // After this the edge methods fail, since graph and edges are null.
        graph = null;
        edges = null;
    }

    /** Group nodes are blocked: they are not laid out as nodes of their own. */
    /** Whether a label may overlap the node where the node holds an end of the label's edge: a group. */
    public boolean isAllowed(@Nonnull Node2 node)
    {
        return isGroupNode(node);
    }

    /** The nodes inside the group. */
    @Nonnull
    public NodeList2 neighbors(@Nonnull Node2 node)
    {
        return getDescendants(node);
    }

    public boolean isBlocked(@Nonnull Node2 node)
    {
        return isGroupNode(node);
    }

    /** The next node out from the node: the group that holds it, or null on the top level. */
    @Nullable
    public Node2 nextNode(@Nonnull Node2 node)
    {
        return getParent(node);
    }

    /** Same as {@link #dispose()}. */
    public void clear()
    {
        dispose();
    }
}
