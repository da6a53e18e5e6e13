/*
 * Routes one set of cluster edges in a single pass. execute attaches the context to the diagram,
 * solves an edge subset with the iterative or direct solver, then rewrites and routes that subset
 * inside an update bracket and may reduce it. It then replaces the given edges and finally copies
 * label offsets and callback assignments for each edge. Graph and solver come from the
 * GraphContext set at construction or through setState, while the Diagram must be set through
 * setContext before initialize or execute. A CachedState timer is polled between steps; the
 * millisecond limit only gates the reduction step. When Diagram.flags() is null, each loop here
 * stops at or before its first element.
 */
package app.graph.cluster;

import app.graph2.CachedState;
import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;

class SolverTask implements RoutingOptions, Routable
{
	private Graph graph;
	private RouteSolver solver;
	private Diagram diagram;
	private GraphContext context;
	
	/**
	 * edges is the set handed to the constructor and replaced at the end of execute; subgraphEdges
	 * holds the solver result that is routed.
	 */
	private ElementSet edges, subgraphEdges;
	
	private int algorithm = ALGORITHM_ITERATIVE;
	private boolean strict = true;
	private boolean debugOutput = false;

	public static final int ALGORITHM_ITERATIVE = 0, ALGORITHM_DIRECT = 1;

	private long startTime;
	private CachedState cache;
	/**
	 * Long.MAX_VALUE means no time limit; see isWithinTimeLimit.
	 */
	private long limit = Long.MAX_VALUE;
	
	/**
	 * Optional receiver of per-edge results; it is consulted only when non-null.
	 */
	private Point2 callback;
	
	public SolverTask(GraphContext context, ElementSet edges)
	{
		this.setState(context);
		this.edges = edges;
	}
	
	@Override
	public void initialize()
	{
		this.diagram.prepare();
	}

	public long getLimit()
	{
		return limit;
	}
	
	@Override
	public void setLimit(long limit)
	{
		this.limit = limit;
	}

	public GraphContext getState()
	{
		return context;
	}

	public void setState(GraphContext context)
	{
		this.context = context;
		this.graph = this.context.getGraph();
		this.solver = this.context.getSolver();
	}
	
	@Override
	public void setContext(Diagram context)
	{
		this.diagram = context;
	}
	
