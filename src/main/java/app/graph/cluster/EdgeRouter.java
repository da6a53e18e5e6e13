package app.graph.cluster;

import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.ArrayList;

/**
 * Routes the edges between two nodes of a graph.
 */
interface EdgeRouter {

	/**
	 * Routes the edges between the nodes a and b of g.
	 * 
	 * @return flags describing the configuration between a and b
	 */
	public int route(Graph g, Node2 a, Node2 b, EdgeMap a_forward, EdgeMap b_forward,
			int flags, final ArrayList plain, final ArrayList reverse, final EdgeMap plain_levels, 
			final EdgeMap reverse_levels);
}
