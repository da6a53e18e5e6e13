/*
 * Keeps one EdgeGroup for each element of a RouteSolver's hierarchy and uses these groups to
 * collapse and restore edges of a Graph. The constructor creates an ElementStore and fills it
 * through a StoreUpdater visitor, with this merger supplying each value from createValue.
 * rebuildEdges files each edge under the shared parent of its endpoints, and detach/attach hide or
 * restore a group's edges. mergeEdges hides each edge whose endpoints are in different groups,
 * adds a replacement edge between their distinct ancestors and records the pair in edgeMap;
 * flushMerged reverses this. cleanup releases the store and the map, so it belongs after every
 * other call.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;

class EdgeMerger
	implements Context2, Context4
{

	protected Graph graph;
	protected RouteSolver context;
	/**
	 * Holds one EdgeGroup per element handle, created by createValue while the store is filled.
	 */
	protected ElementStore nodeMap;
	/**
	 * Replacement edges added by mergeEdges; flushMerged walks this set to remove them from the
	 * graph.
	 */
	private ElementSet mergedEdges;
	/**
	 * Maps each replacement edge to the hidden edge it replaced; read by flushMerged and mapEdge.
	 */
	private EdgeMap edgeMap;

	public EdgeMerger(Graph graph, RouteSolver context)
	{
		this.graph = graph;
		this.context = context;
		// The store and the edge map must exist before registerNodes runs, because registerNodes
		// fills nodeMap and the later methods read both.
		nodeMap = this.context.createElementStore();
		mergedEdges = new ElementSet();
		edgeMap = this.graph.createEdgeMap();
		registerNodes();
	}

	/**
	 * Each call puts a fresh EdgeGroup for every visited handle, replacing any earlier group, so
	 * rebuildEdges starts from empty groups.
	 */
	public void registerNodes()
	{
		nodeMap.applyUpdater(this);
	}

	public void cleanup()
	{
		context.disposeElementStore(nodeMap);
		graph.disposeEdgeMap(edgeMap);
	}

	/**
	 * Called by the store's updater once per visited element; each call yields a new group.
	 */
	@Override
	public Object createValue()
	{
		return new EdgeGroup();
	}

	@Override
	public Element2 getElement()
	{
		// Delegates to the store, which returns the value held for the solver's element.
		return nodeMap.getElement();
	}

	public void rebuildEdges()
	{
		registerNodes();
		int[] flags = Diagram.flags();
		EdgeIterator edgeiterator = graph.edges();
		while (edgeiterator.hasMore())
		{
			Edge edge = edgeiterator.currentEdge();
			ElementHandle sourceHandle = context.getNode(edgeiterator.currentEdge().source());
			ElementHandle targetHandle = context.getNode(edgeiterator.currentEdge().target());
			try
			{
				// Both endpoints must have the same parent; an edge between different parents
				// throws a RuntimeException, whose message asks for such edges to be replaced by
				// their representatives first.
				if (sourceHandle.getParent() != targetHandle.getParent())
					throw new RuntimeException("Replace edges by their representatives!");
			}
			catch (RuntimeException e)
			{
				throw unwrap(e);
			}
			((EdgeGroup)nodeMap.get(sourceHandle.getParent())).addEdge(edge);
			edgeiterator.advance();
			if (flags == null)
				break;
		}

	}

	/**
	 * The handle's group takes its edges out of the graph; attach puts them back.
	 */
	public void detach(ElementHandle handle)
	{
		((EdgeGroup)nodeMap.get(handle)).detachFrom(graph);
	}

	public void attach(ElementHandle handle)
	{
		((EdgeGroup)nodeMap.get(handle)).attachTo(graph);
	}

	public void detachAll()
	{
		// The DetachVisitor skips leaf elements and detaches each other one as an EdgeGroup.
		EndpointStyleKind.tempBounds(new DetachVisitor(this), nodeMap);
	}

	public void attachAll()
	{
		EndpointStyleKind.tempBounds(new AttachVisitor(this), nodeMap);
	}

	// Replaces every edge between different groups by an edge between the topmost distinct ancestors
	public void mergeEdges()
	{
		int[] flags = Diagram.flags();
		EdgeIterator edgeiterator = graph.edges();
		while (edgeiterator.hasMore())
		{
			Edge edge = edgeiterator.currentEdge();
			ElementHandle sourceHandle = context.getNode(edge.source());
			ElementHandle targetHandle = context.getNode(edge.target());
			if (!Selector.inSameGroup(sourceHandle, targetHandle))
			{
				// distinctAncestors returns two ancestors, one for each endpoint, and their nodes
				// become the endpoints of the replacement edge.
				Element2 pair[] = Selector.distinctAncestors(sourceHandle, targetHandle);
				ElementHandle first = (ElementHandle)pair[0];
				ElementHandle second = (ElementHandle)pair[1];
				Edge merged = graph.createEdge(first.getNode(), second.getNode());
				mergedEdges.add(merged);
				// The pairing is recorded before the original is hidden, so flushMerged can find
				// and unhide it later.
				edgeMap.set(merged, edge);
				graph.hideEdge(edge);
			}
			edgeiterator.advance();
			if (flags == null)
				break;
		}

	}

	public void flushMerged()
	{
		int[] flags = Diagram.flags();
		EdgeIterator edgeiterator = mergedEdges.newIterator();
		while (edgeiterator.hasMore())
		{
			Edge merged = edgeiterator.currentEdge();
			// The original is unhidden before its replacement is removed, using the pairing stored
			// by mergeEdges.
			graph.unhideEdge((Edge)edgeMap.read(merged));
			graph.removeEdge(merged);
			edgeiterator.advance();
			if (flags == null)
				break;
		}

	}

	public ElementSet getMergedEdges()
	{
		return mergedEdges;
	}

	public Edge mapEdge(Edge merged)
	{
		// Gives the hidden original edge that a replacement edge stands for.
		return (Edge)edgeMap.read(merged);
	}

	private static RuntimeException unwrap(RuntimeException runtimeexception)
	{
		// Returns its argument unchanged; callers throw the result.
		return runtimeexception;
	}

	public static class AttachVisitor
		implements Visitor
	{

		private final EdgeMerger owner;

		@Override
		public void visit(Element2 element)
		{
			// Leaf elements are skipped; any other element is cast to EdgeGroup and reattached to
			// the owner's graph.
			if (element.isLeaf())
			{
				return;
			} else
			{
				((EdgeGroup)element).attachTo(owner.graph);
				return;
			}
		}

		AttachVisitor(EdgeMerger merger)
		{
			owner = merger;
		}
	}

	public static class DetachVisitor
		implements Visitor
	{

		private final EdgeMerger owner;

		@Override
		public void visit(Element2 element)
		{
			// Leaf elements are skipped; any other element is cast to EdgeGroup and detached from
			// the owner's graph.
			if (element.isLeaf())
			{
				return;
			} else
			{
				((EdgeGroup)element).detachFrom(owner.graph);
				return;
			}
		}

		DetachVisitor(EdgeMerger merger)
		{
			owner = merger;
		}
	}

}
