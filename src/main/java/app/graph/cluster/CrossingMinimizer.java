package app.graph.cluster;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeClassification;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;

/**
 * Keeps, for each node, its first incoming and first outgoing edge and, for
 * each edge, a side level (NONE, FIRST or SECOND).
 */
class CrossingMinimizer implements EdgeRouting {
	/**
	 * Side levels stored per edge; an edge and its layout partner always carry mirrored values,
	 * NONE staying NONE.
	 */
	public static final int NONE   = 0;
	public static final int FIRST  = 1;
	public static final int SECOND = 2;

	/**
	 * Maps FIRST to SECOND and back, keeps NONE, and returns -1 for any other value so callers
	 * storing it get an out-of-range level.
	 */
	static final int mirrorSide(int i) {
		switch (i) {
		case NONE :
			return NONE;
		case FIRST :
			return SECOND;
		case SECOND :
			return FIRST;
		default :
			return -1;
		}
	}
	/** Same as {@link #mirrorSide(int)}: the level the twin of an edge of the given level has. */
	static int getLength(int i) {
		return mirrorSide(i);
	}

	//
	// data
	//
	protected NodeMap portMap;
	protected EdgeMap levels;
	protected Diagram  layout = null;
	protected Graph    graph  = null;

	//
	// con/destruction
	//

	public CrossingMinimizer(final Graph graph) {
		this.graph = graph;
		portMap    = graph.createNodeMap();
		levels     = graph.createEdgeMap();
	}

	/**
	 * Builds the maps on the diagram's graph before attaching, so the maps exist when the diagram
	 * first calls back.
	 */
	public CrossingMinimizer(Diagram layout) {
		this(layout.getGraph());
		setLayout(layout);
	}

	/**
	 * Sets the Layout structure to which the CrossingMinimizer will
	 * be attached.
	 */
	public void setLayout(Diagram layout) {
		this.layout = layout;
		layout.setEdgeRouter(this);
	}

	Diagram getLayout() {
		return layout;
	}

	//
	// public interface
	//

	/**
	 * Disposes the node and edge maps created for this minimizer.
	 */
	public void release() {
		graph.disposeNodeMap(portMap);
		graph.disposeEdgeMap(levels);
	}

	/**
	 * Returns the ports data structure for a given Node after creating
	 * one, if necessary.
	 */
	protected EdgePorts getPorts(Node2 b) {
		EdgePorts ports = (EdgePorts) portMap.get(b);
		if (ports == null) {
			ports = createPorts();
			portMap.put(b, ports);
		}
		return ports;
	}

	protected EdgePorts createPorts() {
		return new EdgePorts();
	}

	public void setFirstIncoming(Node2 b, Edge a) {
		getPorts(b).setIncoming(a);
	}

	public void setFirstOutgoing(Node2 b, Edge a) {
		getPorts(b).setOutgoing(a);
	}

	public Edge getFirstIncoming(Node2 b) {
		return getPorts(b).getIncoming();
	}

	public Edge getFirstOutgoing(Node2 b) {
		return getPorts(b).getOutgoing();
	}

	public int getLevel(Edge a) {
		return levels.getInt(a);
	}

	public void setLevel(Edge a, int i) {
		levels.put(a, i);
	}

	/**
	 * This method updates the levels and first edges after
	 * a edge is split into multiple parts.
	 */
	@Override
	public void applyFlags(Edge a, Edge[] edges) {
		Node2 from = a.source();
		Node2 to = a.target();
		int ndx = levels.getInt(a);
		int mirror = CrossingMinimizer.mirrorSide(ndx);
		for (int i = 0; i < edges.length; i++) {
			levels.put(edges[i], ndx);
			// Every partner gets the mirrored side so each piece and its partner stay on opposite
			// sides.
			levels.put(layout.getReverse(edges[i]), mirror);
		}
		Edge pa = layout.getReverse(a);
		Edge hda = edges[0];
		Edge hdb = layout.getReverse(edges[edges.length - 1]);
		if (a == getFirstIncoming(from)) {
			setFirstIncoming(from, hda);
		}
		if (a == getFirstOutgoing(from)) {
			setFirstOutgoing(from, hda);
		}
		// Without a partner the target's first edges are left as they are.
		if (pa != null) {
			if (pa == getFirstIncoming(to)) {
				setFirstIncoming(to, hdb);
			}
			if (pa == getFirstOutgoing(to)) {
				setFirstOutgoing(to, hdb);
			}
		}
	}

	/**
	 * Updates the levels and first edges after the *edges* are merged into
	 * the edge *a*.
	 */
	@Override
	public void applyFlagsReversed(Edge[] edges, Edge a) {
		Edge pa = layout.getReverse(a);

		Edge hda = edges[0];
		Edge hdb = layout.getReverse(edges[edges.length - 1]);

		if (getFirstOutgoing(hda.source()) == hda) {
			setFirstOutgoing(hda.source(), a);
		}
		if (getFirstIncoming(hda.source()) == hda) {
			setFirstIncoming(hda.source(), a);
		}
		if (getFirstOutgoing(hdb.source()) == hdb) {
			setFirstOutgoing(hdb.source(), pa);
		}
		if (getFirstIncoming(hdb.source()) == hdb) {
			setFirstIncoming(hdb.source(), pa);
		}

		// The merged edge takes the side of the first piece, its partner the mirror.
		levels.put(a, levels.getInt(hda));
		levels.put(pa, mirrorSide(levels.getInt(a)));
	}

