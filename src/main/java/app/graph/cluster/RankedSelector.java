/*
 * Layerer variant that orders nodes by repeatedly taking a node of smallest degree among those
 * with no pending incoming edges, an edge counting as pending when edgeClassifier reads 1 for it.
 * initialize sizes pendingCounts by node count, countPending fills it, and selectNext lowers the
 * counts and degrees of neighbours not yet removed as each node is taken, so setEdgeClassifier
 * must be called before countPending.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.Reader;
import java.util.ArrayList;

class RankedSelector extends Layerer {
    protected Reader edgeClassifier;

    protected int[] pendingCounts;

    @Override
    public void initialize(Graph g) {
        super.initialize(g);
        this.pendingCounts = new int[g.nodeCount()];
    }

    public void setEdgeClassifier(Reader reader) {
        this.edgeClassifier = reader;
    }

    // Counts, per node, the incoming edges that the classifier marks with 1.
    @Override
    protected void countPending() {
        super.countPending();

        for(int i = 0; i < graph.nodeCount(); ++i) {
            this.pendingCounts[i] = 0;
        }

        for(EdgeIterator i = graph.edges(); i.hasCurrent();
            i.advance()) {
            Edge e = i.currentEdge();
            if (this.edgeClassifier.getInt(e) == 1) {
                ++this.pendingCounts[e.getTarget().getIndex()];
            }
        }

    }

    // Keeps the nodes without pending edges that have the smallest degree.
    @Override
    protected void collectCandidates(ArrayList all, ArrayList candidates) {
        candidates.clear();
        // nd starts at the largest int so the first eligible node sets it. Example: eligible
        // degrees 3, 1, 1 give candidates holding both degree-1 nodes.
        int nd = Integer.MAX_VALUE;

        for(int i = 0; i < all.size(); ++i) {
            Node2 n = (Node2)all.get(i);
            int ndn = this.degrees[n.getIndex()];
            if (this.pendingCounts[n.getIndex()] <= 0) {
                if (ndn < nd) {
                    nd = ndn;
                    candidates.clear();
                }

                if (ndn == nd) {
                    candidates.add(n);
                }
            }
        }

    }

    @Override
    public void selectNext(ArrayList all, ArrayList candidates, ArrayList updatedNodes, NodeList2 sortedNodes) {
        Node2 worst;
        // Without the chooser the first candidate is taken, so collectCandidates must have left at
        // least one.
        if (this.useChooser) {
            worst = this.chooseNode(candidates);
        } else {
            worst = (Node2)candidates.get(0);
        }

        // The chosen node is removed from all only when it is found there.
        int nodeIndex = all.indexOf(worst);
        if (nodeIndex >= 0) {
            all.remove(nodeIndex);
        }

        sortedNodes.add(worst);
        updatedNodes.clear();
        this.removed[worst.getIndex()] = true;

        EdgeIterator i;
        for(i = worst.headCursor(); i.hasCurrent(); i.advance()) {
            Edge e = i.currentEdge();
            Node2 other = e.opposite(worst);
            int otherIndex = other.getIndex();
            // Neighbours already taken keep their counts; each other neighbour loses one degree,
            // and one pending count when the edge reads 1.
            if (!this.removed[otherIndex]) {
                if (this.edgeClassifier.getInt(e) == 1) {
                    --this.pendingCounts[otherIndex];
                }

                --this.degrees[otherIndex];
                updatedNodes.add(other);
            }
        }

    }
}
