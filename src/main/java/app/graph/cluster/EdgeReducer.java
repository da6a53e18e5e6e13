/*
 * Collapses groups of edges in the graph held by a GraphContext. reduceAll sorts the given edges
 * by edge count, largest first, then for each edge that is not fixed, has a count of at least one,
 * has a group and passes EdgeRouter2.isReducible, calls mergeEdges on every edge in that group and
 * marks the edge reduced. mergeEdges detaches an edge and its mate from their end nodes, using the
 * RouteSolver handles to tell which end holds it as a parent edge, hides both, and passes each end
 * node that is then removable to reduceNode. reduceNode releases currentEdge, the edge reduceAll
 * last set, so it relies on being reached through reduceAll.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Sorting;
import java.util.Comparator;

class EdgeReducer {
    /**
     * Source of the graph, the route solver and every per-edge lookup and update used below.
     */
    private GraphContext network;

    private Graph faces;

    private RouteSolver ranks;

    /**
     * Edge reduceAll is working on; reduceNode releases it after splicing out a node, so it stays
     * null when reduceEdges is called directly.
     */
    private Edge currentEdge = null;

    public EdgeReducer(GraphContext context) {
        this.network = context;
        this.faces = this.network.getGraph();
        this.ranks = this.network.getRouteSolver();
    }

    /**
     * Edges with the largest count come first because of DegreeComparator; edges that are fixed,
     * have a count below one, have no group or are not reducible are skipped but still advanced
     * past.
     */
    public void reduceAll(ElementSet edges) {
        this.sortEdges(edges);
        var cursor = edges.newIterator();

        while (cursor.hasCurrent()) {
            this.currentEdge = cursor.currentEdge();
            if (!this.network.isFixed(this.currentEdge) && this.network.getEdgeCount(this.currentEdge) >= 1) {
                ElementSet group = this.network.getEdgeGroup(this.currentEdge);
                if (group != null && EdgeRouter2.isReducible(this.network, this.currentEdge)) {
                    this.reduceEdges(group);
                    EdgeRouter2.markReduced(this.network, this.currentEdge);
                }

                cursor.advance();
            } else {
                cursor.advance();
            }
        }

    }

    public void reduceEdges(ElementSet edges) {
        var cursor = edges.newIterator();

        while (cursor.hasCurrent()) {
            this.mergeEdges(cursor.currentEdge());
            cursor.advance();
        }

    }

    /**
     * Which detach call each end gets depends on the handle tree: the end whose handle is the
     * parent of the other end's handle treats edge as its parent edge.
     */
    public void mergeEdges(Edge edge) {
        Edge mate = this.network.getMate(edge);
        this.network.getPrevEdge(edge);
        this.network.getNextEdge(edge);
        Node2 source = edge.getSource();
        Node2 target = edge.getTarget();
        ElementHandle sourceSegment = this.ranks.getNode(source);
        ElementHandle targetSegment = this.ranks.getNode(target);
        // Here the source's handle is the target's parent, so the source detaches its parent edge
        // and the target detaches mate as an ordinary edge; only the target is then checked for
        // removal.
        if (sourceSegment == targetSegment.getParent()) {
            this.network.detachParentEdge(source, edge);
            this.network.detachEdge(target, mate);
            this.faces.hideEdge(edge);
            this.faces.hideEdge(mate);
            if (!this.network.isRemovable(target)) {
                return;
            }

            this.reduceNode(target);
        } else if (targetSegment == sourceSegment.getParent()) {
            this.network.detachParentEdge(target, mate);
            this.network.detachEdge(source, edge);
            this.faces.hideEdge(edge);
            this.faces.hideEdge(mate);
            if (!this.network.isRemovable(source)) {
                return;
            }

            this.reduceNode(source);
        } else {
            this.network.detachEdge(target, mate);
            this.network.detachEdge(source, edge);
            this.faces.hideEdge(edge);
            this.faces.hideEdge(mate);
            if (this.network.isRemovable(source)) {
                this.reduceNode(source);
            }

            if (this.network.isRemovable(target)) {
                this.reduceNode(target);
            }

        }
    }

    // Replaces a node of degree two and its two edges by a single edge.
    private void reduceNode(Node2 node) {
        // Nodes with any other size are left as they are.
        if (node.getSize() == 2) {
            Edge second = this.network.getIncidentEdges(node).firstEdge();
            Edge secondMate;
            Edge first;
            // Both branches end with first as the edge before the node and second as the edge
            // after it, linked by getNextEdge or getPrevEdge, whichever edge the incidence list
            // yields first.
            if (this.network.isReversed(second)) {
                first = this.network.getMate(second);
                secondMate = second;
                second = this.network.getNextEdge(first);
                secondMate = this.network.getMate(second);
            } else {
                secondMate = this.network.getMate(second);
                first = this.network.getPrevEdge(second);
                this.network.getMate(first);
            }

            Edge parent = this.network.getParentEdge(first);
            Edge mergedMate = null;
            ElementSet siblings = this.network.getEdgeList(first);
            this.network.release(parent);
            Edge merged;
            Edge parentMate;
            // When the sibling list holds only this pair, no new edge is made: the parent edge and
            // its mate, if present, are unhidden and unmarked and the parent becomes the merged
            // edge.
            if (siblings.size() == 2) {
                merged = parent;
                parentMate = this.network.getMate(parent);
                this.faces.unhideEdge(parent);
                if (parentMate != null) {
                    this.faces.unhideEdge(parentMate);
                    mergedMate = this.network.getPartner(parent);
                } else {
                    mergedMate = this.network.getPartner(parent);
                }

                this.network.setMarked(parent, false);
            } else {
                // The neighbours of the pair are read before the pair leaves the list, so their
                // adjacency links can be moved onto merged.
                Edge firstPrev = this.network.getPrevEdge(first);
                Edge secondNext = this.network.getNextEdge(second);
                merged = this.faces.createEdge(first.getSource(), second.getTarget());
                mergedMate = this.network.getPartner(merged);
                // merged is inserted at first's list cell before first and second are removed, so
                // it keeps their place in the sibling order.
                ListNode cell = siblings.insertAt(merged, this.network.getListNode(first));
                this.network.setListNode(merged, cell);
                siblings.remove(first);
                siblings.remove(second);
                // An adjacency link is moved only where it pointed at the replaced edge, checked
                // in both directions, for the neighbour before first and the one after second.
                if (firstPrev != null) {
                    if (this.network.getAdjacentEdge(first) == firstPrev) {
                        this.network.setAdjacentEdge(merged, firstPrev);
                    }

                    if (this.network.getAdjacentEdge(firstPrev) == first) {
                        this.network.setAdjacentEdge(firstPrev, merged);
                    }
                }

                if (secondNext != null) {
                    if (this.network.getAdjacentEdge(second) == secondNext) {
                        this.network.setAdjacentEdge(merged, secondNext);
                    }

                    if (this.network.getAdjacentEdge(secondNext) == second) {
                        this.network.setAdjacentEdge(secondNext, merged);
                    }
                }

                this.network.setParentEdge(merged, parent);
            }

            Node2 mergedSource = merged.getSource();
            Node2 mergedTarget = merged.getTarget();
            ElementHandle sourceSegment = this.ranks.getNode(mergedSource);
            ElementHandle targetSegment = this.ranks.getNode(mergedTarget);
            // Same parent-handle test as mergeEdges, now on merged's ends, choosing which end
            // swaps a parent edge and which an ordinary one.
            if (targetSegment == sourceSegment.getParent()) {
                this.network.replaceEdge(mergedSource, first, merged);
                this.network.replaceParentEdge(mergedTarget, secondMate, mergedMate);
            } else if (sourceSegment == targetSegment.getParent()) {
                this.network.replaceParentEdge(mergedSource, first, merged);
                this.network.replaceEdge(mergedTarget, secondMate, mergedMate);
            } else {
                this.network.replaceEdge(mergedSource, first, merged);
                this.network.replaceEdge(mergedTarget, secondMate, mergedMate);
            }

            this.network.release(this.currentEdge);
            ElementHandle segment = this.ranks.getNode(node);
            // The removed node's handle is set as head before the node leaves the graph.
            this.ranks.setHead(segment);
            this.faces.removeNode(node);
        }
    }

    private void sortEdges(ElementSet edges) {
        edges.sort(new EdgeReducer.DegreeComparator(this));
    }

    /**
     * Passes the second edge's count before the first's, which reverses the order
     * Sorting.compareInts gives, so edges with higher counts sort first.
     */
    static class DegreeComparator implements Comparator<Object> {
        private final EdgeReducer owner;

        @Override
        public int compare(Object first, Object second) {
            var firstEdge = (Edge) first;
            var secondEdge = (Edge) second;
            return Sorting.compareInts(this.owner.network.getEdgeCount(secondEdge), this.owner.network.getEdgeCount(firstEdge));
        }

        DegreeComparator(EdgeReducer owner) {
            this.owner = owner;
        }
    }
}