	/**
	 * Sets the level of the partner of *a* to the mirror of the level of *a*.
	 */
	@Override
	public void placeLabels(final Edge a, PathCandidate previousCandidates[], 
			PathCandidate nextCandidates[]) {
		final int edgeSide = levels.getInt(a);
		levels.put(layout.getReverse(a), CrossingMinimizer.mirrorSide(edgeSide));
	}

	@Override
	public void placeLabelsAt(Edge center, PathCandidate previousCandidates[], 
			PathCandidate nextCandidates[]) {
	}

	/**
	 * returns a reader that returns the level index for the specified element. 
	 * actually, it provides a function *f : Edge -> [0, 1, 2]* and can be used
	 * to retrieve a numeric value for a given edge.
	 */
	public Reader createIndexFunction() {
		return new LevelFunction(this);
	}

	/** Same as {@link #createIndexFunction()}: an edge's class is its level. */
	EdgeClassification createEdgeClassification() {
		return new LevelFunction(this);
	}

	/**
	 * Returns true if exactly one node has incident edges only on the SECOND
	 * side and exactly one node has incident edges only on the FIRST side.
	 */
	public boolean hasSingleCrossing() {
		int incomingCount = 0;
		int outgoingCount = 0;
		final NodeIterator nodes = graph.nodes();
		while (nodes.valid()) {
			int outgoingOnSide = 0;
			int incomingOnSide = 0;
			final Node2 b = nodes.node();
			final EdgeIterator inc = b.incidentEdges(null);
			while (inc.valid()) {
				if (getLevel(inc.edge()) == FIRST) {
					incomingOnSide++;
				}
				if (getLevel(inc.edge()) == SECOND) {
					outgoingOnSide++;
				}
				inc.next();
			}

			if (incomingOnSide == 0 && outgoingOnSide > 0) {
				incomingCount++;
			}
			if (incomingOnSide > 0 && outgoingOnSide == 0) {
				outgoingCount++;
			}
			nodes.next();
		}
		return (incomingCount == 1 && outgoingCount == 1);
	}

	/**
	 * For every node other than a and b, sets the first incoming and first
	 * outgoing edge from the levels of its incident edges.
	 */
	public void reorderBetween(final Node2 a, final Node2 b) {
		final Graph layoutGraph = layout.getGraph();
		final NodeIterator nodes = layoutGraph.nodes();
		while (nodes.valid()) {
			if (a.equals(nodes.node()) || b.equals(nodes.node())) {
				nodes.next();
				continue;
			}
			int firstWest;
			final EdgeIterator inc = nodes.node().incidentEdges(null);
			// When the iterator runs out, no sided edge was found and the first side is NONE.
			while (true) {
				if (inc.valid()) {
					firstWest = levels.getInt(inc.edge());
					if (firstWest != NONE) {
						break;
					}
					inc.next();
					continue;
				} 
				firstWest = NONE;
				break;
			}

			// NONE or FIRST as the first side both make SECOND the other side.
			int firstEast = (firstWest == SECOND) ? FIRST : SECOND;

			int side;
			while (true) {
				if (inc.valid()) {
					side = levels.getInt(inc.edge());
					if (side != firstEast) {
						inc.next();
						continue;
					}
				} 
				side = inc.valid() ? levels.getInt(inc.edge()) : NONE;
				break;
			}

			if (side == SECOND) {
				setFirstIncoming(nodes.node(), inc.edge());
			} else if (side == FIRST) {
				setFirstOutgoing(nodes.node(), inc.edge());
			}

			while (true) {
				if (inc.valid()) {
					side = levels.getInt(inc.edge());
					if (side != firstWest) {
						// The search continues from where the previous loop stopped, so an edge of
						// this side seen earlier is not found again.
						inc.next();
						continue;
					}
				} 
				side = inc.valid() ? levels.getInt(inc.edge()) : NONE;
				break;
			}

			if (side == SECOND) {
				setFirstIncoming(nodes.node(), inc.edge());
			} else if (side == FIRST) {
				setFirstOutgoing(nodes.node(), inc.edge());
			}

			nodes.next();
		}
	}

	/**
	 * returns a string describing the content of the crossing minimizer.
	 */
	public String describe() {
		StringBuilder buffer = new StringBuilder("\n");

		final NodeIterator nodes = layout.getGraph().nodes();
		while (nodes.valid()) {
			Node2 b = nodes.node();
			String msg = "Node: " +
					b +
					" First Incoming: " +
					getFirstIncoming(b) +
					" First Outgoing: " +
					getFirstOutgoing(b) +
					"\n";
			buffer.append(msg);
			nodes.next();
		}
		return buffer.toString();
	}

	//
	// implementation
	//

	private final static class LevelFunction extends EdgeClassification {
		private final CrossingMinimizer outer;

		public LevelFunction(final CrossingMinimizer outer) {
			this.outer = outer;
		}

		@Override
		public int readInt(Object key) {
			return outer.getLevel((Edge) key);
		}

	}

	public static class EdgePorts {
		private Edge incoming;
		private Edge outgoing;

		void setIncoming(Edge a) {
			incoming = a;
		}

		void setOutgoing(Edge b) {
			outgoing = b;
		}

		Edge getIncoming() {
			return incoming;
		}

		Edge getOutgoing() {
			return outgoing;
		}
	}
}
