/*
 * Rewires edges whose end nodes have hidden handles in the route solver. replaceEdges goes through
 * the graph's edge array and, for each end whose handle is not visible, uses the node of the
 * representative handle from Handles.representativeOf; if either end changed, it creates a new
 * edge, adds it to the context, transfers the edge data and the values of both optional maps, then
 * removes the old edge. replaceEdgesIn trims the edge groups reached from given edges, or from the
 * first and last edges of their chains.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;

class EdgeReplacer {
    public static final void replaceEdges(GraphContext graphElement, EdgeMap firstMap, EdgeMap secondMap) {
        Graph graph = graphElement.getGraph();
        RouteSolver solver = graphElement.getSolver();
        Edge[] edges = graph.getEdgeArray();

        for(int i = 0; i < edges.length; ++i) {
            boolean replaced = false;
            Edge edge = edges[i];
            Node2 source = edge.getSource();
            Node2 target = edge.getTarget();
            ElementHandle sourceHandle = solver.getNode(source);
            ElementHandle targetHandle = solver.getNode(target);
            // Each end is replaced independently, so an edge may get a new source, a new target or
            // both.
            if (!sourceHandle.isVisible()) {
                source = ((ElementHandle)Handles.representativeOf(sourceHandle)).getNode();
                replaced = true;
            }

            if (!targetHandle.isVisible()) {
                target = ((ElementHandle)Handles.representativeOf(targetHandle)).getNode();
                replaced = true;
            }

            // Edges whose two ends are visible are left unchanged.
            if (replaced) {
                Edge replacement = graph.createEdge(source, target);
                graphElement.addEdge(replacement);
                graphElement.transferEdgeData(edge, replacement);
                // Either map may be null, in which case its values are not copied.
                if (firstMap != null) {
                    firstMap.set(replacement, firstMap.get(edge));
                }

                if (secondMap != null) {
                    secondMap.set(replacement, secondMap.get(edge));
                }

                // The old edge is removed only after its data and map values have been carried
                // over to the replacement.
                graph.removeEdge(edge);
            }
        }

    }

    public static final void replaceAllEdges(GraphContext graphElement) {
        replaceEdges(graphElement, null, null);
    }

    public static final void replaceEdgesIn(GraphContext graphElement, ElementSet edges) {
        var cursor = edges.newIterator();

        while(cursor.hasCurrent()) {
            Edge edge = cursor.currentEdge();
            Edge groupEdge = null;
            ElementSet chain = graphElement.getChain(edge);
            Edge end;
            // For an edge in a chain, only the chain's first and last edges are checked for a
            // group, each trimmed around its own ends.
            if (chain != null) {
                end = chain.first();
                groupEdge = graphElement.getGroupEdge(end);
                if (groupEdge != null) {
                    replaceEdgesBetween(graphElement, graphElement.getEdgeGroup(groupEdge), end.getSource(), end.getTarget());
                }

                end = chain.last();
                groupEdge = graphElement.getGroupEdge(end);
                if (groupEdge != null) {
                    replaceEdgesBetween(graphElement, graphElement.getEdgeGroup(groupEdge), end.getSource(), end.getTarget());
                }
            } else {
                groupEdge = graphElement.getGroupEdge(edge);
                if (groupEdge != null) {
                    replaceEdgesBetween(graphElement, graphElement.getEdgeGroup(groupEdge), edge.getSource(), edge.getTarget());
                }
            }

            cursor.advance();
        }

    }

    // Discards the edges before the one leaving source and those from the one leaving target on.
    private static void replaceEdgesBetween(GraphContext graphElement, ElementSet edges, Node2 source, Node2 target) {
        EdgeIterator cursor = edges.newIterator();

        // Example: in a group a→b, b→c, c→d with source b and target c, a→b is discarded, b→c is
        // kept and c→d is discarded; if no edge leaves source, all edges are discarded.
        while(cursor.hasCurrent() && cursor.currentEdge().getSource() != source) {
            graphElement.discardEdge(cursor.currentEdge());
            cursor.advance();
        }

        while(cursor.hasCurrent() && cursor.currentEdge().getSource() != target) {
            cursor.advance();
        }

        while(cursor.hasCurrent()) {
            graphElement.discardEdge(cursor.currentEdge());
            cursor.advance();
        }

    }
}
