package app.flow;

import app.util.Errors;
import app.util.ListEnumerable;
import app.util.ListHolder;
import app.util.ObservableLinkedList;
import app.util.Sequences;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.DefaultValueMap;
import app.binding.EditableItem;
import app.binding.Endpoint;
import app.binding.Graph;
import app.binding.LabelBuilders;
import app.binding.Node2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 Provides queries on a graph that forms a tree.
*/
@Deprecated
public final class TreeHelper
{
    /**
     The graph instance with the tree.
    */
    @Nonnull
    private final Graph graph;
    
    /**
     Initializes a new instance of the TreeHelper class.
    
    @param graph
    The graph instance with the tree.
    */
    public TreeHelper(@Nonnull Graph graph)
    {
        if (graph == null)
        {
            throw Errors.nullNamed("graph");
        }
        
        this.graph = graph;
    }
    
    /**
     Returns the lowest common ancestor of the specified nodes.
    
    @param nodes
    An array of nodes in the graph.
    
    @return The lowest common ancestor, or null.
    */
    @Nullable
    public final Node2 lowestCommonAncestor(@Nonnull Node2... nodes)
    {
        return this.lowestCommonAncestorOf(Arrays.asList(nodes));
    }
    
    /**
     Returns the lowest common ancestor of the specified nodes.
    
    @param nodes
    An enumerable list of nodes in the graph.
    
    @return The lowest common ancestor, or null.
    */
    @Nullable
    public final Node2 lowestCommonAncestorOf(@Nonnull Iterable<Node2> nodes)
    {
        if (nodes == null)
        {
            throw Errors.nullNamed("nodes");
        }
    
        Node2 ancestor = null;
        DefaultValueMap<Node2, Integer> depthMap = new DefaultValueMap(Integer.class);
        depthMap.setDefaultValue(0);
        
        HashSet<Node2> visitedSet = new HashSet<Node2>();
        for (Node2 node : nodes)
        {
            if (node == null)
                throw Errors.invalidArgument("Nodes contain a null value", "nodes");

            if (this.graph.containsItem((EditableItem) node) == false)
                throw Errors.invalidArgument("Nodes contain a node not in the graph", "nodes");

            // A node equal to the current answer cannot lower it, so repeated nodes are skipped.
            if (ancestor == node)
                continue;

            // The first node marks its path to the root, counting upwards from 1.
            if (ancestor == null)
            {
                // Depths count from the first node: itself 1, its parent 2, and so on to the root.
                // Larger means higher, so a later max picks the deeper common node only among
                // nodes on this chain.
                int currentDepth = 1;
                Node2 current = node;
                while (current != null)
                {
                    if (visitedSet.add(current) == false)
                        throw new IllegalStateException("Graph is not a tree");
                    
                    depthMap.put2(current, currentDepth++);
                    current = this.getParent(current);
                }
                
                ancestor = node;
                // The visited set only guards against cycles within one walk, so it is emptied
                // after each.
                visitedSet.clear();
            }

            // Walk up until a marked node is reached, marking the nodes on the way.
            Node2 current = node;
            // Nodes newly walked get depth 1, which is below every chain node except the first
            // node itself, so they never become the answer. E.g. chain depths a=1, p=2, r=3: a
            // sibling of a stops at p, 2>1 and p becomes the ancestor.
            while (depthMap.get(current) == 0)
            {
                visitedSet.add(current);
                depthMap.put2(current, 1);
                current = this.getParent(current);
                if (current == null)
                    throw new IllegalStateException("Graph is not a tree");
            }

            // Reaching a node already seen on this walk means the parent links loop.
            if (visitedSet.add(current) == false)
                throw new IllegalStateException("Graph is not a tree");

            visitedSet.clear();
            // The answer only moves up the chain, never down, so after all nodes it is the highest
            // meeting point reached.
            if (depthMap.get(current) > depthMap.get(ancestor))
                ancestor = current;
        }
        
        return ancestor;
    }
    
    /**
     Finds and returns the root node of this tree.
    
    @return The tree root node or null, if the graph is empty.
    */
    @Nullable
    public final Node2 findRoot()
    {
        return this.findRootIn(null);
    }

    /**
     Returns the parent of the specified node.
    
    @param node
    The node to query.
    
    @return The parent node, or null.
    */
    @Nullable
    public final Node2 getParent(@Nonnull Node2 node)
    {
        if (node == null)
        {
            throw Errors.nullNamed("node");
        }
        
        if (this.graph.containsItem((EditableItem) node) == false)
        {
            throw Errors.invalidArgument("Node is not contained in the graph", "node");
        }
        
        Node2 parent;
        
        // More than one incoming edge means the node has two parents, which a tree forbids.
        switch (this.graph.getEdgesAt(node, app.binding.EdgeDirection.INCOMING).size())
        {
            case 0:
                return null;
            case 1:
                parent = ControlFlags.getSourceNode(Sequences.first(this.graph.getEdgesAt(node, app.binding.EdgeDirection.INCOMING)));
                break;
            default:
                throw new IllegalStateException("Graph is not a tree.");
        }

        // A self loop or an edge with no source is also rejected.
        if (node == parent || parent == null)
            throw new IllegalStateException("Graph is not a tree.");

        return parent;
    }
    
