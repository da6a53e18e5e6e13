package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;

/**
 * Groups parallel edges between the same two nodes under one representative edge and removes the
 * rest from the graph.
 */
class ClusterBuilder {
  private ElementSet members;
  private EdgeMap groups;
  private Graph graph;

  public ClusterBuilder() {
    members = new ElementSet();
  }

  public void build(Graph pGraph) {
    this.graph = pGraph;
    groups = graph.createEdgeMap();
    NodeMap nmap = graph.createNodeMap(); // Map: endnode -> spanning edge, key=node

    for (NodeIterator nit = graph.nodes(); nit.valid(); nit.next()) {
      Node2 n = nit.node();
      for (EdgeIterator ait = n.edges(); ait.valid(); ait.next()) {
        Edge e = ait.edge();
        Node2 nb = e.opposite(n);
        // Further edges to an already reached neighbour are grouped under the first
        // edge and removed from the graph.
        Edge spanner = (Edge) nmap.get(nb);
        // When spanner equals e, the edge was already recorded as the first edge to nb.
        if (spanner != e) {
          if (spanner == null)
            nmap.set(nb, e);
          else {
            if (groups.get(spanner) == null)
              groups.set(spanner, new ElementSet());
            ((ElementSet) groups.get(spanner)).add(e);
            // Removed edges are kept in members so collect can report them.
            members.add(e);
            graph.removeEdge(e);
          }
        }

      }
      // Clear for next node
      for (EdgeIterator ait = n.edges(); ait.valid(); ait.next()) {
        // Resetting only this node's neighbours clears the map for the next node without touching
        // every entry.
        nmap.set(ait.edge().opposite(n), null);
      }
    }
    graph.releaseNodeMap(nmap);

  }

  /** Get the edges of the created groups. */
  public void collect(Diagram d, ElementSet dangledGroups) {
    for (EdgeIterator eit = members.newIterator(); eit.valid(); eit.next()) {
      dangledGroups.add(eit.edge());
    }
  }

  /** Releases the edge map of the groups. */
  public void commit() {
    graph.releaseEdgeMap(groups);
  }

} // class ClusterBuilder
