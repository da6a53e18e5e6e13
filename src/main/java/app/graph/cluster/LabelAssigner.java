/*
 * Computes shape labels for each edge of the context's graph by a minimum-cost flow. assignCosts
 * builds a network with a source, a sink, a vertex per node whose getSecondSize is below four, and
 * a vertex per face. It connects these by supply, demand, crossing and corner arcs. computeLabels
 * solves the network with CostScalingMinCostFlow, writes each edge a string of '>' and '<' from
 * the flows across it, and sets the angle at its source. assignLabels optionally normalizes bends,
 * applies the labels as a shape and disposes every map. setContext must run before assignLabels.
 */
package app.graph.cluster;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;

class LabelAssigner
	implements Routable2
{

	protected Graph graph;
	protected LayoutContext context;
	/**
	 * sourceMap links each graph edge to its face-to-face crossing arc, and targetMap links it to
	 * its corner arc. Both are created in assignCosts and disposed at the end of assignLabels.
	 */
	private EdgeMap sourceMap;
	private EdgeMap targetMap;
	/**
	 * Added before flooring flow values, so a flow of 2.9996 becomes 3.0006 and floors to 3.
	 */
	private static double EPSILON = 0.001D;
	/**
	 * Set by computeLabels to half the total characters written into the labels.
	 */
	private int length;
	private static final Integer ZERO;
	private static final Integer ONE;
	private static final Integer THREE;
	/**
	 * When true, assignLabels runs BendNormalizer with an EdgeFilter over the labels.
	 */
	private boolean inverted;
	private boolean straightEdges;

	public LabelAssigner()
	{
		length = 0;
		inverted = false;
	}

	@Override
	public int getLength()
	{
		return length;
	}

	@Override
	public void setContext(LayoutContext layoutcontext)
	{
		context = layoutcontext;
		// The graph is taken from the context, so every later step works on the context's graph.
		graph = context.getGraph();
	}

	@Override
	public void assignLabels()
	{
		Graph network = new Graph();
		NodeMap nodemap = network.createNodeMap();
		EdgeMap costs = network.createEdgeMap();
		EdgeMap capacities = network.createEdgeMap();
		// assignCosts fills sourceMap and targetMap, which computeLabels reads, so these two calls
		// must keep this order.
		assignCosts(network, nodemap, costs, capacities);
		EdgeMap labels = graph.createEdgeMap();
		computeLabels(network, nodemap, costs, capacities, labels);
		if (inverted)
		{
			Reader iterablebool = graph.getDataProvider(LayoutKeys.MARKED_FACES);
			EditableDiagram diagram = context.getEditableDiagram();
			EdgeFilter edgefilter = new EdgeFilter(labels, iterablebool, diagram);
			BendNormalizer.normalize(graph, context, edgefilter, labels);
		}
		// The shape is applied with the labels, the first edge from the graph's iterator and EAST
		// as the orientation.
		context.applyShape(labels, graph.edges().currentEdge(), NodeOrientation.EAST);
		// The maps are disposed only after applyShape, which is their last reader.
		graph.disposeEdgeMap(labels);
		graph.disposeEdgeMap(targetMap);
		graph.disposeEdgeMap(sourceMap);
		network.disposeNodeMap(nodemap);
		network.disposeEdgeMap(costs);
		network.disposeEdgeMap(capacities);
	}

	// Builds the flow network: a source and a sink, a vertex per node of degree below four and a vertex per face
	private void assignCosts(Graph network, NodeMap supply, EdgeMap costs, EdgeMap capacities)
	{
		// Uncapped crossings get four units per graph edge; for example, 10 edges give 40.
		Integer crossingCapacity = 4 * graph.edgeCount();
		Node2 source = network.createNode();
		Node2 sink = network.createNode();
		int[] flags = Diagram.flags();
		targetMap = graph.createEdgeMap();
		sourceMap = graph.createEdgeMap();
		NodeMap nodemap2 = network.createNodeMap();
		Dominators bijectivemap = context.getFaceMapping();
		Reader iterablebool = graph.getDataProvider(LayoutKeys.MARKED_FACES);
		NodeIterator nodeiterator = graph.nodes();
		while (nodeiterator.hasMore())
		{
			Node2 node = nodeiterator.current2();
			if (node.getSecondSize() < 4)
			{
				Node2 nodeVertex = network.createNode();
				supply.set(nodeVertex, ZERO);
				Edge supplyEdge = network.createEdge(source, nodeVertex);
				costs.set(supplyEdge, ZERO);
				// The source supplies four minus getSecondSize; a value of 1 gives capacity 3.
				// nodemap2 records the vertex for the corner arcs added later.
				capacities.set(supplyEdge, 4 - node.getSecondSize());
				nodemap2.set(node, nodeVertex);
			}
			nodeiterator.advance();
			if (flags == null)
				break;
		}

		// The first pass over the faces only creates face vertices and registers them in
		// bijectivemap, so every neighbour vertex exists when the second pass adds crossing arcs.
		SegmentIterator pathcandidateiterator = context.faces();
		int current = 0;
		int phase;
		while (true)
		{
			if (pathcandidateiterator.hasMore())
			{
				PathCandidate pathcandidate = pathcandidateiterator.current();
				Node2 faceVertex = network.createNode();
				supply.set(faceVertex, ZERO);
				current = pathcandidate.edges().size();
				if (flags == null)
				{
					phase = 1;
					break;
				}
				// An inner face with fewer than four edges receives four minus its size from the
				// source; one with more than four sends its size minus four to the sink. Example:
				// six edges give a sink arc of capacity 2, and exactly four edges get neither arc.
				if (current < 4 && context.getOuterFace() != pathcandidate)
				{
					Edge supplyEdge = network.createEdge(source, faceVertex);
					costs.set(supplyEdge, ZERO);
					capacities.set(supplyEdge, 4 - pathcandidate.edges().size());
				}
				if (pathcandidate.edges().size() > 4 && context.getOuterFace() != pathcandidate)
				{
					Edge demandEdge = network.createEdge(faceVertex, sink);
					costs.set(demandEdge, ZERO);
					capacities.set(demandEdge, pathcandidate.edges().size() - 4);
				}
				if (context.getOuterFace() == pathcandidate)
				{
					Edge outerEdge = network.createEdge(faceVertex, sink);
					costs.set(outerEdge, ZERO);
					// The outer face sends its size plus four to the sink; three edges give
					// capacity 7.
					capacities.set(outerEdge, pathcandidate.edges().size() + 4);
				}
				bijectivemap.put(pathcandidate, faceVertex);
				pathcandidateiterator.advance();
				if (flags != null)
					continue;
			}
			// The face iterator is restarted for the second pass.
			pathcandidateiterator = context.faces();
			phase = 0;
			break;
		}

		outer:
		while (true)
		{
			if (phase != 0)
			{
				if (current != 0)
				{
					PathCandidate pathcandidate = pathcandidateiterator.current();
					Node2 faceVertex = (Node2)bijectivemap.get(pathcandidate);
					if (flags != null)
					{
						EdgeIterator edgeiterator = pathcandidate.edges();
						while (edgeiterator.hasMore())
						{
							Edge edge = edgeiterator.currentEdge();
							PathCandidate neighbour = context.faceOf(context.reverseOf(edge));
							// Each face edge gets a crossing arc of cost one into the face across
							// from the reverse edge.
							Edge crossing = network.createEdge(faceVertex, (Node2)bijectivemap.get(neighbour));
							costs.set(crossing, ONE);
							sourceMap.set(edge, crossing);
							current = iterablebool.readBoolean(neighbour) ? 1 : 0;
							if (flags == null)
							{
								phase = 1;
								continue outer;
							}
							// A marked neighbour face gets capacity zero on this crossing, so no
							// flow enters it; any other face gets crossingCapacity.
							if (current != 0)
							{
								capacities.set(crossing, ZERO);
								if (flags == null)
									capacities.set(crossing, crossingCapacity);
							} else
							{
								capacities.set(crossing, crossingCapacity);
							}
							// A corner arc, with cost zero and capacity three, is added only when
							// the edge's source has a node vertex.
							Node2 nodeVertex = (Node2)nodemap2.read(edge.source());
							if (nodeVertex != null)
							{
								Edge corner = network.createEdge(nodeVertex, faceVertex);
								costs.set(corner, ZERO);
								capacities.set(corner, THREE);
								targetMap.set(edge, corner);
							}
							edgeiterator.advance();
							if (flags == null)
								break;
						}
						pathcandidateiterator.advance();
						if (flags != null)
						{
							phase = 0;
							continue;
						}
						network.disposeNodeMap(nodemap2);
					}
				} else
				{
					network.disposeNodeMap(nodemap2);
				}
				// The source supply equals the sum of its out-arc capacities, and the sink takes
				// the negative, so every supply arc must be filled. Example: arcs of 3, 2 and 1
				// give 6 and -6.
				int total = 0;
				EdgeIterator edgeiterator = source.outEdges((Edge)null);
				while (edgeiterator.hasMore())
				{
					total += capacities.readInt(edgeiterator.currentEdge());
					edgeiterator.advance();
					if (flags == null)
						return;
					if (flags == null)
						break;
				}
				supply.set(source, total);
				supply.set(sink, -total);
				return;
			}
			current = pathcandidateiterator.hasMore() ? 1 : 0;
			phase = 1;
		}
	}

	protected void computeLabels(Graph network, NodeMap supply, EdgeMap costs, EdgeMap capacities, EdgeMap labels)
	{
		length = 0;
		EdgeMap flow = network.createEdgeMap();
		int[] flags = Diagram.flags();
		CostScalingMinCostFlow stratifier = new CostScalingMinCostFlow();
		stratifier.solve(network, null, capacities, costs, supply, flow, null);
		EdgeIterator edgeiterator = graph.edges();
		while (edgeiterator.hasMore())
		{
			Edge edge = edgeiterator.currentEdge();
			StringBuilder builder = new StringBuilder();
			// Flow on the reverse edge's crossing arc gives the '>' marks, and flow on this edge's
			// own arc gives the '<' marks. Example: flows 2 and 1 give ">><".
			int inward = flow.readInt(sourceMap.read(edge));
			appendRepeated(builder, flow.readInt(sourceMap.read(context.reverseOf(edge))), '>');
			appendRepeated(builder, inward, '<');
			length += builder.length();
			labels.set(edge, builder.toString());
			if (flags == null)
				return;
			// Only edges whose source has a node vertex have a corner arc in targetMap. Their
			// angle is the corner flow plus one, so a flow of 2 gives 3; every other edge gets 1.
			if (edge.source().getSecondSize() < 4)
			{
				int angle = flow.readInt(targetMap.read(edge));
				context.setAngle(edge, angle + 1);
				if (flags == null)
					context.setAngle(edge, 1);
			} else
			{
				context.setAngle(edge, 1);
			}
			edgeiterator.advance();
			if (flags == null)
				break;
		}

		// The character total is halved after the loop.
		length /= 2;
		network.disposeEdgeMap(flow);
	}

	/**
	 * Appends floor(count + EPSILON) copies of the symbol; a count at or below zero appends
	 * nothing.
	 */
	private static void appendRepeated(StringBuilder builder, double count, char symbol)
	{
		int times = (int)Math.floor(count + EPSILON);
		int[] flags = Diagram.flags();
		for (int j = 0; j < times; j++)
		{
			builder.append(symbol);
			if (flags == null)
				return;
		}

	}

	public boolean isInverted()
	{
		return inverted;
	}

	public void setInverted(boolean flag)
	{
		inverted = flag;
	}

	/** Whether straight edges are preferred; the layout hands it on, the flow does not read it. */
	public void setStraightEdges(boolean flag)
	{
		straightEdges = flag;
	}

	/**
	 * These boxed constants are stored as costs and capacities in the network's maps.
	 */
	static 
	{
		ZERO = 0;
		ONE = 1;
		THREE = 3;
	}

	/**
	 * Selects an edge when its label is nonempty or when the face on either side of it is marked.
	 * Every edge must have a String label, or the cast fails.
	 */
	private static final class EdgeFilter extends DefaultReader
	{

		private final EdgeMap labels;
		private final Reader edgeFilter;
		private final EditableDiagram graphView;

		public EdgeFilter(EdgeMap labels, Reader edgeFilter, EditableDiagram graphView)
		{
			this.labels = labels;
			this.edgeFilter = edgeFilter;
			this.graphView = graphView;
		}

		@Override
		public boolean readBoolean(Object obj)
		{
			Edge edge = (Edge)obj;
			return ((String)labels.read(edge)).length() > 0 || edgeFilter.readBoolean(graphView.faceOf(edge)) || edgeFilter.readBoolean(graphView.faceOf(graphView.reverseOf(edge)));
		}

	}

}
