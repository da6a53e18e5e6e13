package app.bus.routing;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Reader;
import app.layout.Graph;

/**
 * Encapsulates functionality to route only edges marked as affected.
 */
class RouteAffectedEdges {
	private Graph graph;

	private OrthogonalRouterLayouter context;

	private EdgeMap result;

	private Reader savedProvider;

	/**
	 * Scope code in effect before saveState switched it. restoreState maps it back.
	 */
	private byte mode;

	public RouteAffectedEdges(Graph _graph, OrthogonalRouterLayouter _context) {
		graph = _graph;
		context = _context;
	}

	EdgeMap getResult() {
		return result;
	}

	public void validate() {
		String token = RoutingScope.token();
		// Scope codes are compared after a cast to byte, the same form in which mode stores them.
		if ((byte) context.getScope().code() == (byte) RoutingScope.ROUTE_AFFECTED_EDGES.code()) {
			Object accessKey = context.getSelectionKey();
			// Routing only affected edges needs the edge marks registered under this key.
			if (graph.getDataProvider(accessKey) == null) {
				throw new IllegalStateException("No DataProvider " + accessKey +
											" registered with graph!");
			}
			if (token != null) {
				return;
			}
		}
		if ((byte) context.getScope().code()
					== (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.code()) {
			Object accessKey = context.getAffectedNodesKey();
			// Routing edges at affected nodes needs the node marks registered under this key.
			if (graph.getDataProvider(accessKey) == null) {
				throw new IllegalStateException("No DataProvider " + accessKey +
											" registered with graph!");
			}
		}
	}

	public void computeEdgeValues() {
		// This switches the scope and may register a filter under the edge key first, so the
		// values copied below can come from that filter.
		saveState();
		String token = RoutingScope.token();
		Object accessKey = context.getSelectionKey();
		Reader dataProvider = graph.getDataProvider(accessKey);
		if (dataProvider != null) {
			// initialize result and fill with values
			result = graph.newEdgeMap();
			EdgeIterator iterator = graph.edges();
			while (iterator.ok()) {
				// Read boolean value from source data provider and write to result
				result.set(iterator.currentEdge(),
								 dataProvider.readBoolean(iterator.currentEdge()));
				iterator.next();
				if (token == null) {
					return;
				}
			}
			// register result as temporary data provider under same key to
			// make it accessible to the client
			graph.addDataProvider(accessKey, result);
		}
	}

	public void saveState() {
		mode = (byte) (context.getScope()).code();
		context.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
		Object accessKey = context.getSelectionKey();
		// backup original data provider
		savedProvider = graph.getDataProvider(accessKey);
		// determine filter to be used for influence analysis
		Reader dataProvider = graph.getDataProvider(context.getAffectedNodesKey());
		DefaultReader filter = null;
		// Only these two scopes install a filter. With ROUTE_AFFECTED_EDGES the provider already
		// registered stays in place.
		if (mode == (byte) RoutingScope.ROUTE_ALL_EDGES.code()) {
			filter = new AcceptAllFilter();
		} else if (mode == (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.code()) {
			filter = new AffectedNodeFilter(dataProvider);
		}
		if (filter != null) {
			// "reset" context's propagation scope
			context.setScope(RoutingScope.ROUTE_AFFECTED_EDGES);
			// register the filter as data provider at the graph
			graph.addDataProvider(accessKey, filter);
		}
	}

	public void restoreState() {
		String token = RoutingScope.token();
		// restore original data provider at graph if necessary
		if (result != null || mode != (byte) RoutingScope.ROUTE_AFFECTED_EDGES.code()) {
			Object accessKey = context.getSelectionKey();
			// A provider found by saveState is put back. Otherwise the key is cleared, which drops
			// the filter or the result.
			if (savedProvider != null) {
				graph.addDataProvider(accessKey, savedProvider);
				if (token == null) {
					graph.removeDataProvider(accessKey);
				}
			} else {
				graph.removeDataProvider(accessKey);
			}
			// restore context state
			context.setScope(RoutingScope.fromByte(mode));
		}
		// result is cleared in every case, so getResult returns null afterwards.
		result = null;
	}

	/**
	 * DataProvider implementation which filters out edges according to a
	 * given filter node provider.
	 */
	private static final class AffectedNodeFilter extends DefaultReader {

		private final Reader nodes;

		public AffectedNodeFilter(Reader _nodes) {
			nodes = _nodes;
		}

		@Override
		public boolean readBoolean(Object forObject) {
			Edge edge = (Edge) forObject;
			// Without a node provider every edge counts as affected.
			if (nodes == null) {
				return true;
			}
			// An edge is affected when its source or its target is marked.
			return nodes.readBoolean(edge.source()) || nodes.readBoolean(edge.target());
		}
	}

	/**
	 * DataProvider implementation which accepts any given edge as argument.
	 */
	private static final class AcceptAllFilter extends DefaultReader {

		public AcceptAllFilter() {
		}

		/**
		 * This method always returns {@code true}.
		 * @param forObject argument is ignored.
		 * @return always true.
		 */
		@Override
		public boolean readBoolean(Object forObject) {
			return true;
		}
	}
}