    /**
     Returns the direct successors of the specified node.
    
    @param node
    The node to query.
    
    @return The child nodes of the specified node.
    */
    @Nonnull
    public final ListEnumerable<Node2> getChildren(@Nonnull Node2 node)
    {
        if (node == null)
            throw Errors.nullNamed("node");

        if (this.graph.containsItem((EditableItem) node) == false)
            throw Errors.invalidArgument("Node is not contained in the graph", "node");
		
        Reachability builder = new Reachability();
		builder.setDirection(EdgeDirection.SUCCESSOR);
        builder.setMaxDepth(1);
		builder.getStartNodes().setItem(node);
        
		return builder.computeReachable(this.graph).getNodes();
    }
    
    /**
     Gets the leaves of the tree.
    
    @return The list of all nodes without outgoing edges.
    */
    @Nonnull
    public final ListEnumerable<Node2> getLeaves()
    {
        ArrayList<Node2> results = new ArrayList<Node2>();
        this.findRootIn(results);
        return new ListHolder(results);
    }
    
    /**
     Returns all nodes that lie below the specified node in the hierarchy.
    
    @param subtreeRoot
    The node to query.
    
    @return All nodes in the subtree including the node itself.
    */
    @Nonnull
    public final ListEnumerable<Node2> getSubtree(@Nonnull Node2 subtreeRoot)
    {
        if (subtreeRoot == null)
        {
            throw Errors.nullNamed("subtreeRoot");
        }

        if (this.graph.containsItem((EditableItem) subtreeRoot) == false)
        {
            throw Errors.invalidArgument("Node is not contained in the graph", "subtreeRoot");
        }

        HashSet<Node2> resultList = new HashSet<Node2>();
        ObservableLinkedList<Node2> nodesToSearch = new ObservableLinkedList<Node2>();

        nodesToSearch.add(0, subtreeRoot);
        while (nodesToSearch.size() > 0)
        {
            Node2 node = nodesToSearch.getFirst();
            // Nodes are pushed and popped at the head, so the walk is depth first.
            nodesToSearch.remove(0);
            
            // Reaching a node twice means two paths lead to it, so the graph is not a tree.
            if(resultList.add(node) == false)
                throw new IllegalStateException("Graph is not a tree.");
            
            for(Component2 arc : this.graph.getEdgesAt((Endpoint) node, app.binding.EdgeDirection.OUTGOING))
                nodesToSearch.add(0, ControlFlags.getTargetNode(arc));
        }

        // Built from a hash set, so the order of the returned nodes is not defined.
        return new ListHolder(new ArrayList(resultList));
    }
	
	/**
     Returns the depth of the specified node.
    
    @param node
    The node to query.
    
    @return The number of ancestors of the node.
    */
    public final int getDepth(@Nonnull Node2 node)
    {
        if (node == null)
        {
            throw Errors.nullNamed("node");
        }
		
        if (this.graph.containsItem((EditableItem) node) == false)
        {
            throw Errors.invalidArgument("Node is not contained in the graph", "node");
        }

        try
        {
			HashSet<Node2> visitedNodes = new HashSet<Node2>();
			Node2 currentNode = node;
			
			int currentDepth = 0;
			// A cycle of parent links is caught when a node comes round again; otherwise the loop
			// ends at a node with no incoming edge.
			for (Node2 parent; (parent = this.getParent(currentNode)) != null;)
			{
                if (visitedNodes.add(currentNode) == false)
                    throw new IllegalStateException("Graph is not a tree.");
                
                currentDepth++;
				currentNode = parent;
			}

			return currentDepth;
        }
        catch(RuntimeException ex)
        {
            // Also wraps argument errors from getParent so every failure surfaces as an
            // IllegalStateException.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
    
    // Returns the root and, if a collection is given, adds all leaves to it.
    private Node2 findRootIn(Collection<Node2> leaves)
    {
        GraphAnalyzer support = LabelBuilders.createSupport(this.graph);
        // The whole graph is checked first, so no loop below needs its own cycle guard.
        if (support.isTree(true) == false)
        {
            throw new IllegalStateException("Graph is not a tree");
        }
		
		ListEnumerable<Node2> nodes = this.graph.getNodes();
		if (nodes.size() == 0)
			return null;

		Node2 root = null;
        for (Node2 item : nodes)
        {
            if (this.graph.getEdgesAt(item, app.binding.EdgeDirection.INCOMING).size() == 0)
            {
                // In a valid tree exactly one node has no incoming edge; the last one seen is
                // kept.
                root = item;
            }

            if (this.graph.getEdgesAt(item, app.binding.EdgeDirection.OUTGOING).size() == 0 && leaves != null)
            {
                leaves.add(item);
            }
        }

		return root;
    }
}
