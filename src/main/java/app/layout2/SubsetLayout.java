package app.layout2;

import app.graph2.Bucket;
import app.graph2.Boundable;
import app.graph2.Connectivity;
import app.graph2.EdgeCounterImpl;
import app.graph2.EntryStore;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.RankBuilder;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Sorter;
import app.layout.Graph;
import app.layout.NodeBounds;

/**
 * Computes the distances of the nodes of a graph from a node subset,
 * for the 'mainly subset' and 'subset' scopes.
 */
class SubsetLayout {
    /**
     * The distance from a subset node from which on nodes are no longer recorded as reached.
     */
    static final int MAX_SUBSET_DISTANCE = 5;
    
    private SubsetLayout(Graph spec) {
        this.distances = spec.createNodeMap();
        
        // prepare acceptor if supplied            
        Reader acceptorProvider = spec.getReader("NodeSubsetCalculator.TESTING_ACCEPTOR_DPKEY");            
        if (acceptorProvider instanceof EntryStore) {                
            this.acceptor = (EntryStore) acceptorProvider;               
        }
    }
    
    SubsetLayout(Graph spec, Attribute attr) {
        this(spec);
        // The largest of the three sizes is used, so spacing follows the biggest node dimension.
        this.nodeSize = Math.max(attr.getFirstSize(), Math.max(attr.getSecondSize(), attr.getThirdSize()));
    }
    
    SubsetLayout(Graph spec, ForceDirectedLayout2 coLayout) {
        this(spec);
        this.nodeSize = coLayout.getPreferredEdgeLength();
    }
    
    void calculate(Graph spec, byte scope) {
        final Reader subsetProvider = spec.getReader(Attribute.SUBSET_DATA_KEY);
        // Without subset data the distances map is left as it is and no node is written.
        if (subsetProvider == null) {
            return;
        }
        
        // prepare acceptor if supplied            
        Reader acceptorProvider = spec.getReader("NodeSubsetCalculator.TESTING_ACCEPTOR_DPKEY");            
        if (acceptorProvider instanceof EntryStore) {                
            this.acceptor = (EntryStore) acceptorProvider;               
        }
        
        if (scope == (byte) SubsetMode.MAINLY_SUBSET.getValue()) {
            this.assignSubsetDistances(spec, this.distances, subsetProvider);
            
        } else if (scope == (byte) SubsetMode.MAINLY_SUBSET_GEOMETRIC.getValue()) {
            this.propagateDistances(spec, this.distances, subsetProvider);
            
        } else if (scope == (byte) SubsetMode.SUBSET.getValue()) {
            // assign zero as distance from subset itself. assign -1 as distance from non-subset nodes
            for (final NodeIterator it = spec.nodeIterator(); it.hasMore(); it.advance()) {
                final Node2 node = it.node();
                if (subsetProvider.readBoolean(node)) {
                    this.distances.set(node, 0);
                } else {
                    this.distances.set(node, -1);
                }
            }
            
        } else {
            // Every scope value other than the three handled above is rejected, not only ALL.
            throw new IllegalArgumentException("Should not call the calculator with scope ALL");
        }
    }
    
    void dispose(Graph spec) {
        // The map is released before the fields are cleared; the reached checks then fall back to
        // their null branches.
        spec.disposeNodeMap(this.distances);
        this.acceptor = null;
        this.distances = null;
    }
    
    boolean isReached(Object node) {
        // After dispose every node counts as reached, because isOnSubset then returns true.
        return this.isOnSubset(node) || this.isAtDistance(node);
    }
    
    boolean isAtDistance(Object node) {
        return this.distances == null ? false : this.distances.readInt(node) > 0;
    }
    
    boolean isOnSubset(Object node) {
        // a distance of 0 (zero) indicates subset nodes; without distances every node counts as on the subset
        return this.distances == null ? true : this.distances.readInt(node) == 0;
    }

    int getDistance(Object node) {
        if (this.distances == null) {
            // distances is null only after dispose.
            throw new IllegalStateException("Can not get mainly subset distance: no subset nodes defined!");
        }
        return this.distances.readInt(node);
    }
    
    private NodeMap distances;
    private EntryStore acceptor;
    private double nodeSize;