	public int getAlgorithm()
	{
		return algorithm;
	}
	
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
	}

	public boolean isStrict()
	{
		return strict;
	}
	
	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}
	
	public boolean isDebugOutput()
	{
		return debugOutput;
	}
	
	public void setDebugOutput(boolean debugOutput)
	{
		this.debugOutput = debugOutput;
	}
	
	/**
	 * Returns the union of all connectivity blocks with at least two elements, so single-element
	 * blocks never enter the mask. For blocks of sizes 3, 1 and 2 the mask holds 5 elements; with
	 * no blocks it is empty.
	 */
	private ElementSet collectNontrivialGroups()
	{
		ElementSet mask = new ElementSet();
		
		boolean noFlags = Diagram.flags()==null;
		
		ElementSet[] blocks = Connectivity.splitBlocks(graph);
		for (int x=0;x<blocks.length;x++)
		{
			ElementSet block = blocks[x];
			// Without flags the first block is returned as it is, even if it has only one element.
			if (noFlags) return block;
			if (block.size()<=1) continue;
			mask.addAll(block);
		}
		return mask;
	}
	
	@Override
	public void execute()
	{
		boolean noFlags = Diagram.flags()==null;
		
		startTime = System.currentTimeMillis();
		// Timer state for the diagram's graph; isWithinTimeLimit also reads its stop request.
		cache = CachedState.forGraph(diagram.getGraph());
		
		// Captured before routing and replacement, so the closing loop visits the edges as they
		// were at this point.
		Edge[] allEdges = diagram.getGraph().getEdgeArray();
		
		context.attach(diagram);
		
		cache.checkTimeout();
		
		// these nodes will require care and treatment in edge reduction
		ElementSet mask = collectNontrivialGroups();

		cache.checkTimeout();
		
		// obtain a solved edge set		
		Direction2 subsolver = createSolver();
		
		try
		{
			subsolver.solve(context);
			subgraphEdges = subsolver.getResult();
			
			// The direct result is checked and, unless already solved, rebuilt through a second
			// iterative solve.
			if (algorithm == ALGORITHM_DIRECT)
			{
				this.rebuildSubgraph(subgraphEdges);
			}
		} 
		catch (RuntimeException ex)
		{
			throw ex;
		}

		cache.checkTimeout();
		GroupKind.apply(this.context);

		cache.checkTimeout();
		EdgeRewriter.execute(context);
		
		cache.checkTimeout();
		context.beginUpdate();
		
		cache.checkTimeout();
		
		EdgeRouter2 router = new EdgeRouter2(context);
		// Strict mode makes the router keep existing data.
		router.setRetain(strict);
		router.routePath(subgraphEdges);
		
		router.flush();
		
		// reduce only while still within the time limit
		if (!(!isWithinTimeLimit(graph))) 
		{
			if (this.debugOutput)
			{
				EdgeReducer reducer = new EdgeReducer(context);
				reducer.reduceAll(mask);
			}
		}
		
		context.endUpdate();
		
		EdgeReplacer.replaceEdgesIn(context, edges);
		
		for (int y=0;y<allEdges.length;y++)
		{
			Edge edge = allEdges[y];
			ElementSet structure = context.getStructure(edge);

			zeroEndpoints(edge, structure);
			// Assignments go only to edges the callback already counts, and they leave out fixed
			// edges of the structure.
			if (callback!=null && structure!=null && callback.getCount(edge) > 0)
			{
				callback.assign(edge, excludeFixed(structure).toEdgeArray());
			}
			if (noFlags) break;
		}
	}

	/**
	 * Stop requests always end the work; graphs under 20 nodes and an unset limit never time out.
	 * Example: limit 500 and 320 ms elapsed gives true, while 600 ms gives false.
	 */
	private boolean isWithinTimeLimit(Graph graph)
	{
		if (cache.isStopRequested()) return false;
		
		if (graph.nodeCount() < 20) return true;
		
		if (limit == Long.MAX_VALUE) return true;
		
		long now = System.currentTimeMillis();
		return limit > (now - startTime);
	}
	
	private ElementSet excludeFixed(ElementSet edges)
	{
		boolean noFlags = Diagram.flags()==null;
		
		// A null structure yields null, which callers treat as nothing to do.
		if (edges == null) return null;
		
		ElementSet repl = new ElementSet();
		
		EdgeIterator iterator = edges.edges();
		while (iterator.ok())
		{
			Edge edge = iterator.edge();
			if (!context.isFixed(edge)) repl.add(edge);
			iterator.next();
			if (noFlags) break;
		}
		return repl;
	}
	
	private void zeroEndpoints(Edge e, ElementSet structure)
	{
		// Copies the label style of e onto each non-fixed edge of its structure so that only the
		// outer ends keep offsets. For three edges, the first keeps its start offset, the middle
		// one gets both offsets zeroed, and the last keeps its end offset.
		EdgeMap labelMap = (EdgeMap) graph.getData(LabelLayoutProcessor.modelKey);
		
		boolean noFlags = Diagram.flags()==null;

		LabelStyle style = ((LabelStyle) (labelMap.get(e)));
		
		ElementSet edges = excludeFixed(structure);
		
		if (style != null && edges != null)
		{
			int seq = 0;
			EdgeIterator iterator = edges.edges();
			while (iterator.ok())
			{
				LabelStyle copy = style.copy();
				if (seq > 0) copy.setStartOffset(0.0);
				if (seq < edges.size() - 1) copy.setEndOffset(0.0);
				labelMap.set(iterator.edge(), copy);
				iterator.next();
				seq++;
				if (noFlags) break;
			}
		}
	}
	
	private Direction2 createSolver()
	{
		// Any other algorithm value fails here, before any solving starts.
		switch (algorithm)
		{
			case ALGORITHM_ITERATIVE:
			{
				return new Direction3();
			}
			case ALGORITHM_DIRECT:
			{
				return new KeyConstants();
			}
			default:
			{
				throw new RuntimeException("Bad subgraph algorithm!");
			}
		}		
	}
	
	private void rebuildSubgraph(ElementSet mask)
	{
		boolean noFlags = Diagram.flags()==null;

		context.beginUpdate();
		
		// An already solved graph leaves the direct result in place and closes the update bracket
		// it opened.
		if (Sequence.isSolved(graph, solver))
		{
			context.endUpdate();
			return;
		}
		
		app.graph2.Edge[] edges = graph.getEdgeArray();
		for (int x=0;x<edges.length;x++)
		{
			Edge edge = edges[x];
			if (noFlags) break;
			// Auxiliary edges are removed and the solved edges unhidden, so the second solve
			// starts from the plain graph.
			if (context.isAuxiliary(edge))
			{
				graph.removeEdge(edge);
			}
		}
		
		EdgeIterator iterator = this.subgraphEdges.edges();
		while (iterator.ok())
		{
			graph.unhideEdge(iterator.edge());
			iterator.next();
			if (noFlags) break;
		}
				
		// solve again with the iterative algorithm
		subgraphEdges = null;
		// The switch to iterative persists on this task, so later calls to execute also use the
		// iterative solver.
		setAlgorithm(ALGORITHM_ITERATIVE);
		
		Direction2 subsolver = createSolver();		
		subsolver.solve(context);
		subgraphEdges = subsolver.getResult();
		context.endUpdate();
	}

	public Point2 getCallback()
	{
		return callback;
	}

	public void setCallback(Point2 callback)
	{
		this.callback = callback;
	}	
}
