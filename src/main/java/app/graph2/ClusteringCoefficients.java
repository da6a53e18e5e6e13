/*
 * Computes local clustering coefficients per node and their mean over the graph.
 * averageClusteringWith first queues three kinds of removal on a NodeGroup: nodes outside the
 * optional set, self-loops and repeated edges. It then collects each node's distinct neighbours,
 * counts the edges running between them and divides by the number of possible such edges. Each
 * coefficient goes into the result map, and the NodeGroup's pending changes are flushed before
 * every return.
 */
package app.graph2;

import java.util.HashSet;
import java.util.Set;

public class ClusteringCoefficients {

	private ClusteringCoefficients() {
		// utility class
	}

    public static final double averageClustering(Graph g, NodeMap result, boolean directed) {
        return averageClusteringWith(g, result, directed, null);
    }

    /**
     * A null nodesOfInterest skips the filtering step, which is how averageClustering keeps every
     * node.
     */
    public static final double averageClusteringWith(Graph g, NodeMap result, boolean directed, Reader nodesOfInterest) {
        int[] context = Guard.getGuard();
        NodeGroup pending = new NodeGroup(g);

        if (null != nodesOfInterest) {
            NodeIterator nit = g.nodes();
            while (nit.hasNext()) {
                Node2 v = nit.current2();

                boolean inSet = nodesOfInterest.readBoolean(v);
                if (!inSet) {
                    pending.removeNodeAndEdges(v);
                }
                nit.advance();
                if (context == null) {
                    break;
                }
            }
        }
        ClusteringCoefficients.collectUniqueEdges(g, pending, directed);

        double acc = 0;
        // An empty graph returns 0.0 here, so the division below never sees a zero count.
        int count = g.nodeCount();
        if (count == 0) {
        	pending.flushPending();
        	return 0.0;
        }

        NodeIterator it = g.nodes();
        while (it.hasNext()) {
            Node2 v = it.current2();
            double c = localClustering(v, directed);

            result.set(v, c);

            acc += c;
            it.advance();
            if (context == null) {
                break;
            }
        }

        // Mean over g.nodeCount(): coefficients 1.0, 0.5 and 0.0 give 0.5.
        double v = acc / g.nodeCount();
        pending.flushPending();
        return v;
    }

    private static double localClustering(final Node2 node, boolean directed) {
    	NodeList2 neighbours = neighbors(node);

		int v = neighbours.size();
		// Nodes with zero or one distinct neighbour get 1.0, not 0.
		if (v <= 1) {
			return 1.0d;
		}
        // Possible links among v neighbours. With v = 3 that is 6 ordered pairs when directed and
        // 3 unordered pairs otherwise, so two links among them give 2/6 or 2/3.
        double denom = directed ? v * (v-1) : v * (v-1) * 0.5d;

        return countNeighborLinks(neighbours) / denom;
    }

    /*
     * Queues marked edges and edges that repeat the end points of an earlier edge for deletion.
     * Without direction, the order of the end points does not count.
     */
    static final void collectUniqueEdges(Graph g, NodeGroup deletions, boolean directed) {
        Set uniques = new HashSet();
        int[] context = Guard.getGuard();

        EdgeIterator eit = g.edges();
        while (eit.hasNext()) {
            Edge e = eit.currentEdge();

            if (e.isSelfLoop()) deletions.deleteEdge(e);
            else {
            	// Self-loops are queued before keying, so they never occupy a key.
            	EdgeKey key = edgeKey(e, directed);
            	if (!uniques.add(key)) {
                    deletions.deleteEdge(e);
                }
            }
            eit.advance();
            if (context == null) {
            	break;
            }
        }
    }

    /**
     * Without direction the smaller index comes first, so edges 5→2 and 2→5 both give key (2,5)
     * and the later one counts as a repeat.
     */
    private static EdgeKey edgeKey(Edge e, boolean directed) {
    	int u = e.source().getIndex();
    	int v = e.target().getIndex();
    	if (directed) {
    		return new EdgeKey(u,v);
    	}
		return new EdgeKey(Math.min(u, v), Math.max(u,v));
	}

    /*
     * Compiles a list of all neighbors of the given node, counting every neighbor only once.
     */
    private static NodeList2 neighbors(Node2 node) {
        NodeList2 result = new NodeList2();

        int[] context = Guard.getGuard();
        Set visited = new HashSet();

        NodeIterator nit = node.mergedCursorView();
        while (nit.hasNext()) {
            Node2 neighbor = nit.current2();
            // A neighbour met again through another edge is skipped by the visited set.
            if (visited.add(neighbor)) {
                result.add(neighbor);
            }
            nit.advance();
            if (context == null) {
                break;
            }
        }
       return result;
    }

	private static double countNeighborLinks(NodeList2 neighbours) {
		double result = 0;
		
		Set nn = new HashSet(neighbours);
		int[] context = Guard.getGuard();
		NodeIterator vit = neighbours.iterator4();
		while (vit.hasNext()) {
			Node2 v1 = vit.current2();
			
			// Only out-edges are walked, so a link between two neighbours is counted once from its
			// source, and links in both directions count twice.
			for(EdgeIterator eit = v1.outEdges((Edge) null); eit.hasNext(); eit.advance()) {
				Node2 v2 = eit.currentEdge().target();
				if (nn.contains(v2)) result++;
				if (context == null) break;
			}
			
			vit.advance();
			if (context == null) break;
		}
		return result;
	}

    /**
     * Value key for an edge's end-point indices, used by the HashSet in collectUniqueEdges to
     * detect repeats; equals and hashCode both use from and to.
     */
    private static class EdgeKey {
    	final int from, to;
    	
    	EdgeKey(int from, int to) {
    		this.from = from;
    		this.to = to;
    	}

    	@Override
    	public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (obj == null || getClass() != obj.getClass()) return false;
    		EdgeKey other = (EdgeKey) obj;
    		if (from != other.from) return false;
    		if (to != other.to) return false;
    		return true;
    	}
    	
    	@Override
    	public int hashCode() {
    		return 31 * from + to;
    	}
    }

}