    private void assignSubsetDistances(Graph spec, NodeMap distances, Reader subsetProvider) {
        final int[] ranks = new int[spec.nodeCount()];
        final NodeMap rankMap = Factory.nodeInts(ranks);
        
        // compute the rank of each node with respect to the subset
        RankBuilder.build(spec, new NodeList2(spec.nodeIterator(), subsetProvider), rankMap);
        
        // remember all the ranks below MAX_SUBSET_DISTANCE
        int rank;
        for (final NodeIterator it = spec.nodeIterator(); it.hasMore(); it.advance()) {
            final Node2 node = it.node();
            rank = rankMap.readInt(node);
            
            // Every node is written on every pass, so values left from a previous calculation are
            // replaced.
            distances.set(node, -1); // default: unreachable
            
            if (subsetProvider.readBoolean(node)) {
                distances.set(node, 0); // subset member
                continue;
            }
            // Negative ranks and ranks of MAX_SUBSET_DISTANCE or more keep the -1 set above, so
            // recorded distances run from 1 to 4.
            if ((rank < 0) || (rank >= SubsetLayout.MAX_SUBSET_DISTANCE)) {
                continue;
            }
            
            distances.set(node, rank);
            
            // if we can report to an acceptor (currently for test mode only) -- do it
            if (this.acceptor != null) {
                this.acceptor.set(node, true);
            }
        }
    }
    
    private void propagateDistances(Graph spec, NodeMap distances, Reader subsetProvider) {
        final NodeMap components = spec.createNodeMap();
        final int componentCount = Connectivity.countComponents(spec, components);
        final Bucket b = new Bucket(spec, components);
        // for each disconnected part of the graph ...
        for (int i = 0; i < componentCount; i++) {
            // remove elements except part #i
            b.removeUnmatched(i);
            
            // Only component i is visible in this pass, so centers are averaged and boxes compared
            // within one connected part.
            positionNodes(spec, distances, subsetProvider);
        }
        b.clear();
        
        spec.disposeNodeMap(components);
    }
    
    private void positionNodes(Graph spec, NodeMap distances, Reader subsetProvider) {
        final NodeList2 queue = new NodeList2();
        
        // Collect the subset nodes as seeds; empty stays true while no seed has a non-subset neighbor
        boolean empty = true;

        final NodeMap neighborRowSize = Factory.createSourceReadable();

        for (NodeIterator it = spec.nodeIterator(); it.hasMore(); it.advance()) {
            Node2 node = it.node();
            
            if (subsetProvider.readBoolean(node)) {
                distances.set(node, 0);
                queue.add(node);
                
                // count the neighbors of node that do not belong to the subset
                int neighbors = 0;
                for(NodeIterator nodes = node.mergedCursorView(); nodes.hasMore(); nodes.advance()) {
                    boolean isSubset = subsetProvider.readBoolean(nodes.current());
                    if (!isSubset) {
                        neighbors++;
                    }
                }

                if (neighbors > 0) {
                    empty = false;
                    neighborRowSize.set(node, neighbors);
                }
            } else {
                distances.set(node, -1);
            }
        }
        // nothing to do without subset nodes that have non-subset neighbors
        if (queue.isEmpty() || empty) {
            return;
        }
        
        final EdgeCounterImpl q2 = new EdgeCounterImpl(spec);
        final NodeMap coords = spec.createNodeMap();

        for (NodeIterator it = queue.nodeIterator(); it.hasMore(); it.advance()) {
            final Node2 node = it.node();
            coords.set(node, spec.getCenter(node));
            
            // The more non-subset neighbors, the sooner the node leaves the queue;
            // negated because the queue removes the smallest key first.
            q2.insert(node, -neighborRowSize.readInt(node));
        }

        // remove first element until queue is empty
        while(!q2.isEmpty()) {
            final Node2 node = q2.removeFirst();
            
            moveNodeToNeighborCenter(spec, node, subsetProvider, q2);
            
            // update the positions of all neighbors (not yet handled)
            for (NodeIterator nodes = node.mergedCursorView(); nodes.hasMore(); nodes.advance()) {
                final Node2 neighbor = nodes.node();
                if (q2.contains(neighbor)) {
                    // move node up in the queue
                    final int currentIndex = q2.indexOf(neighbor);
                    q2.decreaseKey(neighbor, currentIndex - 1);
                }
            }
        }

        // find non-subset nodes whose boxes meet the enlarged boxes of subset nodes
        final double grid = computeSpacing();
        final Guard pushbox = new Guard();
        final double grid2 = grid * 2d;
        for (NodeIterator nodes = spec.nodeIterator(); nodes.hasMore(); nodes.advance()) {
            final Node2 node = nodes.node();
            final NodeBounds bounds = spec.getNodeBounds(node);
            
            if (subsetProvider.readBoolean(node)) {
                // The subset box grows by grid on every side, so its width and height grow by 2 *
                // grid. Only non-subset boxes within that margin are paired with it.
                final Rect r = new Rect(bounds.getX() - grid, bounds.getY() - grid, bounds.getWidth() + grid2, bounds.getHeight() + grid2);
                pushbox.add(new BoxItem(r, true, node));
            } else {
                final Rect r = new Rect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
                pushbox.add(new BoxItem(r, false, node));
            }
        }
        
        final OverlapResolver resolver = new OverlapResolver(this, spec, grid, distances);
        Sorter.sort(pushbox, resolver);

        // restore the original centers of the subset nodes
        for (NodeIterator nodes = spec.nodeIterator(); nodes.hasMore(); nodes.advance()) {
            final Node2 node = nodes.node();
            
            // Only subset nodes have an entry in coords, so only their temporary moves are undone.
            // Non-subset nodes are never moved.
            if (coords.read(node) != null) {
                spec.setCenter(node, (Point) coords.read(node));
            }
        }

        // cleanup Map used
        spec.disposeNodeMap(coords);
    }
    
