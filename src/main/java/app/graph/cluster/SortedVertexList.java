/*
 * Vertex collection that can give nodes in a precomputed order. The Diagram constructor gives each
 * node the edge count of the longest segment with an edge leaving it, then fills orderedVertices
 * by bucketing nodes on that value; iterator walks that array when it exists and uses the base
 * order otherwise.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import java.util.Iterator;

class SortedVertexList extends VertexSetBase {
    Diagram embedding;

    Node2[] orderedVertices = null;

    public SortedVertexList() {
    }

    // Orders the nodes by the length of the longest path leaving them, longest first.
    public SortedVertexList(Diagram d) {
        super(d.getGraph());
        // With no edges, orderedVertices stays null and iteration uses the base order.
        if (graph.edgeCount() > 0) {
            int[] levels = new int[graph.nodeCount()];

            SegmentIterator paths;
            for(paths = d.segments(); paths.hasCurrent(); paths.advance()) {
                PathCandidate path = paths.currentSegment();
                int length = path.iterator().size();

                for(EdgeIterator edges = path.iterator(); edges.hasCurrent(); edges.advance()) {
                    Edge e = edges.currentEdge();
                    levels[e.getSource().getIndex()] = Math.max(levels[e.getSource().getIndex()], length);
                }
            }

            this.orderedVertices = graph.getNodeArray();

            // A bucket index is a segment length, and there are twice as many buckets as edges.
            Guard[] buckets = new Guard[graph.edgeCount() * 2];

            int index;
            for(index = 0; index < levels.length; ++index) {
                if (buckets[levels[index]] == null) {
                    buckets[levels[index]] = new Guard();
                }

                buckets[levels[index]].add(this.orderedVertices[index]);
            }

            // Filling from the back while levels rise puts the highest level first. Example:
            // levels 0, 2, 1 for nodes a, b, c give the order b, c, a.
            index = this.orderedVertices.length - 1;

            for(int level = 0; level < buckets.length; ++level) {
                if (buckets[level] != null) {
                    Iterator it = buckets[level].iterator();

                    while(it.hasNext()) {
                        this.orderedVertices[index--] = (Node2)it.next();
                    }
                }
            }
        }

    }

    public SortedVertexList(Graph g) {
        super(g);
    }

    @Override
    protected void reset() {
    }

    @Override
    Iterator iterator() {
        return this.orderedVertices == null ? super.iterator() : new SortedVertexList.ArrayOrderIterator(this);
    }

    private static final class ArrayOrderIterator implements Iterator {
        int index;

        private final SortedVertexList outer;

        public ArrayOrderIterator(SortedVertexList v) {
            this.outer = v;
            this.index = 0;
        }

        @Override
        public final boolean hasNext() {
            return this.index < this.outer.orderedVertices.length;
        }

        @Override
        public final Object next() {
            // The index is advanced first, so the node returned is the one at the old index.
            ++this.index;
            return this.outer.orderedVertices[this.index - 1];
        }

        @Override
        public final void remove() {
        }
    }
}