    /**
     * Move element to the center of its placed neighbors.
     */
    private static void moveNodeToNeighborCenter(Graph gr, Node2 element, Reader markerDP, EdgeCounterImpl accessMap) {
        double cx = 0;
        double cy = 0;
        int n = 0;
        // for all adjacent nodes
        for (NodeIterator it = element.mergedCursorView(); it.hasMore(); it.advance()) {
            final Node2 neighbor = it.node();
            
            // Subset neighbors still waiting in the queue are skipped, so a node averages only
            // over non-subset neighbors and subset nodes already moved. With n = 0 the node keeps
            // its position.
            if (markerDP.readBoolean(neighbor) && accessMap.contains(neighbor)) {
                continue;
            }
            
            Point center = gr.getCenter(neighbor);
            cx += center.getX();
            cy += center.getY();
            n++;
        }
        if (n > 0) {
            gr.setCenter(element, (cx/n), (cy/n));
        }
    }

    private double computeSpacing() {
        // Three node sizes, clamped to the range 50 to 500. For example, 30 gives 90, 10 gives 50
        // and 200 gives 500.
        return (Math.max(50, Math.min(500, this.nodeSize * 3)));
    }
    
    private static final class BoxItem implements Boundable {
        BoxItem(Rect boxRect, boolean inside, Node2 source) {
            this.box = boxRect;
            this.inSubset = inside;
            this.node = source;
        }
        
        @Override
        public final Rect getBox() {
            return this.box;
        }
        
        final Rect box;
        final boolean inSubset;
        final Node2 node;
    }
    
    /**
     * Assigns distances to non-subset nodes whose boxes meet the box of a subset node.
     */
    static private class OverlapResolver implements Sorter.PairCallback {
        private final NodeMap distances;
        private final double spacing;
        private final Graph gr;
        private final SubsetLayout outer;
        
        OverlapResolver(SubsetLayout layout, Graph gr, double gridSize, NodeMap distances) {
            this.outer = layout;
            // Spacing is one fifth of the margin added around subset boxes. A gap of about one
            // full margin therefore comes to MAX_SUBSET_DISTANCE steps.
            this.spacing = gridSize / 5d;
            this.distances = distances;
            this.gr = gr;
        }
        
        @Override
        public void accept(Object bi_0, Object bi_1) {
            final BoxItem bi1 = (BoxItem) bi_0;
            final BoxItem bi2 = (BoxItem) bi_1;
            
            // check if one is a subset node and the other one not:
            if ((bi1.inSubset && !bi2.inSubset) || (!bi1.inSubset && bi2.inSubset)) {
                // then set the distance of the non-subset node to the number of spacing steps between the boxes
                final Node2 handledNode = bi1.inSubset ? bi2.node : bi1.node;
                final double distanceBi1Bi2 = this.distanceBetween(bi1, bi2);
                // The gap is counted in steps of spacing and rounded up, with a minimum of 1. With
                // grid 90 the spacing is 18, so a gap of 40 gives ceil(2.22) = 3, and touching or
                // overlapping boxes give 1.
                final double virtualBCEdges = Math.max(1d, Math.ceil(distanceBi1Bi2 / this.spacing));
                
                if (virtualBCEdges <= MAX_SUBSET_DISTANCE) {
                    // assign distance to node:
                    if ((this.distances.readInt(handledNode) == -1)) {
                        this.distances.set(handledNode, (int) virtualBCEdges);
                    } else {
                        // A node near several subset nodes keeps the smallest step count found.
                        this.distances.set(handledNode, Math.min(this.distances.readInt(handledNode), (int) virtualBCEdges));
                    }
                    
                    // if we can report to an acceptor (currently for test mode only) -- do it:
                    if (this.outer.acceptor != null) {
                        this.outer.acceptor.set(handledNode, true);
                    }
                }
            }
        }
        
        private double distanceBetween(BoxItem g1, BoxItem g2) {
            // Subset nodes are measured by their current bounding box, not the enlarged pairing
            // box. Their centers are still the averaged ones at this point, because the restore
            // runs after the sort.
            return (g1.inSubset ? this.gr.getBounds(g1.node) : g1.box).separationFrom(g2.inSubset ? this.gr.getBounds(g2.node) : g2.box);
        }
    }
}
